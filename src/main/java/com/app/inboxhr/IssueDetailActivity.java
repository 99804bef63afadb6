/*
 * Shows one helpdesk issue with its reply thread and lets permitted users post replies. In a
 * reply, a trailing # offers status keywords and a trailing @ offers team members to assign.
 * onCreate gets the issue and its helpdesk from FrontEngine or from a cached helpdesk file, then
 * computes permissions, builds the header row and input handlers, clears this issue's pending
 * notification and starts ReplyListTask. A successful ReplyPostTask starts ReplyListTask and
 * IssueRefreshTask side by side; the refresh rewrites the cached issue lists, then status options
 * and permissions are rebuilt from the issue FrontEngine holds. A broadcast receiver, registered
 * from onResume to onPause, quietly reloads replies when a push for this same issue arrives.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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

import com.app.inboxhr.adapter.AutoCompleteAdapter;
import com.app.inboxhr.adapter.DiscussionDetailAdapter;
import com.google.gson.Gson;
import com.app.inboxhr.reflect.TypeToken;
import com.app.inboxhr.model.ArchivedAttendanceStats;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.EmployeeSummary;
import com.app.inboxhr.model.Helpdesk;
import com.app.inboxhr.model.HolidayList;
import com.app.inboxhr.model.NoticeList;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.Ticket;
import app.serial.ObjectFiles;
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

/**
 * Screen state lives in plain fields shared by the UI thread, the text watcher and three AsyncTask
 * subclasses; the background methods of those tasks also read and write some of these fields.
 */
public class IssueDetailActivity extends NotificationActivity {
    /**
     * Checked by the broadcast receiver before it cancels a system notification; onResume and
     * onStop both set it back to true.
     */
    private boolean shouldClearNotification = true;

    /**
     * The ticket on screen, first taken from FrontEngine in onCreate and replaced after every
     * successful IssueRefreshTask.
     */
    Ticket issue;
    /**
     * The helpdesk that owns the ticket; its admin and team list drive computePermissions, and its
     * team order defines teamNames.
     */
    Helpdesk helpDeskGroup;
    File helpDeskFile;

    /**
     * Pending notification entries parsed from notificationissues.ser, each a map that holds at
     * least the keys "id" (issue id as text) and "nid" (system notification id).
     */
    ArrayList<HashMap<String, String>> notificationIssues;

    /**
     * Internal-storage cache files; the two issue-list files are named per helpdesk and segment
     * only once IssueRefreshTask has a fresh ticket.
     */
    private File notificationFile;
    private File activeIssuesFile;
    private File archivedIssuesFile;

    ListView discussionList;
    ListView suggestionList;
    DiscussionDetailAdapter replyAdapter;
    AutoCompleteAdapter suggestionAdapter;

    RelativeLayout mainBackground;
    RelativeLayout toolbar;
    RelativeLayout footerLayout;
    View headerView = null;
    View footerView = null;

    /**
     * Read from the "issue_id" intent extra; 0 when the extra is absent, which still forms the
     * reply URL and cache file name with id 0.
     */
    int issueId = 0;
    /**
     * canSend gates the Post button, and sending is true while ReplyPostTask runs; as long as
     * sending holds, the text watcher leaves canSend unchanged, so extra taps do nothing.
     */
    boolean canSend = false;
    boolean sending = false;

    TextView titleText;
    ImageView userImage;
    ImageView iconImage;
    ImageButton crossButton;

    View barTwo;
    View barThree;
    View barFour;
    View barEditText;

    TextView postButton;
    EditText messageInput;
    TextView noMoreText;
    ImageView spinner;

    /**
     * issueType equal to "notification-center" makes back and close navigation return to
     * MainActivity instead of IssuesActivity.
     */
    String issueTitle = "";
    String issueType = "";

    /**
     * statusOptions feeds the # suggestion list and teamNames the @ list; both are rebuilt
     * together by buildStatusOptions.
     */
    ArrayList<String> statusOptions;
    ArrayList<String> teamNames;

    /**
     * Per-issue reply cache, "issueReplies_<issueId>.ser", read by ReplyListTask when the network
     * request reports a connection error.
     */
    File repliesFile;

    /**
     * Together with refreshPending this decides whether a reply load shows the spinner: only
     * refreshPending true with loadingReplies false shows and hides it.
     */
    boolean loadingReplies = false;

    String mentionType = "";
    String mentionTag = "";
    String mentionName = "";
    /**
     * Permission flags filled by computePermissions and read by the text watcher; they start
     * false, so nothing is allowed until computePermissions runs.
     */
    boolean hashtagAllowed = false;
    boolean assignAllowed = false;
    boolean replyAllowed = false;
    /**
     * Set before each spinner-visible load and cleared once that load finishes or a quiet reload
     * starts.
     */
    boolean refreshPending = false;

    /**
     * Returns true only when FrontEngine holds both a profile and a session. Otherwise it starts
     * Splash in a new, cleared task and returns false, and onCreate then skips all setup.
     */
    public boolean isSessionValid(Activity activity) {
        boolean isValid = false;
        try {
            // instanceof is false for null, so this branch runs exactly when the profile is null;
            // the session check below works the same way.
            if (FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
                Intent i = new Intent(activity, Splash.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

            } else if (FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
                Intent i = new Intent(activity, Splash.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

            } else {
                isValid = true;
            }
        } catch (NullPointerException n) {

            // A NullPointerException raised while reading FrontEngine is handled like a missing
            // session: it is logged and the user is sent to Splash.
            n.printStackTrace();
            Intent i = new Intent(activity, Splash.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

        }

        // Stays false on every path that launches Splash.
        return isValid;
    }

    /**
     * Shows the "Loading.." label and spins the spinner image; ReplyListTask calls this from
     * onPreExecute only for a visible refresh.
     */
    public void showLoading() {
        noMoreText.setText("Loading..");
        noMoreText.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);

        spinner.startAnimation(rotateAnimation);
    }

    /**
     * INVISIBLE rather than GONE keeps the spinner's layout space after loading ends.
     */
    public void hideLoading() {
        noMoreText.setVisibility(View.GONE);
        spinner.clearAnimation();
        spinner.setVisibility(View.INVISIBLE);
    }

    // Decides whether the current user may use status hashtags, assign people and reply.
    public void computePermissions() {
        // The profile stores the user id as text, so it is parsed to int to compare with the
        // numeric ids of the admin, team members and creator; text that is not a number throws
        // NumberFormatException.
        int userId = Integer.valueOf(FrontEngine.getInstance().getProfile().getUserId());
        // Only helpDeskGroup's admin id is read here, so helpDeskGroup must be non-null before
        // this runs; onCreate returns early when it cannot find one.
        int ideaAdmin = helpDeskGroup.getHelpdeskAdmin().getUserId();
        boolean isAdmin = FrontEngine.getInstance().getProfile().isAdmin();
        boolean isHr = FrontEngine.getInstance().getProfile().isHr();
        boolean isMember = false;

        // Linear search of the team; a matching user id marks the current user as a member.
        for (int i = 0; i < helpDeskGroup.getTeam().size(); i++) {
            if (userId == helpDeskGroup.getTeam().get(i).getUserId()) {
                isMember = true;
                break;
            }
        }

        // isT is true when the current user is the helpdesk admin.
        boolean isT = false;
        if (userId == ideaAdmin) {
            isT = true;
        }

        // isSub is true when the current user created the ticket.
        boolean isSub = false;
        if (userId == issue.getCreatedBy()) {
            isSub = true;
        }

        // Open ticket: staff (admin, member, global admin or HR) may tag any status except
        // "fixed", and the creator may tag only a "fixed" ticket. For example, a creator viewing
        // status "fixed" gets hashtagAllowed true and buildStatusOptions offers only ReOpen. A
        // user who is neither staff nor creator keeps the previous hashtagAllowed value.
        if (!issue.isArchived()) {
            if (!isSub) {
                if (isT || isMember || isAdmin || isHr) {
                    if (issue.getStatus().equals("fixed")) {
                        hashtagAllowed = false;
                    } else {
                        hashtagAllowed = true;
                    }
                }
            } else if (isSub) {
                if (issue.getStatus().equals("fixed")) {
                    hashtagAllowed = true;
                } else {
                    hashtagAllowed = false;
                }
            }

            // The same five roles grant both replying and assigning on an open ticket.
            if (isT || isMember || isAdmin || isHr || isSub) {
                replyAllowed = true;
            } else {
                replyAllowed = false;
            }

            if (isT || isMember || isAdmin || isHr || isSub) {
                assignAllowed = true;
            } else {
                assignAllowed = false;
            }
        } else {
            // An archived ticket can never be assigned, but the same roles may still reply.
            assignAllowed = false;

            if (isT || isMember || isAdmin || isHr || isSub) {
                replyAllowed = true;
            } else {
                replyAllowed = false;
            }

            // Within the archived branch this test is always true, so only the creator may tag,
            // which matches the single ReOpen option.
            if (issue.isArchived()) {
                if (isSub) {
                    hashtagAllowed = true;
                } else {
                    hashtagAllowed = false;
                }
            } else {
                hashtagAllowed = false;
            }
        }
    }

    /**
     * Fills statusOptions and teamNames from scratch and sets the input hint. It must run after
     * messageInput is found in onCreate, and it runs again after each IssueRefreshTask.
     */
    public void buildStatusOptions() {
        statusOptions = new ArrayList<String>();
        teamNames = new ArrayList<String>();

        // Status mapping: archived gives ReOpen; "pending" gives InProcess and Fixed; "inprocess"
        // gives Fixed; any other status gives ReOpen.
        if (issue.isArchived()) {
            statusOptions.add("ReOpen");
            messageInput.setHint("#ReOpen issue if not fixed");

        } else {
            if (issue.getStatus().equals("pending")) {
                messageInput.setHint("Start typing your message");
                statusOptions.add("InProcess");
                statusOptions.add("Fixed");
            } else if (issue.getStatus().equals("inprocess")) {
                messageInput.setHint("Start typing your message");
                statusOptions.add("Fixed");
            } else {
                messageInput.setHint("Start typing your message");
                statusOptions.add("ReOpen");
            }
        }

        // With no team, teamNames stays empty and the @ suggestion list opens with no rows.
        if (helpDeskGroup != null &&
                helpDeskGroup.getTeam() != null &&
                helpDeskGroup.getTeam().size() > 0) {

            // Names are added in team order, so list position i in the @ suggestions matches
            // getTeam().get(i) in the item click handler.
            for (EmployeeSummary e : helpDeskGroup.getTeam()) {
                String name = e.getFirstName() + " " + e.getLastName();
                teamNames.add(name);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // The soft keyboard is hidden before leaving so it does not stay on screen during the
        // transition.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(),0);

        // super.onBackPressed is not called; with FLAG_ACTIVITY_CLEAR_TOP, an existing instance of
        // the target below this screen clears every activity above it, this one included.
        if(issueType.equals("notification-center")) {
            FrontEngine.feedsFragmentName = "HelpDeskFragment";

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);

        } else {
            Intent intent = new Intent(this, IssuesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

    }

    /**
     * Setup order matters: a valid session, then the ticket and helpdesk, then views, then
     * listeners, then notification cleanup and the first reply load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears FrontEngine's pending-discussions flag on every creation, before the session
        // check.
        FrontEngine.hasPendingDiscussions = false;
        // On an invalid session the whole body is skipped; isSessionValid has already started
        // Splash.
        boolean isSessionValid = isSessionValid(this);
        if (isSessionValid) {
            setContentView(R.layout.issue_detail_activity);

            appContext = this;

            // Status bar colouring needs API 21, the level that added Window.setStatusBarColor.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.setStatusBarColor(getResources().getColor(R.color.color_black));
            }

            // The ticket comes only from FrontEngine; intent extras supply the id, title and type
            // but not the ticket itself.
            issue = FrontEngine.getInstance().getIssue();
            // The helpdesk held in memory wins; the cached file is the fallback.
            if(FrontEngine.getInstance().getHelpdesk() != null) {
                helpDeskGroup = FrontEngine.getInstance().getHelpdesk();
                computePermissions();

            } else {
                // helpdesk.ser holds a JSON string that is parsed as a NoticeList of helpdesks and
                // searched by id.
                helpDeskFile = new File(this.getFilesDir(), "helpdesk.ser");
                if(helpDeskFile.exists()) {
                    NoticeList noticeList = null;
                    try {
                        // Any read error is only logged, which leaves noticeList null so the loop
                        // below adds nothing.
                        String json = (String) ObjectFiles.readObjectFromFile(helpDeskFile);
                        noticeList = new Gson().fromJson(json,NoticeList.class);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // If several items share the ticket's helpdesk id, the last match is kept
                    // because the loop does not stop early.
                    for(int i=0; noticeList != null && issue != null && i < noticeList.getItems().size(); i++) {
                        if(noticeList.getItems().get(i).getId() == issue.getHelpdeskId()) {
                            helpDeskGroup = noticeList.getItems().get(i);
                        }
                    }
                }
                // Without a helpdesk no permissions can be computed, so the screen gives up, opens
                // the helpdesk tab of MainActivity and finishes.
                if(helpDeskGroup != null) {
                    computePermissions();

                } else {
                    // MainActivity is expected to read this static name to pick the fragment it
                    // shows.
                    FrontEngine.feedsFragmentName = "HelpDeskFragment";

                    Intent intent = new Intent(this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
                    finish();
                    return;
                }
            }

            // The stock title and home icon are hidden and replaced by the custom
            // R.layout.actionbar view.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);

            View v = getLayoutInflater().inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(v);
            // The custom view's parent is the support Toolbar; zero content insets let the custom
            // bar fill its full width.
            Toolbar parent = (Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            // notificationFile must be assigned here, before the cleanup further down and before
            // the receiver can fire after onResume.
            notificationFile = new File(this.getFilesDir(), "notificationissues.ser");
            // Defaults to 0 when the extra is missing.
            issueId = getIntent().getIntExtra("issue_id", 0);
            if (getIntent().hasExtra("issue_title")) {
                issueTitle = getIntent().getStringExtra("issue_title");
            }
            if (getIntent().hasExtra("type")) {
                issueType = getIntent().getStringExtra("type");
            }
            // The cache file name carries the id, so each issue has its own reply cache.
            repliesFile = new File(this.getFilesDir(), "issueReplies_" + issueId + ".ser");

            toolbar = (RelativeLayout) findViewById(R.id.toolbar);
            titleText = (TextView) findViewById(R.id.actionbar_title);
            userImage = (ImageView) findViewById(R.id.actionbar_user_image);
            iconImage = (ImageView) findViewById(R.id.actionbar_icon);
            crossButton = (ImageButton) findViewById(R.id.actionbar_cross);

            userImage.setVisibility(View.GONE);

            // lightFont and the colours come from the current session theme; the title joins the
            // helpdesk title and the ticket's segment title with " - ".
            titleText.setTypeface(lightFont);
            titleText.setText(helpDeskGroup.getTitle() + " - " + issue.getSegmentTitle());
            titleText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

            toolbar.setBackgroundResource(R.mipmap.header);

            // The icon is looked up under the name getLastSplitPart gives for the session icon
            // URL, first in FrontEngine.mediaDirectory, then in internal storage, and otherwise
            // the bundled company icon is used.
            String iconFileName = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(),"/");
            final File iconFile = new File(FrontEngine.mediaDirectory, iconFileName);
            final File iconFileCache = new File(this.getFilesDir(), iconFileName);
            if(iconFile.exists()) {
                Picasso.with(this)
                        .load(iconFile)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(iconImage);
            } else if (iconFileCache.exists()) {
                Picasso.with(this)
                        .load(iconFileCache)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(iconImage);
            } else {
                iconImage.setImageResource(R.mipmap.nav_company_icon);
            }

            // The close button does the same as onBackPressed: hide the keyboard, then go to the
            // screen that matches issueType.
            crossButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageInput.getWindowToken(),0);

                    if(issueType.equals("notification-center")) {
                        FrontEngine.feedsFragmentName = "HelpDeskFragment";

                        Intent intent = new Intent(IssueDetailActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);

                    } else {
                        Intent intent = new Intent(IssueDetailActivity.this, IssuesActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                    }
                }
            });


            mainBackground = (RelativeLayout) findViewById(R.id.main_bg);
            footerLayout = (RelativeLayout) findViewById(R.id.discussion_detail_footer_rl);
            postButton = (TextView) findViewById(R.id.discussion_detail_post);
            messageInput = (EditText) findViewById(R.id.discussion_detail_checkboxmessage);
            spinner = (ImageView) findViewById(R.id.spinner);
            spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
            discussionList = (ListView) findViewById(R.id.discussion_detail_listview);
            suggestionList = (ListView) findViewById(R.id.auto_listview);
            noMoreText = (TextView) findViewById(R.id.no_more_records);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with the list as parent but not attached (false), so it can be added or
            // removed later; ReplyListTask removes it after each load.
            footerView = inflater.inflate(R.layout.pagination_footer, discussionList, false);
            noMoreText.setTypeface(lightFont);
            noMoreText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            barTwo = findViewById(R.id.discussion_detail_bar_2);
            barEditText = findViewById(R.id.discussion_detail_bar_edittext);
            barFour = findViewById(R.id.discussion_detail_bar_4);
            barThree = findViewById(R.id.discussion_detail_bar_3);

            // The ticket itself appears as a fixed header row built from the reply row layout,
            // above the replies.
            headerView = inflater.inflate(R.layout.discussion_detail_list_item, discussionList, false);
            TextView pName = (TextView) headerView.findViewById(R.id.discussion_detail_item_list_name);
            TextView postion = (TextView) headerView.findViewById(R.id.discussion_detail_item_list_designation);
            TextView commentMsg = (TextView) headerView.findViewById(R.id.discussion_detail_item_list_desc);
            TextView time = (TextView) headerView.findViewById(R.id.discussion_detail_item_list_time);
            ImageView pImg = (ImageView) headerView.findViewById(R.id.discussion_detail_item_list_dp);
            ImageView triangle = (ImageView) headerView.findViewById(R.id.discussion_detail_item_list_traingle);
            View listBar = headerView.findViewById(R.id.discussion_detail_item_list_footer_bar);

            pName.setTypeface(boldFont);
            postion.setTypeface(lightFont);
            commentMsg.setTypeface(lightFont);
            time.setTypeface(lightFont);

            pName.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            postion.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            commentMsg.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            time.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            listBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            // The marker triangle is red for a status containing "pending", green for one
            // containing "fixed", and the theme's secondary colour otherwise.
            Drawable triangleIcon = getResources().getDrawable(R.mipmap.triangle);
            if(issue.getStatus().contains("pending")) {
                triangleIcon.setColorFilter(getResources().getColor(R.color.color_red), PorterDuff.Mode.SRC_IN);
            } else if(issue.getStatus().contains("fixed")) {
                triangleIcon.setColorFilter(getResources().getColor(R.color.color_green), PorterDuff.Mode.SRC_IN);
            } else {
                triangleIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_IN);
            }
            triangle.setBackgroundDrawable(triangleIcon);
            headerView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

            // The header shows the ticket title as the message body, with the creator's name,
            // designation and a relative "Posted ..." time from a "yyyy-MM-dd HH:mm:ss" timestamp.
            commentMsg.setText(issue.getTitle());
            pName.setText(issue.getBy().getFirstName() + " " + issue.getBy().getLastName());
            postion.setText(issue.getBy().getDesignation());
            time.setText("Posted " + utils.getTimeAgo(issue.getCreatedAt(), "yyyy-MM-dd HH:mm:ss"));

            // An empty result from getLastSplitPart means no usable picture, so the placeholder on
            // a separator-coloured background is shown.
            String userIconUrl = utils.getLastSplitPart(issue.getBy().getPictureUrl(),"/");
            if(!userIconUrl.equals("")) {
                File cachedIconFile = new File(FrontEngine.mediaDirectory, userIconUrl);
                final File userIcon = new File(this.getFilesDir(), userIconUrl);
                if (cachedIconFile.exists()) {
                    Picasso.with(this)
                            .load(cachedIconFile)
                            .placeholder(R.mipmap.userplaceholder_transparent)
                            .error(R.mipmap.userplaceholder_transparent)
                            .into(pImg);

                } else if (userIcon.exists()) {
                    Picasso.with(this)
                            .load(userIcon)
                            .placeholder(R.mipmap.userplaceholder_transparent)
                            .error(R.mipmap.userplaceholder_transparent)
                            .into(pImg);
                } else {
                    pImg.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    pImg.setImageResource(R.mipmap.userplaceholder_transparent);
                }
            } else {
                pImg.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                pImg.setImageResource(R.mipmap.userplaceholder_transparent);
            }


            // The Post button starts in the disabled look (separator colour), and canSend is false
            // until the text watcher accepts input.
            postButton.setTypeface(boldFont);
            postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            messageInput.setTypeface(lightFont);
            canSend = false;

            // The header must be added before any adapter is set, which the reply load does later.
            discussionList.addHeaderView(headerView);

            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            messageInput.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            messageInput.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            barTwo.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            barEditText.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
            barFour.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            barThree.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            suggestionList.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

            // Every edit re-evaluates whether sending is possible and which suggestion list, if
            // any, to show.
            messageInput.addTextChangedListener(new TextWatcher() {

                public void afterTextChanged(Editable s) {
                }

                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                }

                public void onTextChanged(CharSequence s, int start,
                                          int before, int count) {

                    // Empty text always hides suggestions and disables Post, whatever the
                    // permissions.
                    if(s.length() > 0) {
                        // Users without reply permission can type, but Post stays disabled and no
                        // suggestions open.
                        if (replyAllowed) {
                            // While a post is in flight nothing here changes, so canSend stays
                            // false as set by the Post click.
                            if (!sending) {
                                // Only a # typed as the last character opens the status list; a #
                                // earlier in the text does not.
                                if (s.charAt(s.length() - 1) == '#') {
                                    if (hashtagAllowed) {
                                        // Counts # across the whole text, so typing a second #
                                        // anywhere shows the alert instead of the list. For
                                        // example, "#Fixed again #" gives counter 2.
                                        int counter = 0;
                                        for (int i = 0; i < s.length(); i++) {
                                            if (s.charAt(i) == '#') {
                                                counter++;
                                            }
                                        }

                                        // The alert is shown and the list hidden, but canSend is
                                        // still set to true below, so such text can still be
                                        // posted.
                                        if (counter > 1) {
                                            FrontEngine.getInstance().showAlertDialog(IssueDetailActivity.this, "Alert", "You can use only 1 hashtag at a time.");
                                            suggestionList.setVisibility(View.GONE);

                                        } else {
                                            // mentionType tells the item click handler to append a
                                            // status keyword.
                                            mentionType = "tags";
                                            suggestionList.setVisibility(View.VISIBLE);
                                            suggestionAdapter = new AutoCompleteAdapter(IssueDetailActivity.this, statusOptions, mentionType);
                                            suggestionList.setAdapter(suggestionAdapter);
                                        }

                                    } else {
                                        suggestionList.setVisibility(View.GONE);
                                    }

                                } else if (s.charAt(s.length() - 1) == '@') {
                                    // Same single-use rule for @: a second @ anywhere in the text
                                    // blocks the team list.
                                    if (assignAllowed) {
                                        int counter = 0;
                                        for(int i=0; i < s.length(); i++) {
                                            if(s.charAt(i) == '@') {
                                                counter++;
                                            }
                                        }

                                        if(counter > 1) {
                                            suggestionList.setVisibility(View.GONE);
                                            FrontEngine.getInstance().showAlertDialog(IssueDetailActivity.this, "Alert", "You can assign only 1 person at a time.");

                                        } else {
                                            mentionType = "team";
                                            suggestionList.setVisibility(View.VISIBLE);
                                            suggestionAdapter = new AutoCompleteAdapter(IssueDetailActivity.this, teamNames, mentionType);
                                            suggestionList.setAdapter(suggestionAdapter);
                                        }

                                    } else {
                                        suggestionList.setVisibility(View.GONE);
                                    }

                                } else {
                                    suggestionList.setVisibility(View.GONE);
                                }

                                // Any non-empty text from a permitted user who is not sending
                                // enables Post, whether or not a suggestion list opened.
                                canSend = true;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                            }
                        } else {
                            // Reply not allowed: suggestions are hidden and Post is disabled.
                            suggestionList.setVisibility(View.GONE);
                            canSend = false;
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                        }
                    } else {
                        // Empty text after an edit (such as the clear after a successful post)
                        // disables Post again.
                        suggestionList.setVisibility(View.GONE);
                        canSend = false;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    }
                }
            });

            // Tapping a suggestion appends it to the current text, right after the # or @ the user
            // just typed.
            suggestionList.setOnItemClickListener(new ListView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // oldStr already ends with the trigger character, so appending gives, for
                    // example, "#" + "Fixed" = "#Fixed".
                    String oldStr = messageInput.getText().toString();
                    String newStr = "";

                    // Team picks also record how the mention looks on screen and how it is sent;
                    // status picks record nothing extra.
                    if(mentionType.equals("team")) {
                        // The position is used as an index into getTeam(), which is valid only
                        // because teamNames was built in team order.
                        int userId = helpDeskGroup.getTeam().get(position).getUserId();
                        // A trailing space follows a name so the user can keep typing; status
                        // keywords get no space.
                        newStr = oldStr + teamNames.get(position) + " ";
                        mentionName = "@" + teamNames.get(position);
                        // Example: member "Ann Lee" with id 42 gives mentionName "@Ann Lee" and
                        // mentionTag "[~Ann Lee:42]".
                        mentionTag = "[~" + teamNames.get(position) + ":" + userId + "]";

                    } else {
                        // With mentionType "tags" the position indexes statusOptions.
                        newStr = oldStr + statusOptions.get(position);
                    }

                    // setText fires the text watcher again; the new last character is not # or @,
                    // so the suggestion list closes.
                    messageInput.setText(newStr);
                    // Moves the cursor to the end so typing continues after the appended word.
                    messageInput.setSelection(messageInput.getText().length());
                }

            });

            // Builds the reply payload and starts ReplyPostTask, but only when canSend is true and
            // the text is not empty.
            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Rapid double taps send once, because canSend is set to false right before
                    // the task starts.
                    if(canSend) {
                        String messageString = messageInput.getText().toString();
                        String msgStr = "";

                        if (!messageString.equals("")) {
                            // Replaces the readable mention with the tagged form, so "@Ann Lee
                            // please check" is sent as "[~Ann Lee:42] please check". When no
                            // person was picked, both strings are empty and the text is unchanged.
                            msgStr = messageString.replace(mentionName, mentionTag);

                            // The payload carries the numeric issue id and the reply text; a
                            // JSONException is only logged and the payload is sent as built so
                            // far.
                            JSONObject postReplyData = new JSONObject();
                            try {
                                postReplyData.put("helpdesk_issue_id", issueId);
                                postReplyData.put("text", msgStr);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // Shows the sending state; ReplyPostTask's onPostExecute either resets
                            // the label or triggers a reload.
                            canSend = false;
                            postButton.setText("Sending");
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                            // The path is relative; FrontEngine.postRequest receives it together
                            // with the JSON body.
                            new IssueDetailActivity.ReplyPostTask().execute("helpdesk/issue/reply", postReplyData.toString());
                        }
                    }
                }
            });

            // Removes this issue's entry from the pending notification list and cancels its system
            // notification, so opening the issue counts as reading it.
            if (notificationFile.exists()) {
                try {
                    // The file holds a JSON string that is parsed into a list of string maps
                    // through a TypeToken.
                    String json = (String) ObjectFiles.readObjectFromFile(notificationFile);
                    Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                    notificationIssues = new Gson().fromJson(json,type);
                } catch (NotSerializableException e) {
                    e.printStackTrace();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The file is deleted and then written again below without the removed entry.
                notificationFile.delete();

                // Only the first entry whose "id" equals this issueId as text is removed, and its
                // "nid" is parsed as the notification id to cancel.
                if (notificationIssues.size() > 0) {
                    int size = notificationIssues.size();

                    for (int i = 0; i < size; i++) {
                        if (notificationIssues.get(i).get("id").equals(String.valueOf(issueId))) {
                            int nId = Integer.valueOf(notificationIssues.get(i).get("nid"));
                            FrontEngine.cancelNotification(this, nId);
                            notificationIssues.remove(i);
                            break;
                        }
                    }
                }

                // Writes the remaining entries back as JSON, even when the list is now empty.
                try {
                    ObjectFiles.writeStringToFile(new Gson().toJson(notificationIssues), notificationFile);
                } catch (NotSerializableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Options need messageInput for the hint, so this runs after the views are bound.
            buildStatusOptions();
            // refreshPending true with loadingReplies false makes the first load show the spinner.
            refreshPending = true;
            // pagination=0 asks for the first page of replies for this issue.
            String replyUrl = FrontEngine.apiBaseUrl + "helpdesk/issue/reply-list?pagination=0&helpdesk_issue_id=" + issueId;
            loadingReplies = false;
            // THREAD_POOL_EXECUTOR lets this load run alongside other tasks instead of queuing on
            // the serial default executor.
            new IssueDetailActivity.ReplyListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, replyUrl);
        }
    }

    /**
     * Posts one reply. doInBackground turns the response into one of "success", "errorConnection"
     * or "error", and onPostExecute either reloads replies and the issue or re-enables Post and
     * shows an alert.
     */
    private class ReplyPostTask extends AsyncTask {
        /**
         * FrontEngine.postRequest returns a map with "status", "code" and "data".
         */
        HashMap<String, String> returnValue;
        String postStatus = "";
        String postResponse = "";
        String postError = "";
        String postData = "";
        JSONObject jObj;
        JSONObject errorsObj;
        JSONArray messagesObj;

        @Override
        protected String doInBackground(Object[] urls) {
            // The headers are given as name, value pairs: Content-Type, then Authorization with
            // FrontEngine's token.
            String[] reqHeaders = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            // urls[0] is the endpoint path and urls[1] the JSON body, as passed by the Post click
            // handler.
            returnValue = FrontEngine.getInstance().postRequest((String) urls[0], (String) urls[1], reqHeaders,appContext);

            postStatus = returnValue.get("status");
            postResponse = returnValue.get("code");
            postData = returnValue.get("data");

            try {
                // A success status still needs a JSON body. A body without "errors" must hold
                // response.messages, or a JSONException turns the result into "error".
                if (postStatus.equals("success")) {
                    jObj = new JSONObject(postData);
                    if (!jObj.has("errors")) {
                        errorsObj = jObj.getJSONObject("response");
                        messagesObj = errorsObj.getJSONArray("messages");
                        postError = "success";
                    } else {
                        // A body with an "errors" object is a server-side rejection; its messages
                        // array is kept but the result is still "error".
                        errorsObj = jObj.getJSONObject("errors");
                        messagesObj = errorsObj.getJSONArray("messages");
                        postError = "error";
                    }
                } else if (postStatus.equals("errorConnection")) {
                    // Connection failures keep their own value so onPostExecute can tell them
                    // apart.
                    postError = "errorConnection";
                } else if (postStatus.equals("error")) {
                    postError = "error";
                } else {
                    postError = "error";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                postError = "error";
            }

            // Returned as the task result and compared by string in onPostExecute.
            return postError;
        }

        /**
         * Runs on the UI thread, so it may change views and start the follow-up tasks.
         */
        @Override
        protected void onPostExecute(Object error) {
            // Cleared first so the text watcher reacts to the setText("") below.
            sending = false;

            // On success the input is cleared, Post goes back to its idle look, and replies and
            // the ticket are both fetched again.
            if (error.equals("success")) {
                // Clearing the text fires the text watcher's empty branch, which sets canSend to
                // false and hides suggestions.
                messageInput.setText("");
                refreshPending = true;
                postButton.setText("Post");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());

                // loadingReplies true makes this reload quiet: onPreExecute and onPostExecute skip
                // the spinner.
                loadingReplies = true;
                String url = FrontEngine.apiBaseUrl + "helpdesk/issue/reply-list?pagination=0&helpdesk_issue_id=" + issueId;
                // Same first-page URL as in onCreate, so the list is rebuilt with the new reply
                // included.
                new IssueDetailActivity.ReplyListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

                String issueUrl = FrontEngine.apiBaseUrl + "helpdesk/issue/view?id=" + issueId;
                // Refreshes the ticket itself, since a posted #status can change its state, which
                // in turn changes options and permissions.
                new IssueDetailActivity.IssueRefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issueUrl);

            } else if (error.equals("errorConnection")) {
                // A connection failure keeps the typed text and turns Post back on so the user can
                // retry.
                FrontEngine.getInstance().showAlertDialog(IssueDetailActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                canSend = true;
                postButton.setText("Post");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

            } else if (error.equals("error")) {
                // Server-side rejections show the same network-connection alert text as connection
                // failures, not the server's messages.
                FrontEngine.getInstance().showAlertDialog(IssueDetailActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                canSend = true;
                postButton.setText("Post");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

            } else {
                canSend = true;
                postButton.setText("Post");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                try {
                    FrontEngine.getInstance().showAlertDialog(IssueDetailActivity.this, "Alert", messagesObj.get(0).toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // The base AsyncTask.onPostExecute does nothing, so calling it last does not affect
            // the UI changes above.
            super.onPostExecute(error);
        }

        /**
         * Runs on the UI thread before doInBackground, so sending is already true by the time the
         * text watcher could see a post in progress.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Blocks text-watcher changes to canSend until onPostExecute clears it.
            sending = true;
        }
    }


    /**
     * Loads the reply list from the server and falls back to the per-issue cache on a connection
     * error; it yields "success", "errorNoData", "error", or an empty string when the JSON cannot
     * be parsed.
     */
    private class ReplyListTask extends AsyncTask {
        JSONObject jObj;
        String fetchStatus = "";
        String getResponse = "";
        /**
         * Replies are parsed into a HolidayList, both from the server array and from the cached
         * JSON.
         */
        HolidayList returnList;
        JSONArray dataList;
        JSONObject errorObj;
        JSONArray messagesObj;

        @Override
        protected String doInBackground(Object[] urls) {
            String[] reqHeaders = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            // getText returns the body, or the literal "errorConnection" when the request could
            // not be made.
            getResponse = FrontEngine.getInstance().getText((String) urls[0], reqHeaders, appContext);

            // Offline, any existing cache file counts as "success" even if reading it failed, so
            // returnList may still be null here.
            if (getResponse.equals("errorConnection")) {
                if (repliesFile.exists()) {
                    try {
                        String json = (String) ObjectFiles.readObjectFromFile(repliesFile);
                        returnList = new Gson().fromJson(json,HolidayList.class);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // "success" here means cached data, not fresh data.
                    fetchStatus = "success";
                } else {
                    // No cache and no connection is reported the same way as an empty reply list.
                    fetchStatus = "errorNoData";
                }
            } else {
                try {
                    jObj = new JSONObject(getResponse);
                    // A top-level "error" object carries the messages array shown to the user in
                    // onPostExecute.
                    if (jObj.has("error")) {
                        errorObj = jObj.getJSONObject("error");
                        messagesObj = errorObj.getJSONArray("messages");
                        fetchStatus = "error";
                    } else {
                        // A missing "data" array throws JSONException, which leaves fetchStatus
                        // empty.
                        dataList = jObj.getJSONArray("data");
                        // Only a non-empty list replaces the cache; an empty response leaves the
                        // old cache file untouched.
                        if (dataList.length() > 0) {
                            returnList = new HolidayList(dataList);

                            // The old file is deleted before writing, so a failed write leaves no
                            // cache instead of the previous list.
                            if (repliesFile.exists()) {
                                repliesFile.delete();
                            }
                            try {
                                ObjectFiles.writeStringToFile(new Gson().toJson(returnList), repliesFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Returned when the server list was non-empty, whether or not the
                            // cache write worked.
                            fetchStatus = "success";
                        } else {
                            // Zero replies: onPostExecute shows only the header row.
                            fetchStatus = "errorNoData";
                        }
                    }
                } catch (JSONException e) {
                    // Parse failures are only logged, so fetchStatus stays "" and onPostExecute
                    // matches no result branch.
                    e.printStackTrace();
                }
            }

            // The value is passed to onPostExecute as its argument.
            return fetchStatus;
        }

        /**
         * Every result first settles the loading indicator and removes the pagination footer, then
         * updates the list according to the result.
         */
        @Override
        protected void onPostExecute(Object error) {
            super.onPostExecute(error);

            // Pairs with onPreExecute: the spinner that call started is stopped here, and
            // refreshPending is cleared so later quiet loads skip it.
            if(refreshPending && !loadingReplies) {
                hideLoading();
                refreshPending = false;
            }

            // Removing a footer that is not attached is harmless, so this runs on every result.
            discussionList.removeFooterView(footerView);

            // On success a new adapter replaces the old one and the list scrolls toward the newest
            // reply.
            if (error.equals("success")) {
                if (!rotateAnimation.hasEnded()) {
                    spinner.clearAnimation();
                    spinner.setVisibility(View.INVISIBLE);
                }

                noMoreText.setVisibility(View.GONE);
                discussionList.setVisibility(View.VISIBLE);

                // returnList must be non-null here; the offline path may return "success" with a
                // null list when the cache could not be read.
                replyAdapter = new DiscussionDetailAdapter(IssueDetailActivity.this, returnList.getItems());
                replyAdapter.notifyDataSetChanged();
                discussionList.setAdapter(replyAdapter);
                // Positions passed to setSelection count the header row as position 0.
                int last = returnList.getItems().size() - 1;
                discussionList.setSelection(last);

                // Tapping a reply does nothing; the empty listener replaces any earlier one.
                discussionList.setOnItemClickListener(new ListView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    }
                });

            } else if (error.equals("errorConnection")) {
                // Each failure result clears the spinner, shows the list and removes the adapter,
                // so only the ticket header stays visible.
                if (!rotateAnimation.hasEnded()) {
                    spinner.clearAnimation();
                    spinner.setVisibility(View.INVISIBLE);
                }
                noMoreText.setVisibility(View.GONE);
                discussionList.setVisibility(View.VISIBLE);
                // A null adapter drops previously shown replies; the header row stays because it
                // was added as a header view.
                discussionList.setAdapter(null);

            } else if (error.equals("errorNoData")) {
                if (!rotateAnimation.hasEnded()) {
                    spinner.clearAnimation();
                    spinner.setVisibility(View.INVISIBLE);
                }
                noMoreText.setVisibility(View.GONE);
                discussionList.setVisibility(View.VISIBLE);
                discussionList.setAdapter(null);

            } else if (error.equals("error")) {
                if (!rotateAnimation.hasEnded()) {
                    spinner.clearAnimation();
                    spinner.setVisibility(View.INVISIBLE);
                }
                noMoreText.setVisibility(View.GONE);
                discussionList.setVisibility(View.VISIBLE);
                discussionList.setAdapter(null);

                try {
                    // Shows the first server message; messagesObj was filled in doInBackground
                    // when the "error" key was present.
                    FrontEngine.getInstance().showAlertDialog(IssueDetailActivity.this, "Alert", messagesObj.get(0).toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Runs on the UI thread before the request starts.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Same condition as in onPostExecute, so the spinner is started and stopped by the
            // same load.
            if(refreshPending && !loadingReplies) {
                showLoading();
            }
        }
    }

    /**
     * Fetches the current ticket, stores it in FrontEngine and updates the cached active and
     * archived issue lists for its helpdesk and segment, then rebuilds status options and
     * permissions on the UI thread.
     */
    private class IssueRefreshTask extends AsyncTask {
        JSONObject jObj;
        String fetchStatus = "";
        String getResponse = "";
        JSONObject errorObj;
        JSONArray messagesObj;
        Ticket issueObj;
        /**
         * Both lists use the ArchivedAttendanceStats type, whose items are tickets compared by id.
         */
        ArchivedAttendanceStats archivedIssues;
        ArchivedAttendanceStats activeIssues;

        @Override
        protected String doInBackground(Object[] urls) {
            String[] reqHeaders = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            // The result is parsed as JSON directly; an "errorConnection" string fails to parse
            // and ends in the JSONException handler.
            getResponse = FrontEngine.getInstance().getText((String) urls[0], reqHeaders, appContext);

                try {
                    jObj = new JSONObject(getResponse);
                    // A server error leaves FrontEngine's ticket unchanged, so onPostExecute
                    // rebuilds from the previous ticket.
                    if (jObj.has("error")) {
                        errorObj = jObj.getJSONObject("error");
                        messagesObj = errorObj.getJSONArray("messages");
                        fetchStatus = "error";
                    } else {
                        // The fresh ticket comes from the whole response object.
                        issueObj = new Ticket(jObj);

                        // The file choice uses the archived state of the ticket shown before this
                        // refresh, not of the fresh one; the archived file is named only in the
                        // archived case.
                        if(issue.isArchived()) {
                            archivedIssuesFile = new File(IssueDetailActivity.this.getFilesDir(), "issues_archived_" + issueObj.getHelpdeskId() + "_" + issueObj.getHelpdeskSegmentId()+ ".ser");
                            activeIssuesFile = new File(IssueDetailActivity.this.getFilesDir(), "issues_active_" + issueObj.getHelpdeskId() + "_" + issueObj.getHelpdeskSegmentId() + ".ser");
                        } else {
                            activeIssuesFile = new File(IssueDetailActivity.this.getFilesDir(), "issues_active_" + issueObj.getHelpdeskId() + "_" + issueObj.getHelpdeskSegmentId() + ".ser");
                        }

                        // Stored in FrontEngine before the cache work so onPostExecute can read it
                        // back on the UI thread.
                        FrontEngine.getInstance().setIssue(issueObj);

                        // Reads the active list, falls back to an empty list if reading fails, and
                        // deletes the file before writing it again below.
                        if(activeIssuesFile.exists()) {
                            try {
                                String json = (String) ObjectFiles.readObjectFromFile(activeIssuesFile);
                                activeIssues = new Gson().fromJson(json,ArchivedAttendanceStats.class);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // A failed read leaves the field null, and an empty list keeps the
                            // update below working.
                            if (activeIssues == null)
                                activeIssues = new ArchivedAttendanceStats(new JSONArray());
                            // Deleted before the rewrite; if the write later fails, the cache file
                            // is gone.
                            activeIssuesFile.delete();

                        } else {
                            activeIssues = new ArchivedAttendanceStats(new JSONArray());
                        }

                        // The archived list is loaded only when the ticket was archived, since
                        // only then is it changed.
                        if(issue.isArchived()) {
                            if (archivedIssuesFile.exists()) {
                                try {
                                    String json = (String) ObjectFiles.readObjectFromFile(archivedIssuesFile);
                                    archivedIssues = new Gson().fromJson(json,ArchivedAttendanceStats.class);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (archivedIssues == null)
                                    archivedIssues = new ArchivedAttendanceStats(new JSONArray());
                                archivedIssuesFile.delete();

                            } else {
                                archivedIssues = new ArchivedAttendanceStats(new JSONArray());
                            }
                        }

                        // For a ticket that was archived, its entries are removed from the
                        // archived list and the fresh ticket goes first in the active list. For
                        // example, archived [7, 9] and ticket 9 give archived [7] and active [9,
                        // ...].
                        if(issue.isArchived()) {
                            // Removing inside an ascending index loop moves the next item into
                            // index i, and the loop then goes on to i + 1.
                            for(int i=0; i < archivedIssues.getItems().size(); i++) {
                                if(archivedIssues.getItems().get(i).getId() == issueObj.getId()) {
                                    archivedIssues.getItems().remove(i);
                                }
                            }

                            // Inserted at index 0 whether or not the active list already holds
                            // this id.
                            activeIssues.getItems().add(0, issueObj);

                            try {
                                ObjectFiles.writeStringToFile(new Gson().toJson(activeIssues), activeIssuesFile);
                                ObjectFiles.writeStringToFile(new Gson().toJson(archivedIssues), archivedIssuesFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                        } else {
                            // For an active ticket, every entry with the same id is replaced in
                            // place, so list order does not change and a ticket not in the list is
                            // not added.
                            for(int i=0; i < activeIssues.getItems().size(); i++) {
                                if(activeIssues.getItems().get(i).getId() == issueObj.getId()) {
                                    // set keeps the list size, so this loop visits every index
                                    // exactly once.
                                    activeIssues.getItems().set(i, issueObj);
                                }
                            }

                            try {
                                ObjectFiles.writeStringToFile(new Gson().toJson(activeIssues), activeIssuesFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        // This assignment runs on the background thread; onPostExecute assigns
                        // issue again from FrontEngine on the UI thread.
                        issue = issueObj;
                        fetchStatus = "success";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            // The result is not read by onPostExecute.
            return fetchStatus;
        }

        /**
         * Runs whatever the result; it reloads the ticket from FrontEngine and rebuilds the
         * options before the permissions that depend on them.
         */
        @Override
        protected void onPostExecute(Object error) {
            super.onPostExecute(error);
            // Reset and reload so that the field holds FrontEngine's ticket whatever the
            // background thread assigned.
            issue = null;

            // After a failed fetch FrontEngine still holds the ticket from before the refresh.
            issue = FrontEngine.getInstance().getIssue();

            // Rebuilt so the # list and input hint match the new status, for example Fixed
            // replaced by ReOpen after a ticket is marked fixed.
            buildStatusOptions();
            computePermissions();
        }

    }

    /**
     * Handles in-app push broadcasts. A REQUEST_CODE_1105 message for this same issue clears its
     * notification entry and quietly reloads replies; one for another issue is shown as an alert.
     */
    private final BroadcastReceiver messageReceiver4 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // Both values default to 0, and a broadcast is handled only when both are
                // non-zero.
                int messageInt = intent.getExtras().getInt("message_int", 0);
                int messageViewInt = intent.getExtras().getInt("message_view_int", 0);
                if (messageInt != 0 && messageViewInt != 0) {
                    String message = intent.getExtras().getString("message", "");
                    // Other request codes are ignored by this screen.
                    if (messageInt == AppConstants.REQUEST_CODE_1105) {
                        // message_view_int carries the issue id that the push refers to.
                        if(issueId == messageViewInt) {
                            if (notificationFile.exists()) {
                                try {
                                    String json = (String) ObjectFiles.readObjectFromFile(notificationFile);
                                    Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                                    notificationIssues = new Gson().fromJson(json,type);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Same read, delete, remove and rewrite cycle as in onCreate, so
                                // the push for the open issue does not stay listed as pending.
                                notificationFile.delete();

                                if (notificationIssues.size() > 0) {
                                    int size = notificationIssues.size();

                                    for (int i = 0; i < size; i++) {
                                        if (notificationIssues.get(i).get("id").equals(String.valueOf(issueId))) {
                                            int nId = Integer.valueOf(notificationIssues.get(i).get("nid"));
                                            // The entry is removed from the stored list even when
                                            // the system notification is not cancelled.
                                            if (shouldClearNotification)
                                                FrontEngine.cancelNotification(IssueDetailActivity.this, nId);
                                            notificationIssues.remove(i);
                                            break;
                                        }
                                    }
                                }

                                try {
                                    ObjectFiles.writeStringToFile(new Gson().toJson(notificationIssues), notificationFile);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // refreshPending false with loadingReplies true makes this reload
                            // quiet: no spinner and no "Loading.." text.
                            refreshPending = false;
                            // Starts the first-page reply load so the new reply appears without
                            // user action.
                            loadingReplies = true;
                            String url = FrontEngine.apiBaseUrl + "helpdesk/issue/reply-list?pagination=0&helpdesk_issue_id=" + issueId;
                            new IssueDetailActivity.ReplyListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

                        } else {
                            // A push about another issue is shown as an alert with an empty title.
                            FrontEngine.getInstance().showAlertDialog(context, "", message);
                        }
                    }
                }
            }
        }
    };

    /**
     * The receiver is normally already unregistered in onPause; unregistering again throws
     * IllegalArgumentException, which the empty catch swallows.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Any exception from the repeat unregister is ignored so shutdown goes on.
        try {
            unregisterReceiver(messageReceiver4);
        } catch (Exception e) {

        }
    }

    /**
     * Registers the receiver on each resume, pairing with the unregister in onPause, so broadcasts
     * are handled only while the screen is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Reset on every resume so a matching push cancels its system notification.
        shouldClearNotification = true;
        // Only broadcasts with action "com.app.inboxhr.DISPLAY_MESSAGE" reach the receiver.
        registerReceiver(messageReceiver4, new IntentFilter(
                "com.app.inboxhr.DISPLAY_MESSAGE"));

        // Reports a screen view named "Issue Detail" to Google Analytics through FrontEngine's
        // shared tracker on every resume.
        com.google.android.gms.analytics.Tracker mTracker = FrontEngine.getInstance().getDefaultTracker();
        mTracker.setScreenName("Issue Detail");
        mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Unregisters without a try block; this is safe because onResume always registers before
     * onPause runs.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Once paused, push broadcasts for this issue are no longer handled here until the next
        // resume.
        unregisterReceiver(messageReceiver4);
    }

    /**
     * onStop runs after onPause, so the receiver is already unregistered by this point.
     */
    @Override
    public void onStop() {
        super.onStop();

        shouldClearNotification = true;
    }
}
