/*
 * Shows one observation: a header built from the observation held in FrontEngine, positive and
 * negative review counts, and an expandable list of review levels. onCreate checks the session,
 * styles the screen from the session theme, clears this observation's pending notification from a
 * cached list, then starts ObservationDetailTask. The task fetches the details, caches them per
 * observation id and falls back to that cache when offline; onPostExecute fills the list. A
 * broadcast receiver, registered in onResume and removed in onDestroy, reruns the same fetch when
 * a message for the shown team or employee arrives. The loading, dataFetched, visible and
 * destroyed flags are shared between these callbacks.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.LevelReviewAdapter;
import com.app.inboxhr.reflect.TypeToken;
import com.app.inboxhr.model.EmployeeReview;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Profile;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import app.serial.ObjectFiles;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ObservationDetailActivity extends NotificationActivity {

    /**
     * The observation on screen: seeded from FrontEngine in onCreate, replaced by each fetch or
     * cache read, and handed back to FrontEngine by the add button.
     */
    EmployeeReview observationData;
    TextView emptyText;

    /**
     * Taken from the "observationId" extra, 0 when absent; it names the per-observation cache file
     * and is matched against the "id" key of cached notification entries.
     */
    int observationId = 0;
    String observationTitle = "";
    String observationType = "";

    RelativeLayout toolbar, mainBgView;
    RelativeLayout addButton;
    /**
     * loading and dataFetched together pick the fetch style: onCreate sets true/false so the task
     * shows and later hides the spinner, while the receiver sets false/true so a refresh runs
     * without a spinner.
     */
    boolean loading = false;
    boolean dataFetched = false;

    /**
     * Set in onDestroy and read by doInBackground, which then returns "" so onPostExecute leaves
     * the views untouched.
     */
    boolean destroyed = false;
    ExpandableListView reviewListView;
    LevelReviewAdapter reviewAdapter;
    View footerView = null;

    TextView titleText, descText, positiveReviewsText, negativeReviewsText;
    ImageView detailImageView;

    /**
     * Holds the Gson JSON of the last fetched observation, stored through ObjectFiles, and read
     * back when the network call reports "errorConnection".
     */
    File reviewsCacheFile;

    ImageView addButtonBgView, addButtonIcon;

    /**
     * Entries from the notification cache file, each read through its "id" and "nid" keys; rebuilt
     * from the file on every read.
     */
    ArrayList<HashMap<String, String>> notificationList;

    /**
     * visible is cleared in onStop and set in onResume, so the receiver cancels system
     * notifications only for the front screen; registered keeps onResume from registering the
     * receiver twice.
     */
    private boolean visible = true, registered = false;

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_UP)
                return false;

            FrontEngine.feedsFragmentName = "ObservationFragment";
            // Leaves the same way as the cross button: CLEAR_TOP returns to an existing
            // MainActivity, with the slide-left transition.
            Intent intent = new Intent(ObservationDetailActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return false;
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * Picks singular wording only for exactly 1; 0 and anything above 1 get the plural, e.g. 0
     * gives "0 positive reviews" and 1 gives "1 negative review".
     */
    public void showReviewCounts(EmployeeReview employeeReview){
        if(employeeReview.getPositiveReviews() == 1) {
            positiveReviewsText.setText(employeeReview.getPositiveReviews() + " positive review");
        } else {
            positiveReviewsText.setText(employeeReview.getPositiveReviews() + " positive reviews");
        }
        if(employeeReview.getNegativeReviews() == 1) {
            negativeReviewsText.setText(employeeReview.getNegativeReviews() + " negative review");
        } else {
            negativeReviewsText.setText(employeeReview.getNegativeReviews() + " negative reviews");
        }
    }


    ImageView spinner;

    TextView titleView;
    ImageView userImageView, iconView;

    ImageButton crossButton;

    /**
     * Pairs with hideLoading; rotateAnimation comes from the parent class and must exist before
     * this runs, and spinner is only set in onCreate.
     */
    public void showLoading() {

        emptyText.setText("Loading..");
        emptyText.setVisibility(View.VISIBLE);

        spinner.setVisibility(View.VISIBLE);
        spinner.startAnimation(rotateAnimation);
    }

    public void hideLoading() {

        emptyText.setVisibility(View.GONE);

        spinner.clearAnimation();
        spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Returns true only when FrontEngine has both a profile and a session; otherwise, or if
     * reading them throws NullPointerException, it starts Splash in a new cleared task and returns
     * false.
     */
    public boolean checkSession(Activity activity) {

        boolean isSession = false;
        try {
            // The profile is checked before the session, so a missing profile alone is enough to
            // send the user to Splash.
            if (FrontEngine.getInstance().getProfile() == null &&
                    !(FrontEngine.getInstance().getProfile() instanceof Profile)) {

                Intent intent = new Intent(activity, Splash.class);
                // NEW_TASK with CLEAR_TASK drops every activity of the task, so back from Splash
                // cannot return to this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else if (FrontEngine.getInstance().getSession() == null &&
                    !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {

                Intent intent = new Intent(activity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                isSession = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent(activity, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        return isSession;
    }

    View detailBarView;

    private File notificationCacheFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.observation_detail_activity);

        appContext = this;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        }

        // Must come before the rest of onCreate, which reads FrontEngine's session for colours and
        // the logo; without a session the method stops here and no fetch is started.
        if (!checkSession(this))
            return;

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);

        getSupportActionBar().setElevation(0);

        LayoutInflater inflator = this
                .getLayoutInflater();
        // The custom action bar view is inflated and set before its parent Toolbar is read, since
        // getParent is only non-null once the view is attached.
        View v = inflator.inflate(R.layout.actionbar, null);

        getSupportActionBar().setCustomView(v);
        Toolbar parent = (Toolbar) v.getParent();
        // Removes the Toolbar's default insets so the custom bar spans the full width.
        parent.setContentInsetsAbsolute(0, 0);

        notificationCacheFile = new File(getFilesDir(), "notification_observations.ser");

        // A missing extra leaves id 0, which still builds a cache file name and a request URL with
        // id=0.
        observationId = getIntent().getIntExtra("observationId", 0);

        if (getIntent().hasExtra("observationTitle")) {
            observationTitle = getIntent().getStringExtra("observationTitle");
        }

        if (getIntent().hasExtra("observationType")) {
            observationType = getIntent().getStringExtra("observationType");
        }

        // One cache file per observation, e.g. id 42 gives "observationReviews_42.ser" in the
        // app's files directory.
        reviewsCacheFile = new File(getFilesDir(), "observationReviews_" + observationId + ".ser");

        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        titleView = (TextView) findViewById(R.id.actionbar_title);
        userImageView = (ImageView) findViewById(R.id.actionbar_user_image);
        iconView = (ImageView) findViewById(R.id.actionbar_icon);
        crossButton = (ImageButton) findViewById(R.id.actionbar_cross);

        userImageView.setVisibility(View.GONE);

        titleView.setTypeface(lightFont);
        titleView.setText("Observation");
        titleView.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

        toolbar.setBackgroundResource(R.mipmap.header);

        // Only the last "/" segment of the logo URL is used as a local file name, searched first
        // in FrontEngine.mediaDirectory, then in the files directory, and otherwise replaced by
        // the bundled company icon.
        String iconUrl = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getLogoUrl(), "/");
        File iconFile = new File(FrontEngine.mediaDirectory, iconUrl);
        File iconFile2 = new File(this.getFilesDir(), iconUrl);

        if (iconFile.exists()) {
            Picasso.with(this).load(iconFile).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(iconView);
        } else if (iconFile2.exists()) {
            Picasso.with(this).load(iconFile2).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(iconView);
        } else {
            iconView.setImageResource(R.mipmap.nav_company_icon);
        }

        // userImageView is hidden above, so this listener only acts if something makes it visible
        // again.
        userImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPaused is set on FrontEngine before StartDiscussionActivity is launched.
                FrontEngine.getInstance().isPaused = true;
                Activity startDiscussionActivity = new StartDiscussionActivity();
                Intent intent = new Intent(ObservationDetailActivity.this, startDiscussionActivity.getClass());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });

        crossButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FrontEngine.feedsFragmentName = "ObservationFragment";
                Intent intent = new Intent(ObservationDetailActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        mainBgView = (RelativeLayout) findViewById(R.id.main_bg);
        addButton = (RelativeLayout) findViewById(R.id.discussion_add_button);
        addButtonBgView = (ImageView) findViewById(R.id.discussion_add_button_bg);
        addButtonIcon = (ImageView) findViewById(R.id.discussion_add_button_icon);

        spinner = (ImageView) findViewById(R.id.spinner);
        spinner.setColorFilter(FrontEngine.getInstance().getSession().getMainTextColor(), PorterDuff.Mode.SRC_ATOP);

        titleText = (TextView) findViewById(R.id.observation_detail_title);
        descText = (TextView) findViewById(R.id.observation_detail_desc);
        positiveReviewsText = (TextView) findViewById(R.id.observation_detail_pos_reviews);
        negativeReviewsText = (TextView) findViewById(R.id.observation_detail_neg_reviews);

        detailImageView = (ImageView) findViewById(R.id.observation_detail_image);

        reviewListView = (ExpandableListView) findViewById(R.id.observation_detail_listview);

        emptyText = (TextView) findViewById(R.id.no_more_records);

        // The pagination footer is inflated against the list with attachToRoot false, so it takes
        // the list's layout params without being added; onPostExecute removes it after each fetch.
        footerView = ((LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.pagination_footer, reviewListView, false);

        detailBarView = findViewById(R.id.observation_detail_bar);

        emptyText.setTypeface(lightFont);
        titleText.setTypeface(boldFont);
        descText.setTypeface(lightFont);
        positiveReviewsText.setTypeface(lightFont);
        negativeReviewsText.setTypeface(lightFont);

        emptyText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        titleText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        descText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        positiveReviewsText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        negativeReviewsText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        detailBarView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

        mainBgView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        addButtonBgView.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
        addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getTextInverseColor(), PorterDuff.Mode.SRC_ATOP);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the current observation to FrontEngine so ObservationPostActivity can read
                // it; the "detail" type extra tells it where it was opened from.
                FrontEngine.getInstance().setObservation(observationData);

                Intent postObservations = new Intent(ObservationDetailActivity.this, ObservationPostActivity.class);
                postObservations.putExtra("type", "detail");
                postObservations.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(postObservations);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });

        // Only swaps the icon tint while pressed, main text colour on down and inverse text colour
        // on up; returning false lets the click listener still fire.
        addButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getMainTextColor(), PorterDuff.Mode.SRC_ATOP);
                    }
                    break;
                    case MotionEvent.ACTION_UP: {

                        addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getTextInverseColor(), PorterDuff.Mode.SRC_ATOP);
                    }
                    break;
                }
                return false;
            }
        });

        // The header is drawn from the observation already stored in FrontEngine, before any
        // network result; without one, the header stays empty until nothing fills it, since
        // onPostExecute only updates the counts and list.
        if(FrontEngine.getInstance().getObservation() != null) {
            observationData = FrontEngine.getInstance().getObservation();

            // The add button background shows for "Employee" observations when FrontEngine.readIds
            // is non-empty, and for any other type when FrontEngine's comments list is non-empty.
            if(observationData.getType().equals("Employee")) {
                if(FrontEngine.getInstance().readIds.size() > 0) {
                    addButtonBgView.setVisibility(View.VISIBLE);
                } else {
                    addButtonBgView.setVisibility(View.GONE);
                }
            } else {
                if(FrontEngine.getInstance().getComments().size() > 0) {
                    addButtonBgView.setVisibility(View.VISIBLE);
                } else {
                    addButtonBgView.setVisibility(View.GONE);
                }
            }

            String image = "";

            if(observationData.getType().equals("Employee")) {

                if(FrontEngine.getInstance().readIds.size() > 0) {
                    addButtonBgView.setVisibility(View.VISIBLE);
                } else {
                    addButtonBgView.setVisibility(View.GONE);
                }

                // Employee observations show the reviewed employee's full name and "designation,
                // department" as the description.
                titleText.setText(observationData.getReviewed().getToEmployee().getFirstName() + " " + observationData.getReviewed().getToEmployee().getLastName());

                String jobDetail = observationData.getReviewed().getToEmployee().getEmployeeDesignation() + ", " +
                        observationData.getReviewed().getToEmployee().getDepartmentName();

                descText.setText(jobDetail);

                image = utils.getLastSplitPart(observationData.getReviewed().getToEmployee().getPictureUrl(), "/");

            } else {

                if(FrontEngine.getInstance().getComments().size() > 0) {
                    addButtonBgView.setVisibility(View.VISIBLE);
                } else {
                    addButtonBgView.setVisibility(View.GONE);
                }

                // Team observations show the team name and its project names.
                titleText.setText(observationData.getReviewed().getToTeam().getName());

                // Project names are joined with ", " and no trailing separator, e.g. projects A
                // and B give "A, B"; a team with no projects shows "N/A".
                String projects = "";
                if(observationData.getReviewed().getToTeam().getProjects().size() > 0) {
                    for (int i = 0; i < observationData.getReviewed().getToTeam().getProjects().size(); i++) {
                        projects += observationData.getReviewed().getToTeam().getProjects().get(i).getName();
                        if (i < (observationData.getReviewed().getToTeam().getProjects().size() - 1))
                            projects += ", ";
                    }
                } else {
                    projects = "N/A";
                }

                descText.setText(projects);

                String path = observationData.getReviewed().getToTeam().getImageUrl();
                image = utils.getLastSplitPart(path, "/");
            }

            // The picture's last URL segment is looked up in the media directory, then the files
            // directory; when neither exists, or the URL gave an empty name, the large placeholder
            // is shown over the separator colour.
            if(!image.equals("")){

                File imageFile = new File(FrontEngine.mediaDirectory, image);
                File imageFile2 = new File(getFilesDir(), image);

                if(imageFile.exists()){
                    Picasso.with(this).load(imageFile).placeholder(R.mipmap.userplaceholder_transparent_large)
                            .error(R.mipmap.userplaceholder_transparent_large).into(detailImageView);
                }
                else if(imageFile2.exists()){

                    Picasso.with(this).load(imageFile2).placeholder(R.mipmap.userplaceholder_transparent_large)
                            .error(R.mipmap.userplaceholder_transparent_large).into(detailImageView);
                }
                else{
                    detailImageView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    detailImageView.setImageResource(R.mipmap.userplaceholder_transparent_large);
                }
            }
            else {
                detailImageView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                detailImageView.setImageResource(R.mipmap.userplaceholder_transparent_large);
            }
        }

        // Remove this observation's pending notification from the cached list
        if (notificationCacheFile.exists()) {
            // The whole cached list is read and the file deleted before editing, so the write
            // below recreates it with the reduced list.
            if (notificationCacheFile.exists()) {
                try {
                    String notificationsJson = (String) ObjectFiles.readObjectFromFile(notificationCacheFile);
                    Type notificationType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType();
                    // The file holds a JSON string, which Gson turns into the list of string maps
                    // using the TypeToken's generic type.
                    notificationList = new Gson().fromJson(notificationsJson, notificationType);
                } catch (NotSerializableException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                notificationCacheFile.delete();
            }

            // Only the first entry whose "id" equals this observation's id is handled: its "nid"
            // is parsed as the notification id and cancelled, then the entry is dropped. For
            // example, id 42 and entry {"id":"42","nid":"7"} cancel notification 7.
            if (notificationList != null && notificationList.size() > 0) {
                int localLatestId = 0;
                for (int i = 0, j = notificationList.size(); i < j; i++) {
                    if (notificationList.get(i).get("id").equals(String.valueOf(observationId))) {

                        // Integer.valueOf throws NumberFormatException if "nid" is not a number,
                        // and get("id") must be present in every entry checked before the match.
                        localLatestId = Integer.valueOf(notificationList.get(i).get("nid"));
                        FrontEngine.cancelNotification(ObservationDetailActivity.this, localLatestId);
                        notificationList.remove(i);
                        break;
                    }
                }
            }

            try {
                // Written back even when no entry matched, so the file keeps the remaining
                // entries.
                ObjectFiles.writeStringToFile(new Gson().toJson(notificationList), notificationCacheFile);
            } catch (NotSerializableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // These values make the task's onPreExecute show the spinner and its onPostExecute hide
        // it.
        loading = true;
        dataFetched = false;

        // The type extra is passed as given, empty when it was not supplied.
        String detailApiUrl = FrontEngine.apiBaseUrl + "observations/details?id=" + observationId + "&type=" + observationType;

        ObservationDetailTask observationDetailTask = new ObservationDetailTask();
        // THREAD_POOL_EXECUTOR lets this fetch run alongside other AsyncTasks instead of waiting
        // in the serial queue.
        observationDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, detailApiUrl);
    }

    /**
     * Fetches one observation's details and returns a status string that onPostExecute acts on:
     * "success", "errorNoData", "error", or "" when the activity is gone or the response could not
     * be parsed.
     */
    private class ObservationDetailTask extends AsyncTask<String, Void, String> {

        /**
         * Stays "" unless a branch below sets it, so a JSONException leaves the result empty.
         */
        String resultStatus = "";
        String responseBody = "";

        JSONObject responseObject, errorObject, dataObject;
        JSONArray errorMessages;

        protected String doInBackground(String... urls) {

            // Header name and value pairs, in order, for getText: content type JSON and the stored
            // authorization value.
            String[] urlParameters = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            responseBody = FrontEngine.getInstance().getText(urls[0], urlParameters, appContext);

            // getText signals a failed connection with the "errorConnection" string rather than an
            // exception.
            if (responseBody.equals("errorConnection")) {

                // Offline: fall back to the cached copy of this observation
                if (reviewsCacheFile.exists()) {
                    try {
                        String employeeReviewJson = (String) ObjectFiles.readObjectFromFile(reviewsCacheFile);
                        observationData = new Gson().fromJson(employeeReviewJson, EmployeeReview.class);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Success is reported whenever the cache file exists; observationData then
                    // holds the cached copy, or its earlier value if reading throws.
                    resultStatus = "success";
                } else {
                    resultStatus = "errorNoData";
                }

            } else {

                try {
                    responseObject = new JSONObject(responseBody);

                    // A response without an "error" key must carry a "data" object; getJSONObject
                    // throws JSONException when it is missing.
                    if (!responseObject.has("error")) {

                        dataObject = responseObject.getJSONObject("data");

                        // An empty data object counts as no data rather than an error.
                        if (dataObject.length() > 0) {

                            observationData = new EmployeeReview(dataObject);

                            // The old cache file is removed and rewritten with the new
                            // observation, so the offline fallback always sees the latest
                            // successful fetch.
                            if (reviewsCacheFile.exists()) {
                                reviewsCacheFile.delete();
                            }

                            try {
                                ObjectFiles.writeStringToFile(new Gson().toJson(observationData), reviewsCacheFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Team and employee pictures are downloaded into the media directory
                            // when not already there, so the header lookup in onCreate can find
                            // them on a later visit.
                            if(observationData != null) {
                                if(observationData.getReviewed().getToTeam() != null) {
                                    String path = observationData.getReviewed().getToTeam().getImageUrl();

                                    if(!path.equals("")){
                                        // The file name is the last "/" segment, e.g.
                                        // ".../img/team.png" becomes "team.png".
                                        String[] parts = path.split("/");

                                        File projectImage = new File(FrontEngine.mediaDirectory, parts[parts.length - 1].toString());

                                        if(!projectImage.exists()) {
                                            FrontEngine.getInstance().downloadFile(path);
                                        }
                                    }
                                }

                                if(observationData.getReviewed().getToEmployee() != null){
                                    String path = observationData.getReviewed().getToEmployee().getPictureUrl();

                                    if(!path.equals("")){
                                        String[] parts = path.split("/");

                                        File employeeImage = new File(FrontEngine.mediaDirectory, parts[parts.length - 1].toString());

                                        if(!employeeImage.exists()) {
                                            FrontEngine.getInstance().downloadFile(path);
                                        }
                                    }
                                }
                            }

                            resultStatus = "success";
                        } else {
                            resultStatus = "errorNoData";
                        }

                    } else {
                        // The first entry of the "messages" array is shown by onPostExecute in an
                        // alert.
                        errorObject = responseObject.getJSONObject("error");
                        errorMessages = errorObject.getJSONArray("messages");
                        resultStatus = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Checked after the work is done, so a destroyed activity still gets its cache written
            // but its views are never updated.
            if (destroyed) {
                return "";
            }

            return resultStatus;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            // Spinner shows only for the onCreate fetch; receiver refreshes set loading false and
            // dataFetched true, so they skip it.
            if (loading && !dataFetched) {
                showLoading();
            }
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // An empty result, from a destroyed activity or a parse failure, skips hiding the
            // loader and every branch below.
            if (!result.equals("")) {

                if (loading && !dataFetched) {
                    hideLoading();
                    loading = false;
                }

                reviewListView.removeFooterView(footerView);
            }

            if (result.equals("success")) {

                // Stops the spinner if its rotation is still running, even when the loading flags
                // did not call hideLoading.
                if (!rotateAnimation.hasEnded()) {

                    spinner.clearAnimation();
                    spinner.setVisibility(View.INVISIBLE);
                }

                // Counts are refreshed on every success, including a cached copy used offline.
                showReviewCounts(observationData);

                if(observationData.getLevels().size() > 0) {
                    emptyText.setVisibility(View.GONE);
                    reviewListView.setVisibility(View.VISIBLE);

                    // A new adapter is made from the levels on every success, so a refresh
                    // replaces the whole list rather than merging.
                    reviewAdapter = new LevelReviewAdapter(ObservationDetailActivity.this, observationData.getLevels());

                    reviewAdapter.notifyDataSetChanged();
                    reviewListView.setAdapter(reviewAdapter);

                    reviewListView.setGroupIndicator(null);

                    int count = reviewAdapter.getGroupCount();

                    // Counts from 1 to count and expands position - 1, which opens every group,
                    // indexes 0 to count - 1.
                    for (int position = 1; position <= count; position++)
                        reviewListView.expandGroup(position - 1);

                    reviewListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            return;
                        }
                    });
                } else {
                    reviewListView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText("Nothing here.");
                }

            } else if (result.equals("errorConnection")) {

                emptyText.setVisibility(View.GONE);
                reviewListView.setVisibility(View.VISIBLE);

            } else if (result.equals("errorNoData")) {

                // Shown both for an empty data object and for being offline with no cache file.
                reviewListView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("Nothing here.");

            } else if (result.equals("error")) {
                try {
                    // Shows only the first message; get(0) throws JSONException on an empty array,
                    // which is caught and printed.
                    FrontEngine.getInstance().showAlertDialog(ObservationDetailActivity.this, "Alert", errorMessages.get(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Listens for "com.app.inboxhr.DISPLAY_MESSAGE" broadcasts carrying "message_int",
     * "message_view_int" and "message"; a zero or missing code or id is ignored.
     */
    private final BroadcastReceiver messageReceiver5 = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                // getExtras() is read without a null check, so a broadcast with no extras throws
                // here.
                int indicator = intent.getExtras().getInt("message_int", 0);
                int id = intent.getExtras().getInt("message_view_int", 0);

                if (indicator != 0 && id != 0) {

                    String newMessage = intent.getExtras().getString("message", "");

                    // For this code the id is compared with the reviewed team's id, for
                    // REQUEST_CODE_1109 with the reviewed employee's id; a mismatch shows the
                    // message in an alert instead of refreshing.
                    if (indicator == AppConstants.REQUEST_CODE_1110) {

                        // observationData must be set before any such broadcast arrives, since it
                        // is read without a null check.
                        if(observationData.getReviewed().getToTeam() != null && observationData.getReviewed().getToTeam().getId() == id) {

                            if (notificationCacheFile.exists()) {
                                try {
                                    String notificationsJson = (String) ObjectFiles.readObjectFromFile(notificationCacheFile);
                                    Type notificationType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                                    }.getType();
                                    notificationList = new Gson().fromJson(notificationsJson, notificationType);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // Same read, delete, edit and rewrite of the notification cache as
                                // onCreate, so the matching entry is removed before the refresh.
                                notificationCacheFile.delete();

                                if (notificationList != null && notificationList.size() > 0) {
                                    int localLatestId = 0;
                                    for (int i = 0, j = notificationList.size(); i < j; i++) {
                                        if (notificationList.get(i).get("id").equals(String.valueOf(observationId))) {

                                            localLatestId = Integer.valueOf(notificationList.get(i).get("nid"));
                                            // The entry is removed either way, but the system
                                            // notification is cancelled only while this screen is
                                            // in front.
                                            if (visible)
                                                FrontEngine.cancelNotification(ObservationDetailActivity.this, localLatestId);
                                            notificationList.remove(i);
                                            break;
                                        }
                                    }
                                }

                                try {
                                    ObjectFiles.writeStringToFile(new Gson().toJson(notificationList), notificationCacheFile);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Marks the data as already shown so the refresh updates the list
                            // without the loading spinner.
                            loading = false;
                            dataFetched = true;

                            String detailApiUrl = FrontEngine.apiBaseUrl + "observations/details?id=" + observationId + "&type=" + observationType;

                            ObservationDetailTask observationDetailTask = new ObservationDetailTask();
                            observationDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, detailApiUrl);

                        } else {
                            FrontEngine.getInstance().showAlertDialog(context, "", newMessage);
                        }

                    } else if (indicator == AppConstants.REQUEST_CODE_1109) {

                        // Same handling as the team branch, keyed on the reviewed employee's id
                        // instead.
                        if(observationData.getReviewed().getToEmployee() != null && observationData.getReviewed().getToEmployee().getId() == id) {

                            if (notificationCacheFile.exists()) {
                                try {
                                    String notificationsJson = (String) ObjectFiles.readObjectFromFile(notificationCacheFile);
                                    Type notificationType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                                    }.getType();
                                    notificationList = new Gson().fromJson(notificationsJson, notificationType);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                notificationCacheFile.delete();

                                if (notificationList != null && notificationList.size() > 0) {
                                    int localLatestId = 0;
                                    for (int i = 0, j = notificationList.size(); i < j; i++) {
                                        if (notificationList.get(i).get("id").equals(String.valueOf(observationId))) {

                                            localLatestId = Integer.valueOf(notificationList.get(i).get("nid"));
                                            if (visible)
                                                FrontEngine.cancelNotification(ObservationDetailActivity.this, localLatestId);
                                            notificationList.remove(i);
                                            break;
                                        }
                                    }
                                }

                                try {
                                    ObjectFiles.writeStringToFile(new Gson().toJson(notificationList), notificationCacheFile);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            loading = false;
                            dataFetched = true;

                            String detailApiUrl = FrontEngine.apiBaseUrl + "observations/details?id=" + observationId + "&type=" + observationType;

                            ObservationDetailTask observationDetailTask = new ObservationDetailTask();
                            observationDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, detailApiUrl);

                        } else {
                            FrontEngine.getInstance().showAlertDialog(context, "", newMessage);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // Set after super.onDestroy so any task still running returns "" and never touches the
        // destroyed views.
        destroyed = true;

        try {
            // The receiver is registered on the first onResume and removed only here, so it stays
            // registered while the activity is stopped. Unregistering throws if it was never
            // registered, and that exception is ignored.
            this.unregisterReceiver(this.messageReceiver5);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered once, on the first resume, and the flag keeps later resumes
        // from registering it again.
        visible = true;
        if (!registered)
            this.registerReceiver(messageReceiver5, new IntentFilter(
                    "com.app.inboxhr.DISPLAY_MESSAGE"));
        registered = true;

        // Each resume sends one screen view hit named "Observation Reviews" through FrontEngine's
        // default tracker.
        Tracker tracker = FrontEngine.getInstance().getDefaultTracker();
        tracker.setScreenName("Observation Reviews");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Only this flag changes; the receiver keeps running, so broadcasts still refresh the data
        // while the screen is stopped.
        visible = false;
    }
}
