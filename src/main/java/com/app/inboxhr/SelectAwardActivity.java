/*
 * Shows the award badges a user can pick from, loaded from the server or from a serialized cache
 * file. onCreate checks the session, themes a custom action bar from the session's colors and
 * logo, and starts LoadAwardsTask. The task fetches or reads the list in the background and
 * returns a status string, and onPostExecute switches between the list, the spinner and the
 * "Nothing here." text based on it. The shared refreshRequested flag tells the task whether the
 * run came from pull-to-refresh. The close button and the back key both reset the same FrontEngine
 * statics and return to MainActivity.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.AwardListAdapter;
import com.app.inboxhr.model.Badge;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.ItemList;
import com.app.inboxhr.model.Profile;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import app.serial.ObjectFiles;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Its views, cache file and list are set only after isSessionValid passes in onCreate, so they
 * stay null when the session check redirects to Splash.
 */
public class SelectAwardActivity extends NotificationActivity {
    RelativeLayout mainLayout;
    RelativeLayout toolbarLayout;
    TextView titleText;
    ImageButton closeButton;
    ImageView actionBarIcon;
    ImageView userImage;
    ImageView spinner;
    TextView statusText;
    ListView awardListView;
    AwardListAdapter awardAdapter;
    /**
     * Points to awards.ser in the app's files directory; the task writes the server list there as
     * Gson JSON and reads it back when it has no fresh response.
     */
    File awardsCacheFile;
    /**
     * Written on the task's background thread and read in onPostExecute, which needs it non-null
     * whenever the status is "success".
     */
    ItemList awardList;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Returns true only when both the profile and the session are non-null. Because instanceof is
     * false for null, each negated condition holds exactly when the getter returns null. Every
     * failing path starts Splash with NEW_TASK|CLEAR_TASK, which clears the back stack.
     */
    public boolean isSessionValid(Activity ac) {
        boolean valid = false;

        try {
            if (!(FrontEngine.getInstance().getProfile() != null || FrontEngine.getInstance().getProfile() instanceof Profile)) {
                Intent intent = new Intent(ac, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.startActivity(intent);
                this.overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
            } else if (!(FrontEngine.getInstance().getSession() != null || FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
                Intent intent = new Intent(ac, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.startActivity(intent);
                this.overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
            } else
                valid = true;
        } catch (NullPointerException e) {
            // A NullPointerException thrown while checking the profile or session also counts as
            // an invalid session and sends the user to Splash.
            e.printStackTrace();
            Intent intent = new Intent(ac, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            this.startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_right);
        }

        // Stays false unless the final else branch ran.
        return valid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.select_awards);

        // Status bar coloring needs API 21, so older devices keep their default.
        if (Build.VERSION.SDK_INT >= 21) {
            this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.color_black));
        }

        // All later setup depends on FrontEngine's session, so it runs only when the check passed.
        if (this.isSessionValid(SelectAwardActivity.this)) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0f);

            View customView = getLayoutInflater().inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(customView);
            // The inflated action bar view is placed inside a Toolbar; clearing its content insets
            // lets the custom layout reach both edges.
            Toolbar parent = (Toolbar) customView.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            this.toolbarLayout = (RelativeLayout) this.findViewById(R.id.toolbar);
            this.awardsCacheFile = new File(this.getFilesDir(), "awards.ser");
            this.titleText = (TextView) this.findViewById(R.id.actionbar_title);
            this.userImage = (ImageView) this.findViewById(R.id.actionbar_user_image);
            this.actionBarIcon = (ImageView) this.findViewById(R.id.actionbar_icon);
            this.closeButton = (ImageButton) this.findViewById(R.id.actionbar_cross);

            this.titleText.setTypeface(this.lightFont);
            this.titleText.setText("Select Award");
            // Title and other colors come from the session, so the branding follows the logged-in
            // company's theme.
            this.titleText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

            this.toolbarLayout.setBackgroundResource(R.mipmap.header);

            // Company icon: look in the media folder first, then in the app's files
            String strIcon = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getLogoUrl(), "/");
            // The file name is the last "/"-separated part of the logo URL, so a logo URL ending
            // in /logos/acme.png becomes acme.png. The media directory is checked before the app
            // files directory, and the tinted bundled icon is used if neither holds the file.
            if (!strIcon.equals("")) {
                File localIcon = new File(FrontEngine.mediaDirectory, strIcon);
                File secIcon = new File(this.getFilesDir(), strIcon);
                if (localIcon.exists()) {
                    Picasso.with(this).load(localIcon)
                            .placeholder(R.mipmap.nav_company_icon)
                            .error(R.mipmap.nav_company_icon)
                            .into(this.actionBarIcon);
                } else if (secIcon.exists()) {
                    Picasso.with(this).load(secIcon)
                            .placeholder(R.mipmap.nav_company_icon)
                            .error(R.mipmap.nav_company_icon)
                            .into(this.actionBarIcon);
                } else {
                    // Tinting with SRC_ATOP recolors the bundled icon's opaque pixels in the
                    // session's secondary text color.
                    this.actionBarIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
                    this.actionBarIcon.setImageResource(R.mipmap.nav_company_icon);
                }
            } else {
                this.actionBarIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
                this.actionBarIcon.setImageResource(R.mipmap.nav_company_icon);
            }

            this.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resets the same FrontEngine statics as onBackPressed before leaving, so the
                    // feeds screen opens with no subject, sender, selection or pending state.
                    FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                    FrontEngine.lastSubject = "";
                    FrontEngine.selectedEmployees.clear();
                    FrontEngine.selectedEmployees.clear();
                    FrontEngine.pendingNotificationIds.clear();
                    FrontEngine.lastSender = "";
                    FrontEngine.retryCount = 0;
                    FrontEngine.isDownloading = false;

                    Intent intent = new Intent(SelectAwardActivity.this, MainActivity.class);
                    // CLEAR_TOP reuses an existing MainActivity in the stack and finishes the
                    // activities above it, including this one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    SelectAwardActivity.this.startActivity(intent);
                    SelectAwardActivity.this.overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

                }
            });

            awardListView = (ListView) this.findViewById(R.id.select_award_listview);
            this.swipeRefresh = (SwipeRefreshLayout) this.findViewById(R.id.swipeContainer);
            // Moves the refresh indicator's start and end offsets to 0 and 5 pixels.
            this.swipeRefresh.setProgressViewOffset(false, 0, 5);

            this.mainLayout = (RelativeLayout) this.findViewById(R.id.select_award_main_bg);
            this.spinner = (ImageView) this.findViewById(R.id.spinner);
            this.spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
            this.statusText = (TextView) this.findViewById(R.id.no_more_records);
            this.statusText.setTypeface(this.lightFont);
            this.statusText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

            // Hides any soft keyboard left open from the previous screen.
            InputMethodManager inmm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inmm.hideSoftInputFromWindow(awardListView.getWindowToken(), 0);

            // pagination=0 requests the badge list in one call; the same URL is built again for
            // pull-to-refresh.
            String AWARD_URL = FrontEngine.apiBaseUrl + "badge/list?pagination=0";
            // Running on THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks
            // instead of queuing behind them on the serial executor.
            new LoadAwardsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AWARD_URL);
            this.mainLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                       @Override
                                       public void onRefresh() {
                                           // The flag must be set before the task starts:
                                           // onPreExecute reads it to skip the full-screen loader,
                                           // and doInBackground reads it to bypass the cache.
                                           refreshRequested = true;
                                           String AWARD_URL = FrontEngine.apiBaseUrl + "badge/list?pagination=0";
                                           new LoadAwardsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AWARD_URL);
                                       }
                                   }

            );
        }

    }

    /**
     * Shared between the UI thread, which sets it, and the task's background thread, which clears
     * it.
     */
    boolean refreshRequested = false;

    /**
     * Returns one of "success", "errorNoData" or "error" from doInBackground, and onPostExecute
     * chooses the UI from that string.
     */
    private class LoadAwardsTask extends AsyncTask<String, Void, String> {
        /**
         * Per-run state: messages is filled only when the server reply has an "error" object, and
         * onPostExecute reads it for the alert.
         */
        String status = "";
        JSONArray dataArray, messages;
        JSONObject error, response;
        String body = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // During a pull-to-refresh the SwipeRefreshLayout shows its own indicator, so the
            // spinner and "Loading.." text are not shown.
            if (!refreshRequested) {
                showLoading();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            // A pull-to-refresh always hits the server; otherwise an existing cache is used
            if (refreshRequested) {
                // Cleared right away so the next non-refresh load goes back to using the cache.
                refreshRequested = false;
                String[] header = {"Content-Type", "application/json", "Authorization", FrontEngine
                        .authorization};
                body = FrontEngine.getInstance().getText(params[0], header, appContext);

            } else {
                if (awardsCacheFile.exists()) {
                    // "errorConnection" is used here as the signal to read the cache, so a normal
                    // open with a cache file makes no network request.
                    body = "errorConnection";
                } else {
                    String[] header = {"Content-Type", "application/json", "Authorization", FrontEngine
                            .authorization};
                    body = FrontEngine.getInstance().getText(params[0], header, appContext);
                }
            }

            // Reached when the request could not connect or when the cache path above was chosen;
            // both read awards.ser if it exists.
            if (body.equals("errorConnection")) {

                if (awardsCacheFile.exists()) {
                    try {
                        // The file holds the Gson JSON string of an ItemList. A failed read leaves
                        // awardList as it was, and the status check after the catches then decides
                        // between "success" and "errorNoData".
                        String feeds = (String) ObjectFiles.readObjectFromFile(awardsCacheFile);
                        awardList = new Gson().fromJson(feeds, ItemList.class);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Set only when the cache file gave a usable list.
                    status = (awardList != null && awardList.getItems() != null) ? "success" : "errorNoData";
                } else {
                    status = "errorNoData";
                }
            } else {
                try {
                    // A body that is not a JSON object, or one lacking the expected keys, raises
                    // JSONException and ends as "errorNoData".
                    response = new JSONObject(body);

                    if (!response.has("error")) {
                        dataArray = response.getJSONArray("data");

                        // An empty "data" array keeps the old cache file and gives "errorNoData".
                        if (dataArray.length() > 0) {
                            // Builds the list from the raw JSON array, then replaces any old cache
                            // with its Gson form.
                            awardList = new ItemList(dataArray);

                            if (awardsCacheFile.exists()) {
                                awardsCacheFile.delete();
                            }

                            try {
                                // A failed write is only logged; awardList then stays as built
                                // from the JSON array.
                                ObjectFiles.writeStringToFile(new Gson().toJson(awardList), awardsCacheFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (awardsCacheFile.exists()) {
                                try {
                                    // Reading the file back makes awardList the Gson-rebuilt copy,
                                    // the same form the offline path produces.
                                    String feeds = (String) ObjectFiles.readObjectFromFile(awardsCacheFile);
                                    awardList = new Gson().fromJson(feeds, ItemList.class);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Download badge images that are not stored locally yet
                            if (awardList.getItems() != null && awardList.getItems().size() > 0) {
                                // Badge images are saved under the last URL segment in the media
                                // directory. For example, an image URL ending in /badges/gold.png
                                // is checked as gold.png there, and only missing files are
                                // downloaded. Empty URLs are skipped.
                                for (Badge award : awardList.getItems()) {
                                    if (!award.getImageUrl().equals("")) {
                                        String[] giftNameSects = award.getImageUrl().split("/");
                                        File badge = new File(FrontEngine.mediaDirectory, giftNameSects[(giftNameSects.length - 1)]
                                                .toString());
                                        if (!(badge != null && badge.exists())) {
                                            FrontEngine.getInstance().downloadFile(award.getImageUrl());
                                        }
                                    }
                                }
                            }

                            // Set after the download loop, so each missing image is requested
                            // before the list is shown.
                            status = "success";
                        } else {
                            status = "errorNoData";
                        }
                    } else {
                        // The server's error object carries a "messages" array; onPostExecute
                        // shows only its first entry.
                        error = response.getJSONObject("error");
                        messages = error.getJSONArray("messages");
                        status = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON failure is handled the same way as an empty list: the UI shows
                    // "Nothing here.".
                    status = "errorNoData";
                }
            }

            return status;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Without a pull-to-refresh, the loader from onPreExecute is removed; otherwise only
            // the refresh indicator is stopped below.
            if (!swipeRefresh.isRefreshing()) {
                hideLoading();
            }

            if (swipeRefresh.isRefreshing()) {
                swipeRefresh.setRefreshing(false);
            }

            if (result.equals("success")) {
                // Stops the spinner if its rotation is still running, since the refresh path never
                // called hideLoading.
                if (!rotateAnimation.hasEnded()) {
                    spinner.clearAnimation();
                    spinner.setVisibility(View.GONE);
                }
                statusText.setVisibility(View.GONE);
                awardListView.setVisibility(View.VISIBLE);
                // A new adapter is built on each successful load, so a refresh replaces the list
                // rather than appending to it.
                awardAdapter = new AwardListAdapter(SelectAwardActivity.this,
                        awardList.getItems());
                awardAdapter.notifyDataSetChanged();
                awardListView.setAdapter(awardAdapter);
                awardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    }
                });

            } else if (result.equals("errorConnection")) {
                awardListView.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                // The same empty-state text is used for connection and no-data outcomes.
                statusText.setText("Nothing here.");

            } else if (result.equals("errorNoData")) {
                awardListView.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("Nothing here.");
            } else if (result.equals("error")) {
                try {
                    // Shows the server's first error message in an alert; the list and status
                    // views keep their previous state.
                    FrontEngine.getInstance().showAlertDialog(SelectAwardActivity.this, "Alert",
                            messages.get(0).toString() + "");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the inherited rotateAnimation, which onPostExecute also checks through hasEnded before
     * clearing it.
     */
    public void showLoading() {
        this.statusText.setText("Loading..");
        this.statusText.setVisibility(View.VISIBLE);
        this.spinner.setVisibility(View.VISIBLE);
        this.spinner.startAnimation(this.rotateAnimation);
    }

    /**
     * Also called from onPostExecute when the load did not come from a pull-to-refresh.
     */
    public void hideLoading() {
        this.statusText.setVisibility(View.GONE);
        this.spinner.clearAnimation();
        this.spinner.setVisibility(View.GONE);
    }

    /**
     * Does not call super, so the default finish is replaced by a CLEAR_TOP return to MainActivity
     * after the same FrontEngine reset as the close button.
     */
    @Override
    public void onBackPressed() {
        FrontEngine.lastSubject = "";
        FrontEngine.selectedEmployees.clear();
        FrontEngine.selectedEmployees.clear();
        FrontEngine.pendingNotificationIds.clear();
        FrontEngine.lastSender = "";
        FrontEngine.retryCount = 0;
        FrontEngine.isDownloading = false;

        FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intent);
        this.overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

}
