/*
 * Shows one discussion's replies and lets the signed-in user post new ones. onCreate first checks
 * that a profile and a theme are loaded. It then builds the themed action bar and reply footer,
 * removes any stored notification for this discussion, and starts LoadRepliesTask with pagination
 * 0. LoadRepliesTask fetches the replies and caches them in a per-discussion file, reading that
 * file back when the fetch reports "errorConnection"; its status string decides whether the list,
 * an empty message or an alert is shown. PostReplyTask sends the typed reply and reloads the list
 * on success, while the canPost, posting, loadPending and refreshing flags coordinate the post
 * button and the loading indicator across UI callbacks and tasks.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.DiscussionAdapter;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.RequestList;
import app.serial.ObjectFiles;
import com.app.inboxhr.reflect.TypeToken;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionDetailActivity extends NotificationActivity {

    RelativeLayout toolbar;
    TextView titleView;
    ImageView userImage;
    ImageView companyIcon;
    ImageButton closeButton;

    /**
     * Per-discussion cache of the last reply list, stored as a Gson JSON string through
     * ObjectFiles; for discussionId 42 the name is "discussionReplies_42.ser" in the app files
     * directory.
     */
    File repliesFile;
    ListView repliesList;
    DiscussionAdapter repliesAdapter;
    /**
     * Inflated in onCreate but not attached there; LoadRepliesTask removes it from the list after
     * every load.
     */
    View paginationFooter = null;

    TextView postButton;
    ImageView spinner;
    EditText messageInput;
    RelativeLayout mainBackground;
    RelativeLayout footerLayout;
    View topBar;
    View editBar;
    View bottomBarLeft;
    View bottomBarRight;
    TextView noMoreRecordsView;

    /**
     * Read from the "DiscussionId" extra and 0 when absent; it keys the cache file name, the reply
     * API query, the notification entries to clear and which broadcasts apply to this screen.
     */
    int discussionId = 0;
    /**
     * canPost gates the post button and is true only while the input holds text and no send is
     * running; posting is true from PostReplyTask.onPreExecute until its onPostExecute, so typing
     * during a send cannot re-enable the button.
     */
    boolean canPost = false, posting = false;
    String discussionTitle = "";

    /**
     * The loading indicator appears only when loadPending is true and refreshing is false, which
     * is the first load started from onCreate; reloads after a post or a broadcast set refreshing
     * and update the list without the indicator.
     */
    boolean loadPending = false;

    boolean refreshing = false;
    /**
     * True from onResume until onStop; the broadcast receiver cancels the system notification only
     * while this is set.
     */
    private boolean isVisible = true;
    /**
     * Each map holds "id", the discussion id as a string, and "nid", the system notification id as
     * a numeric string; the list is stored as JSON in notificationsFile.
     */
    ArrayList<HashMap<String, String>> pendingNotifications;
    private File notificationsFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ensureSession returns false it has already started Splash, so the whole setup below
        // is skipped and no layout is set.
        boolean status = ensureSession(this);
        if(status == true){
            setContentView(R.layout.discussion_detail_activity);
            appContext = this;
            // Window.setStatusBarColor exists only from API 21, so older devices keep the default
            // status bar.
            if (Build.VERSION.SDK_INT >= 21){
                Window window = getWindow();
                int black = getResources().getColor(R.color.color_black);
                window.setStatusBarColor(black);
            }

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);

            getSupportActionBar().setElevation(0);

            LayoutInflater inflator = this.getLayoutInflater();
            View v = inflator.inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(v);

            // Remove the toolbar's content insets
            Toolbar parent =(Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0,0);

            // Shared store of pending discussion notifications, read and rewritten both here and
            // in the broadcast receiver.
            notificationsFile = new File(this.getFilesDir(),"notificationdiscussions.ser");

            discussionId = getIntent().getIntExtra("DiscussionId", 0);

            if (getIntent().hasExtra("DiscussionTitle")) {
                discussionTitle = getIntent().getStringExtra("DiscussionTitle");
            }

            repliesFile = new File(this.getFilesDir(), "discussionReplies_"+discussionId+".ser");

            toolbar = (RelativeLayout) findViewById(R.id.toolbar);

            titleView = (TextView) findViewById(R.id.actionbar_title);
            userImage = (ImageView) findViewById(R.id.actionbar_user_image);
            companyIcon = (ImageView) findViewById(R.id.actionbar_icon);
            closeButton = (ImageButton) findViewById(R.id.actionbar_cross);

            // The user id is parsed from a string and compared with the owner of FrontEngine's
            // currentDiscussion, which must already be set before this activity is started.
            int currentUserId = Integer.valueOf(FrontEngine.getInstance().getProfile().getUserId());
            int discussionOwnerId = FrontEngine.getInstance().currentDiscussion.getOwnerId();
            boolean isAnonymous = FrontEngine.getInstance().currentDiscussion.isBirthday();
            // The settings image is shown only for the owner when isBirthday is false; an owner of
            // a discussion with isBirthday true, and any non-owner, get the image hidden.
            if(currentUserId == discussionOwnerId){
                if(isAnonymous) {
                    userImage.setVisibility(View.GONE);
                } else {
                    userImage.setVisibility(View.VISIBLE);
                    userImage.setImageResource(R.mipmap.nav_settings_icon);
                }
            } else {
                userImage.setVisibility(View.GONE);
            }
            titleView.setTypeface(lightFont);
            titleView.setText(discussionTitle);
            titleView.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

            toolbar.setBackgroundResource(R.mipmap.header);

            // The icon file name is the last "/"-separated part of the session icon URL, so
            // "a/b/icon.png" gives "icon.png"; it is looked up first in
            // FrontEngine.mediaDirectory, then in the app files directory, and the bundled icon is
            // used when neither exists.
            String filename = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
            File outputFile = new File(FrontEngine.mediaDirectory, filename);
            File outputFile2 = new File(this.getFilesDir(), filename);
            if(outputFile.exists()){
                Picasso.with(this).load(outputFile).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(companyIcon);
            } else if(outputFile2.exists()){
                Picasso.with(this).load(outputFile2).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(companyIcon);
            } else {
                companyIcon.setImageResource(R.mipmap.nav_company_icon);
            }


            // Sets FrontEngine's isPaused before leaving, then opens StartDiscussionActivity with
            // CLEAR_TOP and a bottom-to-top slide.
            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FrontEngine.getInstance().isPaused = true;
                    StartDiscussionActivity startDiscussionActivity = new StartDiscussionActivity();
                    Intent intent = new Intent(DiscussionDetailActivity.this, startDiscussionActivity.getClass());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
            });

            // Hides the keyboard, then chooses the fragment MainActivity will show:
            // "ActivityFeedsFragment" when this screen was opened with a "DiscussionType" extra,
            // otherwise "DiscussionsFragment"; onBackPressed follows the same steps.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm1.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

                    if(getIntent().hasExtra("DiscussionType")){
                        FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                    } else {
                        FrontEngine.feedsFragmentName = "DiscussionsFragment";
                    }
                    Intent intent = new Intent(DiscussionDetailActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            });



            mainBackground = (RelativeLayout) findViewById(R.id.main_bg);

            footerLayout = (RelativeLayout) findViewById(R.id.discussion_detail_footer_rl);
            postButton = (TextView) findViewById(R.id.discussion_detail_post);
            messageInput = (EditText) findViewById(R.id.discussion_detail_checkboxmessage);
            spinner = (ImageView) findViewById(R.id.spinner);


            // SRC_ATOP tints the spinner image with the theme's secondary text color while keeping
            // its shape.
            spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);

            repliesList = (ListView) findViewById(R.id.discussion_detail_listview);
            noMoreRecordsView = (TextView) findViewById(R.id.no_more_records);

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            // Inflating against the ListView with attachToRoot false gives the footer list layout
            // params without adding it to the list.
            paginationFooter = inflater.inflate(R.layout.pagination_footer, repliesList, false);

            noMoreRecordsView.setTypeface(lightFont);
            noMoreRecordsView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());


            topBar = findViewById(R.id.discussion_detail_bar_2);
            editBar = findViewById(R.id.discussion_detail_bar_edittext);
            bottomBarLeft = findViewById(R.id.discussion_detail_bar_4);
            bottomBarRight = findViewById(R.id.discussion_detail_bar_3);

            postButton.setTypeface(boldFont);
            postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            messageInput.setTypeface(lightFont);

            // The button starts disabled and is drawn in the separator color, which replaces the
            // secondary color set a few lines above.
            canPost = false;

            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            messageInput.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            messageInput.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            topBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            editBar.setBackgroundColor(FrontEngine.getInstance().getSession().getPrimaryColor());
            bottomBarLeft.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bottomBarRight.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

            messageInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Any non-empty text enables posting unless a send is in flight; clearing the
                    // text, including the clear after a successful post, disables it and greys the
                    // button again.
                    if (s.length() > 0) {
                        if (!posting) {
                            canPost = true;
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                        }
                    } else {
                        canPost = false;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });


            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored unless canPost is set; the text is sent exactly as typed,
                    // without trimming.
                    if (canPost) {
                        String message = messageInput.getText().toString();

                        // The body carries the discussion id, the current employee id and the
                        // reply text; a JSONException is only logged, so the body can be sent with
                        // fewer fields.
                        JSONObject postData = new JSONObject();
                        try {

                            postData.put("id", discussionId);
                            postData.put("employee_id", FrontEngine.getInstance().getProfile().getEmployeeId());
                            postData.put("text", message);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // canPost is cleared at once so further taps do nothing before the task
                        // starts, and the label changes to "Sending" until PostReplyTask finishes.
                        canPost = false;
                        postButton.setText("Sending");
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

                        // The relative endpoint and the JSON body are the two task parameters;
                        // plain execute uses AsyncTask's serial executor.
                        new PostReplyTask().execute(new String[]{"discussion/reply/add", postData.toString()});

                    }
                }
            });

            // Reads the stored notification list, deletes the file, cancels and removes the first
            // entry for this discussion, then writes the rest back. If reading fails, the field
            // keeps its earlier value, null on a fresh activity, and Gson writes that value as
            // "null".
            if (notificationsFile.exists()) {

                try {
                    String jsonString = (String) ObjectFiles.readObjectFromFile(notificationsFile);
                    Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                    }.getType();
                    pendingNotifications = new Gson().fromJson(jsonString, type);

                } catch (NotSerializableException ex) {
                    ex.printStackTrace();
                } catch (ClassNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {

                    ex.printStackTrace();
                }

                // The file is removed before filtering and is recreated below with whatever
                // entries remain.
                notificationsFile.delete();

                if (pendingNotifications != null && pendingNotifications.size() > 0) {
                    int totalNotifications = pendingNotifications.size();

                    for (int i = 0; i < totalNotifications; i++) {

                        // Ids are compared as strings, so discussionId 42 matches an entry whose
                        // "id" is "42".
                        if (pendingNotifications.get(i).get("id").equals(String.valueOf(discussionId))) {
                            int notificationId = Integer.valueOf(pendingNotifications.get(i).get("nid"));
                            FrontEngine.cancelNotification(DiscussionDetailActivity.this,notificationId);

                            // Only the first matching entry is removed; the break stops the loop
                            // right after the remove, so the shifted indices and the now larger
                            // cached size are never used.
                            pendingNotifications.remove(i);

                            break;
                        }
                    }
                }
                // write the remaining notifications back
                try {
                    String jsonString = new Gson().toJson(pendingNotifications);

                    ObjectFiles.writeStringToFile(jsonString, notificationsFile);
                } catch (NotSerializableException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {

                    ex.printStackTrace();
                }


            }

            // The first load runs with loadPending true and refreshing false so the loading
            // indicator is shown; the thread pool executor lets it run alongside PostReplyTask,
            // which uses the serial executor.
            loadPending = true;
            String url = FrontEngine.apiBaseUrl + "discussion/reply?pagination=0&id=" + discussionId;
            refreshing = false;
            new LoadRepliesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
        }
    }

    /**
     * Returns true only when FrontEngine has both a profile and a session theme. Otherwise, or on
     * a NullPointerException while checking, it starts Splash with NEW_TASK and CLEAR_TASK, which
     * replaces the whole task stack, and returns false.
     */
    public boolean ensureSession(Activity activity){

        boolean status = false;

        try {

            if(FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {

                Intent intent = new Intent(activity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

            } else if(FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)){

                Intent intent = new Intent(activity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

            } else {

                status = true;
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent(activity, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        return status;
    }

    /**
     * Reuses the empty-records text view for the "Loading.." label and spins the spinner with the
     * inherited rotateAnimation; hideLoading undoes both.
     */
    public void showLoading(){
        noMoreRecordsView.setText("Loading..");
        noMoreRecordsView.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        spinner.startAnimation(rotateAnimation);
    }

    public void hideLoading(){
        noMoreRecordsView.setVisibility(View.GONE);
        spinner.clearAnimation();
        // INVISIBLE rather than GONE keeps the spinner's space in the layout.
        spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * super is not called; back always returns to MainActivity with CLEAR_TOP, picking the same
     * fragment as the close button.
     */
    @Override
    public void onBackPressed() {

        InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm1.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);


        if(getIntent().hasExtra("DiscussionType")){
            FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
        } else {
            FrontEngine.feedsFragmentName = "DiscussionsFragment";
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);


    }

    /**
     * The receiver is normally already unregistered in onPause, and unregistering it again throws
     * IllegalArgumentException, which this catch absorbs.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try{
            unregisterReceiver(messageReceiver2);
        } catch (Exception ignored){

        }
    }

    /**
     * Registering here and unregistering in onPause means broadcasts are handled only while this
     * screen is in the foreground; the analytics screen name is "Live Chat".
     */
    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        // Register the broadcast receiver for display messages
        registerReceiver(messageReceiver2, new IntentFilter("com.app.inboxhr.DISPLAY_MESSAGE"));

        com.google.android.gms.analytics.Tracker t = FrontEngine.getInstance().getDefaultTracker();
        t.setScreenName("Live Chat");
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(messageReceiver2);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stays false until the next onResume, so notifications arriving during that time are
        // removed from the stored list but not cancelled in the system tray.
        isVisible = false;
    }

    // Receives display-message broadcasts for this discussion
    private final BroadcastReceiver messageReceiver2 = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent == null) {
                return;
            }

            // Both ints must be non-zero: "message_int" selects the action and "message_view_int"
            // is compared with discussionId.
            int myVar = intent.getExtras().getInt("message_int", 0);
            int myVar2 = intent.getExtras().getInt("message_view_int", 0);

            if(myVar == 0 || myVar2 == 0) {
                return;
            }

            String message = intent.getExtras().getString("message", "");

            // For REQUEST_CODE_1103 aimed at this discussion, the stored notification is cleared
            // as in onCreate and the replies reload silently; for any other discussion the
            // "message" text is shown in an alert with an empty title.
            if(myVar == AppConstants.REQUEST_CODE_1103){

                if (discussionId == myVar2) {

                    if (notificationsFile.exists()) {

                        try {
                            String jsonString = (String) ObjectFiles.readObjectFromFile(notificationsFile);
                            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();
                            pendingNotifications = new Gson().fromJson(jsonString, type);

                        } catch (NotSerializableException ex) {
                            ex.printStackTrace();
                        } catch (ClassNotFoundException ex) {
                            ex.printStackTrace();
                        } catch (IOException ex) {

                            ex.printStackTrace();
                        }

                        notificationsFile.delete();

                        if (pendingNotifications != null && pendingNotifications.size() > 0) {
                            int totalNotifications = pendingNotifications.size();

                            for (int i = 0; i < totalNotifications; i++) {

                                if (pendingNotifications.get(i).get("id").equals(String.valueOf(discussionId))) {

                                    int notificationId = Integer.valueOf(pendingNotifications.get(i).get("nid"));

                                    // Cancelling only while visible leaves the tray notification
                                    // in place when the screen is not in front, although the
                                    // stored entry is still removed.
                                    if (isVisible) {
                                        FrontEngine.cancelNotification(DiscussionDetailActivity.this, notificationId);
                                    }

                                    pendingNotifications.remove(i);

                                    break;
                                }
                            }
                        }
                        // write the remaining notifications back
                        try {
                            String jsonString = new Gson().toJson(pendingNotifications);

                            ObjectFiles.writeStringToFile(jsonString, notificationsFile);
                        } catch (NotSerializableException ex) {
                            ex.printStackTrace();
                        } catch (IOException ex) {

                            ex.printStackTrace();
                        }
                    }



                    // refreshing true with loadPending false makes both onPreExecute and
                    // onPostExecute skip the loading indicator, so the list updates in place.
                    loadPending = false;
                    refreshing = true;
                    String url = FrontEngine.apiBaseUrl + "discussion/reply?pagination=0&id=" + discussionId;
                    new LoadRepliesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});


                } else {

                    FrontEngine.getInstance().showAlertDialog(context, "", message);
                }
            } else if(myVar == AppConstants.REQUEST_CODE_1104) {

                // REQUEST_CODE_1104 for this discussion hides the keyboard and returns to
                // MainActivity on "DiscussionsFragment", whatever the "DiscussionType" extra;
                // broadcasts for other discussions are ignored.
                if (discussionId == myVar2){
                    InputMethodManager imm1 = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm1.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

                    FrontEngine.feedsFragmentName = "DiscussionsFragment";
                    Intent intent2 = new Intent(DiscussionDetailActivity.this, MainActivity.class);
                    intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent2);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            }

        }
    };

    /**
     * Fetches the reply list on a background thread and returns "success", "errorNoData", "error",
     * or an empty string when the response cannot be parsed as expected; onPostExecute updates the
     * screen from that value.
     */
    private class LoadRepliesTask extends AsyncTask<String, Void, String> {

        JSONArray dataArray, errorMessages;
        JSONObject rootJson, errorJson;
        RequestList requestList;
        String status = "", loadText = "";

        @Override
        protected String doInBackground(String... urls) {

            // The headers array alternates names and values: a JSON content type and FrontEngine's
            // authorization value.
            String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            loadText = FrontEngine.getInstance().getText(urls[0], headers, DiscussionDetailActivity.this.appContext);

            // The "errorConnection" marker switches to the cached copy, so going offline with a
            // cache still yields "success" with the stored replies, while going offline without a
            // cache yields "errorNoData".
            if (loadText.equals("errorConnection")) {

                if(repliesFile.exists()){

                    try {
                        String jsonString = (String) ObjectFiles.readObjectFromFile(repliesFile);
                        requestList = new Gson().fromJson(jsonString, RequestList.class);

                    } catch(NotSerializableException ex) {
                        ex.printStackTrace();
                    } catch(ClassNotFoundException ex) {
                        ex.printStackTrace();
                    } catch(IOException ex){

                        ex.printStackTrace();
                    }

                    status = requestList != null ? "success" : "errorNoData";


                } else{

                    status = "errorNoData";
                }


            } else {
                try {
                    // A response without an "error" key must contain a "data" array; an empty
                    // array maps to "errorNoData" and leaves the existing cache untouched.
                    rootJson = new JSONObject(loadText);

                    if (!rootJson.has("error")) {
                        dataArray = rootJson.getJSONArray("data");
                        if (dataArray.length() > 0) {

                            requestList = new RequestList(dataArray);

                            // The old cache is deleted before the new list is written, so a failed
                            // write leaves no cache rather than the previous list.
                            if(repliesFile.exists()){
                                repliesFile.delete();
                            }

                            try {
                                String jsonString = new Gson().toJson(requestList);
                                ObjectFiles.writeStringToFile(jsonString, repliesFile);
                            } catch(NotSerializableException ex) {
                                ex.printStackTrace();
                            } catch(IOException ex){

                                ex.printStackTrace();
                            }

                            // reload the list from the cached copy
                            if(repliesFile.exists()){

                                try {
                                    String jsonString2 = (String) ObjectFiles.readObjectFromFile(repliesFile);
                                    requestList = new Gson().fromJson(jsonString2, RequestList.class);

                                } catch(NotSerializableException ex) {
                                    ex.printStackTrace();
                                } catch(ClassNotFoundException ex) {
                                    ex.printStackTrace();
                                } catch(IOException ex){

                                    ex.printStackTrace();
                                }
                            }

                            status = "success";

                        } else {

                            status = "errorNoData";
                        }

                    } else {

                        // Server errors keep the "messages" array so onPostExecute can show its
                        // first entry.
                        errorJson = rootJson.getJSONObject("error");
                        errorMessages = errorJson.getJSONArray("messages");
                        status = "error";
                    }

                } catch(JSONException e) {
                    // Any parse failure is raised before status is assigned, so status stays empty
                    // and onPostExecute matches none of its branches, leaving the screen as it was
                    // apart from the loading state.
                    e.printStackTrace();
                }

            }
            return status;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only the first load shows the indicator; reloads triggered by a post or a broadcast
            // set refreshing and skip it.
            if (loadPending && !refreshing) {
                showLoading();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // After the first load the indicator is hidden and loadPending cleared whatever the
            // result, so later loads cannot re-show it unless loadPending is set again.
            if (loadPending && !refreshing) {

                hideLoading();
                loadPending = false;
            }


            repliesList.removeFooterView(paginationFooter);

            // On success the spinner is stopped if still animating, the empty message is hidden,
            // and a fresh adapter is built from the full item list.
            if(result.equals("success")) {
                if (!rotateAnimation.hasEnded()) {
                    spinner.clearAnimation();
                    spinner.setVisibility(View.INVISIBLE);
                }

                noMoreRecordsView.setVisibility(View.GONE);
                repliesList.setVisibility(View.VISIBLE);

                repliesAdapter = new DiscussionAdapter(DiscussionDetailActivity.this,requestList.getItems());
                repliesAdapter.notifyDataSetChanged();
                repliesList.setAdapter(repliesAdapter);
                // Selecting the position equal to the item count scrolls the list toward the
                // newest reply at the bottom.
                repliesList.setSelection(requestList.getItems().size());

                repliesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    }
                });

            } else if (result.equals("errorConnection")) {

                // Keeps whatever list is already shown and hides the empty message.
                noMoreRecordsView.setVisibility(View.GONE);
                repliesList.setVisibility(View.VISIBLE);
            } else if(result.equals("errorNoData")){

                // The list is hidden and the shared text view shows "Nothing here." instead of the
                // loading label.
                repliesList.setVisibility(View.GONE);
                noMoreRecordsView.setVisibility(View.VISIBLE);
                noMoreRecordsView.setText("Nothing here.");
            } else if(result.equals("error")) {

                try {
                    // Only the first server error message is shown.
                    FrontEngine.getInstance().showAlertDialog(DiscussionDetailActivity.this, "Alert", errorMessages.get(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Sends a reply through FrontEngine.putRequest and maps the response to "success", "error",
     * "errorConnection", "error2", or an empty string on a JSON failure. onPostExecute reloads the
     * list on success and re-enables the post button in every other case.
     */
    private class PostReplyTask extends AsyncTask<String, Void, String> {

        JSONArray messages;
        JSONObject rootJson, responseJson;
        HashMap<String, String> hResponse;
        String status = "", data = "", responseType = "", postText = "", code="";

        @Override
        protected String doInBackground(String... urls) {

            String[] headers = new String[]{"Content-Type","application/json","Authorization",FrontEngine.authorization};
            hResponse = FrontEngine.getInstance().putRequest(urls[0], urls[1], headers, DiscussionDetailActivity.this.appContext);
            // The response map supplies "status", "code" and "data"; only "status" and "data"
            // affect the outcome.
            status = hResponse.get("status");
                code = hResponse.get("code");

            data = hResponse.get("data");

            try {

                if (status.equals("success")) {

                    rootJson = new JSONObject(data);

                    // A body with an "errors" key means the post was refused and maps to "error";
                    // otherwise "response.messages" must be present for "success".
                    if (!rootJson.has("errors")) {

                        responseJson = rootJson.getJSONObject("response");
                        messages = responseJson.getJSONArray("messages");
                        responseType = "success";

                    } else {

                        responseJson = rootJson.getJSONObject("errors");
                        messages = responseJson.getJSONArray("messages");
                        responseType = "error";
                    }

                } else if(status.equals("errorConnection")){

                    responseType = "errorConnection";
                } else {
                    responseType = "error2";
                }

            } catch(JSONException e) {
                e.printStackTrace();
            }
            return responseType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Setting posting here stops onTextChanged from re-enabling the button while the
            // request runs.
            posting = true;
        }

        @Override
        protected void onPostExecute(String result) {

            // posting is cleared first so later typing can enable the button again.
            posting = false;
            if(result.equals("success")) {

                // The label goes back to "Post" and clearing the input fires the TextWatcher with
                // empty text, keeping canPost false; the reload then runs with refreshing true, so
                // the indicator stays hidden and loadPending remains set.
                postButton.setText("Post");
                messageInput.setText("");
                loadPending = true;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                String url2 = FrontEngine.apiBaseUrl + "discussion/reply?pagination=0&id=" + discussionId;
                refreshing = true;
                new LoadRepliesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url2});

            } else if (result.equals("errorConnection")){
                // The network alert is shown and posting is re-enabled while the typed text stays
                // in the box, so the user can retry.
                FrontEngine.getInstance().showAlertDialog(DiscussionDetailActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                canPost = true;
                postButton.setText("Post");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            } else if (result.equals("error")) {
                // A refused post keeps the typed text and re-enables the button.
                FrontEngine.getInstance().showAlertDialog(DiscussionDetailActivity.this, "Alert", "Sorry, your comment can't be posted. Either you dont have permission or the discussion has been removed.");
                canPost = true;
                postButton.setText("Post");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

            } else {

                // This branch covers "error2" and the empty result; an alert appears only if a
                // messages array was parsed, and the button is re-enabled either way.
                try {
                    if (messages != null) {
                        FrontEngine.getInstance().showAlertDialog(DiscussionDetailActivity.this, "Alert", messages.get(0).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                canPost = true;
                postButton.setText("Post");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            }

            super.onPostExecute(result);
        }
    }

}
