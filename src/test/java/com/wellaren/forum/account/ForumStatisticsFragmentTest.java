/*
 * Drives the forum statistics screen under Robolectric against forum backends started through
 * TestSupport. Each test launches ForumStatisticsActivity for module 12 and waits for the card or
 * the empty view to show. The helpers read the screen back: fragment() finds the fragment in the
 * content container, card() finds the card view, and rows() turns every child after the header
 * into a "label: value" string. Tests that need a changed or unreachable backend give
 * app.forumStore a new store on that URL before calling start().
 */
package com.wellaren.forum.account;

import static com.wellaren.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sports.news.daily.R;
import com.wellaren.TestSupport;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.data.StatisticItem;
import com.wellaren.service.ForumSessionStore;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumStatisticsFragmentTest {
    /**
     * The running application, cast so the tests can reach forumStore and appConfig directly.
     */
    private ApplicationContext app;

    @Before
    public void setUp() {
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @Test
    public void showsTheCountsInOrderGroupedAndToastsATappedValue() throws Exception {
        // A thread of 1,234 posts by alice beside the shipped two threads of 4 posts.
        StringBuilder posts = new StringBuilder("1");
        // The builder starts with one post and gains 1,233 more, so the thread holds 1,234 posts;
        // adding the shipped 4 gives the 1,238 asserted below.
        for (int i = 1; i < 1234; i++) {
            posts.append(",1");
        }
        // Puts the big thread at the head of the threads array in the shipped data, so three
        // threads are counted.
        use(TestSupport.startForum(data -> data.replace("\"threads\": [", "\"threads\": [{\"title\": \"Big\", \"posts\": [" + posts + "]},")));
        Activity activity = start();
        waitFor(() -> card(activity).getVisibility() == View.VISIBLE);
        // 12 is the module id that start() passes, so this is the account the screen loaded.
        assertNotNull(app.forumStore.getAccount(12).config);
        // Counts show grouping separators, so 1238 reads "1,238".
        assertEquals(asList("Threads: 3", "Posts: 1,238", "Members: 3", "Active members: 2", "Online: 1", "Guests online: 1"), rows(activity));
        // Child 0 is the header, so child 2 is the second row, Posts; tapping it toasts the value
        // as shown.
        card(activity).getChildAt(2).performClick();
        assertEquals("1,238", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void valuesOver20CharactersAreCut() throws Exception {
        TestSupport.startShippedForum();
        Activity activity = start();
        waitFor(() -> card(activity).getVisibility() == View.VISIBLE);
        ForumStatisticsFragment fragment = fragment(activity);
        // An inner card needs the fragment as its outer instance, hence fragment.new.
        ForumStatisticsFragment.StatisticsCard card = fragment.new StatisticsCard(app);
        // One value of exactly 20 characters and one of 21.
        card.statistics = asList(item("12345678901234567890"), item("123456789012345678901"));
        // w() takes the header and the row list from the card at this moment, so the statistics
        // must be set first; drawing without it would hit a null header.
        card.w();
        card(activity).a(card);
        // 20 characters pass whole, while 21 keep the first 19 and gain "...", making 22.
        assertEquals(asList("x: 12345678901234567890", "x: 1234567890123456789..."), rows(activity));
    }

    @Test
    public void refusedCallShowsTheEmptyViewAndTheServiceMessage() throws Exception {
        // Setting the restricted flag makes the service refuse the call, and its message is
        // expected as a toast.
        use(TestSupport.startForum(data -> data.replace("\"restricted\": \"0\"", "\"restricted\": \"1\"")));
        Activity activity = start();
        waitFor(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, card(activity).getVisibility());
        assertEquals("Statistics are open to members only.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedCallShowsTheEmptyView() throws Exception {
        // Nothing listens on a free port, so the call fails outright; unlike a refusal, no toast
        // follows.
        use("http://127.0.0.1:" + TestSupport.freePort());
        Activity activity = start();
        waitFor(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, card(activity).getVisibility());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void refreshNeverStartsASecondLoadAndResult111Reloads() throws Exception {
        TestSupport.startShippedForum();
        // A white action bar, expected to give the black refresh icon.
        app.appConfig.theme.ActionBarBgColor = "#FFFFFF";
        Activity activity = start();
        ForumStatisticsFragment fragment = fragment(activity);
        waitFor(() -> card(activity).getCard() != null);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.menu_refresh);
        assertEquals(R.drawable.ic_refresh_black_24dp, shadowOf(refresh.getIcon()).getCreatedFromResId());
        // loadTask is private, so reflection reads it to tell whether a tap or a result started a
        // new load.
        Field task = ForumStatisticsFragment.class.getDeclaredField("loadTask");
        task.setAccessible(true);
        // Kept so the test can tell when the reload has drawn a new card.
        Object card = card(activity).getCard();
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        Object running = task.get(fragment);
        shadowOf(activity).clickMenuItem(R.id.menu_refresh);
        // A second tap while the first load runs must leave the same task in place.
        assertSame(running, task.get(fragment));
        // Waiting for a new card lets the first load finish before the result codes are tried.
        waitFor(() -> card(activity).getCard() != card);

        // Only request code 111 reloads, while 5 leaves the task untouched.
        fragment.onActivityResult(5, Activity.RESULT_OK, null);
        assertSame(running, task.get(fragment));
        fragment.onActivityResult(111, Activity.RESULT_OK, null);
        assertNotSame(running, task.get(fragment));
    }

    /**
     * The URL comes from TestSupport.startForum, or points at a dead port.
     */
    private void use(String forumUrl) {
        app.forumStore = new ForumSessionStore(forumUrl);
    }

    private static Activity start() {
        // The module id goes in as a long extra, matching the getAccount(12) lookup.
        Intent intent = new Intent().putExtra("ARG_MODULE_ID", 12L);
        return Robolectric.buildActivity(ForumStatisticsActivity.class, intent).setup().get();
    }

    private static StatisticItem item(String value) {
        StatisticItem item = new StatisticItem();
        item.label = "x";
        item.value = value;
        return item;
    }

    private static ForumStatisticsFragment fragment(Activity activity) {
        // The activity hosts the fragment in android.R.id.content.
        return (ForumStatisticsFragment) ((ForumStatisticsActivity) activity).getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static CardViewNative card(Activity activity) {
        return activity.findViewById(R.id.card_statistics_stats);
    }

    private static List<String> rows(Activity activity) {
        ViewGroup view = card(activity);
        List<String> rows = new ArrayList<>();
        // Starts at 1 to skip the header, which draw() adds before the rows.
        for (int i = 1; i < view.getChildCount(); i++) {
            rows.add(((TextView) view.getChildAt(i).findViewById(R.id.row_label)).getText() + ": "
                    + ((TextView) view.getChildAt(i).findViewById(R.id.row_value)).getText());
        }
        return rows;
    }
}
