// Stand-in for the card library's card view, which no registry serves under this shrunk name.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.prototypes.a_2;

/**
 * A view made from XML that shows a card: its header, then its rows.
 */
public class CardViewNative extends LinearLayout {
    private a_2 card;

    public CardViewNative(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** The card shown, null before the first. */
    public a_2 getCard() {
        return this.card;
    }

    public void setCard(a_2 card) {
        this.card = card;
        removeAllViews();
        card.draw(this);
    }

    /** Shows a new card in place of the one shown. */
    public void a(a_2 card) {
        setCard(card);
    }
}
