/*
 * Shows the team hierarchy as a searchable multi-select list so the user can pick recipients for
 * an award, an idea or a discussion, chosen by the "type" intent extra. onCreate checks the
 * session, styles the views, then starts LoadTeamMembersTask, which reads the cached hierarchy
 * file or fetches it from the server, flattens every roster into one name-sorted list without the
 * signed-in user, and hands it to the list adapters in onPostExecute. Selections live in the
 * static FrontEngine.selectedEmployees and FrontEngine.pendingNotificationIds lists, which row
 * taps, the select-all row and the back and close actions all edit, so a selection carries over to
 * the next screen. The post button moves on to a screen chosen by type once something is selected,
 * while back and close clear that shared state before leaving.
 */
package com.app.inboxhr;

import app.serial.ObjectFiles;
import android.annotation.TargetApi;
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
import com.app.inboxhr.model.DocumentList;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.Roster;
import com.app.inboxhr.model.TeamList;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTeamMembersActivity2 extends NotificationActivity {

    TextView checkboxMessage;
    TextView listTitle;
    ImageView spinner;
    File hierarchyFile;
    File teamMembersFile;
    ImageView listTick;
    RelativeLayout checkboxLayout;
    /**
     * True while at least one member is selected; the post button acts only when it is set, and
     * every selection change recomputes it from the size of FrontEngine.selectedEmployees.
     */
    boolean hasSelection = false;
    int startIndex = 0;
    int minCount = 1;
    /**
     * Counts members ticked on this screen for award and idea types; a tick adds one and an untick
     * removes one, so it can drop below zero when a member picked before this screen opened is
     * removed.
     */
    int selectedCount = 0;
    /**
     * Set in onDestroy; LoadTeamMembersTask checks it at the end of doInBackground and returns an
     * empty result so onPostExecute leaves the views untouched.
     */
    boolean activityDestroyed = false;
    /**
     * Selection mode, "award", "idea" or "discussion", read from the intent extra and defaulting
     * to "award"; it picks the labels, the selection limit and where back, close and post
     * navigate.
     */
    String type = "award";
    TextView noRecordsText;
    EditText searchEdit;
    LinearLayout searchLayout;
    TextView actionbarTitle;
    ImageButton actionbarCross;
    ImageView actionbarUserImage;
    ImageView actionbarIcon;
    ImageView searchIcon;
    RelativeLayout toolbarLayout;
    /**
     * Toggle state of the select-all row, which only discussion mode shows; a second tap clears
     * every selection.
     */
    boolean allSelected = false;
    /**
     * Adapter attached to the list and filtered by the search box, so its positions follow the
     * filtered rows.
     */
    MemberSelectAdapter membersAdapter;
    /**
     * Second adapter over the same member list that this class never attaches or filters, used
     * only to turn a clicked member back into its index in teamHierarchy's items.
     */
    MemberSelectAdapter filterAdapter;
    /**
     * Flat, name-sorted member list from every roster, built on the background thread; null until
     * a load succeeds.
     */
    TeamList teamHierarchy;
    ListView listView;
    View divider1;
    View divider2;
    View divider3;
    View divider4;
    View listDivider;
    RelativeLayout footerLayout;
    RelativeLayout listLayout;
    TextView postButton;
    /**
     * Upper bound on selected members for award and idea types; discussion mode has no limit.
     */
    int maxSelections = 5;

    /**
     * Clears the shared selection and compose state, then returns to the screen that opened this
     * flow: a MainActivity tab for discussions and awards, or SelectShareIdeaActivity for ideas.
     * FLAG_ACTIVITY_CLEAR_TOP brings back an existing instance and finishes the screens above it.
     * super is not called, so for any other type value back only clears the state and the screen
     * stays open.
     */
    @Override
    public void onBackPressed() {
        // Hides the keyboard first, since the search box may still hold focus when leaving.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        FrontEngine.lastSubject="";
        FrontEngine.selectedEmployees.clear();
        FrontEngine.selectedEmployees.clear();
        FrontEngine.pendingNotificationIds.clear();
        FrontEngine.lastSender="";
        FrontEngine.retryCount = 0;
        FrontEngine.isDownloading=false;
        // Discussion and award both land on MainActivity; feedsFragmentName tells it which
        // fragment to show.
        if(type.equals("discussion")){
            FrontEngine.feedsFragmentName = "DiscussionsFragment";
            Intent i = new Intent(SelectTeamMembersActivity2.this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        }else if(type.equals("award")){
            FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
            FrontEngine.isDownloading=false;
            Intent  i = new Intent(SelectTeamMembersActivity2.this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        }else if(type.equals("idea")){
            FrontEngine.isDownloading=false;
            Intent  i = new Intent(SelectTeamMembersActivity2.this, SelectShareIdeaActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        }
    }

    /**
     * Builds the screen in a fixed order: session check, layout, intent type, action bar, view
     * lookup and theming, selection summary, then the background load and the listeners. An
     * invalid session returns before setContentView, after ensureSessionValid has already started
     * the splash screen.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStatusBarColor exists only from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        }
        if(!ensureSessionValid(this)){
            return;
        }
        appContext=this;
        setContentView(R.layout.activity_select_members);
        if(getIntent().getExtras()!=null){
            // A missing "type" extra keeps the default of "award".
            type=getIntent().getExtras().getString("type", "award");
        }
        // Cache of the hierarchy; while this file exists the task reads it and never contacts the
        // server.
        hierarchyFile = new File(getFilesDir(), "teammembershierarchy.ser");
        this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        this.getSupportActionBar().setDisplayShowHomeEnabled(false);
        this.getSupportActionBar().setDisplayShowCustomEnabled(true);
        this.getSupportActionBar().setElevation(0);
        // The custom action bar view replaces the title; zero content insets let it span the full
        // toolbar width.
        View mCustomView = getLayoutInflater().inflate(R.layout.actionbar, null);
        this.getSupportActionBar().setCustomView(mCustomView);
        Toolbar parent =(Toolbar) mCustomView.getParent();
        parent.setContentInsetsAbsolute(0,0);
        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
        teamMembersFile = new File(getFilesDir(), "teammembers.ser");
        noRecordsText = (TextView)findViewById(R.id.no_more_records);
        actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
        actionbarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
        actionbarIcon = (ImageView) findViewById(R.id.actionbar_icon);
        actionbarCross = (ImageButton) findViewById(R.id.actionbar_cross);
        noRecordsText.setTypeface(lightFont);
        noRecordsText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
        actionbarTitle.setTypeface(lightFont);
        actionbarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
        toolbarLayout.setBackgroundResource(R.mipmap.header);
        // The icon file name is the last path segment of the session's icon URL; the media
        // directory copy is preferred, then the app files copy, then the bundled icon.
        String companyIconUrl = FrontEngine.getInstance().getSession().getIconUrl();
        companyIconUrl = utils.getLastSplitPart(companyIconUrl, "/");
        File companyIconFile = new File(FrontEngine.mediaDirectory, companyIconUrl);
        File companyIconFile2 = new File(getFilesDir(), companyIconUrl);
        if (companyIconFile.exists()) {
            Picasso.with(SelectTeamMembersActivity2.this)
                    .load(companyIconFile)
                    .placeholder(R.mipmap.nav_company_icon)
                    .error(R.mipmap.nav_company_icon)
                    .into(actionbarIcon);
        }else if(companyIconFile2.exists()){
            Picasso.with(SelectTeamMembersActivity2.this)
                    .load(companyIconFile2)
                    .placeholder(R.mipmap.nav_company_icon)
                    .error(R.mipmap.nav_company_icon)
                    .into(actionbarIcon);
        } else{
            actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
        }

        // The close button repeats the back logic, except that it leaves FrontEngine.isDownloading
        // as it is.
        actionbarCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                FrontEngine.lastSubject="";
                FrontEngine.selectedEmployees.clear();
                FrontEngine.selectedEmployees.clear();
                FrontEngine.pendingNotificationIds.clear();
                FrontEngine.lastSender="";
                FrontEngine.retryCount = 0;
                if(type.equals("discussion")){
                    FrontEngine.feedsFragmentName = "DiscussionsFragment";
                    Intent i = new Intent(SelectTeamMembersActivity2.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }else if(type.equals("award")){
                    FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                    Intent  i = new Intent(SelectTeamMembersActivity2.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }else if(type.equals("idea")){
                    Intent  i = new Intent(SelectTeamMembersActivity2.this, SelectShareIdeaActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            }
        });
        listView = (ListView) findViewById(R.id.select_team_members_listview);
        // Multiple-choice mode on the list; the tick on each row is shown and hidden by the item
        // click handler below.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        checkboxMessage = (TextView)findViewById(R.id.select_team_members_checkboxmessage);
        spinner = (ImageView) findViewById(R.id.spinner);
        postButton = (TextView) findViewById(R.id.select_team_members_post);
        searchIcon =(ImageView) findViewById(R.id.select_team_members_search_icon);
        searchEdit = (EditText)findViewById(R.id.select_team_members_search);
        searchLayout = (LinearLayout) findViewById(R.id.select_team_members_search_ll);
        searchLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
        footerLayout = (RelativeLayout) findViewById(R.id.select_team_members_footer_rl);
        divider1 = findViewById(R.id.select_team_members_bar_1);
        divider2 = findViewById(R.id.select_team_members_bar_2);
        divider4 = findViewById(R.id.select_team_members_bar_4);
        divider3 = findViewById(R.id.select_team_members_bar_3);
        spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
        listLayout = (RelativeLayout) findViewById(R.id.select_team_members_rl);
        checkboxLayout = (RelativeLayout) findViewById(R.id.select_member_list_checkbox);
        listTitle = (TextView) findViewById(R.id.select_member_list_title);
        listTick =(ImageView) findViewById(R.id.select_member_list_tick);
        listDivider = findViewById(R.id.select_member_list_bar);

        // Rounded, outlined background for the select-all row, coloured from the session theme;
        // setBackground needs Jelly Bean, so older versions take setBackgroundDrawable.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        gradientDrawable.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
        gradientDrawable.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            checkboxLayout.setBackgroundDrawable(gradientDrawable);
        } else {
            checkboxLayout.setBackground(gradientDrawable);
        }
        checkboxMessage.setTypeface(lightFont);
        listTitle.setTypeface(lightFont);
        searchEdit.setTypeface(lightFont);
        postButton.setTypeface(boldFont);
        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        searchEdit.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        searchEdit.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
        checkboxMessage.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

        divider1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        divider2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        divider4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        divider3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        listDivider.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
        listLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        int colour = FrontEngine.getInstance().getSession().getSecondaryTextColor();
        searchIcon.setColorFilter(colour, PorterDuff.Mode.SRC_IN);
        if(type.equals("idea")){
            searchEdit.setHint("Search colleague by name");
        }else{
            searchEdit.setHint("Search team member by name");
        }
        // The summary reflects selections carried over in FrontEngine.selectedEmployees, e.g. 3
        // entries give "3 team members selected" and the primary colour on the post button. The
        // same three-way text, colour and hasSelection update runs again after every selection
        // change below.
        if (FrontEngine.selectedEmployees.size() > 1) {
            if(type.equals("idea")){
                checkboxMessage.setText(String.valueOf(FrontEngine.selectedEmployees.size()) + " colleagues selected");
            }else{
                checkboxMessage.setText(String.valueOf(FrontEngine.selectedEmployees.size()) + " team members selected");
            }
            hasSelection = true;
            postButton.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
        } else  if (FrontEngine.selectedEmployees.size() == 1) {
            if(type.equals("idea")){
                checkboxMessage.setText(String.valueOf(FrontEngine.selectedEmployees.size()) + " colleague selected");
            }else{
                checkboxMessage.setText(String.valueOf(FrontEngine.selectedEmployees.size()) + " team member selected");
            }
            hasSelection = true;
            postButton.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());

        } else {
            if(type.equals("idea")){
                checkboxMessage.setText("No colleague selected");
            }else{
                checkboxMessage.setText("No team member selected");
            }
            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            hasSelection = false;
        }
        // The select-all tick starts hidden even when members are already selected, since
        // allSelected starts false.
        listTick.setVisibility(View.GONE);
        // The load runs on the thread pool executor so it is not queued behind other AsyncTasks on
        // the default serial executor.
        String url = FrontEngine.apiBaseUrl + "team/hierarchy/view-by-unit";
        new LoadTeamMembersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,url);

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // count is the number of characters just inserted, so typing hides the list header
                // area, while a deletion, where count is 0, shows it again even if some text
                // remains.
                if (count > 0) {
                    listLayout.setVisibility(View.GONE);
                }else{
                    listLayout.setVisibility(View.VISIBLE);
                }
                // Filtering needs a non-empty loaded list and the adapter; text typed before the
                // load finishes is not applied afterwards.
                if((teamHierarchy!=null) &&(teamHierarchy.getItems().size()>0)){
                    if(membersAdapter!=null){
                        membersAdapter.getFilter().filter(s);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Only discussion mode offers select-all; the other types hide that row and set the title
        // to the five-member limit.
        if(!type.equals("discussion")){
            checkboxLayout.setVisibility(View.GONE);
            if(type.equals("idea")){
                listTitle.setText("You can select up to 5 colleagues");
                actionbarTitle.setText("Select colleagues");
            }else{
                listTitle.setText("You can select up to 5 team members");
                actionbarTitle.setText("Select Team Members");
            }
        }else{
            checkboxLayout.setVisibility(View.VISIBLE);
            listTitle.setText("Select all");
            actionbarTitle.setText("Select Team Members");
        }

        checkboxLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the load has produced teamHierarchy.
                if (teamHierarchy != null && teamHierarchy.getItems() != null) {
                    // Clearing removes every selection, including those carried over from before
                    // this screen opened, not only the members added by select-all.
                    if (allSelected) {
                        allSelected = false;
                        hasSelection = false;
                        listTick.setVisibility(View.GONE);
                        int len = teamHierarchy.getItems().size();
                        FrontEngine.selectedEmployees.clear();
                        FrontEngine.pendingNotificationIds.clear();
                        membersAdapter.notifyDataSetChanged();
                    }else {
                        hasSelection=true;
                        allSelected = true;
                        listTick.setVisibility(View.VISIBLE);
                        listTick.setColorFilter(FrontEngine.getInstance().getSession().getMainTextColor(), PorterDuff.Mode.SRC_ATOP);
                        int len = teamHierarchy.getItems().size();
                        // Adds each member whose parsed id is not yet in pendingNotificationIds,
                        // keeping the two shared lists in step and free of duplicates; ids must
                        // parse as integers or parseInt throws.
                        for (int i = 0; i < len; i++) {
                            if (!(FrontEngine.pendingNotificationIds.contains(Integer.parseInt(teamHierarchy.getItems().get(i).getId())))) {
                                FrontEngine.selectedEmployees.add(teamHierarchy.getItems().get(i));
                                FrontEngine.pendingNotificationIds.add(Integer.parseInt(teamHierarchy.getItems().get(i).getId()));
                            }
                        }
                        membersAdapter.notifyDataSetChanged();
                    }

                    // Recomputes the summary text, post button colour and hasSelection from the
                    // new selection size.
                    if (FrontEngine.selectedEmployees.size() > 1) {
                        if(type.equals("idea")){
                            checkboxMessage.setText(String.valueOf(FrontEngine.selectedEmployees.size()) + " colleagues selected");
                        }else{
                            checkboxMessage.setText(String.valueOf(FrontEngine.selectedEmployees.size()) + " team members selected");
                        }
                        hasSelection = true;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
                    } else if (FrontEngine.selectedEmployees.size() == 1) {
                        if(type.equals("idea")){
                            checkboxMessage.setText(String.valueOf(FrontEngine.selectedEmployees.size()) + " colleague selected");
                        }else{
                            checkboxMessage.setText(String.valueOf(FrontEngine.selectedEmployees.size()) + " team member selected");
                        }
                        hasSelection = true;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
                    } else {
                        if(type.equals("idea")){
                            checkboxMessage.setText("No colleague selected");
                        }else{
                            checkboxMessage.setText("No team member selected");
                        }
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                        hasSelection = false;
                    }
                }
            }
        });
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
                // Without a selection the tap only hides the keyboard.
                if(hasSelection){
                    Intent i = null;
                    if(type.equals("discussion")){
                        i = new Intent(SelectTeamMembersActivity2.this, StartDiscussionActivity.class);
                    }else if(type.equals("idea")){
                        i = new Intent(SelectTeamMembersActivity2.this, PostIdeaActivity.class);
                    }else if(type.equals("award")){
                        // For awards, a set isDownloading flag sends the user to PostAwardActivity
                        // and is cleared; otherwise the next step is SelectAwardActivity.
                        if(FrontEngine.isDownloading){
                            FrontEngine.isDownloading=false;
                            i = new Intent(SelectTeamMembersActivity2.this, PostAwardActivity.class);
                        }else{
                            i = new Intent(SelectTeamMembersActivity2.this, SelectAwardActivity.class);
                        }
                    }
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(android.widget.AdapterView<?> arg0, View v, int position, long arg3) {
                // position is the row in membersAdapter, which may be filtered; looking its member
                // up in the unfiltered filterAdapter gives the index used into teamHierarchy's
                // items, e.g. row 0 of a search that shows only the fifth member by name maps to
                // index 4.
                final int memberPosition = filterAdapter.indexOfMember(membersAdapter.getMember(position));
                TextView name = (TextView) v.findViewById(R.id.select_member_list_title);
                ImageView tick = (ImageView) v.findViewById(R.id.select_member_list_tick);
                FrontEngine instance = FrontEngine.getInstance();
                Drawable checkImage = getResources().getDrawable(R.mipmap.check_icon);
                // Whether the member counts as selected is decided by its parsed id in
                // pendingNotificationIds, not by the tick on the row.
                if (!(FrontEngine.pendingNotificationIds.contains(Integer.parseInt(teamHierarchy.getItems().get(memberPosition).getId())))) {
                    if(!type.equals("discussion")) {
                        // Both limits must pass: selectedCount caps ticks made on this screen and
                        // the shared list size caps the total, e.g. with 3 members carried over
                        // only 2 more can be added before the alert appears.
                        if (selectedCount < maxSelections) {
                            if(FrontEngine.pendingNotificationIds.size()<maxSelections){
                                selectedCount+=1;
                                tick.setVisibility(View.VISIBLE);
                                checkImage.setColorFilter(FrontEngine.getInstance().getSession().getMainTextColor(), PorterDuff.Mode.SRC_IN);
                                tick.setBackgroundDrawable(checkImage);
                                FrontEngine.selectedEmployees.add(teamHierarchy.getItems().get(memberPosition));
                                FrontEngine.pendingNotificationIds.add(Integer.parseInt(teamHierarchy.getItems().get(memberPosition).getId()));
                            }else{
                                instance.showAlertDialog(SelectTeamMembersActivity2.this, "Alert", getResources().getString(R.string.five_members_max));
                            }
                        } else {
                            instance.showAlertDialog(SelectTeamMembersActivity2.this, "Alert", getResources().getString(R.string.five_members_max));
                        }
                    }else{
                        // Discussion mode adds without any limit.
                        tick.setVisibility(View.VISIBLE);
                        checkImage.setColorFilter(FrontEngine.getInstance().getSession().getMainTextColor(), PorterDuff.Mode.SRC_IN);
                        tick.setBackgroundDrawable(checkImage);
                        FrontEngine.selectedEmployees.add(teamHierarchy.getItems().get(memberPosition));
                        FrontEngine.pendingNotificationIds.add(Integer.parseInt(teamHierarchy.getItems().get(memberPosition).getId()));
                    }
                    }else {
                    // Removes the member from both shared lists; the loop compares index i of each
                    // list with the clicked id, so it relies on both lists holding the same
                    // members in the same order.
                    tick.setVisibility(View.GONE);
                    for (int i = 0; i < FrontEngine.pendingNotificationIds.size(); i++) {
                        int notificationId = Integer.parseInt(FrontEngine.selectedEmployees.get(i).getId());
                        int rosterId = Integer.parseInt(teamHierarchy.getItems().get(memberPosition).getId());
                        if (notificationId == rosterId)
                            FrontEngine.selectedEmployees.remove(i);
                        if (FrontEngine.pendingNotificationIds.get(i).intValue() == rosterId)
                            FrontEngine.pendingNotificationIds.remove(i);
                    }
                    // selectedCount falls even when the removed member was picked before this
                    // screen opened, so it can go negative; the pendingNotificationIds size check
                    // above still holds the total at five.
                    if(!type.equals("discussion")) {
                        selectedCount-=1;
                    }
                }
                // Recomputes the summary text, post button colour and hasSelection from the new
                // size.
                if (FrontEngine.selectedEmployees.size() > 1) {
                    if(type.equals("idea")){
                        checkboxMessage.setText(String.valueOf(FrontEngine.selectedEmployees.size()) + " colleagues selected");
                    }else{
                        checkboxMessage.setText(String.valueOf(FrontEngine.selectedEmployees.size()) + " team members selected");
                    }
                    hasSelection = true;
                    postButton.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
                } else if (FrontEngine.selectedEmployees.size() == 1) {
                    if(type.equals("idea")){
                        checkboxMessage.setText(String.valueOf(FrontEngine.selectedEmployees.size()) + " colleague selected");
                    }else{
                        checkboxMessage.setText(String.valueOf(FrontEngine.selectedEmployees.size()) + " team member selected");
                    }
                    postButton.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
                    hasSelection = true;
                } else {
                    if(type.equals("idea")){
                        checkboxMessage.setText("No colleague selected");
                    }else{
                        checkboxMessage.setText("No team member selected");
                    }
                    postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    hasSelection = false;

                }
            }
        });
    }

    /**
     * Loads the hierarchy in the background and passes "success", "errorNoData", "error" or an
     * empty string to onPostExecute, filling teamHierarchy as a side effect that the UI thread
     * reads afterwards.
     */
    private class LoadTeamMembersTask extends AsyncTask<String, String, String>{

        /**
         * Outcome code handed to onPostExecute; every branch sets it, and it is blanked only when
         * the activity is gone.
         */
        String result = "";
        /**
         * Raw server reply, or "errorConnection" when the cache is used; a reply of
         * "errorConnection" from getText takes the same branch.
         */
        String responseBody = "";
        JSONObject responseJson;
        JSONObject errorJson;
        /**
         * Server error messages; onPostExecute shows only the first one.
         */
        JSONArray errorMessages;
        JSONArray levelsArray;
        /**
         * Rosters as parsed, each with member and member-id lists kept at matching indexes, before
         * they are flattened.
         */
        DocumentList hierarchy;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected String doInBackground(String... params) {

            // A cached hierarchy is used instead of requesting it again
            if(hierarchyFile.exists()){
                // Marking the reply as a connection failure routes into the cache branch below
                // without making a request.
                responseBody = "errorConnection";
            }else{
                // The request sends a JSON content type and the stored authorization value.
                String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                responseBody = FrontEngine.getInstance().getText(params[0], headers, SelectTeamMembersActivity2.this.appContext);
            }
            // Reached both on a failed request and when the cache exists; without the cache file
            // the result is "errorNoData".
            if(responseBody.equals("errorConnection")){
                if(hierarchyFile.exists()){
                    try {
                        Gson simpleSerializer = new Gson();
                        // The cache holds a Gson JSON string written by the network branch; any
                        // read failure leaves hierarchy null, which ends in "errorNoData".
                        String serializedData = (String) ObjectFiles.readObjectFromFile(hierarchyFile);
                        hierarchy = simpleSerializer.fromJson(serializedData, DocumentList.class);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if((hierarchy!=null) && (hierarchy.getItems().size()>0)) {
                        // Drop members whose exit date has already passed
                        for (int i = 0; i < hierarchy.getItems().size(); i++) {
                            Roster roster = hierarchy.getItems().get(i);
                            Employee person;
                            for (int n = 0; n < roster.getMembers().size(); n++) {
                                person = roster.getMembers().get(n);
                                boolean active=false;
                                // An empty exit date means the member has no end date and stays.
                                if(person.getExitDate().equals("")){
                                    active = true;
                                }else{
                                    // Exit dates are compared with FrontEngine.reminderDate,
                                    // parsed in the zone named by FrontEngine.timeZone's display
                                    // name.
                                    Date currentDate = FrontEngine.reminderDate;
                                    SimpleDateFormat format = new SimpleDateFormat(
                                            "yyyy-MM-dd HH:mm:ss");
                                    format.setTimeZone(TimeZone.getTimeZone(FrontEngine.timeZone.getDisplayName()));
                                    Date leaveDate = null;
                                    try {
                                        leaveDate = format.parse(person.getExitDate());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                    }
                                    // An unparseable date keeps the member; only a date strictly
                                    // before the reference removes them, e.g. an exit at 09:00 is
                                    // removed when the reference time is 10:00 the same day.
                                    if(leaveDate == null || !leaveDate.before(currentDate)){
                                        active = true;
                                    }
                                }
                                // Member and member id are removed at the same index, and n steps
                                // back so the element shifted into slot n is checked too.
                                if(!active) {
                                    roster.getMembers().remove(n);
                                    roster.getMemberIds().remove(n);
                                    n--;
                                }
                            }
                        }
                    }
                    // Flattens every roster into one list, appending items and userIds in step.
                    if (hierarchy != null && hierarchy.getItems().size() > 0) {
                        teamHierarchy = new TeamList();
                        teamHierarchy.initItems();
                        teamHierarchy.initUserIds();
                        for(Roster roster:hierarchy.getItems()){
                            teamHierarchy.getItems().addAll(roster.getMembers());
                            teamHierarchy.getUserIds().addAll(roster.getMemberIds());
                        }
                        // Removes the entry whose user id matches the signed-in profile, together
                        // with its user id, so that user does not appear in the list.
                        for(int i=0;i<teamHierarchy.getItems().size();i++){
                            if(teamHierarchy.getItems().get(i).getUserId().equals(FrontEngine.getInstance().getProfile().getUserId())){
                                teamHierarchy.getItems().remove(i);
                                teamHierarchy.getUserIds().remove(i);
                            }
                        }
                        // Only items are sorted by full name; userIds keeps roster order.
                        Collections.sort(teamHierarchy.getItems(), new FullNameComparator());
                        result = "success";
                    } else {
                        result = "errorNoData";
                    }
                }else{
                    result = "errorNoData";
                }
            }else {
                try {
                    // A reply with an "error" key is a server error; otherwise "levels" must hold
                    // the rosters, and a missing key throws JSONException, which ends in
                    // "errorNoData".
                    responseJson = new JSONObject(responseBody);
                    if (!responseJson.has("error")) {
                        levelsArray = responseJson.getJSONArray("levels");
                        if (levelsArray.length() > 0) {
                            hierarchy = new DocumentList(levelsArray);

                            // The old cache is deleted before the new one is written.
                            if(hierarchyFile.exists()){
                                hierarchyFile.delete();
                            }
                            try {
                                Gson simpleSerializer = new Gson();
                                String serializedData = simpleSerializer.toJson(hierarchy);
                                ObjectFiles.writeStringToFile(serializedData, hierarchyFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Reading the file back makes this branch use the same Gson
                            // round-tripped object as the cache branch; if no file was written,
                            // the object built from the reply is kept. Unlike the cache branch, no
                            // exit-date filtering happens here.
                            if(hierarchyFile.exists()){
                                try {
                                    Gson simpleSerializer = new Gson();
                                    String serializedData = (String) ObjectFiles.readObjectFromFile(hierarchyFile);
                                    hierarchy = simpleSerializer.fromJson(serializedData, DocumentList.class);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            teamHierarchy = new TeamList();
                            teamHierarchy.initItems();
                            teamHierarchy.initUserIds();
                            for(Roster roster:hierarchy.getItems()){
                                // Starts a download, from this background thread, for each member
                                // picture whose file name, the last URL segment, is not yet in the
                                // media directory.
                                for (Employee teamMember : roster.getMembers()) {
                                    if (!(teamMember.getPictureUrl().equals(""))) {
                                        String[] urlParts = teamMember.getPictureUrl().split("/");
                                        File file = new File(FrontEngine.mediaDirectory, urlParts[urlParts.length - 1].toString());
                                        if (!file.exists()) {
                                            FrontEngine.getInstance().downloadFile(teamMember.getPictureUrl());
                                        }
                                    }
                                }
                                teamHierarchy.getItems().addAll(roster.getMembers());
                                teamHierarchy.getUserIds().addAll(roster.getMemberIds());
                            }
                            for(int i=0;i<teamHierarchy.getItems().size();i++){
                                if(teamHierarchy.getItems().get(i).getUserId().equals(FrontEngine.getInstance().getProfile().getUserId())){
                                    teamHierarchy.getItems().remove(i);
                                    teamHierarchy.getUserIds().remove(i);
                                }
                            }
                            Collections.sort(teamHierarchy.getItems(), new FullNameComparator());
                            result = "success";
                        } else {
                            // An empty levels array deletes the cache, so the next load asks the
                            // server again.
                            if(hierarchyFile.exists()){
                                hierarchyFile.delete();
                            }
                            result = "errorNoData";
                        }
                    } else {
                        // A missing "messages" array also throws into the catch below and yields
                        // "errorNoData".
                        errorJson = responseJson.getJSONObject("error");
                        errorMessages = errorJson.getJSONArray("messages");
                        result = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "errorNoData";
                }
            }
            // After onDestroy the result is blanked so onPostExecute skips every view update.
            if (activityDestroyed) {
                result="";
            }
            return result;
        }


        /**
         * Runs on the UI thread and maps the result code to the list, the empty-state text or an
         * alert.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // An empty result means the activity is gone; no branch below matches it either.
            if (!result.equals("")) {
                hideLoading();
            }
            if (result.equals("success")) {
                // hideLoading has already stopped the spinner; this repeats it while
                // rotateAnimation is still running.
                if(!rotateAnimation.hasEnded()){
                    spinner.clearAnimation();
                    spinner.setVisibility(View.GONE);
                }
                noRecordsText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
                // The click handler maps rows of membersAdapter through filterAdapter, so both are
                // created over the same list object.
                membersAdapter = new MemberSelectAdapter(SelectTeamMembersActivity2.this, teamHierarchy.getItems(), false);
                filterAdapter = new MemberSelectAdapter(SelectTeamMembersActivity2.this, teamHierarchy.getItems(), false);
                membersAdapter.notifyDataSetChanged();
                listView.setAdapter(membersAdapter);

            } else if(result.equals("errorConnection")){
                noRecordsText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);
            }else if (result.equals("errorNoData")) {
                listView.setVisibility(View.GONE);
                noRecordsText.setVisibility(View.VISIBLE);
                noRecordsText.setText("Nothing here.");
            } else if (result.equals("error")) {
                try {
                    // Shows only the first server message.
                    FrontEngine.getInstance().showAlertDialog(SelectTeamMembersActivity2.this, "Alert", errorMessages.get(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns true only when both the profile and the session theme are present; otherwise, or if
     * reading them throws NullPointerException, it starts Splash in a new cleared task and returns
     * false. The instanceof part of each test is true whenever the value is null, so each test
     * amounts to a null check.
     */
    public boolean ensureSessionValid(Activity activity) {
        boolean isValid = false;
        try {
            if ((FrontEngine.getInstance().getProfile() == null) && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
                Intent intent = new Intent(activity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else if ((FrontEngine.getInstance().getSession() == null) && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
                Intent intent = new Intent(activity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                isValid = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent(activity, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        return isValid;
    }

    /**
     * The no-records text doubles as the loading label while the spinner rotates; hideLoading
     * undoes both.
     */
    public void showLoading() {
        noRecordsText.setText("Loading...");
        noRecordsText.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        spinner.startAnimation(rotateAnimation);
    }

    public void hideLoading() {
        noRecordsText.setVisibility(View.GONE);
        spinner.clearAnimation();
        spinner.setVisibility(View.GONE);
    }

    /**
     * Only raises the flag; a running LoadTeamMembersTask is not cancelled and still finishes its
     * background work, including the cache write.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activityDestroyed = true;
    }
}
