/*
 * Shows the request types the user can choose from, under a custom action bar styled with the
 * session colours. onCreate builds the views, then starts LoadRequestTypesTask with the
 * request-type list URL. The task shows the loading row and, in the background, either reads the
 * list from a serialized cache file or fetches it and caches it. On the UI thread it then hands
 * the items to a RequestSelectAdapter. The back key and the cross button both clear the shared
 * filter and return to MainActivity on its requests fragment.
 */
package com.app.inboxhr;

import app.serial.ObjectFiles;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.RequestSelectAdapter;
import com.app.inboxhr.model.LeaveType;
import com.app.inboxhr.model.TaskList;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectRequestActivity extends NotificationActivity {

	RelativeLayout toolbar;
	TextView actionbarTitle;
	ImageView actionbarUserImage, actionbarIcon;
	ImageButton actionbarCross;

	ListView requestListView;
	ImageView spinner;
	TextView noMoreRecords;

	/**
	 * Cache file in app-private storage holding the list as Gson JSON. Once it exists it is always
	 * read in place of the network, and it is written only when a fetch returns a non-empty data
	 * array.
	 */
	File requestTypeCache;
	RequestSelectAdapter requestAdapter;

	Timer timer;

	boolean paused, loading, connected, refreshing, selecting = false;
	boolean resumed = false;
	boolean destroyed = false;

	/**
	 * Reuses the no-records text as a loading label and spins the spinner image. hideLoading
	 * undoes both, and the task calls the pair around its work.
	 */
	public void showLoading() {

		noMoreRecords.setText("Loading...");
		noMoreRecords.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.VISIBLE);
		spinner.startAnimation(rotateAnimation);
	}

	public void hideLoading() {

		noMoreRecords.setVisibility(View.GONE);
		spinner.clearAnimation();
		spinner.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {

		InputMethodManager imm = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard using the list's window token, so requestListView must already be
		// bound, which onCreate does before any user input.
		imm.hideSoftInputFromWindow(requestListView.getWindowToken(), 0);

		// Resetting the filter and naming RequestsFragment tells MainActivity which feed to show.
		// CLEAR_TOP brings an existing MainActivity forward and drops this screen, so
		// super.onBackPressed is not called.
		FrontEngine.selectedFilter = "";
		FrontEngine.feedsFragmentName = "RequestsFragment";
		Intent intent = new Intent(SelectRequestActivity.this,
				MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_requests);
		appContext = this;

		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setElevation(0);

		View abView = getLayoutInflater().inflate(R.layout.actionbar, null);
		getSupportActionBar().setCustomView(abView);

		// The inflated custom view is hosted by the support Toolbar; zeroing its insets lets the
		// custom bar span the full width.
		Toolbar parent = (Toolbar) abView.getParent();
		parent.setContentInsetsAbsolute(0, 0);

		toolbar = (RelativeLayout) findViewById(R.id.toolbar);
		actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
		actionbarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
		actionbarIcon = (ImageView) findViewById(R.id.actionbar_icon);
		actionbarCross = (ImageButton) findViewById(R.id.actionbar_cross);

		actionbarTitle.setTypeface(lightFont);
		actionbarTitle.setText("Select Request Type");
		actionbarTitle.setTextColor(FrontEngine.getInstance().getSession()
				.getTextInverseColor());

		toolbar.setBackgroundResource(R.mipmap.header);

		// Takes the text after the last slash of the session icon URL as the file name. An empty
		// name goes straight to the tinted default icon.
		String iconFileName = utils.getLastSplitPart(
				FrontEngine.getInstance().getSession().getIconUrl(), "/");

		if (!iconFileName.equals("")) {

			File iconFile = new File(FrontEngine.mediaDirectory, iconFileName);
			File localCachedFile = new File(getFilesDir(), iconFileName);

			// Looks in the shared media directory first, then the app's files directory. With
			// neither file present, the bundled icon is shown tinted with the separator colour.
			if (iconFile.exists()) {
				Picasso.with(this)
						.load(iconFile)
						.placeholder(R.mipmap.nav_company_icon)
						.error(R.mipmap.nav_company_icon).into(actionbarIcon);
			} else if (localCachedFile.exists()) {
				Picasso.with(this)
						.load(localCachedFile)
						.placeholder(R.mipmap.nav_company_icon)
						.error(R.mipmap.nav_company_icon).into(actionbarIcon);
			} else {
				actionbarIcon.setColorFilter(FrontEngine.getInstance()
						.getSession().getSeparatorColor(),
						PorterDuff.Mode.SRC_ATOP);
				actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
			}

		} else {
			actionbarIcon.setColorFilter(FrontEngine.getInstance().getSession()
					.getSeparatorColor(), PorterDuff.Mode.SRC_ATOP);
			actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
		}

		// Same exit path as onBackPressed, so a change to one should be made to the other.
		actionbarCross.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				InputMethodManager imm = (InputMethodManager) getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(requestListView.getWindowToken(), 0);

				FrontEngine.selectedFilter = "";
				FrontEngine.feedsFragmentName = "RequestsFragment";
				Intent intent = new Intent(SelectRequestActivity.this,
						MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_top,
						R.anim.slide_out_bottom);
			}
		});

		timer = new Timer();

		requestTypeCache = new File(getFilesDir(), "requeststype.ser");

		requestListView = (ListView) findViewById(R.id.select_request_listview);
		noMoreRecords = (TextView) findViewById(R.id.no_more_records);
		noMoreRecords.setTypeface(lightFont);
		noMoreRecords.setTextColor(FrontEngine.getInstance().getSession()
				.getSecondaryTextColor());
		spinner = (ImageView) findViewById(R.id.spinner);
		spinner.setColorFilter(FrontEngine.getInstance().getSession()
				.getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);

		// The task reads only params[0], so this single URL is the one fetched when no cache file
		// exists.
		String url = FrontEngine.apiBaseUrl + "request/type/list?pagination=0";

		new LoadRequestTypesTask().execute(url);
	}

	@Override
	protected void onPause() {

		super.onPause();
		paused = true;
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onDestroy() {

		// Stops the timer's thread before the activity is torn down.
		timer.cancel();
		super.onDestroy();
	}

	/**
	 * Loads the request types off the UI thread and reports success, errorNoData or error to
	 * onPostExecute. A JSONException leaves result empty, so no branch there matches and no
	 * adapter is set.
	 */
	private class LoadRequestTypesTask extends AsyncTask<String, String, String> {

		String result = "";

		JSONObject response, errorObject;
		JSONArray dataArray, errorMessages;

		TaskList requestTypeList;

		String responseBody = "";

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			showLoading();
		}

		@Override
		protected String doInBackground(String... params) {

			// A cached list, when present, is used instead of the network
			if (requestTypeCache.exists()) {
				// Reusing the errorConnection value sends the cache case into the same branch as a
				// failed network call.
				responseBody = "errorConnection";
			} else {
				String[] headers = { "Content-Type", "application/json",
						"Authorization", FrontEngine.authorization };

				responseBody = FrontEngine.getInstance().getText(params[0],
						headers, appContext);
			}

			if (responseBody.equals("errorConnection")) {

				if (requestTypeCache.exists()) {

					try {
						String contents = (String) ObjectFiles
								.readObjectFromFile(requestTypeCache);

						requestTypeList = new Gson().fromJson(
								contents, TaskList.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// A read or parse failure leaves requestTypeList null, which becomes
					// errorNoData.
					result = requestTypeList != null ? "success" : "errorNoData";
				} else {
					result = "errorNoData";
				}

			} else {

				try {
					response = new JSONObject(responseBody);

					if (!response.has("error")) {

						dataArray = response.getJSONArray("data");

						if (dataArray.length() > 0) {

							// Only a non-empty data array builds the list and writes the cache; an
							// empty array returns errorNoData and writes nothing.
							requestTypeList = new TaskList(dataArray);

							if (requestTypeCache.exists()) {
								requestTypeCache.delete();
							}

							try {

								ObjectFiles.writeStringToFile(
										new Gson()
												.toJson(requestTypeList),
										requestTypeCache);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Reads the list back from the file just written, so the screen shows
							// the same Gson form that later cache loads will give. If the write or
							// the read fails, the list parsed from the response is kept.
							if (requestTypeCache.exists()) {

								try {
									String contents = (String) ObjectFiles
											.readObjectFromFile(requestTypeCache);

									requestTypeList = new Gson()
											.fromJson(contents, TaskList.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							if (requestTypeList.getItems() != null
									&& requestTypeList.getItems().size() > 0) {

								// Prefetches each type's image into the media directory, keyed by
								// the last path segment. For example, an image URL ending in
								// icons/sick.png checks for sick.png, and a download starts only
								// if that file is absent.
								for (LeaveType requestType : requestTypeList
										.getItems()) {

									if (!requestType.getImageUrl().equals("")) {

										String[] splitImageUrl = requestType
												.getImageUrl().split("/");

										File imageFile = new File(
												FrontEngine.mediaDirectory,
												splitImageUrl[splitImageUrl.length - 1]
														.toString());

										if (!imageFile.exists()) {

											FrontEngine
													.getInstance()
													.downloadFile(
															requestType
																	.getImageUrl());
										}
									}
								}
							}

							result = "success";
						} else {
							result = "errorNoData";
						}

					} else {

						// Only the messages array is kept. onPostExecute shows its first entry,
						// and an empty array ends in a caught JSONException with no dialog.
						errorObject = response.getJSONObject("error");
						errorMessages = errorObject.getJSONArray("messages");

						result = "error";
					}

				} catch (JSONException e) {

					e.printStackTrace();
				}
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);

			hideLoading();

			if (result.equals("success")) {

				// A fresh adapter is built from requestTypeList.getItems() on every successful
				// load.
				requestAdapter = new RequestSelectAdapter(
						SelectRequestActivity.this, requestTypeList.getItems());
				requestAdapter.notifyDataSetChanged();
				requestListView.setAdapter(requestAdapter);

			} else if (result.equals("errorConnection")) {

				requestListView.setVisibility(View.VISIBLE);
			} else if (result.equals("errorNoData")) {

			} else if (result.equals("error")) {

				try {
					FrontEngine
							.getInstance()
							.showAlertDialog(SelectRequestActivity.this,
									"Alert", errorMessages.get(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
