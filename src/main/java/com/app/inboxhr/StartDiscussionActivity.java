/*
 * Lets the user create a discussion, or edit or delete the current one, and sends each change to
 * the server. onCreate first confirms that FrontEngine holds a profile and a session, then themes
 * the views from the session colours. In edit mode it fills the shared selection from the
 * discussion's members and shows a name summary. The post button and the keyboard's Done key both
 * build one JSON body and hand it to PostDiscussionTask, which calls PUT or POST, rewrites the
 * cached list in discussions.ser and opens the detail screen. The canPost flag gates every send:
 * it is cleared while a request is in flight and restored on failure.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Context;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.serial.ObjectFiles;

import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.ChatRoom;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.PagedAttendanceList;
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
 * Screen for creating a discussion or editing an existing one. The mode comes from
 * FrontEngine.isPaused. The chosen members live in the static
 * FrontEngine.selectedEmployees and pendingNotificationIds, which the member picker shares, so every exit
 * path has to clear them.
 */
public class StartDiscussionActivity extends NotificationActivity {

    /**
     * Holds the discussion title. Its text is sent as "title", and it is emptied while a request
     * runs.
     */
    EditText messageInput;
    TextView titleText, checkboxMessage, postButton, deleteMessage;
    ImageView tickIcon, deleteIcon, arrowIcon, transparentLayer;
    RelativeLayout titleLayout, checkboxLayout, mainBackground, footerLayout, toolbarLayout;
    LinearLayout alertLayout;
    View divider2, divider3, divider4, divider6;
    /**
     * Sent as "notify_all". It starts true to match the tick, which onCreate makes visible, and in
     * create mode alertLayout toggles it.
     */
    boolean notifyAll = true;
    /**
     * When true, the text watcher leaves canPost and the button colour unchanged for non-empty
     * text. Empty text still disables posting whatever its value.
     */
    boolean ignoreTextChanges = false;
    /**
     * Gate for both submit paths. It becomes true only when the input holds at least one
     * non-whitespace character. It is cleared just before a request starts and set again by
     * PostDiscussionTask when the request fails.
     */
    boolean canPost = false;
    /**
     * Cache of the discussion list, stored as a Gson JSON string through ObjectFiles. Both tasks
     * read it, delete it and write it again.
     */
    File discussionsFile;
    TextView actionbarTitle;
    ImageView actionbarIcon, actionbarUserImage;
    ImageButton actionbarCross;


    /**
     * Returns true only when FrontEngine has both a profile and a session. Otherwise it restarts
     * the app at Splash and returns false, and onCreate then skips all its setup.
     */
    public boolean isSessionValid(Activity ctx) {
        boolean result = false;

        try {
            // A null reference is no instance of anything, so this branch is taken exactly when
            // getProfile() returns null.
            if ((FrontEngine.getInstance().getProfile() == null) && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {

                Intent intent = new Intent(ctx, Splash.class);
                // NEW_TASK together with CLEAR_TASK finishes every activity in the task, so Back
                // from Splash cannot return to this half-built screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else if ((FrontEngine.getInstance().getSession() == null) && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {

                Intent intent = new Intent(ctx, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                result = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent(ctx, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden before leaving because onCreate forces it open and it would
        // otherwise stay up over the next screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        // The selection is cleared so the next visit starts empty. currentFragment tells
        // MainActivity to show the discussions list. Back ends edit mode, as the cross does.
        FrontEngine.isPaused = false;
        FrontEngine.selectedEmployees.clear();
        FrontEngine.pendingNotificationIds.clear();
        FrontEngine.feedsFragmentName = "DiscussionsFragment";
        Intent intentMain = new Intent(StartDiscussionActivity.this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the stack, the activities above it are
        // finished, so this screen is not left behind it.
        intentMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentMain);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_discussion);

        appContext = this;

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        }

        // All of the setup below depends on both the profile and the session. When the check
        // fails, the activity only shows its bare layout while Splash starts.
        if (isSessionValid(StartDiscussionActivity.this)) {

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);

            LayoutInflater inflator = getLayoutInflater();
            // The custom action bar layout replaces the default title. Zeroing the parent
            // Toolbar's content insets lets that view span the full width.
            View v = inflator.inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(v);

            Toolbar parent = (Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
            transparentLayer = (ImageView) findViewById(R.id.bg_transparent_layer);
            // The empty listener makes the overlay consume taps. PostDiscussionTask shows the
            // overlay for the length of a request, so the form underneath cannot be used
            // meanwhile.
            transparentLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
            actionbarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
            actionbarIcon = (ImageView) findViewById(R.id.actionbar_icon);
            actionbarCross = (ImageButton) findViewById(R.id.actionbar_cross);
            actionbarTitle.setTypeface(lightFont);


            // Both tasks share this path in internal storage.
            discussionsFile = new File(getFilesDir(), "discussions.ser");


            // The logo file name is the last "/"-separated part of the session's logo URL. For
            // example, "img/brand.png" gives "brand.png", which is looked up in the media
            // directory, then in the app's files directory, and the default company icon is used
            // when neither exists.
            String discussionsImageName = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getLogoUrl(), "/");
            File discussionsImageFileSd = new File(FrontEngine.mediaDirectory, discussionsImageName);

            File discussionsImageFileApp = new File(getFilesDir(), discussionsImageName);


            if (discussionsImageFileSd.exists()) {
                Picasso.with(appContext).load(discussionsImageFileSd).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionbarIcon);

            } else if (discussionsImageFileApp.exists()) {
                Picasso.with(appContext).load(discussionsImageFileApp).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionbarIcon);

            } else {
                actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
            }

            // Edit mode shows the current discussion's title. Create mode shows a fixed label.
            if (FrontEngine.isPaused) {

                actionbarTitle.setText(FrontEngine.currentDiscussion.getTitle());
            } else {
                actionbarTitle.setText("Create Chat");
            }


            // Seeding runs only when pendingNotificationIds is empty. A selection already made in
            // the member picker therefore survives when this screen is created again. Member ids
            // are parsed to Integer, so a non-numeric id throws NumberFormatException here.
            if (FrontEngine.isPaused) {
                if (FrontEngine.pendingNotificationIds.size() <= 0) {
                    for (Employee team : FrontEngine.currentDiscussion.getMembers()) {

                        String curr = team.getId();

                        // The current user is left out of the selection because the submit code
                        // always appends their employee id to "tagged" on its own.
                        if (!FrontEngine.getInstance().getProfile().getEmployeeId().equals(curr)) {
                            FrontEngine.selectedEmployees.add(team);
                            FrontEngine.pendingNotificationIds.add(Integer.valueOf(team.getId()));
                        }
                    }
                }
            }

            actionbarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            toolbarLayout.setBackgroundResource(R.mipmap.header);
            // The cross leaves the screen the same way Back does: it ends edit mode, clears the
            // shared selection and returns to the discussions list.
            actionbarCross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrontEngine.isPaused = false;
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                    FrontEngine.selectedEmployees.clear();
                    FrontEngine.selectedEmployees.clear();
                    FrontEngine.pendingNotificationIds.clear();
                    FrontEngine.pendingNotificationIds.clear();
                    FrontEngine.feedsFragmentName = "DiscussionsFragment";
                    Intent intent = new Intent(StartDiscussionActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            });

            // The keyboard is forced open so the user can start typing the title at once.
            // messageInput takes focus a few lines further down.
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);

            mainBackground = (RelativeLayout) findViewById(R.id.main_bg);
            footerLayout = (RelativeLayout) findViewById(R.id.post_award_footer_rl);
            checkboxMessage = (TextView) findViewById(R.id.post_award_checkboxmessage);
            postButton = (TextView) findViewById(R.id.post_award_post);
            titleText = (TextView) findViewById(R.id.post_award_title);
            deleteMessage = (TextView) findViewById(R.id.post_award_delete_message);
            messageInput = (EditText) findViewById(R.id.post_award_say_something);
            tickIcon = (ImageView) findViewById(R.id.post_award_tick);
            deleteIcon = (ImageView) findViewById(R.id.post_award_delete_icon);
            checkboxLayout = (RelativeLayout) findViewById(R.id.post_award_checkbox);
            alertLayout = (LinearLayout) findViewById(R.id.post_award_alert_ll);
            titleLayout = (RelativeLayout) findViewById(R.id.post_award_title_rl);
            divider2 = findViewById(R.id.post_award_bar_2);
            divider6 = findViewById(R.id.post_award_bar_6);
            divider4 = findViewById(R.id.post_award_bar_4);
            divider3 = findViewById(R.id.post_award_bar_3);
            arrowIcon = (ImageView) findViewById(R.id.post_award_arrow1);
            checkboxMessage.setTypeface(lightFont);
            postButton.setTypeface(boldFont);
            titleText.setTypeface(lightFont);
            deleteMessage.setTypeface(boldFont);
            messageInput.setTypeface(lightFont);

            messageInput.requestFocus();

            // The separator colour marks the post button as disabled and the secondary colour
            // marks it as enabled. Every later change of canPost recolours the button this way.
            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            titleText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            messageInput.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            messageInput.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            deleteMessage.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            checkboxMessage.setHintTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            divider2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            divider6.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            divider4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            divider3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            tickIcon.setColorFilter(FrontEngine.getInstance().getSession().getMainTextColor(), PorterDuff.Mode.SRC_ATOP);
            int orInt = FrontEngine.getInstance().getSession().getSecondaryColor();
            deleteIcon.setColorFilter(orInt, PorterDuff.Mode.SRC_ATOP);
            mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
            // Eight radii are needed, an x and a y value for each of the four corners, so all
            // corners get a 5px rounding. The 2px stroke uses the separator colour.
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            gd.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
            gd.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());

            // View.setBackground exists only from API 16. Older versions get the same drawable
            // through setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {
                checkboxLayout.setBackgroundDrawable(gd);
            } else {
                checkboxLayout.setBackground(gd);
            }

            Resources resources = getResources();
            // The tick starts visible to match the initial notifyAll value of true.
            tickIcon.setVisibility(View.VISIBLE);
            Drawable drawableArrow = resources.getDrawable(R.mipmap.arrow_icon);
            // SRC_IN keeps the arrow's shape and replaces its pixels with the separator colour.
            drawableArrow.setColorFilter(FrontEngine.getInstance().getSession().getSeparatorColor(), PorterDuff.Mode.SRC_IN);
            arrowIcon.setBackgroundDrawable(drawableArrow);

            // Enter or Done runs the same submit sequence as the post button. Returning false
            // leaves the event unconsumed, so the editor's default handling still runs.
            messageInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // For IME actions the KeyEvent can be null, so a hardware Enter is recognised
                    // only through a non-null event and Done only through actionId.
                    if (((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE))) {
                        // Done pressed!
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                        if (canPost) {
                            if (NotificationActivity.utils.isNetworkConnected((Context) StartDiscussionActivity.this)) {
                                String newMsg = "";
                                // "tagged" lists the selected employees' ids followed by the
                                // current user's employee id. For example, a selection of ids "12"
                                // and "15" and a user "7" give ["12","15","7"].
                                JSONArray jsonMembers = new JSONArray();
                                newMsg = messageInput.getText().toString();
                                for (Employee otherTeam : FrontEngine.selectedEmployees) {
                                    String current = otherTeam.getId();

                                    jsonMembers.put(otherTeam.getId());

                                }
                                jsonMembers.put(FrontEngine.getInstance().getProfile().getEmployeeId());
                                JSONObject jsonParams = new JSONObject();
                                try {
                                    // The "id" key is sent only in edit mode, so the server can
                                    // tell which discussion to update.
                                    if (FrontEngine.isPaused) {
                                        jsonParams.put("id", FrontEngine.currentDiscussion.getId());
                                    }
                                    jsonParams.put("title", newMsg);
                                    jsonParams.put("user_id", FrontEngine.getInstance().getProfile().getUserId());
                                    jsonParams.put("notify_all", notifyAll);
                                    jsonParams.put("tagged", jsonMembers);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // Clearing canPost before the request starts blocks a second
                                // submit while this one runs.
                                canPost = false;

                                if (FrontEngine.isPaused) {
                                    postButton.setText("Updating");
                                } else {
                                    postButton.setText("Posting");
                                }
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                                // Clearing the input also fires the text watcher with empty text,
                                // which keeps canPost false and the button greyed.
                                // PostDiscussionTask restores the text from the JSON body if the
                                // request fails.
                                messageInput.setText("");

                                if (FrontEngine.isPaused) {
                                    String params = jsonParams.toString();
                                    PostDiscussionTask task = new PostDiscussionTask();
                                    // PostDiscussionTask reads the path from the second argument
                                    // and the JSON body from the third. It picks PUT or POST from
                                    // isPaused.
                                    task.execute("update", "discussion/update", params);
                                } else {

                                    String params = jsonParams.toString();
                                    PostDiscussionTask task = new PostDiscussionTask();
                                    task.execute("post", "discussion/create", params);
                                }
                            } else {
                                FrontEngine.getInstance().showAlertDialog(StartDiscussionActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                            }
                        }
                    }
                    return false;
                }
            });

            // Edit mode hides the notify checkbox and shows the delete row in its place. The title
            // is prefilled here, but the text watcher is only added further down, so canPost is
            // worked out by hand with the same rules.
            if (FrontEngine.isPaused) {
                postButton.setText("Update");
                checkboxLayout.setVisibility(View.GONE);
                checkboxMessage.setVisibility(View.GONE);
                deleteIcon.setVisibility(View.VISIBLE);
                deleteMessage.setVisibility(View.VISIBLE);
                messageInput.setText(FrontEngine.currentDiscussion.getTitle());
                String theMessage = messageInput.getText().toString();
                if (theMessage.length() > 0) {
                    // The pattern ^\s*$ matches text made only of whitespace. "  " therefore keeps
                    // posting disabled, while " a" enables it.
                    if (!theMessage.matches("^\\s*$")) {
                        canPost = true;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                    } else {
                        canPost = false;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    }
                } else {
                    canPost = false;
                    postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                }
            } else {
                checkboxLayout.setVisibility(View.VISIBLE);
                checkboxMessage.setVisibility(View.VISIBLE);
                deleteIcon.setVisibility(View.GONE);
                deleteMessage.setVisibility(View.GONE);
            }


            // Sets the summary text in titleText. With more than two people it shows the first
            // name followed by "and N others", where N is the count minus one: four people give "
            // A B and 3 others". With two people it gives " A B and  C D", and with one it gives
            // just " A B".
            if (FrontEngine.isPaused) {
                // In edit mode the selection is empty only when seeding added nobody, for example
                // when the discussion's only member is the current user. The summary then falls
                // back to the full member list, which includes the user.
                if (FrontEngine.selectedEmployees.size() <= 0) {
                    if (FrontEngine.currentDiscussion.getMembers().size() > 2) {
                        String other = "";
                        // The loop runs only for index 0, so only the first person's name appears
                        // before the count.
                        for (int i = 0; i < 1; i++) {
                            if (i != 1) {
                                other += " " + FrontEngine.currentDiscussion.getMembers().get(i).getFirstName() + " " + FrontEngine.currentDiscussion.getMembers().get(i).getLastName();
                            } else {
                                other += " " + FrontEngine.currentDiscussion.getMembers().get(i).getFirstName() + " " + FrontEngine.currentDiscussion.getMembers().get(i).getLastName();
                            }
                        }
                        // Everyone after the first name is counted. Three members give "and 2
                        // others".
                        int othersCount = FrontEngine.currentDiscussion.getMembers().size() - 1;
                        titleText.setText(other + " and " + othersCount + " others");
                    } else {
                        String other = "";
                        for (int i = 0; i < FrontEngine.currentDiscussion.getMembers().size(); i++) {
                            if (FrontEngine.currentDiscussion.getMembers().size() > 1) {
                                if (i != 1) {
                                    other += " " + FrontEngine.currentDiscussion.getMembers().get(i).getFirstName() + " " + FrontEngine.currentDiscussion.getMembers().get(i).getLastName() + " and ";
                                } else {
                                    other += " " + FrontEngine.currentDiscussion.getMembers().get(i).getFirstName() + " " + FrontEngine.currentDiscussion.getMembers().get(i).getLastName();
                                }
                            } else {
                                other += " " + FrontEngine.currentDiscussion.getMembers().get(i).getFirstName() + " " + FrontEngine.currentDiscussion.getMembers().get(i).getLastName();
                            }
                        }
                        titleText.setText(other);
                    }
                } else {
                    if (FrontEngine.selectedEmployees.size() > 2) {
                        String other = "";
                        for (int i = 0; i < 1; i++) {
                            if (i != 1) {
                                other += " " + FrontEngine.selectedEmployees.get(i).getFirstName() + " " + FrontEngine.selectedEmployees.get(i).getLastName();
                            } else {
                                other += " " + FrontEngine.selectedEmployees.get(i).getFirstName() + " " + FrontEngine.selectedEmployees.get(i).getLastName();
                            }
                        }
                        int othersCount = FrontEngine.selectedEmployees.size() - 1;
                        titleText.setText(other + " and " + othersCount + " others");
                    } else {
                        String other = "";
                        for (int i = 0; i < FrontEngine.selectedEmployees.size(); i++) {
                            if (FrontEngine.selectedEmployees.size() > 1) {
                                if (i != 1) {
                                    other += " " + FrontEngine.selectedEmployees.get(i).getFirstName() + " " + FrontEngine.selectedEmployees.get(i).getLastName() + " and ";
                                } else {
                                    other += " " + FrontEngine.selectedEmployees.get(i).getFirstName() + " " + FrontEngine.selectedEmployees.get(i).getLastName();
                                }
                            } else {
                                other += " " + FrontEngine.selectedEmployees.get(i).getFirstName() + " " + FrontEngine.selectedEmployees.get(i).getLastName();
                            }
                        }
                        titleText.setText(other);
                    }
                }
            } else {
                // Create mode always reads the selection, so an empty selection leaves titleText
                // empty.
                if (FrontEngine.selectedEmployees.size() > 2) {
                    String other = "";
                    for (int i = 0; i < 1; i++) {
                        if (i != 1) {
                            other += " " + FrontEngine.selectedEmployees.get(i).getFirstName() + " " + FrontEngine.selectedEmployees.get(i).getLastName();
                        } else {
                            other += " " + FrontEngine.selectedEmployees.get(i).getFirstName() + " " + FrontEngine.selectedEmployees.get(i).getLastName();
                        }
                    }
                    int othersCount = FrontEngine.selectedEmployees.size() - 1;
                    titleText.setText(other + " and " + othersCount + " others");
                } else {
                    String other = "";
                    for (int i = 0; i < FrontEngine.selectedEmployees.size(); i++) {
                        if (FrontEngine.selectedEmployees.size() > 1) {
                            if (i != 1) {
                                other += " " + FrontEngine.selectedEmployees.get(i).getFirstName() + " " + FrontEngine.selectedEmployees.get(i).getLastName() + " and ";
                            } else {
                                other += " " + FrontEngine.selectedEmployees.get(i).getFirstName() + " " + FrontEngine.selectedEmployees.get(i).getLastName();
                            }
                        } else {
                            other += " " + FrontEngine.selectedEmployees.get(i).getFirstName() + " " + FrontEngine.selectedEmployees.get(i).getLastName();
                        }
                    }
                    titleText.setText(other);
                }
            }

            // Same sequence as the editor action above: build the body, lock the button, clear the
            // input and start PostDiscussionTask with the update or create path.
            postButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                    if (canPost) {
                        if (NotificationActivity.utils.isNetworkConnected((Context) StartDiscussionActivity.this)) {
                            String newMsg = "";
                            JSONArray jsonMembers = new JSONArray();
                            newMsg = messageInput.getText().toString();
                            for (Employee otherTeam : FrontEngine.selectedEmployees) {
                                String current = otherTeam.getId();
                                jsonMembers.put(otherTeam.getId());
                            }
                            jsonMembers.put(FrontEngine.getInstance().getProfile().getEmployeeId());
                            JSONObject jsonParams = new JSONObject();
                            try {
                                if (FrontEngine.isPaused) {
                                    jsonParams.put("id", FrontEngine.currentDiscussion.getId());
                                }
                                jsonParams.put("title", newMsg);
                                jsonParams.put("user_id", FrontEngine.getInstance().getProfile().getUserId());
                                jsonParams.put("notify_all", notifyAll);
                                jsonParams.put("tagged", jsonMembers);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            canPost = false;
                            if (FrontEngine.isPaused) {
                                postButton.setText("Updating");
                            } else {
                                postButton.setText("Posting");
                            }
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                            messageInput.setText("");

                            if (FrontEngine.isPaused) {
                                String params = jsonParams.toString();
                                PostDiscussionTask task = new PostDiscussionTask();
                                task.execute("update", "discussion/update", params);
                            } else {

                                String params = jsonParams.toString();
                                PostDiscussionTask task = new PostDiscussionTask();
                                task.execute("post", "discussion/create", params);
                            }
                        } else {
                            FrontEngine.getInstance().showAlertDialog(StartDiscussionActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                        }
                    }
                }
            });

            // This row has two roles. In edit mode it deletes the current discussion, and in
            // create mode it toggles notifyAll and the tick.
            alertLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (FrontEngine.isPaused) {
                        deleteMessage.setText("Deleting");
                        DeleteDiscussionTask task = new DeleteDiscussionTask();
                        // The first argument is the request path, with the id passed as a query
                        // parameter. The second argument is the bare id, which
                        // DeleteDiscussionTask parses back to an int to prune its cache.
                        task.execute("discussion/remove?id=" + FrontEngine.currentDiscussion.getId(), String.valueOf(FrontEngine.currentDiscussion.getId()));
                    } else {
                        if (!notifyAll) {
                            notifyAll = true;
                            tickIcon.setVisibility(View.VISIBLE);
                        } else {
                            notifyAll = false;
                            tickIcon.setVisibility(View.GONE);
                        }
                    }
                }
            });

            // Opens the member picker. isSyncing is set first so the picker knows it is
            // in selection mode, and "type" tells it the selection is for a discussion.
            titleLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

                    FrontEngine.isSyncing = true;

                    SelectTeamMembersActivity2 selectTeamMembersActivity2 = new SelectTeamMembersActivity2();
                    // The Intent takes its target from the instance's runtime class, which is
                    // SelectTeamMembersActivity2.
                    Intent intent = new Intent(StartDiscussionActivity.this, selectTeamMembersActivity2.getClass());
                    intent.putExtra("type", "discussion");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            });

            // The watcher also fires on programmatic setText calls, such as clearing the input
            // before a request or restoring the title after a failed one, so canPost follows those
            // changes too.
            messageInput.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable messageInputText) {
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void onTextChanged(CharSequence messageInputText, int start, int before, int count) {
                    // Empty text always disables posting. The ignoreTextChanges check applies only
                    // when there is text.
                    if (messageInputText.length() > 0) {
                        if (!ignoreTextChanges) {
                            if (!String.valueOf(messageInputText).matches("^\\s*$")) {
                                canPost = true;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                            } else {
                                canPost = false;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                            }
                        }
                    } else {
                        canPost = false;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    }
                }
            });
        }
    }

    /**
     * Performs a create or update call off the UI thread. Its arguments are a label, a path and a
     * JSON body, and only the path and the body are read. The background step returns "success",
     * "error", "errorConnection" or "error2", or "" when the JSON cannot be parsed, and
     * onPostExecute chooses its reaction from that value.
     */
    private class PostDiscussionTask extends AsyncTask {
        HashMap<String, String> responseMap;
        JSONObject rootJson, responseBody;
        JSONArray messages;
        String status = "";
        String result = "";
        String code = "";
        String data = "";
        String spare = "";
        PagedAttendanceList discussionList;


        String title = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay blocks the form until onPostExecute hides it again.
            transparentLayer.setVisibility(View.VISIBLE);
        }

        protected String postDiscussion(String... values) {

            // Header names and values alternate in this flat array: Content-Type, then its value,
            // then Authorization, then the token.
            String headerKeys[] = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            if (FrontEngine.isPaused) {
                // isPaused is read on the background thread when the request runs: PUT in edit
                // mode, POST otherwise.
                responseMap = FrontEngine.getInstance().putRequest(values[1], values[2], headerKeys, appContext);
            } else {
                responseMap = FrontEngine.getInstance().postRequest(values[1], values[2], headerKeys, appContext);
            }

            // FrontEngine's request helpers report their outcome under the keys "status", "code"
            // and "data". "data" holds the raw response body.
            status = responseMap.get("status");
            code = responseMap.get("code");
            data = responseMap.get("data");

            try {
                // The title is taken back out of the request body because the input was cleared
                // before the task started. Failure paths put it back into the input.
                title = new JSONObject(values[2]).optString("title");
                if (status.equals("success")) {

                    rootJson = new JSONObject(data);
                    // A successful body has the shape
                    // {"response":{"messages":[...],"data":{...}}}. An error body has the shape
                    // {"error":{"messages":[...]}}.
                    if (!rootJson.has("error")) {
                        responseBody = rootJson.getJSONObject("response");
                        messages = responseBody.getJSONArray("messages");

                        JSONObject dataObj = responseBody.getJSONObject("data");
                        // The discussion returned by the server becomes
                        // FrontEngine.currentDiscussion. onPostExecute reads its id and title for
                        // the detail screen.
                        ChatRoom chatRoom = new ChatRoom(dataObj);
                        FrontEngine.currentDiscussion = chatRoom;

                        // The cache is updated by reading it, deleting the file, removing any
                        // entry with the same id, putting the new discussion first and writing the
                        // list back. If the read fails, discussionList stays null and a new empty
                        // list is used, so the rewritten cache then holds only this discussion.
                        if (discussionsFile.exists()) {
                            String theDiscussionsStr = "";
                            try {
                                theDiscussionsStr = (String) ObjectFiles.readObjectFromFile(discussionsFile);
                                discussionList = new Gson().fromJson(theDiscussionsStr, PagedAttendanceList.class);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // delete old file
                            discussionsFile.delete();

                            if (discussionList == null) {
                                discussionList = new PagedAttendanceList();
                                discussionList.initItems();
                            }
                            // The loop runs backwards so a removal never shifts an index not yet
                            // visited. Ids are compared as strings. For example, ids [9,4,9] with
                            // a new id of 9 leave [4], and inserting the new entry then gives
                            // [9,4].
                            for (int i = discussionList.getItems().size() - 1; i >= 0; i--) {
                                if (String.valueOf(discussionList.getItems().get(i).getId()).equals(String.valueOf(chatRoom.getId()))) {
                                    discussionList.getItems().remove(i);
                                }
                            }
                            // Index 0 keeps the newest or latest edited discussion at the top of
                            // the cached list.
                            discussionList.getItems().add(0, chatRoom);

                            try {
                                String discussionListString = new Gson().toJson(discussionList);
                                ObjectFiles.writeStringToFile(discussionListString, discussionsFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Without a cache file, a new list holding only this discussion is
                            // written.
                            discussionList = new PagedAttendanceList();
                            discussionList.initItems();
                            discussionList.getItems().add(chatRoom);

                            try {
                                String discussionListString = new Gson().toJson(discussionList);
                                ObjectFiles.writeStringToFile(discussionListString, discussionsFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        result = "success";
                    } else {
                        responseBody = rootJson.getJSONObject("error");
                        messages = responseBody.getJSONArray("messages");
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

        @Override
        protected void onPostExecute(Object resultObj) {
            String result = (String) resultObj;
            transparentLayer.setVisibility(View.GONE);
            if (result.equals("success")) {
                // A successful edit stores IS_APP_CLOSED_DISCUSSION=YES with a synchronous commit
                // and ends edit mode before the screen changes.
                if (FrontEngine.isPaused) {
                    postButton.setText("Updated");
                    prefsEditor.putString("IS_APP_CLOSED_DISCUSSION", "YES");
                    prefsEditor.commit();
                    FrontEngine.isPaused = false;
                } else {
                    postButton.setText("Posted");
                }
                // The shared selection is cleared so the next visit to this screen or to the
                // picker starts empty. CLEAR_TOP then opens the discussion just returned by the
                // server.
                FrontEngine.selectedEmployees.clear();
                FrontEngine.pendingNotificationIds.clear();
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                Intent intent = new Intent(StartDiscussionActivity.this, DiscussionDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("DiscussionId", FrontEngine.currentDiscussion.getId());
                intent.putExtra("DiscussionTitle", FrontEngine.currentDiscussion.getTitle());
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            } else if (result.equals("errorConnection")) {
                // On a connection failure the title is restored, posting is enabled again and the
                // button gets back its idle label for the current mode.
                messageInput.setText(title);
                canPost = true;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                if (FrontEngine.isPaused) {
                    postButton.setText("Update");
                } else {
                    postButton.setText("Post");
                }
                FrontEngine.getInstance().showAlertDialog(StartDiscussionActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
            } else {
                // For "error", "error2" or "", the form is restored in the same way. The first
                // server message is shown only when messages was parsed: it stays null for
                // "error2" and whenever parsing failed first.
                if (FrontEngine.isPaused) {
                    postButton.setText("Update");
                } else {
                    postButton.setText("Post");
                }
                messageInput.setText(title);
                try {
                    canPost = true;
                    postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                    if (messages != null) {
                        FrontEngine.getInstance().showAlertDialog(StartDiscussionActivity.this, "Alert", messages.get(0).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Arrays.copyOf turns the Object[] arguments into a String[]. A non-String argument
            // would throw ArrayStoreException.
            return postDiscussion(java.util.Arrays.copyOf(params, params.length, String[].class));
        }
    }

    /**
     * Deletes the discussion named in its arguments, a path and an id string, and prunes that id
     * from discussions.ser. Unlike PostDiscussionTask it shows no overlay, so the form stays
     * usable while the request runs.
     */
    private class DeleteDiscussionTask extends AsyncTask {
        HashMap<String, String> responseMap;
        JSONObject rootJson, responseBody;
        JSONArray messages;
        String status = "";
        String result = "";
        String code = "";
        String data = "";
        String spare = "";
        PagedAttendanceList discussionList;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String deleteDiscussion(String... values) {

            String headerKeys[] = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            // A DELETE request with the same headers. The request carries only the path and no
            // body.
            responseMap = FrontEngine.getInstance().deleteRequest(values[0], headerKeys, StartDiscussionActivity.this);

            status = responseMap.get("status");
            code = responseMap.get("code");
            data = responseMap.get("data");

            try {
                if (status.equals("success")) {

                    rootJson = new JSONObject(data);

                    if (!rootJson.has("error")) {
                        responseBody = rootJson.getJSONObject("response");
                        messages = responseBody.getJSONArray("messages");

                        // The id string is parsed so it can be compared with the ints stored in
                        // the cached list.
                        int discussionId = Integer.valueOf(values[1]);

                        // Without a cache file there is nothing to prune, and the result is still
                        // "success".
                        if (discussionsFile.exists()) {
                            String theDiscussionsStr = "";
                            try {
                                theDiscussionsStr = (String) ObjectFiles.readObjectFromFile(discussionsFile);
                                discussionList = new Gson().fromJson(theDiscussionsStr, PagedAttendanceList.class);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // delete old file
                            discussionsFile.delete();

                            if (discussionList == null) {
                                discussionList = new PagedAttendanceList();
                                discussionList.initItems();
                            }
                            // Entries are matched by int equality with the deleted id and removed
                            // from the list before it is written back.
                            for (int i = 0; i < discussionList.getItems().size(); i++) {
                                if (discussionList.getItems().get(i).getId() == discussionId) {
                                    discussionList.getItems().remove(i);
                                }
                            }

                            try {
                                String discussionListString = new Gson().toJson(discussionList);
                                ObjectFiles.writeStringToFile(discussionListString, discussionsFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        }
                        result = "success";
                    } else {
                        responseBody = rootJson.getJSONObject("error");
                        messages = responseBody.getJSONArray("messages");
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

        @Override
        protected void onPostExecute(Object resultObj) {
            String result = (String) resultObj;
            // After a delete, the shared selection is cleared, edit mode ends and MainActivity
            // opens on the discussions list, because the deleted discussion no longer has a detail
            // screen.
            if (result.equals("success")) {
                FrontEngine.selectedEmployees.clear();
                FrontEngine.pendingNotificationIds.clear();
                FrontEngine.isPaused = false;
                deleteMessage.setText("Deleted");
                FrontEngine.feedsFragmentName = "DiscussionsFragment";
                Intent intent = new Intent(StartDiscussionActivity.this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            } else if (result.equals("errorConnection")) {
                // On failure the label is set back to "Delete Chat" so the row can be tapped
                // again.
                deleteMessage.setText("Delete Chat");
                FrontEngine.getInstance().showAlertDialog(StartDiscussionActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
            } else {
                // For "error", "error2" or a parse failure, the first server message is shown if
                // one was parsed.
                deleteMessage.setText("Delete Chat");
                try {
                    if (messages != null) {
                        FrontEngine.getInstance().showAlertDialog(StartDiscussionActivity.this, "Alert", messages.get(0).toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Same conversion as in PostDiscussionTask. The arguments must be Strings, here the
            // path and the id.
            return deleteDiscussion(java.util.Arrays.copyOf(params, params.length, String[].class));
        }
    }
}
