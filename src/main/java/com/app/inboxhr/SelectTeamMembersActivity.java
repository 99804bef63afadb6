/*
 * Lets the user pick team members from a list that is loaded from the server or from a local cache
 * file. The picks are stored in FrontEngine's static lists selectedEmployees and
 * pendingNotificationIds, which are kept in the same order and read by the screen opened next.
 * onCreate checks the session, themes the views from the session colours and starts
 * FetchMembersTask. It then wires the search filter, the select-all box, the post button and
 * list-item taps. The task fills teamMembers in the background, and showResult then builds the
 * adapters that the tap handlers need, so these handlers do nothing useful before the load
 * finishes. Closing or going back clears the shared selection and returns to MainActivity, and the
 * fragment it shows depends on FrontEngine.isSyncing.
 */
package com.app.inboxhr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.MemberSelectAdapter;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.TeamList;
import com.google.gson.Gson;
import app.serial.ObjectFiles;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * appContext, lightFont, boldFont, utils and rotateAnimation are not declared here. They are
 * inherited through NotificationActivity.
 */
public class SelectTeamMembersActivity extends NotificationActivity {
    /**
     * allSelected tracks the select-all toggle. hasSelection decides whether the post button does
     * anything. isAwardMode copies FrontEngine.isDownloading when the screen is created.
     */
    boolean allSelected = false, hasSelection = false, isAwardMode;
    /**
     * pageIndex is sent as the pagination query value. selectedCount counts picks made by tapping
     * rows while not syncing, and the tap handler caps it at five.
     */
    int pageIndex = 0, defaultPage = 1, selectedCount = 0;
    TextView actionBarTitle, statusText, selectionMessage, memberListTitle, postButton;
    ImageView actionBarIcon, actionBarUserImage, loadingSpinner, memberListTick, searchIcon;
    /**
     * Assigned on the background thread in fetchMembers and read on the UI thread by the
     * listeners, which is why they test it for null first.
     */
    TeamList teamMembers;
    /**
     * Both adapters are built from the same item list. Only memberAdapter is shown and filtered by
     * the search text. positionAdapter stays unfiltered and maps a tapped member back to its index
     * in teamMembers.
     */
    MemberSelectAdapter memberAdapter, positionAdapter;
    ListView membersListView;
    EditText searchField;
    View divider1, divider2, divider3, divider4, memberListDivider;
    ImageButton closeButton;
    /**
     * Holds the Gson JSON of the last non-empty member list in the app's private files directory.
     * While the file exists, fetchMembers makes no network request.
     */
    File cacheFile;
    RelativeLayout selectAllCheckbox, footerLayout, emptyStateLayout, toolbarLayout;
    LinearLayout searchLayout;

    @SuppressLint("NewApi")
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window.setStatusBarColor exists only from API 21, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.color_black));
        }
        // fetchMembers passes appContext to FrontEngine.getText, so it must be set before the task
        // starts.
        appContext = SelectTeamMembersActivity.this;
        setContentView(R.layout.activity_select_members);
        // When checkSession returns false it has already started Splash, and none of the views or
        // listeners below are set up.
        if(checkSession(SelectTeamMembersActivity.this) == true) {
            isAwardMode = FrontEngine.isDownloading;
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);
            // The inflated custom view replaces the standard title. The toolbar's content insets
            // are zeroed next so that the custom view can span the full width.
            View viewActionbar = getLayoutInflater().inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(viewActionbar);
            Toolbar parent =(Toolbar) viewActionbar.getParent();
            parent.setContentInsetsAbsolute(0,0);
            toolbarLayout = (RelativeLayout)findViewById(R.id.toolbar);

            cacheFile = new File(getFilesDir(),  "teammembers.ser");
            statusText = (TextView) findViewById(R.id.no_more_records);
            actionBarTitle = (TextView) findViewById(R.id.actionbar_title);
            actionBarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
            actionBarIcon = (ImageView) findViewById(R.id.actionbar_icon);
            closeButton = (ImageButton) findViewById(R.id.actionbar_cross);

            statusText.setTypeface(lightFont);
            statusText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            actionBarTitle.setTypeface(lightFont);
            actionBarTitle.setText("Select Team Members");
            actionBarTitle.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            toolbarLayout.setBackgroundResource(R.mipmap.header);

            // The logo is looked up by the name returned here, first in FrontEngine.mediaDirectory
            // and then in the app files directory. If neither file exists, the bundled company
            // icon is used.
            String imageUrl = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getLogoUrl(), "/");

            File imageFile = new File(FrontEngine.mediaDirectory, imageUrl);
            File alternativeImageFile = new File(getFilesDir(), imageUrl);

            if(( imageFile.exists())) {
                Picasso.with(SelectTeamMembersActivity.this)
                    .load(imageFile)
                    .placeholder(R.mipmap.nav_company_icon)
                    .error(R.mipmap.nav_company_icon)
                    .into(actionBarIcon);
            } else if (( alternativeImageFile.exists())) {
                Picasso.with(SelectTeamMembersActivity.this)
                    .load(alternativeImageFile)
                    .placeholder(R.mipmap.nav_company_icon)
                    .error(R.mipmap.nav_company_icon)
                    .into(actionBarIcon);
            }
            else {
                actionBarIcon.setImageResource(R.mipmap.nav_company_icon);
            }

            // Discards any selection in progress and returns to the feed.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting isPaused stops a later fetch from pre-filling the selection with
                    // the current discussion's members.
                    FrontEngine.isPaused = false;

                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                    // These static fields outlive this activity, so they are cleared here to make
                    // the next selection start empty.
                    FrontEngine.lastSubject = "";
                    FrontEngine.selectedEmployees.clear();
                    FrontEngine.selectedEmployees.clear();
                    FrontEngine.pendingNotificationIds.clear();
                    FrontEngine.lastSender = "";
                    FrontEngine.retryCount = 0;
                    FrontEngine.isDownloading = false;
                    // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in the task to the
                    // front and finishes the activities above it. feedsFragmentName chooses the
                    // tab it shows: discussions when syncing, otherwise the activity feed.
                    if (FrontEngine.isSyncing) {
                        FrontEngine.feedsFragmentName = "DiscussionsFragment";

                        Intent intent = new Intent(SelectTeamMembersActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                    } else {
                        FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                        Intent intent = new Intent(SelectTeamMembersActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                    }
                }
            });

            membersListView = (ListView) findViewById(R.id.select_team_members_listview);
            // The tap handler below records picks in FrontEngine's lists and never reads the list
            // view's own checked state.
            membersListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            selectionMessage = (TextView) findViewById(R.id.select_team_members_checkboxmessage);
            loadingSpinner = (ImageView) findViewById(R.id.spinner);
            postButton = (TextView) findViewById(R.id.select_team_members_post);
            searchIcon = (ImageView) findViewById(R.id.select_team_members_search_icon);
            searchField = (EditText)  findViewById(R.id.select_team_members_search);
            searchLayout = (LinearLayout) findViewById(R.id.select_team_members_search_ll);
            searchLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
            footerLayout = (RelativeLayout) findViewById(R.id.select_team_members_footer_rl);

            divider1 = findViewById(R.id.select_team_members_bar_1);
            divider2 = findViewById(R.id.select_team_members_bar_2);
            divider4 = findViewById(R.id.select_team_members_bar_4);
            divider3 = findViewById(R.id.select_team_members_bar_3);

            loadingSpinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);

            emptyStateLayout = (RelativeLayout) findViewById(R.id.select_team_members_rl);
            selectAllCheckbox = (RelativeLayout) findViewById(R.id.select_member_list_checkbox);
            memberListTitle = (TextView) findViewById(R.id.select_member_list_title);
            memberListTick = (ImageView) findViewById(R.id.select_member_list_tick);
            memberListDivider = findViewById(R.id.select_member_list_bar);

            // The eight radii are x/y pairs for the four corners, so every corner gets a 5px
            // radius. A 2px border in the separator colour is added around it.
            GradientDrawable checkboxSelector = new GradientDrawable();
            checkboxSelector.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            checkboxSelector.setCornerRadii(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 });
            checkboxSelector.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());

            // View.setBackground exists only from API 16, so older devices use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16) {selectAllCheckbox.setBackgroundDrawable(checkboxSelector);} else {selectAllCheckbox.setBackground(checkboxSelector);}

            selectionMessage.setTypeface(lightFont);
            memberListTitle.setTypeface(lightFont);
            searchField.setTypeface(lightFont);
            postButton.setTypeface(boldFont);

            // The post button's colour signals its state: the separator colour means nothing is
            // selected, and the secondary colour means at least one member is selected.
            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            searchField.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            searchField.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            selectionMessage.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            divider1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            divider2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            divider4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            divider3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            memberListDivider.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
            emptyStateLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

            int color = FrontEngine.getInstance().getSession().getSecondaryTextColor();
            searchIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            String selectedMessage;

            // Picks can survive from an earlier visit, so the label starts from the shared list.
            // For example, 3 gives "3 team members selected" and 1 gives the singular form. The
            // same three-way block is repeated in the select-all and tap handlers, and all three
            // copies must stay in step.
            if (FrontEngine.selectedEmployees.size() > 1) {
                selectedMessage = String.valueOf(FrontEngine.selectedEmployees.size()) + " team members selected";
                hasSelection = true;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            } else if (FrontEngine.selectedEmployees.size() == 1) {
                selectedMessage = String.valueOf(FrontEngine.selectedEmployees.size()) + " team member selected";
                hasSelection = true;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            } else {
                selectedMessage = "No team member selected";
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                hasSelection = false;
            }

            // The select-all tick always starts hidden because allSelected starts false, even when
            // picks carried over.
            memberListTick.setVisibility(View.GONE);
            selectionMessage.setText(selectedMessage);

            // With pageIndex 0 this requests apiBaseUrl followed by
            // "team/members/list?pagination=0".
            String memberListUrl = FrontEngine.apiBaseUrl + "team/members/list?pagination="+pageIndex;
            FetchMembersTask task = new FetchMembersTask();
            // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of
            // waiting behind them on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, memberListUrl);

            searchField.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable s) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // count is the number of characters inserted by this change. Typing or pasting
                    // hides emptyStateLayout. A change that only deletes, such as a backspace,
                    // gives count 0 and shows it again.
                    if (count > 0) {
                        emptyStateLayout.setVisibility(View.GONE);
                    } else {
                        emptyStateLayout.setVisibility(View.VISIBLE);
                    }

                    // The filter is applied only after the list has loaded and memberAdapter
                    // exists. It narrows what the list view shows without changing teamMembers.
                    if ((teamMembers != null) && (teamMembers.getItems().size() > 0) && (memberAdapter != null)) { memberAdapter.getFilter().filter(s);}
                }


            });

            // Toggles between selecting every loaded member and clearing the whole shared
            // selection.
            selectAllCheckbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that come before the task has produced a list and an adapter are
                    // ignored.
                    if (teamMembers == null || memberAdapter == null) {
                        return;
                    }
                    // Deselecting clears both shared lists completely, including picks that came
                    // from an earlier visit or a pre-filled discussion.
                    if (allSelected) {
                        allSelected = false;
                        hasSelection = false;
                        selectedCount = 0;
                        memberListTick.setVisibility(View.GONE);
                        int length = teamMembers.getItems().size();

                        FrontEngine.selectedEmployees.clear();
                        FrontEngine.pendingNotificationIds.clear();

                        memberAdapter.notifyDataSetChanged();
                    } else {
                        hasSelection = true;
                        allSelected = true;
                        memberListTick.setVisibility(View.VISIBLE);
                        memberListTick.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);

                        int length = teamMembers.getItems().size();

                        // A member whose numeric id is already in pendingNotificationIds is
                        // skipped, so earlier picks are not added twice. Integer.parseInt throws
                        // NumberFormatException for an id that is not numeric.
                        for (int i=0; i<length; i++){
                            int id = Integer.parseInt(teamMembers.getItems().get(i).getId());

                            if (!FrontEngine.pendingNotificationIds.contains(id)) {
                                FrontEngine.selectedEmployees.add(teamMembers.getItems().get(i));
                                FrontEngine.pendingNotificationIds.add(Integer.parseInt(teamMembers.getItems().get(i).getId()));
                            }
                        }

                        // Redraws the rows so each row's tick reflects the new shared selection.
                        memberAdapter.notifyDataSetChanged();
                    }

                    String selectedMessage;

                    if (FrontEngine.selectedEmployees.size() > 1) {
                        selectedMessage = String.valueOf(FrontEngine.selectedEmployees.size()) + " team members selected";
                        hasSelection = true;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                    } else if (FrontEngine.selectedEmployees.size() == 1) {
                        selectedMessage = String.valueOf(FrontEngine.selectedEmployees.size()) + " team member selected";
                        hasSelection = true;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                    } else {
                        selectedMessage = "No team member selected";
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                        hasSelection = false;
                    }
                    selectionMessage.setText(selectedMessage);
                }
            });

            // Moves on to the next step of the flow, but only when something is selected.
            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

                    // With nothing selected the tap only hides the keyboard.
                    if (hasSelection) {
                        Intent intent;
                        // isSyncing takes priority and opens StartDiscussionActivity. Otherwise
                        // isDownloading opens PostAwardActivity and is reset first so that the
                        // flag is not seen again. Otherwise SelectAwardActivity opens.
                        if (FrontEngine.isSyncing) {
                            intent = new Intent(SelectTeamMembersActivity.this, StartDiscussionActivity.class);
                        } else if (FrontEngine.isDownloading) {
                            FrontEngine.isDownloading = false;
                            intent = new Intent(SelectTeamMembersActivity.this, PostAwardActivity.class);
                        } else {
                            intent = new Intent(SelectTeamMembersActivity.this, SelectAwardActivity.class);
                        }

                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });

            // Toggles one member in or out of the shared selection and refreshes the label.
            membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id){
                    // position counts rows in the filtered memberAdapter. The member is then found
                    // in positionAdapter, which was built from teamMembers.getItems() and is never
                    // filtered. For example, if the search leaves the eighth member alone at row
                    // 0, userIndex becomes 7, and that index is used with teamMembers below.
                    Employee member = memberAdapter.getMember(position);
                    int userIndex = positionAdapter.indexOfMember(member);
                    TextView title = (TextView) view.findViewById(R.id.select_member_list_title);
                    final ImageView tick = (ImageView) view.findViewById(R.id.select_member_list_tick);
                    FrontEngine.getInstance();
                    Drawable tickMark = getResources().getDrawable(R.mipmap.check_icon);

                    // Selection is tested by numeric id against pendingNotificationIds, not by
                    // object identity.
                    if (!FrontEngine.pendingNotificationIds.contains(Integer.parseInt(teamMembers.getItems().get(userIndex).getId()))) {
                        // Outside syncing, at most five members can be added by tapping. With
                        // selectedCount at 5, a sixth tap shows the five_members_max alert and
                        // changes nothing. In syncing mode there is no limit.
                        if (!FrontEngine.isSyncing) {
                            if (selectedCount < 5) {
                                selectedCount++;
                                tick.setVisibility(View.VISIBLE);
                                tickMark.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), android.graphics.PorterDuff.Mode.SRC_IN);
                                tick.setBackgroundDrawable(tickMark);
                                // Each add appends to both lists together, which keeps index i of
                                // selectedEmployees and index i of pendingNotificationIds
                                // describing the same member.
                                FrontEngine.selectedEmployees.add(teamMembers.getItems().get(userIndex));
                                FrontEngine.pendingNotificationIds.add(Integer.parseInt(teamMembers.getItems().get(userIndex).getId()));
                            } else {
                                String errorMessage = getResources().getString(R.string.five_members_max);
                                FrontEngine.getInstance().showAlertDialog(SelectTeamMembersActivity.this, "Alert", errorMessage);
                            }
                        } else {
                            tick.setVisibility(View.VISIBLE);
                            tickMark.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), android.graphics.PorterDuff.Mode.SRC_IN);
                            tick.setBackgroundDrawable(tickMark);
                            FrontEngine.selectedEmployees.add(teamMembers.getItems().get(userIndex));
                            FrontEngine.pendingNotificationIds.add(Integer.parseInt(teamMembers.getItems().get(userIndex).getId()));
                        }
                    } else {
                        // Deselecting walks the two lists by a shared index and removes the
                        // entries matching the member's id. List.remove(int) removes by position,
                        // and pendingNotificationIds.get(i) is unboxed before the == comparison,
                        // so the ids are compared by value.
                        tick.setVisibility(View.GONE);

                        for (int i=0; i<FrontEngine.pendingNotificationIds.size(); i++) {
                            int attachmentId = Integer.parseInt(FrontEngine.selectedEmployees.get(i).getId());
                            int userId = Integer.parseInt(teamMembers.getItems().get(userIndex).getId());
                            if (attachmentId == userId) {
                                FrontEngine.selectedEmployees.remove(i);
                            }
                            if (FrontEngine.pendingNotificationIds.get(i) == userId) {
                                FrontEngine.pendingNotificationIds.remove(i);
                            }
                        }

                        // selectedCount is lowered only in the mode where it is raised, and it
                        // never drops below zero.
                        if (!FrontEngine.isSyncing && selectedCount > 0) {
                            selectedCount--;
                        }
                    }

                    String selectedMessage;

                    if (FrontEngine.selectedEmployees.size() > 1) {
                        selectedMessage = String.valueOf(FrontEngine.selectedEmployees.size()) + " team members selected";
                        hasSelection = true;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                    } else if (FrontEngine.selectedEmployees.size() == 1) {
                        selectedMessage = String.valueOf(FrontEngine.selectedEmployees.size()) + " team member selected";
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                        hasSelection = true;
                    } else {
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                        hasSelection = false;
                        selectedMessage = "No team member selected";
                    }

                    selectionMessage.setText(selectedMessage);
                }
            });
        }
    }

    /**
     * Returns true only when both the profile and the session theme are present. Otherwise it
     * starts Splash with NEW_TASK and CLEAR_TASK, which replaces the whole task, and returns
     * false. A NullPointerException thrown while checking leads to the same redirect.
     */
    public boolean checkSession(Activity context) {
        boolean Session = false;

        try {
            if(FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
                Intent intent = new Intent(context, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else if(FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
                Intent intent = new Intent(context, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                Session = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent(context, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        return Session;
    }

    /****************************************************** MEMBER FETCH ASYNC TASK ********************************************************/
    private class FetchMembersTask extends AsyncTask {
        /**
         * status carries the result code to showResult: "success", "error", "errorNoData", or ""
         * when the JSON fails to parse. responseBody holds the server text or the
         * "errorConnection" marker.
         */
        String status = "", responseBody = "";
        /**
         * messagesArray is kept on the task because showResult reads its first entry for the alert
         * on the UI thread.
         */
        JSONObject responseJson, errorJson;
        JSONArray messagesArray, dataArray;

        /**
         * Runs on the UI thread before the background work starts, so the spinner appears right
         * away.
         */
        @Override protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        /**
         * Runs on the background thread and returns the status code. A cache hit and a getText
         * result of "errorConnection" share one branch, which reads the cache. Any other text is
         * parsed as the server's JSON.
         */
        protected String fetchMembers(String... urls) {
            // The cache takes precedence over the network. Setting the marker routes the code
            // straight to the cached-read branch.
            if (cacheFile.exists()) {
                responseBody = "errorConnection";
            } else {
                // The headers are flat name/value pairs: Content-Type is JSON and Authorization is
                // FrontEngine.authorization.
                String headers[] ={"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                responseBody = FrontEngine.getInstance().getText(urls[0], headers, appContext);
            }

            if (responseBody.equals("errorConnection")) {
                // With no cache file, a connection failure gives "errorNoData", and the screen
                // shows "Nothing here.".
                if (cacheFile.exists()) {
                    try {
                        // The file holds a JSON String written by writeStringToFile, so it is read
                        // back as an Object, cast and parsed by Gson. If a read exception is
                        // printed, teamMembers keeps its earlier value.
                        teamMembers = new Gson().fromJson((String) ObjectFiles.readObjectFromFile(cacheFile), TeamList.class);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (teamMembers == null) {
                        status = "errorNoData";
                        return status;
                    }

                    // Drops the signed-in user's own entry.
                    for (int i=0; i<teamMembers.getItems().size(); i++) {
                        // Matches on getUserId against the profile's user id with equals. The
                        // surrounding loop removes the match in place.
                        if (teamMembers.getItems().get(i).getUserId().equals(FrontEngine.getInstance().getProfile().getUserId())) {
                            teamMembers.getItems().remove(i);
                        }
                    }

                    // Sorting with FullNameComparator gives the displayed list and
                    // positionAdapter's list the same order.
                    Collections.sort(teamMembers.getItems(), new FullNameComparator());
                    status = "success";
                } else {
                    status = "errorNoData";
                }
            } else {
                // A response with an "error" key leads to an alert. Otherwise the "data" array
                // must be present. On a JSONException, status stays "", and showResult then only
                // hides the loading state.
                try {
                    responseJson = new JSONObject(responseBody);
                    if (responseJson.has("error")) {
                        errorJson = responseJson.getJSONObject("error");
                        messagesArray = errorJson.getJSONArray("messages");
                        status = "error";
                    } else {
                        dataArray = responseJson.getJSONArray("data");
                        if (dataArray.length() > 0) {
                            // Builds the list straight from the JSON array before it is cached.
                            teamMembers = new TeamList(dataArray);

                            // The old file is deleted before writing, so the cache never mixes two
                            // responses.
                            if (cacheFile.exists()) { cacheFile.delete(); }
                            try {
                                ObjectFiles.writeStringToFile(new Gson().toJson(teamMembers), cacheFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // When the write succeeded, teamMembers is replaced by the copy read
                            // back from the file. Online and cached loads then both come through
                            // Gson. If the file is missing, the list built from the response
                            // is kept.
                            if (cacheFile.exists()) {
                                try {
                                    teamMembers = new Gson().fromJson((String) ObjectFiles.readObjectFromFile(cacheFile), TeamList.class);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Pictures are fetched ahead of time by file name, which is the last
                            // "/" segment of the URL: "a/b/u12.jpg" gives "u12.jpg". Members with
                            // an empty picture URL, and pictures already in mediaDirectory, are
                            // skipped.
                            if ((teamMembers.getItems() != null) && (teamMembers.getItems().size() > 0)) {
                                for (Employee model : teamMembers.getItems()) {
                                    if (!model.getPictureUrl().equals("")) {
                                        String[] imageName = model.getPictureUrl().split("/");
                                        String fileName = imageName[imageName.length - 1].toString();
                                        File fileCheck = new File(FrontEngine.mediaDirectory, fileName);
                                        if (!fileCheck.exists()) {
                                            FrontEngine.getInstance().downloadFile(model.getPictureUrl());
                                        }
                                    }
                                }
                            }

                            // When isPaused is set and nothing has been picked yet, the selection
                            // is pre-filled with the current discussion's members. Requiring an
                            // empty pendingNotificationIds keeps a repeated load from adding them
                            // twice. These shared lists are written here from the background
                            // thread.
                            if ((FrontEngine.isPaused) && (FrontEngine.pendingNotificationIds.size() <= 0)) {
                                for (Employee attachment : FrontEngine.currentDiscussion.getMembers()) {
                                    attachment.getFirstName();
                                    attachment.getId();
                                    FrontEngine.selectedEmployees.add(attachment);
                                    FrontEngine.pendingNotificationIds.add(Integer.valueOf(attachment.getId()));
                                }
                            }

                            Collections.sort(teamMembers.getItems(), new FullNameComparator());
                            status = "success";
                        } else {
                            // An empty data array removes the cache, so the next visit asks the
                            // server again instead of reusing an outdated list.
                            if (cacheFile.exists()) { cacheFile.delete(); }
                            status = "errorNoData";
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return status;
        }

        /**
         * Runs on the UI thread through onPostExecute and turns the status code into the visible
         * state.
         */
        protected void showResult(String results) {
            super.onPostExecute(results);
            hideLoading();

            if (results.equals("success")) {
                if(!rotateAnimation.hasEnded()){
                    loadingSpinner.clearAnimation();
                    loadingSpinner.setVisibility(View.GONE);
                }

                statusText.setVisibility(View.GONE);
                membersListView.setVisibility(View.VISIBLE);
                // Both adapters wrap teamMembers.getItems(). Only memberAdapter is attached to the
                // list view; positionAdapter serves the tap handler's index lookup.
                memberAdapter = new MemberSelectAdapter(SelectTeamMembersActivity.this, teamMembers.getItems(), false);
                positionAdapter = new MemberSelectAdapter(SelectTeamMembersActivity.this, teamMembers.getItems(), false);
                memberAdapter.notifyDataSetChanged();
                membersListView.setAdapter(memberAdapter);
            } else if (results.equals("errorConnection")) {
                statusText.setVisibility(View.GONE);
                membersListView.setVisibility(View.VISIBLE);
            } else if (results.equals("errorNoData")) {
                // The status text, which showLoading also uses, is reused here for the empty
                // message.
                membersListView.setVisibility(View.GONE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText("Nothing here.");
            } else if (results.equals("error")) {
                try {
                    // Only the first server message is shown, in an alert titled "Alert".
                    FrontEngine.getInstance().showAlertDialog(SelectTeamMembersActivity.this, "Alert", messagesArray.get(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override protected Object doInBackground(Object[] params) {
            // Delegates to fetchMembers so that the request and file work stay off the UI thread.
            return fetchMembers((String[])params);
        }

        @Override protected void onPostExecute(Object result) {
            // The background result is the status String produced by fetchMembers.
            showResult((String) result);
        }
    }

    /**
     * statusText is shared by the loading text and the empty message, so hideLoading must run
     * before showResult sets its own state.
     */
    public void showLoading() {
        statusText.setText("Loading...");
        statusText.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.VISIBLE);
        loadingSpinner.startAnimation(rotateAnimation);
    }

    public void hideLoading() {
        statusText.setVisibility(View.GONE);
        loadingSpinner.clearAnimation();
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Mirrors the close button: it clears the shared selection and returns to MainActivity on the
     * tab chosen by isSyncing. It does not call super, so this activity is only left through that
     * intent. Unlike the close button, it leaves FrontEngine.isPaused unchanged.
     */
    @Override public void onBackPressed() {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

        FrontEngine.lastSubject = "";
        FrontEngine.selectedEmployees.clear();
        FrontEngine.selectedEmployees.clear();
        FrontEngine.pendingNotificationIds.clear();
        FrontEngine.lastSender = "";
        FrontEngine.retryCount = 0;
        FrontEngine.isDownloading = false;

        if (FrontEngine.isSyncing) {
            FrontEngine.feedsFragmentName = "DiscussionsFragment";

            Intent intent = new Intent(SelectTeamMembersActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        } else {
            FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
            FrontEngine.isDownloading = false;

            Intent intent = new Intent(SelectTeamMembersActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        }
    }
}
