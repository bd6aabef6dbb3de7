// Stand-in for the card library's base card, which no registry serves under this shrunk name.
package it.gmariotti.cardslib.library.a;

import android.content.Context;

/**
 * A card, made in a context v.
 */
public abstract class b_2 {
    protected final Context v;

    protected b_2(Context context) {
        this.v = context;
    }
}
