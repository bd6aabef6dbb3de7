/*
 * Shows a forum module's account screen as two card lists, one for the user's account and one for
 * the forum, built after a background load. onActivityCreated reads the module id, takes the
 * shared ForumAccount from the store, hides both cards and starts LoadAccountTask. That task loads
 * the forum config and the signed-in user when either is missing, then builds fresh AccountCard
 * and ForumCard objects from the account's state and shows them. Row clicks map an action string
 * to a forum activity, each given the module id. The options menu offers refresh, which reloads,
 * and search, which opens the search activity with the query.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.forum.AppFragment;
import com.wellaren.model.module.ForumAccount;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sports.news.daily.R;

import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends AppFragment
        implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Application-wide context taken from the hosting activity in onCreate. It gives access to the
     * forum store, saved preferences and theme config used throughout the fragment and its cards.
     */
    protected ApplicationContext context;
    /**
     * Forum module id read from the fragment arguments in onActivityCreated and passed as
     * ARG_MODULE_ID to every activity this screen opens.
     */
    protected long moduleId;
    /**
     * Account object obtained from the forum store for moduleId. The load task fills its config
     * and user, and the sign-out dialog sets its user to null on this same object, so cards built
     * afterwards reflect those changes.
     */
    private ForumAccount account;
    /**
     * Card views looked up in the activity layout. They stay hidden until the first load finishes
     * and then receive newly built cards on every load.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;
    /**
     * Most recent load task. The refresh item checks its status so that a second load is not
     * started while one is still running.
     */
    private LoadAccountTask loadTask;
    /**
     * Stays null until the options menu is created. onQueryTextSubmit collapses it after starting
     * a search.
     */
    protected MenuItem searchItem = null;
    private SearchView searchView;

    /**
     * Performs the server-side sign-out off the UI thread, after the confirmation dialog has
     * already cleared the locally saved session.
     */
    private final class SignOutTask extends BackgroundTask {
        private boolean signedOut;

        @Override
        protected final Object doInBackground() {
            this.signedOut = ForumAccountFragment.this.context.forumStore.signOut(ForumAccountFragment.this.moduleId);
            // The store's session fields are cleared after the sign-out call whatever signOut
            // returns, so later store requests no longer carry the old session.
            ForumAccountFragment.this.context.forumStore.sessionId = null;
            ForumAccountFragment.this.context.forumStore.sessionToken = null;
            return null;
        }

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            try {
                ForumAccountFragment.this.isAdded();
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Card listing account actions. Its header shows the user or a generic title, and its rows
     * depend on whether the user is signed in and which features the account enables.
     */
    public final class AccountCard extends it.gmariotti.cardslib.library.prototypes.a_2 {
        /**
         * Replaced with a new list each time c() builds the rows, so no rows carry over from an
         * earlier build.
         */
        private List<it.gmariotti.cardslib.library.prototypes.a_2.c_2> items;

        /**
         * Header that shows the user's avatar and name, coloured for the configured theme.
         */
        public final class AccountCardHeader extends it.gmariotti.cardslib.library.a.i {
            public String avatarUrl;

            public AccountCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            /**
             * Binds the avatar first, then the title in the theme's title colour. Each view lookup
             * is null-checked and skipped when absent. Image errors are logged, so a bad avatar
             * URL does not stop the title from being set.
             */
            @Override
            public final void a(View view) {
                if (view != null) {
                    SimpleDraweeView simpleDraweeView = view.findViewById(R.id.card_header_ico);
                    if (simpleDraweeView != null) {
                        try {
                            // With a null or empty avatarUrl a bundled default avatar is shown
                            // instead. The dark variant is used only when PrimaryBgColor is
                            // exactly "DARK"; any other value gives the light one.
                            if (TextUtils.isEmpty(this.avatarUrl)) {
                                if (ForumAccountFragment.this.context.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                                    simpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_dark).build()).setTapToRetryEnabled(false).setOldController(simpleDraweeView.getController()).build());
                                } else {
                                    simpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithResourceId(R.drawable.default_avatar_light).build()).setTapToRetryEnabled(false).setOldController(simpleDraweeView.getController()).build());
                                }
                            } else {
                                // setOldController lets Fresco reuse the view's existing
                                // controller on each bind. Tap-to-retry is off, so a failed load
                                // leaves the view as it is rather than inviting a tap.
                                simpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build()).setTapToRetryEnabled(false).setOldController(simpleDraweeView.getController()).build());
                            }
                        } catch (Exception e) {
                            ErrorLogger.log(e);
                        }
                    }
                    TextView textView = view.findViewById(R.id.card_header_title);
                    if (textView != null) {
                        textView.setText(this.A);
                        if (ForumAccountFragment.this.context.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                            textView.setTextColor(ForumAccountFragment.this.context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            textView.setTextColor(ForumAccountFragment.this.context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * Row holding a label, value text, icon resource and an action string that the click
         * listener dispatches on.
         */
        public final class AccountCardItem extends it.gmariotti.cardslib.library.prototypes.a_2.a_3 {
            public String action;
            public int iconRes;
            public String label;
            /**
             * c() never sets this, so every account row is bound with null value text.
             */
            public String value;

            public AccountCardItem(it.gmariotti.cardslib.library.a.b_2 card) {
                super(card);
                a(new it.gmariotti.cardslib.library.prototypes.a_2.d_2() {
                    @Override
                    public final void a(it.gmariotti.cardslib.library.prototypes.a_2.c_2 listObject) {
                        // Dispatches on the clicked row's action string. Each branch opens one
                        // forum activity with the module id, except SIGNOUT, which asks for
                        // confirmation first. An action matching no branch does nothing.
                        AccountCardItem accountCardItem = (AccountCardItem) listObject;
                        if (accountCardItem.action.equals("MESSAGE")) {
                            Intent intent = new Intent(ForumAccountFragment.this.context, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.context.startActivity(intent);
                        } else if (accountCardItem.action.equals("CONVERSATION")) {
                            Intent intent = new Intent(ForumAccountFragment.this.context, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.context.startActivity(intent);
                        } else if (accountCardItem.action.equals("SETTINGS")) {
                            Intent intent = new Intent(ForumAccountFragment.this.context, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.context.startActivity(intent);
                        } else if (accountCardItem.action.equals("PEOPLE")) {
                            Intent intent = new Intent(ForumAccountFragment.this.context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.context.startActivity(intent);
                        } else if (accountCardItem.action.equals("PROFILE")) {
                            // The profile opens only for a signed-in account, because it needs the
                            // user name and id. If the account was signed out after the card was
                            // built, the tap does nothing.
                            if (ForumAccountFragment.this.account.isSignedIn()) {
                                Intent intent = new Intent(ForumAccountFragment.this.context, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                                intent.putExtra("ARG_USER_NAME", ForumAccountFragment.this.account.user.userName);
                                intent.putExtra("ARG_USER_ID", ForumAccountFragment.this.account.user.userId);
                                ForumAccountFragment.this.context.startActivity(intent);
                            }
                        } else if (accountCardItem.action.equals("SIGNIN")) {
                            Intent intent = new Intent(ForumAccountFragment.this.context, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            // Sign-in and sign-up are started from the hosting activity with
                            // request codes 3 and 7, so their results go to that activity's
                            // onActivityResult. The other rows are started through the application
                            // context.
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 3);
                        } else if (accountCardItem.action.equals("SIGNUP")) {
                            Intent intent = new Intent(ForumAccountFragment.this.context, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.getActivity().startActivityForResult(intent, 7);
                        } else if (accountCardItem.action.equals("SIGNOUT")) {
                            // The sign-out steps run only when the user picks yes; no dismisses
                            // the dialog with nothing changed.
                            new AlertDialog.Builder(ForumAccountFragment.this.getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setMessage(ForumAccountFragment.this.getString(R.string.sign_out_prompt)).setPositiveButton(ForumAccountFragment.this.getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // The local user and the session id and token saved in
                                    // preferences are cleared on the UI thread before the
                                    // background sign-out starts. The navigation is refreshed
                                    // straight away, without waiting for that task.
                                    ForumAccountFragment.this.account.user = null;
                                    ForumAccountFragment.this.context.preferences.setForumSessionId(ForumAccountFragment.this.account, null);
                                    ForumAccountFragment.this.context.preferences.setForumSessionToken(ForumAccountFragment.this.account, null);
                                    new SignOutTask().execute();
                                    ((MainActivity) ForumAccountFragment.this.getActivity()).refreshNavigation();
                                }
                            }).setNegativeButton(ForumAccountFragment.this.getString(R.string.no), null).show();
                        }
                    }
                });
            }
        }

        public AccountCard(Context context) {
            super(context);
        }

        /**
         * The header title is the user name when the account is signed in with a non-empty name,
         * and only then is the avatar URL passed on. Otherwise the title is the generic account
         * string and the header shows the default avatar.
         */
        @Override
        protected final it.gmariotti.cardslib.library.a.i a() {
            AccountCardHeader accountCardHeader = new AccountCardHeader(this.v);
            if (ForumAccountFragment.this.account.isSignedIn() && !TextUtils.isEmpty(ForumAccountFragment.this.account.user.userName)) {
                accountCardHeader.A = ForumAccountFragment.this.account.user.userName;
                accountCardHeader.avatarUrl = ForumAccountFragment.this.account.user.avatarUrl;
            } else {
                accountCardHeader.A = ForumAccountFragment.this.getString(R.string.account);
            }
            return accountCardHeader;
        }

        /**
         * Builds rows in a fixed order. Signed out with signUpEnabled "1" gives Sign in, Sign up.
         * Signed in with messaging and conversations enabled gives Messages, Conversations,
         * Profile, Sign out. Signed in with neither feature gives Profile, Sign out.
         */
        @Override
        protected final List<it.gmariotti.cardslib.library.prototypes.a_2.c_2> c() {
            this.items = new ArrayList<>();
            if (!ForumAccountFragment.this.account.isSignedIn()) {
                AccountCardItem accountCardItem = new AccountCardItem(this);
                accountCardItem.label = ForumAccountFragment.this.getString(R.string.sign_in);
                accountCardItem.action = "SIGNIN";
                accountCardItem.iconRes = R.drawable.ic_person_grey600_18dp;
                this.items.add(accountCardItem);
            }
            // Signed out with a null config, a null flag or any value other than "1" leaves Sign
            // in as the only row.
            if (!ForumAccountFragment.this.account.isSignedIn()) {
                ForumAccount forumAccount = ForumAccountFragment.this.account;
                // Sign-up is offered only when the forum config enables it
                if (forumAccount.config != null && forumAccount.config.signUpEnabled != null && forumAccount.config.signUpEnabled.equals("1")) {
                    AccountCardItem accountCardItem = new AccountCardItem(this);
                    accountCardItem.label = ForumAccountFragment.this.getString(R.string.sign_up);
                    accountCardItem.action = "SIGNUP";
                    accountCardItem.iconRes = R.drawable.ic_person_grey600_18dp;
                    this.items.add(accountCardItem);
                }
            }
            // Messages and Conversations both need a signed-in account plus their own feature
            // check, so each can appear alone.
            if (ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.isMessagingEnabled()) {
                AccountCardItem accountCardItem = new AccountCardItem(this);
                accountCardItem.label = ForumAccountFragment.this.getString(R.string.messages);
                accountCardItem.action = "MESSAGE";
                accountCardItem.iconRes = R.drawable.ic_message_grey600_18dp;
                this.items.add(accountCardItem);
            }
            if (ForumAccountFragment.this.account.isSignedIn() && ForumAccountFragment.this.account.isConversationEnabled()) {
                AccountCardItem accountCardItem = new AccountCardItem(this);
                accountCardItem.label = ForumAccountFragment.this.getString(R.string.conversations);
                accountCardItem.action = "CONVERSATION";
                accountCardItem.iconRes = R.drawable.ic_message_grey600_18dp;
                this.items.add(accountCardItem);
            }
            if (ForumAccountFragment.this.account.isSignedIn()) {
                AccountCardItem accountCardItem = new AccountCardItem(this);
                accountCardItem.label = ForumAccountFragment.this.getString(R.string.profile);
                accountCardItem.action = "PROFILE";
                accountCardItem.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                this.items.add(accountCardItem);
            }
            if (ForumAccountFragment.this.account.isSignedIn()) {
                AccountCardItem accountCardItem = new AccountCardItem(this);
                accountCardItem.label = ForumAccountFragment.this.getString(R.string.sign_out);
                accountCardItem.action = "SIGNOUT";
                accountCardItem.iconRes = R.drawable.ic_person_grey600_18dp;
                this.items.add(accountCardItem);
            }
            return this.items;
        }

        @Override
        protected final void b() {
            a(false);
        }

        /**
         * Copies label, value and icon from the item and tints the icon with a colour of alpha 200
         * out of 255 in both themes. The views are not null-checked, so the row layouts from d()
         * must contain row_label, row_value and icon.
         */
        @Override
        public final View a(it.gmariotti.cardslib.library.prototypes.a_2.c_2 listObject, View view) {
            TextView labelView = view.findViewById(R.id.row_label);
            TextView valueView = view.findViewById(R.id.row_value);
            ImageView iconView = view.findViewById(R.id.icon);
            AccountCardItem accountCardItem = (AccountCardItem) listObject;
            labelView.setText(accountCardItem.label);
            valueView.setText(accountCardItem.value);
            iconView.setImageResource(accountCardItem.iconRes);
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        /**
         * The dark row layout is used only when PrimaryBgColor is exactly "DARK"; any other value
         * gives the light layout.
         */
        @Override
        public final int d() {
            if (ForumAccountFragment.this.context.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            return R.layout.forum_account_cardwithlist_item_light;
        }
    }

    /**
     * Card with forum-wide entries: the member list when permitted, and statistics.
     */
    public final class ForumCard extends it.gmariotti.cardslib.library.prototypes.a_2 {
        private List<it.gmariotti.cardslib.library.prototypes.a_2.c_2> items;

        /**
         * Binds like the account header, except that without an avatar URL it hides the icon
         * instead of showing a default avatar.
         */
        public final class ForumCardHeader extends it.gmariotti.cardslib.library.a.i {
            public String avatarUrl;

            public ForumCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void a(View view) {
                if (view != null) {
                    SimpleDraweeView simpleDraweeView = view.findViewById(R.id.card_header_ico);
                    if (simpleDraweeView != null) {
                        if (TextUtils.isEmpty(this.avatarUrl)) {
                            // ForumCard.a() never sets avatarUrl, so this icon is always GONE.
                            simpleDraweeView.setVisibility(View.GONE);
                        } else {
                            try {
                                simpleDraweeView.setController(Fresco.newDraweeControllerBuilder().setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(this.avatarUrl)).build()).setTapToRetryEnabled(false).setOldController(simpleDraweeView.getController()).build());
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                            }
                        }
                    }
                    TextView textView = view.findViewById(R.id.card_header_title);
                    if (textView != null) {
                        textView.setText(this.A);
                        if (ForumAccountFragment.this.context.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                            textView.setTextColor(ForumAccountFragment.this.context.getResources().getColor(R.color.theme_dark_title));
                        } else {
                            textView.setTextColor(ForumAccountFragment.this.context.getResources().getColor(R.color.theme_light_title));
                        }
                    }
                }
            }
        }

        /**
         * Row type for the forum card. Its click listener handles only STATISTICS and PEOPLE; any
         * other action does nothing.
         */
        public final class ForumCardItem extends it.gmariotti.cardslib.library.prototypes.a_2.a_3 {
            public String action;
            public int iconRes;
            public String label;
            public String value;

            public ForumCardItem(it.gmariotti.cardslib.library.a.b_2 card) {
                super(card);
                a(new it.gmariotti.cardslib.library.prototypes.a_2.d_2() {
                    @Override
                    public final void a(it.gmariotti.cardslib.library.prototypes.a_2.c_2 listObject) {
                        ForumCardItem forumCardItem = (ForumCardItem) listObject;
                        if (forumCardItem.action.equals("STATISTICS")) {
                            Intent intent = new Intent(ForumAccountFragment.this.context, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.context.startActivity(intent);
                        } else if (forumCardItem.action.equals("PEOPLE")) {
                            Intent intent = new Intent(ForumAccountFragment.this.context, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", ForumAccountFragment.this.moduleId);
                            ForumAccountFragment.this.context.startActivity(intent);
                        }
                    }
                });
            }
        }

        public ForumCard(Context context) {
            super(context);
        }

        @Override
        protected final it.gmariotti.cardslib.library.a.i a() {
            // The title is always the forum string and no avatar URL is set.
            ForumCardHeader forumCardHeader = new ForumCardHeader(this.v);
            forumCardHeader.A = ForumAccountFragment.this.getString(R.string.forum);
            return forumCardHeader;
        }

        /**
         * Example: with a loaded config, an unrestricted account, guestPeopleEnabled "0" and a
         * signed-out user, only Statistics appears. The same account signed in gives People,
         * Statistics. A null config, for instance after a failed config load, gives only
         * Statistics.
         */
        @Override
        protected final List<it.gmariotti.cardslib.library.prototypes.a_2.c_2> c() {
            this.items = new ArrayList<>();
            ForumAccount forumAccount = ForumAccountFragment.this.account;
            // The member list needs a loaded config and is open to guests only when the forum allows it
            if (forumAccount.config != null && !forumAccount.isRestricted()
                    && ((forumAccount.config.guestPeopleEnabled != null && forumAccount.config.guestPeopleEnabled.equals("1")) || forumAccount.isSignedIn())) {
                ForumCardItem forumCardItem = new ForumCardItem(this);
                forumCardItem.label = ForumAccountFragment.this.getString(R.string.people);
                forumCardItem.action = "PEOPLE";
                forumCardItem.iconRes = R.drawable.ic_group_grey600_48dp;
                this.items.add(forumCardItem);
            }
            // Statistics is added without any condition, so the forum card always has at least one
            // row.
            ForumCardItem forumCardItem = new ForumCardItem(this);
            forumCardItem.label = ForumAccountFragment.this.getString(R.string.statistics);
            forumCardItem.action = "STATISTICS";
            forumCardItem.iconRes = R.drawable.ic_view_list_grey600_18dp;
            this.items.add(forumCardItem);
            return this.items;
        }

        @Override
        protected final void b() {
            a(false);
        }

        /**
         * Same binding as the account rows, with the same layout precondition.
         */
        @Override
        public final View a(it.gmariotti.cardslib.library.prototypes.a_2.c_2 listObject, View view) {
            TextView labelView = view.findViewById(R.id.row_label);
            TextView valueView = view.findViewById(R.id.row_value);
            ImageView iconView = view.findViewById(R.id.icon);
            ForumCardItem forumCardItem = (ForumCardItem) listObject;
            labelView.setText(forumCardItem.label);
            valueView.setText(forumCardItem.value);
            iconView.setImageResource(forumCardItem.iconRes);
            iconView.setColorFilter(Color.argb(200, 60, 178, 239));
            return view;
        }

        @Override
        public final int d() {
            if (ForumAccountFragment.this.context.appConfig.theme.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            }
            return R.layout.forum_account_cardwithlist_item_light;
        }
    }

    /**
     * Animation listener that hides the progress bar when its fade-out finishes. Only the end
     * callback does anything.
     */
    final class ProgressFadeListener implements Animation.AnimationListener {
        private ProgressBar bar;

        public ProgressFadeListener(ProgressBar progressBar) {
            this.bar = progressBar;
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            // The fade alone does not keep the bar hidden once it ends, so it is set to GONE for
            // good.
            this.bar.setVisibility(View.GONE);
        }
    }

    /**
     * Loads missing forum data off the UI thread, then rebuilds both cards on completion.
     */
    private final class LoadAccountTask extends BackgroundTask {
        @Override
        protected final Object doInBackground() {
            return loadAccount();
        }

        @Override
        protected final void onPreExecute() {
            try {
                // Shows the progress bar before loading. Any exception here, such as the view not
                // existing yet, is logged so the load still runs.
                ForumAccountFragment.this.getView().findViewById(R.id.progress).setVisibility(View.VISIBLE);
            } catch (Exception e) {
                ErrorLogger.log(e);
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Results are dropped when the fragment is no longer attached, since building cards
            // needs getString and the fragment's card views.
            if (ForumAccountFragment.this.isAdded()) {
                AccountCard accountCard = new AccountCard(ForumAccountFragment.this.context);
                accountCard.w();
                // On the first load the card view has no card, so the new card is attached with
                // setCard. Later loads find a card already set and take the other branch.
                if (ForumAccountFragment.this.accountCard.getCard() == null) {
                    ForumAccountFragment.this.accountCard.setCard(accountCard);
                } else {
                    ForumAccountFragment.this.accountCard.a(accountCard);
                }
                // The cards are rebuilt whatever loadAccount returned. After a failed load they
                // reflect the account's current state, for example sign-in rows while user is
                // still null.
                ForumAccountFragment.this.accountCard.setVisibility(View.VISIBLE);
                ForumCard forumCard = new ForumCard(ForumAccountFragment.this.context);
                forumCard.w();
                if (ForumAccountFragment.this.forumCard.getCard() == null) {
                    ForumAccountFragment.this.forumCard.setCard(forumCard);
                } else {
                    ForumAccountFragment.this.forumCard.a(forumCard);
                }
                ForumAccountFragment.this.forumCard.setVisibility(View.VISIBLE);
                try {
                    // The progress bar is faded only when the fragment still has a view. The
                    // listener then sets it to GONE when the animation ends.
                    if (ForumAccountFragment.this.getView() != null) {
                        ProgressBar progressBar = ForumAccountFragment.this.getView().findViewById(R.id.progress);
                        Animation fadeOut = AnimationUtils.loadAnimation(ForumAccountFragment.this.getActivity(), R.anim.fade_out_fast);
                        fadeOut.setAnimationListener(new ProgressFadeListener(progressBar));
                        progressBar.startAnimation(fadeOut);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Fetches only what is missing: the config when it is null and the user when it is null.
         * Before loading the user, the saved session id and token are restored from preferences if
         * the store holds no session. Returns true, or logs and returns false on any exception. A
         * failure while loading the config skips the user load.
         */
        private Boolean loadAccount() {
            try {
                if (ForumAccountFragment.this.account.config == null) {
                    ForumAccountFragment.this.context.forumStore.loadForumConfig(ForumAccountFragment.this.moduleId);
                }
                if (ForumAccountFragment.this.account.user == null) {
                    if (!ForumAccountFragment.this.context.forumStore.hasSession()) {
                        ForumAccountFragment.this.context.forumStore.setSession(ForumAccountFragment.this.context.preferences.getForumSessionId(ForumAccountFragment.this.account), ForumAccountFragment.this.context.preferences.getForumSessionToken(ForumAccountFragment.this.account));
                    }
                    ForumAccountFragment.this.context.forumStore.loadUser(ForumAccountFragment.this.moduleId);
                }
                return true;
            } catch (Exception e) {
                ErrorLogger.log(e);
                return false;
            }
        }
    }

    /**
     * Enables the options menu and caches the application context. onCreateView reads the theme
     * through this context, so this must run first.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        this.context = (ApplicationContext) getActivity().getApplicationContext();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (this.context.appConfig.theme.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        }
        return inflater.inflate(R.layout.forum_account_light, null);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Bundle.getLong returns 0 when ARG_MODULE_ID is absent, and that 0 is then used as the
        // module id.
        this.moduleId = getArguments().getLong("ARG_MODULE_ID");
        this.account = this.context.forumStore.getAccount(this.moduleId);
        this.accountCard = getActivity().findViewById(R.id.card_account);
        // Both cards stay hidden until the first load's onPostExecute shows them.
        this.accountCard.setVisibility(View.GONE);
        this.forumCard = getActivity().findViewById(R.id.card_forum);
        this.forumCard.setVisibility(View.GONE);
        this.loadTask = new LoadAccountTask();
        this.loadTask.execute();
    }

    /**
     * The search item is shown only when the host is MainActivity and the account either enables
     * search or is signed in; otherwise it is hidden. Any failure while setting up the menu is
     * logged, leaving the menu as inflated.
     */
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            this.searchItem = menu.findItem(R.id.menu_search);
            if ((!this.account.isSearchEnabled() && !this.account.isSignedIn()) || !(getActivity() instanceof MainActivity)) {
                this.searchItem.setVisible(false);
            } else {
                this.searchItem.setVisible(true);
                // SearchView setup failures are logged separately, so the icons below are still
                // chosen when setup fails.
                this.searchView = (SearchView) this.searchItem.getActionView();
                try {
                    this.searchView.setIconifiedByDefault(true);
                    this.searchView.setQueryHint(getString(R.string.search_hint));
                    SearchManager searchManager = (SearchManager) this.context.getSystemService(Context.SEARCH_SERVICE);
                    if (searchManager != null) {
                        this.searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                    }
                    this.searchView.setOnQueryTextListener(this);
                    this.searchView.setOnCloseListener(this);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
                // White icons when the action bar's contrast color is white
                if (ColorUtils.getContrastColor(Color.parseColor(this.context.appConfig.theme.ActionBarBgColor)) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    this.searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    this.searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    /**
     * Refresh starts a new load only when none has run yet or the last one has finished; a tap
     * during a load is ignored. Every selection is still passed to super.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                if (this.loadTask == null || this.loadTask.status == BackgroundTask.Status.FINISHED) {
                    this.loadTask = new LoadAccountTask();
                    this.loadTask.execute();
                    break;
                }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload; any other result is just passed to super.
        if (requestCode == 111) {
            this.loadTask = new LoadAccountTask();
            this.loadTask.execute();
        }
    }

    /**
     * Returning false lets SearchView apply its default close behaviour.
     */
    @Override
    public final boolean onClose() {
        return false;
    }

    /**
     * Opens the search results activity with the module id and query, then collapses the search
     * view. Returning true tells SearchView the submit was handled.
     */
    @Override
    public final boolean onQueryTextSubmit(String query) {
        Intent intent = new Intent(this.context, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", this.moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        this.context.startActivity(intent);
        this.searchItem.collapseActionView();
        return true;
    }

    /**
     * Returning false leaves text changes to SearchView's default handling; results are only
     * fetched on submit.
     */
    @Override
    public final boolean onQueryTextChange(String newText) {
        return false;
    }
}
