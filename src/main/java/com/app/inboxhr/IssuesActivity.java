/*
 * Shows one helpdesk segment's issues in two tabs, active (status 0) and archived (status 1),
 * which share a single ListView, footer and search box. Each tab is paged from the helpdesk issue
 * list endpoint and cached as a JSON string in its own file. onCreate wires the views and starts
 * LoadActiveIssues for page 1. Tab clicks, pull-to-refresh, scrolling to the last row and the
 * DISPLAY_MESSAGE broadcast each reset or advance one tab's page cursor fields, then start the
 * matching loader. Each loader picks network or cache in doInBackground, appends later pages to
 * the cached list, and binds fresh adapters on the UI thread unless the activity was destroyed or
 * the tab changed meanwhile. Issue ids from the notification cache file travel to the adapters as
 * seenIssueIds.
 */
package com.app.inboxhr;

import app.serial.ObjectFiles;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.IssueListAdapter2;
import com.google.gson.Gson;
import com.app.inboxhr.reflect.TypeToken;
import com.app.inboxhr.model.ArchivedAttendanceStats;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.HelpdeskRequest;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.Ticket;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * lightFont, rotateAnimation, prefs, prefsEditor, utils and appContext are used here but not
 * declared in this class, so they come from NotificationActivity or above.
 */
public class IssuesActivity extends NotificationActivity {

	EditText issueSearchEdit;

	/**
	 * Both loaders overwrite this from their background threads at the start of doInBackground,
	 * then read it to time the load and stamp the cache.
	 */
	Calendar calendar;

	ImageView loadingSpinner;

	TextView actionbarTitle;
	ImageView actionbarIcon, userImage;
	ImageButton cancelButton;
	RelativeLayout toolbar;

	ImageView searchIcon, addButtonBackground, addButtonIcon;
	RelativeLayout mainLayout, addNewIssueButton;
	LinearLayout issueTypeLinearLayout, issueSearchLinearLayout;
	TextView no_more_issues, active_issues_tab, archived_issues_tab;
	View issue_bar2;
	ListView issueListView;
	IssueListAdapter2 issueAdapter;
	private SwipeRefreshLayout swipeContainer;

	/**
	 * Active-tab pagination cursor parsed from the server's "pagination" object. It is -1 until a
	 * page has been parsed. A next value of -1 means no further page exists, so the footer is not
	 * added and scrolling fetches nothing.
	 */
	int prevPage1 = -1;
	int currentPage1 = -1;
	int nextPage1 = -1;

	/**
	 * Page that the next active-tab request asks for. Refresh and the broadcast reset it to 1.
	 * After each successful bind it becomes nextPage1, so scrolling to the end requests the
	 * following page.
	 */
	int pageNumber1 = 1;
	int defaultPageNumber1 = 1;
	/**
	 * Active list as last parsed or read from issues1Cache. Its setHoliday, setAbsent and
	 * setOnTime values hold the current, next and previous page numbers, so a list read back from
	 * the cache still knows where paging stopped.
	 */
	ArchivedAttendanceStats issues1;
	/**
	 * Holds only the newly fetched page while it is appended to issues1.
	 */
	ArchivedAttendanceStats moreIssues1;
	/**
	 * True while the bound active list has a further page and no fetch for it is running. onScroll
	 * clears it as soon as it starts that fetch, so the scroll events that keep arriving do not
	 * start more requests.
	 */
	boolean containsMoreData1 = false;
	/**
	 * Marks the running active load as an append. The loader then merges the new page into the
	 * cached list instead of replacing it, and restores scrollPosition1 afterwards.
	 */
	boolean loadingMore1 = false;
	int scrollPosition1 = 0;

	/**
	 * Archived counterparts of the active-tab fields above. issues2 keeps current, next and
	 * previous pages in setWorking, setLeave and setLate.
	 */
	int prevPage2 = -1;
	int currentPage2 = -1;
	int nextPage2 = -1;

	int pageNumber2 = 1;
	int defaultPageNumber2 = 1;
	ArchivedAttendanceStats issues2;
	ArchivedAttendanceStats moreIssues2;
	boolean containsMoreData2 = false;
	boolean loadingMore2 = false;
	int scrollPosition2 = 0;

	/**
	 * Both adapters wrap the same list. issueAdapter is bound and filtered by the search box,
	 * while sourceAdapter stays unfiltered so a clicked row can be mapped back to its index in the
	 * full list.
	 */
	IssueListAdapter2 sourceAdapter;
	/**
	 * Pagination footer, added in a loader's onPreExecute while a next page is known and removed
	 * after a successful bind.
	 */
	View footerView = null;
	/**
	 * One-shot flag. The next loader to reach doInBackground clears it and goes to the network
	 * even when a fresh cache exists.
	 */
	boolean forceRefresh = false;

	/**
	 * Set in onDestroy. Loaders return "" once it is true, so they never touch the views of a
	 * destroyed activity.
	 */
	boolean destroyed = false;
	int requestType = 0;
	/**
	 * True while the active tab is shown. Every handler and both loaders read it to pick which set
	 * of tab fields to use.
	 */
	boolean activeScreen = true;
	/**
	 * When true, LoadActiveIssues neither shows nor hides the loading text and spinner.
	 * LoadArchivedIssues never reads it.
	 */
	boolean suppressSpinner = false;

	/**
	 * Dashboard entry taken in onCreate. Its helpdesk id and own id go into every list URL and
	 * both cache file names.
	 */
	HelpdeskRequest session;

	/**
	 * Distinct "id" values found in the notification cache, passed to every adapter built here.
	 */
	ArrayList<Integer> seenIssueIds;
	private File notificationCache;
	/**
	 * Entries of the notification cache, each a map with at least "id" and "nid" keys as read in
	 * this class.
	 */
	ArrayList<HashMap<String, String>> issueItems;
	File issues1Cache;
	File issues2Cache;

	/**
	 * Set in onResume and cleared in onStop. The receiver cancels system notifications only while
	 * it is true.
	 */
	private boolean resumed = true;

	/**
	 * Registered in onResume and unregistered in onPause, so it only runs while the activity is in
	 * the foreground.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				int type = intent.getExtras().getInt("message_int", 0);
				intent.getExtras().getInt("message_view_int", 0);

				// Only these three request codes refresh the list. Any other "message_int" value,
				// including the default 0, is ignored.
				if (((type == AppConstants.REQUEST_CODE_1107) || (type == AppConstants.REQUEST_CODE_1105) || (type == AppConstants.REQUEST_CODE_1106)) ) {
					// Re-reads the notification cache so seenIssueIds matches what has arrived
					// since the list was bound.
					if (notificationCache.exists()) {
						try {
							String cachedData = (String) ObjectFiles.readObjectFromFile(notificationCache);
							Type feedListType = new TypeToken<ArrayList<HashMap<String, String>>>() {
							}.getType();
							issueItems = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, feedListType);
						} catch (NotSerializableException ioe) {
							ioe.printStackTrace();
						} catch (ClassNotFoundException cnf) {
							cnf.printStackTrace();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}

						// For each cached entry, the system notification with id "nid" is
						// cancelled and the issue "id" is collected once. Two entries sharing an
						// "id" therefore add it a single time.
						if (issueItems.size() > 0) {
							seenIssueIds = new ArrayList<Integer>();
							for (int i = 0; i < issueItems.size(); i++) {
								int notificationId = Integer.valueOf(issueItems.get(i).get("nid")).intValue();
								if (resumed) {
									FrontEngine.cancelNotification(IssuesActivity.this, notificationId);
								}
								int nid = Integer.valueOf(issueItems.get(i).get("id")).intValue();
								if (!seenIssueIds.contains(nid)) {
									seenIssueIds.add(nid);
								}
							}
						} else {
							seenIssueIds = new ArrayList<Integer>();
						}
					}

					// Reloads page 1 of whichever tab is visible. forceRefresh is not set here, so
					// a cache younger than the refresh interval is still served instead of the
					// network.
					if (activeScreen) {
						loadingMore1 = false;
						pageNumber1 = 1;
						nextPage1 = -1;
						currentPage1 = -1;
						containsMoreData1 = false;
						// suppressSpinner keeps an active-tab reload from showing the loading text
						// over a list that is already shown.
						suppressSpinner = true;
						String item1Url = FrontEngine.apiBaseUrl+"helpdesk/issue/list?pagination=1&filter_by_status=0&page="+pageNumber1+"&filter_by_helpdesk="+session.getHelpdeskId()+"&filter_by_segment="+session.getId();
						new LoadActiveIssues().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item1Url);
					} else {
						loadingMore2 = false;
						pageNumber2 = 1;
						nextPage2 = -1;
						currentPage2 = -1;
						containsMoreData2 = false;
						suppressSpinner = true;
						String item2Url = FrontEngine.apiBaseUrl + "helpdesk/issue/list?pagination=1&filter_by_status=1&page=" + pageNumber2 + "&filter_by_helpdesk=" + session.getHelpdeskId() + "&filter_by_segment=" + session.getId();
						new LoadArchivedIssues().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item2Url);
					}
				}
			}
		}
	};

	/**
	 * Returns true only when FrontEngine has both a profile and a session. Otherwise it starts
	 * Splash in a new, cleared task and returns false, and onCreate then skips all setup.
	 */
	public boolean ensureLoggedIn(Activity fragmentActivity) {
		boolean loggedIn = false;
		try {
			// instanceof is false for null, so the negated test is always true here. Each branch
			// therefore fires exactly when its getter returns null.
			if (FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
				Intent intent = new Intent(fragmentActivity, Splash.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			} else if (FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
				Intent intent = new Intent(fragmentActivity, Splash.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			} else {
				loggedIn = true;
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			Intent intent = new Intent(fragmentActivity, Splash.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		return loggedIn;
	}

	/**
	 * Puts "Loading..." in the empty-state text and spins loadingSpinner. Both loaders call it
	 * only for a first-page load while online and not pull-refreshing.
	 */
	public void showLoading() {
		no_more_issues.setText("Loading...");
		no_more_issues.setVisibility(View.VISIBLE);
		loadingSpinner.setVisibility(View.VISIBLE);
		loadingSpinner.startAnimation(rotateAnimation);
	}

	public void hideLoading() {
		no_more_issues.setVisibility(View.GONE);
		loadingSpinner.clearAnimation();
		loadingSpinner.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressed() {
		FrontEngine.feedsFragmentName = "HelpDeskFragment";
		Intent intent = new Intent(IssuesActivity.this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (ensureLoggedIn(IssuesActivity.this)) {
			FrontEngine.feedsFragmentName = "HelpDeskFragment";

			// setStatusBarColor exists from API 21 onward, so older devices keep their default
			// bar.
			if (Build.VERSION.SDK_INT >= 21) {
				getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
			}

			setContentView(R.layout.issues_fragment);

			session = FrontEngine.getInstance().getDashboard();
			notificationCache = new File(getFilesDir(), "notificationissues.ser");
			// Cache files are keyed by helpdesk and segment. With helpdesk id 4 and segment id 9
			// the names are "issues_active_4_9.ser" and "issues_archived_4_9.ser", so switching
			// segments never reads another segment's list.
			issues1Cache = new File(getFilesDir(), "issues_active_"+session.getHelpdeskId()+"_"+session.getId()+".ser");
			issues2Cache = new File(getFilesDir(), "issues_archived_"+session.getHelpdeskId()+"_"+session.getId()+".ser");

			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setElevation(0);

			LayoutInflater inflater = getLayoutInflater();
			View customView = inflater.inflate(R.layout.actionbar, null);
			getSupportActionBar().setCustomView(customView);
			// The custom view's parent is the support Toolbar. Clearing its content insets lets
			// the custom bar span the full width.
			Toolbar parent = (Toolbar) customView.getParent();
			parent.setContentInsetsAbsolute(0, 0);

			toolbar = (RelativeLayout) findViewById(R.id.toolbar);
			actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
			userImage = (ImageView) findViewById(R.id.actionbar_user_image);
			actionbarIcon = (ImageView) findViewById(R.id.actionbar_icon);
			cancelButton = (ImageButton) findViewById(R.id.actionbar_cross);

			actionbarTitle.setTypeface(lightFont);
			actionbarTitle.setText(FrontEngine.getInstance().getHelpdesk().getTitle() + " - " + session.getTitle());
			actionbarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
			toolbar.setBackgroundResource(R.mipmap.header);

			// Looks for the session icon by the last path segment of its URL, first in
			// FrontEngine.mediaDirectory, then in the app files directory, and falls back to the
			// bundled icon.
			String imageName = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
			File file = new File(FrontEngine.mediaDirectory, imageName);
			File file2 = new File(getFilesDir(), imageName);

			if (file.exists()) {
				Picasso.with(IssuesActivity.this).load(file).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionbarIcon);
			} else if (file2.exists()) {
				Picasso.with(IssuesActivity.this).load(file2).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionbarIcon);
			} else {
				actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
			}

			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Hides the keyboard opened by the search box before leaving for MainActivity.
					InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(issueSearchEdit.getWindowToken(), 0);
					FrontEngine.feedsFragmentName = "HelpDeskFragment";
					Intent feedIntent = new Intent(IssuesActivity.this, MainActivity.class);
					feedIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(feedIntent);
					overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
				}
			});

			mainLayout = (RelativeLayout) findViewById(R.id.issue_main_rl);
			issueTypeLinearLayout = (LinearLayout) findViewById(R.id.issue_type_ll);
			addNewIssueButton = (RelativeLayout) findViewById(R.id.discussion_add_button);
			addButtonBackground = (ImageView) findViewById(R.id.discussion_add_button_bg);
			addButtonIcon = (ImageView) findViewById(R.id.discussion_add_button_icon);
			issueListView = (ListView) findViewById(R.id.issue_listview);
			LayoutInflater inflater2 = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated against issueListView for its layout params but not attached. It is added
			// and removed as a list footer only by the loaders.
			footerView = inflater2.inflate(R.layout.pagination_footer, issueListView, false);
			no_more_issues = (TextView) findViewById(R.id.no_more_records);
			active_issues_tab = (TextView) findViewById(R.id.issue_active);
			archived_issues_tab = (TextView) findViewById(R.id.issue_archived);
			loadingSpinner = (ImageView) findViewById(R.id.spinner);
			issue_bar2 = findViewById(R.id.issue_bar2);
			loadingSpinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
			searchIcon = (ImageView) findViewById(R.id.issue_search_icon);
			issueSearchEdit = (EditText) findViewById(R.id.issue_search);
			issueSearchEdit.setEnabled(true);
			issueSearchLinearLayout = (LinearLayout) findViewById(R.id.issue_search_ll);
			int searchColor = FrontEngine.getInstance().getSession().getSecondaryTextColor();
			searchIcon.setColorFilter(searchColor, PorterDuff.Mode.SRC_IN);
			issueSearchEdit.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			issueSearchEdit.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			issueSearchEdit.setTypeface(lightFont);
			active_issues_tab.setTypeface(lightFont);
			archived_issues_tab.setTypeface(lightFont);
			issue_bar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			issueSearchLinearLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			issueTypeLinearLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

			swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
			swipeContainer.setProgressViewOffset(false, 0, 5);

			no_more_issues.setTypeface(lightFont);
			no_more_issues.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			mainLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

			// The active tab starts highlighted in the secondary colour, matching activeScreen's
			// initial true.
			active_issues_tab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			archived_issues_tab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

			issueListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView absListView, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					if ((containsMoreData1) && (activeScreen == true)) {
						// firstVisibleItem is 0-based. With rows 12 to 19 visible out of 20,
						// lastInScreen is 12 + 8 - 1 = 19, which equals totalItemCount - 1, so the
						// next page is requested.
						int lastInScreen = firstVisibleItem + visibleItemCount - 1; //as firstVisibleItem is 0-based
						//is the last item visible?
						if ((containsMoreData1) && (lastInScreen == (totalItemCount - 1))) {
							if (nextPage1 != -1) {
								// A next page of 1 or less is never requested, so only later pages
								// are appended.
								if (nextPage1 > 1) {
									// forceRefresh makes the loader fetch from the network.
									// Otherwise a fresh cache would be served again instead of the
									// new page.
									forceRefresh = true;
									loadingMore1 = true;
									// Remembers the row at the bottom so the list can scroll back
									// to it after the longer list is rebound.
									scrollPosition1 = lastInScreen;
									if (activeScreen == true) {
										suppressSpinner = false;
										if (notificationCache.exists()) {
											try {
												String cachedData = (String) ObjectFiles.readObjectFromFile(notificationCache);
												Type feedListType = new TypeToken<ArrayList<HashMap<String, String>>>() {
												}.getType();
												issueItems = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, feedListType);
											} catch (NotSerializableException ioe) {
												ioe.printStackTrace();
											} catch (ClassNotFoundException cnf) {
												cnf.printStackTrace();
											} catch (IOException ioe) {
												ioe.printStackTrace();
											}

											if (issueItems.size() > 0) {
												seenIssueIds = new ArrayList<Integer>();
												for (int i = 0; i < issueItems.size(); i++) {
													if (!seenIssueIds.contains(Integer.valueOf(issueItems.get(i).get("id")))) {
														seenIssueIds.add(Integer.valueOf(issueItems.get(i).get("id")));
													}
												}
											} else {
												seenIssueIds = new ArrayList<Integer>();
											}
										}
										String item1Url = FrontEngine.apiBaseUrl + "helpdesk/issue/list?pagination=1&filter_by_status=0&page=" + pageNumber1 + "&filter_by_helpdesk=" + session.getHelpdeskId() + "&filter_by_segment=" + session.getId();
										new LoadActiveIssues().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item1Url);
									}
									// Cleared right away so later scroll callbacks, which keep
									// arriving while the fetch runs, do not start a second
									// request.
									containsMoreData1 = false;
								}
							}
						}
					} else if ((containsMoreData2) && (activeScreen == false)) {
						// Same paging steps for the archived tab, with filter_by_status=1 and the
						// second set of cursor fields.
						int lastInScreen = firstVisibleItem + visibleItemCount - 1; //as firstVisibleItem is 0-based
						//is the last item visible?
						if ((containsMoreData2) && (lastInScreen == (totalItemCount - 1))) {
							if (nextPage2 != -1) {
								if (nextPage2 > 1) {
									forceRefresh = true;
									loadingMore2 = true;
									scrollPosition2 = lastInScreen;
									if (activeScreen == false) {
										suppressSpinner = false;
										if (notificationCache.exists()) {
											try {
												String cachedData = (String) ObjectFiles.readObjectFromFile(notificationCache);
												Type feedListType = new TypeToken<ArrayList<HashMap<String, String>>>() {
												}.getType();
												issueItems = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, feedListType);
											} catch (NotSerializableException ioe) {
												ioe.printStackTrace();
											} catch (ClassNotFoundException cnf) {
												cnf.printStackTrace();
											} catch (IOException ioe) {
												ioe.printStackTrace();
											}

											if (issueItems.size() > 0) {
												seenIssueIds = new ArrayList<Integer>();
												for (int i = 0; i < issueItems.size(); i++) {
													if (!seenIssueIds.contains(Integer.valueOf(issueItems.get(i).get("id")))) {
														seenIssueIds.add(Integer.valueOf(issueItems.get(i).get("id")));
													}
												}
											} else {
												seenIssueIds = new ArrayList<Integer>();
											}
										}
										String item1Url = FrontEngine.apiBaseUrl + "helpdesk/issue/list?pagination=1&filter_by_status=1&page=" + pageNumber2 + "&filter_by_helpdesk=" + session.getHelpdeskId() + "&filter_by_segment=" + session.getId();
										new LoadArchivedIssues().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item1Url);
									}
									containsMoreData2 = false;
								}
							}
						}
					}
				}

			});

			swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// Pull-to-refresh always goes to the network and starts again from page 1 of
					// the visible tab, dropping any pages appended before.
					forceRefresh = true;
					if (activeScreen == true) {
						loadingMore1 = false;
						pageNumber1 = 1;
						nextPage1 = -1;
						currentPage1 = -1;
						containsMoreData1 = false;
						suppressSpinner = false;
						String item1Url = FrontEngine.apiBaseUrl + "helpdesk/issue/list?pagination=1&filter_by_status=0&page=" + pageNumber1 + "&filter_by_helpdesk=" + session.getHelpdeskId() + "&filter_by_segment=" + session.getId();
						new LoadActiveIssues().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item1Url);
					} else {
						loadingMore2 = false;
						pageNumber2 = 1;
						nextPage2 = -1;
						currentPage2 = -1;
						containsMoreData2 = false;
						// Unlike the active branch, this one leaves suppressSpinner as it was.
						String item1Url = FrontEngine.apiBaseUrl + "helpdesk/issue/list?pagination=1&filter_by_status=1&page=" + pageNumber2 + "&filter_by_helpdesk=" + session.getHelpdeskId() + "&filter_by_segment=" + session.getId();
						new LoadArchivedIssues().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item1Url);
					}
				}
			});

			// Starts empty so the adapters get a list even when no notification cache exists.
			seenIssueIds = new ArrayList<Integer>();

			if (notificationCache.exists()) {
				try {
					String cachedData = (String) ObjectFiles.readObjectFromFile(notificationCache);
					Type feedListType = new TypeToken<ArrayList<HashMap<String, String>>>() {
					}.getType();
					issueItems = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, feedListType);
				} catch (NotSerializableException ioe) {
					ioe.printStackTrace();
				} catch (ClassNotFoundException cnf) {
					cnf.printStackTrace();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}

				// At first display every cached notification is cancelled unconditionally, whereas
				// the receiver cancels only while resumed is true.
				if (issueItems.size() > 0) {
					seenIssueIds = new ArrayList<Integer>();
					for (int i = 0; i < issueItems.size(); i++) {
						FrontEngine.cancelNotification(IssuesActivity.this, Integer.valueOf(issueItems.get(i).get("nid")).intValue());
						if (!seenIssueIds.contains(Integer.valueOf(issueItems.get(i).get("id")))) {
							seenIssueIds.add(Integer.valueOf(issueItems.get(i).get("id")));
						}
					}
				} else {
					seenIssueIds = new ArrayList<Integer>();
				}
			}

			// First load of the active tab, page 1. The spinner is allowed because nothing is
			// shown yet.
			suppressSpinner = false;
			String item1Url = FrontEngine.apiBaseUrl+"helpdesk/issue/list?pagination=1&filter_by_status=0&page="+pageNumber1+"&filter_by_helpdesk="+session.getHelpdeskId()+"&filter_by_segment="+session.getId();
			new LoadActiveIssues().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item1Url);

			active_issues_tab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clicks on the tab already shown do nothing. Otherwise the flag flips first,
					// so a loader for the old tab that finishes later returns "" and leaves the
					// views alone.
					if (!activeScreen) {
						activeScreen = true;
						active_issues_tab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
						archived_issues_tab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
						// Clears the archived items list and hands the now-empty list to the
						// adapter, so old rows disappear until the active load binds.
						if ((issues2 != null) && (issues2.getItems().size() > 0)) {
							ArrayList<Ticket> tmpFeeds = issues2.getItems();
							tmpFeeds.clear();
							issueAdapter.setItems(tmpFeeds);
						}
						// Restores the active cursors from values saved in issues1. The URL then
						// carries the saved next page, though a fresh cache is served whatever
						// page the URL names.
						if ((issues1 != null) && (issues1.getAbsent() > 0)) {
							nextPage1 = issues1.getAbsent();
							currentPage1 = issues1.getHoliday();
							pageNumber1 = nextPage1;
						}
						String item1Url = FrontEngine.apiBaseUrl+"helpdesk/issue/list?pagination=1&filter_by_status=0&page="+pageNumber1+"&filter_by_helpdesk="+session.getHelpdeskId()+"&filter_by_segment="+session.getId();
						new LoadActiveIssues().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item1Url);
					}
				}


			});

			archived_issues_tab.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (activeScreen) {
						activeScreen = false;
						active_issues_tab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
						archived_issues_tab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
						if ((issues1 != null) && (issues1.getItems().size() > 0)) {
							ArrayList<Ticket> tmpFeeds = issues1.getItems();
							tmpFeeds.clear();
							issueAdapter.setItems(tmpFeeds);
						}
						// When issues2 holds a positive value in the field checked here, the
						// archived cursors are restored from its stored next and current pages.
						if ((issues2 != null) && (issues2.getAbsent() > 0)) {
							nextPage2 = issues2.getLeave();
							currentPage2 = issues2.getWorking();
							pageNumber2 = nextPage2;
						}
						String item1Url = FrontEngine.apiBaseUrl + "helpdesk/issue/list?pagination=1&filter_by_status=1&page=" + pageNumber2 + "&filter_by_helpdesk=" + session.getHelpdeskId() + "&filter_by_segment=" + session.getId();
						new LoadArchivedIssues().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, item1Url);
					}
				}
			});

			issueSearchEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void afterTextChanged(Editable arg0) {

				}

				@Override
				public void beforeTextChanged(CharSequence arg0, int arg1,
											  int arg2, int arg3) {

				}

				@Override
				public void onTextChanged(CharSequence senderText, int arg1,
										  int arg2, int arg3) {
					// Filters only once the visible tab has loaded a non-empty list and an adapter
					// exists. Before that, typing has no effect.
					if (activeScreen == true) {
						if (((issues1 != null) && (issues1.getItems().size() > 0)) && (issueAdapter != null)) {
							issueAdapter.getFilter().filter(senderText);
						}
					} else {
						if (((issues2 != null) && (issues2.getItems().size() > 0)) && (issueAdapter != null)) {
							issueAdapter.getFilter().filter(senderText);
						}
					}
				}
			});

			// Opens PostIssueActivity to create an issue.
			addNewIssueButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(IssuesActivity.this, PostIssueActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
				}
			});

			addButtonBackground.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
			addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getTextInverseColor(), PorterDuff.Mode.SRC_ATOP);

			// Tints the plus icon with the secondary text colour while pressed and restores the
			// inverse colour on release.
			addNewIssueButton.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					v.getId();
					switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
							break;
						case MotionEvent.ACTION_UP:
							addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getTextInverseColor(), PorterDuff.Mode.SRC_ATOP);
							break;
					}
					// Returning false leaves the event unconsumed, so the click listener above
					// still fires.
					return false;
				}
			});

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set before unregistering so loaders still running see it when they finish.
		destroyed = true;
		try {
			// onPause has usually unregistered the receiver already, and unregistering twice
			// throws IllegalArgumentException. The empty catch absorbs that.
			unregisterReceiver(mHandleMessageReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		// Paired with the unregister in onPause, so broadcasts are only handled while the activity
		// is in the foreground.
		registerReceiver(mHandleMessageReceiver, new IntentFilter("com.app.inboxhr.DISPLAY_MESSAGE"));
		// Reports a "Helpdesk Issues" screen view to the default analytics tracker on each resume.
		com.google.android.gms.analytics.Tracker t = FrontEngine.getInstance().getDefaultTracker();
		t.setScreenName("Helpdesk Issues");
		t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mHandleMessageReceiver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		resumed = false;
	}

	/**
	 * Fetches one issue by URL, stores it as FrontEngine's current issue and opens
	 * IssueDetailActivity marked "notification-center". LoadActiveIssues starts it when a
	 * notification's issue is not in the loaded list.
	 */
	private class FeedLoader extends AsyncTask<String, Object, String> {

		JSONObject jObject;

		JSONArray errorResult;
		JSONObject errorObject;

		String result = "";
		String urlResponse = "";

		protected String doInBackground(String... url) {
			// Flat name/value pairs: Content-Type then Authorization.
			String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
			urlResponse = FrontEngine.getInstance().getText(url[0], headers, appContext);

			try {
				jObject = new JSONObject(urlResponse);
				if (!jObject.has("error")) {
					Ticket issue = new Ticket(jObject);
					FrontEngine.getInstance().setIssue(issue);
					result = "success";
				} else {
					errorObject = jObject.getJSONObject("error");
					errorResult = errorObject.getJSONArray("messages");
					result = "error";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result.equals("success")) {
				Intent intentIssue = new Intent(IssuesActivity.this, IssueDetailActivity.class);
				intentIssue.putExtra("issue_id", FrontEngine.getInstance().getIssue().getId());
				intentIssue.putExtra("issue_title", FrontEngine.getInstance().getIssue().getTitle());
				intentIssue.putExtra("type", "notification-center");
				intentIssue.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intentIssue);
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
			}
		}

	}

	/**
	 * Loads one page of archived issues, from the network or issues2Cache, into issues2, and binds
	 * it when the archived tab is still shown.
	 */
	private class LoadArchivedIssues extends AsyncTask<String, Object, String> {

		JSONObject jObject;

		JSONArray errorResult;
		JSONObject errorObject;

		/**
		 * Expected response shape: a "data" array of issues and a "pagination" object with "prev",
		 * "current" and "next".
		 */
		JSONArray dataArray;
		JSONObject paginationObject;

		String result = "";
		String urlResponse = "";

		/**
		 * Served from the cache unless forceRefresh is set, the cache file is missing, or more
		 * than FrontEngine.requestTimeoutMillis has passed since archivedIssuesLoadTime. With a last fetch at
		 * 1,000,000 ms, "now" at 1,200,000 ms and a timeout of 300,000 ms, the gap is 200,000, so
		 * the cache is used. "Now" comes from calendar, which is taken again at the start of each
		 * load, so it is the moment of the request.
		 */
		protected String doInBackground(String... url) {
			calendar = Calendar.getInstance();
			// Use the cached list unless a refresh was requested, there is no cache or it is stale
			if (forceRefresh == true) {
				// Cleared before the fetch, so only this one load bypasses the cache.
				forceRefresh = false;
				String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
				urlResponse = FrontEngine.getInstance().getText(url[0], headers, appContext);
				FrontEngine.archivedIssuesLoadTime = calendar.getTimeInMillis();
				prefsEditor.putLong(AppConstants.DATE_LOAD_ARCHIVED_ISSUES, FrontEngine.archivedIssuesLoadTime).commit();
			} else if (!issues2Cache.exists()) {
				String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
				urlResponse = FrontEngine.getInstance().getText(url[0], headers, appContext);
				FrontEngine.archivedIssuesLoadTime = calendar.getTimeInMillis();
				prefsEditor.putLong(AppConstants.DATE_LOAD_ARCHIVED_ISSUES, FrontEngine.archivedIssuesLoadTime).commit();
			} else {
				// A missing stored time reads as 0, which makes the gap the whole epoch time, so
				// the network is used.
				FrontEngine.archivedIssuesLoadTime = prefs.getLong(AppConstants.DATE_LOAD_ARCHIVED_ISSUES, 0);
				long timeStamp = FrontEngine.archivedIssuesLoadTime;
				// The test is strict. A gap exactly equal to the interval still serves the cache.
				if ((calendar.getTimeInMillis() - timeStamp) > (FrontEngine.refreshIntervalMillis) ) {
					String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
					urlResponse = FrontEngine.getInstance().getText(url[0], headers, appContext);
					FrontEngine.archivedIssuesLoadTime = calendar.getTimeInMillis();
					prefsEditor.putLong(AppConstants.DATE_LOAD_ARCHIVED_ISSUES, FrontEngine.archivedIssuesLoadTime).commit();
				} else {
					// Fresh cache: this value sends control into the same cache-reading path used
					// when urlResponse equals "errorConnection".
					urlResponse = "errorConnection";
				}
			}

			if (urlResponse.equals("errorConnection")) {
				if (issues2Cache.exists()) {
					try {
						String cachedData = (String) ObjectFiles.readObjectFromFile(issues2Cache);
						issues2 = new Gson().fromJson(cachedData, ArchivedAttendanceStats.class);
					} catch (NotSerializableException ioe) {
						ioe.printStackTrace();
					} catch (ClassNotFoundException cnf) {
						cnf.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					// Restores paging from the cached object. A cache holding next page 3 and
					// current 2 sets nextPage2 and pageNumber2 to 3 and currentPage2 to 2.
					if (issues2.getLeave() > 0) {
						nextPage2 = issues2.getLeave();
						currentPage2 = issues2.getWorking();
						pageNumber2 = nextPage2;
					}
					result = "success";
				} else {
					// No cache and no usable response, so the tab shows "Nothing here.".
					result = "errorNoData";
				}
			} else {
				try {
					jObject = new JSONObject(urlResponse);
					if (!jObject.has("error")) {
						dataArray = jObject.getJSONArray("data");
						paginationObject = jObject.getJSONObject("pagination");

						// Any JSONException is reported as "errorConnection".
						prevPage2 = paginationObject.getInt("prev");
						currentPage2 = paginationObject.getInt("current");
						nextPage2 = paginationObject.getInt("next");
						if (dataArray.length() > 0) {
							// Append: the earlier pages are read back from the cache and this
							// page's items are added after them, so the cache grows by one page
							// per scroll fetch.
							if (loadingMore2 == true) {
								try {
									String cachedData = (String) ObjectFiles.readObjectFromFile(issues2Cache);
									issues2 = new Gson().fromJson(cachedData, ArchivedAttendanceStats.class);
								} catch (NotSerializableException ioe) {
									ioe.printStackTrace();
								} catch (ClassNotFoundException cnf) {
									cnf.printStackTrace();
								} catch (IOException ioe) {
									ioe.printStackTrace();
								}
								moreIssues2 = new ArchivedAttendanceStats(dataArray);
								issues2.getItems().addAll(moreIssues2.getItems());
								issues2Cache.delete();
							} else {
								// Any load that is not an append replaces the list with this page
								// alone.
								issues2 = new ArchivedAttendanceStats(dataArray);
							}

							// Pagination is stored on the object before writing, so a later cache
							// read can restore the cursors.
							issues2.setWorking(currentPage2);
							issues2.setLeave(nextPage2);
							issues2.setLate(prevPage2);

							if (issues2Cache.exists()) {
								issues2Cache.delete();
							}

							try {
								if (false) {
									throw (ClassNotFoundException) null;
								}
								// The whole list is written as a JSON string, so the cache always
								// holds every page loaded since the last non-append load.
								ObjectFiles.writeStringToFile(new Gson().toJson(issues2), issues2Cache);
							} catch (NotSerializableException ioe) {
								ioe.printStackTrace();
							} catch (ClassNotFoundException cnf) {
								cnf.printStackTrace();
							} catch (IOException ioe) {
								ioe.printStackTrace();
							}

							// issues2 is replaced by the copy just read back from the file, so the
							// adapter gets the same data a later cache read would.
							if (issues2Cache.exists()) {
								try {
									String cachedData = (String) ObjectFiles.readObjectFromFile(issues2Cache);
									issues2 = new Gson().fromJson(cachedData, ArchivedAttendanceStats.class);
								} catch (NotSerializableException ioe) {
									ioe.printStackTrace();
								} catch (ClassNotFoundException cnf) {
									cnf.printStackTrace();
								} catch (IOException ioe) {
									ioe.printStackTrace();
								}
							}

							// Missing raiser and assignee pictures are downloaded ahead of time, named by the last
							// path segment of their URL. Empty URLs are skipped.
							if ((issues2.getItems() != null) && (issues2.getItems().size() > 0)) {
								for (int i = 0; i < issues2.getItems().size(); i++) {
									if (issues2.getItems().get(i).getBy() != null) {
										String imageUrl1 = issues2.getItems().get(i).getBy().getPictureUrl();
										if (!imageUrl1.equals("")) {
											// An URL ending in "/avatars/u42.png" splits to a last
											// segment of "u42.png", which is the file looked for
											// in mediaDirectory.
											String[] imageUrlArr1 = imageUrl1.split("/");
											File imageFile1 = new File(FrontEngine.mediaDirectory, imageUrlArr1[imageUrlArr1.length - 1].toString());
											if (!imageFile1.exists()) {
												FrontEngine.getInstance().downloadFile(imageUrl1);
											}
										}
									}
									if (issues2.getItems().get(i).getAssignedTo() != null) {
										String imageUrl2 = issues2.getItems().get(i).getAssignedTo().getPictureUrl();
										if (!imageUrl2.equals("")) {
											String[] imageUrlArr2 = imageUrl2.split("/");
											File imageFile2 = new File(FrontEngine.mediaDirectory, imageUrlArr2[imageUrlArr2.length - 1].toString());
											if (!imageFile2.exists()) {
												FrontEngine.getInstance().downloadFile(imageUrl2);
											}
										}
									}
									if (issues2.getItems().get(i).getAssignedBy() != null) {
										String imageUrl3 = issues2.getItems().get(i).getAssignedBy().getPictureUrl();
										if (!imageUrl3.equals("")) {
											String[] imageUrlArr3 = imageUrl3.split("/");
											File imageFile3 = new File(FrontEngine.mediaDirectory, imageUrlArr3[imageUrlArr3.length - 1].toString());
											if (!imageFile3.exists()) {
												FrontEngine.getInstance().downloadFile(imageUrl3);
											}
										}
									}
								}
							}
							result = "success";
						} else {
							// An empty page removes the cache, so later cache reads give
							// "errorNoData" instead of stale rows.
							if (issues2Cache.exists()) {
								issues2Cache.delete();
							}
							result = "errorNoData";
						}

					} else {
						// Server-reported error. Its first message is shown in onPostExecute.
						errorObject = jObject.getJSONObject("error");
						errorResult = errorObject.getJSONArray("messages");
						result = "error";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Malformed JSON or a missing key is reported as "errorConnection", which
					// keeps the current list visible.
					result = "errorConnection";
				}
			}

			// A screen destroyed, or switched to the active tab, during the request gets "", so
			// onPostExecute makes no view changes.
			return (destroyed == false && activeScreen == false) ? result : "";
		}

		/**
		 * Runs on the UI thread. An empty result means the activity was destroyed or the tab
		 * changed, and nothing is touched.
		 */
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (!result.equals("")) {
				// Hides the loading text only for first-page loads made online without
				// pull-to-refresh, the same conditions under which onPreExecute showed it.
				if (!containsMoreData2 && utils.isNetworkConnected(IssuesActivity.this) && !swipeContainer.isRefreshing()) {
					hideLoading();
				}

				if (swipeContainer.isRefreshing()) {
					swipeContainer.setRefreshing(false);
				}

				// Builds fresh adapters over issues2 on every success and rebinds the list.
				if (result.equals("success")) {
					if (rotateAnimation.hasEnded() == false) {
						loadingSpinner.clearAnimation();
						loadingSpinner.setVisibility(View.INVISIBLE);
					}
					no_more_issues.setVisibility(View.GONE);
					issueListView.setVisibility(View.VISIBLE);

					if (activeScreen) {
						sourceAdapter = new IssueListAdapter2(IssuesActivity.this, issues2.getItems(), seenIssueIds);
						issueAdapter = new IssueListAdapter2(IssuesActivity.this, issues2.getItems(), seenIssueIds);
					} else {
						sourceAdapter = new IssueListAdapter2(IssuesActivity.this, issues2.getItems(), seenIssueIds);
						issueAdapter = new IssueListAdapter2(IssuesActivity.this, issues2.getItems(), seenIssueIds);
					}

					issueAdapter.notifyDataSetChanged();
					// Setting a new adapter scrolls the list back to the top, which is why an
					// append restores scrollPosition2 below.
					issueListView.setAdapter(issueAdapter);

					// removeFooterView returns false when the footer is absent, so the repeated
					// call changes nothing.
					if (issueListView.getAdapter() != null) {
						issueListView.removeFooterView(footerView);
					}

					if (issueListView.getAdapter() != null) {
						issueListView.removeFooterView(footerView);
					}

					if (loadingMore2 == true) {
						loadingMore2 = false;
						issueListView.setSelection(scrollPosition2);
					}

					// More pages are offered only when online and a next page is known. After page
					// 2 of 2, next is -1 and scrolling stops fetching.
					if (utils.isNetworkConnected(IssuesActivity.this)) {
						if (nextPage2 != -1) {
							pageNumber2 = nextPage2;
							containsMoreData2 = true;
						} else {
							containsMoreData2 = false;
						}
					} else {
						containsMoreData2 = false;
					}

					// position is a row in the possibly filtered issueAdapter. indexOf finds that
					// issue in the unfiltered sourceAdapter, whose index matches the issues list.
					// If filtering leaves the issue at full index 5 in row 0, a click on row 0
					// opens item 5.
					issueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							int selectedPos = sourceAdapter.indexOf(issueAdapter.getIssue(position));

							Ticket issueItem = null;
							if (activeScreen) {
								// The list is chosen by activeScreen at click time, not by the
								// loader that set this listener.
								issueItem =  issues1.getItems().get(selectedPos);
							} else {
								issueItem =  issues2.getItems().get(selectedPos);
							}

							FrontEngine.getInstance().setIssue(issueItem);
							Intent intent = new Intent(IssuesActivity.this, IssueDetailActivity.class);
							intent.putExtra("issue_id", issueItem.getId());
							intent.putExtra("issue_title", issueItem.getTitle());
							intent.putExtra("type", "");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
						}
					});

				} else if (result.equals("errorConnection")) {
					// Reached only through a parse failure, since a cache-path read returns
					// "success" or "errorNoData". The list already shown stays visible.
					loadingSpinner.setVisibility(View.INVISIBLE);
					no_more_issues.setVisibility(View.GONE);
					issueListView.setVisibility(View.VISIBLE);
				} else if (result.equals("errorNoData")) {
					loadingSpinner.setVisibility(View.INVISIBLE);
					issueListView.setVisibility(View.GONE);
					no_more_issues.setVisibility(View.VISIBLE);
					no_more_issues.setText("Nothing here.");
				} else if (result.equals("error")) {
					// Shows the first server message in an alert. The list is left as it was.
					loadingSpinner.setVisibility(View.INVISIBLE);
					try {
						FrontEngine.getInstance().showAlertDialog(IssuesActivity.this, "Alert", errorResult.get(0).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!containsMoreData2 && utils.isNetworkConnected(IssuesActivity.this) && !swipeContainer.isRefreshing()) {
				showLoading();
			}

			// The footer appears at the list end while a next page is known and the device is
			// online.
			if ((utils.isNetworkConnected(IssuesActivity.this)) && nextPage2 != -1) {
				issueListView.addFooterView(footerView);
			}
		}

	}

	/**
	 * Loads one page of active issues into issues1 with the same cache rules as
	 * LoadArchivedIssues. It also opens a pending notification's issue after a successful load.
	 */
	private class LoadActiveIssues extends AsyncTask<String, Object, String> {

		JSONObject jObject;

		JSONArray errorResult;
		JSONObject errorObject;

		JSONArray dataArray;
		JSONObject paginationObject;

		String result = "";
		String urlResponse = "";

		/**
		 * Same cache rule as the archived loader, timed by activeIssuesLoadTime and issues1Cache. A fresh
		 * cache is read through the "errorConnection" path. Like the archived loader, it compares
		 * against calendar, taken again at the start of each load.
		 */
		protected String doInBackground(String... url) {
			calendar = Calendar.getInstance();
			// Use the cached list unless a refresh was requested, there is no cache or it is stale
			if (forceRefresh == true) {
				// One-shot: clearing the flag here means later loads go back to the cache rules.
				forceRefresh = false;
				String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
				urlResponse = FrontEngine.getInstance().getText(url[0], headers, appContext);
				FrontEngine.activeIssuesLoadTime = calendar.getTimeInMillis();
				prefsEditor.putLong(AppConstants.DATE_LOAD_ACTIVE_ISSUES, FrontEngine.activeIssuesLoadTime).commit();
			} else if (!issues1Cache.exists()) {
				String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
				urlResponse = FrontEngine.getInstance().getText(url[0], headers, appContext);
				FrontEngine.activeIssuesLoadTime = calendar.getTimeInMillis();
				prefsEditor.putLong(AppConstants.DATE_LOAD_ACTIVE_ISSUES, FrontEngine.activeIssuesLoadTime).commit();
			} else {
				FrontEngine.activeIssuesLoadTime = prefs.getLong(AppConstants.DATE_LOAD_ACTIVE_ISSUES, 0);
				long timeStamp = FrontEngine.activeIssuesLoadTime;
				// A stored time of 1,000,000 ms, "now" at 1,400,000 ms and an interval of 300,000
				// ms give a gap of 400,000, more than the interval, so the list is fetched and the
				// stored time becomes 1,400,000.
				if ((calendar.getTimeInMillis() - timeStamp) > (FrontEngine.refreshIntervalMillis) ) {
					String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
					urlResponse = FrontEngine.getInstance().getText(url[0], headers, appContext);
					FrontEngine.activeIssuesLoadTime = calendar.getTimeInMillis();
					prefsEditor.putLong(AppConstants.DATE_LOAD_ACTIVE_ISSUES, FrontEngine.activeIssuesLoadTime).commit();
				} else {
					urlResponse = "errorConnection";
				}
			}

			if (urlResponse.equals("errorConnection")) {
				if (issues1Cache.exists()) {
					try {
						String cachedData = (String) ObjectFiles.readObjectFromFile(issues1Cache);
						issues1 = new Gson().fromJson(cachedData, ArchivedAttendanceStats.class);
					} catch (NotSerializableException ioe) {
						ioe.printStackTrace();
					} catch (ClassNotFoundException cnf) {
						cnf.printStackTrace();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
					// Restores paging from the cached object. A next page of 0 or below leaves the
					// current cursor fields unchanged.
					if (issues1.getAbsent() > 0) {
						nextPage1 = issues1.getAbsent();
						currentPage1 = issues1.getHoliday();
						pageNumber1 = nextPage1;
					}
					result = "success";
				} else {
					result = "errorNoData";
				}
			} else {
				try {
					jObject = new JSONObject(urlResponse);
					if (!jObject.has("error")) {
						dataArray = jObject.getJSONArray("data");
						paginationObject = jObject.getJSONObject("pagination");

						// A missing "prev", "current" or "next" throws JSONException. result then
						// is "errorConnection".
						prevPage1 = paginationObject.getInt("prev");
						currentPage1 = paginationObject.getInt("current");
						nextPage1 = paginationObject.getInt("next");
						if (dataArray.length() > 0) {
							// Append: earlier pages come back from the cache and this page is
							// added after them. The merged list is written back below.
							if (loadingMore1 == true) {
								try {
									String cachedData = (String) ObjectFiles.readObjectFromFile(issues1Cache);
									issues1 = new Gson().fromJson(cachedData, ArchivedAttendanceStats.class);
								} catch (NotSerializableException ioe) {
									ioe.printStackTrace();
								} catch (ClassNotFoundException cnf) {
									cnf.printStackTrace();
								} catch (IOException ioe) {
									ioe.printStackTrace();
								}
								moreIssues1 = new ArchivedAttendanceStats(dataArray);
								issues1.getItems().addAll(moreIssues1.getItems());
								issues1Cache.delete();
							} else {
								issues1 = new ArchivedAttendanceStats(dataArray);
							}

							// Current, next and previous pages are stored on the list before it is
							// written, for the next cache read.
							issues1.setHoliday(currentPage1);
							issues1.setAbsent(nextPage1);
							issues1.setOnTime(prevPage1);

							if (issues1Cache.exists()) {
								issues1Cache.delete();
							}

							try {
								if (false) {
									throw (ClassNotFoundException) null;
								}
								// Unlike the archived loader, issues1 is not re-read from the file
								// after writing.
								ObjectFiles.writeStringToFile(new Gson().toJson(issues1), issues1Cache);
							} catch (NotSerializableException ioe) {
								ioe.printStackTrace();
							} catch (ClassNotFoundException cnf) {
								cnf.printStackTrace();
							} catch (IOException ioe) {
								ioe.printStackTrace();
							}

							// Same prefetch as the archived loader: any non-empty raiser, assignee
							// or assigner picture URL whose last segment is missing from
							// mediaDirectory is downloaded here on the background thread.
							if ((issues1.getItems() != null) && (issues1.getItems().size() > 0)) {
								for (int i = 0; i < issues1.getItems().size(); i++) {
									if (issues1.getItems().get(i).getBy() != null) {
										String imageUrl1 = issues1.getItems().get(i).getBy().getPictureUrl();
										if (!imageUrl1.equals("")) {
											String[] imageUrlArr1 = imageUrl1.split("/");
											File imageFile1 = new File(FrontEngine.mediaDirectory, imageUrlArr1[imageUrlArr1.length - 1].toString());
											if (!imageFile1.exists()) {
												FrontEngine.getInstance().downloadFile(imageUrl1);
											}
										}
									}
									if (issues1.getItems().get(i).getAssignedTo() != null) {
										String imageUrl2 = issues1.getItems().get(i).getAssignedTo().getPictureUrl();
										if (!imageUrl2.equals("")) {
											String[] imageUrlArr2 = imageUrl2.split("/");
											File imageFile2 = new File(FrontEngine.mediaDirectory, imageUrlArr2[imageUrlArr2.length - 1].toString());
											if (!imageFile2.exists()) {
												FrontEngine.getInstance().downloadFile(imageUrl2);
											}
										}
									}
									if (issues1.getItems().get(i).getAssignedBy() != null) {
										String imageUrl3 = issues1.getItems().get(i).getAssignedBy().getPictureUrl();
										if (!imageUrl3.equals("")) {
											String[] imageUrlArr3 = imageUrl3.split("/");
											File imageFile3 = new File(FrontEngine.mediaDirectory, imageUrlArr3[imageUrlArr3.length - 1].toString());
											if (!imageFile3.exists()) {
												FrontEngine.getInstance().downloadFile(imageUrl3);
											}
										}
									}
								}
							}
							result = "success";
						} else {
							// An empty page removes the cache, so the tab shows "Nothing here."
							// and later cache reads find no data.
							if (issues1Cache.exists()) {
								issues1Cache.delete();
							}
							result = "errorNoData";
						}

					} else {
						errorObject = jObject.getJSONObject("error");
						errorResult = errorObject.getJSONArray("messages");
						result = "error";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					result = "errorConnection";
				}
			}

			// As for the archived tab: a load that the user left for the other tab gets "".
			return (destroyed == false && activeScreen == true) ? result : "";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The "" guard covers only the spinner and refresh cleanup. The result checks below
			// match nothing for "" anyway.
			if (!result.equals("")) {
				if (!containsMoreData1 && utils.isNetworkConnected(IssuesActivity.this) && !swipeContainer.isRefreshing() && !suppressSpinner) {
					hideLoading();
				}

				if (swipeContainer.isRefreshing()) {
					swipeContainer.setRefreshing(false);
				}
			}

			if (result.equals("success")) {
				if (rotateAnimation.hasEnded() == false) {
					loadingSpinner.clearAnimation();
					loadingSpinner.setVisibility(View.INVISIBLE);
				}

				// Open the issue a notification pointed to, fetching it if it is not in the list
				if (FrontEngine.hasPendingDiscussions) {
					// Cleared first, so this branch runs once and later loads bind the list
					// normally. While it runs, the list is not rebound.
					FrontEngine.hasPendingDiscussions = false;

					boolean isLocalFound = false;

					// The pending id comes from FrontEngine.lastRequestId as text and is parsed to
					// an int for comparison with each issue id.
					int discussionId = Integer.valueOf(FrontEngine.lastRequestId);
					// The loop does not stop at a match, so every issue with this id starts its
					// own detail screen.
					for (int i = 0; i < issues1.getItems().size(); i++) {
						if (issues1.getItems().get(i).getId() == discussionId) {
							Ticket issue = issues1.getItems().get(i);
							FrontEngine.getInstance().setIssue(issue);
							Intent intentIssue = new Intent(IssuesActivity.this, IssueDetailActivity.class);
							intentIssue.putExtra("issue_id", FrontEngine.getInstance().getIssue().getId());
							intentIssue.putExtra("issue_title", FrontEngine.getInstance().getIssue().getTitle());
							intentIssue.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intentIssue);
							overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
							isLocalFound = true;
						}
					}

					// If the id is not among the loaded active issues, FeedLoader fetches it from
					// the issue view endpoint and opens it.
					if (isLocalFound == false) {
						FrontEngine.hasPendingDiscussions = false;
						String discussionUrl = FrontEngine.apiBaseUrl + "helpdesk/issue/view?id=" + discussionId;
						new FeedLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, discussionUrl);
					}
				} else {
					no_more_issues.setVisibility(View.GONE);
					issueListView.setVisibility(View.VISIBLE);

					// Same binding steps as the archived loader, over issues1.
					sourceAdapter = new IssueListAdapter2(IssuesActivity.this, issues1.getItems(), seenIssueIds);
					issueAdapter = new IssueListAdapter2(IssuesActivity.this, issues1.getItems(), seenIssueIds);

					issueAdapter.notifyDataSetChanged();
					issueListView.setAdapter(issueAdapter);

					if (issueListView.getAdapter() != null) {
						issueListView.removeFooterView(footerView);
					}

					if (issueListView.getAdapter() != null) {
						issueListView.removeFooterView(footerView);
					}

					if (loadingMore1 == true) {
						loadingMore1 = false;
						issueListView.setSelection(scrollPosition1);
					}

					// More pages are offered only when online and a next page is known. Otherwise
					// scrolling fetches nothing.
					if (utils.isNetworkConnected(IssuesActivity.this)) {
						if (nextPage1 != -1) {
							pageNumber1 = nextPage1;
							containsMoreData1 = true;
						} else {
							containsMoreData1 = false;
						}
					} else {
						containsMoreData1 = false;
					}

					issueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							int selectedPos = sourceAdapter.indexOf(issueAdapter.getIssue(position));

							Ticket issueItem = null;
							if (activeScreen) {
								issueItem =  issues1.getItems().get(selectedPos);
							} else {
								issueItem =  issues2.getItems().get(selectedPos);
							}

							FrontEngine.getInstance().setIssue(issueItem);
							Intent intent = new Intent(IssuesActivity.this, IssueDetailActivity.class);
							intent.putExtra("issue_id", issueItem.getId());
							intent.putExtra("issue_title", issueItem.getTitle());
							intent.putExtra("type", "");
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
						}
					});
				}

			} else if (result.equals("errorConnection")) {
				loadingSpinner.setVisibility(View.INVISIBLE);
				no_more_issues.setVisibility(View.GONE);
				issueListView.setVisibility(View.VISIBLE);
			} else if (result.equals("errorNoData")) {
				loadingSpinner.setVisibility(View.INVISIBLE);
				issueListView.setVisibility(View.GONE);
				no_more_issues.setVisibility(View.VISIBLE);
				no_more_issues.setText("Nothing here.");
			} else if (result.equals("error")) {
				loadingSpinner.setVisibility(View.INVISIBLE);
				try {
					FrontEngine.getInstance().showAlertDialog(IssuesActivity.this, "Alert", errorResult.get(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (!containsMoreData1 && utils.isNetworkConnected(IssuesActivity.this) && !swipeContainer.isRefreshing() && !suppressSpinner) {
				showLoading();
			}

			// The footer appears at the list end while a next page is known and the device is
			// online.
			if ((utils.isNetworkConnected(IssuesActivity.this)) && (nextPage1 != -1)) {
				issueListView.addFooterView(footerView);
			}
		}

	}

}
