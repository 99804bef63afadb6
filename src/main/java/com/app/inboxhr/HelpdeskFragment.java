/*
 * Shows helpdesk items and their segments as a two-level list, and marks entries that have stored
 * notifications. The list is loaded from the server or from a serialized cache file. onCreateView
 * reads the stored notification records, cancels those notifications, collects their head and
 * segment ids and starts HelpdeskListTask. The broadcast receiver repeats that parsing and forces
 * a network reload. HelpdeskListTask chooses between a fetch and the cache, then either builds the
 * adapter or, when a discussion notification is pending, opens the matching segment or falls back
 * to NotificationIssueTask, which fetches one issue and opens its detail screen. currentMode,
 * atTopLevel and FrontEngine.selectedPosition together record which level is shown, and every
 * switch updates all three.
 */
package com.app.inboxhr;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.HelpdeskAdapter;
import com.app.inboxhr.reflect.TypeToken;
import com.app.inboxhr.model.Helpdesk;
import com.app.inboxhr.model.HelpdeskRequest;
import com.app.inboxhr.model.NoticeList;
import com.app.inboxhr.model.Ticket;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import app.serial.ObjectFiles;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpdeskFragment extends BaseFragment implements MainActivity.BackPressListener {

	View rootView;
	ListView listView;
	HelpdeskAdapter adapter;
	ImageView spinner;
	/**
	 * Cache of the last non-empty list response, written as Gson JSON by HelpdeskListTask and read
	 * back when no fetch is made or the response equals "errorConnection".
	 */
	File helpdeskFile;

	TextView noRecordsText;
	Calendar calendar;
	RelativeLayout headerLayout;
	TextView headerText;
	ImageView leftArrow;
	LinearLayout animationLayout;
	Animation forwardAnimation;
	Animation backAnimation;
	/**
	 * Assigned in HelpdeskListTask.doInBackground and read on the UI thread by onPostExecute and
	 * the item click listener.
	 */
	NoticeList helpdeskList;
	/**
	 * Stored notification records as a JSON list of string maps; each needs a numeric "nid" and
	 * may carry "hid" and "sid".
	 */
	private File notificationFile;
	ArrayList<HashMap<String, String>> records;

	/**
	 * Distinct "hid" values from the records, passed to the adapter at the top level; subIds holds
	 * the "sid" values used at the segment level.
	 */
	ArrayList<Integer> headIds;
	ArrayList<Integer> subIds;

	boolean loadingShown = false;
	View footerView = null;
	/**
	 * When true, the next HelpdeskListTask fetches from the server whatever the cache age; the
	 * task clears it before fetching.
	 */
	boolean forceRefresh = false;
	/**
	 * Set in onDestroy so that a task finishing afterwards returns "" and touches no views.
	 */
	boolean destroyed = false;

	int selectedIssueId = 0;
	/**
	 * "helpdesk" lists the top-level items; "segment" lists the segments of the item at
	 * FrontEngine.selectedPosition.
	 */
	String currentMode = "helpdesk";
	boolean atTopLevel = true;
	/**
	 * True for loads started by the receiver, which then show and hide no loading indicator.
	 */
	boolean listReloaded = false;
	/**
	 * True from onResume until onStop; the receiver cancels notifications only while it is true.
	 */
	private boolean visible = true;

	/**
	 * Shows the "Loading..." text with the spinning icon; hideLoading hides both and stops the
	 * animation.
	 */
	public void showLoading() {
		noRecordsText.setText("Loading...");
		noRecordsText.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.VISIBLE);
		spinner.startAnimation(spinAnimation);
	}

	public void hideLoading() {
		noRecordsText.setVisibility(View.GONE);
		spinner.clearAnimation();
		spinner.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onBackPressedAction() {
		// At the top level, back leaves for the activity feed; inside a segment list, a simulated
		// header tap animates back to the top level instead.
		if (atTopLevel) {
			FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
			getFragmentManager().beginTransaction()
					.replace(R.id.main_fragment, new ActivityFeedsFragment(), "fragment")
					.setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
		} else {
			headerLayout.performClick();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		FrontEngine.feedsFragmentName = "HelpDeskFragment";
		// A selectedPosition other than -1 is left over from a segment list opened earlier, so the
		// view reopens at that item's segments.
		if (FrontEngine.selectedPosition != -1) {
			currentMode = "segment";
			atTopLevel = false;
		}

		((MainActivity) getActivity()).setOnBackPressedListener(this);
		rootView = inflater.inflate(R.layout.helpdesk_fragment, container, false);
		context = getActivity();
		((MainActivity) getActivity()).setToolbarTitle("Helpdesk");
		helpdeskFile = new File(getActivity().getFilesDir(), "helpdesk.ser");
		notificationFile = new File(getActivity().getFilesDir(), "notificationissues.ser");
		FrontEngine.getInstance().resetLists();
		listView = (ListView) rootView.findViewById(R.id.handbook_listview);
		animationLayout = (LinearLayout) rootView.findViewById(R.id.animation_ll);
		footerView = inflater.inflate(R.layout.pagination_footer, listView, false);
		headerLayout = (RelativeLayout) rootView.findViewById(R.id.header_handbooks);
		headerText = (TextView) rootView.findViewById(R.id.header_heading);
		leftArrow = (ImageView) rootView.findViewById(R.id.header_left_arrow);
		noRecordsText = (TextView) rootView.findViewById(R.id.no_more_records);
		spinner = (ImageView) rootView.findViewById(R.id.spinner);
		spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(),
				PorterDuff.Mode.SRC_ATOP);

		int iconColor = FrontEngine.getInstance().getSession().getSecondaryTextColor();
		leftArrow.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

		noRecordsText.setTypeface(typefaceLight);
		noRecordsText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

		headerText.setTypeface(typefaceBold);
		headerText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
		rootView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

		headIds = new ArrayList<Integer>();
		subIds = new ArrayList<Integer>();

		// Each record's notification is cancelled and its ids are collected without duplicates;
		// for example, records with hid 3, 3 and 5 give headIds [3, 5]. A record without a numeric
		// "nid" makes Integer.valueOf throw.
		if (notificationFile.exists()) {
			try {
				String strFromFile = (String) ObjectFiles.readObjectFromFile(notificationFile);
				Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
				}.getType();

				// If reading fails, records keeps its earlier value, which is null on first
				// creation.
				records = (ArrayList<HashMap<String, String>>) new Gson()
						.fromJson(strFromFile, listType);

			} catch (ClassNotFoundException | IOException e) {
				e.printStackTrace();
			}
			if (records != null && records.size() > 0) {
				for (int i = 0; i < records.size(); i++) {
					int nid = Integer.valueOf(records.get(i).get("nid"));
					FrontEngine.cancelNotification(getActivity(), nid);
					if (records.get(i).containsKey("hid")) {
						int headId = Integer.valueOf(records.get(i).get("hid"));
						if (!headIds.contains(headId)) {
							headIds.add(headId);
						}
					}

					if (records.get(i).containsKey("sid")) {
						int subId = Integer.valueOf(records.get(i).get("sid"));
						if (!subIds.contains(subId)) {
							subIds.add(subId);
						}
					}
				}
			} else {
				headIds = new ArrayList<Integer>();
				subIds = new ArrayList<Integer>();
			}
		}

		// Cleared so that this first load may show the loading indicator.
		listReloaded = false;
		String url = FrontEngine.apiBaseUrl + "helpdesk/list?pagination=0";
		new HelpdeskListTask().execute(url);

		// Returns to the top level. selectedPosition goes back to -1, so a later onCreateView
		// opens at the top level too.
		headerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.previous_animation);

				animationLayout.setAnimation(backAnimation);
				headerLayout.setVisibility(View.GONE);
				atTopLevel = true;
				currentMode = "helpdesk";
				FrontEngine.selectedPosition = -1;

				// Position 0 and the head ids put the adapter back on the top-level list without
				// rebuilding it.
				adapter.updateData(currentMode, 0, headIds);

				backAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationEnd(Animation animation) {
						animationLayout.clearAnimation();
						backAnimation = null;
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationStart(Animation animation) {
					}
				});
			}
		});

		// Registered once here and unregistered in onDestroy.
		getActivity().registerReceiver(messageReceiver, new IntentFilter("com.app.inboxhr.DISPLAY_MESSAGE"));
		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// The receiver is only registered in onCreateView. unregisterReceiver throws if it was never
		// registered, so the exception is swallowed.
		try {
			getActivity().unregisterReceiver(messageReceiver);
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		visible = true;
		listView.setVisibility(View.VISIBLE);
		Tracker t = FrontEngine.getInstance().getDefaultTracker();
		t.setScreenName("Helpdesk");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onStop() {
		super.onStop();
		visible = false;
	}

	/**
	 * Only the three request codes trigger a refresh. Unlike onCreateView, the id lists are
	 * rebuilt from empty, so ids of records that are gone drop out.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				int messageType = intent.getExtras().getInt("message_int", 0);
				intent.getExtras().getInt("message_view_int", 0);
				if (messageType == AppConstants.REQUEST_CODE_1106 || messageType == AppConstants.REQUEST_CODE_1105 || messageType == AppConstants.REQUEST_CODE_1107) {
					if (notificationFile.exists()) {
						try {
							String strFromFile = (String) ObjectFiles.readObjectFromFile(notificationFile);
							Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
							}.getType();

							records = (ArrayList<HashMap<String, String>>) new Gson()
									.fromJson(strFromFile, listType);

						} catch (ClassNotFoundException | IOException e) {
							e.printStackTrace();
						}
						headIds = new ArrayList<Integer>();
						subIds = new ArrayList<Integer>();
						if (records != null && records.size() > 0) {
							for (int i = 0; i < records.size(); i++) {
								int nid = Integer.valueOf(records.get(i).get("nid"));
								if (visible) {
									FrontEngine.cancelNotification(getActivity(), nid);
								}
								if (records.get(i).containsKey("hid")) {
									int headId = Integer.valueOf(records.get(i).get("hid"));
									if (!headIds.contains(headId)) {
										headIds.add(headId);
									}
								}

								if (records.get(i).containsKey("sid")) {
									int subId = Integer.valueOf(records.get(i).get("sid"));
									if (!subIds.contains(subId)) {
										subIds.add(subId);
									}
								}
							}
							// Both flags make the next task fetch regardless of cache age and skip
							// the loading indicator. listReloaded is reset only in onCreateView,
							// so later loads in this view skip the indicator too.
							listReloaded = true;
							forceRefresh = true;
							String url = FrontEngine.apiBaseUrl + "helpdesk/list?pagination=0";
							new HelpdeskListTask().execute(url);
						} else {
							headIds = new ArrayList<Integer>();
							subIds = new ArrayList<Integer>();
						}
					}
				}
			}
		}
	};

	/**
	 * doInBackground reports "success", "errorNoData", "error", "errorConnection" or, once the
	 * fragment is destroyed, "", and onPostExecute updates the views for that value.
	 */
	private class HelpdeskListTask extends AsyncTask<String, Void, String> {
		String result = "";
		JSONArray errorMessages;
		JSONObject responseJson;
		JSONObject errorJson;
		JSONArray dataArray;
		String responseBody = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The indicator is shown only with a connection and only for loads not started by the
			// receiver.
			if (!loadingShown && utils.isNetworkConnected(getActivity()) && !listReloaded) {
				showLoading();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			calendar = Calendar.getInstance();
			// There are three paths: a forced fetch, a fetch because no cache exists, or, with a
			// cache, a fetch only when the stored load time is older than refreshIntervalMillis.
			// With an interval of 60000 ms, a load 30000 ms ago reads the cache and one 90000 ms
			// ago fetches.
			if (forceRefresh) {
				forceRefresh = false;
				String headers[] = new String[4];
				headers[0] = "Content-Type";
				headers[1] = "application/json";
				headers[2] = "Authorization";
				headers[3] = FrontEngine.authorization;
				responseBody = FrontEngine.getInstance().getText(params[0], headers, context);
				// calendar is taken again at the start of each load, so this stores the time of
				// this load.
				FrontEngine.helpDeskLoadTime = calendar.getTimeInMillis();
				prefsEditor.putLong(AppConstants.DATE_LOAD_HELP_DESK, FrontEngine.helpDeskLoadTime).commit();
			} else {
				if (!helpdeskFile.exists()) {
					String headers[] = new String[4];
					headers[0] = "Content-Type";
					headers[1] = "application/json";
					headers[2] = "Authorization";
					headers[3] = FrontEngine.authorization;
					responseBody = FrontEngine.getInstance().getText(params[0], headers, context);
					FrontEngine.helpDeskLoadTime = calendar.getTimeInMillis();
					prefsEditor.putLong(AppConstants.DATE_LOAD_HELP_DESK, FrontEngine.helpDeskLoadTime).commit();
				} else {
					// The stored time defaults to 0 when never saved, so the age exceeds any
					// positive interval and a fetch follows.
					FrontEngine.helpDeskLoadTime = appData.getLong(AppConstants.DATE_LOAD_HELP_DESK, 0);
					long currentTime = calendar.getTimeInMillis();

					if (currentTime - FrontEngine.helpDeskLoadTime > FrontEngine.refreshIntervalMillis) {
						String headers[] = new String[4];
						headers[0] = "Content-Type";
						headers[1] = "application/json";
						headers[2] = "Authorization";
						headers[3] = FrontEngine.authorization;

						responseBody = FrontEngine.getInstance().getText(params[0], headers, context);
						FrontEngine.helpDeskLoadTime = calendar.getTimeInMillis();
						prefsEditor.putLong(AppConstants.DATE_LOAD_HELP_DESK, FrontEngine.helpDeskLoadTime).commit();
					} else {
						// This value sends the code below to the cache, and so does any response
						// body equal to it.
						responseBody = "errorConnection";
					}
				}
			}

			// The cache fallback reports "success" only when a cached list is available.
			if (responseBody.equals("errorConnection")) {
				if (helpdeskFile.exists()) {
					try {
						String strFromFile = (String) ObjectFiles.readObjectFromFile(helpdeskFile);
						helpdeskList = new Gson()
								.fromJson(strFromFile, NoticeList.class);
					} catch (ClassNotFoundException | IOException e) {
						e.printStackTrace();
					}
					// If the read fails, helpdeskList keeps whatever an earlier load set, so
					// "success" can come from that list.
					result = helpdeskList != null ? "success" : "errorNoData";
				} else {
					result = "errorNoData";
				}
			} else {
				try {
					responseJson = new JSONObject(responseBody);
					if (!responseJson.has("error")) {
						// A response without a "data" array throws JSONException and ends as
						// "errorConnection".
						dataArray = responseJson.getJSONArray("data");
						if (dataArray.length() > 0) {
							helpdeskList = new NoticeList(dataArray);
							// The old cache is removed before the new list is written to the same
							// file.
							if (helpdeskFile.exists()) {
								helpdeskFile.delete();
							}
							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(helpdeskList), helpdeskFile);
							} catch (IOException e) {
								e.printStackTrace();
							}

                            /*Download the media file if it isn't already saved locally.*/
							String url;
							String[] urlParts;
							File file = null;
							// Each image is stored under the last path segment of its URL; for
							// example, ".../media/a.png" maps to a.png in the media directory and
							// is downloaded only if that file is absent.
							if (helpdeskList.getItems().size() > 0) {
								for (Helpdesk item : helpdeskList.getItems()) {
									if (!item.getImageUrl().equals("")) {
										url = item.getImageUrl();
										urlParts = url.split("/");
										file = new File(FrontEngine.mediaDirectory,
												urlParts[urlParts.length - 1].toString());
										if (!file.exists()) {
											FrontEngine.getInstance().downloadFile(item.getImageUrl());
										}
									}
								}
							}
							result = "success";
						} else {
							// An empty list also deletes the cache, so a later cache fallback
							// reports "errorNoData".
							if (helpdeskFile.exists()) {
								helpdeskFile.delete();
							}
							result = "errorNoData";
						}
					} else {
						errorJson = responseJson.getJSONObject("error");
						// Kept for onPostExecute, which shows only the first message.
						errorMessages = errorJson.getJSONArray("messages");
						result = "error";
					}
				} catch (JSONException e) {
					// A parse failure is handled like a connection error, so the loading indicator is cleared.
					e.printStackTrace();
					result = "errorConnection";
				}
			}

			if (destroyed) {
				result = "";
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// "" means destroyed. No view is touched.
			if (!result.equals("")) {
				// Uses the same condition as onPreExecute, so the indicator is hidden when it was
				// shown, provided the connection state has not changed in between.
				if (!loadingShown && utils.isNetworkConnected(getActivity()) && !listReloaded) {
					hideLoading();
				}
				if (result.equals("success")) {
					loadingShown = false;
					noRecordsText.setVisibility(View.GONE);

					if (!spinAnimation.hasEnded()) {
						spinner.clearAnimation();
						spinner.setVisibility(View.INVISIBLE);
					}
					// The last notification's title and body are parsed as the item id and segment
					// id. For the matching item, each non-matching segment sets segmentMissing,
					// and a match opens IssuesActivity, clears the flag and stops the scan. With
					// segment ids [4, 7] and target 7, the flag is set at 4, then cleared when 7
					// opens. With target 9 it stays set and the issue is fetched by lastRequestId.
					// If no item matches, nothing opens. This branch builds no adapter, so
					// setAdapter below reuses the adapter the fragment already holds.
					if (FrontEngine.hasPendingDiscussions) {
						Integer.valueOf(FrontEngine.lastRequestId);
						int lastHelpdeskItemId = Integer.valueOf(FrontEngine.lastNotificationTitle);
						int lastHelpdeskRequestId = Integer.valueOf(FrontEngine.lastNotificationBody);
						// Set when the last segment checked did not match; cleared on a match.
						boolean segmentMissing = false;
						for (int i = 0; i < helpdeskList.getItems().size(); i++) {
							if (helpdeskList.getItems().get(i).getId() == lastHelpdeskItemId) {
								FrontEngine.getInstance().setHelpdesk(helpdeskList.getItems().get(i));
								if (helpdeskList.getItems().get(i).getSegments().size() > 0) {
									for (int j = 0; j < helpdeskList.getItems().get(i).getSegments().size(); j++) {
										if (helpdeskList.getItems().get(i).getSegments().get(j).getId() == lastHelpdeskRequestId) {
											FrontEngine.getInstance().setDashboard(helpdeskList.getItems().get(i).getSegments().get(j));
											Intent intent = new Intent(getActivity(), IssuesActivity.class);
											intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(intent);
											getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
											segmentMissing = false;
											break;
										}
										segmentMissing = true;
									}
								}
							}
						}
						if (segmentMissing) {
							String url = FrontEngine.apiBaseUrl + "helpdesk/issue/view?id=" + FrontEngine.lastRequestId;
							new NotificationIssueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
						}
					} else {
						// A new adapter is built on every successful load. In segment mode the
						// header shows the title of the item at selectedPosition, which must index
						// an existing item.
						listView.setVisibility(View.VISIBLE);
						if (currentMode.equals("helpdesk")) {
							headerLayout.setVisibility(View.GONE);
							adapter = new HelpdeskAdapter(getActivity(), helpdeskList.getItems(), currentMode, headIds, FrontEngine.selectedPosition, getFragmentManager());
						} else {
							headerLayout.setVisibility(View.VISIBLE);
							headerText.setText(helpdeskList.getItems().get(FrontEngine.selectedPosition).getTitle());
							adapter = new HelpdeskAdapter(getActivity(), helpdeskList.getItems(), currentMode, subIds, FrontEngine.selectedPosition, getFragmentManager());
						}
						adapter.notifyDataSetChanged();
						// At the top level a tap switches this list to the tapped item's segments
						// with a forward animation. At the segment level it opens IssuesActivity
						// for the tapped segment.
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view,
													int position, long rowId) {
								int id = view.getId();
								int topParentPosition = 0;
								if (currentMode.equals("helpdesk")) {
									FrontEngine.selectedPosition = position;
									Helpdesk helpdesk = helpdeskList.getItems().get(position);
									selectedIssueId = helpdesk.getId();
									forwardAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.forward_animation);
									animationLayout.setAnimation(forwardAnimation);
									atTopLevel = false;
									headerLayout.setVisibility(View.VISIBLE);
									headerText.setText(helpdesk.getTitle());
									currentMode = "segment";
									adapter.updateData(currentMode, position, subIds);

									forwardAnimation.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationEnd(Animation animation) {
											animationLayout.clearAnimation();
											forwardAnimation = null;
										}

										@Override
										public void onAnimationRepeat(Animation animation) {
										}

										@Override
										public void onAnimationStart(Animation animation) {
										}
									});
								} else {
									atTopLevel = false;
									HelpdeskRequest helpdeskRequest;
									Helpdesk helpdesk;
									// The parent item is found by comparing the row view's id with
									// item ids. If none matches, topParentPosition stays 0 and the
									// segment is taken from the first item.
									for (int i = 0; i < helpdeskList.getItems().size(); i++) {
										if (helpdeskList.getItems().get(i).getId() == id) {
											topParentPosition = i;
										}
									}
									helpdesk = helpdeskList.getItems().get(topParentPosition);
									helpdeskRequest = helpdeskList.getItems().get(topParentPosition).getSegments().get(position);
									Tracker t = FrontEngine.getInstance().getDefaultTracker();
									t.setScreenName("Helpdesk Issues");
									t.send(new HitBuilders.ScreenViewBuilder().build());
									FrontEngine.getInstance().setDashboard(helpdeskRequest);
									FrontEngine.getInstance().setHelpdesk(helpdesk);
									Intent intent = new Intent(getActivity(), IssuesActivity.class);
									intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
								}
							}
						});
					}
				} else if (result.equals("errorConnection")) {
					// A failed load keeps the list visible with whatever it already showed.
					spinner.setVisibility(View.INVISIBLE);
					noRecordsText.setVisibility(View.GONE);
					listView.setVisibility(View.VISIBLE);
				} else if (result.equals("errorNoData")) {
					spinner.setVisibility(View.INVISIBLE);
					listView.setVisibility(View.GONE);
					noRecordsText.setVisibility(View.VISIBLE);
					noRecordsText.setText("Nothing here.");
				} else if (result.equals("error")) {
					spinner.setVisibility(View.INVISIBLE);
					try {
						String message = errorMessages.get(0).toString();
						FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				// Runs for every result except "", so the adapter may be null when no load has yet
				// succeeded.
				listView.setAdapter(adapter);
				if (listView.getAdapter() != null) {
					listView.removeFooterView(footerView);
				}
			}
		}
	}

	/**
	 * Fetches one issue by URL and stores it in FrontEngine. If the list cache file is missing, it
	 * also fetches the list, writes the cache and downloads missing images before returning
	 * "success".
	 */
	private class NotificationIssueTask extends AsyncTask<String, Void, String> {
		String result = "";
		JSONObject errorJson;
		JSONArray errorMessages;
		JSONObject responseJson;
		JSONObject listJson;
		JSONArray dataArray;
		String responseBody = "";
		NoticeList issueList;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is dismissed in onPostExecute.
			utils.showProgress("show", getActivity());
		}

		@Override
		protected String doInBackground(String... params) {
			// Same file as helpdeskFile, so a list written here serves later HelpdeskListTask
			// loads as cache.
			File issueFile = new File(context.getFilesDir(), "helpdesk.ser");
			String headers[] = new String[4];
			headers[0] = "Content-Type";
			headers[1] = "application/json";
			headers[2] = "Authorization";
			headers[3] = FrontEngine.authorization;

			responseBody = FrontEngine.getInstance().getText(params[0], headers, context);

			try {
				responseJson = new JSONObject(responseBody);
				if (!responseJson.has("error")) {
					Ticket issue = new Ticket(responseJson);
					FrontEngine.getInstance().setIssue(issue);

					/*Refresh the list of issues if it isn't already saved locally.*/
					if (!issueFile.exists()) {
						String listUrl = FrontEngine.apiBaseUrl + "helpdesk/list?pagination=0";
						String headersList[] = new String[4];
						headersList[0] = "Content-Type";
						headersList[1] = "application/json";
						headersList[2] = "Authorization";
						headersList[3] = FrontEngine.authorization;

						String responseBodyList = FrontEngine.getInstance().getText(listUrl, headersList, context);

						try {
							listJson = new JSONObject(responseBodyList);
							if (!listJson.has("error")) {
								dataArray = listJson.getJSONArray("data");
								if (dataArray.length() > 0) {
									issueList = new NoticeList(dataArray);
									if (issueFile.exists()) {
										issueFile.delete();
									}
									try {
										ObjectFiles.writeStringToFile(new Gson().toJson(issueList), issueFile);
									} catch (IOException e) {
										e.printStackTrace();
									}

	                                    /*Download the media file if it isn't already saved locally.*/
									String url;
									String[] urlParts;
									File file = null;
									// issueList is read back from the file just written, so the
									// image loop works on the stored form of the list.
									if (issueFile.exists()) {
										try {
											String strFromFile = (String) ObjectFiles.readObjectFromFile(issueFile);
											issueList = new Gson().fromJson(strFromFile, NoticeList.class);
										} catch (ClassNotFoundException | IOException e) {
											e.printStackTrace();
										}
									}
									if (issueList.getItems().size() > 0) {
										for (Helpdesk item : issueList.getItems()) {
											if (!item.getImageUrl().equals("")) {
												url = item.getImageUrl();
												urlParts = url.split("/");
												file = new File(FrontEngine.mediaDirectory, urlParts[urlParts.length - 1].toString());
												if (!file.exists()) {
													FrontEngine.getInstance().downloadFile(item.getImageUrl());
												}
											}
										}
									}
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// "success" is set even when the nested list fetch fails, since that failure
					// is only logged. A JSONException on the issue response leaves result "", and
					// onPostExecute then only dismisses the dialog.
					result = "success";
				} else {
					errorJson = responseJson.getJSONObject("error");
					errorMessages = errorJson.getJSONArray("messages");
					result = "error";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			utils.showProgress("dismiss", getActivity());
			if (result.equals("success")) {
				// Cleared so that the next list load builds the list instead of reopening the
				// notification target.
				FrontEngine.hasPendingDiscussions = false;
				Intent intent = new Intent(getActivity(), IssueDetailActivity.class);
				intent.putExtra("issue_id", FrontEngine.getInstance().getIssue().getId());
				intent.putExtra("issue_title", FrontEngine.getInstance().getIssue().getTitle());
				intent.putExtra("type", "notification-center");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			} else if (result.equals("error")) {
				try {
					String message = errorMessages.get(0).toString();
					FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", message);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
