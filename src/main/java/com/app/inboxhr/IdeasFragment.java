package com.app.inboxhr;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.serial.ObjectFiles;

import com.app.inboxhr.adapter.IssueListAdapter;
import com.google.gson.Gson;
import com.app.inboxhr.reflect.TypeToken;
import com.app.inboxhr.model.Announcement;
import com.app.inboxhr.model.AttendanceStats;
import com.app.inboxhr.model.EmployeeInfo;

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
 * Fields used here but not declared in this class, such as activity, typeface, spinAnimation,
 * prefs, prefsEditor and appUtils, are inherited from BaseFragment or its parents.
 */
public class IdeasFragment extends BaseFragment {
	TextView myIdeasTab, allIdeasTab, emptyText;
	ImageView searchIcon, addButtonBackground, addButtonIcon, spinnerView;
	ListView listView;
	View dividerView, loadingFooter = null;
	EditText searchInput;
	LinearLayout searchLayout, typeLayout;
	RelativeLayout mainLayout, addButton;
	/**
	 * Both adapters are built over the same item list on every successful load. Only
	 * filteredAdapter is ever passed to setAdapter and receives the search text; unfilteredAdapter
	 * is used only by indexOfIssue in the item click listener, to map a row of the filtered list
	 * back to an index in the full list.
	 */
	IssueListAdapter unfilteredAdapter, filteredAdapter;
	/**
	 * Ids of the ideas named in notification_ideas.ser, passed to both adapters. Each time the
	 * file exists and is read, the list is rebuilt from scratch, so an id that is no longer in the
	 * file is dropped as well.
	 */
	ArrayList<Integer> seenIdeaIds;
	/**
	 * Registered in onResume for DISPLAY_MESSAGE broadcasts. For the two request codes it re-reads
	 * the notification file, cancels the listed system notifications while the fragment is
	 * visible, and reloads page 1 of the current tab with the full-screen loader suppressed.
	 */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@SuppressWarnings("unchecked")
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// The broadcast must carry extras, as getExtras() is dereferenced directly; a
				// missing message_int key reads as 0.
				int type = intent.getExtras().getInt("message_int", 0);
				intent.getExtras().getInt("message_view_int", 0);

				if (type == AppConstants.REQUEST_CODE_1302 || type == AppConstants.REQUEST_CODE_1301) {
					if (notificationFile.exists()) {
						try {
							// The file holds a JSON string written through ObjectFiles, read back
							// as a String and parsed by Gson. On any read failure the catch blocks
							// only print, so notificationIdeas keeps its previous value.
							String store = (String) ObjectFiles.readObjectFromFile(notificationFile);
							// The anonymous subclass keeps the full generic type, list of string
							// maps, which a plain class literal would lose to erasure, so
							// getType() can tell Gson what to build.
							Type unseenType = new TypeToken<ArrayList<HashMap<String, String>>>() {
							}.getType();
							notificationIdeas = (ArrayList<HashMap<String, String>>) new Gson().fromJson(store, unseenType);
						} catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}

						// A null result and an empty list are treated alike: seenIdeaIds becomes
						// empty and no notification is cancelled.
						if (notificationIdeas != null && notificationIdeas.size() > 0) {
							seenIdeaIds = new ArrayList<Integer>();

							for (int i = 0;i < notificationIdeas.size();i ++) {
								// Each map must hold numeric nid and id strings; Integer.valueOf
								// throws NumberFormatException for a missing or non-numeric value,
								// and nothing here catches it.
								int notificationId = Integer.valueOf(notificationIdeas.get(i).get("nid"));

								// visible is set in onResume and cleared in onStop, so
								// notifications are cancelled only while the fragment is on
								// screen; the idea is still marked as seen either way.
								if (visible)
									FrontEngine.cancelNotification(getActivity(), notificationId);

								int ideaId = Integer.valueOf(notificationIdeas.get(i).get("id"));

								// Several notifications can point to one idea, so contains keeps
								// each idea id once. Example: entries (nid 7, id 42) and (nid 8,
								// id 42) cancel both notifications but add 42 only once.
								if (!seenIdeaIds.contains(ideaId))
									seenIdeaIds.add(ideaId);
							}
						} else {
							seenIdeaIds = new ArrayList<Integer>();
						}
					}

					// Resets the current tab to page 1 with Restoring false, so the response
					// replaces the list instead of being appended. forceRefresh is not set, so a
					// cache younger than refreshIntervalMillis is still served without a request.
					// Only AllIdeasTask reads suppressLoader.
					if (showingAll) {
						allRequestPage = 1;
						allNextPage = -1;
						allCurrentPage = -1;
						allHasMore = false;
						allRestoring = false;
						suppressLoader = true;

						// The page number is appended as the last query parameter; here it is
						// always 1 after the reset above.
						String url = FrontEngine.apiBaseUrl + "idea/list?pagination=1&page=" + allRequestPage;
						new AllIdeasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
					} else {
						if (!showingAll) {
							myRequestPage = 1;
							myNextPage = -1;
							myCurrentPage = -1;
							myHasMore = false;
							myRestoring = false;
							suppressLoader = true;

							// The same endpoint with show=own added selects the list for the My
							// Ideas tab.
							String url = FrontEngine.apiBaseUrl + "idea/list?pagination=1&show=own&page=" + myRequestPage;
							new MyIdeasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
						}
					}
				}
			}
		}
	};
	/**
	 * Cache files under getFilesDir(), assigned in onCreateView: all_ideas.ser and my_ideas.ser
	 * hold each tab's AttendanceStats as Gson JSON, and notification_ideas.ser holds the
	 * notification maps. They must be assigned before any task, the scroll listener or the
	 * receiver reads them.
	 */
	File myIdeasFile, allIdeasFile, notificationFile;
	/**
	 * Replaced with Calendar.getInstance() in each list task's onPreExecute and read in
	 * doInBackground, so every time a task compares or saves is the moment that task was started.
	 */
	Calendar calendar;
	/**
	 * Paging state of the All Ideas tab. Current, next and prev copy the server's pagination
	 * object, with -1 meaning unknown or no further page; allRequestPage is the page the next
	 * scroll load asks for and takes the next page number after each successful online load;
	 * allScrollPosition is the row reselected after a page is appended.
	 */
	int allPrevPage = -1, allCurrentPage = -1, allNextPage = -1, allRequestPage = 1, reservedPage = 1, allScrollPosition = 0;
	/**
	 * The same paging state for the My Ideas tab, used only by MyIdeasTask, the My Ideas tab
	 * listener and the My Ideas branch of the scroll listener.
	 */
	int myPrevPage = -1, myCurrentPage = -1, myNextPage = -1, myRequestPage = 1, reservedMyPage = 1, myScrollPosition = 0;
	/**
	 * allIdeas and myIdeas hold each tab's full list together with its page numbers, which the
	 * tasks store through setHoliday, setAbsent and setOnTime (all ideas) or setWorking, setLeave
	 * and setLate (my ideas). The More objects hold only the page just fetched before it is
	 * appended.
	 */
	AttendanceStats allIdeas, myIdeas, allIdeasMore, myIdeasMore;
	/**
	 * HasMore gates the scroll listener and is true only after a successful online load that
	 * reported a next page. Restoring tells the next task to append to the cached list.
	 * forceRefresh makes the next task skip the cache-age check and is cleared by it. destroyed
	 * makes the list tasks return an empty result.
	 */
	boolean allHasMore = false, allRestoring = false, myHasMore = false, myRestoring = false, forceRefresh = false, destroyed = false;
	ArrayList<HashMap<String, String>> notificationIdeas;
	int reservedCount = 0;
	/**
	 * showingAll selects the tab, true for All Ideas. suppressLoader hides the full-screen loader
	 * during a broadcast refresh. switchingTab blocks a second tab tap until the task started by
	 * the first one finishes, since each list task's onPostExecute clears it.
	 */
	boolean showingAll = true, suppressLoader = false, switchingTab = false;
	private SwipeRefreshLayout refreshLayout;
	/**
	 * visible follows onResume and onStop and controls whether the receiver cancels notifications;
	 * registered ensures the receiver is registered once per instance.
	 */
	private boolean visible = true, registered = false;
	/**
	 * True from a list task's onPreExecute until its onPostExecute; onRefresh reads the current
	 * tab's flag to drop a pull while that tab is loading.
	 */
	private boolean allLoading = false, myLoading = false;

	/**
	 * Sets the initial tab, but onAttach runs afterwards and overwrites showingAll with
	 * FrontEngine.soundEnabled, so the value stored there decides the tab.
	 */
	@SuppressLint("ValidFragment")
	public IdeasFragment(boolean showingAll) {
		this.showingAll = showingAll;
	}

	/**
	 * The framework re-creates fragments through the public no-argument constructor, so this one
	 * must stay; the tab then comes from onAttach.
	 */
	@SuppressLint("ValidFragment")
	public IdeasFragment() {

	}

	/**
	 * Puts the Loading... text into the empty-state view and spins spinnerView with the inherited
	 * spinAnimation. The list tasks call it before a full load, not before a page append, while
	 * the pull-to-refresh indicator is showing, or, for AllIdeasTask, while suppressLoader is set.
	 */
	public void showLoading() {
		emptyText.setText("Loading...");
		emptyText.setVisibility(View.VISIBLE);
		spinnerView.setVisibility(View.VISIBLE);
		spinnerView.startAnimation(spinAnimation);
	}

	/**
	 * Undoes showLoading; INVISIBLE rather than GONE keeps the spinner's space in the layout.
	 */
	public void hideLoading() {
		emptyText.setVisibility(View.GONE);
		spinnerView.clearAnimation();
		spinnerView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// FrontEngine.soundEnabled carries the last shown tab across instances: onCreateView and
		// each list task's onPreExecute write showingAll into it, and it is read back here.
		showingAll = FrontEngine.soundEnabled;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.issues_fragment, container, false);

		FrontEngine.feedsFragmentName = "IdeasFragment";
		activity = getActivity();
		((MainActivity) getActivity()).setToolbarTitle("Ideas");
		// All three cache files live in the app's private files directory, so they are kept
		// between launches and shared by every instance of this fragment.
		notificationFile = new File(getActivity().getFilesDir(), "notification_ideas.ser");
		allIdeasFile = new File(getActivity().getFilesDir(), "all_ideas.ser");
		myIdeasFile = new File(getActivity().getFilesDir(), "my_ideas.ser");
		mainLayout = (RelativeLayout) view.findViewById(R.id.issue_main_rl);
		typeLayout = (LinearLayout) view.findViewById(R.id.issue_type_ll);
		addButton = (RelativeLayout) view.findViewById(R.id.discussion_add_button);
		addButtonBackground = (ImageView) view.findViewById(R.id.discussion_add_button_bg);
		addButtonIcon = (ImageView) view.findViewById(R.id.discussion_add_button_icon);
		listView = (ListView) view.findViewById(R.id.issue_listview);
		LayoutInflater littleInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The footer is inflated once with listView as parent for its layout params but is not
		// attached; the tasks add it while a next page loads and remove it after the new adapter
		// is set.
		loadingFooter = littleInflater.inflate(R.layout.pagination_footer, listView, false);
		emptyText = (TextView) view.findViewById(R.id.no_more_records);
		allIdeasTab = (TextView) view.findViewById(R.id.issue_active);
		myIdeasTab = (TextView) view.findViewById(R.id.issue_archived);
		spinnerView = (ImageView) view.findViewById(R.id.spinner);
		dividerView = view.findViewById(R.id.issue_bar2);
		// Colors come from the current session, so the spinner, search field, tabs and backgrounds
		// follow its theme.
		spinnerView.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
		searchIcon = (ImageView) view.findViewById(R.id.issue_search_icon);
		searchInput = (EditText) view.findViewById(R.id.issue_search);
		searchInput.setEnabled(true);
		searchLayout = (LinearLayout) view.findViewById(R.id.issue_search_ll);
		int searchIconColor = FrontEngine.getInstance().getSession().getSecondaryColor();
		searchIcon.setColorFilter(searchIconColor, PorterDuff.Mode.SRC_IN);
		searchInput.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
		searchInput.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		searchInput.setTypeface(typeface);
		allIdeasTab.setTypeface(typeface);
		myIdeasTab.setTypeface(typeface);
		dividerView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		searchLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
		typeLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		searchInput.setHint("Search ideas by name or title");
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
		// Sets the pull indicator's start and end offsets to 0 and 5 pixels from the top, without
		// scaling.
		refreshLayout.setProgressViewOffset(false, 0, 5);
		emptyText.setTypeface(typeface);
		emptyText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		mainLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Load the next page once the last loaded item becomes visible
				if (allHasMore && showingAll) {
					// firstVisibleItem + visibleItemCount - 1 is the index of the last visible
					// row; it equals totalItemCount - 1 once the final row is on screen. Example:
					// rows 12 to 20 visible out of 21 gives 12 + 9 - 1 = 20 = 21 - 1.
					if (firstVisibleItem + visibleItemCount - 1 == totalItemCount - 1) {
						// Row count expected once allRequestPage - 1 pages are loaded, taking
						// FrontEngine.retryLimit as the per-page count, with 10 used while
						// allRequestPage is 1 or less. Example: allRequestPage 3 and retryLimit 10
						// give 20, so the load below starts only when totalItemCount is 21.
						int visibleMyCount = 10;

						if (allRequestPage > 1)
							visibleMyCount = (allRequestPage - 1) * FrontEngine.retryLimit;

						if (allHasMore && firstVisibleItem + visibleItemCount - 1 == totalItemCount - 1) {
							// A load also needs a known next page above 1; allNextPage is -1
							// before the first load and when the server reports no further page.
							if (allNextPage != -1 && visibleMyCount == totalItemCount - 1 && allNextPage > 1) {
								// forceRefresh makes the task fetch even while the cache is fresh,
								// and allRestoring makes it read the list back from all_ideas.ser
								// and append the new page to it.
								forceRefresh = true;
								allRestoring = true;
								// Saved so onPostExecute can reselect the last visible row; the
								// new adapter set there otherwise shows the list from the top.
								allScrollPosition = firstVisibleItem + visibleItemCount - 1;

								if (showingAll) {
									suppressLoader = false;

									// Re-reads the notification file so rows for ideas notified
									// since the last read are marked as seen; unlike the receiver,
									// this path cancels no notifications.
									if (notificationFile.exists()) {
										try {
											String store = (String) ObjectFiles.readObjectFromFile(notificationFile);
											Type unseenType = new TypeToken<ArrayList<HashMap<String, String>>>() {
											}.getType();
											notificationIdeas = (ArrayList<HashMap<String, String>>) new Gson().fromJson(store, unseenType);
										} catch (NotSerializableException e) {
											e.printStackTrace();
										} catch (ClassNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}

										if (notificationIdeas != null && notificationIdeas.size() > 0) {
											seenIdeaIds = new ArrayList<Integer>();

											for (int i = 0;i < notificationIdeas.size();i ++) {
												if (!seenIdeaIds.contains(Integer.valueOf(notificationIdeas.get(i).get("id"))))
													seenIdeaIds.add(Integer.valueOf(notificationIdeas.get(i).get("id")));
											}
										} else {
											seenIdeaIds = new ArrayList<Integer>();
										}
									}

									String url = FrontEngine.apiBaseUrl + "idea/list?pagination=1&page=" + allRequestPage;
									new AllIdeasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
								}

								// Cleared only after executeOnExecutor has run onPreExecute, which
								// still sees allHasMore true and so adds the footer instead of the
								// full-screen loader. Clearing it now stops further scroll events
								// from requesting the same page again before onPostExecute decides
								// whether more pages exist.
								allHasMore = false;
							}
						}
					}
				} else {
					// The same rules for the My Ideas tab, using myRequestPage, myNextPage,
					// myRestoring and myScrollPosition, and the show=own query.
					if (myHasMore && !showingAll) {
						if (firstVisibleItem + visibleItemCount - 1 == totalItemCount - 1) {
							int visibleMyCount = 10;

							if (myRequestPage > 1)
								visibleMyCount = (myRequestPage - 1) * FrontEngine.retryLimit;

							if (myHasMore && firstVisibleItem + visibleItemCount - 1 == totalItemCount - 1) {
								if (myNextPage != -1 && visibleMyCount == totalItemCount - 1 && myNextPage > 1) {
									forceRefresh = true;
									myRestoring = true;
									myScrollPosition = firstVisibleItem + visibleItemCount - 1;

									if (!showingAll) {
										suppressLoader = false;

										if (notificationFile.exists()) {
											try {
												String store = (String) ObjectFiles.readObjectFromFile(notificationFile);
												Type unseenType = new TypeToken<ArrayList<HashMap<String, String>>>() {
												}.getType();
												notificationIdeas = (ArrayList<HashMap<String, String>>) new Gson().fromJson(store, unseenType);
											} catch (NotSerializableException e) {
												e.printStackTrace();
											} catch (ClassNotFoundException e) {
												e.printStackTrace();
											} catch (IOException e) {
												e.printStackTrace();
											}

											if (notificationIdeas != null && notificationIdeas.size() > 0) {
												seenIdeaIds = new ArrayList<Integer>();

												for (int i = 0;i < notificationIdeas.size();i ++) {
													if (!seenIdeaIds.contains(Integer.valueOf(notificationIdeas.get(i).get("id"))))
														seenIdeaIds.add(Integer.valueOf(notificationIdeas.get(i).get("id")));
												}
											} else {
												seenIdeaIds = new ArrayList<Integer>();
											}
										}

										String url = FrontEngine.apiBaseUrl + "idea/list?pagination=1&show=own&page=" + myRequestPage;
										new MyIdeasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
									}

									// Cleared after executeOnExecutor for the same reason as
									// allHasMore above: onPreExecute must still see true to add
									// the footer rather than the loader.
									myHasMore = false;
								}
							}
						}
					}
				}
			}
		});

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull while the current tab's task is running is dropped and its indicator
				// hidden, so a pull does not start a second task for a tab that is already
				// loading.
				if (showingAll ? allLoading : myLoading) {
					refreshLayout.setRefreshing(false);
					return;
				}

				// Forces a network fetch whatever the cache age. The page fields are reset to page
				// 1 with Restoring false, so the response replaces the list. While the indicator
				// is showing, onPreExecute skips the full-screen loader.
				forceRefresh = true;

				if (showingAll) {
					allRequestPage = 1;
					allNextPage = -1;
					allCurrentPage = -1;
					allHasMore = false;
					allRestoring = false;
					suppressLoader = false;

					String url = FrontEngine.apiBaseUrl + "idea/list?pagination=1&page=" + allRequestPage;
					new AllIdeasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				} else {
					myRequestPage = 1;
					myNextPage = -1;
					myCurrentPage = -1;
					myHasMore = false;
					myRestoring = false;

					String url = FrontEngine.apiBaseUrl + "idea/list?pagination=1&show=own&page=" + myRequestPage;
					new MyIdeasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
				}
			}
		});

		/* NOTIFICATION */
		seenIdeaIds = new ArrayList<Integer>();

		// On creating the view, every notification listed in the file is cancelled, without the
		// visible check the receiver applies, and its idea is marked as seen.
		if (notificationFile.exists()) {
			try {
				String store = (String) ObjectFiles.readObjectFromFile(notificationFile);
				Type unseenType = new TypeToken<ArrayList<HashMap<String, String>>>() {
				}.getType();
				notificationIdeas = (ArrayList<HashMap<String, String>>) new Gson().fromJson(store, unseenType);
			} catch (NotSerializableException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			if (notificationIdeas != null && notificationIdeas.size() > 0) {
				seenIdeaIds = new ArrayList<Integer>();

				for (int i = 0;i < notificationIdeas.size();i ++) {
					int notificationId = Integer.valueOf(notificationIdeas.get(i).get("nid"));

					FrontEngine.cancelNotification(getActivity(), notificationId);

					if (!seenIdeaIds.contains(Integer.valueOf(notificationIdeas.get(i).get("id"))))
						seenIdeaIds.add(Integer.valueOf(notificationIdeas.get(i).get("id")));
				}
			} else {
				seenIdeaIds = new ArrayList<Integer>();
			}
		}

		allIdeasTab.setText("All Ideas");
		myIdeasTab.setText("My Ideas");

		// Both tabs get the same secondary color here and in the tab listeners, so the selected
		// tab is not distinguished by color.
		if (showingAll) {
			allIdeasTab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			myIdeasTab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

			// The first load of this view. forceRefresh is false unless an earlier pull or scroll
			// left it set, so a cache younger than refreshIntervalMillis is shown without a
			// request.
			String url = FrontEngine.apiBaseUrl + "idea/list?pagination=1&page=" + allRequestPage;
			new AllIdeasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
		} else {
			if (!showingAll) {
				allIdeasTab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
				myIdeasTab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

				String url = FrontEngine.apiBaseUrl + "idea/list?pagination=1&show=own&page=" + myRequestPage;
				new MyIdeasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
			}
		}

		// Cleared only after executeOnExecutor has run onPreExecute, so that call still sees any
		// value left by a broadcast refresh while the task's onPostExecute sees false.
		suppressLoader = false;

		// Switches to All Ideas only from My Ideas and only when no switch is pending;
		// switchingTab then stays true until a list task's onPostExecute.
		allIdeasTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!showingAll && !switchingTab) {
					switchingTab = true;
					showingAll = true;
					allHasMore = false;

					allIdeasTab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
					myIdeasTab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

					// Empties the adapter on screen, so the My Ideas rows are not shown while the
					// All Ideas load runs.
					if (myIdeas != null && myIdeas.getItems().size() > 0) {
						ArrayList<Announcement> arrayList = new ArrayList<Announcement>();
						filteredAdapter.setItems(arrayList);
					}

					// Restores the paging numbers stored in the cached list, the next page from
					// getAbsent and the current page from getHoliday, as written by AllIdeasTask.
					// Page 1 is requested in both branches, and since allRestoring is not set the
					// response replaces the list and onPostExecute takes the next page from it.
					if (allIdeas != null && allIdeas.getItems().size() > 0) {
						if (allIdeas.getAbsent() > 0) {
							allNextPage = allIdeas.getAbsent();
							allCurrentPage = allIdeas.getHoliday();
							allRequestPage = allNextPage;
						}

						String url = FrontEngine.apiBaseUrl + "idea/list?pagination=1&page=1";
						new AllIdeasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
					} else {
						String url = FrontEngine.apiBaseUrl + "idea/list?pagination=1&page=1";
						new AllIdeasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
					}
				}
			}
		});

		// Mirror of the All Ideas tab listener for My Ideas, switching only from All Ideas and
		// only when no switch is pending.
		myIdeasTab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (showingAll && !switchingTab) {
					switchingTab = true;
					showingAll = false;
					myHasMore = false;

					allIdeasTab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
					myIdeasTab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

					if (allIdeas != null && allIdeas.getItems().size() > 0) {
						ArrayList<Announcement> arrayList = new ArrayList<Announcement>();
						filteredAdapter.setItems(arrayList);
					}

					// Restores the My Ideas paging numbers, the next page from getLeave and the
					// current page from getWorking, before requesting page 1 again.
					if (myIdeas != null && myIdeas.getItems().size() > 0) {
						if (myIdeas.getLeave() > 0) {
							myNextPage = myIdeas.getLeave();
							myCurrentPage = myIdeas.getWorking();
							myRequestPage = myNextPage;
						}

						String url = FrontEngine.apiBaseUrl + "idea/list?pagination=1&show=own&page=1";
						new MyIdeasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
					} else {
						String url = FrontEngine.apiBaseUrl + "idea/list?pagination=1&show=own&page=1";
						new MyIdeasTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
					}
				}
			}
		});

		searchInput.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// Runs on every edit. Filtering applies only once the current tab has items and an
			// adapter exists; the text goes to filteredAdapter's Filter, while unfilteredAdapter
			// keeps the full list for the index lookup on taps.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (showingAll) {
					if (allIdeas != null && allIdeas.getItems().size() > 0) {
						if (filteredAdapter != null)
							filteredAdapter.getFilter().filter(s);
					}
				} else {
					if (myIdeas != null && myIdeas.getItems().size() > 0) {
						if (filteredAdapter != null)
							filteredAdapter.getFilter().filter(s);
					}
				}
			}
		});

		// Opens PostIdeaActivity; FLAG_ACTIVITY_CLEAR_TOP reuses an instance already in the task
		// and clears the activities above it.
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PostIdeaActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
			}
		});

		addButtonBackground.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
		addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
		// Tints the plus icon with the secondary color while pressed and restores the secondary
		// text color on release. Returning false leaves the event unconsumed, so the click
		// listener above still fires.
		addButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getId();

				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
					break;
				case MotionEvent.ACTION_UP:
					addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
					break;
				}

				return false;
			}
		});

		// Stores the current tab in FrontEngine.soundEnabled, which onAttach reads back, so a new
		// instance opens on the same tab.
		FrontEngine.soundEnabled = showingAll;

		return view;
	}

	/**
	 * Loads one page of all ideas. doInBackground picks the network or all_ideas.ser, appends or
	 * replaces the list, rewrites the cache and fetches missing pictures, then returns success,
	 * error, errorNoData, errorConnection, or an empty string once the fragment is destroyed;
	 * onPostExecute turns that status into UI.
	 */
	private class AllIdeasTask extends AsyncTask<String, Object, String> {
		/**
		 * Per-task state: errorMessages is filled only when the server returns an error object and
		 * is read in onPostExecute to show its first message.
		 */
		String response = "", responseString;
		JSONObject responseJson, errorJson, paginationJson;
		JSONArray errorMessages, dataArray;

		@Override
		protected String doInBackground(String... urls) {
			// Fetch from the server when forced, when nothing is cached or when the cache is older than the refresh interval
			if (forceRefresh) {
				// Cleared before the request, so one forced refresh applies to this task only.
				forceRefresh = false;

				// Headers are given as name, value pairs in one array, with the session's
				// authorization value.
				String[] headers = { "Content-Type", "application/json", "Authorization", FrontEngine.authorization };
				responseString = FrontEngine.getInstance().getText(urls[0], headers, activity);
				// The load time is this task's start time and is committed to prefs synchronously
				// on this background thread. It is saved whatever the response, so the refresh
				// interval restarts from this attempt.
				FrontEngine.allIdeasLoadTime = calendar.getTimeInMillis();
				prefsEditor.putLong(AppConstants.DATE_LOAD_ALL_IDEAS, FrontEngine.allIdeasLoadTime).commit();
			} else {
				// Without a cache file there is nothing to serve, so the network is asked whatever
				// the stored time.
				if (!allIdeasFile.exists()) {
					String[] headers = { "Content-Type", "application/json", "Authorization", FrontEngine.authorization };
					responseString = FrontEngine.getInstance().getText(urls[0], headers, activity);
					FrontEngine.allIdeasLoadTime = calendar.getTimeInMillis();
					prefsEditor.putLong(AppConstants.DATE_LOAD_ALL_IDEAS, FrontEngine.allIdeasLoadTime).commit();
				} else {
					FrontEngine.allIdeasLoadTime = prefs.getLong(AppConstants.DATE_LOAD_ALL_IDEAS, 0);

					// The calendar field is renewed in onPreExecute, so currentTime and every
					// timestamp saved by this task are the moment this task was started. The
					// cache counts as stale when
					// that moment is more than refreshIntervalMillis past the stored
					// ALL_IDEAS_TIMESTAMP. A missing key reads as 0, which makes the cache look
					// stale.
					long currentTime = calendar.getTimeInMillis();

					// Example: with refreshIntervalMillis 300000, a stored time of 1000000 and a
					// start at 1250000 give 250000, not above the limit, so the cache is served; a
					// start at 1400000 gives 400000 and fetches.
					if (currentTime - FrontEngine.allIdeasLoadTime > FrontEngine.refreshIntervalMillis) {
						String[] headers = { "Content-Type", "application/json", "Authorization", FrontEngine.authorization };
						responseString = FrontEngine.getInstance().getText(urls[0], headers, activity);
						FrontEngine.allIdeasLoadTime = calendar.getTimeInMillis();
						prefsEditor.putLong(AppConstants.DATE_LOAD_ALL_IDEAS, FrontEngine.allIdeasLoadTime).commit();
					} else {
						// errorConnection doubles as the marker for serving the cache, so the
						// branch below handles a fresh cache and a getText result of
						// errorConnection alike.
						responseString = "errorConnection";
					}
				}
			}

			if (responseString.equals("errorConnection")) {
				if (allIdeasFile.exists() ) {
					try {
						String store = (String) ObjectFiles.readObjectFromFile(allIdeasFile);
						allIdeas = new Gson().fromJson(store, AttendanceStats.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Copies the saved paging numbers back into the fields, so the next scroll
					// load asks for the saved next page; a stored next page of 0 or less leaves
					// the fields as they were.
					if (allIdeas != null && allIdeas.getAbsent() > 0) {
						allNextPage = allIdeas.getAbsent();
						allCurrentPage = allIdeas.getHoliday();
						allRequestPage = allNextPage;
					}

					// A cache file that could not be read leaves allIdeas as it was, so an earlier
					// in-memory list still yields success; only a null value gives errorNoData.
					response = allIdeas != null ? "success" : "errorNoData";
				} else {
					response = "errorNoData";
				}
			} else {
				try {
					// Any JSONException, including a non-JSON body or a missing data or pagination
					// key, is reported as errorConnection, and in that case the cache is not read.
					responseJson = new JSONObject(responseString);

					if (!responseJson.has("error")) {
						dataArray = responseJson.getJSONArray("data");
						paginationJson = responseJson.getJSONObject("pagination");
						// Stored as the server sends them; onPostExecute treats a next page of -1
						// as the last page.
						allPrevPage = paginationJson.getInt("prev");
						allCurrentPage = paginationJson.getInt("current");
						allNextPage = paginationJson.getInt("next");

						if (dataArray.length() > 0) {
							// For an append the base list is read back from all_ideas.ser and the
							// new page added after it. Example: 10 cached items and a page of 10
							// give 20 items, which are saved below with the new page numbers.
							if (allRestoring) {
								try {
									String store = (String) ObjectFiles.readObjectFromFile(allIdeasFile);
									allIdeas = new Gson().fromJson(store, AttendanceStats.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

								allIdeasMore = new AttendanceStats(dataArray);
								allIdeas.getItems().addAll(allIdeasMore.getItems());

								if (allIdeasFile.exists())
									allIdeasFile.delete();
							} else {
								allIdeas = new AttendanceStats(dataArray);
							}

							// The paging numbers travel inside the cached object: current through
							// setHoliday, next through setAbsent, prev through setOnTime. The tab
							// listener and the cache path read them back with the matching
							// getters.
							allIdeas.setHoliday(allCurrentPage);
							allIdeas.setAbsent(allNextPage);
							allIdeas.setOnTime(allPrevPage);

							// With the old file removed first, a failed write leaves no cache
							// file, and the next load then goes to the network.
							if (allIdeasFile.exists())
								allIdeasFile.delete();

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(allIdeas), allIdeasFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Reads back the list just written, so the in-memory list is the same
							// one later appends and cache loads start from.
							if (allIdeasFile.exists()) {
								try {
									String store = (String) ObjectFiles.readObjectFromFile(allIdeasFile);
									allIdeas = new Gson().fromJson(store, AttendanceStats.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							// Downloads, from this background thread, each referenced picture
							// missing from FrontEngine.mediaDirectory. The file is looked up by
							// the last path segment of its URL, so photos/a1.jpg is checked as
							// a1.jpg in that directory; an empty URL is skipped.
							if (allIdeas.getItems() != null && allIdeas.getItems().size() > 0) {
								for (int i = 0;i < allIdeas.getItems().size();i ++) {
									Announcement issue = allIdeas.getItems().get(i);

									if (issue.getBy() != null) {
										String photoCheckUrl = issue.getBy().getPictureUrl();

										if (!photoCheckUrl.equals("")) {
											String[] fileNameCheck = photoCheckUrl.split("/");
											File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

											if (!file.exists())
												FrontEngine.getInstance().downloadFile(photoCheckUrl);
										}
									}

									// The same lookup repeats for the people returned by
									// getUpdated, getRejected and getApproved, and then for each
									// entry of the interested, likes and shared-with lists; a null
									// person or a null or empty list is skipped.
									if (issue.getUpdated() != null) {
										String photoCheckUrl = issue.getUpdated().getPictureUrl();

										if (!photoCheckUrl.equals("")) {
											String[] fileNameCheck = photoCheckUrl.split("/");
											File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

											if (!file.exists())
												FrontEngine.getInstance().downloadFile(photoCheckUrl);
										}
									}

									if (issue.getRejected() != null) {
										String photoCheckUrl = issue.getRejected().getPictureUrl();

										if (!photoCheckUrl.equals("")) {
											String[] fileNameCheck = photoCheckUrl.split("/");
											File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

											if (!file.exists())
												FrontEngine.getInstance().downloadFile(photoCheckUrl);
										}
									}

									if (issue.getApproved() != null) {
										String photoCheckUrl = issue.getApproved().getPictureUrl();

										if (!photoCheckUrl.equals("")) {
											String[] fileNameCheck = photoCheckUrl.split("/");
											File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

											if (!file.exists())
												FrontEngine.getInstance().downloadFile(photoCheckUrl);
										}
									}

									if (issue.getInterested() != null && issue.getInterested().size() > 0) {
										for (EmployeeInfo e: issue.getInterested()) {
											String photoCheckUrl = e.getPictureUrl();

											if (!photoCheckUrl.equals("")) {
												String[] fileNameCheck = photoCheckUrl.split("/");
												File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

												if (!file.exists())
													FrontEngine.getInstance().downloadFile(photoCheckUrl);
											}
										}
									}

									if (issue.getLikes() != null && issue.getLikes().size() > 0) {
										for (EmployeeInfo e: issue.getLikes()) {
											String photoCheckUrl = e.getPictureUrl();

											if (!photoCheckUrl.equals("")) {
												String[] fileNameCheck = photoCheckUrl.split("/");
												File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

												if (!file.exists())
													FrontEngine.getInstance().downloadFile(photoCheckUrl);
											}
										}
									}

									if (issue.getSharedWith() != null && issue.getSharedWith().size() > 0) {
										for (EmployeeInfo e: issue.getSharedWith()) {
											String photoCheckUrl = e.getPictureUrl();

											if (!photoCheckUrl.equals("")) {
												String[] fileNameCheck = photoCheckUrl.split("/");
												File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

												if (!file.exists())
													FrontEngine.getInstance().downloadFile(photoCheckUrl);
											}
										}
									}
								}
							}

							response = "success";
						} else {
							// An empty page removes the cache file, also during an append, so the
							// next load asks the network.
							if (allIdeasFile.exists())
								allIdeasFile.delete();

							response = "errorNoData";
						}
					} else {
						// A body with an error key is a server-side failure; its messages array is
						// kept for the alert in onPostExecute.
						errorJson = responseJson.getJSONObject("error");
						errorMessages = errorJson.getJSONArray("messages");

						response = "error";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					response = "errorConnection";
				}
			}

			// The empty result tells onPostExecute the fragment has been destroyed, so it skips
			// its view work.
			if (destroyed) {
				return "";
			} else {
				return response;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Both flags are cleared for every result, so a tab tap or pull is accepted again even
			// after a failure.
			switchingTab = false;
			allLoading = false;

			// "" means the fragment was destroyed; only switchingTab is reset then.
			if (!result.equals("")) {
				// Mirrors the test in onPreExecute that showed the loader, with allHasMore read
				// again now.
				if (!allHasMore && appUtils.isNetworkConnected(getActivity()) && !refreshLayout.isRefreshing() && !suppressLoader)
					hideLoading();

				if (refreshLayout.isRefreshing())
					refreshLayout.setRefreshing(false);

				if (result.equals("success")) {
					// Stops the spinner if the full-screen loader is still running.
					if (!spinAnimation.hasEnded()) {
						spinnerView.clearAnimation();
						spinnerView.setVisibility(View.INVISIBLE);
					}

					// A pending notification takes precedence over showing the list: the idea
					// whose id is FrontEngine.lastRequestId is opened from the loaded items, or
					// fetched with IdeaViewTask when absent. In this branch the adapters are not
					// rebuilt.
					if (FrontEngine.hasPendingAnnouncements || FrontEngine.hasPendingComments) {
						FrontEngine.hasPendingAnnouncements = false;
						FrontEngine.hasPendingComments = false;
						boolean foundAnnouncement = false;
						// lastRequestId must hold a number; Integer.valueOf throws
						// NumberFormatException otherwise.
						int reserveId = Integer.valueOf(FrontEngine.lastRequestId);

						for (int i = 0;i < allIdeas.getItems().size();i ++) {
							if (allIdeas.getItems().get(i).getId() == reserveId) {
								FrontEngine.getInstance().setIdea(allIdeas.getItems().get(i));

								Intent intent = new Intent(getActivity(), IdeaOpinionActivity.class);
								intent.putExtra("type", "notification-center");
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

								foundAnnouncement = true;
							}
						}

						if (!foundAnnouncement) {
							FrontEngine.hasPendingComments = false;
							FrontEngine.hasPendingAnnouncements = false;

							String url = FrontEngine.apiBaseUrl + "idea/view?id=" + reserveId;
							new IdeaViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
						}
					} else {
						emptyText.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						// Both adapters receive the same items list and seenIdeaIds; only
						// filteredAdapter is attached to the list.
						unfilteredAdapter = new IssueListAdapter(getActivity(), allIdeas.getItems(), seenIdeaIds);
						filteredAdapter = new IssueListAdapter(getActivity(), allIdeas.getItems(), seenIdeaIds);
						filteredAdapter.notifyDataSetChanged();
						listView.setAdapter(filteredAdapter);

						// The footer added in onPreExecute for a page append is taken off once the
						// new adapter is set.
						if (listView.getAdapter() != null)
							listView.removeFooterView(loadingFooter);

						if (listView.getAdapter() != null)
							listView.removeFooterView(loadingFooter);

						// After an append, the list jumps back to the row that was last visible
						// when the load started.
						if (allRestoring) {
							allRestoring = false;

							listView.setSelection(allScrollPosition);
						}

						// Paging continues only online and when the server reported a next page.
						// Example: a pagination next of 3 sets allRequestPage to 3 and allHasMore
						// to true, so the next scroll to the end asks for page=3.
						if (appUtils.isNetworkConnected(getActivity())) {
							if (allNextPage != -1) {
								allRequestPage = allNextPage;
								allHasMore = true;
							} else {
								allHasMore = false;
							}
						} else {
							allHasMore = false;
						}

						// Replaced on each successful load. A tapped row is mapped through
						// filteredAdapter.getIssue and unfilteredAdapter.indexOfIssue to its index
						// in the full list; for instance, when a search leaves items 4 and 9,
						// tapping the second row gives index 9. The item is then read from the
						// list of the tab shown at tap time.
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@SuppressWarnings("unchecked")
							@Override
							public void onItemClick(AdapterView<?> a, View v, int position, long id) {
								int originalPosition = unfilteredAdapter.indexOfIssue(filteredAdapter.getIssue(position));
								Announcement issue = null;

								if (showingAll)
									issue = allIdeas.getItems().get(originalPosition);
								else
									issue = myIdeas.getItems().get(originalPosition);

								FrontEngine.getInstance().setIdea(issue);

								Intent intent = new Intent(getActivity(), IdeaOpinionActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
							}
						});
					}
				} else {
					// The adapter already set stays in place, so the previous rows remain visible
					// and no message is shown.
					if (result.equals("errorConnection")) {
						spinnerView.setVisibility(View.INVISIBLE);
						emptyText.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
					} else {
						// No cache and no items: the list is hidden and the empty-state text reads
						// Nothing here.
						if (result.equals("errorNoData")) {
							spinnerView.setVisibility(View.INVISIBLE);
							listView.setVisibility(View.GONE);
							emptyText.setVisibility(View.VISIBLE);
							emptyText.setText("Nothing here.");
						} else {
							if (result.equals("error")) {
								spinnerView.setVisibility(View.INVISIBLE);

								try {
									// Shows the first server message; errorMessages was set in
									// doInBackground for this result.
									FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", errorMessages.get(0).toString());
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			FrontEngine.soundEnabled = showingAll;
			// Fresh time for this task, read in doInBackground for the staleness test and the
			// saved load time.
			calendar = Calendar.getInstance();
			allLoading = true;

			if (!allHasMore && appUtils.isNetworkConnected(getActivity()) && !refreshLayout.isRefreshing() && !suppressLoader)
				showLoading();

			// The footer marks a page append: it is added only online with a known next page while
			// allHasMore is still true.
			if (appUtils.isNetworkConnected(getActivity()) && allNextPage != -1 && allHasMore)
				listView.addFooterView(loadingFooter);
		}
	}

	/**
	 * Loads one page of the user's own ideas with the same steps as AllIdeasTask, using
	 * my_ideas.ser and the My Ideas fields and storing its page numbers through setWorking
	 * (current), setLeave (next) and setLate (prev). It does not read suppressLoader, and when
	 * opening a pending idea it also calls getObservation and sends no type extra.
	 */
	private class MyIdeasTask extends AsyncTask<String, Object, String> {
		String response = "", responseString;
		JSONObject responseJson, errorJson, paginationJson;
		JSONArray errorMessages, dataArray;

		@Override
		protected String doInBackground(String... urls) {
			// Fetch from the server when forced, when nothing is cached or when the cache is older than the refresh interval
			if (forceRefresh) {
				// Cleared before the request, so one forced refresh applies to this task only;
				// forceRefresh is shared with AllIdeasTask.
				forceRefresh = false;

				String[] headers = { "Content-Type", "application/json", "Authorization", FrontEngine.authorization };
				responseString = FrontEngine.getInstance().getText(urls[0], headers, activity);
				// The start time is saved whatever the response, so the refresh interval restarts
				// from this attempt.
				FrontEngine.myIdeasLoadTime = calendar.getTimeInMillis();
				prefsEditor.putLong(AppConstants.DATE_LOAD_MY_IDEAS, FrontEngine.myIdeasLoadTime).commit();
			} else {
				if (!myIdeasFile.exists()) {
					String[] headers = { "Content-Type", "application/json", "Authorization", FrontEngine.authorization };
					responseString = FrontEngine.getInstance().getText(urls[0], headers, activity);
					FrontEngine.myIdeasLoadTime = calendar.getTimeInMillis();
					prefsEditor.putLong(AppConstants.DATE_LOAD_MY_IDEAS, FrontEngine.myIdeasLoadTime).commit();
				} else {
					FrontEngine.myIdeasLoadTime = prefs.getLong(AppConstants.DATE_LOAD_MY_IDEAS, 0);

					long currentTime = calendar.getTimeInMillis();

					// Same staleness test as for all ideas, with the time stored under
					// DATE_LOAD_MY_IDEAS; a missing key reads as 0, which makes the cache stale.
					if (currentTime - FrontEngine.myIdeasLoadTime > FrontEngine.refreshIntervalMillis) {
						String[] headers = { "Content-Type", "application/json", "Authorization", FrontEngine.authorization };
						responseString = FrontEngine.getInstance().getText(urls[0], headers, activity);
						FrontEngine.myIdeasLoadTime = calendar.getTimeInMillis();
						prefsEditor.putLong(AppConstants.DATE_LOAD_MY_IDEAS, FrontEngine.myIdeasLoadTime).commit();
					} else {
						responseString = "errorConnection";
					}
				}
			}

			if (responseString.equals("errorConnection")) {
				if (myIdeasFile.exists()) {
					try {
						String store = (String) ObjectFiles.readObjectFromFile(myIdeasFile);
						myIdeas = new Gson().fromJson(store, AttendanceStats.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Restores the saved next and current page from getLeave and getWorking; a
					// stored next page of 0 or less leaves the fields as they were.
					if (myIdeas != null && myIdeas.getLeave() > 0) {
						myNextPage = myIdeas.getLeave();
						myCurrentPage = myIdeas.getWorking();
						myRequestPage = myNextPage;
					}

					// A failed read leaves myIdeas as it was, so only a null list gives
					// errorNoData.
					response = myIdeas != null ? "success" : "errorNoData";
				} else {
					response = "errorNoData";
				}
			} else {
				try {
					// A JSONException is reported as errorConnection without reading the cache.
					responseJson = new JSONObject(responseString);

					if (!responseJson.has("error")) {
						dataArray = responseJson.getJSONArray("data");
						paginationJson = responseJson.getJSONObject("pagination");
						myPrevPage = paginationJson.getInt("prev");
						myCurrentPage = paginationJson.getInt("current");
						myNextPage = paginationJson.getInt("next");

						if (dataArray.length() > 0) {
							// For an append the base list is read back from my_ideas.ser and the
							// new page added after it.
							if (myRestoring) {
								try {
									String store = (String) ObjectFiles.readObjectFromFile(myIdeasFile);
									myIdeas = new Gson().fromJson(store, AttendanceStats.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

								myIdeasMore = new AttendanceStats(dataArray);
								myIdeas.getItems().addAll(myIdeasMore.getItems());

								if (myIdeasFile.exists())
									myIdeasFile.delete();
							} else {
								myIdeas = new AttendanceStats(dataArray);
							}

							// Paging numbers stored inside the cached object for the tab listener
							// and the cache path to read back.
							myIdeas.setWorking(myCurrentPage);
							myIdeas.setLeave(myNextPage);
							myIdeas.setLate(myPrevPage);

							// With the old file removed first, a failed write leaves no cache file
							// and the next load goes to the network.
							if (myIdeasFile.exists())
								myIdeasFile.delete();

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(myIdeas), myIdeasFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Reads back the list just written, so memory and file hold the same
							// list.
							if (myIdeasFile.exists()) {
								try {
									String store = (String) ObjectFiles.readObjectFromFile(myIdeasFile);
									myIdeas = new Gson().fromJson(store, AttendanceStats.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							// Same picture prefetch as in AllIdeasTask, keyed on the last URL path
							// segment inside FrontEngine.mediaDirectory.
							if (myIdeas.getItems() != null && myIdeas.getItems().size() > 0) {
								for (int i = 0;i < myIdeas.getItems().size();i ++) {
									Announcement issue = myIdeas.getItems().get(i);

									if (issue.getBy() != null) {
										String photoCheckUrl = issue.getBy().getPictureUrl();

										if (!photoCheckUrl.equals("")) {
											String[] fileNameCheck = photoCheckUrl.split("/");
											File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

											if (!file.exists())
												FrontEngine.getInstance().downloadFile(photoCheckUrl);
										}
									}

									if (issue.getUpdated() != null) {
										String photoCheckUrl = issue.getUpdated().getPictureUrl();

										if (!photoCheckUrl.equals("")) {
											String[] fileNameCheck = photoCheckUrl.split("/");
											File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

											if (!file.exists())
												FrontEngine.getInstance().downloadFile(photoCheckUrl);
										}
									}

									if (issue.getRejected() != null) {
										String photoCheckUrl = issue.getRejected().getPictureUrl();

										if (!photoCheckUrl.equals("")) {
											String[] fileNameCheck = photoCheckUrl.split("/");
											File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

											if (!file.exists())
												FrontEngine.getInstance().downloadFile(photoCheckUrl);
										}
									}

									if (issue.getApproved() != null) {
										String photoCheckUrl = issue.getApproved().getPictureUrl();

										if (!photoCheckUrl.equals("")) {
											String[] fileNameCheck = photoCheckUrl.split("/");
											File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

											if (!file.exists())
												FrontEngine.getInstance().downloadFile(photoCheckUrl);
										}
									}

									if (issue.getInterested() != null && issue.getInterested().size() > 0) {
										for (EmployeeInfo e: issue.getInterested()) {
											String photoCheckUrl = e.getPictureUrl();

											if (!photoCheckUrl.equals("")) {
												String[] fileNameCheck = photoCheckUrl.split("/");
												File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

												if (!file.exists())
													FrontEngine.getInstance().downloadFile(photoCheckUrl);
											}
										}
									}

									if (issue.getLikes() != null && issue.getLikes().size() > 0) {
										for (EmployeeInfo e: issue.getLikes()) {
											String photoCheckUrl = e.getPictureUrl();

											if (!photoCheckUrl.equals("")) {
												String[] fileNameCheck = photoCheckUrl.split("/");
												File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

												if (!file.exists())
													FrontEngine.getInstance().downloadFile(photoCheckUrl);
											}
										}
									}

									if (issue.getSharedWith() != null && issue.getSharedWith().size() > 0) {
										for (EmployeeInfo e: issue.getSharedWith()) {
											String photoCheckUrl = e.getPictureUrl();

											if (!photoCheckUrl.equals("")) {
												String[] fileNameCheck = photoCheckUrl.split("/");
												File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

												if (!file.exists())
													FrontEngine.getInstance().downloadFile(photoCheckUrl);
											}
										}
									}
								}
							}

							response = "success";
						} else {
							// An empty page removes the cache file, so the next load asks the
							// network.
							if (myIdeasFile.exists())
								myIdeasFile.delete();

							response = "errorNoData";
						}
					} else {
						errorJson = responseJson.getJSONObject("error");
						errorMessages = errorJson.getJSONArray("messages");

						response = "error";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					response = "errorConnection";
				}
			}

			// The empty result tells onPostExecute the fragment is gone; it then matches none of
			// the status checks below.
			if (destroyed) {
				return "";
			} else {
				return response;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Cleared for every result, so the tab and pull-to-refresh accept input again after a
			// failure.
			switchingTab = false;
			myLoading = false;

			if (!result.equals("")) {
				if (!myHasMore && appUtils.isNetworkConnected(getActivity()) && !refreshLayout.isRefreshing())
					hideLoading();

				if (refreshLayout.isRefreshing())
					refreshLayout.setRefreshing(false);
			}

			if (result.equals("success")) {
				if (!spinAnimation.hasEnded()) {
					spinnerView.clearAnimation();
					spinnerView.setVisibility(View.INVISIBLE);
				}

				// A pending notification is handled instead of rebuilding the list: the matching
				// idea opens from the loaded items, or IdeaViewTask fetches it by id.
				if (FrontEngine.hasPendingAnnouncements || FrontEngine.hasPendingComments) {
					FrontEngine.hasPendingAnnouncements = false;
					FrontEngine.hasPendingComments = false;
					boolean foundAnnouncement = false;
					// lastRequestId must hold a number; Integer.valueOf throws
					// NumberFormatException otherwise.
					int reserveId = Integer.valueOf(FrontEngine.lastRequestId);

					for (int i = 0;i < myIdeas.getItems().size();i++) {
						if (myIdeas.getItems().get(i).getId() == reserveId) {
							FrontEngine.getInstance().setIdea(myIdeas.getItems().get(i));
							FrontEngine.getInstance().getObservation();

							Intent intent = new Intent(getActivity(), IdeaOpinionActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

							foundAnnouncement = true;
						}
					}

					if (!foundAnnouncement) {
						FrontEngine.hasPendingComments = false;
						FrontEngine.hasPendingAnnouncements = false;

						String url = FrontEngine.apiBaseUrl + "idea/view?id=" + reserveId;
						new IdeaViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
					}
				} else {
					emptyText.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
					// Both adapters receive the own-ideas list and seenIdeaIds; only
					// filteredAdapter is attached.
					unfilteredAdapter = new IssueListAdapter(getActivity(), myIdeas.getItems(), seenIdeaIds);
					filteredAdapter = new IssueListAdapter(getActivity(), myIdeas.getItems(), seenIdeaIds);
					filteredAdapter.notifyDataSetChanged();
					listView.setAdapter(filteredAdapter);

					if (listView.getAdapter() != null)
						listView.removeFooterView(loadingFooter);

					if (listView.getAdapter() != null)
						listView.removeFooterView(loadingFooter);

					// After an append, the list returns to the row that was last visible when the
					// load started.
					if (myRestoring) {
						myRestoring = false;

						listView.setSelection(myScrollPosition);
					}

					// Example: a pagination next of 2 sets myRequestPage to 2 and myHasMore to
					// true; -1 or offline ends paging.
					if (appUtils.isNetworkConnected(getActivity())) {
						if (myNextPage != -1) {
							myRequestPage = myNextPage;
							myHasMore = true;
						} else {
							myHasMore = false;
						}
					} else {
						myHasMore = false;
					}

					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@SuppressWarnings("unchecked")
						@Override
						public void onItemClick(AdapterView<?> a, View v, int position, long id) {
							// Maps the filtered row back to its index in the full list and always
							// reads from myIdeas.
							int originalPosition = unfilteredAdapter.indexOfIssue(filteredAdapter.getIssue(position));
							Announcement issue = myIdeas.getItems().get(originalPosition);
							FrontEngine.getInstance().setIdea(issue);

							Intent intent = new Intent(getActivity(), IdeaOpinionActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
						}
					});
				}
			} else {
				// The adapter already set stays in place and no message is shown.
				if (result.equals("errorConnection")) {
					spinnerView.setVisibility(View.INVISIBLE);
					emptyText.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else {
					if (result.equals("errorNoData")) {
						spinnerView.setVisibility(View.INVISIBLE);
						listView.setVisibility(View.GONE);
						emptyText.setVisibility(View.VISIBLE);
						emptyText.setText("Nothing here.");
					} else {
						if (result.equals("error")) {
							spinnerView.setVisibility(View.INVISIBLE);

							try {
								// Shows the first server message collected in doInBackground.
								FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", errorMessages.get(0).toString());
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			FrontEngine.soundEnabled = showingAll;
			calendar = Calendar.getInstance();
			myLoading = true;

			// Unlike AllIdeasTask this test does not include suppressLoader, so a broadcast
			// refresh of My Ideas shows the full-screen loader.
			if (!myHasMore && appUtils.isNetworkConnected(getActivity()) && !refreshLayout.isRefreshing())
				showLoading();

			// The footer is added only for a page append: online, a known next page and myHasMore
			// still true.
			if (appUtils.isNetworkConnected(getActivity()) && myNextPage != -1 && myHasMore)
				listView.addFooterView(loadingFooter);
		}
	}

	/**
	 * Fetches one idea by id from the network, with no cache, stores it with FrontEngine.setIdea,
	 * fetches its missing pictures and opens IdeaOpinionActivity on success. A JSONException
	 * leaves response empty and a server error only sets errorMessages, so neither opens anything.
	 */
	private class IdeaViewTask extends AsyncTask<String, Object, String> {
		String response = "", responseString;
		JSONObject ideaJson, errorJson;
		JSONArray errorMessages;

		@Override
		protected String doInBackground(String... urls) {
			String[] headers = { "Content-Type", "application/json", "Authorization", FrontEngine.authorization };
			responseString = FrontEngine.getInstance().getText(urls[0], headers, activity);

			try {
				ideaJson = new JSONObject(responseString);

				if (!ideaJson.has("error")) {
					// The idea is stored in FrontEngine on the background thread, before
					// onPostExecute starts the activity that is opened right after.
					Announcement issue = new Announcement(ideaJson);
					FrontEngine.getInstance().setIdea(issue);

					if (issue.getBy() != null) {
						String photoCheckUrl = issue.getBy().getPictureUrl();

						if (!photoCheckUrl.equals("")) {
							String[] fileNameCheck = photoCheckUrl.split("/");
							File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

							if (!file.exists())
								FrontEngine.getInstance().downloadFile(photoCheckUrl);
						}
					}

					if (issue.getUpdated() != null) {
						String photoCheckUrl = issue.getUpdated().getPictureUrl();

						if (!photoCheckUrl.equals("")) {
							String[] fileNameCheck = photoCheckUrl.split("/");
							File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

							if (!file.exists())
								FrontEngine.getInstance().downloadFile(photoCheckUrl);
						}
					}

					if (issue.getRejected() != null) {
						String photoCheckUrl = issue.getRejected().getPictureUrl();

						if (!photoCheckUrl.equals("")) {
							String[] fileNameCheck = photoCheckUrl.split("/");
							File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

							if (!file.exists())
								FrontEngine.getInstance().downloadFile(photoCheckUrl);
						}
					}

					if (issue.getApproved() != null) {
						String photoCheckUrl = issue.getApproved().getPictureUrl();

						if (!photoCheckUrl.equals("")) {
							String[] fileNameCheck = photoCheckUrl.split("/");
							File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

							if (!file.exists())
								FrontEngine.getInstance().downloadFile(photoCheckUrl);
						}
					}

					if (issue.getInterested() != null && issue.getInterested().size() > 0) {
						for (EmployeeInfo e: issue.getInterested()) {
							String photoCheckUrl = e.getPictureUrl();

							if (!photoCheckUrl.equals("")) {
								String[] fileNameCheck = photoCheckUrl.split("/");
								File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

								if (!file.exists())
									FrontEngine.getInstance().downloadFile(photoCheckUrl);
							}
						}
					}

					if (issue.getLikes() != null && issue.getLikes().size() > 0) {
						for (EmployeeInfo e: issue.getLikes()) {
							String photoCheckUrl = e.getPictureUrl();

							if (!photoCheckUrl.equals("")) {
								String[] fileNameCheck = photoCheckUrl.split("/");
								File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

								if (!file.exists())
									FrontEngine.getInstance().downloadFile(photoCheckUrl);
							}
						}
					}

					if (issue.getSharedWith() != null && issue.getSharedWith().size() > 0) {
						for (EmployeeInfo e: issue.getSharedWith()) {
							String photoCheckUrl = e.getPictureUrl();

							if (!photoCheckUrl.equals("")) {
								String[] fileNameCheck = photoCheckUrl.split("/");
								File file = new File(FrontEngine.mediaDirectory, fileNameCheck[fileNameCheck.length - 1].toString());

								if (!file.exists())
									FrontEngine.getInstance().downloadFile(photoCheckUrl);
							}
						}
					}

					response = "success";
				} else {
					errorJson = ideaJson.getJSONObject("error");
					errorMessages = errorJson.getJSONArray("messages");

					response = "error";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// getActivity() is null once the fragment is detached, and then no activity is
			// started.
			if (result.equals("success") && getActivity() != null) {
				Intent intent = new Intent(getActivity(), IdeaOpinionActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The list tasks check this at the end of doInBackground and return an empty result, so
		// their onPostExecute leaves the views alone.
		destroyed = true;

		// The receiver is registered only on the first onResume, and unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered. Any exception here is
		// ignored.
		try {
			getActivity().unregisterReceiver(refreshReceiver);
		} catch (Exception e) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Lets the receiver cancel notifications again while the fragment is on screen.
		visible = true;
		// Registered on the first resume only and kept until onDestroy.
		if (!registered)
			getActivity().registerReceiver(refreshReceiver, new IntentFilter("com.app.inboxhr.DISPLAY_MESSAGE"));
		// Set after every resume, so later resumes do not register the receiver a second time.
		registered = true;
		// A screen view named Ideas is sent to the default analytics tracker on each resume.
		com.google.android.gms.analytics.Tracker t = FrontEngine.getInstance().getDefaultTracker();
		t.setScreenName("Ideas");
		t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onStop() {
		super.onStop();

		// The receiver keeps reloading after this but stops cancelling notifications until the
		// next onResume.
		visible = false;
	}
}
