/*
 * Lets the user write an opinion on the idea held by FrontEngine and send it to the server.
 * onCreate checks the session and themes the toolbar and form from the session colours. It then
 * wires a text watcher that sets canPost, plus the keyboard Done action and the post button, which
 * build the same JSON body and start PostOpinionTask. The task posts off the UI thread; on success
 * it puts the returned entry at the front of the idea's cached list file and bumps the message
 * count of that idea in a shared ideas cache file. Back on the UI thread, onPostResult clears the
 * overlay and isPosting, then either returns to IdeaOpinionActivity or restores the button for a
 * retry.
 */
package com.app.inboxhr;

import android.app.Activity;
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

import app.serial.ObjectFiles;

import com.app.inboxhr.model.Announcement;
import com.app.inboxhr.model.ApprovalList;
import com.app.inboxhr.model.AttendanceStats;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Comment2;
import com.app.inboxhr.model.Profile;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on appContext, utils, lightFont and boldFont, which come from the superclass chain rather
 * than being declared here.
 */
public class PostOpinionActivity extends NotificationActivity {

    /**
     * True only while the input holds non-blank text and no send is pending. Both send paths check
     * it and clear it before starting the task, so a second tap or Done press during a request
     * starts nothing.
     */
    boolean canPost = false;
    /**
     * isPosting is set in onPreExecute and cleared in onPostResult; while it is true, the text
     * watcher leaves canPost alone, so typing cannot re-enable the button mid-request. hasText is
     * written by the watcher but not read in this class.
     */
    boolean isPosting = false, hasText = false;

    RelativeLayout mainBackground, footerLayout, toolbarLayout;
    ImageView transparentLayer, actionBarIcon, actionBarUserImage;
    TextView actionBarTitle, postButton, title;
    ImageButton actionBarCross;
    EditText opinionInput;
    View bar1, bar2, bar3, bar4;
    /**
     * Per-idea cache file named from the idea id; for example, id 42 gives idea_42.ser in the app
     * files directory. It is set in onCreate, then read, deleted and rewritten by the task.
     */
    File ideaFile;
    /**
     * The idea being answered, taken from FrontEngine in onCreate. Its id goes into the request
     * body, the cache file name and the count lookup in the shared ideas cache.
     */
    Announcement ideaData;

    /* CHECK FOR A VALID SESSION */
    public boolean isSessionValid(Activity act) {

        // Returns true when the engine's profile and session pass the checks below. Otherwise, or
        // if a NullPointerException is thrown, it starts Splash with NEW_TASK and CLEAR_TASK,
        // which clears the back stack, and returns false so onCreate skips all view setup.
        try {

            if (FrontEngine.getInstance().getProfile() != null || FrontEngine.getInstance().getProfile() instanceof Profile) {

                if (FrontEngine.getInstance().getSession() != null || FrontEngine.getInstance().getSession() instanceof BrandTheme) {

                    return true;

                } else {

                    Intent intent = new Intent(act, Splash.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                    return false;

                }

            } else {

                Intent intent = new Intent(act, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK );
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                return false;

            }

        } catch(NullPointerException e) {

            e.printStackTrace();
            Intent intent = new Intent(act, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

            return false;

        }

    }

    /**
     * Hides the keyboard and goes to IdeaOpinionActivity with CLEAR_TOP, which reuses an instance
     * already in the task and closes the activities above it, this one included, instead of
     * calling finish. onPostResult also calls this after a successful post.
     */
    @Override
    public void onBackPressed() {

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(title.getWindowToken(), 0);
        Intent intent = new Intent(this, IdeaOpinionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

    }

    /**
     * ideaData and appContext are set before the session check. All views and listeners are set up
     * only when the session is valid; otherwise Splash has already been started and the screen is
     * left bare.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_issue);

        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        }

        // The code below reads ideaData.getId() and getTitle(), so the engine must already hold an
        // idea when this screen opens.
        this.ideaData = FrontEngine.getInstance().getIdea();
        // The background task uses appContext for the files directory and the request call.
        appContext = this;

        if (this.isSessionValid(this)) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);

            /*
             * TOP ACTION BAR
             */
            View view = getLayoutInflater().inflate(R.layout.actionbar, null);
            // The line after this removes the toolbar's default content inset so the custom bar
            // spans the full width. Its cast requires the custom view's parent to be a Toolbar.
            getSupportActionBar().setCustomView(view);
            ((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);

            transparentLayer = (ImageView) findViewById(R.id.bg_transparent_layer);
            // The empty listener makes the overlay consume taps, so while it is visible during a
            // post, the post button and input beneath it get no clicks.
            transparentLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
            actionBarTitle = (TextView) findViewById(R.id.actionbar_title);
            actionBarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
            actionBarIcon = (ImageView) findViewById(R.id.actionbar_icon);
            actionBarCross = (ImageButton) findViewById(R.id.actionbar_cross);
            ideaFile = new File(getFilesDir(), "idea_" + ideaData.getId() + ".ser");

            actionBarTitle.setTypeface(lightFont);
            actionBarTitle.setText("Add Opinion");
            actionBarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            toolbarLayout.setBackgroundResource(R.mipmap.header);

            // Takes the part of the session icon URL after the last "/". For example, a URL ending
            // in "/logo.png" gives "logo.png", which is looked up first in the engine media
            // directory, then in the files directory. The bundled company icon is the fallback,
            // and Picasso also uses it as placeholder and error image.
            String iconFile = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");

            if (!iconFile.equals("")) {
                File iconMedia = new File(FrontEngine.mediaDirectory, iconFile);
                File icon = new File(getFilesDir(), iconFile);

                if (iconMedia.exists()) {
                    Picasso.with(PostOpinionActivity.this).load(iconMedia).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionBarIcon);
                } else if (icon.exists()) {
                    Picasso.with(PostOpinionActivity.this).load(icon).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionBarIcon);
                } else {
                    actionBarIcon.setImageResource(R.mipmap.nav_company_icon);
                }

            } else {
                actionBarIcon.setImageResource(R.mipmap.nav_company_icon);
            }

            /*
             * ACTION BAR CROSS
             */
            actionBarCross.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    Intent intent = new Intent(PostOpinionActivity.this, IdeaOpinionActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

                }

            });

            /* USER INTERFACE COMPONENTS */
            mainBackground = (RelativeLayout) findViewById(R.id.post_announcement_main_bg);
            footerLayout = (RelativeLayout) findViewById(R.id.post_announcement_footer_rl);
            postButton = (TextView) findViewById(R.id.post_announcement_post);
            title = (TextView) findViewById(R.id.post_announcement_title);
            opinionInput = (EditText) findViewById(R.id.post_announcement_say_something);
            bar1 = findViewById(R.id.post_announcement_bar_1);
            bar2 = findViewById(R.id.post_announcement_bar_2);
            bar3 = findViewById(R.id.post_announcement_bar_3);
            bar4 = findViewById(R.id.post_announcement_bar_4);

            /* USER INTERFACE COMPONENT FONTS */
            postButton.setTypeface(boldFont);
            title.setTypeface(lightFont);
            opinionInput.setTypeface(lightFont);
            title.requestFocus();

			/* USER INTERFACE COMPONENT COLORS */
            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            title.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            title.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            title.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            opinionInput.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            bar1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            /* USER INTERFACE DEFAULT COLORS */
            mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

            // The heading shows the idea's title; the opinion itself is typed into opinionInput.
            title.setText(ideaData.getTitle());
            opinionInput.setHint("Start typing your opinion...");

            /* TEXT CHANGE LISTENER */
            opinionInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                // For example, typing only spaces leaves canPost false and the button in the
                // separator colour, while "ok" sets canPost true and uses the secondary colour.
                // While isPosting is true, non-empty edits change nothing, but clearing the field
                // still sets canPost and hasText to false.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if (s.length() > 0) {

                        if (!isPosting) {

                            // The pattern matches an empty or whitespace-only string, so this
                            // branch means the text has at least one visible character.
                            if (!String.valueOf(s).matches("^\\s*$")) {

                                hasText = true;
                                canPost = true;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

                            } else {

                                canPost = false;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());

                            }

                        }

                    } else {

                        canPost = false;
                        hasText = false;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());

                    }

                }

            });

            /* DONE (ENTER) SOFT KEYBOARD LISTENER */
            opinionInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // Handles a hardware Enter key event or the IME Done action. It returns false
                    // in every case, so the event is not marked consumed and the default editor
                    // handling still runs.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(opinionInput.getWindowToken(), 0);

                        if (canPost) {

                            if (utils.isNetworkConnected(PostOpinionActivity.this)) {

                                // Builds a body with keys id, employee_id, user_id and text. The
                                // text is sent as typed, including leading and trailing spaces. A
                                // JSONException is only logged, and the request still goes out
                                // with whatever fields were added.
                                String opinion = opinionInput.getText().toString();
                                JSONObject opinionJson = new JSONObject();

                                try {

                                    opinionJson.put("id", ideaData.getId());
                                    opinionJson.put("employee_id", FrontEngine.getInstance().getProfile().getEmployeeId());
                                    opinionJson.put("user_id", FrontEngine.getInstance().getProfile().getUserId());
                                    opinionJson.put("text", opinion);

                                } catch (JSONException e) {

                                    e.printStackTrace();

                                }

                                // canPost is cleared before the task starts, so a repeat press
                                // does nothing until onPostResult sets it again.
                                canPost = false;
                                postButton.setText("Posting");
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

                                // The endpoint path and the JSON body reach postOpinion as
                                // strings[0] and strings[1].
                                new PostOpinionTask().execute(new String[]{"idea/opinion/create", opinionJson.toString()});

                            } else {

                                FrontEngine.getInstance().showAlertDialog(PostOpinionActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));

                            }

                        }

                        return false;

                    }

                    return false;
                }

            });

            /* POST BUTTON LISTENER */
            postButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(opinionInput.getWindowToken(), 0);

                    // Performs the same send steps as the Done action, so any change to the body,
                    // endpoint or button state must be made in both places.
                    if (canPost) {

                        if (utils.isNetworkConnected(PostOpinionActivity.this)) {

                            String opinion = opinionInput.getText().toString();
                            JSONObject opinionJson = new JSONObject();

                            try {

                                opinionJson.put("id", ideaData.getId());
                                opinionJson.put("employee_id", FrontEngine.getInstance().getProfile().getEmployeeId());
                                opinionJson.put("user_id", FrontEngine.getInstance().getProfile().getUserId());
                                opinionJson.put("text", opinion);

                            } catch (JSONException e) {

                                e.printStackTrace();

                            }

                            canPost = false;
                            postButton.setText("Posting");
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

                            new PostOpinionTask().execute(new String[]{"idea/opinion/create", opinionJson.toString()});

                        } else {

                            FrontEngine.getInstance().showAlertDialog(PostOpinionActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));

                        }

                    }

                }

            });

        }

    }

    /**
     * Uses the raw AsyncTask type, so doInBackground casts its arguments to String[] and
     * onPostExecute casts the result to String. The fields below carry the parsed response from
     * the background step to onPostResult.
     */
    private class PostOpinionTask extends AsyncTask {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the request, blocking edits to canPost and covering the
            // form with the overlay.
            isPosting = true;
            transparentLayer.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Object result) {

            onPostResult((String) result);

        }

        @Override
        protected Object doInBackground(Object[] args) {

            return postOpinion(((String[]) args));

        }

        /**
         * messages holds the server's message list; on the error paths, onPostResult shows its
         * first entry.
         */
        JSONObject rootObject, responseObject;
        JSONArray messages;
        HashMap<String, String> requestResult;
        ApprovalList ideaList;
        JSONObject ideaJson;
        File ideasFile;
        AttendanceStats ideaCache;

        /**
         * resultCode stays "" if a JSONException stops parsing before it is set. onPostResult's
         * last branch then shows the network alert.
         */
        String status = "", resultCode = "", code = "", dataText = "", message = "";

        protected String postOpinion(String... strings) {

            // Header names and values alternate in this array.
            String[] keysAndValues = {
                    "Content-Type", "application/json",
                    "Authorization", FrontEngine.authorization
            };

            // Picks which shared ideas cache to update from FrontEngine.soundEnabled:
            // all_ideas.ser when it is true, my_ideas.ser otherwise.
            if (FrontEngine.soundEnabled) {
                ideasFile = new File(appContext.getFilesDir(), "all_ideas.ser");
            } else {
                ideasFile = new File(appContext.getFilesDir(), "my_ideas.ser");
            }

            // The returned map is read for the keys status, code and data; status is compared
            // against "success" and "errorConnection" below.
            requestResult = FrontEngine.getInstance().postRequest(strings[0], strings[1], keysAndValues, appContext);

            status = requestResult.get("status");
            code = requestResult.get("code");
            dataText = requestResult.get("data");

            try {

                if (status.equals("success")) {

                    rootObject = new JSONObject(dataText);

                    // Even with a success status, a body holding an "errors" key is treated as a
                    // failure. Otherwise the body must hold response.messages and response.data,
                    // or a JSONException leaves resultCode empty.
                    if (!rootObject.has("errors")) {

                        responseObject = rootObject.getJSONObject("response");

                        messages = responseObject.getJSONArray("messages");

                        ideaJson = responseObject.getJSONObject("data");
                        // The returned data becomes the entry inserted into the per-idea list when
                        // that list is read from an existing cache.
                        Comment2 myVote = new Comment2(ideaJson);

                        // Reads the cached list as a string, parses it with Gson into
                        // ApprovalList, then puts the new entry at index 0 so the newest appears
                        // first. ideaList is a field of this task instance and starts null, so if
                        // the read fails nothing is inserted.
                        if (ideaFile.exists()) {

                            try {

                                String fileContent = (String) ObjectFiles.readObjectFromFile(ideaFile);
                                Gson mapper = new Gson();
                                ideaList = mapper.fromJson(fileContent, ApprovalList.class);

                            } catch (NotSerializableException e) {

                                e.printStackTrace();

                            } catch (ClassNotFoundException e) {

                                e.printStackTrace();

                            } catch (IOException e) {

                                e.printStackTrace();

                            }

                            // The file is deleted whether or not parsing succeeded, and the write
                            // below recreates it only when ideaList is non-null.
                            ideaFile.delete();
                            if (ideaList != null) {
                                ideaList.getItems().add(0, myVote);
                            }

                        } else {

                            // With no cache yet, a one-element list is built from the raw returned
                            // JSON rather than from the Comment2 object.
                            JSONArray ideas = new JSONArray();
                            ideas.put(ideaJson);
                            ideaList = new ApprovalList(ideas);
                        }

                        try {

                            Gson mapper = new Gson();
                            if (ideaList != null) ObjectFiles.writeStringToFile(mapper.toJson(ideaList), ideaFile);

                        } catch (NotSerializableException e) {

                            e.printStackTrace();

                        } catch (IOException e) {

                            e.printStackTrace();

                        }

                        // The shared ideas cache is updated only if it already exists; it is never
                        // created here.
                        if (ideasFile.exists()) {

                            try {

                                String fileContent = (String) ObjectFiles.readObjectFromFile(ideasFile);
                                Gson mapper = new Gson();
                                ideaCache = mapper.fromJson(fileContent, AttendanceStats.class);

                            } catch (NotSerializableException e) {

                                e.printStackTrace();

                            } catch (ClassNotFoundException e) {

                                e.printStackTrace();

                            } catch (IOException e) {

                                e.printStackTrace();

                            }

                            ideasFile.delete();

                            // Each entry whose id matches the answered idea gets its message count
                            // incremented, then the whole list is written back to the same file.
                            for (int k = 0; ideaCache != null && k < ideaCache.getItems().size(); k++) {

                                if (ideaCache.getItems().get(k).getId() == ideaData.getId()) {

                                    ideaCache.getItems().get(k).incrementMessageCount();

                                }

                            }

                            try {

                                Gson mapper = new Gson();
                                if (ideaCache != null) ObjectFiles.writeStringToFile(mapper.toJson(ideaCache), ideasFile);

                            } catch (NotSerializableException e) {

                                e.printStackTrace();

                            } catch (IOException e) {

                                e.printStackTrace();

                            }

                        }

                        // Cache read and write errors above are only logged, so the result is
                        // still success once the server accepted the opinion.
                        resultCode = "success";

                    } else {

                        // The failure body's messages come from errors.messages, and onPostResult
                        // shows the first one.
                        responseObject = rootObject.getJSONObject("errors");

                        messages = responseObject.getJSONArray("messages");

                        resultCode = "error";

                    }

                } else {

                    // A connection failure leaves messages unset and shows the generic network
                    // alert instead.
                    if (status.equals("errorConnection")) {

                        resultCode = "errorConnection";

                    } else {

                        // the response body has not been parsed on this path yet
                        rootObject = new JSONObject(dataText);

                        responseObject = rootObject.getJSONObject("errors");

                        messages = responseObject.getJSONArray("messages");

                        resultCode = "error";

                    }

                }

            } catch (JSONException e) {

                e.printStackTrace();

            }

            // Returns "success", "error", "errorConnection", or "" when the body could not be
            // parsed.
            return resultCode;

        }

        /**
         * This runs on the UI thread. Every result other than success restores the Post label and
         * sets canPost again if the text is not blank, so the user can retry with the same text.
         */
        protected void onPostResult(String result) {

            isPosting = false;
            transparentLayer.setVisibility(View.GONE);
            // The text is re-checked now because the user may have edited it during the request.
            // For example, text cleared while posting gives postable false, so the button stays in
            // the separator colour and canPost stays false.
            boolean postable = !opinionInput.getText().toString().matches("^\\s*$");

            if (result.equals("success")) {

                // On success, the label briefly reads "Posted" before onBackPressed leaves for
                // IdeaOpinionActivity; the following line sets the same transition again.
                postButton.setText("Posted");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

            } else if (result.equals("errorConnection")) {

                canPost = postable;
                postButton.setText("Post");
                postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());

                FrontEngine.getInstance().showAlertDialog(PostOpinionActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));

            } else if (result.equals("error")) {

                canPost = postable;
                postButton.setText("Post");
                postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());

                try {

                    // Shows the first server message. If get(0) throws, the exception is only
                    // logged and no alert appears.
                    FrontEngine.getInstance().showAlertDialog(PostOpinionActivity.this, "Alert", messages.get(0).toString());

                } catch (JSONException e) {

                    e.printStackTrace();

                }

            } else {

                // This branch catches the empty result from a parse failure and any other value,
                // and treats them like a connection error.
                canPost = postable;
                postButton.setText("Post");
                postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());

                FrontEngine.getInstance().showAlertDialog(PostOpinionActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));

            }

            super.onPostExecute(result);

        }

    }

}
