/*
 * Lets the user write an award post for the employees in FrontEngine.selectedEmployees, labelled
 * with FrontEngine.lastSender, and sends it to the "post/create" endpoint. onCreate checks the
 * session, colours every view from the session theme, fills the title and badge rows from
 * FrontEngine's static fields, and wires the listeners. The text watcher decides canPost, and a
 * tap or editor action on the post button builds the JSON payload and starts FeedPostTask. That
 * task posts on a background thread, adds the new post to the front of the cached feed in
 * feeds.ser, and on success clears the shared selection state and returns to MainActivity through
 * onBackPressed. Tapping the title row or badge row opens the member picker or the award picker.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.PagedOvertimeList;
import com.app.inboxhr.model.Post;
import com.app.inboxhr.model.Profile;
import com.google.gson.Gson;
import app.serial.ObjectFiles;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostAwardActivity extends NotificationActivity {
    ImageView bgTransparentLayer;
    RelativeLayout mainBg, toolbar, footerLayout, checkbox, titleRow, badgeRow;

    TextView title, badge;
    EditText saySomething;

    ImageView tick, arrow1, arrow2;

    /**
     * Points at feeds.ser in the app files directory and is set in onCreate. FeedPostTask reads
     * this file, deletes it and writes it again after each successful post.
     */
    File feedsFile;
    TextView checkboxMessage, postButton;
    LinearLayout alertLayout;
    View bar2, badgeBar2, bar6, bar4, bar3;
    TextView actionTitle;
    ImageButton actionCross;
    ImageView actionIcon, actionUserImage;
    /**
     * notifyAll is switched by alertLayout and sent as notify_all. canPost is true only while the
     * message has non-whitespace text and no post is in flight. busy is true from onPreExecute
     * until handleResult, and while it is set, edits that leave text in the field do not change
     * canPost.
     */
    boolean notifyAll = true, canPost = false, busy = false;

    /**
     * Returns true only when FrontEngine holds both a profile and a session. Otherwise, or when
     * the lookups throw NullPointerException, it starts Splash and returns false, and onCreate
     * then builds nothing. A null value fails the instanceof test, so each branch fires exactly
     * when its value is null.
     */
    public boolean isSessionValid (Activity a) {
        boolean valid = false;

        try {
            if (FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
                Intent i = new Intent(a, Splash.class);
                // NEW_TASK together with CLEAR_TASK removes this activity and every activity below
                // it, so Back cannot lead into a screen that has no session.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            else if (FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
                Intent i = new Intent(a, Splash.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            else {
                valid = true;
            }
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
            Intent i = new Intent(a, Splash.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        return valid;
    }

    @Override
    public void onBackPressed() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(saySomething.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
        // onCreate restores any non-empty lastSubject into the message field, so clearing it here
        // drops the draft.
        FrontEngine.lastSubject = "";
        FrontEngine.feedsFragmentName = "ActivityFeedsFragment";

        FrontEngine.selectedEmployees.clear();
        FrontEngine.selectedEmployees.clear();
        FrontEngine.pendingNotificationIds.clear();
        FrontEngine.lastSender = "";
        // retryCount is sent as badge_id by the post handlers, so resetting it keeps a later post
        // from reusing this value.
        FrontEngine.retryCount = 0;
        FrontEngine.isDownloading = false;

        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, which is why the call is guarded.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.color_black));
        }

        // Every view lookup below relies on a session. When the session is invalid, no layout is
        // set while Splash starts.
        if (isSessionValid(this)) {
            setContentView(R.layout.post_award);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);
            // The custom action bar view replaces the default title. Setting the Toolbar's content
            // insets to zero lets it use the full width.
            View v = getLayoutInflater().inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(v);
            Toolbar parent = (Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            feedsFile = new File(getFilesDir(), "feeds.ser");

            bgTransparentLayer = (ImageView) findViewById(R.id.bg_transparent_layer);
            // This empty listener makes the overlay consume taps. FeedPostTask shows the overlay
            // during a request, so the form cannot be used until the request ends.
            bgTransparentLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Ignore
                }
            });

            toolbar = (RelativeLayout) findViewById(R.id.toolbar);

            actionTitle = (TextView) findViewById(R.id.actionbar_title);
            actionUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
            actionIcon = (ImageView) findViewById(R.id.actionbar_icon);
            actionCross = (ImageButton) findViewById(R.id.actionbar_cross);

            actionTitle.setTypeface(lightFont);
            actionTitle.setText("Post Award");
            actionTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

            toolbar.setBackgroundResource(R.mipmap.header);

            // The logo file name is the last "/" segment of the session's logo URL; for example,
            // ".../img/logo.png" gives "logo.png". The code looks for that file in
            // FrontEngine.mediaDirectory first, then in the files directory, and falls back to the
            // bundled icon.
            String iconFilename = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getLogoUrl(), "/");
            File iconFileBefore = new File(FrontEngine.mediaDirectory, iconFilename);
            File iconFileAfter = new File(getFilesDir(), iconFilename);

            if (iconFileBefore.exists()) {
                Picasso.with(this)
                        .load(iconFileBefore)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(actionIcon);
            }
            else if (iconFileAfter.exists()) {
                Picasso.with(this)
                        .load(iconFileAfter)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(actionIcon);
            }
            else {
                actionIcon.setImageResource(R.mipmap.nav_company_icon);
            }

            // Resets the same shared state as onBackPressed, but leaves with the slide_out_top
            // animation instead of slide_out_bottom.
            actionCross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(saySomething.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
                    FrontEngine.lastSubject = "";
                    FrontEngine.feedsFragmentName = "ActivityFeedsFragment";

                    FrontEngine.selectedEmployees.clear();
                    FrontEngine.selectedEmployees.clear();
                    FrontEngine.pendingNotificationIds.clear();
                    FrontEngine.lastSender = "";
                    FrontEngine.retryCount = 0;
                    FrontEngine.isDownloading = false;

                    Intent i = new Intent(PostAwardActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
                }
            });

            mainBg = (RelativeLayout) findViewById(R.id.post_award_main_bg);
            footerLayout = (RelativeLayout) findViewById(R.id.post_award_footer_rl);
            checkboxMessage = (TextView) findViewById(R.id.post_award_checkboxmessage);
            postButton = (TextView) findViewById(R.id.post_award_post);
            title = (TextView) findViewById(R.id.post_award_title);
            badge = (TextView) findViewById(R.id.post_award_badge);
            saySomething = (EditText) findViewById(R.id.post_award_say_something);

            tick = (ImageView) findViewById(R.id.post_award_tick);
            checkbox = (RelativeLayout) findViewById(R.id.post_award_checkbox);
            alertLayout = (LinearLayout) findViewById(R.id.post_award_alert_ll);
            titleRow = (RelativeLayout) findViewById(R.id.post_award_title_rl);
            badgeRow = (RelativeLayout) findViewById(R.id.post_award_badge_rl);
            bar2 = findViewById(R.id.post_award_bar_2);
            badgeBar2 = findViewById(R.id.post_award_badge__bar_2);
            bar6 = findViewById(R.id.post_award_bar_6);
            bar4 = findViewById(R.id.post_award_bar_4);
            bar3 = findViewById(R.id.post_award_bar_3);

            arrow1 = (ImageView) findViewById(R.id.post_award_arrow1);
            arrow2 = (ImageView) findViewById(R.id.post_award_arrow2);

            checkboxMessage.setTypeface(lightFont);
            postButton.setTypeface(boldFont);
            title.setTypeface(lightFont);
            badge.setTypeface(lightFont);
            saySomething.setTypeface(lightFont);

            saySomething.requestFocus();

            // The separator colour gives the post button its disabled look, and the secondary
            // colour marks it as ready to post. The button starts disabled.
            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            title.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            badge.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            saySomething.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            saySomething.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            checkboxMessage.setHintTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            bar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            badgeBar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar6.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            tick.setColorFilter(FrontEngine.getInstance().getSession().getMainTextColor(), PorterDuff.Mode.SRC_ATOP);

            mainBg.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

            // Eight radii of 5 give each of the four corners equal x and y radii. The 2-pixel
            // stroke draws the checkbox border in the separator colour.
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            gd.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
            gd.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());

            // The text watcher is added only further down, so this setText does not fire it. That
            // is why canPost and the enabled colour are set directly here.
            if (FrontEngine.lastSubject.length() > 0 && !FrontEngine.lastSubject.equals("")) {
                saySomething.setText(FrontEngine.lastSubject);
                canPost = true;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            }

            // setBackground needs API 16, so older devices use setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                checkbox.setBackgroundDrawable(gd);
            }
            else {
                checkbox.setBackground(gd);
            }

            Resources res = getResources();

            // The tick starts visible because notifyAll starts true; the alertLayout listener
            // keeps the two in step from then on.
            tick.setVisibility(View.VISIBLE);

            // Both arrows share this one Drawable, so the single colour filter tints both.
            Drawable myImage = res.getDrawable( R.mipmap.arrow_icon );

            myImage.setColorFilter(FrontEngine.getInstance().getSession().getSeparatorColor(), PorterDuff.Mode.SRC_IN);

            arrow1.setBackgroundDrawable(myImage);
            arrow2.setBackgroundDrawable(myImage);

            // With more than two employees, the loop runs only for k = 0. For four employees Ann
            // Lee, Bob Ray, ... the title is " Ann Lee and 3 others".
            if(FrontEngine.selectedEmployees.size() > 2){
                String nameStr = "";
                for(int k = 0; k < 1; k ++){
                    if(k != 1){
                        nameStr = nameStr + " " + FrontEngine.selectedEmployees.get(k).getFirstName() + " " + FrontEngine.selectedEmployees.get(k).getLastName();
                    }
                    else{
                        nameStr = nameStr + " " + FrontEngine.selectedEmployees.get(k).getFirstName() + " " + FrontEngine.selectedEmployees.get(k).getLastName();
                    }
                }

                // Counts every selected employee after the first one named.
                int remainAttachments = FrontEngine.selectedEmployees.size() - 1;
                title.setText(nameStr + " and " + remainAttachments + " others");
            }
            else {
                // With two employees, the first name gets " and " added, giving " Ann Lee and  Bob
                // Ray". With one employee the title is " Ann Lee", and with none it is empty.
                String nameStr = "";
                for(int k = 0; k < FrontEngine.selectedEmployees.size(); k ++) {
                    if (FrontEngine.selectedEmployees.size() > 1) {
                        if (k != 1) {
                            nameStr = nameStr + " " + FrontEngine.selectedEmployees.get(k).getFirstName() + " " + FrontEngine.selectedEmployees.get(k).getLastName() + " and ";
                        } else {
                            nameStr = nameStr + " " + FrontEngine.selectedEmployees.get(k).getFirstName() + " " + FrontEngine.selectedEmployees.get(k).getLastName();
                        }
                    }
                    else{
                        nameStr = nameStr + " " + FrontEngine.selectedEmployees.get(k).getFirstName() + " " + FrontEngine.selectedEmployees.get(k).getLastName();
                    }
                }
                title.setText(nameStr);
            }

            // The badge row shows the award label kept in FrontEngine.lastSender, which is also
            // sent as the post title.
            badge.setText(FrontEngine.lastSender);

            // Fires on the Enter key or on IME_ACTION_DONE and runs the same posting steps as the
            // click listener below. It returns false, so the event is still passed on.
            postButton.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(saySomething.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

                        // canPost is false while a request is in flight, so this check stops a
                        // second submission.
                        if (canPost) {
                            if (utils.isNetworkConnected(PostAwardActivity.this)) {
                                JSONArray affectedUsers = new JSONArray();
                                String descriptionText = saySomething.getText().toString();

                                // Employee ids go into "tagged" in the order they were selected.
                                for (Employee e : FrontEngine.selectedEmployees) {
                                    affectedUsers.put(e.getId());
                                }

                                JSONObject params = new JSONObject();

                                try {
                                    // post_type_id and post_parent_id are fixed at 2 and 0. The
                                    // title comes from lastSender and badge_id from
                                    // FrontEngine.retryCount.
                                    params.put("post_type_id", 2);
                                    params.put("post_parent_id", 0);
                                    params.put("created_by", FrontEngine.getInstance().getProfile().getUserId());
                                    params.put("notify_all",notifyAll);
                                    params.put("tagged", affectedUsers);
                                    params.put("title", FrontEngine.lastSender);
                                    params.put("description", descriptionText);
                                    params.put("badge_id", FrontEngine.retryCount);
                                }
                                catch (JSONException je) {
                                    je.printStackTrace();
                                }

                                // canPost is cleared before the task starts, so any tap made
                                // before handleResult runs posts nothing.
                                canPost = false;
                                postButton.setText("Posting");
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                                // The endpoint path becomes params[0] in sendPost and the JSON
                                // body becomes params[1].
                                new FeedPostTask().execute(new String[]{"post/create", params.toString()});
                            }
                            else {
                                FrontEngine.getInstance().showAlertDialog(PostAwardActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                            }
                        }
                    }
                    return false;
                }
            });

            // Runs the same steps as the editor action above, but without checking a key or
            // action.
            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(saySomething.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

                    if (canPost) {
                        if (utils.isNetworkConnected(PostAwardActivity.this)) {
                            JSONArray affectedUsers = new JSONArray();
                            String descriptionText = saySomething.getText().toString();

                            for (Employee e : FrontEngine.selectedEmployees) {
                                affectedUsers.put(e.getId());
                            }

                            JSONObject params = new JSONObject();

                            try {
                                params.put("post_type_id", 2);
                                params.put("post_parent_id", 0);
                                params.put("created_by", FrontEngine.getInstance().getProfile().getUserId());
                                params.put("notify_all",notifyAll);
                                params.put("tagged", affectedUsers);
                                params.put("title", FrontEngine.lastSender);
                                params.put("description", descriptionText);
                                params.put("badge_id", FrontEngine.retryCount);
                            }
                            catch (JSONException je) {
                                je.printStackTrace();
                            }

                            canPost = false;
                            postButton.setText("Posting");
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                            new FeedPostTask().execute(new String[]{"post/create", params.toString()});
                        }
                        else {
                            FrontEngine.getInstance().showAlertDialog(PostAwardActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                        }
                    }
                }
            });

            // Each tap flips notifyAll and shows or hides the tick to match. The new value is read
            // when the payload is built.
            alertLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!notifyAll) {
                        notifyAll = true;
                        tick.setVisibility(View.VISIBLE);
                    }
                    else {
                        notifyAll = false;
                        tick.setVisibility(View.GONE);
                    }
                }
            });

            titleRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(saySomething.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

                    // isDownloading is set before the member picker opens. onBackPressed, the
                    // cross and a successful post reset it to false.
                    FrontEngine.isDownloading = true;
                    // The instance is created only so that its Class can be given to the Intent.
                    SelectTeamMembersActivity2 stm = new SelectTeamMembersActivity2();
                    Intent i = new Intent(PostAwardActivity.this, stm.getClass());
                    i.putExtra("type", "award");
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            });

            saySomething.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The draft is saved on every change, so onCreate can restore it the next time
                    // this screen is built.
                    FrontEngine.lastSubject = saySomething.getText().toString();
                    if (s.length() > 0) {
                        // While busy, edits that leave text in the field keep canPost false.
                        // Emptying the field still disables the button.
                        if (!busy) {
                            // The regex matches text made only of whitespace. "   " therefore
                            // disables posting, while " hi" enables it.
                            if (!String.valueOf(s).matches("^\\s*$")) {
                                canPost = true;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                            }
                            else {
                                canPost = false;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                            }
                        }
                    }
                    else {
                        canPost = false;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            badgeRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(saySomething.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

                    SelectAwardActivity sa = new SelectAwardActivity();
                    Intent i = new Intent(PostAwardActivity.this, sa.getClass());
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            });
        }
    }

    /**
     * A raw AsyncTask. onPreExecute sets busy and shows the overlay on the main thread.
     * doInBackground runs sendPost off the main thread, and onPostExecute passes its string to
     * handleResult back on the main thread.
     */
    private class FeedPostTask extends AsyncTask {
        /**
         * result starts as "" and is returned unchanged when a JSONException is thrown before it
         * is assigned. handleResult treats "" like any other failure.
         */
        String status = "", result = "", code="", payload = "", message = "";
        JSONObject body, response, data;
        JSONArray messages;
        HashMap<String, String> responseMap;
        PagedOvertimeList feedList;

        /**
         * Returns "success", "error", "errorConnection" or "error2", depending on the status from
         * FrontEngine.postRequest and on whether the body holds an "error" key. The feed cache is
         * read and written here on the background thread.
         */
        protected String sendPost (String...params) {
            // Header names and values alternate in a flat array: Content-Type, then Authorization
            // with FrontEngine.authorization.
            String [] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};

            // The returned map is read for the keys status, code and data. The data value is the
            // raw response body parsed below.
            responseMap = FrontEngine.getInstance().postRequest(params[0], params[1], headers, appContext);
            status = responseMap.get("status");
            code = responseMap.get("code");
            payload = responseMap.get("data");

            try {
                if (status.equals("success")) {
                    body = new JSONObject(payload);

                    // A body with an "error" key counts as a failure even when the transport
                    // status is success.
                    if (!body.has("error")) {
                        response = body.getJSONObject("response");
                        messages = response.getJSONArray("messages");

                        data = response.getJSONObject("data");

                        // The Post object built from data is used only when an existing cache is
                        // read successfully. Otherwise the raw data object seeds a new list.
                        Post newPost = new Post(data);

                        // Prepend the new post to the cached feed, or start a new cache
                        if (feedsFile.exists()) {
                            try {
                                // The cache holds a serialised String containing Gson JSON of a
                                // PagedOvertimeList, so the read and the write must both use that
                                // format.
                                String feedsStr = (String) ObjectFiles.readObjectFromFile(feedsFile);
                                Gson mapper = new Gson();
                                feedList = mapper.fromJson(feedsStr, PagedOvertimeList.class);
                            }
                            catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The file is deleted whether or not the read succeeded, and the write
                            // below creates it again.
                            feedsFile.delete();
                            if (feedList != null) {
                                // Inserting at index 0 puts the newest post first.
                                feedList.getItems().add(0, newPost);
                            }
                            else {
                                // An unreadable cache is replaced by a feed holding this post alone.
                                JSONArray objectList = new JSONArray();
                                objectList.put(data);
                                feedList = new PagedOvertimeList(objectList);
                            }
                        }
                        else {
                            JSONArray objectList = new JSONArray();
                            objectList.put(data);
                            feedList = new PagedOvertimeList(objectList);
                        }

                        // Write failures are only printed, so the post still reports success even
                        // when the cache could not be saved.
                        try {
                            Gson mapper = new Gson();
                            String converted = mapper.toJson(feedList);
                            ObjectFiles.writeStringToFile(converted, feedsFile);
                        } catch (NotSerializableException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        result = "success";
                    }
                    else {
                        // Server messages are read into messages, but the result is reported only
                        // as "error".
                        response = body.getJSONObject("error");
                        messages = response.getJSONArray("messages");
                        result = "error";
                    }
                }
                else if (status.equals("errorConnection")) {
                    result = "errorConnection";
                }
                else {
                    result = "error2";
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Runs on the main thread and clears busy and the overlay first, so the form is usable
         * again whatever the outcome.
         */
        protected void handleResult (String s) {
            busy = false;
            bgTransparentLayer.setVisibility(View.GONE);

            // On success the shared selection state is cleared, and onBackPressed then returns to
            // MainActivity and also clears lastSubject.
            if (s.equals("success")) {
                FrontEngine.selectedEmployees.clear();
                FrontEngine.pendingNotificationIds.clear();
                postButton.setText("Posted");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());

                FrontEngine.feedsFragmentName = "ActivityFeedsFragment";

                FrontEngine.selectedEmployees.clear();
                FrontEngine.pendingNotificationIds.clear();
                FrontEngine.isDownloading = false;
                FrontEngine.lastSender = "";
                FrontEngine.retryCount = 0;
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            }
            else if (s.equals("errorConnection")) {
                FrontEngine.getInstance().showAlertDialog(PostAwardActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                postButton.setText("Post");
                canPost = true;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            }
            else {
                FrontEngine.getInstance().showAlertDialog(PostAwardActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                postButton.setText("Post");
                canPost = true;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            }

            super.onPostExecute(s);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute was given a String[] as its varargs array, so params is that same array and
            // this cast succeeds.
            return sendPost((String[])params);
        }

        @Override
        protected void onPostExecute(Object s) {
            handleResult((String)s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // busy is set on the main thread before the background work begins, so the text
            // watcher sees it for the whole request.
            busy = true;
            bgTransparentLayer.setVisibility(View.VISIBLE);
        }
    }
}
