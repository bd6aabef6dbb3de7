/*
 * Shows a forum account's statistics in a single card, fetched off the main thread. Once the
 * activity exists, the fragment resolves the account from the module id in its arguments, hides
 * the card and empty view, and starts a StatisticsLoadTask. That task may first load the forum
 * config, then fetches statistics and turns each non-null count into a labelled row.
 * StatisticsCard then builds its header and rows from that list. The refresh menu item and an
 * activity result with request code 111 start the task again, and a progress bar fades out after
 * each run.
 */
package com.wellaren.forum.account;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.Toast;

import com.wellaren.context.ApplicationContext;
import com.wellaren.data.StatisticItem;
import com.wellaren.model.module.ForumAccount;
import com.wellaren.data.forum.ForumStatistics;
import com.wellaren.service.ForumSessionStore.ServiceResult;
import com.wellaren.task.BackgroundTask;
import com.wellaren.util.ColorUtils;
import com.wellaren.util.ErrorLogger;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.sports.news.daily.R;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;
import it.gmariotti.cardslib.library.prototypes.a_2;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public final class ForumStatisticsFragment extends Fragment {

	/**
	 * Cast in onCreate from the activity's application context, so it is set before any view or
	 * task code reads the theme or forum store.
	 */
	protected ApplicationContext appContext;

	/**
	 * Read from the "ARG_MODULE_ID" argument, and keys both the account lookup and every forum
	 * store call in the task. Bundle.getLong yields 0 when the key is absent.
	 */
	protected long moduleId;

	private ForumAccount forumModule;

	private CardViewNative statsCard;

	private TextView emptyView;

	/**
	 * The most recently started task. The refresh item checks its status so that only one manual
	 * refresh runs at a time.
	 */
	private StatisticsLoadTask loadTask;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		appContext = (ApplicationContext) getActivity().getApplicationContext();
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView;
		if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
			rootView = inflater.inflate(R.layout.forum_statistics_dark, null);
		} else {
			rootView = inflater.inflate(R.layout.forum_statistics_light, null);
		}
		return rootView;
	}

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreate so the account, card and empty view are resolved once
		// the activity's views exist.
		moduleId = getArguments().getLong("ARG_MODULE_ID");
		forumModule = appContext.forumStore.getAccount(moduleId);

		// Looked up through the activity rather than this fragment's view, so the ids must be
		// unique within the activity's layout.
		statsCard = getActivity().findViewById(R.id.card_statistics_stats);
		// Both result views start hidden, and onPostExecute makes exactly one of them visible.
		statsCard.setVisibility(View.GONE);

		emptyView = getActivity().findViewById(R.id.empty);
		emptyView.setVisibility(View.GONE);

		loadTask = new StatisticsLoadTask();
		loadTask.execute();
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.forum_statistics_option_menu, menu);

		// Color.parseColor throws on a malformed colour string. The exception is logged and the
		// refresh item keeps the icon from the menu resource.
		try {
			MenuItem refreshMenu = menu.findItem(R.id.menu_refresh);
			int actionBarFontColor = ColorUtils.getContrastColor(Color.parseColor(appContext.appConfig.theme.ActionBarBgColor));

			// A white font colour gets the white icon and any other gets the black one.
			if (actionBarFontColor == Color.WHITE) {
				refreshMenu.setIcon(R.drawable.ic_refresh_white_24dp);
			} else {
				refreshMenu.setIcon(R.drawable.ic_refresh_black_24dp);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			// A tap while a task is still pending or running is ignored, and in every case the
			// result of the superclass handler is returned.
			if (loadTask == null || loadTask.status == BackgroundTask.Status.FINISHED) {
				loadTask = new StatisticsLoadTask();
				loadTask.execute();
				break;
			}

			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Reloads for request code 111 whatever the result code is, without checking whether an
		// earlier task is still running.
		if (requestCode == 111) {
			// Reload statistics
			loadTask = new StatisticsLoadTask();
			// start task
			loadTask.execute();
		}

	}

	private final class StatisticsLoadTask extends BackgroundTask {

		@Override
		protected final Object doInBackground() {
			return fetchStatistics();
		}

		/**
		 * Loads the forum config first when the account has none, then asks for statistics. Any
		 * exception is logged and yields null, which onPostExecute treats the same as a failed
		 * result.
		 */
		private ServiceResult<ForumStatistics> fetchStatistics() {
			ServiceResult<ForumStatistics> result = null;
			try {
				if (forumModule.config == null) {
					appContext.forumStore.loadForumConfig(moduleId);
				}
				result = appContext.forumStore.getStatistics(moduleId);
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
			return result;
		}

		@Override
		protected final void onPreExecute() {
			// getView() can be null here, so a failure to show the progress bar is logged instead
			// of stopping the load.
			try {
				ProgressBar progress = getView().findViewById(R.id.progress);
				progress.setVisibility(View.VISIBLE);
			} catch (Exception ex) {
				ErrorLogger.log(ex);
			}
		}

		@Override
		protected final void onPostExecute(Object result) {
			ServiceResult<ForumStatistics> serviceResult = (ServiceResult<ForumStatistics>) result;
			// Returns when the fragment is no longer attached, because getString and getActivity
			// below need a host.
			if (!isAdded())
				return;

			if (serviceResult != null && serviceResult.success && serviceResult.data != null) {
				// Uses the default locale's grouping, so in an English locale a total of 1234567
				// is shown as "1,234,567".
				DecimalFormat formatter = new DecimalFormat();

				List<StatisticItem> statistics = new ArrayList<StatisticItem>();

				// Rows follow a fixed order: threads, posts, members, active members, online,
				// guests. A null count is skipped, so the card can have fewer than six rows.
				if (serviceResult.data.totalThreads != null) {
					StatisticItem statsItem = new StatisticItem();
					statsItem.label = getString(R.string.total_threads);
					statsItem.value = formatter.format(serviceResult.data.totalThreads);
					statistics.add(statsItem);
				}
				if (serviceResult.data.totalPosts != null) {
					StatisticItem statsItem = new StatisticItem();
					statsItem.label = getString(R.string.total_posts);
					statsItem.value = formatter.format(serviceResult.data.totalPosts);
					statistics.add(statsItem);
				}
				if (serviceResult.data.totalMembers != null) {
					StatisticItem statsItem = new StatisticItem();
					statsItem.label = getString(R.string.total_members);
					statsItem.value = formatter.format(serviceResult.data.totalMembers);
					statistics.add(statsItem);
				}

				if (serviceResult.data.activeMembers != null) {
					StatisticItem statsItem = new StatisticItem();
					statsItem.label = getString(R.string.active_members);
					statsItem.value = formatter.format(serviceResult.data.activeMembers);
					statistics.add(statsItem);
				}

				if (serviceResult.data.totalOnline != null) {
					StatisticItem statsItem = new StatisticItem();
					statsItem.label = getString(R.string.total_online);
					statsItem.value = formatter.format(serviceResult.data.totalOnline);
					statistics.add(statsItem);
				}
				if (serviceResult.data.guestOnline != null) {
					StatisticItem statsItem = new StatisticItem();
					statsItem.label = getString(R.string.guest_online);
					statsItem.value = formatter.format(serviceResult.data.guestOnline);
					statistics.add(statsItem);
				}

				// Succeeds with data but every count null: the result is shown like a failure,
				// with the empty view and no toast.
				if (statistics.size() > 0) {
					StatisticsCard card = new StatisticsCard(appContext);
					card.statistics = statistics;

					card.w();

					// The first successful load attaches the card with setCard, and later loads
					// pass the new card to a(card) instead.
					if (statsCard.getCard() == null) {
						statsCard.setCard(card);
					} else {
						statsCard.a(card);
					}
					statsCard.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				} else {
					statsCard.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				}
			} else {
				statsCard.setVisibility(View.GONE);
				emptyView.setVisibility(View.VISIBLE);
				// A toast appears only for a non-empty server message, so a null result hides the
				// card silently.
				if (serviceResult != null && serviceResult.message != null && serviceResult.message.length() > 0) {
					Toast.makeText(getActivity(), serviceResult.message, Toast.LENGTH_LONG).show();
				}
			}

			try {
				// Checked because the fragment's view may already be destroyed by the time the
				// task finishes.
				if (getView() != null) {
					ProgressBar progress = getView().findViewById(R.id.progress);
					Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_fast);
					anim.setAnimationListener(new ProgressHideListener(progress));

					progress.startAnimation(anim);
				}
			} catch (Exception e) {
				ErrorLogger.log(e);
			}
		}
		
		@Override
		protected final void onCancelled() {

		}

	}

	/**
	 * Keeps the progress bar visible for the whole fade-out and sets it to GONE only when the
	 * animation ends, so it does not pop back at full opacity.
	 */
	final class ProgressHideListener implements Animation.AnimationListener {

		private ProgressBar progressBar;

		public ProgressHideListener(ProgressBar progressBar) {
			this.progressBar = progressBar;
		}

		@Override
		public final void onAnimationEnd(Animation animation) {
			progressBar.setVisibility(View.GONE);
		}

		@Override
		public final void onAnimationRepeat(Animation animation) {
		}

		@Override
		public final void onAnimationStart(Animation animation) {
		}

	}

	public final class StatisticsCard extends a_2 {

		List<StatisticItem> statistics;

		/**
		 * Rebuilt from scratch on each c() call, so rows never build up across refreshes.
		 */
		private List<c_2> rows;

		public StatisticsCard(Context context) {
			super(context);
		}

		@Override
		protected final i a() {

			// The header's title comes from the statistics string resource, and its icon URL is
			// left unset.
			StatisticsCardHeader header = new StatisticsCardHeader(v);
			header.A = getString(R.string.statistics);

			return header;
		}

		@Override
		protected final void b() {
			a(false);
		}

		@Override
		protected final List<c_2> c() {
			// Init the list
			rows = new ArrayList<c_2>();

			for (StatisticItem item : statistics) {
				StatisticsRow row = new StatisticsRow(this);
				row.label = item.label;
				row.value = item.value;
				row.iconRes = R.drawable.ic_view_list_grey600_18dp;
				rows.add(row);
			}

			return rows;
		}

		@Override
		public final View a(c_2 cardRow, View convertView) {
			TextView labelTextView = convertView.findViewById(R.id.row_label);
			TextView valueTextView = convertView.findViewById(R.id.row_value);
			ImageView iconView = convertView.findViewById(R.id.icon);

			StatisticsRow row = (StatisticsRow) cardRow;

			labelTextView.setText(row.label);
			// Values longer than 20 characters are cut. A 25-character value shows its first 19
			// characters followed by "...", while a value of exactly 20 characters is shown whole.
			if (row.value.length() > 20) {
				valueTextView.setText(row.value.substring(0, 19) + "...");
			} else {
				valueTextView.setText(row.value);
			}
			iconView.setImageResource(row.iconRes);
			// The tint is a fixed translucent blue, alpha 200 out of 255, used in both themes.
			iconView.setColorFilter(Color.argb(200, 60, 178, 239));

			return convertView;
		}

		@Override
		public final int d() {
			int layout = R.layout.forum_statistics_cardwithlist_item_light;
			// Follows the same exact "DARK" check as onCreateView, so the row layout matches the
			// page layout.
			if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
				layout = R.layout.forum_statistics_cardwithlist_item_dark;
			}
			return layout;
		}

		public final class StatisticsRow extends a_3 {
			public String label;
			public String value;
			public int iconRes;

			public StatisticsRow(b_2 parentCard) {
				super(parentCard);
				// Tapping a row shows its full value in a long toast, which reveals any text cut
				// off in the row view.
				a(new a_2.d_2() {

					@Override
					public final void a(c_2 listObject) {
						StatisticsRow row = (StatisticsRow) listObject;
						Toast.makeText(appContext, row.value, Toast.LENGTH_LONG).show();
					}
				});
			}
		}

		public final class StatisticsCardHeader extends i {

			public String iconUrl;

			public StatisticsCardHeader(Context context) {
				super(context, R.layout.forum_statistics_cardwithlist_header_info);
			}

			@Override
			public final void a(View view) {
				// Each lookup is null-checked, so a header layout without an icon or title view is
				// tolerated.
				if (view == null)
					return;

				SimpleDraweeView iconView = view.findViewById(R.id.card_header_ico);
				if (iconView != null) {
					// An empty or null iconUrl hides the icon view. Otherwise Fresco loads the URL
					// and reuses the view's previous controller, and any failure is logged.
					if (TextUtils.isEmpty(iconUrl)) {
						iconView.setVisibility(View.GONE);
					} else {
						try {
							iconView.setController(Fresco.newDraweeControllerBuilder()
									.setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(iconUrl)).build())
									.setTapToRetryEnabled(false).setOldController(iconView.getController()).build());
						} catch (Exception e) {
							ErrorLogger.log(e);
						}
					}
				}

				TextView txtTitle = view.findViewById(R.id.card_header_title);
				if (txtTitle != null) {
					txtTitle.setText(A);
					// The title colour follows the theme, with the dark-theme colour used only for
					// "DARK".
					if (appContext.appConfig.theme.PrimaryBgColor.equals("DARK")) {
						txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_dark_title));
					} else {
						txtTitle.setTextColor(appContext.getResources().getColor(R.color.theme_light_title));
					}
				}
			}
		}

	}
}
