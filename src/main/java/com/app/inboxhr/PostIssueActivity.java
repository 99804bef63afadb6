/*
 * Shows a form for reporting a new helpdesk issue, sends it to the server and puts the created
 * item at the front of a per-request cache file. onCreate reads the selected request and segment
 * from FrontEngine and colors the screen from the session. It also adds a text watcher that turns
 * the post control on only for non-blank text. A tap on post, or enter/done, builds a JSON body
 * and runs PostIssueTask, which does the request and cache update off the UI thread and then
 * either restores the form or returns to IssuesActivity. The flags canPost and isPosting are
 * shared by the watcher, the listeners and the task, and they stop a second request from starting
 * while one is in flight.
 */
package com.app.inboxhr;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.model.ArchivedAttendanceStats;
import com.app.inboxhr.model.Helpdesk;
import com.app.inboxhr.model.HelpdeskRequest;
import com.app.inboxhr.model.Ticket;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import app.serial.ObjectFiles;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostIssueActivity extends NotificationActivity {

    RelativeLayout toolbar, mainLayout, footerLayout;
    TextView actionBarTitle, postButton, titleView;
    ImageView actionBarIcon, actionBarUserImage, backgroundLayer;
    ImageButton actionBarClose;
    EditText issueInput;
    View postBar1, postBar2, postBar3, postBar4;
    /**
     * Cache of the active issues list for one helpdesk request. onCreate builds its name from the
     * helpdesk id and the request id, so each request keeps its own file.
     */
    File issuesFile;
    HelpdeskRequest helpdeskInfo;
    Helpdesk helpdeskSegment;

    /**
     * canPost gates sending and is written by the text watcher, the send paths and handleResult.
     * isPosting is true from onPreExecute until handleResult and stops the watcher from
     * re-enabling sending mid-request. hasText is only written, by the watcher.
     */
    boolean canPost = false, isPosting = false, hasText = false;

    /**
     * Replaces the default back behaviour: hides the keyboard and starts IssuesActivity with
     * FLAG_ACTIVITY_CLEAR_TOP. An IssuesActivity already in the task is brought forward and the
     * activities above it, this one included, are finished. The slide animation is then applied to
     * that transition.
     */
    @Override
    public void onBackPressed() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
        Intent intent = new Intent(this, IssuesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_issue);

        //Status bar color for lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        }

        // Both values must already be set in FrontEngine before this activity starts. helpdeskInfo
        // supplies the ids used in the cache file name and in the request body, and both supply
        // the heading text.
        helpdeskInfo = FrontEngine.getInstance().getDashboard(); //Get information for selected Helpdesk Request
        helpdeskSegment = FrontEngine.getInstance().getHelpdesk(); //Get information for selected Helpdesk Segment

        //ActionBar start
        appContext = this;
        //Hide the default action bar title
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //Hide the default action bar logo/icon
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        //Enable custom title view after hiding default
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        //Elevation for ActionBar
        getSupportActionBar().setElevation(0);
        //Inflate actionbar view layout
        View actionbarView = getLayoutInflater().inflate(R.layout.actionbar, null);
        //Add actionbar view to Custom View for ActionBar
        getSupportActionBar().setCustomView(actionbarView);

        ((Toolbar) actionbarView.getParent()).setContentInsetsAbsolute(0, 0);

        // This overlay is made visible only while PostIssueTask runs, from onPreExecute to
        // handleResult. With its empty click listener, taps during that time do nothing.
        backgroundLayer = (ImageView) findViewById(R.id.bg_transparent_layer);
        //Consume clicks on the overlay
        backgroundLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        toolbar = (RelativeLayout) findViewById(R.id.toolbar);
        actionBarTitle = (TextView) findViewById(R.id.actionbar_title);
        actionBarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
        actionBarIcon = (ImageView) findViewById(R.id.actionbar_icon);
        actionBarClose = (ImageButton) findViewById(R.id.actionbar_cross);

        // Example: helpdesk id 7 and request id 3 give issues_active_7_3.ser in the app's files
        // directory. PostIssueTask reads, deletes and rewrites this same file.
        issuesFile = new File(getFilesDir(), "issues_active_" + helpdeskInfo.getHelpdeskId() + "_" + helpdeskInfo.getId() + ".ser");

        //Set Custom ActionBar title
        actionBarTitle.setTypeface(lightFont);
        actionBarTitle.setText("Report New Issue");
        actionBarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

        //Change header background color
        toolbar.setBackgroundResource(R.mipmap.header);

        //Assign icon to actionbar icon view
        String iconUrl = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getLogoUrl(), "/"); //Get image name from thumbnail URL
        // The name returned by getLastSplitPart is looked up first in FrontEngine.mediaDirectory,
        // then in the app's files directory. The bundled nav_company_icon is used when the name is
        // empty or neither file exists. Picasso also shows that icon while loading and on error.
        if (!iconUrl.equals("")) {
            File imageFile = new File(FrontEngine.mediaDirectory, iconUrl); //Get cached item file
            File savedImageFile = new File(this.getFilesDir(), iconUrl);
            if (imageFile.exists()) {
                Picasso.with(this)
                        .load(imageFile)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(actionBarIcon);
            } else if (savedImageFile.exists()) {
                Picasso.with(this)
                        .load(savedImageFile)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(actionBarIcon);
            } else {
                actionBarIcon.setImageResource(R.mipmap.nav_company_icon);
            }
        } else {
            actionBarIcon.setImageResource(R.mipmap.nav_company_icon);
        }

        //Handle Close button click
        actionBarClose.setOnClickListener(new View.OnClickListener() {
            // Same navigation as onBackPressed, except the keyboard is hidden through the close
            // button's window token instead of the title's.
            @Override
            public void onClick(View v) {
                //Close the activity immediately
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                Intent intent = new Intent(PostIssueActivity.this, IssuesActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            }
        });
        //ActionBar end

        //Initializing UI variables
        mainLayout = (RelativeLayout) findViewById(R.id.post_announcement_main_bg);
        footerLayout = (RelativeLayout) findViewById(R.id.post_announcement_footer_rl);
        // postButton is a TextView used as the send control, and its color marks the state. It is
        // the separator color when sending is off, the secondary color when text can be sent, and
        // the secondary text color while a request runs. It starts in the separator color, since
        // canPost starts false.
        postButton = (TextView) findViewById(R.id.post_announcement_post);
        titleView = (TextView) findViewById(R.id.post_announcement_title);
        issueInput = (EditText) findViewById(R.id.post_announcement_say_something);
        postBar1 = findViewById(R.id.post_announcement_bar_1);
        postBar2 = findViewById(R.id.post_announcement_bar_2);
        postBar3 = findViewById(R.id.post_announcement_bar_3);
        postBar4 = findViewById(R.id.post_announcement_bar_4);

        //Setting font-face on UI elements
        postButton.setTypeface(boldFont);
        titleView.setTypeface(lightFont);
        issueInput.setTypeface(lightFont);

        //Requesting focus for announcement title
        titleView.requestFocus();
        //Set text colors of UI elements
        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        titleView.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
        titleView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        issueInput.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        postBar1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        postBar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        postBar3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        postBar4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        //Set background color of main layout
        mainLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
        //Set the title text
        titleView.setText(helpdeskSegment.getTitle() + " - " + helpdeskInfo.getTitle());

        //Check whether there is input or not
        issueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Runs on every edit. Empty text always turns sending off, even mid-request. Non-empty
            // text is judged only when no request is in flight, so the control stays off while
            // PostIssueTask runs. The pattern ^\s*$ matches whitespace-only text: for three spaces
            // canPost becomes false but hasText keeps its old value, while "a " turns sending on.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() > 0) {
                    if (!isPosting) {
                        if (String.valueOf(s).matches("^\\s*$")) {
                            canPost = false;
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                        } else {
                            hasText = true;
                            canPost = true;
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                        }
                    }
                } else {
                    canPost = false;
                    hasText = false;
                    postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Fires for the enter key or the IME done action and repeats the click handler's send
        // path. Returning false leaves the event to default handling.
        postButton.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
                    // Nothing happens unless the text watcher or handleResult has set canPost.
                    if (canPost) {
                        if (utils.isNetworkConnected(PostIssueActivity.this)) {
                            String announcementTitle = issueInput.getText().toString();
                            //Creating JSON string
                            JSONObject issueObj = new JSONObject();
                            try {
                                // A failed put is only logged, so the request is still sent with
                                // whatever keys were added before the failure.
                                issueObj.put("helpdesk_id", helpdeskInfo.getHelpdeskId());
                                issueObj.put("helpdesk_segment_id", helpdeskInfo.getId());
                                issueObj.put("title", announcementTitle);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Clearing canPost before execute means a second enter or tap does
                            // nothing until handleResult or the watcher sets it again.
                            canPost = false;
                            postButton.setText("Posting");
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                            new PostIssueTask().execute(new String[]{"helpdesk/issue/create", issueObj.toString()});
                        } else {
                            // Without a network the alert is shown and canPost stays true, so the
                            // same text can be sent later.
                            FrontEngine.getInstance().showAlertDialog(PostIssueActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                        }
                    }
                }
                return false;
            }
        });

        //Handling Post button click
        postButton.setOnClickListener(new View.OnClickListener() {
            // Acts only when canPost is true; the keyboard is hidden either way.
            @Override
            public void onClick(View v) {
                final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
                if (canPost) {
                    if (utils.isNetworkConnected(PostIssueActivity.this)) {
                        String announcementTitle = issueInput.getText().toString();
                        //Creating JSON string
                        JSONObject issueObj = new JSONObject();
                        // With ids 7 and 3 and the text Printer jammed, helpdesk_id is 7,
                        // helpdesk_segment_id is 3 and title is Printer jammed. The text is sent
                        // as typed, surrounding spaces included.
                        try {
                            issueObj.put("helpdesk_id", helpdeskInfo.getHelpdeskId());
                            issueObj.put("helpdesk_segment_id", helpdeskInfo.getId());
                            issueObj.put("title", announcementTitle);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Cleared before the task starts so repeated taps cannot queue a second
                        // request. isPosting is set inside execute, which then keeps the watcher
                        // from re-enabling it.
                        canPost = false;
                        postButton.setText("Posting");
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                        // The endpoint path and JSON body arrive in postIssue as urlInfo[0] and
                        // urlInfo[1].
                        new PostIssueTask().execute(new String[]{"helpdesk/issue/create", issueObj.toString()});
                    } else {
                        FrontEngine.getInstance().showAlertDialog(PostIssueActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                    }
                }
            }
        });
    }

    /**
     * Raw AsyncTask: doInBackground runs postIssue off the UI thread and returns its outcome
     * string, which onPostExecute hands to handleResult on the UI thread. The fields keep the
     * parsed reply, so handleResult can read messages after the background step. A new instance is
     * created for each send, so these fields start empty each time.
     */
    private class PostIssueTask extends AsyncTask {
        JSONObject responseObject, rootObject, dataObject;
        JSONArray messages;
        HashMap<String, String> resultMap;
        ArchivedAttendanceStats issueList;
        /**
         * outcome stays empty if a JSONException is thrown before a branch sets it. handleResult
         * then takes its last branch and shows the network alert.
         */
        String status = "", outcome = "", code = "", data = "", errorMessage = "";

        /**
         * Returns success, error, errorConnection, error2, or an empty string when parsing fails.
         * A success status whose body has no error key parses response.data into a Ticket and
         * updates the cache. A body with an error key keeps error.messages for the alert.
         */
        protected String postIssue(String... urlInfo) {
            // Header names and values alternate in this array: each name is followed by its value.
            String[] keys = new String[]{
                    "Content-Type", "application/json",
                    "Authorization", FrontEngine.authorization};
            resultMap = FrontEngine.getInstance().postRequest(urlInfo[0], urlInfo[1], keys, appContext);

            status = resultMap.get("status");
            code = resultMap.get("code");
            data = resultMap.get("data");
            try {
                if (status.equals("success")) {
                    rootObject = new JSONObject(data);
                    if (!rootObject.has("error")) { //No error in response
                        responseObject = rootObject.getJSONObject("response");
                        messages = responseObject.getJSONArray("messages");
                        dataObject = responseObject.getJSONObject("data");
                        Ticket ticket = new Ticket(dataObject);

                        //Handling serializing of response
                        if (issuesFile.exists()) { //if File exist
                            // The old list is read as a Gson JSON string, the file is deleted, and
                            // the list is written again below with the new item first. Example: a
                            // cache holding A, B plus new item C is written as C, A, B.
                            try {
                                Object object = ObjectFiles.readObjectFromFile(issuesFile);
                                String s = (String) object;
                                Gson jsonMapper = new Gson();
                                // The cache holds the list as a JSON string written by Gson,
                                // not as a serialized object graph.
                                issueList = jsonMapper.fromJson(s, ArchivedAttendanceStats.class);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            issuesFile.delete(); //Deleting the old file
                            // issueList is still null when the read threw or Gson returned null.
                            // The old contents are then dropped and the rewritten file holds only
                            // the new item.
                            if (issueList == null) {
                                JSONArray mArray = new JSONArray();
                                mArray.put(dataObject);
                                issueList = new ArchivedAttendanceStats(mArray); //Converting JSONArray to List
                            } else {
                                issueList.getItems().add(0, ticket); //Add first element into this list with the latest update
                            }
                        } else {
                            // No cache yet, so the list starts with just the new item built from
                            // the response data.
                            JSONArray mArray = new JSONArray();
                            mArray.put(dataObject);
                            issueList = new ArchivedAttendanceStats(mArray); //Converting JSONArray to List
                        }
                        // Write failures are only logged. outcome is still success because the
                        // server accepted the issue, so the cache can simply lack this item.
                        try {
                            Gson jsonMapper = new Gson();
                            String serializedList = jsonMapper.toJson(issueList);
                            //Writing to file
                            ObjectFiles.writeStringToFile(serializedList, issuesFile);
                        } catch (NotSerializableException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        outcome = "success";
                    } else { //Found error in response
                        // The server rejected the issue. Its messages are kept so handleResult can
                        // show the first one.
                        responseObject = rootObject.getJSONObject("error");
                        messages = responseObject.getJSONArray("messages");
                        outcome = "error";
                    }
                } else if (status.equals("errorConnection")) {
                    outcome = "errorConnection";
                } else {
                    outcome = "error2"; //Error in API
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return outcome;
        }

        /**
         * Runs on the UI thread. Every path clears isPosting and hides the overlay; every failure
         * path sets canPost from the current text, so the same text can be sent again.
         */
        protected void handleResult(String outcome) {
            isPosting = false;
            backgroundLayer.setVisibility(View.GONE);
            // Worked out from the current text, not the old canPost, because the field may have
            // been cleared during the request. Empty or whitespace-only text leaves the control
            // off after a failure.
            boolean postable = !issueInput.getText().toString().matches("^\\s*$");
            if (outcome.equals("success")) {
                postButton.setText("Posted");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                // On success the screen leaves through onBackPressed, returning to IssuesActivity
                // with the slide animation.
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            } else if (outcome.equals("errorConnection")) {
                canPost = postable;
                postButton.setText("Post");
                postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());
                FrontEngine.getInstance().showAlertDialog(PostIssueActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
            } else if (outcome.equals("error")) {
                canPost = postable;
                postButton.setText("Post");
                postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());
                try {
                    // Shows the first server message kept by postIssue. messages is assigned in
                    // the error branch before outcome becomes error.
                    FrontEngine.getInstance().showAlertDialog(PostIssueActivity.this, "Alert", messages.get(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                canPost = postable;
                postButton.setText("Post");
                postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());
                FrontEngine.getInstance().showAlertDialog(PostIssueActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
            }
            super.onPostExecute(outcome);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params is the String array given to execute and is passed through as the varargs for
            // postIssue.
            return postIssue((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The result is always the String returned by postIssue, so the cast holds.
            handleResult((String) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread inside execute, before doInBackground starts. isPosting is
            // therefore set before any later edit reaches the watcher, and the overlay blocks the
            // form at once.
            isPosting = true;
            backgroundLayer.setVisibility(View.VISIBLE);
        }
    }
}
