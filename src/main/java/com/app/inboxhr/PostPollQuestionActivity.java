/*
 * Runs the first step of poll creation. It checks that a profile and session exist, colours the
 * screen from the session theme, and collects a poll title plus a result-visibility toggle. Title
 * edits set hasValidTitle, which gates the Next button. On Next, the title, the type id from the
 * launching intent, an empty description, the visibility flag and the creator id are written into
 * the shared FrontEngine.pendingData before PollOptionsActivity starts. Leaving through back or
 * the cross button discards pendingData and pendingUrls and returns to MainActivity on the
 * activity feed. A title already held in pendingData is put back into the field on create.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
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
import com.app.inboxhr.model.Profile;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PostPollQuestionActivity extends NotificationActivity{

    ImageView bgTransparentLayer;
    RelativeLayout toolbarLayout, mainBackground, footerLayout, checkboxLayout;
    TextView actionbarTitle, postButton, checkboxMessage;
    ImageButton actionbarCross;
    ImageView actionbarUserImage, actionbarIcon, tickImage;
    LinearLayout alertLayout;
    EditText titleField;
    View bar1, bar2, bar3, bar4;
    /**
     * Set by the title watcher: true only while the field holds at least one non-whitespace
     * character. Both the Next click and the editor action do nothing while it is false.
     */
    boolean hasValidTitle= false;
    /**
     * titleLocked is never set to true in this class, so the watcher always re-checks the title.
     * resultVisible flips on each tap of the alert row and is sent as is_result_visible.
     */
    boolean titleLocked= false, hasTitleText= false, resultVisible= false;

    /**
     * Function is used for checking the session of the user
     * @param context activity used to open the splash screen when the session is missing
     * @return true if user and session are present, false otherwise
     */
    public boolean hasValidSession(Activity context){
        // Starts true and is cleared on every path that redirects to the splash screen, so callers
        // must skip their setup when false.
        boolean validSession= true;

        try {
            // When getProfile() is null the instanceof test is also false, so this branch runs
            // exactly when there is no profile.
            if ((FrontEngine.getInstance().getProfile() == null) && !((FrontEngine.getInstance().getProfile() instanceof Profile))) {
                Intent loader = new Intent(context, Splash.class);
                // NEW_TASK with CLEAR_TASK makes the splash screen the root of a fresh task,
                // removing this activity and everything beneath it from the back stack.
                loader.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loader);
                overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
                validSession = false;
            } else if ((FrontEngine.getInstance().getSession() == null) && !((FrontEngine.getInstance().getSession() instanceof BrandTheme))) {
                Intent loader = new Intent(context, Splash.class);
                loader.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(loader);
                overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
                validSession = false;
            }
        }catch(NullPointerException ne){
            ne.printStackTrace();
            Intent loader = new Intent(context, Splash.class);
            loader.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(loader);
            overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
            validSession= false;
        }

        return validSession;
    }

    @Override
    public void onBackPressed(){

        // Hides the keyboard using the title field's window token before leaving.
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(titleField.getWindowToken(), 0);

        // Throws away the draft poll in the shared pending state, so a later compose screen starts
        // empty, and points the main screen at the activity feed.
        FrontEngine.pendingData= new JSONObject();
        FrontEngine.pendingUrls.clear();
        FrontEngine.feedsFragmentName= "ActivityFeedsFragment";

        Intent main = new Intent(PostPollQuestionActivity.this, MainActivity.class);
        // CLEAR_TOP returns to a MainActivity already in the task, closing the compose screens
        // above it, instead of stacking a new copy.
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(main);

        overridePendingTransition(R.anim.slide_in_top,R.anim.slide_out_bottom);

    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_poll_question);

        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            // Black status bar; setStatusBarColor exists only from Lollipop on.
            window.setStatusBarColor(getResources().getColor(R.color.color_black));
        }

        // All view setup is skipped when the check fails, since the splash redirect is already
        // under way and the theme getters below need a session.
        if(hasValidSession(PostPollQuestionActivity.this)) {

            appContext = PostPollQuestionActivity.this;
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);

            getSupportActionBar().setElevation(0);

            View view = getLayoutInflater().inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(view);

            // The inflated view's parent is the support Toolbar; zeroing its content insets lets
            // the custom bar span the full width.
            Toolbar parent = (Toolbar) view.getParent();
            parent.setContentInsetsAbsolute(0,0);

            bgTransparentLayer= (ImageView) findViewById(R.id.bg_transparent_layer);
            // An empty click listener makes the overlay consume taps so they don't reach the views
            // beneath it.
            bgTransparentLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            //Init actionbar views
            toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
            actionbarTitle= (TextView) findViewById(R.id.actionbar_title);
            actionbarUserImage= (ImageView) findViewById(R.id.actionbar_user_image);
            actionbarIcon= (ImageView) findViewById(R.id.actionbar_icon);
            actionbarCross= (ImageButton) findViewById(R.id.actionbar_cross);

            actionbarTitle.setTypeface(lightFont);
            actionbarTitle.setText("Create Poll");
            actionbarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

            toolbarLayout.setBackgroundResource(R.mipmap.header);

            //load the company icon from local storage if present
            String path= FrontEngine.getInstance().getSession().getIconUrl();
            // The icon file name is the last "/"-separated segment of the session's icon URL; an
            // empty name goes straight to the bundled icon.
            String imageName= utils.getLastSplitPart(path, "/");

            if(!imageName.equals("")) {

                File file = new File(FrontEngine.mediaDirectory, imageName);
                File file_org = new File(this.getFilesDir(), imageName);

                // Looks first in the shared media directory, then in app-private files storage,
                // and falls back to the bundled company icon if neither copy exists. Picasso also
                // shows that icon while loading or on error.
                if (file.exists()) {
                    Picasso.with(this).load(file).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionbarIcon);
                }
                else if(file_org.exists()){
                    Picasso.with(this).load(file_org).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionbarIcon);
                }
                else {
                    actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
                }

            }else {
                actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
            }

            //Navigate to homepage
            actionbarCross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same exit path as onBackPressed, but the keyboard is hidden with the tapped
                    // button's window token.
                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    FrontEngine.pendingData= new JSONObject();
                    FrontEngine.pendingUrls.clear();
                    FrontEngine.feedsFragmentName= "ActivityFeedsFragment";
                    Intent main = new Intent(PostPollQuestionActivity.this, MainActivity.class);
                    main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(main);

                    overridePendingTransition(R.anim.slide_in_top,R.anim.slide_out_bottom);

                }
            });

            //Init other views
            mainBackground= (RelativeLayout) findViewById(R.id.post_announcement_main_bg);
            footerLayout= (RelativeLayout) findViewById(R.id.post_announcement_footer_rl);
            checkboxMessage= (TextView) findViewById(R.id.post_announcement_checkboxmessage);
            postButton= (TextView) findViewById(R.id.post_announcement_post);
            titleField= (EditText) findViewById(R.id.post_announcement_title);
            tickImage= (ImageView) findViewById(R.id.post_announcement_tick);
            checkboxLayout= (RelativeLayout) findViewById(R.id.post_announcement_checkbox);
            alertLayout= (LinearLayout) findViewById(R.id.post_announcement_alert_ll);
            bar1= findViewById(R.id.post_announcement_bar_1);
            bar2= findViewById(R.id.post_announcement_bar_2);
            bar3= findViewById(R.id.post_announcement_bar_3);
            bar4= findViewById(R.id.post_announcement_bar_4);

            checkboxMessage.setTypeface(lightFont);
            postButton.setTypeface(boldFont);
            titleField.setTypeface(lightFont);

            // The result-visibility row is shown and the title field takes focus, so typing can
            // start at once.
            alertLayout.setVisibility(View.VISIBLE);

            titleField.requestFocus();

            //text color changes
            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            titleField.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            titleField.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            checkboxMessage.setHintTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

            //divider bar color change
            bar1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            //post container color change
            tickImage.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
            mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

            // Rounded box with a 2-pixel separator-coloured stroke for the checkbox. setBackground
            // needs API 16, so older devices use the deprecated setBackgroundDrawable.
            GradientDrawable shape = new GradientDrawable();
            shape.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            shape.setCornerRadii(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 });
            shape.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                checkboxLayout.setBackgroundDrawable(shape);
            } else {
                checkboxLayout.setBackground(shape);
            }

            // The tick starts hidden to match resultVisible starting false.
            tickImage.setVisibility(View.GONE);

            titleField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Example: "  " matches the all-whitespace pattern, so Next stays disabled. "
                    // a" enables it in the secondary colour. An emptied field always disables it,
                    // even when titleLocked is set.
                    if(s.length() > 0){
                        if(!titleLocked) {
                            if (String.valueOf(s).matches("^\\s*$")){
                                hasValidTitle = false;
                                hasTitleText = false;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                            } else {
                                hasTitleText = true;
                                hasValidTitle = true;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                            }
                        }

                    }else{
                        hasValidTitle = false;
                        hasTitleText = false;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Runs after the watcher is attached, so setText fires it and a restored non-blank
            // title re-enables Next at once.
            if(FrontEngine.pendingData.length() > 0){
                try {
                    if (FrontEngine.pendingData.has("title")) {
                        String title = FrontEngine.pendingData.getString("title");
                        titleField.setText(title);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            postButton.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Fires on a hardware Enter key or the IME Done action and mirrors the Next
                    // click handler. Returning false leaves the event to default handling.
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(titleField.getWindowToken(), 0);

                        if (hasValidTitle) {

                            String title = titleField.getText().toString();
                            // The post type comes from the launching intent's postTypeId extra and
                            // defaults to 5 when absent.
                            int typeId = getIntent().getIntExtra("postTypeId", 5);

                            try {
                                // put overwrites existing keys, so coming back and pressing Next
                                // again replaces the earlier values rather than adding to them.
                                FrontEngine.pendingData.put("post_type_id", typeId);
                                FrontEngine.pendingData.put("title", title);
                                FrontEngine.pendingData.put("description", "");
                                FrontEngine.pendingData.put("is_result_visible", resultVisible);
                                FrontEngine.pendingData.put("created_by", FrontEngine.getInstance().getProfile().getEmployeeId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // CLEAR_TOP reuses a PollOptionsActivity already in the task rather
                            // than opening a second one. This screen is not finished, so back from
                            // the options screen can return here.
                            Intent compose = new Intent(PostPollQuestionActivity.this, PollOptionsActivity.class);
                            compose.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(compose);

                            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                        }
                    }

                    return false;
                }
            });

            postButton.setText("Next");
            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(titleField.getWindowToken(), 0);

                    // A blank or empty title leaves the user here with only the keyboard hidden.
                    if (hasValidTitle) {

                        String title = titleField.getText().toString();
                        int typeId = getIntent().getIntExtra("postTypeId", 5);

                        try {
                            FrontEngine.pendingData.put("post_type_id", typeId);
                            FrontEngine.pendingData.put("title", title);
                            FrontEngine.pendingData.put("description", "");
                            FrontEngine.pendingData.put("is_result_visible", resultVisible);
                            FrontEngine.pendingData.put("created_by", FrontEngine.getInstance().getProfile().getEmployeeId());
                        } catch(JSONException e){
                            e.printStackTrace();
                        }

                        Intent compose = new Intent(PostPollQuestionActivity.this, PollOptionsActivity.class);
                        compose.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(compose);

                        overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

                    }
                }
            });

            //Alert Layout click event
            alertLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap toggles resultVisible and shows or hides the tick to match. The
                    // value is read only when Next writes pendingData.
                    if(!resultVisible) {
                        resultVisible= true;
                        tickImage.setVisibility(View.VISIBLE);
                    }else {
                        resultVisible= false;
                        tickImage.setVisibility(View.GONE);
                    }
                }
            });

        }

    }

}
