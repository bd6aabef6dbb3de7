// Stand-in for the card library's card with a list, which no registry serves under this shrunk name.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

/**
 * A card with a header a() over one row per child of c(). w() builds it; each row is inflated from
 * d() and filled by a(child, view), and a tap on it goes to the child's listener.
 */
public abstract class a_2 extends b_2 {
    /** A row's object. */
    public interface c_2 {
        d_2 getOnItemClickListener();
    }

    /** Hears a tap on a row. */
    public interface d_2 {
        void a(c_2 listObject);
    }

    /** A row's object with a tap listener set by a(d_2). */
    public static class a_3 implements c_2 {
        private d_2 listener;

        /** Made for the card that shows it. */
        public a_3(b_2 card) {
        }

        public final void a(d_2 listener) {
            this.listener = listener;
        }

        @Override
        public final d_2 getOnItemClickListener() {
            return this.listener;
        }
    }

    private i header;
    private List<c_2> children;

    protected a_2(Context context) {
        super(context);
    }

    protected abstract i a();

    protected abstract void b();

    protected abstract List<c_2> c();

    public abstract View a(c_2 listObject, View view);

    public abstract int d();

    /** Sets whether the card can be swiped away; this stand-in draws no swipe. */
    protected final void a(boolean swipeable) {
    }

    public final void w() {
        this.header = a();
        b();
        this.children = c();
    }

    /** Adds the header and the rows to the parent. */
    public final void draw(ViewGroup parent) {
        parent.addView(this.header.inflate(parent));
        for (final c_2 child : this.children) {
            View row = a(child, LayoutInflater.from(this.v).inflate(d(), parent, false));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (child.getOnItemClickListener() != null) {
                        child.getOnItemClickListener().a(child);
                    }
                }
            });
            parent.addView(row);
        }
    }
}
