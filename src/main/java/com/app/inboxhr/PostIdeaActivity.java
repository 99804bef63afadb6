/*
 * Runs the screen for writing a new idea and posting it to the server. The draft is kept in the
 * shared FrontEngine.pendingData JSON object. onCreate restores title, text and visibility from
 * it, and the visibility row saves the typed fields into it before opening the sharing picker. The
 * Done or Enter action on the detail field completes the draft and starts SubmitIdeaTask, which
 * posts it to "idea/create" off the UI thread, prepends the returned idea to the cached idea lists
 * on disk, fetches missing profile pictures and reports the outcome. Back, the close button and a
 * successful post all reset pendingData and return to MainActivity.
 */
package com.app.inboxhr;

import app.serial.ObjectFiles;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.model.Announcement;
import com.app.inboxhr.model.AttendanceStats;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.EmployeeInfo;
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
 * Every view field and both cache files are bound in onCreate only after isSessionValid passes, so
 * none of them is set when the session check sends the user to Splash instead.
 */
public class PostIdeaActivity extends NotificationActivity {

    TextView visibilityLabel;
    TextView headingText;
    EditText titleInput;
    EditText detailInput;
    ImageView tickIcon;
    ImageView arrowIcon;
    LinearLayout alertLayout;

    View dividerBar;
    View dividerBar1;
    View dividerBar2;
    View dividerBar3;

    RelativeLayout toolbar;
    TextView actionBarTitle;
    ImageView actionBarUserImage;
    ImageView actionBarIcon;
    ImageButton actionBarCross;
    RelativeLayout mainBackground;
    RelativeLayout footerLayout;

    ImageView transparentLayer;

    /**
     * Gson-encoded idea lists in internal storage. SubmitIdeaTask prepends each posted idea to
     * my_ideas.ser, and also to all_ideas.ser when the idea was posted with management visibility.
     */
    File allIdeasFile;
    File myIdeasFile;

    /**
     * Returns true only when FrontEngine holds both a profile and a session. Otherwise it starts
     * Splash, plays the slide animation and returns false, so the caller must skip all setup that
     * reads the session.
     */
    public boolean isSessionValid(Activity a) {
        boolean b = true;
        try {
            if (FrontEngine.getInstance().getProfile() != null || FrontEngine.getInstance().getProfile() instanceof Profile) {
                if (FrontEngine.getInstance().getSession() != null || FrontEngine.getInstance().getSession() instanceof BrandTheme) {
                } else {
                    // NEW_TASK together with CLEAR_TASK clears the whole task, so back cannot
                    // return to this screen without a session.
                    Intent i = new Intent(a, Splash.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    b = false;
                }
            } else {
                Intent i = new Intent(a, Splash.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                b = false;
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
            Intent i = new Intent(a, Splash.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            b = false;
        }

        return b;
    }

    /**
     * Shows a full-screen, non-cancelable message box with one OK button. Pressing OK closes the
     * box and leaves the screen through onBackPressed. SubmitIdeaTask uses it to confirm an idea
     * that still needs approval.
     */
    public void showAlertDialog2(final Context context, String header, String msg) {
        Typeface boldFont = Typeface.createFromAsset(context.getAssets(), "Univers-Bold.otf");
        Typeface lightFont = Typeface.createFromAsset(context.getAssets(), "Univers-Light.otf");

        final Dialog dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        // The transparent window background lets the layout draw its own box shape instead of the
        // theme's light fill.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // Because the dialog is not cancelable, back and outside taps do nothing, so OK is the
        // only way out and it always leaves the screen.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog_layout);

        TextView text1 = (TextView) dialog.findViewById(R.id.dialog_required_signin_text);
        text1.setTypeface(boldFont);
        // An empty header hides the title view so only the message shows. The header must not be
        // null, because equals is called on it.
        if (header.equals("")) {
            text1.setVisibility(View.GONE);
        }
        TextView text2 = (TextView) dialog.findViewById(R.id.dialog_required_signin_send);
        text2.setTypeface(lightFont);
        TextView text4 = (TextView) dialog.findViewById(R.id.dialog_tasbeeh_continue);
        text4.setTypeface(lightFont);

        text1.setText(header);
        text2.setText(msg);
        text4.setText("OK");

        dialog.show();

        text4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            }
        });
    }

    /**
     * Drops the whole draft and returns to MainActivity instead of finishing normally. With
     * CLEAR_TOP, if MainActivity is already in the task, the activities above it, including this
     * one, are closed. selectedEmployees is not cleared here, unlike the close button.
     */
    @Override
    public void onBackPressed() {
        FrontEngine.pendingData = new JSONObject();

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the session check, so it is recorded even when the screen redirects to
        // Splash.
        FrontEngine.feedsFragmentName = "IdeasFragment";
        setContentView(R.layout.post_new_idea);

        // setStatusBarColor exists only from API 21, so older devices keep their default status
        // bar.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(this.getResources().getColor(R.color.color_black));
        }

        appContext = this;

        // All remaining setup reads FrontEngine's session, so it runs only when isSessionValid has
        // confirmed a session exists.
        if (isSessionValid(PostIdeaActivity.this)) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);
            View mActionBarView = getLayoutInflater().inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(mActionBarView);
            // The custom action bar view sits inside a Toolbar. Zeroing that Toolbar's content
            // insets lets the view span the full width.
            Toolbar parent = (Toolbar) mActionBarView.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            transparentLayer = (ImageView) findViewById(R.id.bg_transparent_layer);
            // The empty listener makes the layer clickable, so it takes taps instead of passing
            // them to the views beneath it.
            transparentLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            toolbar = (RelativeLayout) findViewById(R.id.toolbar);
            actionBarTitle = (TextView) findViewById(R.id.actionbar_title);
            actionBarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
            actionBarIcon = (ImageView) findViewById(R.id.actionbar_icon);
            actionBarCross = (ImageButton) findViewById(R.id.actionbar_cross);

            // Both caches live in the app's private files directory. SubmitIdeaTask reads and
            // rewrites them after a successful post.
            allIdeasFile = new File(getFilesDir(), "all_ideas.ser");
            myIdeasFile = new File(getFilesDir(), "my_ideas.ser");

            actionBarTitle.setTypeface(lightFont);
            actionBarTitle.setText("Add New Idea");
            actionBarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            toolbar.setBackgroundResource(R.mipmap.header);

            // The session's icon URL is reduced to a local file name. An empty name skips the file
            // lookups and shows the built-in company icon.
            String icon_name = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");

            if (!icon_name.equals("")) {
                File fileIcon = new File(FrontEngine.mediaDirectory, icon_name);
                File fileIcon2 = new File(getFilesDir(), icon_name);
                // The media directory is checked first, then the private files directory. For
                // example, with the name "logo.png", a file in the media directory wins even when
                // the files directory also holds one. If neither exists, the built-in icon is
                // shown.
                if (fileIcon.exists()) {
                    Picasso.with(this).load(fileIcon).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionBarIcon);
                } else if (fileIcon2.exists()) {
                    Picasso.with(this).load(fileIcon2).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionBarIcon);
                } else {
                    actionBarIcon.setImageResource(R.mipmap.nav_company_icon);
                }
            } else {
                actionBarIcon.setImageResource(R.mipmap.nav_company_icon);
            }

            // Closing discards everything: the chosen colleagues, pending notification ids and the
            // draft. It also hides the keyboard before returning to MainActivity.
            actionBarCross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrontEngine.selectedEmployees.clear();
                    FrontEngine.pendingNotificationIds.clear();

                    FrontEngine.pendingData = new JSONObject();

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(detailInput.getWindowToken(), 0);

                    Intent intent = new Intent(PostIdeaActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            });

            // Opens the soft keyboard as the screen appears. Together with the focus request
            // below, this puts the cursor in the title field ready for typing.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);

            mainBackground = (RelativeLayout)findViewById(R.id.post_idea_main_bg);
            footerLayout = (RelativeLayout)findViewById(R.id.post_idea_footer_rl);

            visibilityLabel = (TextView)findViewById(R.id.post_idea_checkboxmessage);
            headingText = (TextView)findViewById(R.id.post_idea_header_heading);
            titleInput = (EditText)findViewById(R.id.post_idea_title);
            detailInput = (EditText)findViewById(R.id.post_idea_say_something);
            tickIcon = (ImageView)findViewById(R.id.post_idea_tick);
            arrowIcon = (ImageView)findViewById(R.id.post_idea_arrow);
            alertLayout = (LinearLayout)findViewById(R.id.post_idea_alert_ll);

            dividerBar = findViewById(R.id.post_idea_bar);
            dividerBar1 = findViewById(R.id.post_idea_bar_1);
            dividerBar2 = findViewById(R.id.post_idea_bar_2);
            dividerBar3 = findViewById(R.id.post_idea_bar_3);

            visibilityLabel.setTypeface(lightFont);
            titleInput.setTypeface(lightFont);
            detailInput.setTypeface(lightFont);
            headingText.setTypeface(boldFont);

            titleInput.requestFocus();

            titleInput.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            headingText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            titleInput.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            detailInput.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            detailInput.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            visibilityLabel.setHintTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

            headingText.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
            dividerBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            dividerBar1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            dividerBar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            dividerBar3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            tickIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
            arrowIcon.setColorFilter(FrontEngine.getInstance().getSession().getSeparatorColor(), PorterDuff.Mode.SRC_ATOP);

            mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            alertLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            // The eight values are x and y radius pairs for the four corners, giving each corner a
            // radius of 5.
            drawable.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
            drawable.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());
            footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

            detailInput.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    detailInput.clearFocus();
                    detailInput.setFocusable(true);
                }
            });

            // The focus listeners on both fields show the keyboard again whenever either field
            // gains focus, for example after it was hidden by the visibility row.
            detailInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
            });

            titleInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                }
            });

            // Submission is driven from the detail field's editor action rather than a button. It
            // validates the fields, completes pendingData and starts SubmitIdeaTask.
            detailInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                    // Fires on a non-null Enter key event, or on the Done action whatever the
                    // event is.
                    if (event!=null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)||(keyCode == EditorInfo.IME_ACTION_DONE)) {
                        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);

                        // Without a connection, nothing is written to pendingData and only the
                        // network alert is shown.
                        if(NotificationActivity.utils.isNetworkConnected(PostIdeaActivity.this)) {
                            String title = titleInput.getText().toString();
                            String idea = detailInput.getText().toString();

                            // The title is checked before the detail, so with both empty only the
                            // title alert appears. Text made only of spaces is not empty and
                            // passes.
                            if (title.equals("")) {
                                FrontEngine.getInstance().showAlertDialog(PostIdeaActivity.this, "Alert", "Please enter a title for your idea.");
                            } else if (idea.equals("")) {
                                FrontEngine.getInstance().showAlertDialog(PostIdeaActivity.this, "Alert", "Please enter the detail for your idea.");
                            } else {
                                try {
                                    FrontEngine.pendingData.put("title", title);
                                    FrontEngine.pendingData.put("text", idea);
                                    // Visibility defaults to management when the sharing picker
                                    // was never used, so the check below always finds the key.
                                    if (!FrontEngine.pendingData.has("visibility")) {
                                        FrontEngine.pendingData.put("visibility", "management");
                                    }

                                    if (FrontEngine.pendingData.has("visibility")) {
                                        if (FrontEngine.pendingData.get("visibility").equals("custom")) {
                                            // Custom visibility adds a shared_with array of
                                            // employee ids in selection order. If no colleague is
                                            // selected, no array is added and the draft is sent as
                                            // custom without it.
                                            if (FrontEngine.selectedEmployees != null && FrontEngine.selectedEmployees.size() > 0) {
                                                JSONArray jOshared = new JSONArray();
                                                for (int i = 0; i < FrontEngine.selectedEmployees.size(); i++) {
                                                    jOshared.put(FrontEngine.selectedEmployees.get(i).getId());
                                                }
                                                FrontEngine.pendingData.put("shared_with", jOshared);
                                            }
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // The task receives the endpoint and the request body as a String
                                // array. The body is the draft serialized at this moment, so later
                                // edits do not change the request.
                                new SubmitIdeaTask().execute(new String[]{"idea/create", FrontEngine.pendingData.toString()}); //createIdea
                            }
                        } else {
                            FrontEngine.getInstance().showAlertDialog(PostIdeaActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                        }
                    }
                    // Returning false leaves the default editor handling in place after the submit
                    // attempt.
                    return false;
                }
            });

            // Tapping the visibility row saves the typed title and text into pendingData before
            // opening SelectShareIdeaActivity. This lets the restore block in onCreate put them
            // back into the fields later.
            alertLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    String idea = titleInput.getText().toString();
                    String text = detailInput.getText().toString();

                    try {
                        FrontEngine.pendingData.put("title", idea);
                        FrontEngine.pendingData.put("text", text);
                        if (!FrontEngine.pendingData.has("visibility")) {
                            FrontEngine.pendingData.put("visibility", "management");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(PostIdeaActivity.this, SelectShareIdeaActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
            });

            // Restores a saved draft only when pendingData has at least one key. Each key is
            // applied only when present, so a draft with just a title leaves the detail field and
            // visibility row as they are in the layout.
            if (FrontEngine.pendingData.length() > 0) {
                try {
                    if (FrontEngine.pendingData.has("title")) {
                        titleInput.setText(FrontEngine.pendingData.get("title").toString());
                    }

                    if (FrontEngine.pendingData.has("text")) {
                        detailInput.setText(FrontEngine.pendingData.get("text").toString());
                    }

                    if (FrontEngine.pendingData.has("visibility")) {
                        // Each visibility value sets its own label and icon: management shows the
                        // bag icon, unit shows the target icon, and custom shows the global icon.
                        // A value not in this list leaves the label and icon unchanged.
                        if (FrontEngine.pendingData.get("visibility").equals("management")) {
                            visibilityLabel.setText("Management Only");
                            tickIcon.setImageResource(R.mipmap.bag_icon);
                        } else if (FrontEngine.pendingData.get("visibility").equals("unit")) {
                            visibilityLabel.setText("Own Business Unit Only");
                            tickIcon.setImageResource(R.mipmap.target_icon);
                        } else if (FrontEngine.pendingData.get("visibility").equals("custom")) {
                            if (FrontEngine.selectedEmployees != null && FrontEngine.selectedEmployees.size() > 0) {
                                visibilityLabel.setText("Specific Colleagues Only");
                                tickIcon.setImageResource(R.mipmap.global_icon);
                            } else {
                                FrontEngine.pendingData.put("visibility", "management");
                                visibilityLabel.setText("Management Only");
                                tickIcon.setImageResource(R.mipmap.bag_icon);
                            }
                        }
                        // The tick icon is tinted with the session's primary color whatever icon
                        // was chosen above.
                        tickIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Swallows Enter at the activity level so the key does nothing beyond the editor action
     * handled on the detail field.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A raw AsyncTask. The progress indicator is shown before the request and dismissed in
     * showResult on the UI thread. Response parsing, cache updates and picture downloads all run
     * in the background step.
     */
    private class SubmitIdeaTask extends AsyncTask{

        /**
         * result starts empty. If a JSONException stops submitIdea before result is assigned,
         * showResult receives "" and falls through to the network alert.
         */
        String status = "", result = "", code = "", data = "", tag = "";
        HashMap<String, String> resultMap;
        JSONObject rootJson;
        JSONObject response;
        JSONArray messages;
        JSONObject dataJson;

        /**
         * Reused for both cache files: it first holds the my-ideas list, then the all-ideas list.
         */
        AttendanceStats ideaList;

        @Override
        protected Object doInBackground(Object[] params) {
            // execute was called with a String array, and that array arrives as params itself, so
            // the cast yields { endpoint, body }.
            return submitIdea((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String)o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            NotificationActivity.utils.showProgress("show", PostIdeaActivity.this);
        }

        /**
         * Sends params[1] as a JSON body to the endpoint params[0] with the stored authorization
         * header. It then turns the returned status into one of "success", "error",
         * "errorConnection" or "error2" for showResult.
         */
        protected String submitIdea(String... params) {
            String[] headers = { "Content-Type", "application/json",
                    "Authorization", FrontEngine.authorization};
            // The returned map carries the outcome under "status", the HTTP code under "code" and
            // the raw body under "data".
            resultMap = FrontEngine.getInstance().postRequest(params[0], params[1], headers, PostIdeaActivity.this);
            status = resultMap.get("status");
            code = resultMap.get("code");
            data = resultMap.get("data");

            try {
                // Only a "success" status has a body worth parsing. "errorConnection" is passed on
                // as is, and every other status becomes "error2".
                if (status.equals("success")) {
                    rootJson = new JSONObject(data);
                    // Even a success status may carry an "error" object in the body. Only a body
                    // without it is read as response.data, the idea the server created.
                    if (!rootJson.has("error")) {
                        response = rootJson.getJSONObject("response");
                        messages = response.getJSONArray("messages");
                        dataJson = response.getJSONObject("data");

                        // The parsed object is what gets prepended to the cached lists, while the
                        // raw dataJson is used only to build a fresh one-item list.
                        Announcement ideaObj = new Announcement(dataJson);

                        // The cache is updated by read, delete, prepend and rewrite. The new idea
                        // goes to index 0, so the stored list stays newest first; with no file
                        // yet, or an unreadable one, a one-item list is built from dataJson.
                        if (myIdeasFile.exists()) {
                            try {
                                ideaList = new Gson().fromJson((String) ObjectFiles.readObjectFromFile(myIdeasFile), AttendanceStats.class);
                            } catch (NotSerializableException e1) {
                                e1.printStackTrace();
                            } catch (ClassNotFoundException e1) {
                                e1.printStackTrace();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }

                            myIdeasFile.delete();

                            if (ideaList != null) {
                                ideaList.getItems().add(0, ideaObj);
                            } else {
                                JSONArray jOideas = new JSONArray();
                                jOideas.put(dataJson);
                                ideaList = new AttendanceStats(jOideas);
                            }
                        } else {
                            JSONArray jOideas = new JSONArray();
                            jOideas.put(dataJson);

                            ideaList = new AttendanceStats(jOideas);
                        }

                        try {
                            ObjectFiles.writeStringToFile(new Gson().toJson(ideaList), myIdeasFile);
                        } catch (NotSerializableException e1) {
                            e1.printStackTrace();
                        } catch (IOException e1) {
                            e1.printStackTrace();
                        }

                        // Only ideas posted with management visibility are also added to the
                        // all-ideas cache. Custom or unit ideas go only into the my-ideas cache.
                        if (FrontEngine.pendingData.get("visibility").equals("management")) {
                            if (allIdeasFile.exists()) {
                                // Cleared before reading all_ideas.ser. Otherwise a failed read
                                // would leave the my-ideas list here, and the new idea would be
                                // added to it again and written out as the all-ideas cache.
                                ideaList = null;
                                try {
                                    ideaList = new Gson().fromJson((String) ObjectFiles.readObjectFromFile(allIdeasFile), AttendanceStats.class);
                                } catch (NotSerializableException e1) {
                                    e1.printStackTrace();
                                } catch (ClassNotFoundException e1) {
                                    e1.printStackTrace();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }

                                allIdeasFile.delete();

                                if (ideaList != null) {
                                    ideaList.getItems().add(0, ideaObj);
                                } else {
                                    JSONArray jOideas = new JSONArray();
                                    jOideas.put(dataJson);
                                    ideaList = new AttendanceStats(jOideas);
                                }
                            } else {
                                JSONArray jOideas = new JSONArray();
                                jOideas.put(dataJson);

                                ideaList = new AttendanceStats(jOideas);
                            }

                            try {
                                ObjectFiles.writeStringToFile(new Gson().toJson(ideaList), allIdeasFile);
                            } catch (NotSerializableException e1) {
                                e1.printStackTrace();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                        }

                        // Each picture is fetched only when the media directory lacks a file named
                        // after the last segment of its URL. For example, the URL "a/b/42.jpg" is
                        // looked up as "42.jpg". An empty URL is skipped.
                        if (ideaObj.getBy() != null) {
                            String featuredImageUrl = ideaObj.getBy().getPictureUrl();

                            if (!featuredImageUrl.equals("")) {
                                String[] featuredImageTokens = featuredImageUrl.split("/");
                                File f = new File(FrontEngine.mediaDirectory, featuredImageTokens[featuredImageTokens.length - 1].toString());
                                if (!f.exists()) {
                                    FrontEngine.getInstance().downloadFile(featuredImageUrl);
                                }
                            }
                        }
                        if (ideaObj.getRejected() != null) {
                            String imageurl = ideaObj.getRejected().getPictureUrl();
                            if (!imageurl.equals("")) {
                                String[] urlTokens = imageurl.split("/");
                                File f = new File(FrontEngine.mediaDirectory, urlTokens[urlTokens.length - 1].toString());
                                if (!f.exists()) {
                                    FrontEngine.getInstance().downloadFile(imageurl);
                                }
                            }
                        }
                        if (ideaObj.getApproved() != null) {
                            String imageurl = ideaObj.getApproved().getPictureUrl();
                            if (!imageurl.equals("")) {
                                String[] urlTokens = imageurl.split("/");
                                File f = new File(FrontEngine.mediaDirectory, urlTokens[urlTokens.length - 1].toString());
                                if (!f.exists()) {
                                    FrontEngine.getInstance().downloadFile(imageurl);
                                }
                            }
                        }
                        if (ideaObj.getUpdated() != null) {
                            String imageurl = ideaObj.getUpdated().getPictureUrl();
                            if (!imageurl.equals("")) {
                                String[] urlTokens = imageurl.split("/");
                                File f = new File(FrontEngine.mediaDirectory, urlTokens[urlTokens.length - 1].toString());
                                if (!f.exists()) {
                                    FrontEngine.getInstance().downloadFile(imageurl);
                                }
                            }
                        }
                        // The same check runs for every employee in the likes, shared-with and
                        // interested lists, so a picture shared by several people is fetched at
                        // most once in this pass.
                        if (ideaObj.getLikes() != null && ideaObj.getLikes().size() > 0) {
                            for (EmployeeInfo employee: ideaObj.getLikes()) {
                                String url = employee.getPictureUrl();
                                if (!url.equals("")) {
                                    String[] profileImageTokens = url.split("/");
                                    File f = new File(FrontEngine.mediaDirectory, profileImageTokens[profileImageTokens.length - 1].toString());
                                    if (!f.exists()) {
                                        FrontEngine.getInstance().downloadFile(url);
                                    }
                                }
                            }
                        }
                        if (ideaObj.getSharedWith() != null && ideaObj.getSharedWith().size() > 0) {
                            for (EmployeeInfo employee: ideaObj.getSharedWith()) {
                                String url = employee.getPictureUrl();
                                if (!url.equals("")) {
                                    String[] profileImageTokens = url.split("/");
                                    File f = new File(FrontEngine.mediaDirectory, profileImageTokens[profileImageTokens.length - 1].toString());
                                    if (!f.exists()) {
                                        FrontEngine.getInstance().downloadFile(url);
                                    }
                                }
                            }
                        }
                        if (ideaObj.getInterested() != null && ideaObj.getInterested().size() > 0) {
                            for (EmployeeInfo employee: ideaObj.getInterested()) {
                                String url = employee.getPictureUrl();
                                if (!url.equals("")) {
                                    String[] profileImageTokens = url.split("/");
                                    File f = new File(FrontEngine.mediaDirectory, profileImageTokens[profileImageTokens.length - 1].toString());
                                    if (!f.exists()) {
                                        FrontEngine.getInstance().downloadFile(url);
                                    }
                                }
                            }
                        }
                        // Set only after the caches are written and downloads requested, so any
                        // JSONException above leaves result without "success".
                        result = "success";
                    } else {
                        // The server's error messages are kept in the task so showResult can show
                        // the first one.
                        response = rootJson.getJSONObject("error");
                        messages = response.getJSONArray("messages");
                        result = "error";
                    }
                } else if (status.equals("errorConnection")) {
                    result = "errorConnection";
                } else {
                    result = "error2";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        /**
         * Runs on the UI thread after submitIdea. It dismisses the progress indicator first and
         * then handles the result code.
         */
        protected void showResult(String result) {
            NotificationActivity.utils.showProgress("dismiss", PostIdeaActivity.this);
            if (result.equals("success")) {
                FrontEngine.selectedEmployees.clear();
                FrontEngine.pendingNotificationIds.clear();
                try {
                    // Marks the idea feed as stale, so code reading this flag knows to reload it
                    // after the new post.
                    FrontEngine.ideasUpToDate = false;
                    // Visibility is read before pendingData is replaced, because the reset removes
                    // the key. Management ideas return at once; other ideas first show the
                    // approval message, whose OK button leaves through onBackPressed.
                    if (FrontEngine.pendingData.get("visibility").equals("management")) {
                        FrontEngine.pendingData = new JSONObject();

                        onBackPressed();
                        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                    } else {
                        FrontEngine.pendingData = new JSONObject();

                        showAlertDialog2(PostIdeaActivity.this, "Alert", getString(R.string.idea_approval));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (result.equals("errorConnection")) {
                FrontEngine.getInstance().showAlertDialog(PostIdeaActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
            }else if (result.equals("error")) {
                try {
                    // Shows only the first server message. An empty messages array throws
                    // JSONException here, which is caught and printed, so no alert appears.
                    FrontEngine.getInstance().showAlertDialog(PostIdeaActivity.this, "Alert", messages.get(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // "error2" and the empty result left by a parse failure both end here and show the
                // generic network alert.
                FrontEngine.getInstance().showAlertDialog(PostIdeaActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
            }

            // Calling the base onPostExecute keeps the normal AsyncTask completion step after the
            // result is handled.
            super.onPostExecute(result);
        }
    }
}
