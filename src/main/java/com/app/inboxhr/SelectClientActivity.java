/*
 * Shows the user's clients, lets the user search and pick one, then loads that client's
 * observation details and opens ObservationPostActivity. onCreate checks the session, styles the
 * screen from the session theme and starts ClientListTask. ClientListTask fills the shared clients
 * field from the network or from the clients.ser cache, then builds the list adapters on the main
 * thread. Tapping a row starts ClientDetailsTask, which stores the result on the FrontEngine
 * singleton before opening the next screen. The destroyed flag, set in onDestroy, tells a running
 * list load to return an empty status.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.serial.ObjectFiles;

import com.app.inboxhr.adapter.MemberListAdapter4;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.EmployeeReview;
import com.app.inboxhr.model.LeaveList;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.Workspace;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectClientActivity extends NotificationActivity {
	RelativeLayout toolbarLayout, footerLayout, memberLayout;
	LinearLayout searchLayout;
	EditText searchInput;
	ListView memberList;
	ImageView actionbarUserImage, actionbarIcon;
	TextView actionbarTitle, noRecordsText;
	ImageButton actionbarClose;
	ImageView searchIcon, spinner;
	View separator1, separator2, separator4, separator3, memberListBar;
	MemberListAdapter4 adapter, sourceAdapter;
	/**
	 * initialOffset is sent as the pagination query value of the client list request, so the first
	 * and only page requested is 0.
	 */
	int initialOffset = 0, singleChoice = 1, pendingIndex = 0;
	/**
	 * Null until ClientListTask finishes; it is written on a background thread and read by the
	 * search watcher and the row click listener on the main thread.
	 */
	LeaveList clients;
	/**
	 * Cache of the client list in internal storage; if this file exists, ClientListTask skips the
	 * network request entirely.
	 */
	File clientsFile;
	/**
	 * Read by ClientListTask after its work so that a result for a destroyed activity comes back
	 * as an empty status.
	 */
	boolean destroyed = false;

	/**
	 * Returns true only when both the profile and the session are non-null. Otherwise, or if a
	 * NullPointerException is thrown while checking, it starts Splash and returns false. Callers
	 * must not touch the session-themed views when it returns false.
	 */
	public boolean isSessionValid(Activity activity) {
		boolean isSessionValid = false;
		try {
			if (FrontEngine.getInstance().getProfile() == null
					&& !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
				Intent intent = new Intent(activity, Splash.class);
				// CLEAR_TASK together with NEW_TASK clears the current task, so Splash becomes its
				// root and back cannot return here.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			} else if (FrontEngine.getInstance().getSession() == null
					&& !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
				Intent intent = new Intent(activity, Splash.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			} else {
				isSessionValid = true;
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent intent = new Intent(activity, Splash.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}
		return isSessionValid;
	}

	/**
	 * The no-records label doubles as the loading caption, so showLoading and the result handling
	 * both change its text and visibility.
	 */
	public void showLoading() {
		noRecordsText.setText("Loading...");
		noRecordsText.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.VISIBLE);
		spinner.startAnimation(rotateAnimation);
	}

	public void hideLoading() {
		noRecordsText.setVisibility(View.GONE);
		spinner.clearAnimation();
		spinner.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		InputMethodManager imm = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
		FrontEngine.feedsFragmentName = "ObservationFragment";
		Intent intent = new Intent(this, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setStatusBarColor exists only from API 21, so older devices keep the default status bar.
		if (Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.setStatusBarColor(getResources().getColor(
					R.color.color_black));
		}
		// When the session is invalid, no layout is set and Splash has already been started, so
		// none of the view fields below are assigned.
		if (isSessionValid(this)) {
			appContext = this;
			setContentView(R.layout.activity_select_members);
			// Assigned before ClientListTask starts, because fetchClients reads it on its
			// background thread.
			clientsFile = new File(getFilesDir(), "clients.ser");
			this.getSupportActionBar().setDisplayShowTitleEnabled(false);
			this.getSupportActionBar().setDisplayShowHomeEnabled(false);
			this.getSupportActionBar().setDisplayShowCustomEnabled(true);
			this.getSupportActionBar().setElevation(0);
			View v = getLayoutInflater().inflate(R.layout.actionbar, null);
			this.getSupportActionBar().setCustomView(v);
			((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);
			toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
			noRecordsText = (TextView) findViewById(R.id.no_more_records);
			actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
			actionbarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
			actionbarIcon = (ImageView) findViewById(R.id.actionbar_icon);
			actionbarClose = (ImageButton) findViewById(R.id.actionbar_cross);
			noRecordsText.setTypeface(lightFont);
			noRecordsText.setTextColor(FrontEngine.getInstance().getSession()
					.getSecondaryTextColor());
			actionbarTitle.setTypeface(lightFont);
			actionbarTitle.setText("Select Client");
			actionbarTitle.setTextColor(FrontEngine.getInstance().getSession()
					.getTextInverseColor());
			toolbarLayout.setBackgroundResource(R.mipmap.header);
			// The icon file name is the last path segment of the session icon URL, for example
			// ".../logos/icon.png" gives "icon.png". The media directory is checked first, then
			// the app files directory, and the bundled icon is the fallback.
			String fileName = utils.getLastSplitPart(FrontEngine.getInstance()
					.getSession().getIconUrl(), "/");
			File file = new File(FrontEngine.mediaDirectory, fileName);
			File file1 = new File(getFilesDir(), fileName);
			if (file.exists()) {
				Picasso.with(this).load(file)
						.placeholder(R.mipmap.nav_company_icon)
						.error(R.mipmap.nav_company_icon).into(actionbarIcon);
			} else if (file1.exists()) {
				Picasso.with(this).load(file1)
						.placeholder(R.mipmap.nav_company_icon)
						.error(R.mipmap.nav_company_icon).into(actionbarIcon);
			} else {
				actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
			}
			actionbarClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Unlike onBackPressed, closing also clears FrontEngine.isPaused before
					// returning to MainActivity.
					FrontEngine.isPaused = false;
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
					FrontEngine.feedsFragmentName = "ObservationFragment";
					Intent intent = new Intent(SelectClientActivity.this,
							MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_top,
							R.anim.slide_out_bottom);
				}
			});
			memberList = (ListView) findViewById(R.id.select_team_members_listview);
			memberList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			spinner = (ImageView) findViewById(R.id.spinner);
			searchIcon = (ImageView) findViewById(R.id.select_team_members_search_icon);
			searchInput = (EditText) findViewById(R.id.select_team_members_search);
			searchInput.setHint("Search client by name");
			searchLayout = (LinearLayout) findViewById(R.id.select_team_members_search_ll);
			searchLayout.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getAlternateBackgroundColor());
			footerLayout = (RelativeLayout) findViewById(R.id.select_team_members_footer_rl);
			separator1 = findViewById(R.id.select_team_members_bar_1);
			separator2 = findViewById(R.id.select_team_members_bar_2);
			separator4 = findViewById(R.id.select_team_members_bar_4);
			separator3 = findViewById(R.id.select_team_members_bar_3);
			spinner.setColorFilter(FrontEngine.getInstance().getSession()
					.getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
			memberLayout = (RelativeLayout) findViewById(R.id.select_team_members_rl);
			memberListBar = findViewById(R.id.select_member_list_bar);
			GradientDrawable gd = new GradientDrawable();
			gd.setColor(FrontEngine.getInstance().getSession()
					.getMainBackgroundColor());
			gd.setCornerRadii(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 });
			gd.setStroke(2, FrontEngine.getInstance().getSession()
					.getSeparatorColor());
			searchInput.setTypeface(lightFont);
			searchInput.setTextColor(FrontEngine.getInstance().getSession()
					.getMainTextColor());
			searchInput.setHintTextColor(FrontEngine.getInstance().getSession()
					.getSecondaryTextColor());
			separator1.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			separator2.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			separator4.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			separator3.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			memberListBar.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			footerLayout.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getAlternateBackgroundColor());
			memberLayout.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getMainBackgroundColor());
			// The member and footer sections stay hidden on this screen; only the search box and
			// the list are used.
			memberLayout.setVisibility(View.GONE);
			footerLayout.setVisibility(View.GONE);
			footerLayout.setVisibility(View.GONE);
			int color = FrontEngine.getInstance().getSession()
					.getSecondaryTextColor();
			searchIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
			// With initialOffset 0 this requests apiBaseUrl +
			// "observation/client/list?pagination=0".
			String url = FrontEngine.apiBaseUrl + "observation/client/list"
					+ "?pagination=" + initialOffset;
			// THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks instead of
			// on the default serial executor.
			new ClientListTask().executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url });
			searchInput.addTextChangedListener(new TextWatcher() {
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					// Typing before the list has loaded does nothing; once loaded, only the
					// displayed adapter is filtered, and sourceAdapter keeps the full list for
					// index lookups.
					if (clients != null) {
						if (clients.getItems().size() > 0 && adapter != null) {
							adapter.getFilter().filter(s);
						}
					}
				}

				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				public void afterTextChanged(Editable s) {
				}
			});
		}
	}

	/**
	 * Loads the client list off the main thread. Status values are "success", "errorNoData" (also
	 * when the JSON could not be parsed) and "error", or "" when the activity was destroyed.
	 */
	private class ClientListTask extends AsyncTask {
		JSONObject jsonObject, error;
		JSONArray jsonArray, msgArray;
		String status = "", result = "";

		/**
		 * Runs on the background thread through doInBackground; arg0[0] is the list URL. It sets
		 * clients and returns one of the status strings handled by showClients.
		 */
		protected String fetchClients(String... arg0) {
			// A cached client list is used instead of a network request
			if (clientsFile.exists()) {
				// Setting "errorConnection" sends a cached run down the same branch as a failed
				// network call, so both read the cache file.
				result = "errorConnection";
			} else {
				result = FrontEngine.getInstance().getText(
						arg0[0],
						new String[] { "Content-Type", "application/json",
								"Authorization", FrontEngine.authorization },
						appContext);
			}
			if (result.equals("errorConnection")) {
				if (clientsFile.exists()) {
					try {
						// The cache holds the Gson JSON text of a LeaveList. If reading or parsing
						// fails, the exception is only logged and clients keeps its earlier value,
						// which is null on a first load, so the status becomes "errorNoData".
						String response = (String) ObjectFiles
								.readObjectFromFile(clientsFile);
						Gson mapper = new Gson();
						clients = mapper.fromJson(response, LeaveList.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (clients != null && clients.getItems().size() > 0) {
						// Sorting with WorkspaceByNameComparator gives cached and fresh lists the
						// same order.
						Collections.sort(clients.getItems(),
								new WorkspaceByNameComparator());
						status = "success";
					} else {
						status = "errorNoData";
					}
				} else {
					status = "errorNoData";
				}
			} else {
				try {
					jsonObject = new JSONObject(result);
					if (jsonObject.has("error") == false) {
						// A response without an "error" key must carry a "data" array; if it does
						// not, getJSONArray throws and the catch below reports "errorNoData".
						jsonArray = jsonObject.getJSONArray("data");
						if (jsonArray.length() > 0) {
							clients = new LeaveList(jsonArray);
							// The old cache is deleted and then rewritten from the new list.
							// Reading it back replaces clients with the Gson form, the same as the
							// cached path. If the write fails, the file is gone, the read-back is
							// skipped and the JSON-built list is kept.
							if (clientsFile.exists()) {
								clientsFile.delete();
							}
							try {
								Gson mapper = new Gson();
								String content = mapper.toJson(clients);
								ObjectFiles.writeStringToFile(content,
										clientsFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							if (clientsFile.exists()) {
								try {
									String response = (String) ObjectFiles
											.readObjectFromFile(clientsFile);
									Gson mapper = new Gson();
									clients = mapper.fromJson(response, LeaveList.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// Prefetches each client image that is not on disk yet, named by the
							// URL's last segment, for example ".../img/a.png" becomes "a.png" in
							// the media directory.
							for (Workspace workspace : clients.getItems()) {
								if (workspace.getImageUrl() != null
										&& !workspace.getImageUrl().equals("")) {
									String[] array = workspace.getImageUrl()
											.split("/");
									File file = new File(
											FrontEngine.mediaDirectory, array[(array.length - 1)]
													.toString());
									if (!file.exists()) {
										FrontEngine.getInstance().downloadFile(
												workspace.getImageUrl());
									}
								}
							}
							Collections.sort(clients.getItems(),
									new WorkspaceByNameComparator());
							status = "success";
						} else {
							// An empty data array also removes the cache, so the next load asks
							// the network again instead of showing an old list.
							if (clientsFile.exists()) {
								clientsFile.delete();
							}
							status = "errorNoData";
						}
					} else {
						// The messages array is kept in a field because showClients, on the main
						// thread, shows its first entry for the "error" status.
						error = jsonObject.getJSONObject("error");
						msgArray = error.getJSONArray("messages");
						status = "error";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A reply that is not valid JSON or lacks the expected keys is shown as an
					// empty list rather than an alert.
					status = "errorNoData";
				}
			}
			if (destroyed == false) {
				return status;
			} else {
				return "";
			}
		}

		/**
		 * Runs on the main thread through onPostExecute. For "" (destroyed), nothing matches
		 * below, so no view is touched.
		 */
		protected void showClients(String result) {
			super.onPostExecute(result);
			// Loading stays visible for "", which means a destroyed activity.
			if(result.equals("") == false) {
				hideLoading();			
			}
			if (result.equals("success")) {
				// Stops the spinner only if its animation is still running; hideLoading has
				// normally done this already.
				if (rotateAnimation.hasEnded() == false) {
					spinner.clearAnimation();
					spinner.setVisibility(View.GONE);
				}
				noRecordsText.setVisibility(View.GONE);
				memberList.setVisibility(View.VISIBLE);
				// Two adapters share clients.getItems(). The filtered one is displayed, and the
				// unfiltered one maps a row back to its list index.
				adapter = new MemberListAdapter4(SelectClientActivity.this,
						clients.getItems(), false);
				sourceAdapter = new MemberListAdapter4(
						SelectClientActivity.this, clients.getItems(), false);
				adapter.notifyDataSetChanged();
				memberList.setAdapter(adapter);
				memberList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// A filtered row position is not the list index. For example, if the
						// filter leaves one row at position 0 and that client sits at index 3 in
						// the full list, sourcePosition is 3.
						int sourcePosition = sourceAdapter.indexOfMember(adapter
								.getMember(position));
						Workspace workspace = clients.getItems().get(
								sourcePosition);
						// For a client with id 42 this builds apiBaseUrl +
						// "observations/details?id=42&type=Client".
						String url = FrontEngine.apiBaseUrl
								+ "observations/details" + "?id="
								+ workspace.getId() + "&type=Client";
						new ClientDetailsTask().executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, new String[] { url });
					}
				});
			} else if (result.equals("errorConnection")) {
				noRecordsText.setVisibility(View.GONE);
				memberList.setVisibility(View.VISIBLE);
			} else if (result.equals("errorNoData")) {
				memberList.setVisibility(View.GONE);
				noRecordsText.setVisibility(View.VISIBLE);
				noRecordsText.setText("Nothing here.");
			} else if (result.equals("error")) {
				try {
					// Shows the first server message saved by fetchClients; a JSONException here
					// is only logged, so no dialog appears.
					FrontEngine
							.getInstance()
							.showAlertDialog(
									SelectClientActivity.this,
									"Alert",
									msgArray.get(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchClients((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showClients((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}
	}

	/**
	 * Loads one client's observation details after a row tap, stores them on FrontEngine,
	 * prefetches the related pictures and opens ObservationPostActivity on success; a modal
	 * progress indicator covers the whole run.
	 */
	private class ClientDetailsTask extends AsyncTask {
		JSONObject jsonObject, dataObject, error;
		JSONArray msgArray;
		String result = "", status = "";
		EmployeeReview user;

		/**
		 * Status stays "" when the reply is not valid JSON or lacks the expected keys; showResult
		 * then only dismisses the progress indicator and shows nothing else.
		 */
		protected String fetchDetails(String... arg0) {
			result = FrontEngine.getInstance().getText(
					arg0[0],
					new String[] { "Content-Type", "application/json",
							"Authorization", FrontEngine.authorization },
					appContext);
			if (result.equals("errorConnection")) {
				status = "errorConnection";
			} else {
				try {
					jsonObject = new JSONObject(result);
					if (jsonObject.has("error") == false) {
						dataObject = jsonObject.getJSONObject("data");
						if (dataObject.length() > 0) {
							user = new EmployeeReview(dataObject);
							// The observation is stored on the FrontEngine singleton before status
							// becomes "success", so it is already set when showResult starts the
							// next screen.
							FrontEngine.getInstance().setObservation(user);
							if (user != null) {
								// Pictures for the reviewed employee and for the reviewed team are
								// prefetched the same way, by the last URL segment, when that file
								// is not in the media directory yet.
								if (user.getReviewed().getToEmployee() != null) {
									String url = user.getReviewed().getToEmployee().getPictureUrl();
									if (url.equals("") == false) {
										String[] strArray = url.split("/");
										File f1 = new File(
												FrontEngine.mediaDirectory,
												strArray[strArray.length - 1]
														.toString());
										if (f1.exists() == false) {
											FrontEngine.getInstance()
													.downloadFile(url);
										}
									}
								}
								if (user.getReviewed().getToTeam() != null) {
									String url = user.getReviewed().getToTeam().getImageUrl();
									if (url.equals("") == false) {
										String[] strArray = url.split("/");
										File f1 = new File(
												FrontEngine.mediaDirectory,
												strArray[strArray.length - 1]
														.toString());
										if (f1.exists() == false) {
											FrontEngine.getInstance()
													.downloadFile(url);
										}
									}
								}
							}
							status = "success";
						} else {
							status = "errorNoData";
						}
					} else {
						error = jsonObject.getJSONObject("error");
						msgArray = error.getJSONArray("messages");
						status = "error";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return status;
		}

		protected void showResult(String result) {
			super.onPostExecute(result);
			// Dismissed first on every status, including "", so the progress indicator shown in
			// onPreExecute never stays on screen.
			utils.showProgress("dismiss", SelectClientActivity.this);
			if (result.equals("success")) {
				Intent intent = new Intent(SelectClientActivity.this,
						ObservationPostActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The "type" extra "main" is passed with the intent to ObservationPostActivity.
				intent.putExtra("type", "main");
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right,
						R.anim.slide_out_left);
			} else if (result.equals("errorConnection")) {
				// The network failure alert uses the app's string resource rather than a server
				// message.
				FrontEngine
						.getInstance()
						.showAlertDialog(
								SelectClientActivity.this,
								"Alert",
								getString(R.string.alert_network_conn)
										.toString());
			} else if (result.equals("errorNoData")) {
				FrontEngine.getInstance().showAlertDialog(
						SelectClientActivity.this, "Alert",
						"No record found".toString());
			} else if (result.equals("error")) {
				try {
					FrontEngine
							.getInstance()
							.showAlertDialog(
									SelectClientActivity.this,
									"Alert",
									msgArray.get(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchDetails((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Paired with the "dismiss" call in showResult.
			utils.showProgress("show", SelectClientActivity.this);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}
}
