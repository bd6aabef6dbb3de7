// Stand-in for the card library's card header, which no registry serves under this shrunk name.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A card header with the title A, inflated from its layout and filled by a(View).
 */
public abstract class i {
    public String A;
    private final Context context;
    private final int layout;

    public i(Context context, int layout) {
        this.context = context;
        this.layout = layout;
    }

    /** Fills the inflated header. */
    public abstract void a(View view);

    public final View inflate(ViewGroup parent) {
        View view = LayoutInflater.from(this.context).inflate(this.layout, parent, false);
        a(view);
        return view;
    }
}
