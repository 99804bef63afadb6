/*
 * Shows a tree of handbook documents and opens the one the user picks. HandbookListTask loads the
 * list from the server or from a cached file, and showRootItems displays the top level. Tapping a
 * folder calls showFolderItems. Each level is pushed onto FrontEngine.articleGroups, with a
 * matching entry in FrontEngine.pendingIds. The header tap, or a back press, pops one level off
 * that stack. A tapped document opens in MuPDFActivity straight from FrontEngine.mediaDirectory
 * when the file is already there; otherwise DocumentOpenTask downloads it first.
 */
package com.app.inboxhr;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.artifex.mupdflib.MuPDFActivity;
import com.app.inboxhr.adapter.DirectoryAdapter;
import com.app.inboxhr.model.DateKeyedList;
import com.app.inboxhr.model.Resource;
import app.serial.ObjectFiles;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the activity's back-press listener in onCreateView, so back presses walk up
 * the folder stack before leaving the screen.
 */
public class HandbooksFragment extends BaseFragment implements
		MainActivity.BackPressListener {
	View rootView;
	LinearLayout animationLayout;
	ListView handbookListView;
	Calendar calendar;
	RelativeLayout headerLayout;
	/**
	 * Cache of the last non-empty server list, stored as Gson JSON under the app's internal files
	 * directory; HandbookListTask reads, replaces and deletes it.
	 */
	File handbooksFile;
	/**
	 * Both adapters are built over the same item list. listAdapter resolves indexes into
	 * FrontEngine.articles, while filterAdapter is the one attached to the ListView and filtered
	 * by the search field.
	 */
	DirectoryAdapter listAdapter;
	DirectoryAdapter filterAdapter;
	TextView headingView;
	ImageView backArrow;
	EditText searchField;
	ImageView searchIcon;
	LinearLayout searchLayout;
	Animation previousAnimation;
	Animation forwardAnimation;
	View paginationFooter;
	ImageView loadingSpinner;
	TextView emptyMessage;
	/**
	 * While true, HandbookListTask neither shows nor hides the loading views; a successful load
	 * sets it back to false.
	 */
	boolean refreshPending = false;
	/**
	 * When true, the next HandbookListTask fetches from the server whatever the cache age is, and
	 * clears the flag before fetching.
	 */
	boolean forceRefresh = false;
	/**
	 * Set in onDestroy and checked by both tasks, so their results are dropped once the fragment
	 * is gone.
	 */
	boolean destroyed = false;
	public HandbooksFragment() {
		paginationFooter = null;
	}

	/**
	 * Returns Android/data/<package>/files on external storage when the medium is mounted and that
	 * directory can be made; otherwise it falls back to the internal files directory, so the
	 * result is not null.
	 */
	public static File getStorageDirectory(Context context) {
		File appFilesDir = null;

		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			appFilesDir = createExternalFilesDir(context); 
		}

		if (appFilesDir == null) {
			appFilesDir = context.getFilesDir(); 
		}

		return appFilesDir;
	}

	/**
	 * Builds the app-specific external path by hand from the external storage root and returns
	 * null when it cannot be created, which the caller treats as "use internal storage".
	 */
	private static File createExternalFilesDir(Context context) {
		File dataDir = new File(Environment.getExternalStorageDirectory(),
				"Android");
		dataDir = new File(dataDir, "data");
		File appFilesDir = new File(dataDir, context.getPackageName());
		appFilesDir = new File(appFilesDir, "files");

		// Creation steps run only when the directory is missing; an existing directory is returned
		// as it is, even without a .nomedia file.
		if (!appFilesDir.exists()) {
			boolean result = appFilesDir.mkdirs();

			if (!result) {
				return null;
			}

			try {
				// A .nomedia file tells the media scanner to skip this directory; failing to
				// create it counts as failure for the whole directory.
				new File(appFilesDir, ".nomedia").createNewFile();
			} catch (IOException e) {
				return null;
			}
		}

		return appFilesDir;
	}

	/**
	 * Shown only by HandbookListTask.onPreExecute; hideLoading undoes each of these steps.
	 */
	public void showLoading() {
		emptyMessage.setText("Loading...");
		emptyMessage.setVisibility(View.VISIBLE);
		loadingSpinner.setVisibility(View.VISIBLE);
		loadingSpinner.startAnimation(spinnerAnimation);
	}

	/**
	 * Keeps only items whose parent id is 0, i.e. the top level. It creates fresh adapters over
	 * them and starts a new navigation stack. pendingIds gets 0, the index of this root group in
	 * articleGroups.
	 */
	public void showRootItems(ArrayList<Resource> rootItems) {
		ArrayList<Resource> planHandbookItems = new ArrayList<Resource>();

		for (int i = 0; i < rootItems.size(); i++) {
			if (rootItems.get(i).getParentId() == 0) {
				planHandbookItems.add(rootItems.get(i));
			}
		}

		// Collections.sort is stable, so the second sort decides the final order, and items it
		// ranks equal keep the order the first sort gave them.
		Collections.sort(planHandbookItems, new AscendingResourceComparator());
		Collections.sort(planHandbookItems, new DescendingResourceComparator());

		handbookListView.setVisibility(View.VISIBLE);

		listAdapter = new DirectoryAdapter(getActivity(), planHandbookItems,
				getFragmentManager());
		filterAdapter = new DirectoryAdapter(getActivity(), planHandbookItems,
				getFragmentManager());
		filterAdapter.notifyDataSetChanged();

		// Pushes the root list as the first navigation level; the header tap later reads back from
		// articleGroups by the indexes stored in pendingIds.
		FrontEngine.articles = planHandbookItems;
		FrontEngine.articleGroups
				.add(FrontEngine.articles);
		FrontEngine.pendingIds.add(0);

	}

	/**
	 * Pushes the children of parentId as a new level. Its pendingIds entry is the previous top
	 * entry plus one, so the entries stay 0, 1, 2… and match positions in articleGroups. Example:
	 * at root the stacks are [0] and [root]; opening folder A makes them [0, 1] and [root, A].
	 */
	public void showFolderItems(ArrayList<Resource> allItems, int parentId) {
		int pendingIdsIndex = FrontEngine.pendingIds.get(FrontEngine.pendingIds.size() - 1) + 1;

		ArrayList<Resource> planHandbookItems = new ArrayList<Resource>();

		for (int i = 0; i < allItems.size(); i++) {
			if (allItems.get(i).getParentId() == parentId) {
				planHandbookItems.add(allItems.get(i));
			}
		}

		// Same two-pass stable sort as the root level.
		Collections.sort(planHandbookItems, new AscendingResourceComparator());
		Collections.sort(planHandbookItems, new DescendingResourceComparator());

		FrontEngine.articles = planHandbookItems;
		FrontEngine.articleGroups
				.add(FrontEngine.articles);
		FrontEngine.pendingIds.add(pendingIdsIndex);

		// Reuses the adapters made by showRootItems, so a successful root load must have happened
		// first.
		listAdapter.setItems(FrontEngine.articles);
		listAdapter.notifyDataSetChanged();
		filterAdapter.setItems(FrontEngine.articles);
		filterAdapter.notifyDataSetChanged();

	}

	public void hideLoading() {
		emptyMessage.setVisibility(View.GONE);
		loadingSpinner.clearAnimation();
		loadingSpinner.setVisibility(View.INVISIBLE);
	}

	/**
	 * With more than one level on the stack, back acts like a header tap and goes up one folder;
	 * at the root it replaces this fragment with ActivityFeedsFragment.
	 */
	@Override
	public void onBackPressedAction() {
		if (FrontEngine.articleGroups.size() > 1) {
			headerLayout.performClick();
		} else {
			FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
			getFragmentManager()
					.beginTransaction()
					.replace(R.id.main_fragment, new ActivityFeedsFragment(),
							"fragment")
					.setTransitionStyle(4099)
					.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		((MainActivity) getActivity()).setOnBackPressedListener(this);
		FrontEngine.feedsFragmentName = "HandBooksFragment";
		rootView = inflater.inflate(R.layout.handbooks_fragment, container,
				false);
		context = getActivity();
		((MainActivity) getActivity()).setToolbarTitle("Documents");
		// Always read from internal storage, unlike the document files, which live in
		// FrontEngine.mediaDirectory.
		handbooksFile = new File(getActivity().getFilesDir(),
				"handbooks.ser");
		// Runs before HandbookListTask starts, so showRootItems pushes the root level onto
		// whatever state resetLists leaves.
		FrontEngine.getInstance().resetLists();

		handbookListView = (ListView) rootView
				.findViewById(R.id.handbook_listview);
		animationLayout = (LinearLayout) rootView
				.findViewById(R.id.animation_ll);
		paginationFooter = inflater.inflate(R.layout.pagination_footer,
				handbookListView, false);

		headerLayout = (RelativeLayout) rootView
				.findViewById(R.id.header_handbooks);
		headingView = (TextView) rootView.findViewById(R.id.header_heading);
		backArrow = (ImageView) rootView.findViewById(R.id.header_left_arrow);
		emptyMessage = (TextView) rootView.findViewById(R.id.no_more_records);

		loadingSpinner = (ImageView) rootView.findViewById(R.id.spinner);
		loadingSpinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(),
				PorterDuff.Mode.SRC_ATOP);

		searchIcon = (ImageView) rootView
				.findViewById(R.id.select_team_members_search_icon);
		searchField = (EditText) rootView
				.findViewById(R.id.select_team_members_search);
		searchField.setEnabled(true);
		searchLayout = (LinearLayout) rootView
				.findViewById(R.id.select_team_members_search_ll);

		getActivity().getResources();

		int arrowColor = FrontEngine.getInstance().getSession().getSecondaryTextColor();
		backArrow.setColorFilter(arrowColor, PorterDuff.Mode.SRC_IN);

		int searchIconColor = FrontEngine.getInstance().getSession().getSecondaryColor();
		searchIcon.setColorFilter(searchIconColor, PorterDuff.Mode.SRC_IN);
		searchField.setTypeface(typefaceLight);
		searchField.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
		searchField.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		searchLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
		emptyMessage.setTypeface(typefaceLight);
		emptyMessage.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

		headingView.setTypeface(typefaceBold);
		headingView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

		rootView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

		// Every creation of the view starts a load; HandbookListTask decides whether to hit the
		// network or use the cached file.
		String handbooksUrl = FrontEngine.apiBaseUrl + "handbook/list?pagination=0";
		new HandbookListTask().execute(handbooksUrl);

		searchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// filterAdapter stays null until a load succeeds, and an empty level is not
				// filtered.
				if (FrontEngine.articles.size() > 0) {
					if (filterAdapter != null) {
						filterAdapter.getFilter().filter(s);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Navigates one folder level up
		headerLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The slide animation is attached to the layout before the lists change, so the
				// new contents appear under it.
				previousAnimation = AnimationUtils.loadAnimation(
						getActivity(), R.anim.previous_animation);
				animationLayout.setAnimation(previousAnimation);
				// The second-to-last pendingIds entry is the index of the parent level. Example:
				// stacks [0, 1, 2] and [root, A, B] give index 1, so A is shown, and both stacks
				// shrink to [0, 1] and [root, A]. This needs at least two entries, which holds
				// while the header is visible and when onBackPressedAction calls it.
				int lastIndexIdx = FrontEngine.pendingIds.get(FrontEngine.pendingIds.size() - 2);
				FrontEngine.articles = FrontEngine.articleGroups
						.get(lastIndexIdx);
				FrontEngine.pendingIds.remove(FrontEngine.pendingIds.size() - 1);
				FrontEngine.articleGroups
						.remove(FrontEngine.articleGroups.size() - 1);
				// While still inside a folder, the heading is the parent name taken from the first
				// item of the level now on top; back at the root, the header is hidden.
				if (FrontEngine.articleGroups.size() > 1) {

					int headerText = FrontEngine.articleGroups.size() - 1;

					String headingText = FrontEngine.articleGroups
							.get(headerText).get(0).getParentName();
					headingView.setText(headingText);

					headerLayout.setVisibility(View.VISIBLE);
				} else {
					headerLayout.setVisibility(View.GONE);
				}

				// Both adapters must be switched, or row positions in the filtered view would no
				// longer match indexes in FrontEngine.articles.
				listAdapter.setItems(FrontEngine.articles);
				listAdapter.notifyDataSetChanged();
				filterAdapter.setItems(FrontEngine.articles);
				filterAdapter.notifyDataSetChanged();

				previousAnimation
						.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								// Clearing the animation and dropping the reference lets the next
								// tap load a fresh animation.
								animationLayout.clearAnimation();
								previousAnimation = null;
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

		return rootView;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is made visible on every resume, because the document tasks hide it while
		// loading, and the screen is reported to the analytics tracker.
		handbookListView.setVisibility(View.VISIBLE);
		Tracker mTracker = FrontEngine.getInstance().getDefaultTracker();
		mTracker.setScreenName("Documents");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Downloads a document not yet in FrontEngine.mediaDirectory, then opens it. execute takes the
	 * document path first and its display name second.
	 */
	private class DocumentOpenTask extends AsyncTask<String, Void, String[]> {

		protected String[] downloadDocument(String... urls) {

			// Runs on the background thread. The download result is not returned; openDocument
			// checks for the file on disk instead.
			FrontEngine.getInstance().downloadFile(urls[0]);

			// Passes the path and name through to onPostExecute unchanged.
			return new String[] {urls[0],urls[1]};
		}

		protected void openDocument(String[] docArray) {
			String[] urls = new String[] {docArray[0]};
			// The local file name is the last "/" segment of the path; for example,
			// "files/hr/policy.pdf" maps to "policy.pdf" in FrontEngine.mediaDirectory.
			String[] referenceArr = urls[0].split("/");
			String reference = referenceArr[referenceArr.length - 1].toString();
			File getFile = new File(FrontEngine.mediaDirectory, reference);

			// Whether the download worked is judged only by whether the file now exists under that
			// name.
			if (getFile.exists()) {
				Tracker mTracker = FrontEngine.getInstance().getDefaultTracker();
				mTracker.setScreenName("Document Preview");
				mTracker.send(new HitBuilders.ScreenViewBuilder().build());
				String companyIcon = utils.getLastSplitPart(FrontEngine
						.getInstance().getSession().getIconUrl(), "/");
				// The viewer receives the plain absolute file path as its data Uri; the other
				// extras set the viewer's options and pass the session colours and the last
				// segment of the company icon URL.
				final Uri path = Uri.parse(getFile.getAbsolutePath());
				Intent intent = new Intent(getActivity(),
						MuPDFActivity.class);
				intent.setAction(Intent.ACTION_VIEW);
				intent.setData(path);
				intent.putExtra("password", "encrypted PDF password");
				intent.putExtra("linkhighlight", true);
				intent.putExtra("idleenabled", false);
				intent.putExtra("horizontalscrolling", false);
				intent.putExtra("docname",docArray[1]);
				intent.putExtra("inverseColor",FrontEngine.getInstance()
						.getSession().getTextInverseColor());
				intent.putExtra("primaryColor",FrontEngine.getInstance()
						.getSession().getPrimaryColor());
				intent.putExtra("companyicon",companyIcon);
				startActivity(intent);
				hideLoading();
				getActivity()
						.overridePendingTransition(R.anim.slide_in_right,
								R.anim.slide_out_left);

			} else {
				// With no file, the loading state is undone, the list comes back and a network
				// alert is shown.
				hideLoading();
				loadingSpinner.setVisibility(View.INVISIBLE);
				emptyMessage.setVisibility(View.GONE);
				handbookListView.setVisibility(View.VISIBLE);
				FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert",
						getResources().getString(R.string.alert_network_conn));
			}

		}

		@Override
		protected String[] doInBackground(String... urls) {
			return downloadDocument(urls);
		}

		@Override
		protected void onPostExecute(String[] result) {
			// After onDestroy there is no activity to open the document in.
			if (!destroyed)
				openDocument(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Replaces the list with the loading message and spinner while the download runs.
			emptyMessage.setText("Loading...");
			emptyMessage.setVisibility(View.VISIBLE);
			loadingSpinner.setVisibility(View.VISIBLE);
			loadingSpinner.startAnimation(spinnerAnimation);
			handbookListView.setVisibility(View.GONE);
		}
	}

	/**
	 * Loads the handbook list from the server or from the cached file, then shows the root level
	 * and wires item clicks. doInBackground returns "" when the fragment was destroyed, and
	 * onPostExecute then leaves every view alone.
	 */
	private class HandbookListTask extends
			AsyncTask<String, String, String> {

		JSONArray errorMessages;
		JSONObject responseJson;
		DateKeyedList handbookList;
		String result = "";
		String responseString = "";
		JSONObject errorJson;
		JSONObject dataJson;

		/**
		 * Chooses a source, then turns the result into a status string for onPostExecute:
		 * "success", "errorNoData", "error" or "errorConnection". Each server fetch stores the
		 * current time, both in FrontEngine.handbookLoadTime and under DATE_LOAD_HANDBOOK in
		 * preferences.
		 */
		@Override
		protected String doInBackground(String... urls) {
			calendar = Calendar.getInstance();
			// A forced refresh, or a missing cache file, always goes to the server.
			if (forceRefresh) {
				forceRefresh = false;
				String[] params = new String[] { "Content-Type",
						"application/json", "Authorization", FrontEngine.authorization };
				responseString = FrontEngine.getInstance().getText(urls[0], params,
						context);
				FrontEngine.handbookLoadTime = calendar.getTimeInMillis();
				prefsEditor.putLong(AppConstants.DATE_LOAD_HANDBOOK, FrontEngine.handbookLoadTime).commit();
			} else if (!handbooksFile.exists()) {
				String[] params = new String[] { "Content-Type",
						"application/json", "Authorization", FrontEngine.authorization };
				responseString = FrontEngine.getInstance().getText(urls[0], params,
						context);
				FrontEngine.handbookLoadTime = calendar.getTimeInMillis();
				prefsEditor.putLong(AppConstants.DATE_LOAD_HANDBOOK, FrontEngine.handbookLoadTime).commit();

			} else {
				// Use the cached copy until the refresh interval has passed
				FrontEngine.handbookLoadTime = appData.getLong(
						AppConstants.DATE_LOAD_HANDBOOK,
						0);
				long timeDifference = FrontEngine.handbookLoadTime;
				// calendar is taken again at the start of each load, so "now" is the moment this
				// runs. A stored timestamp of 0 (never saved) makes the difference the
				// whole epoch time, so a fetch always happens.
				if (calendar.getTimeInMillis() - timeDifference > FrontEngine.refreshIntervalMillis) {
					String[] params = new String[] { "Content-Type",
							"application/json", "Authorization", FrontEngine.authorization };
					responseString = FrontEngine.getInstance().getText(urls[0],
							params, context);
					FrontEngine.handbookLoadTime = calendar.getTimeInMillis();
					prefsEditor.putLong(AppConstants.DATE_LOAD_HANDBOOK, FrontEngine.handbookLoadTime)
							.commit();
				} else {
					// A cache that is still fresh skips the network; the marker routes the code
					// below into reading the file.
					responseString = "errorConnection";
				}
			}

			// Any response equal to the marker reads the cached file; with no readable file, the
			// screen shows the empty message.
			if (responseString.equals("errorConnection")) {

				if (handbooksFile.exists()) {
					try {
						// The file holds one serialized String of Gson JSON. If reading it throws,
						// handbookList stays null and the result becomes "errorNoData".
						String test = (String) ObjectFiles
								.readObjectFromFile(handbooksFile);
						handbookList = new Gson().fromJson(test, DateKeyedList.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					result = handbookList != null ? "success" : "errorNoData";
				} else {
					result = "errorNoData";
				}
			} else {
				try {
					responseJson = new JSONObject(responseString);

					// A reply without an "error" key must hold a "data" object. A missing key or
					// unparseable text throws JSONException and ends in "errorConnection".
					if (!responseJson.has("error")) {
						dataJson = responseJson
								.getJSONObject("data");
						if (dataJson.length() > 0) {
							handbookList = new DateKeyedList(dataJson);
							// The old cache is deleted before the new list is written. A failed
							// write is only logged, and the result is still "success", because the
							// list is already in memory.
							if (handbooksFile.exists()) {
								handbooksFile.delete();
							}
							try {
								String data = new Gson().toJson(handbookList);
								ObjectFiles.writeStringToFile(data,
										handbooksFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							result = "success";
						} else {
							// An empty data object deletes the cache, so a later fresh-cache read
							// cannot show stale items.
							if (handbooksFile.exists()) {
								handbooksFile.delete();
							}
							result = "errorNoData";
						}
					} else {
						// Keeps the server's messages array so onPostExecute can show the first
						// one.
						errorJson = responseJson.getJSONObject("error");
						errorMessages = errorJson
								.getJSONArray("messages");
						result = "error";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Parse failures are reported as connection errors; the cache is not read on
					// this path.
					result = "errorConnection";
				}
			}
			return destroyed ? "" : result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty result means destroyed; nothing is shown or hidden.
			if (!result.equals("")) {
				// Same condition as in onPreExecute, so the loading views are hidden only under
				// the condition in which they were shown.
				if (!refreshPending && utils.isNetworkConnected(getActivity())) {
					hideLoading();
				}
			if (result.equals("success")) {
				// Builds the root level and the adapters before the click listener below uses
				// them.
				showRootItems(handbookList.getItems());
				if (!spinnerAnimation.hasEnded()) {
					loadingSpinner.clearAnimation();
					loadingSpinner.setVisibility(View.INVISIBLE);
				}
				headerLayout.setVisibility(View.GONE);
				emptyMessage.setVisibility(View.GONE);
				refreshPending = false;
				handbookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

						// Clicks report positions in the filtered list. The item at that position
						// is looked up in listAdapter to get its index in FrontEngine.articles,
						// the unfiltered current level.
						int selectedIndex = listAdapter.indexOfItem(filterAdapter.getDirectoryItem(position));
						Resource planHandbookItem = FrontEngine.articles
								.get(selectedIndex);

						// Folders go one level deeper and show their name in the header; any other
						// type is treated as a document to open.
						if (planHandbookItem.getType().equals("folder")) {
							forwardAnimation = AnimationUtils.loadAnimation(
									getActivity(), R.anim.forward_animation);
							animationLayout.setAnimation(forwardAnimation);
							headerLayout.setVisibility(View.VISIBLE);
							headingView.setText(planHandbookItem.getName());

							// Children are searched in the full list from this load, not just the
							// current level.
							showFolderItems(handbookList.getItems(),
									planHandbookItem.getId());

							forwardAnimation
									.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationEnd(
												Animation animation) {
											animationLayout.clearAnimation();
											forwardAnimation = null;
										}

										@Override
										public void onAnimationRepeat(
												Animation animation) {

										}

										@Override
										public void onAnimationStart(
												Animation animation) {

										}
									});
						} else {

							// Makes sure the storage directory exists
							getStorageDirectory(getActivity());
							// Same mapping as openDocument: the last "/" segment of the item path
							// names the local file.
							String[] reference = planHandbookItem.getPath()
									.split("/");
							String fileReference = reference[reference.length - 1]
									.toString();
							File document = new File(FrontEngine.mediaDirectory,
									fileReference);
							// A file already on disk opens at once with the same viewer extras as
							// DocumentOpenTask, but without the loading views.
							if (document.exists()) {
								Tracker mTracker = FrontEngine
										.getInstance().getDefaultTracker();
								mTracker.setScreenName("Document Preview");
								mTracker.send(new HitBuilders.ScreenViewBuilder()
										.build());

								String companyIcon = utils.getLastSplitPart(FrontEngine
										.getInstance().getSession().getIconUrl(), "/");
								final Uri path = Uri.parse(document
										.getAbsolutePath());
								Intent intent = new Intent(getActivity(),
										MuPDFActivity.class);
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(path);
								intent.putExtra("password",
										"encrypted PDF password");
								intent.putExtra("linkhighlight", true);
								intent.putExtra("idleenabled", false);
								intent.putExtra("horizontalscrolling", false);
								intent.putExtra("docname",
										planHandbookItem.getName());
								intent.putExtra("inverseColor", FrontEngine
										.getInstance().getSession().getTextInverseColor());
								intent.putExtra("primaryColor", FrontEngine
										.getInstance().getSession().getPrimaryColor());
								intent.putExtra("companyicon", companyIcon);
								startActivity(intent);
								getActivity()
										.overridePendingTransition(
												R.anim.slide_in_right,
												R.anim.slide_out_left);
							} else {
								// Only a non-empty path is downloaded; an empty one just restores
								// the list state.
								if (!planHandbookItem.getPath().equals("")) {
									new DocumentOpenTask()
											.execute(planHandbookItem.getPath(),
													planHandbookItem.getName());
								} else {
									loadingSpinner.setVisibility(View.INVISIBLE);
									emptyMessage.setVisibility(View.GONE);
									handbookListView.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				});
			} else if (result.equals("errorConnection")) {
				// The list is shown, but no adapter has been built on this path.
				loadingSpinner.setVisibility(View.INVISIBLE);
				emptyMessage.setVisibility(View.GONE);
				handbookListView.setVisibility(View.VISIBLE);
			} else if (result.equals("errorNoData")) {
				// The empty message replaces the list.
				loadingSpinner.setVisibility(View.INVISIBLE);
				handbookListView.setVisibility(View.GONE);
				emptyMessage.setVisibility(View.VISIBLE);
				emptyMessage.setText("Nothing here.");
			} else if (result.equals("error")) {
				// Only the first server message is shown.
				loadingSpinner.setVisibility(View.INVISIBLE);
				try {
					FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert",
							errorMessages.get(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
				// filterAdapter is attached after every outcome; it is null until a load has
				// succeeded. The pagination footer is removed whenever the list ends up with an
				// adapter.
				handbookListView.setAdapter(filterAdapter);
				if (handbookListView.getAdapter() != null) {
					handbookListView.removeFooterView(paginationFooter);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// No loading views are shown while refreshPending is true or while the device reports
			// no network.
			if (!refreshPending && utils.isNetworkConnected(getActivity())) {
				showLoading();
			}
		}
	}
}
