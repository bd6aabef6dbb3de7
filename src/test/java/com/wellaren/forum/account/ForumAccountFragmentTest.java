/*
 * Drives MainActivity's account screen end to end against the forum server started in setUp, with
 * the app's real session store and preferences. Tests start the activity, wait on the main looper
 * until the account card is filled, then read cards as lists of row labels, tap rows and check the
 * activities started for module 12. State lives in the shared application and server: the store's
 * account for module 12 and the saved preferences are the ones the screen uses, so tests change
 * flags on them and reload. Sign-up uses a fresh name because the server keeps members between
 * tests.
 */
package com.wellaren.forum.account;

import static com.wellaren.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.sports.news.daily.R;
import com.wellaren.TestSupport;
import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.model.module.ForumAccount;
import com.wellaren.service.ForumSessionStore;

import it.gmariotti.cardslib.library.view.CardViewNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ForumAccountFragmentTest {
    /**
     * The Robolectric application, a TestApplication under robolectric.properties, whose fields a
     * test may change before starting the activity.
     */
    private ApplicationContext app;

    @Before
    public void setUp() throws Exception {
        // Starts the server only if nothing answers on the config's port, so later tests reuse the
        // first test's server.
        TestSupport.startShippedForum();
        app = (ApplicationContext) RuntimeEnvironment.getApplication();
    }

    @Test
    public void startShowsSignedOutAccountAndForumCardsAfterTheLoad() throws Exception {
        // Signed out on a fresh store, the account card offers sign-in and sign-up and shows the
        // light default avatar.
        MainActivity main = start();
        assertEquals("Account", title(main, R.id.card_account));
        // Under the default theme the header title is drawn in opaque 0xFF212121.
        assertEquals(0xFF212121, headerTitle(main).getCurrentTextColor());
        assertEquals(asList("Sign in", "Sign up"), rows(main, R.id.card_account));
        assertEquals("Forum", title(main, R.id.card_forum));
        assertEquals(asList("People", "Statistics"), rows(main, R.id.card_forum));
        assertTrue(avatarShows(main, UriUtil.getUriForResourceId(R.drawable.default_avatar_light)));
    }

    @Test
    public void darkThemePicksTheDarkLayoutsAndTitleColour() throws Exception {
        // Changed on the shared config before the activity starts, so the first build sees it.
        app.appConfig.theme.PrimaryBgColor = "DARK";
        MainActivity main = start();
        assertEquals(0xFFFFFFFF, headerTitle(main).getCurrentTextColor());
        assertEquals(0xFFFFFFFF, ((TextView) main.findViewById(R.id.row_label)).getCurrentTextColor());
        assertTrue(avatarShows(main, UriUtil.getUriForResourceId(R.drawable.default_avatar_dark)));
    }

    @Test
    public void signInSavesTheSessionAndShowsTheUsersCard() throws Exception {
        MainActivity main = start();
        // Request code 3 is the sign-in request that MainActivity reloads on.
        Intent request = submitFromRow(main, "Sign in", 3, ForumSignInActivity.class, "alice");
        // The submitted form must already have saved the store's new session for module 12.
        assertEquals(app.forumStore.sessionId, app.preferences.getForumSessionId(account()));
        assertEquals(app.forumStore.sessionToken, app.preferences.getForumSessionToken(account()));

        // Delivers RESULT_OK to MainActivity by hand, which makes it replace the account screen;
        // the new load must then show the user.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> "alice".equals(title(main, R.id.card_account)));
        assertEquals(asList("Messages", "Conversations", "Profile", "Sign out"), rows(main, R.id.card_account));
        // The avatar must be the user's own image, looked up by the URL that the service returned.
        assertTrue(avatarShows(main, Uri.parse(account().user.avatarUrl)));
    }

    @Test
    public void refusedSignInShowsTheServiceMessageAndStays() throws Exception {
        // Built straight from an intent carrying the module id, without MainActivity.
        ForumSignInActivity signIn = submit(ForumSignInActivity.class, moduleIntent(), "alice", "wrong");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Wrong user name or password.", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
        // A refused sign-in sets no session on the store.
        assertFalse(app.forumStore.hasSession());
    }

    @Test
    public void signUpSignsInANewMemberAndRefusesATakenName() throws Exception {
        MainActivity main = start();
        // nanoTime keeps the name new on a server that outlives earlier tests and runs.
        String name = "newbie" + System.nanoTime();
        Intent request = submitFromRow(main, "Sign up", 7, ForumSignUpActivity.class, name);
        assertEquals(app.forumStore.sessionId, app.preferences.getForumSessionId(account()));
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, null);
        waitFor(() -> name.equals(title(main, R.id.card_account)));

        // Reuses the sign-up intent for its module id; bob already exists on the server, so the
        // service refuses.
        ForumSignUpActivity taken = submit(ForumSignUpActivity.class, request, "bob", "secret");
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("That user name is taken.", ShadowToast.getTextOfLatestToast());
        assertFalse(taken.isFinishing());
    }

    @Test
    public void rowTapsOpenTheirScreensWithTheModule() throws Exception {
        // Saves bob's session as an earlier run would, so the screen starts signed in only by
        // taking that session up.
        signIn("bob", "builder");
        MainActivity main = start();
        // Each tap must start its activity with the module id, which assertOpened checks.
        click(main, R.id.card_account, "Messages");
        assertOpened("ForumMessageActivity");
        click(main, R.id.card_account, "Conversations");
        assertOpened("ForumConversationActivity");
        click(main, R.id.card_account, "Profile");
        Intent profile = assertOpened("ForumProfileActivity");
        assertEquals("bob", profile.getStringExtra("ARG_USER_NAME"));
        // The profile row passes the user's name and id; the server's data gives bob the id 2.
        assertEquals(2, profile.getLongExtra("ARG_USER_ID", 0));
        click(main, R.id.card_forum, "People");
        assertOpened("ForumPeopleActivity");
        click(main, R.id.card_forum, "Statistics");
        assertOpened("ForumStatisticsActivity");
    }

    @Test
    public void rowsFollowSignInAndTheConfigFlags() throws Exception {
        MainActivity main = start();
        ForumAccount account = account();
        // Changes flags on the same account object the screen uses, then reloads to rebuild the
        // rows.
        account.config.signUpEnabled = "0";
        account.config.guestPeopleEnabled = "0";
        reload(main);
        // With sign-up off only Sign in stays, and with guest People off a signed-out user sees
        // only Statistics.
        assertEquals(asList("Sign in"), rows(main, R.id.card_account));
        assertEquals(asList("Statistics"), rows(main, R.id.card_forum));

        // A user object alone makes the account signed in; messaging off drops the Messages row,
        // and People returns for members.
        account.user = new ForumAccount.User();
        account.user.userName = "bob";
        account.config.messagingEnabled = "0";
        reload(main);
        assertEquals("bob", title(main, R.id.card_account));
        assertEquals(asList("Conversations", "Profile", "Sign out"), rows(main, R.id.card_account));
        assertEquals(asList("People", "Statistics"), rows(main, R.id.card_forum));

        account.config.conversationEnabled = "0";
        // Conversations off drops its row, and restricted on hides People even from a member.
        account.config.restricted = "1";
        reload(main);
        assertEquals(asList("Profile", "Sign out"), rows(main, R.id.card_account));
        assertEquals(asList("Statistics"), rows(main, R.id.card_forum));
    }

    @Test
    public void serviceDownLeavesSignInAndStatistics() throws Exception {
        // A store aimed at a free port where nothing listens, so every call fails to connect.
        app.forumStore = new ForumSessionStore("http://127.0.0.1:" + TestSupport.freePort());
        MainActivity main = start();
        // With no config or user loaded, only the rows that need neither remain.
        assertEquals(asList("Sign in"), rows(main, R.id.card_account));
        assertEquals(asList("Statistics"), rows(main, R.id.card_forum));
    }

    @Test
    public void signOutAsksThenClearsTheSessionEverywhere() throws Exception {
        signIn("bob", "builder");
        String sessionId = app.preferences.getForumSessionId(account());
        String sessionToken = app.preferences.getForumSessionToken(account());
        MainActivity main = start();
        ForumAccountFragment fragment = fragment(main);
        // Signed in, the search item shows; turning search off makes its later state depend on
        // sign-in alone.
        assertTrue(fragment.searchItem.isVisible());
        account().config.searchEnabled = "0";

        click(main, R.id.card_account, "Sign out");
        // Cancelling the dialog must leave the user and the saved session in place.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idles the main looper once, so anything the button posted runs.
        waitFor(() -> true);
        assertTrue(account().isSignedIn());
        assertEquals(sessionId, app.preferences.getForumSessionId(account()));

        click(main, R.id.card_account, "Sign out");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertFalse(account().isSignedIn());
        // Confirming clears the account's user and both saved values, and hides search.
        assertNull(app.preferences.getForumSessionId(account()));
        assertNull(app.preferences.getForumSessionToken(account()));
        assertFalse(fragment.searchItem.isVisible());
        // The sign-out finishes before this load starts, so the load finds no session.
        reload(main);
        assertEquals(asList("Sign in", "Sign up"), rows(main, R.id.card_account));
        assertFalse(app.forumStore.hasSession());

        // A separate store replays the old session against the service, which must no longer
        // return a user, so the sign-out ended the session on the server too.
        ForumSessionStore old = new ForumSessionStore(app.appConfig.forumUrl);
        old.setSession(sessionId, sessionToken);
        old.loadUser(12);
        assertNull(old.getAccount(12).user);
    }

    @Test
    public void refreshNeverStartsASecondLoadAndResult111Reloads() throws Exception {
        MainActivity main = start();
        ForumAccountFragment fragment = fragment(main);
        // Reads the private loadTask by reflection to tell one load from another.
        Field task = ForumAccountFragment.class.getDeclaredField("loadTask");
        task.setAccessible(true);
        Object card = ((CardViewNative) main.findViewById(R.id.card_account)).getCard();
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        Object running = task.get(fragment);
        // A second refresh while the first load runs must keep the same task.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        assertSame(running, task.get(fragment));
        // Waits for the first load's new card before checking results.
        waitFor(() -> ((CardViewNative) main.findViewById(R.id.card_account)).getCard() != card);

        // Request code 5 leaves the task as it is; 111 starts a new one.
        fragment.onActivityResult(5, Activity.RESULT_OK, null);
        assertSame(running, task.get(fragment));
        fragment.onActivityResult(111, Activity.RESULT_OK, null);
        assertNotSame(running, task.get(fragment));
    }

    @Test
    public void searchShowsInMainActivityWhenEnabledOrSignedInAndOpensTheSearch() throws Exception {
        MainActivity main = start();
        ForumAccountFragment fragment = fragment(main);
        // refreshNavigation rebuilds the menu; the item shows while signed out because search is
        // on in the server's config.
        main.refreshNavigation();
        waitFor(() -> fragment.searchItem.isVisible());
        assertEquals(R.drawable.ic_search_white_24dp, shadowOf(fragment.searchItem.getIcon()).getCreatedFromResId());
        ((SearchView) fragment.searchItem.getActionView()).setQuery("derby", true);
        // Submitting the query in the action view must open the search screen with the query and
        // the module id.
        Intent search = assertOpened("ForumSearchActivity");
        assertEquals("derby", search.getStringExtra("ARG_SEARCH_QUERY"));

        account().config.searchEnabled = "0";
        // With search off, no user and a white action bar, the item hides; setting a user brings
        // it back with the black icon for the light bar.
        app.appConfig.theme.ActionBarBgColor = "#FFFFFF";
        main.refreshNavigation();
        waitFor(() -> !fragment.searchItem.isVisible());
        account().user = new ForumAccount.User();
        main.refreshNavigation();
        waitFor(() -> fragment.searchItem.isVisible());
        assertEquals(R.drawable.ic_search_black_24dp, shadowOf(fragment.searchItem.getIcon()).getCreatedFromResId());

        // Hosted by another activity, the fragment hides the search item.
        Activity other = Robolectric.buildActivity(ForumPeopleActivity.class).setup().get();
        ForumAccountFragment hosted = new ForumAccountFragment();
        hosted.setArguments(moduleIntent().getExtras());
        ((ForumPeopleActivity) other).getSupportFragmentManager().beginTransaction().replace(android.R.id.content, hosted).commitNow();
        other.invalidateOptionsMenu();
        // Waits until the fragment has its search item from the new menu.
        waitFor(() -> hosted.searchItem != null);
        assertFalse(hosted.searchItem.isVisible());
    }

    /** Waits until the account card's header shows an image; true when it is the one at the URI. */
    private static boolean avatarShows(MainActivity main, Uri uri) throws InterruptedException {
        SimpleDraweeView avatar = main.findViewById(R.id.card_account).findViewById(R.id.card_header_ico);
        // Robolectric reports the window GONE, so the view is told that it shows, or it loads nothing.
        avatar.onVisibilityAggregated(true);
        waitFor(() -> avatar.getHierarchy().hasImage());
        // A hit in the bitmap memory cache under that URI shows which image was decoded.
        return Fresco.getImagePipeline().isInBitmapMemoryCache(uri);
    }

    /**
     * Returns once the first load has set a card on the account card view.
     */
    private MainActivity start() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ((CardViewNative) main.findViewById(R.id.card_account)).getCard() != null);
        return main;
    }

    private void reload(MainActivity main) throws Exception {
        // Keeps the old card object so the wait ends only when a load sets a new one.
        Object card = ((CardViewNative) main.findViewById(R.id.card_account)).getCard();
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        waitFor(() -> ((CardViewNative) main.findViewById(R.id.card_account)).getCard() != card);
    }

    /** Saves a session as an earlier run would have; the app's store starts without one. */
    private void signIn(String userName, String password) throws Exception {
        ForumSessionStore earlier = new ForumSessionStore(app.appConfig.forumUrl);
        earlier.signIn(userName, password);
        app.preferences.setForumSessionId(account(), earlier.sessionId);
        app.preferences.setForumSessionToken(account(), earlier.sessionToken);
    }

    /** Taps the row, submits the form that it opens for result and waits for RESULT_OK. */
    private static Intent submitFromRow(MainActivity main, String row, int requestCode,
            Class<? extends ForumSignInActivity> form, String userName) throws Exception {
        click(main, R.id.card_account, row);
        // The row must start the form for result with the expected request code.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // Every form gets the same password.
        ForumSignInActivity activity = submit(form, request.intent, userName, "wonderland");
        // The form closes itself on success, so finishing marks the end of the call.
        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return request.intent;
    }

    /**
     * Starts the form with the intent, fills both fields and taps submit; it returns at once,
     * before the background call ends.
     */
    private static <T extends ForumSignInActivity> T submit(Class<T> type, Intent intent, String userName, String password) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ((EditText) activity.findViewById(R.id.user_name)).setText(userName);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.submit).performClick();
        return activity;
    }

    private Intent assertOpened(String activity) {
        // Reads the next start recorded on the application, then checks its class and module 12.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.wellaren.activity.forum." + activity, intent.getComponent().getClassName());
        assertEquals(12, intent.getLongExtra("ARG_MODULE_ID", 0));
        return intent;
    }

    private ForumAccount account() {
        // The same instance that the screen's loads fill, since getAccount keeps one per module.
        return app.forumStore.getAccount(12);
    }

    private static Intent moduleIntent() {
        return new Intent().putExtra("ARG_MODULE_ID", 12L);
    }

    private static ForumAccountFragment fragment(MainActivity main) {
        return (ForumAccountFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static TextView headerTitle(Activity activity) {
        return activity.findViewById(R.id.card_account).findViewById(R.id.card_header_title);
    }

    private static String title(Activity activity, int card) {
        return ((TextView) activity.findViewById(card).findViewById(R.id.card_header_title)).getText().toString();
    }

    private static void click(Activity activity, int card, String label) {
        ViewGroup view = activity.findViewById(card);
        // Child 0 is the card header, so a label's row sits one past its index; idling afterwards
        // lets the click's posted work run.
        view.getChildAt(1 + rows(activity, card).indexOf(label)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static List<String> rows(Activity activity, int card) {
        ViewGroup view = activity.findViewById(card);
        List<String> labels = new ArrayList<>();
        // Starts at 1 to skip the header.
        for (int i = 1; i < view.getChildCount(); i++) {
            labels.add(((TextView) view.getChildAt(i).findViewById(R.id.row_label)).getText().toString());
        }
        return labels;
    }
}
