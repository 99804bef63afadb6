/*
 * Shows one event post as a screen: a header with the event details, RSVP buttons, avatars of
 * going users and a map, above a paged list of the posts attached to that event. onCreate reads
 * the event from FrontEngine.getFeed(), binds the header through bindEventHeader and starts
 * PostListTask. PostListTask pages through post/list for this event, caches the merged list in an
 * event_<id>.ser file and feeds it to a FeedAdapter. Swipe-to-refresh and the DISPLAY_MESSAGE
 * broadcast reset the shared paging fields before starting PostListTask again, and reaching the
 * last row advances them. RSVP taps go through SubmitStatusUpdate, which patches the local event
 * lists and then starts FeedFetchTask to reload the post and update the feeds.ser cache. Photos
 * come either from the camera, scaled by ScaleBitmapTask, or from SelectPhotoActivity.
 */
package com.app.inboxhr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.serial.ObjectFiles;

import com.app.inboxhr.adapter.FeedAdapter;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.PagedOvertimeList;
import com.app.inboxhr.model.Post;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.reflect.TypeToken;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventActivity extends NotificationActivity implements View.OnClickListener, com.google.android.gms.maps.OnMapReadyCallback {
	/**
	 * Per-event cache of the post list, named from the event id in onCreate. PostListTask replaces
	 * or appends to it after each fetch, and reads it back whenever it decides not to fetch.
	 */
	File eventCacheFile;
	TextView noMoreRecordsText;
	Calendar calendar;
	/**
	 * Filled from notificationposts.ser in onCreate and used only to cancel the listed
	 * notifications before the file is rewritten empty.
	 */
	ArrayList<HashMap<String, String>> notificationPosts;
	FloatingActionMenu floatingMenu;
	TextView actionbarTitle;
	private FloatingActionButton fabAnnouncement, fabPhoto, fabEvent, fabAward, fabPoll;
	TextView eventTitle;
	TextView eventDescription;
	TextView eventPhone;
	TextView eventDate;
	TextView eventLocation;
	TextView goingInterestedCount;

	ImageView phoneIcon;
	ImageView dateIcon;
	ImageView mapIcon;

	LinearLayout dateLayout;
	LinearLayout mapLayout;
	LinearLayout phoneLayout;
	LinearLayout goingInterestedLayout;
	LinearLayout goingUsersLayout;
	View headerBarOne;
	View headerBarTwo;
	TextView postsText;

	/**
	 * Copied from eventData in onCreate. The initial load, the scroll loader and the broadcast
	 * receiver build their list URLs from it, while swipe refresh reads eventData.getId()
	 * directly.
	 */
	int eventId = 0;
	/**
	 * RSVP state of the logged-in user: -1 until a match is found, 0 when going, 1 when
	 * interested. The button handlers skip the request when the tapped button already matches this
	 * state.
	 */
	int rsvpState = -1;
	ImageView awardImage;
	Button goingButton;
	Button interestedButton;
	GradientDrawable goingBackground;
	GradientDrawable interestedBackground;
	ImageView actionbarIcon;
	ImageView actionbarUserImage;
	ImageButton actionbarCross;
	RelativeLayout toolbarLayout;
	ListView listView;
	FeedAdapter feedAdapter;
	Dialog uploadDialog;
	ImageView overlayView;
	ImageView spinnerView;

	TextView takePhotoText, selectPhotoText, selectCancelText;

	/**
	 * Built in onActivityResult from the EXIF orientation of the camera photo, using the degrees
	 * from exifToDegrees.
	 */
	Matrix rotationMatrix;
	private SwipeRefreshLayout refreshLayout;
	private File notificationFile;
	/**
	 * prev, current and next copy the server pagination object, and -1 means no value yet.
	 * pageNumber is the page requested next; it starts at 1 and moves to nextPage after each
	 * successful load. pageSize is sent as the pagination query value.
	 */
	int prevPage = -1, currentPage = -1, nextPage = -1, pageNumber = 1,
			pageSize = 1;
	/**
	 * Last visible row at the moment a load-more starts. It is restored with setSelection once the
	 * merged list has been rebound, so the user stays at the same place.
	 */
	int scrollPosition = 0;
	/**
	 * hasMorePages turns true only after a successful, connected load that reports a next page.
	 * loadingMore tells PostListTask to append the new page to the cached list instead of
	 * replacing it.
	 */
	boolean hasMorePages = false, loadingMore = false;
	View footerView = null;
	View headerView = null;
	/**
	 * Set in onDestroy. PostListTask then returns an empty status, so its onPostExecute touches no
	 * views of the dead activity.
	 */
	boolean destroyed = false;
	StateListDrawable buttonStateList = new StateListDrawable();

	// Maps an EXIF orientation value to a rotation in degrees
	private static int exifToDegrees(int exifOrientation) {
		// Any other value, ORIENTATION_NORMAL and the flip values included, leaves 0. Example:
		// ORIENTATION_ROTATE_270 returns 270.
		int retval = 0;
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			retval = 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			retval = 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			retval = 270;
		}
		return retval;
	}

	public void showUploadDialog() {

		// Full-screen dialog with a transparent window background. Because setCancelable(false) is
		// used, the back key does not close it; only its three text options do, and each option
		// dismisses the dialog before acting.
		uploadDialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar);
		uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		uploadDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		uploadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		uploadDialog.setCancelable(false);
		uploadDialog.setContentView(R.layout.upload_dialog);
		takePhotoText = (TextView) uploadDialog.findViewById(R.id.upload_dialog_take_photo);
		selectPhotoText = (TextView) uploadDialog.findViewById(R.id.upload_dialog_select);
		selectCancelText = (TextView) uploadDialog.findViewById(R.id.upload_dialog_select_cancel);
		takePhotoText.setTypeface(mediumFont);
		selectPhotoText.setTypeface(mediumFont);
		selectCancelText.setTypeface(mediumFont);
		uploadDialog.show();

		takePhotoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadDialog.dismiss();
				openCamera();
			}
		});
		selectPhotoText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadDialog.dismiss();
				openSelectPhoto();
			}
		});
		selectCancelText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				uploadDialog.dismiss();
			}
		});
	}

	public void openSelectPhoto() {
		// Passes the event id as post_parent_id so the chosen photo is posted under this event.
		// CLEAR_TOP brings back an existing SelectPhotoActivity instead of stacking a new one.
		Intent intent = new Intent(this, SelectPhotoActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("post_parent_id", eventData.getId());
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
	}

	public void openCamera() {
		try {
			Intent cameraIntent = new Intent(
					android.provider.MediaStore.ACTION_IMAGE_CAPTURE);

			// The camera output goes into a temp folder under external storage. mkdir creates only
			// that last folder level.
			File external = Environment.getExternalStorageDirectory();

			File file = new File(external.getAbsolutePath(), "/temp/");

			if (!file.exists())

			{
				file.mkdir();
			}

			// createTempFile reserves a unique name and creates an empty file. The delete that
			// follows removes that file again, so only a free path is handed to the camera as
			// EXTRA_OUTPUT.
			File theFile = File.createTempFile("picture", ".jpg", file);

			theFile.delete();

			// The Uri is kept in the static FrontEngine.pendingUri, not in a local, so that
			// onActivityResult can find the photo when the camera returns.
			FrontEngine.pendingUri = Uri.fromFile(theFile);
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FrontEngine.pendingUri);

			// Request code 1888 must match the case in onActivityResult. Any exception above is
			// only printed, so the camera simply does not open and the user sees no message.
			startActivityForResult(cameraIntent, 1888);

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void showLoading() {
		// PostListTask calls showLoading and hideLoading under the same condition, so a spinner
		// started here is always stopped there, unless the activity is destroyed first.
		noMoreRecordsText.setText("Loading..");
		noMoreRecordsText.setVisibility(View.VISIBLE);
		spinnerView.setVisibility(View.VISIBLE);
		spinnerView.startAnimation(rotateAnimation);
	}

	public void hideLoading() {
		noMoreRecordsText.setVisibility(View.GONE);
		spinnerView.clearAnimation();
		spinnerView.setVisibility(View.INVISIBLE);
	}

	boolean refreshing = false;
	boolean fromRefresh = false;

	/**
	 * Registered in onResume for the com.app.inboxhr.DISPLAY_MESSAGE action and removed in
	 * onDestroy. Only a message_int equal to REQUEST_CODE_1201 has any effect.
	 */
	private final BroadcastReceiver messageReceiver3 = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent != null) {

				int message = intent.getExtras().getInt("message_int", 0);

				if (message == AppConstants.REQUEST_CODE_1201) {
					// Resets paging the same way swipe refresh does and reloads page 1.
					// fromRefresh set to true stops PostListTask from showing or hiding the
					// loading text. The refreshing flag is left as it is, so PostListTask picks
					// its fetch or cache path from whatever value it already has.
					loadingMore = false;
					pageNumber = 1;
					nextPage = -1;
					currentPage = -1;
					hasMorePages = false;
					String listUrl = FrontEngine.apiBaseUrl + "post/list?pagination="
							+ pageSize + "&page=" + pageNumber + "&post_parent_id=" + eventId;
					fromRefresh = true;
					new PostListTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, listUrl);
				}

			}

		}
	};

	/**
	 * The event post on screen. It is taken from FrontEngine in onCreate and replaced by
	 * FeedFetchTask after each reload. Header binding, RSVP requests, the map and the photo
	 * intents all read it.
	 */
	Post eventData;

	private void bindEventHeader() {
		// Can run again after a reload. It rebuilds every header value from eventData and always
		// uses the plural wording. Example: going 3 and interested 5 reads "3 people are going and
		// 5 others are interested", with both numbers in bold.
		String goinginterestedText = "<b>" + eventData.getEvent().getGoingCount()
				+ "</b> people are going and <b>"
				+ eventData.getEvent().getInterestedCount() + "</b> others are interested";
		goingInterestedCount.setText(Html.fromHtml(goinginterestedText));
		eventTitle.setText(eventData.getTitle());
		eventDescription.setText(eventData.getDescription());
		// The date string arrives as yyyy-MM-dd and is shown as EEE dd, yyyy. The time arrives as
		// HH:mm:ss and is shown as hh:mm a, so 14:30:00 becomes 02:30 PM.
		String formatedDate = utils.convertDate(eventData.getEvent().getEventHeldOn(),
				"yyyy-MM-dd", "EEE dd, yyyy", false);
		String formatedTime = utils.convertDate(eventData.getEvent().getEventHeldAt(),
				"HH:mm:ss", "hh:mm a", false);
		eventDate.setText(formatedDate + " - " + formatedTime);
		eventLocation.setText((eventData.getEvent().getAddress()));
		eventPhone.setText(eventData.getEvent().getPhone());
		// The image file name is the last path segment of the first photo URL, so the event must
		// carry at least one photo URL. The file is looked up in the media directory first, then
		// in internal files. If neither exists, a circle in the alternate background colour with
		// the placeholder is shown.
		String fImageSdName = utils.getLastSplitPart(eventData.getPhotoUrls().get(0), "/");
		final File fileSd = new File(FrontEngine.mediaDirectory, fImageSdName);
		final File fileSdInternal = new File(this.getFilesDir(), fImageSdName);
		if (fileSd.exists()) {
			Picasso.with(this)
					.load(fileSd)
					.placeholder(R.mipmap.userplaceholder_transparent)
					.error(R.mipmap.userplaceholder_transparent).into(awardImage);
		} else if (fileSdInternal.exists()){
			Picasso.with(this)
					.load(fileSdInternal)
					.placeholder(R.mipmap.userplaceholder_transparent)
					.error(R.mipmap.userplaceholder_transparent).into(awardImage);
		} else {
			// setBackground exists from API 16 onwards, so older devices take the deprecated
			// setBackgroundDrawable. The apply* methods below use the same split.
			if (Build.VERSION.SDK_INT < 16) {
				awardImage.setBackgroundDrawable(utils.createCircleDrawable(
						FrontEngine.getInstance().getSession().getAlternateBackgroundColor(),
						FrontEngine.getInstance().getSession().getAlternateBackgroundColor()));
			} else {
				awardImage.setBackground(utils.createCircleDrawable(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(),
						FrontEngine.getInstance().getSession().getAlternateBackgroundColor()));
			}
			Bitmap inputImage = BitmapFactory.decodeResource(getResources(), R.mipmap.userplaceholder_transparent);
			awardImage.setImageBitmap(utils.toCircleBitmap(inputImage, true, false));
		}
		// Both buttons are reset before the lists are scanned, so a checked look left over from an
		// earlier bind is cleared when the user is no longer in either list.
		applyGoingButtonDefault();
		applyInterestedButtonDefault();
		if (eventData.getEvent().getGoingUsers() != null) {
			goingUsersLayout.setVisibility(View.VISIBLE);

			for (Profile prof : eventData.getEvent().getGoingUsers()) {
				// A match needs both the user id and the employee id, each parsed with
				// Integer.parseInt, to equal those of the logged-in profile. A non-numeric id
				// throws NumberFormatException.
				if (Integer.parseInt(prof.getUserId()) == Integer.parseInt(FrontEngine.getInstance().getProfile().getUserId())
						&& Integer.parseInt(prof.getEmployeeId()) == Integer.parseInt(FrontEngine.getInstance().getProfile().getEmployeeId())) {
					applyGoingButtonChecked();
					applyInterestedButtonDefault();
					rsvpState = 0;
				}
			}
			showGoingUsers(eventData.getEvent().getGoingUsers());
		} else {
			goingUsersLayout.setVisibility(View.GONE);
		}

			// The interested scan runs after the going scan. If the profile appears in both lists,
			// the interested button and rsvpState 1 are the ones that stay.
			if (eventData.getEvent().getInterestedUsers() != null) {
				for (Profile prof : eventData.getEvent().getInterestedUsers()) {
					if (Integer.parseInt(prof.getUserId()) == Integer.parseInt(FrontEngine.getInstance().getProfile().getUserId())
							&& Integer.parseInt(prof.getEmployeeId()) == Integer.parseInt(FrontEngine.getInstance().getProfile().getEmployeeId())) {
						applyGoingButtonDefault();
						applyInterestedButtonChecked();
						rsvpState = 1;
					}
				}
			}
	}

	/**
	 * Each apply* method mutates the shared GradientDrawable of its button and sets it again as
	 * the background. Eight radii of 10 give all four corners a 10 px curve. The default look uses
	 * the main background colour with a green stroke and green text; the checked look swaps these.
	 */
	private void applyGoingButtonDefault() {
		goingBackground.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		goingBackground.setCornerRadii(new float[]{10, 10, 10, 10, 10, 10, 10, 10});
		goingBackground.setStroke(1, getResources().getColor(R.color.color_green));
		goingButton.setText("Going");
		goingButton.setTextColor(getResources().getColor(R.color.color_green));

		if (Build.VERSION.SDK_INT < 16) {
			goingButton.setBackgroundDrawable(goingBackground);
		} else {
			goingButton.setBackground(goingBackground);
		}
	}

	private void applyGoingButtonChecked() {
		goingBackground.setColor(getResources().getColor(R.color.color_green));
		goingBackground.setCornerRadii(new float[]{10, 10, 10, 10, 10, 10, 10, 10});
		goingBackground.setStroke(1, FrontEngine.getInstance().getSession().getMainBackgroundColor());
		goingButton.setText("Going");
		goingButton.setTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

		if (Build.VERSION.SDK_INT < 16) {
			goingButton.setBackgroundDrawable(goingBackground);
		} else {
			goingButton.setBackground(goingBackground);
		}
	}

	private void applyInterestedButtonChecked() {
		// The checked Interested style fills the button with the session secondary colour. It is
		// the inverse of applyInterestedButtonDefault, which uses the same colour for the stroke
		// and the text.
		interestedBackground.setColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		interestedBackground.setCornerRadii(new float[]{10, 10, 10, 10, 10, 10, 10, 10});
		interestedBackground.setStroke(1, FrontEngine.getInstance().getSession().getMainBackgroundColor());
		interestedButton.setText("Interested");
		interestedButton.setTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		if (Build.VERSION.SDK_INT < 16) {
			interestedButton.setBackgroundDrawable(interestedBackground);
		} else {
			interestedButton.setBackground(interestedBackground);
		}
	}

	@SuppressLint("NewApi")
	private void applyInterestedButtonDefault() {
		interestedBackground.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		interestedBackground.setCornerRadii(new float[]{10, 10, 10, 10, 10, 10, 10, 10});
		interestedBackground.setStroke(1, FrontEngine.getInstance().getSession().getSecondaryColor());
		interestedButton.setText("Interested");
		interestedButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		if (Build.VERSION.SDK_INT < 16) {
			interestedButton.setBackgroundDrawable(interestedBackground);
		} else {
			interestedButton.setBackground(interestedBackground);
		}
	}

	@Override
	public void onMapReady(com.google.android.gms.maps.GoogleMap map) {
		// Called once the map fragment requested in onCreate is ready. It drops a single marker at
		// the event coordinates and centres the camera there at zoom level 15.
		LatLng location = new LatLng(
				eventData.getEvent().getLatitude(),
				eventData.getEvent().getLongitude());
		map.addMarker(new MarkerOptions().position(location));
		map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(location, 15));
	}

	@Override
	public void onBackPressed() {
		// Does the same as the cross button: it sets FrontEngine.feedsFragmentName, then returns
		// to MainActivity with CLEAR_TOP instead of simply finishing this activity.
		FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
		Intent backIntent = new Intent(this, MainActivity.class);
		backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(backIntent);
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.event_header_going_interested_ll:
				// Opens the member list when either the going or the interested list is non-empty.
				// No extras are passed to it.
				if (eventData.getEvent().getGoingUsers() != null
						&& eventData.getEvent().getGoingUsers().size() > 0) {

					Intent i = new Intent(EventActivity.this,
							EventMemberListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_bottom,
							R.anim.slide_out_top);

				} else if (eventData.getEvent().getInterestedUsers() != null
						&& eventData.getEvent().getInterestedUsers().size() > 0) {

					Intent i = new Intent(EventActivity.this,
							EventMemberListActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_bottom,
							R.anim.slide_out_top);
				}
				break;
			case R.id.event_header_going_btn:

				// When offline, only an alert is shown. Otherwise a request is sent only if the
				// user is not already going, so tapping an already checked button does nothing.
				if (!utils.isNetworkConnected(this)) {
					FrontEngine.getInstance().showAlertDialog(
							this,
							"Alert",
							getResources().getString(
									R.string.alert_network_conn));
				} else {

					if (rsvpState != 0) {
						JSONObject goingJson = new JSONObject();
						try {
							goingJson.put("post_id", eventData.getId());
							goingJson.put("user_id", FrontEngine.getInstance()
									.getProfile().getUserId());
							goingJson.put("employee_id", FrontEngine.getInstance()
									.getProfile().getEmployeeId());
							goingJson.put("status", "going");

						} catch (JSONException ex) {
							ex.printStackTrace();
						}

						// SubmitStatusUpdate reads its parameters by position: [0] the RSVP label
						// it switches on, [1] the API path, [2] the JSON body.
						new SubmitStatusUpdate().execute("going",
								"post/update-status",
								goingJson.toString());
					}
				}
				break;
			case R.id.event_header_interested_btn:
				if (!utils.isNetworkConnected(this)) {
					FrontEngine.getInstance().showAlertDialog(
							this,
							"Alert",
							getResources().getString(
									R.string.alert_network_conn));
				} else {
					// The Interested flow mirrors the Going one: the request is skipped when
					// rsvpState is already 1, and the body differs only in its status value.
					if (rsvpState != 1) {
						JSONObject goingJson = new JSONObject();
						try {
							goingJson.put("post_id", eventData.getId());
							goingJson.put("user_id", FrontEngine.getInstance()
									.getProfile().getUserId());
							goingJson.put("employee_id", FrontEngine.getInstance()
									.getProfile().getEmployeeId());
							goingJson.put("status", "interested");
						} catch (JSONException ex) {
							ex.printStackTrace();
						}

						new SubmitStatusUpdate().execute("interested",
								"post/update-status",
								goingJson.toString());
					}
				}
				break;
		}

	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup runs only when ensureLoggedIn returns true. Otherwise Splash has been started
		// and this activity never gets a content view.
		if (ensureLoggedIn(this) == true) {
			setContentView(R.layout.activity_feeds_fragment);

			appContext = EventActivity.this;
			// FrontEngine.getFeed() must hold the event before this activity starts. The cache
			// name is derived from its id, so event 42 uses event_42.ser.
			eventData = FrontEngine.getInstance().getFeed();
			eventId = eventData.getId();
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			eventCacheFile = new File(getFilesDir(), "event_"
					+ String.valueOf(eventId) + ".ser");

			notificationFile = new File(getFilesDir(), "notificationposts.ser");
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setElevation(0);

			// Replaces the action bar with a custom layout. Zeroing the Toolbar insets lets that
			// layout span the full width.
			View v = getLayoutInflater().inflate(R.layout.actionbar, null);
			getSupportActionBar().setCustomView(v);
			((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);

			toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
			actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
			actionbarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
			actionbarIcon = (ImageView) findViewById(R.id.actionbar_icon);
			actionbarCross = (ImageButton) findViewById(R.id.actionbar_cross);

			actionbarTitle.setTypeface(lightFont);
			actionbarTitle.setText("Event");

			toolbarLayout.setBackgroundResource(R.mipmap.header);

			actionbarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

			actionbarCross.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
					Intent backIntent = new Intent(EventActivity.this, MainActivity.class);
					backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(backIntent);
					overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
				}
			});

			// The company icon is looked up in the same order as the other images: media
			// directory, then internal files, then the bundled icon.
			String fImageName = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
			final File file = new File(FrontEngine.mediaDirectory, fImageName);
			final File fileInternal = new File(this.getFilesDir(), fImageName);
			if (file.exists()) {
				Picasso.with(this)
						.load(file)
						.placeholder(R.mipmap.nav_company_icon)
						.error(R.mipmap.nav_company_icon).into(actionbarIcon);
			} else if (fileInternal.exists()) {
				Picasso.with(this)
						.load(fileInternal)
						.placeholder(R.mipmap.nav_company_icon)
						.error(R.mipmap.nav_company_icon).into(actionbarIcon);

			} else {
				actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
			}

			listView = (ListView) findViewById(R.id.activityfeeds_listview);
			overlayView = (ImageView) findViewById(R.id.activity_feeds_overlay);
			refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
			refreshLayout.setProgressViewOffset(false, 0, 5);
			noMoreRecordsText = (TextView) findViewById(R.id.no_more_records);
			spinnerView = (ImageView) findViewById(R.id.spinner);
			noMoreRecordsText.setTypeface(lightFont);
			noMoreRecordsText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			spinnerView.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(),
					PorterDuff.Mode.SRC_ATOP);
			// Both views are inflated with the list as parent so they get list layout params.
			// attachToRoot is false because the list attaches them itself through addHeaderView
			// and addFooterView.
			footerView = inflater.inflate(R.layout.pagination_footer, listView,
					false);

			headerView = inflater.inflate(R.layout.event_header, listView,
					false);

			// create the drawables which will be the borders for the buttons
			goingBackground = new GradientDrawable();
			interestedBackground = new GradientDrawable();

			eventTitle = (TextView) headerView
					.findViewById(R.id.event_header_title);
			goingInterestedCount = (TextView) headerView
					.findViewById(R.id.event_header_goint_interested_count);
			eventDescription = (TextView) headerView
					.findViewById(R.id.event_header_desc);
			eventDate = (TextView) headerView.findViewById(R.id.event_header_date);
			eventLocation = (TextView) headerView
					.findViewById(R.id.event_header_map);
			eventPhone = (TextView) headerView
					.findViewById(R.id.event_header_phone);
			postsText = (TextView) headerView.findViewById(R.id.event_header_posts_txt);

			dateIcon = (ImageView) headerView.findViewById(R.id.event_header_date_icon);
			mapIcon = (ImageView) headerView.findViewById(R.id.event_header_map_icon);
			phoneIcon = (ImageView) headerView.findViewById(R.id.event_header_phone_icon);
			awardImage = (ImageView) headerView.findViewById(R.id.event_header_awward);

			dateLayout = (LinearLayout) headerView.findViewById(R.id.event_header_date_ll);
			goingButton = (Button) headerView.findViewById(R.id.event_header_going_btn);
			interestedButton = (Button) headerView.findViewById(R.id.event_header_interested_btn);

			mapLayout = (LinearLayout) headerView.findViewById(R.id.event_header_map_ll);
			phoneLayout = (LinearLayout) headerView.findViewById(R.id.event_header_phone_ll);
			goingUsersLayout = (LinearLayout) headerView.findViewById(R.id.event_header_going_users_ll);
			goingInterestedLayout = (LinearLayout) headerView.findViewById(R.id.event_header_going_interested_ll);
			headerBarOne = headerView.findViewById(R.id.event_bar1);
			headerBarTwo = headerView.findViewById(R.id.event_bar2);


			eventTitle.setTypeface(boldFont);
			postsText.setTypeface(boldFont);
			goingInterestedCount.setTypeface(lightFont);
			eventDescription.setTypeface(lightFont);
			eventDate.setTypeface(lightFont);
			eventPhone.setTypeface(lightFont);
			eventLocation.setTypeface(lightFont);
			goingButton.setTypeface(boldFont);
			interestedButton.setTypeface(boldFont);

			// These colours match the default button looks. bindEventHeader then sets the
			// backgrounds and may switch one button to its checked look.
			goingButton.setTextColor(getResources().getColor(R.color.color_green));
			interestedButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

			eventTitle.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
			eventDescription.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			goingInterestedCount.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			postsText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			eventDate.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			eventLocation.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			eventPhone.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			headerBarOne.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			headerBarTwo.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

			dateIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
			phoneIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
			mapIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

			dateLayout.setOnClickListener(this);
			mapLayout.setOnClickListener(this);
			phoneLayout.setOnClickListener(this);
			goingInterestedLayout.setOnClickListener(this);
			goingButton.setOnClickListener(this);
			interestedButton.setOnClickListener(this);


			// Must stay after the header lookups and the two GradientDrawable assignments, because
			// bindEventHeader and the apply* methods use them all.
			bindEventHeader();

			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map);
			// The map fragment sits in the activity layout under R.id.map. Its callback,
			// onMapReady, reads eventData, which is already set at this point.
			mapFragment.getMapAsync(this);
			// The header is added here, before PostListTask sets any adapter. On older Android
			// versions, addHeaderView is not allowed after setAdapter.
			listView.addHeaderView(headerView);

			floatingMenu = (FloatingActionMenu) findViewById(R.id.activityfeeds_floating_menu);
			fabAnnouncement = (FloatingActionButton) findViewById(R.id.fab1);
			fabPhoto = (FloatingActionButton) findViewById(R.id.fab2);
			fabEvent = (FloatingActionButton) findViewById(R.id.fab3);
			fabAward = (FloatingActionButton) findViewById(R.id.fab4);
			fabPoll = (FloatingActionButton) findViewById(R.id.fab5);

			Drawable annoucementDrawable = getResources().getDrawable(
					R.mipmap.activity_chat_icon);
			Drawable photoDrawable = getResources().getDrawable(
					R.mipmap.activity_camera_icon);
			Drawable eventDrawable = getResources().getDrawable(
					R.mipmap.activity_event_icon);
			Drawable awardDrawable = getResources().getDrawable(
					R.mipmap.activity_medal_icon);
			Drawable pollDrawable = getResources().getDrawable(
					R.mipmap.activity_poll_icon);

			annoucementDrawable.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(),
					PorterDuff.Mode.MULTIPLY);
			photoDrawable
					.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(),
							PorterDuff.Mode.MULTIPLY);
			eventDrawable.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(),
					PorterDuff.Mode.MULTIPLY);
			awardDrawable.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(),
					PorterDuff.Mode.MULTIPLY);
			pollDrawable.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(),
					PorterDuff.Mode.MULTIPLY);

			fabAnnouncement.setImageDrawable(annoucementDrawable);
			fabPhoto.setImageDrawable(photoDrawable);
			fabEvent.setImageDrawable(eventDrawable);
			fabAward.setImageDrawable(awardDrawable);
			fabPoll.setImageDrawable(pollDrawable);

			fabAnnouncement.setColorNormal(FrontEngine.getInstance().getSession().getTextInverseColor());
			fabAnnouncement.setColorPressed(FrontEngine.getInstance().getSession().getTextInverseColor());
			fabPhoto.setColorNormal(FrontEngine.getInstance().getSession().getTextInverseColor());
			fabPhoto.setColorPressed(FrontEngine.getInstance().getSession().getTextInverseColor());
			fabEvent.setColorNormal(FrontEngine.getInstance().getSession().getTextInverseColor());
			fabEvent.setColorPressed(FrontEngine.getInstance().getSession().getTextInverseColor());
			fabAward.setColorNormal(FrontEngine.getInstance().getSession().getTextInverseColor());
			fabAward.setColorPressed(FrontEngine.getInstance().getSession().getTextInverseColor());
			fabPoll.setColorNormal(FrontEngine.getInstance().getSession().getTextInverseColor());
			fabPoll.setColorPressed(FrontEngine.getInstance().getSession().getTextInverseColor());

			fabAnnouncement.setBackgroundColor(FrontEngine.getInstance().getSession().getTextInverseColor());
			fabPhoto.setBackgroundColor(FrontEngine.getInstance().getSession().getTextInverseColor());
			fabEvent.setBackgroundColor(FrontEngine.getInstance().getSession().getTextInverseColor());
			fabAward.setBackgroundColor(FrontEngine.getInstance().getSession().getTextInverseColor());
			fabPoll.setBackgroundColor(FrontEngine.getInstance().getSession().getTextInverseColor());

			fabAnnouncement.setLabelTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			fabPhoto.setLabelTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			fabEvent.setLabelTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			fabAward.setLabelTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			fabPoll.setLabelTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

			// Only the announcement and photo buttons stay visible. The event, award and poll
			// buttons are hidden even though some of them get listeners below.
			fabEvent.setVisibility(View.GONE);
			fabAward.setVisibility(View.GONE);
			fabPoll.setVisibility(View.GONE);

			floatingMenu.setMenuButtonColorNormal(FrontEngine.getInstance()
					.getSession().getSecondaryColor());
			floatingMenu.setMenuButtonColorPressed(FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			floatingMenu.setClosedOnTouchOutside(true);


			fabAnnouncement.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent backIntent = new Intent(EventActivity.this,
							PostAnnoucementActivity.class);
					backIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// postTypeId 1 and the event id as post_parent_id are passed so that the new
					// announcement is posted under this event.
					backIntent.putExtra("postTypeId", 1);
					backIntent.putExtra("post_parent_id", eventData.getId());
					startActivity(backIntent);
					overridePendingTransition(R.anim.slide_in_bottom,
							R.anim.slide_out_top);
				}
			});

			fabPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					showUploadDialog();

				}
			});

			fabEvent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

				}
			});

			fabAward.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Before opening the member picker with type award, FrontEngine.isSyncing is
					// cleared.
					FrontEngine.isSyncing = false;
					SelectTeamMembersActivity2 selectTeamMembersActivity = new SelectTeamMembersActivity2();
					Intent i = new Intent(EventActivity.this,
							selectTeamMembersActivity.getClass());
					i.putExtra("type", "award");
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
					overridePendingTransition(R.anim.slide_in_bottom,
							R.anim.slide_out_top);

				}
			});

			overlayView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					floatingMenu.close(true);
				}
			});

			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				@Override
				public void onRefresh() {
					// refreshing set to true forces PostListTask onto the network path. The post
					// list and the post details are then fetched in parallel on the thread pool.
					// fromRefresh is false, but because the refresh spinner is showing,
					// PostListTask still skips the loading text.
					refreshing = true;
					loadingMore = false;
					pageNumber = 1;
					nextPage = -1;
					currentPage = -1;
					hasMorePages = false;

					String listUrl = FrontEngine.apiBaseUrl + "post/list?pagination="
							+ pageSize + "&page=" + pageNumber + "&post_parent_id=" + eventData.getId();
					fromRefresh = false;
					new PostListTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, listUrl);

					String postDetailsUrl = FrontEngine.apiBaseUrl + "post/view?id=" + eventData.getId();
					new FeedFetchTask().executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, postDetailsUrl);
				}
			});

			// notificationposts.ser holds a Gson JSON string of a list of string maps, stored
			// through ObjectFiles. The file is read, deleted, and rewritten below with an empty
			// list.
			if (notificationFile.exists()) {
				try {
					String ser = (String) ObjectFiles
							.readObjectFromFile(notificationFile);
					Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
					}.getType();
					notificationPosts = new Gson().fromJson(ser, listType);
				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				notificationFile.delete();

				if (notificationPosts.size() > 0) {
					int pos = notificationPosts.size();

					for (int i = 0; i < pos; i++) {
						// The "nid" of each entry is parsed as an int and used to cancel the
						// matching system notification.
						int nid = Integer.valueOf(notificationPosts.get(i).get(
								"nid"));
						FrontEngine.cancelNotification(this, nid);
					}
				}

				// Once cleared, the list is written back, so the file holds an empty JSON array
				// rather than being gone.
				notificationPosts.clear();

				try {
					ObjectFiles
							.writeStringToFile(
									new Gson()
											.toJson(notificationPosts),
									notificationFile);
				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {

				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
									 int visibleItemCount, int totalItemCount) {

					if (hasMorePages == true) {

						// Index of the last row on screen, counting the header and any footer.
						// Example: firstVisibleItem 5, visibleItemCount 4 and totalItemCount 9
						// give 8, which equals totalItemCount - 1, so the next page is requested.
						int lastInScreen = firstVisibleItem + visibleItemCount - 1;

						if (hasMorePages == true) {

							if (lastInScreen == totalItemCount - 1) {
								// nextPage must be a real page above 1. Page 1 is always loaded by
								// the initial, refresh and broadcast paths.
								if (nextPage != -1 && nextPage > 1) {
									refreshing = true;
									loadingMore = true;
									scrollPosition = lastInScreen;
									String listUrl = FrontEngine.apiBaseUrl + "post/list?pagination="
											+ pageSize + "&page=" + pageNumber + "&post_parent_id=" + eventId;
									fromRefresh = false;
									new PostListTask().executeOnExecutor(
											AsyncTask.THREAD_POOL_EXECUTOR, listUrl);
									// Cleared right after the request starts, so further scroll
									// callbacks at the bottom start no second request.
									// PostListTask.onPostExecute sets it again when the server
									// reports another page.
									hasMorePages = false;
								}
							}
						}
					}

				}
			});

			// The initial load always asks for page 1. PostListTask may still answer from the
			// cache file without a network call.
			String listUrl = FrontEngine.apiBaseUrl + "post/list?pagination="
					+ pageSize + "&page=" + pageNumber + "&post_parent_id=" + eventId;
			fromRefresh = false;
			new PostListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					listUrl);
		}
	}



	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;

		// unregisterReceiver throws when the receiver is not registered, so any exception is
		// swallowed.
		try {
			unregisterReceiver(messageReceiver3);
		} catch (Exception e) {
			/* Do Nothing */
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (floatingMenu != null) {
			floatingMenu.close(true);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// 11 and 22 are the permission request codes for the camera and for photo selection. On
		// grant, the matching flow is opened; on denial, the result is only logged.
		switch (requestCode) {
			case 11: {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.e("Permission", "Granted");
					openCamera();
				} else {
					Log.e("Permission", "Denied");
				}
				break;
			}
			case 22: {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.e("Permission", "Granted");
					openSelectPhoto();
				} else {
					Log.e("Permission", "Denied");
				}
				break;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (floatingMenu != null) {
			floatingMenu.close(true);
		}
		// The receiver is registered on every resume. The screen is also reported to the analytics
		// tracker as "Event".
		registerReceiver(messageReceiver3, new IntentFilter("com.app.inboxhr.DISPLAY_MESSAGE"));
		com.google.android.gms.analytics.Tracker tracker = FrontEngine.getInstance().getDefaultTracker();
		tracker.setScreenName("Event");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
			case 1:
				if (resultCode == RESULT_OK) {
					Uri selectedImage = data.getData();

					Bitmap bitmap = null;
					try {

						bitmap = MediaStore.Images.Media.getBitmap(
								this.getContentResolver(), selectedImage);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

				}
				break;
			case 1888:

				if (resultCode == RESULT_OK) {

					try {
						// Reads the EXIF orientation from the file behind FrontEngine.pendingUri,
						// defaulting to NORMAL. Example: ORIENTATION_ROTATE_90 gives a matrix
						// rotated by 90 degrees.
						ExifInterface exifInterface = new ExifInterface(
								FrontEngine.pendingUri.getPath());

						int orientation = exifInterface.getAttributeInt(
								ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL);
						int rotate = exifToDegrees(orientation);
						rotationMatrix = new Matrix();
						if (orientation != 0f) {
							rotationMatrix.preRotate(rotate);
						}

					} catch (IOException e) {
						e.printStackTrace();
					}

					// The photo is loaded through the content resolver and handed to
					// ScaleBitmapTask. If loading fails, an alert says the photo could not be
					// loaded.
					this.getContentResolver().notifyChange(
							FrontEngine.pendingUri, null);
					ContentResolver cr = this.getContentResolver();
					Bitmap bitmap;
					try {
						bitmap = android.provider.MediaStore.Images.Media
								.getBitmap(cr, FrontEngine.pendingUri);

						new ScaleBitmapTask().execute(bitmap);

					} catch (Exception ex) {
						ex.printStackTrace();
						FrontEngine.getInstance().showAlertDialog(this, "Alert",
								"The photo could not be loaded.");
					}
				}
				break;
		}

	}

	public boolean ensureLoggedIn(Activity activity) {

		boolean loggedin = true;
		try {
			// A null profile fails instanceof, so this condition is true exactly when the profile
			// is null. The session check below works the same way.
			if (FrontEngine.getInstance().getProfile() == null
					&& !(FrontEngine.getInstance().getProfile() instanceof Profile)) {

				// Each failure path clears the task and starts Splash, then returns false. This
				// covers a missing profile, a missing session, and a NullPointerException during
				// the checks.
				Intent i = new Intent(activity, Splash.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
				loggedin = false;
			} else {
				if (FrontEngine.getInstance().getSession() == null
						&& !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {

					// return the user to login screen

					Intent i = new Intent(activity, Splash.class);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(i);

					overridePendingTransition(R.anim.slide_in_left,
							R.anim.slide_out_right);
					loggedin = false;
				}
			}

		} catch (NullPointerException ex) {
			ex.printStackTrace();
			// return the user to login screen
			Intent i = new Intent(activity, Splash.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
			loggedin = false;
		}
		return loggedin;
	}

	public void showGoingUsers(ArrayList<Profile> profiles) {
		goingUsersLayout.setVisibility(View.VISIBLE);
		goingUsersLayout.removeAllViews();

		// At most 7 avatars are shown. Example: 10 going profiles draw the first 7, while 3
		// profiles draw all 3 in list order.
		int profileCount = 7;

		if (profiles.size() < 7) {
			profileCount = profiles.size();
		} else {
			profileCount = 7;
		}

		for (int i = 0; i < profileCount; i++) {
			Profile prof = profiles.get(i);
			ImageView imageview = new ImageView(this);
			// Each avatar is 90 x 90 px with a 5 px margin on every side. The layout is emptied
			// first, so repeated calls do not pile up images.
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(90, 90);
			layoutParams.setMargins(5, 5, 5, 5);
			imageview.setLayoutParams(layoutParams);
			imageview.setScaleType(ImageView.ScaleType.CENTER_CROP);
			String filename = utils.getLastSplitPart(prof.getPictureUrl(), "/");
			// An empty picture URL, or one whose file exists in neither the media nor the internal
			// directory, shows the placeholder on the alternate background colour.
			if (filename.equals("")) {
				imageview.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
				imageview.setImageResource(R.mipmap.userplaceholder_transparent);
			} else {
				File fileSd = new File(FrontEngine.mediaDirectory, filename);
				File fileSdInternal = new File(this.getFilesDir(), filename);
				if (fileSd.exists()) {
					Picasso.with(this)
							.load(fileSd)
							.placeholder(R.mipmap.userplaceholder_transparent)
							.error(R.mipmap.userplaceholder_transparent).into(imageview);
				} else if (fileSdInternal.exists()){
					Picasso.with(this)
							.load(fileSdInternal)
							.placeholder(R.mipmap.userplaceholder_transparent)
							.error(R.mipmap.userplaceholder_transparent).into(imageview);
				} else {
					imageview.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
					imageview.setImageResource(R.mipmap.userplaceholder_transparent);
				}
			}
			goingUsersLayout.addView(imageview);

		}

		goingUsersLayout.invalidate();
	}

	/**
	 * Reloads the single event post from a post/view URL. It stores the result as the current feed
	 * and as eventData, and patches the copy inside the feeds.ser list cache.
	 */
	private class FeedFetchTask extends AsyncTask<String, String, String> {

		JSONObject jsonResponse, responseError;
		JSONArray errorMsgs;
		File feedCacheFile;
		PagedOvertimeList feedCachedData;
		String status = "";
		String result = "";

		@Override
		protected String doInBackground(String... params) {
			feedCacheFile = new File(appContext.getFilesDir(), "feeds.ser");
			String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
			// The request carries a JSON content type and FrontEngine.authorization. A response
			// that is not JSON is caught below and leaves status empty, so onPostExecute does
			// nothing.
			result = FrontEngine.getInstance()
					.getText(params[0], headers, appContext);

					try {
						jsonResponse = new JSONObject(result);

						if (!jsonResponse.has("error")) {

							Post feedPost = new Post(jsonResponse);
							FrontEngine.getInstance().setFeed(feedPost);
							eventData = feedPost;

							// An existing cache is read and then deleted before being rewritten.
							// When there is no cache, an empty list is used, so the write below
							// still creates a feeds.ser with no items.
							if (feedCacheFile.exists()) {
								String ser;
								try {
									ser = (String) ObjectFiles
											.readObjectFromFile(feedCacheFile);
									feedCachedData = new Gson().fromJson(ser,
											PagedOvertimeList.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								feedCacheFile.delete();
							} else {
								feedCachedData = new PagedOvertimeList(
										new JSONArray());
							}

							// Every cached item whose id equals the reloaded event id is replaced
							// by the fresh Post. Other items are kept unchanged.
							for (int i = 0; i < feedCachedData.getItems().size(); i++) {
								if (feedCachedData.getItems().get(i).getId() == eventData.getId()) {
										feedCachedData.getItems().set(i, feedPost);
								}
							}

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(feedCachedData), feedCacheFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							status = "success";

						} else {
							responseError = jsonResponse.getJSONObject("error");
							errorMsgs = responseError.getJSONArray("messages");
							status = "error";
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The header is rebound only when refreshing is true, which swipe refresh and the
			// scroll loader set. Otherwise eventData is updated but the header is left as it was.
			if (result.equals("success")) {
				if (refreshing) {
					bindEventHeader();
				}
			}
		}
	}

	/**
	 * Loads one page of the event's posts. It decides between the network and the event cache
	 * file, merges and stores pages, prefetches the images they reference, and returns one of
	 * success, error, errorNoData or errorConnection for onPostExecute. An empty string is
	 * returned when the activity is gone.
	 */
	private class PostListTask extends
			AsyncTask<String, String, String> {
		JSONObject jsonResponse, jsonError, jsonPagination;
		JSONArray data, errorMsgs;
		PagedOvertimeList postCachedData, responsePostList;
		String status = "";
		String result = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// The loading text is shown only for a first-page load while online, and not during
			// swipe refresh or a broadcast reload. onPostExecute hides it under the same
			// condition.
			if (hasMorePages == false
					&& utils.isNetworkConnected(EventActivity.this)
					&& !refreshLayout.isRefreshing() && !fromRefresh) {

				showLoading();
			}

			// A footer is added while online when a next page is known and no swipe refresh is
			// running, which covers load-more requests.
			if (utils.isNetworkConnected(EventActivity.this)
					&& nextPage != -1 && !refreshLayout.isRefreshing()) {

				listView.addFooterView(footerView);
			}

		}

		@Override
		protected String doInBackground(String... params) {
			calendar = Calendar.getInstance();

			// The network is always used after a refresh or load-more. Without a refresh, the
			// network is used when there is no cache file or when IS_APP_CLOSED_POSTS reads YES,
			// which is also its value when the key is unset. Otherwise the cache is used until
			// refreshIntervalMillis has passed.
			if (refreshing == true) {
				String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
				result = FrontEngine.getInstance().getText(params[0], headers, appContext);
				FrontEngine.activityFeedLoadTime = calendar.getTimeInMillis();
				prefsEditor.putLong(AppConstants.DATE_LOAD_ACTIVITY_FEED, FrontEngine.activityFeedLoadTime).commit();
				// Each fetch stores the load time in FrontEngine.activityFeedLoadTime and in
				// preferences, and marks IS_APP_CLOSED_POSTS as NO so that later loads take the
				// time-based check.
				prefsEditor.putString("IS_APP_CLOSED_POSTS", "NO").commit();
			} else {
				if (eventCacheFile.exists() == false) {
					String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
					result = FrontEngine.getInstance().getText(params[0], headers, appContext);
					FrontEngine.activityFeedLoadTime = calendar.getTimeInMillis();
					prefsEditor.putLong(AppConstants.DATE_LOAD_ACTIVITY_FEED, FrontEngine.activityFeedLoadTime).commit();
					prefsEditor.putString("IS_APP_CLOSED_POSTS", "NO").commit();
				} else {
					String isAppClosed = prefs.getString("IS_APP_CLOSED_POSTS",
							"YES");
					if (isAppClosed.equals("YES")) {
						String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
						result = FrontEngine.getInstance().getText(params[0], headers, appContext);
						FrontEngine.activityFeedLoadTime = calendar.getTimeInMillis();
						prefsEditor.putLong(AppConstants.DATE_LOAD_ACTIVITY_FEED, FrontEngine.activityFeedLoadTime).commit();
						prefsEditor.putString("IS_APP_CLOSED_POSTS", "NO")
								.commit();
					} else {
						prefsEditor.putString("IS_APP_CLOSED_POSTS", "NO")
								.commit();
						FrontEngine.activityFeedLoadTime = prefs.getLong(AppConstants.DATE_LOAD_ACTIVITY_FEED, 0);
						long lastFetch = FrontEngine.activityFeedLoadTime;
						// calendar is taken again at the start of each load, so this difference and
						// every stored timestamp use the time of this request. For example, if
						// refreshIntervalMillis were 300000 and the timestamp was saved 6 minutes
						// before this request, diff is 360000 and a fetch runs.
						long diff = calendar.getTimeInMillis() - lastFetch;

						if (diff > FrontEngine.refreshIntervalMillis) {
							String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
							result = FrontEngine.getInstance().getText(params[0], headers, appContext);
							FrontEngine.activityFeedLoadTime = calendar.getTimeInMillis();
							prefsEditor.putLong(AppConstants.DATE_LOAD_ACTIVITY_FEED, FrontEngine.activityFeedLoadTime)
									.commit();
						} else {
							// errorConnection serves here as the marker for reading the cache. A
							// getText result equal to that string leads to the same cache path.
							result = "errorConnection";
						}
					}
				}
			}

			if (result.equals("errorConnection")) {
				// When the cache file is missing, the result is errorNoData and no list is shown.
				if (eventCacheFile.exists() == true) {

					String ser;
					try {
						ser = (String) ObjectFiles
								.readObjectFromFile(eventCacheFile);
						postCachedData = new Gson().fromJson(ser,
								PagedOvertimeList.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// The cache stores the next page in its pageSize field and the current page in
					// its total field. A stored next page above 0 restores nextPage, currentPage
					// and pageNumber, so scrolling continues from where the cache ends.
					int nextCachePage = postCachedData.getPageSize();

					if (nextCachePage > 0) {
						nextPage = postCachedData.getPageSize();
						currentPage = postCachedData.getTotal();
						pageNumber = nextPage;
					}

					status = "success";
				} else {
					status = "errorNoData";
				}

			} else {
				try {
					jsonResponse = new JSONObject(result);

					if (!jsonResponse.has("error")) {

						// The response must have both data and pagination. A missing key or a
						// response that is not JSON lands in the JSONException handler below and
						// becomes errorConnection.
						data = jsonResponse.getJSONArray("data");
						jsonPagination = jsonResponse
								.getJSONObject("pagination");
						prevPage = jsonPagination.getInt("prev");
						currentPage = jsonPagination.getInt("current");
						nextPage = jsonPagination.getInt("next");

						if (data.length() > 0) {

							// For load-more, the new items are appended to the items already
							// cached. A plain load replaces the whole cache with this page.
							if (loadingMore == true) {
								String ser;

								try {
									ser = (String) ObjectFiles
											.readObjectFromFile(eventCacheFile);
									postCachedData = new Gson()
											.fromJson(ser,
													PagedOvertimeList.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

								responsePostList = new PagedOvertimeList(data);

								postCachedData.getItems().addAll(
										responsePostList.getItems());
								// Pagination is saved in reused fields: total takes the current
								// page, pageSize the next page, and page the previous page.
								// Example: prev 1, current 2, next 3 is stored as total 2,
								// pageSize 3, page 1.
								postCachedData.setTotal(currentPage);
								postCachedData.setPageSize(nextPage);
								postCachedData.setPage(prevPage);

								eventCacheFile.delete();
							} else {
								postCachedData = new PagedOvertimeList(data);

								postCachedData.setTotal(currentPage);
								postCachedData.setPageSize(nextPage);
								postCachedData.setPage(prevPage);

							}

							// The old file is removed before the write. After writing, the list is
							// read back, so the adapter gets the same objects a later cache read
							// would produce.
							if (eventCacheFile.exists()) {
								eventCacheFile.delete();
							}

							try {
								ObjectFiles.writeStringToFile(new Gson()
												.toJson(postCachedData),
										eventCacheFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							if (eventCacheFile.exists()) {

								String ser;

								try {
									ser = (String) ObjectFiles
											.readObjectFromFile(eventCacheFile);
									postCachedData = new Gson().fromJson(ser,
											PagedOvertimeList.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							// Download any images of the cached posts that are not stored yet
							if (postCachedData.getItems().size() > 0) {

								// A download starts for every author picture, badge image,
								// tagged-user picture and photo URL pair whose last path segment
								// is not yet in the media directory. Empty URLs are skipped.
								for (Post p : postCachedData.getItems()) {

									if (p.getBy().getPictureUrl().equals("") == false) {
										String[] savedImage = p.getBy().getPictureUrl().split("/");
										File fileSd = new File(
												FrontEngine.mediaDirectory,
												savedImage[savedImage.length - 1].toString());
										if (fileSd.exists() == false) {
											FrontEngine.getInstance()
													.downloadFile(
															p.getBy().getPictureUrl());
										}
									}

									if (p.getBadge() != null
											&& p.getBadge().getImageUrl()
											.equals("") == false) {
										String[] savedImage = p.getBadge().getImageUrl().split("/");
										File fileSd = new File(
												FrontEngine.mediaDirectory,
												savedImage[savedImage.length - 1].toString());
										if (fileSd.exists() == false) {
											FrontEngine.getInstance()
													.downloadFile(
															p.getBadge()
																	.getImageUrl());
										}
									}

									if (p.getTagged() != null
											&& p.getTagged().size() > 0) {
										for (Post.TaggedUser user : p.getTagged()) {
											if (!user.getPictureUrl().equals("")) {
												String[] savedImage = user.getPictureUrl().split("/");
												File fileSd = new File(
														FrontEngine.mediaDirectory,
														savedImage[savedImage.length - 1].toString());
												if (fileSd.exists() == false) {
													FrontEngine.getInstance().downloadFile(user.getPictureUrl());
												}
											}

										}
									}

									if (p.getPhotoUrls() != null && p.getPhotoUrls().size() > 0) {
										for (int i = 0; i < p.getPhotoUrls().size(); i++) {
											String fileThumbUrl = p.getPhotoUrls().get(i);
											// getPhotoSdUrls is read with the same index as
											// getPhotoUrls, so both lists must be at least as
											// long. A pair is fetched only when both of its URLs
											// are non-empty.
											String fileSdThumbUrl = p.getPhotoSdUrls().get(i);
											if(!fileThumbUrl.equals("") &&
													!fileSdThumbUrl.equals("")) {

												String[] savedImage = fileThumbUrl.split("/");
												File fileThumb = new File(
														FrontEngine.mediaDirectory,
														savedImage[savedImage.length - 1].toString());
												if (fileThumb.exists() == false) {
													FrontEngine.getInstance()
															.downloadFile(fileThumbUrl);
												}
												String[] savedSdImage = fileSdThumbUrl.split("/");
												File fileSdThumb = new File(
														FrontEngine.mediaDirectory,
														savedSdImage[savedSdImage.length - 1].toString());
												if (fileSdThumb.exists() == false) {
													FrontEngine.getInstance()
															.downloadFile(fileSdThumbUrl);
												}

											}
										}
									}
								}

							}
							status = "success";
						} else {
							// A page with no data rows counts as errorNoData. This also happens
							// when a load-more returns nothing.
							status = "errorNoData";
						}
					} else {
						jsonError = jsonResponse.getJSONObject("error");
						// A server error object makes the result error and keeps its messages
						// array for the alert in onPostExecute.
						errorMsgs = jsonError.getJSONArray("messages");
						status = "error";
					}
				} catch (JSONException e) {
					e.printStackTrace();
					status = "errorConnection";
				}
			}

			// Whatever was loaded, an empty status tells onPostExecute to skip every view update
			// once onDestroy has run.
			if (destroyed) {
				status = "";
			}

			return status;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// For any non-empty result, the loading text is hidden under the same condition that
			// showed it, and the swipe spinner is stopped.
			if (!result.equals("")) {
				if (hasMorePages == false
						&& utils.isNetworkConnected(EventActivity.this)
						&& !refreshLayout.isRefreshing() && !fromRefresh) {

					hideLoading();
				}

				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);

				}

			}

			if (result.equals("success")) {

				if (!rotateAnimation.hasEnded()) {
					spinnerView.clearAnimation();
					spinnerView.setVisibility(View.GONE);
				}
				noMoreRecordsText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// The adapter is rebuilt from the full cached list each time, so after a load-more
				// it holds the earlier pages plus the new one. The footer is then removed.
				feedAdapter = new FeedAdapter(EventActivity.this,
						postCachedData.getItems());
				feedAdapter.notifyDataSetChanged();

				listView.setAdapter(feedAdapter);

				if (listView.getAdapter() != null) {
					listView.removeFooterView(footerView);
				}

				if (loadingMore == true) {
					loadingMore = false;
					// Jumps back to the row that was last visible when the load-more started.
					listView.setSelection(scrollPosition);

				}

				// Paging moves on only while online. Example: pagination next 3 sets pageNumber to
				// 3 and hasMorePages to true, so the next scroll to the bottom asks for page=3. A
				// next of -1 ends paging.
				if (utils.isNetworkConnected(EventActivity.this)) {

					if (nextPage != -1) {

						pageNumber = nextPage;
						hasMorePages = true;

					} else {
						hasMorePages = false;
					}

				} else {
					hasMorePages = false;
				}

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
											int arg2, long arg3) {

					}



				});

			} else if (result.equals("errorConnection")) {

				// The alert uses the shared network message. The list is still shown, whatever
				// adapter it had before.
				FrontEngine.getInstance().showAlertDialog(EventActivity.this,
						"Alert",
						getResources().getString(R.string.alert_network_conn));

				spinnerView.setVisibility(View.GONE);
				noMoreRecordsText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

			} else if (result.equals("errorNoData")) {

				spinnerView.setVisibility(View.INVISIBLE);
				noMoreRecordsText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				// With no posts, the "posts" caption in the header is hidden and the adapter is
				// removed, leaving only the header.
				postsText.setVisibility(View.GONE);
				listView.setAdapter(null);
			} else if (result.equals("error")) {
				try {
					// Only the first server message is shown to the user.
					FrontEngine.getInstance().showAlertDialog(EventActivity.this,
							"Alert", errorMsgs.get(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Scales the camera photo to a width of 1000 px, keeping its aspect ratio, with a progress
	 * indicator shown meanwhile. It then opens PostPhotoActivity for this event.
	 */
	private class ScaleBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {

		protected Bitmap doInBackground(Bitmap... params) {
			Bitmap bitmap = params[0];

			int wantWidth = 1000;
			// The height is 1000 divided by the width/height ratio, and never below 1. Example:
			// 4000 x 3000 gives 1000 x 750, 3000 x 4000 gives 1000 x 1333, and a 100000 x 10 strip
			// gives 1000 x 1.
			int wantHeight = Math.max(1, (int) (wantWidth / ((float) bitmap.getWidth() / (float) bitmap
					.getHeight())));

			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, wantWidth,
					wantHeight, true);

			return scaled;

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			utils.showProgress("show", EventActivity.this);

		}

		@Override
		protected void onPostExecute(Bitmap scaled) {
			super.onPostExecute(scaled);

			utils.showProgress("dismiss", EventActivity.this);

			// The scaled bitmap is handed over through the shared FrontEngine.bitmapCache instead
			// of the Intent. The event id goes along as post_parent_id.
			FrontEngine.bitmapCache.add(scaled);

			Intent intent = new Intent(EventActivity.this,
					PostPhotoActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("post_parent_id", eventData.getId());
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_bottom,
					R.anim.slide_out_top);
		}

	}

	/**
	 * Sends the RSVP change to the server. On success it updates the local event lists and counts
	 * at once, then redraws the header and starts a full reload of the post.
	 */
	private class SubmitStatusUpdate extends
			AsyncTask<String, String, String> {

		JSONObject jsonResponse, jsonData;
		JSONArray jsonMsgs;
		HashMap<String, String> responseData;
		String status = "", response = "", code = "", data = "",
				accountStatus = "", rsvpStatus = "";

		@Override
		protected String doInBackground(String... params) {
			rsvpStatus = params[0];
			String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
			responseData = FrontEngine.getInstance().postRequest(params[1], params[2],
					headers, EventActivity.this);

			// postRequest returns a map whose status, code and data entries drive the branches
			// below. Only a status of success leads to JSON parsing.
			status = responseData.get("status");
			code = responseData.get("code");
			data = responseData.get("data");

			try {
				if (status.equals("success")) {

					// A successful body must contain response.messages. If it is missing, a
					// JSONException leaves the response empty, and onPostExecute falls into its
					// alert branch.
					jsonData = new JSONObject(data);

					jsonResponse = jsonData.getJSONObject("response");

					jsonMsgs = jsonResponse.getJSONArray("messages");

					if (!jsonData.has("error")) {

						ArrayList<Profile> goingUsers = new ArrayList<Profile>();
						ArrayList<Profile> interestedUsers = new ArrayList<Profile>();

						if (eventData.getEvent().getGoingUsers() != null) {
							goingUsers = eventData.getEvent().getGoingUsers();
						}

						if (eventData.getEvent().getInterestedUsers() != null) {
							interestedUsers = eventData.getEvent()
									.getInterestedUsers();
						}

						// Going adds the user's profile at the front of the going list. It removes
						// the first matching entry from the interested list and adjusts both
						// counts. Example: going 4 and interested 2, with the user interested,
						// become going 5 and interested 1.
						if (rsvpStatus.equals("going")) {
							rsvpState = 0;
							goingUsers.add(0, FrontEngine.getInstance().getProfile());

							for (int i = 0, pos = interestedUsers.size(); i < pos; i++) {
								Profile prof = interestedUsers.get(i);
								if (Integer.parseInt(prof.getUserId()) == Integer.parseInt(FrontEngine.getInstance().getProfile().getUserId())
										&& Integer.parseInt(prof.getEmployeeId()) == Integer.parseInt(FrontEngine.getInstance().getProfile().getEmployeeId())) {
									interestedUsers.remove(prof);
									eventData
											.getEvent()
											.setInterestedCount(
													eventData.getEvent()
															.getInterestedCount() - 1);
									eventData.getEvent()
											.setInterestedUsers(interestedUsers);
									break;
								}
							}

							eventData.getEvent().setGoingUsers(goingUsers);
							eventData.getEvent().setGoingCount(
									eventData.getEvent().getGoingCount() + 1);

						} else if (rsvpStatus.equals("interested")) {
							// Interested mirrors the going branch: the profile goes to the front
							// of the interested list, any going entry is removed, and the counts
							// move the other way.
							rsvpState = 1;
							interestedUsers.add(0, FrontEngine.getInstance()
									.getProfile());

							for (int i = 0, pos = goingUsers.size(); i < pos; i++) {
								Profile prof = goingUsers.get(i);
								if (Integer.parseInt(prof.getUserId()) == Integer.parseInt(FrontEngine.getInstance().getProfile().getUserId())
										&& Integer.parseInt(prof.getEmployeeId()) == Integer.parseInt(FrontEngine.getInstance().getProfile().getEmployeeId())) {
									goingUsers.remove(prof);
									eventData.getEvent().setGoingCount(
											eventData.getEvent().getGoingCount() - 1);
									eventData.getEvent().setGoingUsers(goingUsers);
									break;
								}
							}

							eventData.getEvent().setInterestedCount(
									eventData.getEvent().getInterestedCount() + 1);
							eventData.getEvent().setInterestedUsers(
									interestedUsers);

						}

						response = "success";
					} else {
						response = "error";
					}

				} else {
					if (status.equals("errorConnection")) {
						response = "errorConnection";

					} else {
						response = "error2";

					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			utils.showProgress("show", EventActivity.this);
		}

		@Override
		protected void onPostExecute(String result) {
			utils.showProgress("dismiss", EventActivity.this);

			if (result.equals("success")) {
				// FeedFetchTask reloads the post so that server data replaces the local edits.
				// Meanwhile the buttons, the count text and the avatars are updated from the local
				// copy right away.
				String fetchUrl = FrontEngine.apiBaseUrl + "post/view?id=" + eventData.getId();
				new FeedFetchTask().executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, fetchUrl);

				if (rsvpStatus.equals("going")) {
					applyGoingButtonChecked();
					applyInterestedButtonDefault();
				} else if (rsvpStatus.equals("interested")) {
					applyGoingButtonDefault();
					applyInterestedButtonChecked();
				}

				if (goingUsersLayout != null){
					goingUsersLayout.removeAllViews();
				}

				String goinginterestedText;

				// Unlike bindEventHeader, the singular form is used for a count of 1. Example:
				// going 1 and interested 2 reads "1 person is going and 2 others are interested",
				// with both numbers in bold.
				if (eventData.getEvent().getGoingCount() == 1) {
					goinginterestedText = "<b>"
							+ eventData.getEvent().getGoingCount()
							+ "</b> person is going and ";
				} else {
					goinginterestedText = "<b>"
							+ eventData.getEvent().getGoingCount()
							+ "</b> people are going and ";
				}

				if (eventData.getEvent().getInterestedCount() == 1) {
					goinginterestedText += "<b>"
							+ eventData.getEvent().getInterestedCount()
							+ "</b> person is interested";
				} else {
					goinginterestedText += "<b>"
							+ eventData.getEvent().getInterestedCount()
							+ "</b> others are interested";
				}

				goingInterestedCount.setText(Html.fromHtml(goinginterestedText));

				if (eventData.getEvent().getGoingUsers() != null) {
					showGoingUsers(eventData.getEvent().getGoingUsers());
				}
			} else {
				// Every failure, server errors included, shows the same network-connection alert
				// text.
				if (result.equals("errorConnection")) {
					FrontEngine.getInstance().showAlertDialog(
							EventActivity.this,
							"Alert",
							getResources().getString(
									R.string.alert_network_conn));

				} else {
					FrontEngine.getInstance().showAlertDialog(
							EventActivity.this,
							"Alert",
							getResources().getString(
									R.string.alert_network_conn));
				}
			}
			super.onPostExecute(result);
		}
	}

}
