/*
 * Starts the test forum server unless one already answers, launches MainActivity and waits until
 * the account card is filled. It then prints the title, followed by each card's header in brackets
 * and that card's rows, indented.
 */
package com.wellaren;

import android.view.ViewGroup;
import android.widget.TextView;

import com.sports.news.daily.R;
import com.wellaren.activity.MainActivity;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, kept out of the test run: starts the forum stand-in and
 * MainActivity, waits for the load and prints what the screen shows. README names the command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        TestSupport.startShippedForum();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The account card view holds no card until the first load has set one.
        TestSupport.waitFor(() -> ((CardViewNative) main.findViewById(R.id.card_account)).getCard() != null);
        System.out.println(main.getTitle());
        for (int id : new int[] {R.id.card_account, R.id.card_forum}) {
            ViewGroup card = main.findViewById(id);
            System.out.println("[" + ((TextView) card.findViewById(R.id.card_header_title)).getText() + "]");
            // Child 0 of a card is its header, so rows start at index 1.
            for (int i = 1; i < card.getChildCount(); i++) {
                System.out.println("  " + ((TextView) card.getChildAt(i).findViewById(R.id.row_label)).getText());
            }
        }
    }
}
