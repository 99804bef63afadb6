package com.app.inboxhr;

import app.serial.ObjectFiles;
import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.app.inboxhr.reflect.TypeToken;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Helpdesk;
import com.app.inboxhr.model.NoticeList;
import com.app.inboxhr.model.PagedExpenseList;
import com.app.inboxhr.model.Notification;
import com.app.inboxhr.model.NotificationCount;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.Request;
import com.app.inboxhr.model.Ticket;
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
 * lightFont, rotateAnimation, appContext, pendingText, prefsEditor and utils are used here but not
 * declared in this class. Because the activity is its own OnClickListener, one onClick serves the
 * toolbar buttons and the menu items, and it tells them apart by comparing the clicked view's
 * reference.
 */
public class MainActivity extends NotificationActivity implements View.OnClickListener {


    /**
     * Cache of the notification list, stored as a Gson JSON string through ObjectFiles.
     * NotificationListTask rewrites it after a page loads and reads it when there is no
     * connection, and showNotifications reads it to restore the paging fields.
     */
    File serverNotificationFile;

    private SwipeRefreshLayout swipeContainer;
    TextView emptyText;
    TextView alertCountText;
    Profile user;

    protected BackPressListener backListener;
    /**
     * Holds a JSON array of maps whose "nid" values are parsed as integers and passed to
     * FrontEngine.cancelNotification in onResume. The file is then rewritten as an empty array.
     */
    private File postsFile;
    /**
     * Besides feeding the knowledge base badge, the existence of this file decides whether
     * refreshMenu rebuilds the menu.
     */
    private File kbFile;
    private File observationsFile;
    private File ideasFile;

    /**
     * This file and the discussions, issues, knowledge base, observations and ideas files hold
     * JSON arrays of string maps. Only the size of each list is used here, to set the menu badges
     * in setupSlidingMenu and in notificationReceiver.
     */
    private File requestsFile;
    private File discussionsFile;
    private File issuesFile;
    /**
     * Kept as a Context for utils.isNetworkConnected calls made inside the AsyncTask classes.
     */
    private MainActivity self;

    TextView titleText;
    ImageButton mapButton;
    ImageButton menuButton;
    ImageButton crossButton;
    ImageView companyIcon;
    ImageView userImage;
    ImageView spinner;
    View userImageView;

    /**
     * dispatchTouchEvent hands every touch to this object, so setupSlidingMenu must have built it
     * during onCreate before input arrives.
     */
    private com.sliding.menu.SlidingMenu slidingMenu;
    private com.sliding.menu.SlidingMenuItem companyMenuItem;
    private com.sliding.menu.SlidingMenuItem newsfeedMenuItem;
    private com.sliding.menu.SlidingMenuItem documentsMenuItem;
    private com.sliding.menu.SlidingMenuItem teamDirectoryMenuItem;
    private com.sliding.menu.SlidingMenuItem attendanceMenuItem;
    private com.sliding.menu.SlidingMenuItem feedbackMenuItem;

    private com.sliding.menu.SlidingMenuItem logoutMenuItem;
    private com.sliding.menu.SlidingMenuItem requestsMenuItem;
    private com.sliding.menu.SlidingMenuItem liveChatMenuItem;
    private com.sliding.menu.SlidingMenuItem helpDeskMenuItem;
    private com.sliding.menu.SlidingMenuItem observationsMenuItem;
    private com.sliding.menu.SlidingMenuItem ideasMenuItem;

    FragmentManager fragmentManager;
    RelativeLayout notificationPanel;
    /**
     * Set through setCompanyListener and called without a null check whenever the menu opens while
     * feedsFragmentName is "CompanyFragment", so CompanyFragment must register it before the menu
     * is used.
     */
    com.sliding.menu.CompanyMenuListener companyListener;

    /**
     * These lists hold the last values parsed from the cache files; a failed read leaves the
     * previous list in place, and the badges are then set from that older list.
     */
    ArrayList<HashMap<String,String>> discussions;
    ArrayList<HashMap<String,String>> issues;
    ArrayList<HashMap<String,String>> kbItems;
    ArrayList<HashMap<String,String>> observations;
    ArrayList<HashMap<String,String>> ideas;

    ArrayList<HashMap<String,String>> requests;
    ArrayList<HashMap<String,String>> posts;

    private com.sliding.menu.SlidingMenuItem knowledgeBaseMenuItem;

    String[] placeholders = new String[] {"",""};
    /**
     * Set in onPause and consumed by onResume, which resets it to false after handling
     * hasUnreadKnowledge.
     */
    boolean paused = false;
    /**
     * True while the notifications panel is shown. The map button sets it, and the cross button
     * and a tap on a list item clear it; it guards showNotifications and hideNotifications against
     * running twice.
     */
    boolean menuOpen = false;
    /**
     * Page numbers copied from the "pagination" object of the last response; -1 marks an unknown
     * page, and nextPage != -1 is what allows scrolling to request more.
     */
    int prevPage = -1;
    int currentPage = -1;
    int nextPage = -1;
    /**
     * Page number put into the next list request URL. onNotificationsFinished advances it to
     * nextPage after a successful load.
     */
    int pageToLoad = 1;
    /**
     * Value sent as the pagination query parameter; the shown code keeps it at 1.
     */
    int pagination = 1;
    /**
     * Row index reselected after an appended page rebuilds the adapter, so the list does not jump
     * back to the top.
     */
    int scrollPosition = 0;
    /**
     * Armed by a successful load that reports a next page and disarmed by onScroll right after it
     * fires the request. onPreExecute also reads it to skip the full-screen loading view during an
     * append.
     */
    boolean loadingMore = false;
    /**
     * Tells fetchNotifications to merge the new page into the cached list instead of replacing it.
     * It is cleared at the end of onNotificationsFinished.
     */
    boolean appendingItems = false;
    View footerView = null;
    ListView listView;
    boolean refreshing = false;
    /**
     * One-shot flag: fetchNotifications clears it and goes to the network even if offlineMode is
     * also set.
     */
    boolean forceRefresh = false;
    /**
     * One-shot flag: when forceRefresh is not set, fetchNotifications clears it and reads the
     * cached list instead of calling the server.
     */
    boolean offlineMode = false;
    com.app.inboxhr.adapter.NotificationListAdapter notificationAdapter;
    /**
     * getNotificationCount reassigns countFile and, when the read succeeds, countInfo. onResume
     * passes countInfo to FrontEngine, so the read must happen first.
     */
    File countFile;
    NotificationCount countInfo;
    /**
     * Chooses which session color the requests item uses for its text and whether that item gets a
     * click listener.
     */
    private boolean useDefaultColor = true;
    /**
     * Limits the repeat permission request in onRequestPermissionsResult to one, so a second
     * denial does not prompt again.
     */
    private boolean permissionsRetried = false;

    /**
     * Active between onResume, which registers it for "com.app.inboxhr.DISPLAY_MESSAGE", and
     * onPause, which unregisters it.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {
                // The intent must carry extras; a missing "message_int" reads as 0.
                int viewInt = intent.getExtras().getInt("message_int",0);
                // For the listed codes, the requests, discussions and issues caches are re-read
                // and their badges refreshed; any other code goes straight to the statistics
                // request below.
                if (viewInt == AppConstants.REQUEST_CODE_1101 ||
                        viewInt == AppConstants.REQUEST_CODE_1109 ||
                        viewInt == AppConstants.REQUEST_CODE_1302 ||
                        viewInt == AppConstants.REQUEST_CODE_1301 ||
                        viewInt == AppConstants.REQUEST_CODE_1110 ||
                        viewInt == AppConstants.REQUEST_CODE_1105 ||
                        viewInt == AppConstants.REQUEST_CODE_1108 ||
                        viewInt == AppConstants.REQUEST_CODE_1106 ||
                        viewInt == AppConstants.REQUEST_CODE_1107 ||
                        viewInt == AppConstants.REQUEST_CODE_1102 ||
                        viewInt == AppConstants.REQUEST_CODE_1103 ||
                        viewInt == AppConstants.REQUEST_CODE_1104 ||
                        viewInt == AppConstants.REQUEST_CODE_1002 ||
                        viewInt == AppConstants.REQUEST_CODE_1001) {

                    if (requestsFile.exists()) {

                        try {
                            // The file holds a String written by ObjectFiles, which Gson turns
                            // into a list of string maps; read errors are only logged.
                            String jsonString = (String) ObjectFiles.readObjectFromFile(requestsFile);
                            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();
                            Gson gson = new Gson();
                            requests = (ArrayList) gson.fromJson(jsonString, type);
                        } catch (NotSerializableException ex) {
                            ex.printStackTrace();
                        } catch (ClassNotFoundException ex) {
                            ex.printStackTrace();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        // Badge rule: a size above 9 shows "+9", otherwise the size itself, e.g.
                        // 12 entries show "+9" and 4 show "4". An empty or missing list leaves the
                        // badge text as it was.
                        if (requests != null && requests.size() > 0) {
                            if (requests.size() > 9) {
                                requestsMenuItem.setNotificationCount("+9");
                            } else {
                                requestsMenuItem.setNotificationCount(String.valueOf(requests.size()));
                            }
                        }
                    }

                    if (discussionsFile.exists()) {

                        try {
                            String jsonString = (String) ObjectFiles.readObjectFromFile(discussionsFile);
                            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();
                            Gson gson = new Gson();
                            discussions = (ArrayList) gson.fromJson(jsonString, type);
                        } catch (NotSerializableException ex) {
                            ex.printStackTrace();
                        } catch (ClassNotFoundException ex) {
                            ex.printStackTrace();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        if (discussions != null && discussions.size() > 0) {
                            if (discussions.size() > 9) {
                                liveChatMenuItem.setNotificationCount("+9");
                            } else {
                                liveChatMenuItem.setNotificationCount(String.valueOf(discussions.size()));
                            }
                        }
                    }

                    if (issuesFile.exists()) {

                        try {
                            String jsonString = (String) ObjectFiles.readObjectFromFile(issuesFile);
                            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();
                            Gson gson = new Gson();
                            issues = (ArrayList) gson.fromJson(jsonString, type);
                        } catch (NotSerializableException ex) {
                            ex.printStackTrace();
                        } catch (ClassNotFoundException ex) {
                            ex.printStackTrace();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        if (issues != null && issues.size() > 0) {
                            if (issues.size() > 9) {
                                helpDeskMenuItem.setNotificationCount("+9");
                            } else {
                                helpDeskMenuItem.setNotificationCount(String.valueOf(issues.size()));
                            }
                        }
                    }
                }

                // Runs for every non-null intent; NotificationStatisticsTask rewrites
                // notificationscount.ser and then refreshes the toolbar count.
                String url = FrontEngine.apiBaseUrl + "notifications/statistics?user_id=" + user.getUserId();
                new NotificationStatisticsTask().execute(url);
            }

            // These three reloads sit outside the code check and the null check, so they run on
            // every broadcast.
            if (kbFile.exists()) {

                try {
                    String jsonString = (String) ObjectFiles.readObjectFromFile(kbFile);
                    Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                    Gson gson = new Gson();
                    kbItems = (ArrayList) gson.fromJson(jsonString, type);
                } catch (NotSerializableException ex) {
                    ex.printStackTrace();
                } catch (ClassNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                if (kbItems != null && kbItems.size() > 0) {
                    if (kbItems.size() > 9) {
                        knowledgeBaseMenuItem.setNotificationCount("+9");
                    } else {
                        knowledgeBaseMenuItem.setNotificationCount(String.valueOf(kbItems.size()));
                    }
                }
            }

            if (observationsFile.exists()) {

                try {
                    String jsonString = (String) ObjectFiles.readObjectFromFile(observationsFile);
                    Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                    Gson gson = new Gson();
                    observations = (ArrayList) gson.fromJson(jsonString, type);
                } catch (NotSerializableException ex) {
                    ex.printStackTrace();
                } catch (ClassNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                if (observations != null && observations.size() > 0) {
                    if (observations.size() > 9) {
                        observationsMenuItem.setNotificationCount("+9");
                    } else {
                        observationsMenuItem.setNotificationCount(String.valueOf(observations.size()));
                    }

                }
            }

            if (ideasFile.exists()) {

                try {
                    String jsonString = (String) ObjectFiles.readObjectFromFile(ideasFile);
                    Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                    Gson gson = new Gson();
                    ideas = (ArrayList) gson.fromJson(jsonString, type);
                } catch (NotSerializableException ex) {
                    ex.printStackTrace();
                } catch (ClassNotFoundException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                if (ideas != null && ideas.size() > 0) {
                    if (ideas.size() > 9) {
                        ideasMenuItem.setNotificationCount("+9");
                    } else {
                        ideasMenuItem.setNotificationCount(String.valueOf(ideas.size()));
                    }
                }
            }
        }
    };

    private String companyLabel = "Company";
    private String newsfeedLabel = "Newsfeed";
    private String documentsLabel = "Documents";
    private String teamDirectoryLabel = "Team Directory";
    private String attendanceLabel = "Attendance";
    private String requestsLabel = "Requests";
    private String liveChatLabel = "Live Chat";
    private String helpDeskLabel = "Helpdesk";
    private String observationsLabel = "Observations";
    private String ideasLabel = "Ideas";
    private String knowledgeBaseLabel = "Knowledge Base";
    private String feedbackLabel = "Feedback";
    private String logoutLabel = "Logout";

    /**
     * Builds the menu from scratch on each call: it creates a new SlidingMenu from the session
     * colors, attaches it to the activity and creates every item, with badges taken from the
     * cached list files. It reads user and the File fields, so onCreate assigns them before
     * calling it; refreshMenu calls it again later.
     */
    private void setupSlidingMenu() {


        // Header data for the menu. The image entry is the value utils.getLastSplitPart returns
        // for the picture URL split on "/".
        HashMap<String,String> userData = new HashMap<>();
        userData.put("name", user.getFirstName() + " " + user.getLastName());
        userData.put("designation", user.getDesignation());
        userData.put("image", utils.getLastSplitPart(user.getPictureUrl(),"/"));

        slidingMenu = new com.sliding.menu.SlidingMenu(this,FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), FrontEngine.getInstance().getSession().getAlternateBackgroundColor(), userData);
        FrontEngine.getInstance().getSession().getPrimaryColor();
        slidingMenu.setBackgroundResource(R.mipmap.menu_bg);
        slidingMenu.setBackground(R.mipmap.menu_bg);
        slidingMenu.attachTo(this);
        slidingMenu.setMenuListener(menuListener);
        slidingMenu.setScaleValue(0.65f);

        // Items without a cached list are built with false as the final argument and carry no
        // badge.
        feedbackMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon,  feedbackLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
        logoutMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon,  logoutLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
        companyMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon,  companyLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
        newsfeedMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon, newsfeedLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
        documentsMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon, documentsLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
        teamDirectoryMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon, teamDirectoryLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
        attendanceMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon, attendanceLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);

        // The same pattern repeats for the six badge-bearing items. When the cached list has
        // entries, the item is built with true as the final argument and gets a count. When the
        // list is empty or the file is missing, it is built with false and no count. Only the
        // requests item also varies its text color with useDefaultColor.
        if (requestsFile.exists()) {

            try {
                String jsonString = (String) ObjectFiles.readObjectFromFile(requestsFile);
                Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                Gson gson = new Gson();
                requests = (ArrayList) gson.fromJson(jsonString, type);
            } catch (NotSerializableException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (requests != null && requests.size() > 0) {

                if (useDefaultColor) {
                    requestsMenuItem = new com.sliding.menu.SlidingMenuItem(this, R.mipmap.nav_menu_icon, requestsLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), true);
                } else {
                    requestsMenuItem = new com.sliding.menu.SlidingMenuItem(this, R.mipmap.nav_menu_icon, requestsLabel, FrontEngine.getInstance().getSession().getSecondaryTextColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), true);
                }

                // Example: 15 cached requests give "+9"; 3 give "3".
                if (requests.size() > 9) {
                    requestsMenuItem.setNotificationCount("+9");
                } else {
                    requestsMenuItem.setNotificationCount(String.valueOf(requests.size()));
                }

            } else {
                if (useDefaultColor) {
                    requestsMenuItem = new com.sliding.menu.SlidingMenuItem(this, R.mipmap.nav_menu_icon, requestsLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
                } else {
                    requestsMenuItem = new com.sliding.menu.SlidingMenuItem(this, R.mipmap.nav_menu_icon, requestsLabel, FrontEngine.getInstance().getSession().getSecondaryTextColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
                }
            }
        } else {
            if (useDefaultColor) {
                requestsMenuItem = new com.sliding.menu.SlidingMenuItem(this, R.mipmap.nav_menu_icon, requestsLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
            } else {
                requestsMenuItem = new com.sliding.menu.SlidingMenuItem(this, R.mipmap.nav_menu_icon, requestsLabel, FrontEngine.getInstance().getSession().getSecondaryTextColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
            }
        }

        // The live chat badge comes from the discussions cache and follows the same
        // true-with-count or false-without rule.
        if (discussionsFile.exists()) {

            try {
                String jsonString = (String) ObjectFiles.readObjectFromFile(discussionsFile);
                Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                Gson gson = new Gson();
                discussions = (ArrayList) gson.fromJson(jsonString, type);
            } catch (NotSerializableException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (discussions != null && discussions.size() > 0) {
                liveChatMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon,liveChatLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), true);

                if (discussions.size() > 9) {
                    liveChatMenuItem.setNotificationCount("+9");
                } else {
                    liveChatMenuItem.setNotificationCount(String.valueOf(discussions.size()));
                }
            } else {
                liveChatMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon,liveChatLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
            }
        } else {
            liveChatMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon,liveChatLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
        }

        // The helpdesk badge comes from the issues cache.
        if (issuesFile.exists()) {

            try {
                String jsonString = (String) ObjectFiles.readObjectFromFile(issuesFile);
                Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                Gson gson = new Gson();
                issues = (ArrayList) gson.fromJson(jsonString, type);
            } catch (NotSerializableException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (issues != null && issues.size() > 0) {
                helpDeskMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon, helpDeskLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), true);

                if (issues.size() > 9) {
                    helpDeskMenuItem.setNotificationCount("+9");
                } else {
                    helpDeskMenuItem.setNotificationCount(String.valueOf(issues.size()));
                }

            } else {
                helpDeskMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon, helpDeskLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
            }
        } else {
            helpDeskMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon, helpDeskLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
        }

        // The observations badge comes from the observations cache; whether the item is added to
        // the menu at all is decided further down.
        if (observationsFile.exists()) {

            try {
                String jsonString = (String) ObjectFiles.readObjectFromFile(observationsFile);
                Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                Gson gson = new Gson();
                observations = (ArrayList) gson.fromJson(jsonString, type);
            } catch (NotSerializableException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (observations != null && observations.size() > 0) {
                observationsMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon,  observationsLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), true);

                if (observations.size() > 9) {
                    observationsMenuItem.setNotificationCount("+9");
                } else {
                    observationsMenuItem.setNotificationCount(String.valueOf(observations.size()));
                }
            } else {
                observationsMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon,  observationsLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
            }
        } else {
            observationsMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon,  observationsLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
        }

        // The knowledge base badge comes from kbFile.
        if (kbFile.exists()) {

            try {
                String jsonString = (String) ObjectFiles.readObjectFromFile(kbFile);
                Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                Gson gson = new Gson();
                kbItems = (ArrayList) gson.fromJson(jsonString, type);
            } catch (NotSerializableException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (kbItems != null && kbItems.size() > 0) {
                knowledgeBaseMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon, knowledgeBaseLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), true);

                if (kbItems.size() > 9) {
                    knowledgeBaseMenuItem.setNotificationCount("+9");
                } else {
                    knowledgeBaseMenuItem.setNotificationCount(String.valueOf(kbItems.size()));
                }
            } else {
                knowledgeBaseMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon, knowledgeBaseLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
            }
        } else {
            knowledgeBaseMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon, knowledgeBaseLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
        }

        // The ideas badge comes from ideasFile.
        if (ideasFile.exists()) {

            try {
                String jsonString = (String) ObjectFiles.readObjectFromFile(ideasFile);
                Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                Gson gson = new Gson();
                ideas = (ArrayList) gson.fromJson(jsonString, type);
            } catch (NotSerializableException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (ideas != null && ideas.size() > 0) {
                ideasMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon,  ideasLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), true);

                if (ideas.size() > 9) {
                    ideasMenuItem.setNotificationCount("+9");
                } else {
                    ideasMenuItem.setNotificationCount(String.valueOf(ideas.size()));
                }

            } else {
                ideasMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon,  ideasLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
            }
        } else {
            ideasMenuItem = new com.sliding.menu.SlidingMenuItem(this,R.mipmap.nav_menu_icon,  ideasLabel, FrontEngine.getInstance().getSession().getTextInverseColor(), FrontEngine.getInstance().getSession().getSecondaryColor(), FrontEngine.getInstance().getSession().getPrimaryColor(), false);
        }

        // onClick matches the clicked view against these fields by reference, so a rebuilt menu
        // must reassign them, as this method does.
        helpDeskMenuItem.setOnClickListener(this);
        observationsMenuItem.setOnClickListener(this);
        ideasMenuItem.setOnClickListener(this);
        knowledgeBaseMenuItem.setOnClickListener(this);
        companyMenuItem.setOnClickListener(this);
        newsfeedMenuItem.setOnClickListener(this);
        documentsMenuItem.setOnClickListener(this);
        teamDirectoryMenuItem.setOnClickListener(this);
        attendanceMenuItem.setOnClickListener(this);
        // With useDefaultColor false, the requests item gets no listener and tapping it opens
        // nothing.
        if (useDefaultColor) {
            requestsMenuItem.setOnClickListener(this);
        }

        liveChatMenuItem.setOnClickListener(this);
        feedbackMenuItem.setOnClickListener(this);
        logoutMenuItem.setOnClickListener(this);
        ideasMenuItem.setOnClickListener(this);

        // Items are added in this order. The logout item is not added here; logout is reached
        // through the OnDataChangeListener below.
        slidingMenu.addMenuItem(companyMenuItem,1);
        slidingMenu.addMenuItem(newsfeedMenuItem,1);
        slidingMenu.addMenuItem(teamDirectoryMenuItem,1);
        slidingMenu.addMenuItem(attendanceMenuItem,1);
        slidingMenu.addMenuItem(liveChatMenuItem,1);
        slidingMenu.addMenuItem(helpDeskMenuItem,1);
        slidingMenu.addMenuItem(requestsMenuItem,1);

        // Admins get the observations item unconditionally; other users get it only when
        // FrontEngine.readIds or getComments is non-empty.
        if (user.isAdmin()) {
            slidingMenu.addMenuItem(observationsMenuItem,1);
        } else {
            if (FrontEngine.getInstance().readIds.size() > 0 || FrontEngine.getInstance().getComments().size() > 0) {
                slidingMenu.addMenuItem(observationsMenuItem,1);
            }
        }
        slidingMenu.addMenuItem(ideasMenuItem,1);
        slidingMenu.addMenuItem(documentsMenuItem,1);
        slidingMenu.addMenuItem(knowledgeBaseMenuItem,1);

        slidingMenu.addMenuItem(feedbackMenuItem,1);
        slidingMenu.setSwipeDirectionDisable(0);

        // Swiping while the notifications panel is closed and CompanyFragment is current notifies
        // the company listener, matching what the menu button does.
        slidingMenu.setOnMovingLeftListner(new com.sliding.menu.OnMovingLeftListener() {
            @Override
            public void onMovingLeft() {

                if (!menuOpen) {
                    if (FrontEngine.feedsFragmentName.equals("CompanyFragment")) {
                        companyListener.onCompanyMenu();
                    }
                }
            }
        });

        // This callback leads to logout: it shows the confirmation dialog, whose YES button starts
        // LogoutTask.
        slidingMenu.setOnDataChangeListener(new com.sliding.menu.SlidingMenu.OnDataChangeListener() {
            @Override
            public void onDataChanged() {

                showConfirmDialog(MainActivity.this,"Logout","Are you sure you want to logout from the app?");

            }
        });
    }

    /**
     * Puts the toolbar into panel mode, chooses the starting paging state for the list load,
     * starts NotificationListTask on the thread pool and fades the panel in over 550 ms.
     */
    private void showNotifications() {

        titleText.setText("Notifications");
        userImage.setVisibility(View.GONE);
        mapButton.setVisibility(View.GONE);
        menuButton.setVisibility(View.GONE);
        crossButton.setVisibility(View.VISIBLE);

        // Swipe handling is disabled with both 0 and 1 here; hideNotifications calls resetMenu and
        // then passes only 0.
        slidingMenu.setSwipeDirectionDisable(0);
        slidingMenu.setSwipeDirectionDisable(1);

        // With unread notifications the cache is stale, so the count file is zeroed and page 1 is
        // fetched from the server.
        if (getNotificationCount() > 0) {

            resetNotificationCount();

            forceRefresh = false;
            pageToLoad = 1;
            nextPage = -1;
            currentPage = -1;
            loadingMore = false;
            pagination = 1;
            scrollPosition = 0;
            offlineMode = false;

            String url = FrontEngine.apiBaseUrl + "notifications/list?user_id=" + user.getUserId() + "&pagination=" + pagination + "&page=" + pageToLoad;
            new NotificationListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        } else {

            // With nothing unread, the cached list is reused. The cache stores the current page in
            // total and the next page in pageSize. For example, total 2 and pageSize 3 give
            // pageToLoad 2 and nextPage 3. offlineMode makes the task read the cache, and after a
            // connected success onNotificationsFinished sets pageToLoad to 3 and arms scrolling.
            PagedExpenseList expenseList = loadServerNotifications();

            if (expenseList != null) {

                forceRefresh = false;
                pageToLoad = expenseList.getTotal();
                nextPage = expenseList.getPageSize();
                currentPage = expenseList.getTotal();
                loadingMore = false;
                pagination = 1;
                scrollPosition = 0;
                offlineMode = true;

                String url = FrontEngine.apiBaseUrl + "notifications/list?user_id=" + user.getUserId() + "&pagination=" + pagination + "&page=" + pageToLoad;
                new NotificationListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

            } else {

                // No cache and no unread: start from page 1 over the network.
                forceRefresh = false;
                pageToLoad = 1;
                nextPage = -1;
                currentPage = -1;
                loadingMore = false;
                pagination = 1;
                scrollPosition = 0;
                offlineMode = false;

                String url = FrontEngine.apiBaseUrl + "notifications/list?user_id=" + user.getUserId() + "&pagination=" + pagination + "&page=" + pageToLoad;
                new NotificationListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        }

        // Alpha is zeroed before the panel becomes visible so the fade starts from transparent
        // instead of flashing fully drawn.
        notificationPanel.setAlpha(0f);
        notificationPanel.setVisibility(View.VISIBLE);
        // The menu listener is removed while the panel is up; hideNotifications puts menuListener
        // back.
        slidingMenu.setMenuListener(null);

        notificationPanel.animate()
                .alpha(1f)
                .setDuration(550)
                .setListener(null);
    }

    /**
     * Restores the title from feedsFragmentName. Names missing from this switch, such as
     * "CompanyFragment" or "DiscussionsFragment", fall to the Newsfeed label.
     */
    private void hideNotifications() {

        switch(FrontEngine.feedsFragmentName) {

            case "ActivityFeedsFragment":
                titleText.setText(newsfeedLabel);
                break;

            case "HandBooksFragment":
                titleText.setText(documentsLabel);
                break;

            case "TeamMemberFragment":
                titleText.setText(teamDirectoryLabel);
                break;

            case "HelpDeskFragment":
                titleText.setText(helpDeskLabel);
                break;

            case "KnowledgeBaseFragment":
                titleText.setText(knowledgeBaseLabel);
                break;

            case "ObservationFragment":
                titleText.setText(observationsLabel);
                break;

            case "IdeasFragment":
                titleText.setText(ideasLabel);
                break;

            case "RequestsFragment":
                titleText.setText(requestsLabel);
                break;

            default:
                titleText.setText(newsfeedLabel);
                break;
        }




        // Resets the menu and brings back the toolbar controls hidden by showNotifications.
        slidingMenu.resetMenu();
        slidingMenu.setSwipeDirectionDisable(0);

        userImage.setVisibility(View.VISIBLE);
        mapButton.setVisibility(View.VISIBLE);
        menuButton.setVisibility(View.VISIBLE);
        crossButton.setVisibility(View.GONE);

        slidingMenu.setMenuListener(menuListener);

        // The panel is set to GONE only in onAnimationEnd, so it stays on screen for the whole 550
        // ms fade.
        notificationPanel.animate()
                .alpha(0f)
                .setDuration(550)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        notificationPanel.setVisibility(View.GONE);
                    }
                });



    }

    /**
     * Returns the unread value from notificationscount.ser, or 0 when the file is missing or
     * cannot be read. As a side effect it replaces countInfo, but only on a successful read.
     */
    private int getNotificationCount() {

        countFile = new File(getFilesDir(), "notificationscount.ser");

        if (countFile.exists()) {

            try {
                String countJson = (String) ObjectFiles.readObjectFromFile(countFile);

                Gson gson = new Gson();

                countInfo = gson.fromJson(countJson, NotificationCount.class);

                return countInfo.getUnread();

            } catch (NotSerializableException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

        }

        return 0;
    }

    /**
     * Replaces the stored count with read "0" and unread "0", so later getNotificationCount calls
     * return 0 until NotificationStatisticsTask writes new figures.
     */
    private void resetNotificationCount() {

        JSONObject countObj = new JSONObject();

        try {

            // The values are strings in the JSONObject handed to the NotificationCount
            // constructor; a JSONException here is only logged.
            countObj.put("read","0");
            countObj.put("unread","0");

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        countInfo = new NotificationCount(countObj);

        countFile = new File(getFilesDir(), "notificationscount.ser");

        // The old file is deleted before the new JSON string is written to the same path.
        if (countFile.exists()) {
            countFile.delete();
        }

        try {

            String countJson;
            Gson gson = new Gson();
            countJson = gson.toJson(countInfo);

            ObjectFiles.writeStringToFile(countJson, countFile);

        } catch (NotSerializableException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the cached list, or null when the file is missing or unreadable. A loaded list is
     * also installed with FrontEngine.setStatistics, which is where the adapter and item clicks
     * read items from.
     */
    private PagedExpenseList loadServerNotifications() {

        PagedExpenseList expenseList = null;

        if (serverNotificationFile.exists()) {

            try {

                String jsonString = (String) ObjectFiles.readObjectFromFile(serverNotificationFile);

                Gson gson = new Gson();

                expenseList = gson.fromJson(jsonString, PagedExpenseList.class);

                FrontEngine.getInstance().setStatistics(expenseList);

            } catch (NotSerializableException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return expenseList;
    }

    /**
     * Type 0 sets the normal toolbar: bell and menu icons, a circular user picture and the company
     * logo. Type 1 switches to the camera, lock and cancel icons. Other values change nothing.
     */
    public void updateActionBarIcons(int type) {

        if (type == 0) {

            userImageView.setVisibility(View.GONE);
            mapButton.setVisibility(View.VISIBLE);
            mapButton.setImageResource(R.mipmap.bell);
            menuButton.setImageResource(R.mipmap.nav_menu_icon);

            // The picture is looked up first in FrontEngine.mediaDirectory, then in getFilesDir,
            // and falls back to userplaceholder_transparent. Each result is passed through
            // utils.toCircleBitmap.
            String imageName = utils.getLastSplitPart(user.getPictureUrl(),"/");

            if (!imageName.equals("")) {

                File imageFile = new File(FrontEngine.mediaDirectory, imageName);
                File tmpImage = new File(getFilesDir(),imageName);

                if (imageFile.exists()) {

                    Bitmap tempBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    userImage.setImageBitmap(utils.toCircleBitmap(tempBitmap,true, true));

                } else if (tmpImage.exists()) {

                    Bitmap tempBitmap = BitmapFactory.decodeFile(tmpImage.getAbsolutePath());
                    userImage.setImageBitmap(utils.toCircleBitmap(tempBitmap,true, true));

                } else {

                    Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.userplaceholder_transparent);
                    userImage.setImageBitmap(utils.toCircleBitmap(tempBitmap,true, true));
                }

            } else {

                Bitmap tempBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.userplaceholder_transparent);
                userImage.setImageBitmap(utils.toCircleBitmap(tempBitmap,true, true));

            }

            // The logo follows the same two-folder lookup but loads through Picasso, with
            // nav_company_icon as both placeholder and error image.
            String logoUrl = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(),"/");

            File fullSize = new File(FrontEngine.mediaDirectory, logoUrl);
            File tmpImage = new File(getFilesDir(),logoUrl);

            if (fullSize.exists()) {

                Picasso.with(this).load(fullSize).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(companyIcon);

            } else if (tmpImage.exists()) {

                Picasso.with(this).load(tmpImage).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(companyIcon);

            } else {
                companyIcon.setImageResource(R.mipmap.nav_company_icon);
            }

        } else if (type == 1) {


            // Camera-mode icons; the user picture is replaced by the lock icon.
            userImageView.setVisibility(View.GONE);
            mapButton.setVisibility(View.VISIBLE);
            mapButton.setImageResource(R.mipmap.rotate_camera);
            userImage.setImageResource(R.mipmap.nav_lock_icon);
            menuButton.setImageResource(R.mipmap.nav_cancel_icon);
        }
    }

    /**
     * Hides the menu, then replaces the contents of main_fragment with a fade, tagged "fragment".
     * fragmentManager must already be assigned, which onCreate does before its first call here.
     */
    public void replaceFragment(android.support.v4.app.Fragment fragment) {

        slidingMenu.hideMenu();
        android.support.v4.app.FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.replace(R.id.main_fragment, fragment,"fragment").setTransitionStyle(android.support.v4.app.FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
    }

    /**
     * Holds a single listener; a later registration replaces the earlier one. onBackPressed calls
     * it for the knowledge base, handbooks and helpdesk fragments.
     */
    public void setOnBackPressedListener(BackPressListener listener) {

        this.backListener = listener;
    }

    public void setCompanyListener(com.sliding.menu.CompanyMenuListener listener) {

        this.companyListener = listener;
    }

    /**
     * A NullPointerException means titleText has not been bound. This happens when onCreate
     * returned early for the Splash redirect, and in that case the activity finishes itself.
     */
    public void setToolbarTitle(String text) {

        try {
            titleText.setText(text);
        } catch (NullPointerException ex) {

            ex.printStackTrace();
            this.finish();
        }

    }

    /**
     * Both callbacks are empty. The listener is installed on the menu and swapped for null while
     * the notifications panel is shown.
     */
    private com.sliding.menu.SlidingMenu.MenuListener menuListener = new com.sliding.menu.SlidingMenu.MenuListener() {

        @Override
        public void onMenuOpened() {

        }

        @Override
        public void onMenuClosed() {

        }
    };

    /**
     * Rebuilds the whole menu through setupSlidingMenu, but only when the knowledge base cache
     * file exists.
     */
    public void refreshMenu() {

        if (kbFile.exists()) {
            setupSlidingMenu();
        }

    }

    /**
     * Builds the logout-style confirmation dialog from alert_dialog_layout_with_cancel with the
     * Univers fonts from assets. NO only dismisses it, and YES dismisses it and starts LogoutTask.
     */
    public void showConfirmDialog(Context context, String title, String text) {


        Typeface boldFont = Typeface.createFromAsset(context.getAssets(), "Univers-Bold.otf");
        Typeface textFont = Typeface.createFromAsset(context.getAssets(), "Univers-Light.otf");

        final Dialog dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so the dialog closes only through its two buttons.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.alert_dialog_layout_with_cancel);

        TextView titleTextView = (TextView) dialog.findViewById(R.id.dialog_required_signin_text);
        titleTextView.setTypeface(boldFont);

        // An empty title hides the title view; the body text is still shown.
        if (title.equals("")) {
            titleTextView.setVisibility(View.GONE);
        }

        TextView textTextView = (TextView) dialog.findViewById(R.id.dialog_required_signin_send);
        textTextView.setTypeface(textFont);

        TextView yesButton = (TextView) dialog.findViewById(R.id.dialog_tasbeeh_continue);
        yesButton.setTypeface(textFont);

        TextView noButton = (TextView) dialog.findViewById(R.id.dialog_tasbeeh_cancel);
        noButton.setTypeface(boldFont);



        titleTextView.setText(title);
        textTextView.setText(text);
        yesButton.setText("YES");
        noButton.setText("NO");

        dialog.show();

        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The dialog is dismissed before the task starts; LogoutTask.onPreExecute shows
                // its own progress indicator.
                dialog.dismiss();

                JSONObject params = new JSONObject();

                try {
                    // The body sent to user/logout has a single "udid" field taken from
                    // FrontEngine.statusText.
                    params.put("udid", FrontEngine.getInstance().statusText);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                // logout reads the path from data[0] and the JSON body from data[1].
                new LogoutTask().execute(new String[]{"user/logout", params.toString()});
            }
        });
    }

    /**
     * Swaps the list for the "Loading.." text and the spinning image; hideLoading reverses each of
     * these steps.
     */
    public void showLoading() {
        listView.setVisibility(View.GONE);
        emptyText.setText("Loading..");
        emptyText.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        spinner.startAnimation(rotateAnimation);
    }

    public void hideLoading() {

        listView.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        spinner.clearAnimation();
        // INVISIBLE rather than GONE keeps the spinner's layout space.
        spinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // Touch events go to slidingMenu instead of super, so whether views underneath receive
        // them depends on slidingMenu.
        return slidingMenu.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * On the news feed, back works as usual. On the three fragments with their own navigation, it
     * is passed to backListener and does nothing when none is registered. On any other fragment,
     * it returns to the news feed.
     */
    @Override
    public void onBackPressed() {

        // pendingText receives the class name returned by utils.getCurrentFragmentName, which is
        // compared with the fragment class names below.
        pendingText = utils.getCurrentFragmentName(this, getSupportFragmentManager());


        if (pendingText.equals(ActivityFeedsFragment.class.getName())) {

            super.onBackPressed();

        } else {

            if (pendingText.equals(KnowledgeBaseFragment.class.getName()) || pendingText.equals(HandbooksFragment.class.getName()) || pendingText.equals(HelpdeskFragment.class.getName())) {

                if (backListener != null) {
                    backListener.onBackPressedAction();
                }

            } else {

                // feedsFragmentName is set before the swap so hideNotifications and a later
                // onCreate pick the news feed too.
                FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                replaceFragment(new ActivityFeedsFragment());
            }

        }


    }

    @Override
    public void onClick(View view) {

        // Hides the soft keyboard from whichever view has focus before acting on the click.
        View localView2 = this.getCurrentFocus();

        // Reset on every click, whichever view was tapped.
        FrontEngine.selectedPosition = -1;

        if (localView2 != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(localView2.getWindowToken(), 0);
        }

        if (view == companyMenuItem) {

            replaceFragment(new CompanyFragment());
            slidingMenu.closeMenu();

        } else if (view == newsfeedMenuItem) {

            replaceFragment(new ActivityFeedsFragment());
            slidingMenu.closeMenu();

        } else if (view == documentsMenuItem) {

            replaceFragment(new HandbooksFragment());
            slidingMenu.closeMenu();

        } else if (view == teamDirectoryMenuItem) {

            replaceFragment(new TeamDirectoryFragment());
            slidingMenu.closeMenu();

        } else if (view == attendanceMenuItem) {

            // Attendance opens CameraPreviewActivity instead of a fragment, with CLEAR_TOP and the
            // bottom-slide transition.
            slidingMenu.closeMenu();

            Intent intent = new Intent(this, CameraPreviewActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

        } else if (view == feedbackMenuItem) {

            slidingMenu.closeMenu();

            Intent intent = new Intent(this, PostFeedbackActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

        } else if (view == logoutMenuItem) {

            // This branch only closes the menu; the logout confirmation comes from the
            // OnDataChangeListener set in setupSlidingMenu.
            slidingMenu.closeMenu();

        } else if (view == requestsMenuItem) {

            replaceFragment(new RequestListFragment());
            slidingMenu.closeMenu();

        } else if (view == liveChatMenuItem) {

            replaceFragment(new DiscussionsFragment());
            slidingMenu.closeMenu();

        } else if (view == helpDeskMenuItem) {

            replaceFragment(new HelpdeskFragment());
            slidingMenu.closeMenu();

        } else if (view == ideasMenuItem) {

            // Menu clicks build IdeasFragment and ObservationFragment with true; onCreate and
            // notification taps can pass false instead.
            replaceFragment(new IdeasFragment(true));
            slidingMenu.closeMenu();

        } else if (view == knowledgeBaseMenuItem) {

            replaceFragment(new KnowledgeBaseFragment());
            slidingMenu.closeMenu();

        } else if (view == observationsMenuItem) {

            replaceFragment(new ObservationFragment(true));
            slidingMenu.closeMenu();

        } else if (view == mapButton) {

            // The menuOpen guard keeps a second tap from starting another load. The badge is
            // hidden because showNotifications may zero the stored count.
            if (!menuOpen) {

                menuOpen = true;
                alertCountText.setVisibility(View.GONE);
                showNotifications();
            }

        } else if (view == crossButton) {

            if (menuOpen) {
                menuOpen = false;
                hideNotifications();
            }

        } else if (view == menuButton) {

            // CompanyFragment is notified before the menu opens; companyListener must be
            // registered by then.
            if (FrontEngine.feedsFragmentName.equals("CompanyFragment")) {
                companyListener.onCompanyMenu();
            }

            slidingMenu.openMenu(1);

        } else if (view == userImage) {

            Intent intent = new Intent(this, ActivityUserProfile.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }

    }

    /**
     * Redirects to Splash without a profile or session. Otherwise it binds and themes the toolbar,
     * creates the cache File fields, builds the menu, picks the first fragment, wires the panel's
     * refresh, scroll and item listeners, requests runtime permissions and starts ManagerService.
     * The order matters because setupSlidingMenu reads the File fields and replaceFragment needs
     * fragmentManager.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            // Without a loaded profile, the activity restarts at Splash in a cleared task and
            // returns before any layout is set.
            if (FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {

                Intent intent = new Intent(this, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
                return;
            }

            // The same redirect applies when no session theme is loaded, since nearly every color
            // below comes from getSession.
            if (FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {

                Intent intent = new Intent(this, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                finish();
                return;
            }

        } catch (NullPointerException ex) {

            // A NullPointerException while checking FrontEngine leads to the same redirect.
            ex.printStackTrace();

            Intent intent = new Intent(this, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            finish();
            return;

        }

        user = FrontEngine.getInstance().getProfile();
        setContentView(R.layout.activity_main);
        // selectedIndex is set to 0 here and again on each onResume.
        FrontEngine.getInstance().selectedIndex = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        }

        utils.setLocale("en",MainActivity.this);

        // The cache files are created before setupSlidingMenu and before onResume registers the
        // receiver, both of which call exists on them.
        serverNotificationFile = new File(getFilesDir(), "servernotification.ser");

        FrontEngine.hasPendingFeeds = false;

        self = this;

        postsFile = new File(getFilesDir(), "notificationposts.ser");
        requestsFile = new File(getFilesDir(), "notificationrequests.ser");
        discussionsFile = new File(getFilesDir(), "notificationdiscussions.ser");
        issuesFile = new File(getFilesDir(), "notificationissues.ser");
        kbFile = new File(getFilesDir(), "notificationkb.ser");
        observationsFile = new File(getFilesDir(), "notification_observations.ser");
        ideasFile = new File(getFilesDir(), "notification_ideas.ser");

        utils.updateScreenSize(this);


        notificationPanel = (RelativeLayout) findViewById(R.id.notification_panel);
        listView = (ListView)findViewById(R.id.notification_listview);
        spinner = (ImageView) findViewById(R.id.spinner);
        emptyText = (TextView)findViewById(R.id.no_more_records);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setProgressViewOffset(false, 0, 5);

        // Inflated with listView as parent but not attached; NotificationListTask adds it in
        // onPreExecute and removes it after a successful load.
        footerView = LayoutInflater.from(this).inflate(
                R.layout.pagination_footer, listView, false);

        Toolbar actionBar = (Toolbar) findViewById(R.id.toolbar);

        titleText = (TextView) actionBar.findViewById(R.id.actionbar_title);

        userImage = (ImageView) actionBar.findViewById(R.id.actionbar_user_image);
        companyIcon = (ImageView) actionBar.findViewById(R.id.actionbar_icon);
        mapButton = (ImageButton) actionBar.findViewById(R.id.actionbar_map);
        menuButton = (ImageButton) actionBar.findViewById(R.id.actionbar_menu);
        crossButton = (ImageButton) actionBar.findViewById(R.id.actionbar_cross);
        userImageView = actionBar.findViewById(R.id.actionbar_user_image_view);
        alertCountText = (TextView) actionBar.findViewById(R.id.action_alert_count);

        // Pill-shaped badge background: eight radii of 100 give each of the four corners an x and
        // a y radius, filled and stroked with the secondary color.
        GradientDrawable shape =  new GradientDrawable();
        shape.setColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        shape.setCornerRadii(new float[] { 100, 100, 100, 100, 100, 100, 100, 100 });
        shape.setStroke(1,FrontEngine.getInstance().getSession().getSecondaryColor());

        // setBackground exists from Jelly Bean on; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            alertCountText.setBackgroundDrawable(shape);
        } else {
            alertCountText.setBackground(shape);
        }

        userImageView.setVisibility(View.GONE);
        // The user picture frame is tinted with the primary color and starts hidden;
        // updateActionBarIcons also hides it.
        userImageView.getBackground().setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
        spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);

        userImage.setOnClickListener(this);

        // The Toolbar becomes the action bar with its default title, home and icon switched off,
        // so only the custom views from the layout show.
        setSupportActionBar(actionBar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setIcon(null);

        titleText.setTypeface(lightFont);
        alertCountText.setTypeface(lightFont);

        actionBar.setBackgroundResource(R.mipmap.header);
        titleText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
        alertCountText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

        mapButton.setColorFilter(FrontEngine.getInstance().getSession().getTextInverseColor(), PorterDuff.Mode.SRC_ATOP);
        crossButton.setColorFilter(FrontEngine.getInstance().getSession().getTextInverseColor(), PorterDuff.Mode.SRC_ATOP);
        menuButton.setColorFilter(FrontEngine.getInstance().getSession().getTextInverseColor(), PorterDuff.Mode.SRC_ATOP);

        mapButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        crossButton.setOnClickListener(this);
        userImageView.setOnClickListener(this);

        // Icons are set up before the menu, and the menu before any fragment, because
        // replaceFragment calls slidingMenu.hideMenu.
        updateActionBarIcons(0);
        setupSlidingMenu();


        // Assigned before the switch below, since replaceFragment uses it.
        fragmentManager = getSupportFragmentManager();

        // On recreation the fragment manager restores the previous fragment, so a new one is added
        // only on a fresh start.
        if (savedInstanceState == null) {

            switch(FrontEngine.feedsFragmentName) {

                case "CompanyFragment":
                    replaceFragment(new CompanyFragment());
                    break;

                case "ActivityFeedsFragment":
                    replaceFragment(new ActivityFeedsFragment());
                    break;

                case "HandBooksFragment":
                    replaceFragment(new HandbooksFragment());
                    break;

                case "TeamMemberFragment":
                    replaceFragment(new TeamDirectoryFragment());
                    break;

                // This case starts CameraPreviewActivity instead of placing a fragment.
                case "AttendanceFragment":

                    Intent intent = new Intent(this, CameraPreviewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

                    break;

                case "RequestsFragment":
                    replaceFragment(new RequestListFragment());
                    break;

                case "DiscussionsFragment":
                    replaceFragment(new DiscussionsFragment());
                    break;

                case "KnowledgeBaseFragment":
                    replaceFragment(new KnowledgeBaseFragment());
                    break;

                case "HelpDeskFragment":
                    replaceFragment(new HelpdeskFragment());
                    break;

                case "ObservationFragment":


                    // The flag passed to ObservationFragment follows hasPendingPosts, and the one
                    // passed to IdeasFragment below follows hasPendingAnnouncements.
                    if (FrontEngine.hasPendingPosts) {
                        replaceFragment(new ObservationFragment(false));
                    } else {
                        replaceFragment(new ObservationFragment(true));
                    }
                    break;

                case "IdeasFragment":
                    if (FrontEngine.hasPendingAnnouncements) {
                        replaceFragment(new IdeasFragment(false));
                    } else {
                        replaceFragment(new IdeasFragment(true));
                    }
                    break;

                default:
                    replaceFragment(new ActivityFeedsFragment());
                    break;

            }
        }


        // Pull-to-refresh forces a network load of page 1 and clears any pending offline read;
        // pagination keeps its current value.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                forceRefresh = true;
                pageToLoad = 1;
                nextPage = -1;
                currentPage = -1;
                loadingMore = false;
                offlineMode = false;

                String url = FrontEngine.apiBaseUrl + "notifications/list?user_id=" + user.getUserId() + "&pagination=" + pagination + "&page=" + pageToLoad;
                new NotificationListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
            }
        });


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view,
                                 int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                // Example: with firstVisibleItem 15 and 5 visible rows, lastInScreen is 19. If
                // totalItemCount is 20, the bottom is reached and page pageToLoad is requested.
                if (loadingMore) {

                    int lastInScreen = firstVisibleItem + visibleItemCount - 1;

                    if (loadingMore) {
                        if (lastInScreen == totalItemCount - 1) {
                            if (nextPage != -1) {
                                // The request fires only when the server reported a next page
                                // greater than 1.
                                if (nextPage > 1) {

                                    // forceRefresh makes fetchNotifications call the network even
                                    // if offlineMode were set, and appendingItems makes it merge
                                    // into the cache.
                                    forceRefresh = true;
                                    appendingItems = true;
                                    scrollPosition = lastInScreen;
                                    offlineMode = false;

                                    String url = FrontEngine.apiBaseUrl + "notifications/list?user_id=" + user.getUserId() + "&pagination=" + pagination + "&page=" + pageToLoad;
                                    new NotificationListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                                    // Cleared after executeOnExecutor, not before. onPreExecute
                                    // runs during that call and still sees loadingMore true, so it
                                    // adds the footer without switching to the full loading view;
                                    // clearing it also stops repeated onScroll calls from firing
                                    // duplicate requests.
                                    loadingMore = false;
                                }
                            }
                        }
                    }
                }
            }
        });


        // Closes the panel, then routes by the tapped notification's view code: most codes set
        // FrontEngine flags and swap in a fragment, two branches fetch details first, and the rest
        // only reset feedsFragmentName.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                menuOpen = false;
                hideNotifications();

                FrontEngine.selectedPosition = -1;


                // position indexes FrontEngine's statistics items, the same list
                // NotificationListAdapter was built from.
                Notification message = FrontEngine.getInstance().getStatistics().getItems().get(position);
                int type = message.getView();
                // lastRequestId becomes the id parameter of the knowledge base and helpdesk
                // requests below.
                FrontEngine.lastRequestId = String.valueOf(message.getViewId());

                if (type == AppConstants.REQUEST_CODE_1201) {
                    FrontEngine.hasPendingIdeas = true;
                    replaceFragment(new ActivityFeedsFragment());
                } else if (type == AppConstants.REQUEST_CODE_1001) {
                    FrontEngine.hasPendingIssues = true;
                    replaceFragment(new RequestListFragment());
                } else if (type == AppConstants.REQUEST_CODE_1101) {
                    FrontEngine.hasPendingRequests = true;
                    replaceFragment(new DiscussionsFragment());
                } else if (type == AppConstants.REQUEST_CODE_1109) {
                    FrontEngine.hasPendingKnowledge = true;
                    FrontEngine.hasPendingPosts = false;
                    FrontEngine.notificationsEnabled = true;
                    replaceFragment(new ObservationFragment(true));
                } else if (type == AppConstants.REQUEST_CODE_1110) {
                    FrontEngine.hasPendingPosts = true;
                    FrontEngine.hasPendingKnowledge = false;
                    FrontEngine.notificationsEnabled = false;
                    replaceFragment(new ObservationFragment(false));
                } else if (type == AppConstants.REQUEST_CODE_1302) {
                    FrontEngine.hasPendingComments = true;
                    FrontEngine.soundEnabled = true;
                    replaceFragment(new IdeasFragment(true));
                } else if (type == AppConstants.REQUEST_CODE_1301) {
                    FrontEngine.hasPendingAnnouncements = true;
                    FrontEngine.soundEnabled = false;
                    replaceFragment(new IdeasFragment(false));
                } else if (type == AppConstants.REQUEST_CODE_1103) {
                    FrontEngine.hasPendingRequests = true;
                    replaceFragment(new DiscussionsFragment());
                } else if (type == AppConstants.REQUEST_CODE_1102) {
                    FrontEngine.hasPendingRequests = true;
                    replaceFragment(new DiscussionsFragment());
                } else if (type == AppConstants.REQUEST_CODE_1002) {
                    FrontEngine.hasPendingIssues = true;
                    replaceFragment(new RequestListFragment());
                } else if (type != AppConstants.REQUEST_CODE_1106 && type != AppConstants.REQUEST_CODE_1107 && type != AppConstants.REQUEST_CODE_1105) {

                    if (type == AppConstants.REQUEST_CODE_1108) {

                        FrontEngine.hasPendingObservations = true;

                        String url = FrontEngine.apiBaseUrl + "knowledge-base/view?id=" + FrontEngine.lastRequestId;

                        new KnowledgeBaseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    } else {
                        FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                    }
                } else {

                    FrontEngine.hasPendingDiscussions = true;

                    String issueUrl = FrontEngine.apiBaseUrl + "helpdesk/issue/view?id=" + FrontEngine.lastRequestId;

                    new HelpDeskIssueTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issueUrl);
                }

            }
        });

        // Runtime permissions apply from Android M on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // The request is made when any of the four permissions is denied or settings cannot be
            // written.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                     PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) !=
                            PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.CAMERA) !=
                            PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.CALL_PHONE) !=
                            PackageManager.PERMISSION_GRANTED ||


                    !Settings.System.canWrite(this)) {

                // Request code 33 is the one onRequestPermissionsResult matches.
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 33
                );
            }
        }

        // ManagerService is started on every onCreate that gets past the Splash checks.
        startService(new Intent(this, ManagerService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // paused is cleared here and set again only by the next onPause.
        paused = false;
        try {
            // onPause normally unregisters the receiver already, and unregistering an unregistered
            // receiver throws IllegalArgumentException, which this catch swallows.
            unregisterReceiver(notificationReceiver);
        } catch(Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is removed here and registered again in onResume, so badge broadcasts are
        // not handled while the activity is in the background.
        paused = true;
        unregisterReceiver(notificationReceiver);
    }

    @Override
    @TargetApi(23)
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        switch (requestCode) {
            case 33: {

                // Only the first result, WRITE_EXTERNAL_STORAGE, decides; a first denial asks for
                // all four once more.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.e("Permission", "Granted");

                } else {

                    Log.e("Permission", "Denied");

                    // permissionsRetried stops a second denial from prompting yet again.
                    if (!permissionsRetried) {
                        permissionsRetried = true;
                        requestPermissions(
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 33
                        );
                    }
                }
                return;
            }
        }
    }

    /**
     * Re-registers the receiver, then updates the toolbar count from the count file and cancels
     * the system notifications listed in postsFile. super.onResume is called last.
     */
    @Override
    public void onResume() {

        registerReceiver(notificationReceiver, new IntentFilter("com.app.inboxhr.DISPLAY_MESSAGE"));

        FrontEngine.getInstance().selectedIndex = 0;

        // After a pause, a set hasUnreadKnowledge flag is cleared.
        if (paused) {

            paused = false;

            if (utils.isNetworkConnected(this) && !FrontEngine.hasUnreadKnowledge) {



            }

            if (FrontEngine.hasUnreadKnowledge) {
                FrontEngine.hasUnreadKnowledge = false;

            }
        }

        // getNotificationCount must run first, because it refreshes countInfo before countInfo is
        // passed to FrontEngine.
        int notificationCount = getNotificationCount();

        FrontEngine.getInstance().setNotificationsCount(countInfo);

        if (notificationCount > 0) {

            alertCountText.setVisibility(View.VISIBLE);

            // Counts above 99 show "+99": 140 unread shows "+99", 37 shows "37".
            if (notificationCount > 99) {
                alertCountText.setText("+99");
            } else {
                alertCountText.setText(String.valueOf(notificationCount));
            }
        } else {
            alertCountText.setVisibility(View.GONE);

        }

        // Cancels the system notifications whose ids are stored in postsFile, then leaves the file
        // as an empty JSON array.
        if (postsFile.exists()) {

            try {

                String valuesJson = (String) ObjectFiles.readObjectFromFile(postsFile);

                Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                }.getType();

                Gson gson = new Gson();

                posts = (ArrayList) gson.fromJson(valuesJson, type);

            } catch (NotSerializableException ex) {
                ex.printStackTrace();
            } catch (ClassNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            // An unreadable file becomes an empty list, so the loop and clear below still run.
            if (posts == null) {
                posts = new ArrayList<>();
            }

            postsFile.delete();

            if (posts.size() > 0) {
                for (int i = 0, l = posts.size(); i < l; i++) {
                    // Each entry needs a "nid" value that parses as an integer for
                    // Integer.valueOf.
                    FrontEngine.cancelNotification(this, Integer.valueOf(posts.get(i).get("nid")));
                }
            }

            // The cleared list is serialized as an empty array and written back, so the file still
            // exists afterwards.
            posts.clear();

            try {

                String valuesString;
                Gson gson = new Gson();
                valuesString = gson.toJson(posts);

                ObjectFiles.writeStringToFile(valuesString, postsFile);

            } catch (NotSerializableException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        super.onResume();
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    public interface BackPressListener {
        void onBackPressedAction();
    }


    /**
     * Fetches notification counts in the background and writes them to notificationscount.ser.
     * onPostExecute then reads the file back through getNotificationCount to set the toolbar
     * badge.
     */
    private class NotificationStatisticsTask extends AsyncTask<String, Void, String> {

        JSONObject root;
        JSONObject error;
        JSONArray messages;
        String outcome = "";
        String response = "";
        File countFile;
        NotificationCount counts;

        protected String fetchStatistics(String... data) {

            countFile = new File(MainActivity.this.getFilesDir(),"notificationscount.ser");

            String authorization = FrontEngine.authorization;
            String[] headers = { "Content-Type", "application/json", "Authorization", authorization };

            // FrontEngine.getText returns "errorConnection" when there is no connection; otherwise
            // its text is parsed as JSON.
            response = FrontEngine.getInstance().getText(data[0], headers, MainActivity.this.appContext);

            // Offline, the stored counts are read into counts and the outcome is "success", but
            // the file itself is left as it is.
            if (response.equals("errorConnection")) {

                if (countFile.exists()) {

                    try {

                        String countJson = (String) ObjectFiles.readObjectFromFile(countFile);
                        Gson gson = new Gson();

                        counts = gson.fromJson(countJson, NotificationCount.class);

                    } catch (NotSerializableException ex) {
                        ex.printStackTrace();
                    } catch (ClassNotFoundException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    outcome = "success";

                } else {
                    outcome = "errorNoData";
                }

            } else {

                try {

                    root = new JSONObject(response);

                    if (!root.has("error")) {

                        // A response without an "error" key is turned into a NotificationCount and
                        // replaces the stored file.
                        counts = new NotificationCount(root);

                        if (countFile.exists()) {
                            countFile.delete();
                        }

                        try {

                            String countJson;
                            Gson gson = new Gson();
                            countJson = gson.toJson(counts);

                            ObjectFiles.writeStringToFile(countJson, countFile);

                        } catch (NotSerializableException ex) {
                            ex.printStackTrace();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }

                        outcome = "success";

                    } else {

                        // On a server error the messages are kept, but nothing in this task
                        // displays them.
                        error = root.getJSONObject("error");
                        messages = error.getJSONArray("messages");

                        outcome = "error";
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            // The task always yields null; onStatisticsFinished takes its figures from the file,
            // not from this result.
            return null;
        }

        protected void onStatisticsFinished(String result) {

            super.onPostExecute(result);

            // Reading the file again also updates the activity's countInfo.
            int notificationCount = getNotificationCount();

            if (notificationCount > 0) {

                alertCountText.setVisibility(View.VISIBLE);

                if (notificationCount > 99) {
                    alertCountText.setText("+99");
                } else {
                    alertCountText.setText(String.valueOf(notificationCount));
                }

            } else {

                alertCountText.setVisibility(View.GONE);
            }
        }

        @Override
        protected String doInBackground(String... url) {
            return fetchStatistics(url);
        }

        @Override
        protected void onPostExecute(String result) {
            onStatisticsFinished(result);
        }
    }

    /**
     * Loads one page of notifications, from the server or the cache as set by forceRefresh and
     * offlineMode. It caches the merged list, prefetches images and rebuilds the list adapter. It
     * reads and writes the activity's paging fields on the background thread.
     */
    private class NotificationListTask extends AsyncTask<String, Void, String> {

        JSONObject root;
        JSONArray data;
        JSONObject error;
        /**
         * Inside this task, pagination names the response's JSON object; the activity's int of the
         * same name is hidden here.
         */
        JSONObject pagination;
        JSONArray messages;
        PagedExpenseList list;
        PagedExpenseList pageList;
        String outcome = "";
        String response = "";

        protected String fetchNotifications(String... data) {

            // forceRefresh takes priority and is consumed here, so only the next load after
            // pull-to-refresh or paging is forced.
            if (forceRefresh) {

                forceRefresh = false;

                String authorization = FrontEngine.authorization;
                String[] headers = {"Content-Type", "application/json", "Authorization", authorization};

                response = FrontEngine.getInstance().getText(data[0], headers, MainActivity.this.appContext);

            } else {

                // offlineMode is also one-shot: it turns the next load into a cache read by faking
                // the "errorConnection" response.
                if (offlineMode) {

                    offlineMode = false;
                    response = "errorConnection";

                } else {

                    String authorization = FrontEngine.authorization;
                    String[] headers = {"Content-Type", "application/json", "Authorization", authorization};

                    response = FrontEngine.getInstance().getText(data[0], headers, MainActivity.this.appContext);
                }
            }

            // With no connection, the cached list counts as success; with no readable cache, nothing
            // can be shown.
            if (response.equals("errorConnection")) {

                if (serverNotificationFile.exists()) {

                    try {

                        String notificationJson = (String) ObjectFiles.readObjectFromFile(serverNotificationFile);
                        Gson gson = new Gson();

                        list = gson.fromJson(notificationJson, PagedExpenseList.class);

                        FrontEngine.getInstance().setStatistics(list);


                    } catch (NotSerializableException ex) {
                        ex.printStackTrace();
                    } catch (ClassNotFoundException ex) {
                        ex.printStackTrace();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    // The paging fields are not touched on this path, which is why
                    // showNotifications restores them from the cache before it starts the task.
                    outcome = list != null ? "success" : "errorNoData";

                } else {
                    outcome = "errorNoData";
                }

            } else {

                try {

                    root = new JSONObject(response);

                    if (!root.has("error")) {

                        this.data = root.getJSONArray("data");
                        this.pagination = root.getJSONObject("pagination");

                        // The cache stores these three values as total for current, pageSize for
                        // next and page for prev, as set below.
                        prevPage = pagination.getInt("prev");
                        currentPage = pagination.getInt("current");
                        nextPage = pagination.getInt("next");


                        // An empty data array gives "errorNoData", though the paging fields above
                        // have already been updated from the response.
                        if (this.data.length() > 0) {


                            // Appending merges the new page into the cached list and records the
                            // paging fields of the new page.
                            if (appendingItems) {

                                try {
                                    // The existing cache must be readable here, because the new
                                    // items are added to the list it yields.
                                    String notificationsJson = (String) ObjectFiles.readObjectFromFile(serverNotificationFile);
                                    Gson gson = new Gson();
                                    list = gson.fromJson(notificationsJson, PagedExpenseList.class);
                                } catch (NotSerializableException ex) {
                                    ex.printStackTrace();
                                } catch (ClassNotFoundException ex) {
                                    ex.printStackTrace();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }

                                pageList = new PagedExpenseList(this.data);

                                // Example: a cached page of 20 items plus a new page of 20 gives
                                // 40 items, with total set to the new current page, pageSize to
                                // the new next page and page to the new prev page.
                                list.getItems().addAll(pageList.getItems());
                                list.setTotal(currentPage);
                                list.setPageSize(nextPage);
                                list.setPage(prevPage);
                                serverNotificationFile.delete();

                            } else {

                                // A fresh load replaces the cache with just this page.
                                list = new PagedExpenseList(this.data);
                                list.setTotal(currentPage);
                                list.setPageSize(nextPage);
                                list.setPage(prevPage);

                            }

                            // The old file is removed before the merged or fresh list is written
                            // as JSON.
                            if (serverNotificationFile.exists()) {
                                serverNotificationFile.delete();
                            }

                            try {

                                String notificationsJson;
                                Gson gson = new Gson();
                                notificationsJson = gson.toJson(list);

                                ObjectFiles.writeStringToFile(notificationsJson, serverNotificationFile);

                            } catch (NotSerializableException ex) {
                                ex.printStackTrace();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }

                            // The statistics list in FrontEngine is what the adapter and the item
                            // click listener read.
                            FrontEngine.getInstance().setStatistics(list);

                            if (list.getItems() != null && list.getItems().size() > 0) {
                                for(Notification notification : list.getItems()) {
                                    if (!notification.getImageUrl().equals("")) {

                                        // The local file name is the last "/" segment of the image
                                        // URL, e.g. "media/pics/a.jpg" gives "a.jpg", looked up in
                                        // FrontEngine.mediaDirectory.
                                        String[] url = notification.getImageUrl().split("/");

                                        File file = new File(FrontEngine.mediaDirectory, url[url.length - 1].toString());

                                        if (!file.exists()) {
                                            FrontEngine.getInstance().downloadFile(notification.getImageUrl());
                                        }
                                    }
                                }
                            }

                            outcome = "success";
                        } else {
                            outcome = "errorNoData";

                        }
                    } else {

                        error = root.getJSONObject("error");
                        messages = error.getJSONArray("messages");

                        outcome = "error";
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            // On a JSONException the outcome stays "", and onNotificationsFinished then leaves the
            // loading and refresh views as they are.
            return outcome;
        }

        /**
         * Clears the loading and refresh indicators, then shows the list, the "Nothing here." text
         * or an alert depending on the outcome. On success it re-arms paging when a next page
         * exists and the device is online.
         */
        protected void onNotificationsFinished(String result) {

            super.onPostExecute(result);

            if (!result.equals("")) {
                // These conditions match the ones under which onPreExecute showed the loading
                // view.
                if (!loadingMore && utils.isNetworkConnected(self) && !swipeContainer.isRefreshing()) {
                    hideLoading();
                }

                if (swipeContainer.isRefreshing()) {
                    swipeContainer.setRefreshing(false);
                }
            }

            if (result.equals("success")) {

                listView.setVisibility(View.VISIBLE);

                // A new adapter is created on every success, which resets the list's scroll; the
                // appended case restores it below.
                notificationAdapter = new com.app.inboxhr.adapter.NotificationListAdapter(MainActivity.this,FrontEngine.getInstance().getStatistics().getItems());
                listView.setAdapter(notificationAdapter);
                notificationAdapter.notifyDataSetChanged();

                // Removes the footer that onPreExecute added when a next page was expected.
                if (listView.getAdapter() != null) {
                    listView.removeFooterView(footerView);
                }

                if (appendingItems) {
                    appendingItems = false;
                    // Example: paging fired with lastInScreen 19, so row 19 is selected and the
                    // new rows start just below it.
                    listView.setSelection(scrollPosition);
                }

                if (utils.isNetworkConnected(self)) {

                    // Offline, or when no next page is known, scrolling stays disarmed.
                    if (nextPage != -1) {
                        pageToLoad = nextPage;
                        loadingMore = true;

                    } else {
                        loadingMore = false;
                    }

                } else {
                    loadingMore = false;
                }

            } else if (result.equals("errorNoData")) {

                // No items: the spinner is hidden, the empty text shown and the adapter cleared.
                spinner.setVisibility(View.INVISIBLE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("Nothing here.");
                listView.setVisibility(View.VISIBLE);
                listView.setAdapter(null);

            } else if (result.equals("error")) {

                try {

                    // Only the first server message is shown.
                    FrontEngine.getInstance().showAlertDialog(MainActivity.this, "Alert", messages.get(0).toString());

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

            // Reset for every outcome, including "", so a failed append does not make the next
            // load merge.
            appendingItems = false;
        }

        @Override
        protected String doInBackground(String... url) {
            return fetchNotifications(url);
        }

        @Override
        protected void onPostExecute(String result) {
            onNotificationsFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The full loading view is shown only for online loads that are neither appends nor
            // pull-to-refresh.
            if (!loadingMore && utils.isNetworkConnected(self)) {
                if (!swipeContainer.isRefreshing()) {
                    showLoading();
                }
            }

            if (utils.isNetworkConnected(self)) {
                if (nextPage != -1) {
                    // The footer is added whenever a next page is known and the device is online;
                    // it is removed only after a successful load.
                    listView.addFooterView(footerView);
                }
            }
        }
    }

    /**
     * Fetches one knowledge base entry by id, stores it with setKnowledgeBase and opens the
     * preview marked "notification-center". The progress dialog shown in onPreExecute is dismissed
     * when the task ends, and an error result shows the first message.
     */
    private class KnowledgeBaseTask extends AsyncTask<String, Void, String> {

        JSONObject root;
        JSONObject error;
        JSONArray messages;
        String outcome = "";
        String response = "";

        /**
         * Makes one request without a connection check. An "errorConnection" text is not valid
         * JSON, so it ends in the JSONException catch with outcome "".
         */
        protected String fetchKnowledgeBase(String... data) {

            String authorization = FrontEngine.authorization;
            String[] headers = { "Content-Type", "application/json", "Authorization", authorization };

            response = FrontEngine.getInstance().getText(data[0], headers, MainActivity.this.appContext);


            try {

                root = new JSONObject(response);

                if (!root.has("error")) {

                    // The entry is parsed as a Request and stored with
                    // FrontEngine.setKnowledgeBase for the preview screen to read.
                    Request item = new Request(root);
                    FrontEngine.getInstance().setKnowledgeBase(item);

                    outcome = "success";

                } else {

                    error = root.getJSONObject("error");
                    messages = error.getJSONArray("messages");

                    outcome = "error";
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return outcome;
        }

        protected void onKnowledgeBaseFinished(String result) {

            super.onPostExecute(result);

            // The progress indicator is dismissed before any branch, so it closes for every
            // outcome, including "".
            utils.showProgress("dismiss", MainActivity.this);

            if (result.equals("success")) {
                Intent intent = new Intent(MainActivity.this, KnowledgeBasePreviewActivity.class);
                intent.putExtra("type","notification-center");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (result.equals("error")) {
                try {
                    FrontEngine.getInstance().showAlertDialog(MainActivity.this, "Alert", messages.get(0).toString());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... url) {
            return fetchKnowledgeBase(url);
        }

        @Override
        protected void onPostExecute(String result) {
            onKnowledgeBaseFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            utils.showProgress("show", MainActivity.this);
        }
    }

    /**
     * Fetches one helpdesk issue by id and stores it with setIssue. When helpdesk.ser is missing,
     * it also downloads the full helpdesk list, caches it and prefetches its images, all on the
     * same background thread. A result of "success" opens IssueDetailActivity.
     */
    private class HelpDeskIssueTask extends AsyncTask<String, Void, String> {

        JSONObject root;
        JSONObject listRoot;
        JSONObject error;
        NoticeList helpdeskList;
        JSONArray dataArray;
        JSONArray messages;
        String outcome = "";
        String response = "";

        protected String fetchHelpDeskIssue(String... data) {

            File helpdeskFile = new File(MainActivity.this.getFilesDir(), "helpdesk.ser");

            String authorization = FrontEngine.authorization;
            String[] headers = { "Content-Type", "application/json", "Authorization", authorization };

            response = FrontEngine.getInstance().getText(data[0], headers, MainActivity.this.appContext);

            try {

                root = new JSONObject(response);

                if (!root.has("error")) {

                    Ticket issue = new Ticket(root);
                    FrontEngine.getInstance().setIssue(issue);

                    // The list is fetched only when no helpdesk.ser exists yet; an existing file
                    // is left as it is.
                    if (!helpdeskFile.exists()) {

                        String url = FrontEngine.apiBaseUrl + "helpdesk/list?pagination=0";

                        String authorization2 = FrontEngine.authorization;
                        String[] headers2 = { "Content-Type", "application/json", "Authorization", authorization2 };

                        // This second request passes MainActivity.this as its context, while the
                        // issue request passed appContext.
                        String listResponse = FrontEngine.getInstance().getText(url, headers2, MainActivity.this);

                        try {

                            listRoot = new JSONObject(listResponse);

                            if (!listRoot.has("error")) {

                                this.dataArray = listRoot.getJSONArray("data");

                                // An empty or error list response writes nothing and does not
                                // change the outcome.
                                if (this.dataArray.length() > 0) {

                                    helpdeskList = new NoticeList(this.dataArray);

                                    if (helpdeskFile.exists()) {
                                        helpdeskFile.delete();
                                    }

                                    try {

                                        String detailsJson;
                                        Gson gson = new Gson();
                                        detailsJson = gson.toJson(helpdeskList);

                                        ObjectFiles.writeStringToFile(detailsJson, helpdeskFile);

                                    } catch (NotSerializableException ex) {
                                        ex.printStackTrace();
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }


                                    // The list just written is read back through Gson, so the
                                    // image loop works on the deserialized copy.
                                    if (helpdeskFile.exists()) {

                                        try {

                                            String detailsJson = (String) ObjectFiles.readObjectFromFile(helpdeskFile);

                                            Gson gson = new Gson();

                                            helpdeskList = gson.fromJson(detailsJson, NoticeList.class);

                                        } catch (NotSerializableException ex) {
                                            ex.printStackTrace();
                                        } catch (ClassNotFoundException ex) {
                                            ex.printStackTrace();
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                    }

                                    if (helpdeskList != null && helpdeskList.getItems().size() > 0) {
                                        for (Helpdesk notice : helpdeskList.getItems()) {
                                            if (!notice.getImageUrl().equals("")) {

                                                // The local name is the last "/" segment of the
                                                // image URL, checked in FrontEngine.mediaDirectory.
                                                String[] url3 = notice.getImageUrl().split("/");

                                                File file = new File(FrontEngine.mediaDirectory, url3[url3.length - 1].toString());

                                                if (!file.exists()) {
                                                    FrontEngine.getInstance().downloadFile(notice.getImageUrl());
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                    }

                    // The outcome depends only on the issue request; failures in the list download
                    // are logged and ignored.
                    outcome = "success";

                } else {

                    error = root.getJSONObject("error");
                    messages = error.getJSONArray("messages");

                    outcome = "error";
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return outcome;
        }

        protected void onHelpDeskIssueFinished(String result) {

            super.onPostExecute(result);

            utils.showProgress("dismiss", MainActivity.this);

            if (result.equals("success")) {
                Intent intent = new Intent(MainActivity.this, IssueDetailActivity.class);
                // IssueDetailActivity receives the issue id, its title and the
                // "notification-center" type.
                intent.putExtra("issue_id", FrontEngine.getInstance().getIssue().getId());
                intent.putExtra("issue_title", FrontEngine.getInstance().getIssue().getTitle());
                intent.putExtra("type","notification-center");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            } else if (result.equals("error")) {
                try {
                    FrontEngine.getInstance().showAlertDialog(MainActivity.this, "Alert", messages.get(0).toString());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        protected String doInBackground(String... url) {
            return fetchHelpDeskIssue(url);
        }

        @Override
        protected void onPostExecute(String result) {
            onHelpDeskIssueFinished(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            utils.showProgress("show", MainActivity.this);
        }
    }

    /**
     * Sends the logout request, then clears caches, downloads, preferences and FrontEngine's
     * static collections whatever the server answered. A failed request's body is saved under
     * "logout_prefs", and the app always returns to Splash.
     */
    private class LogoutTask extends AsyncTask<String, Void, String> {

        JSONObject root;
        JSONObject body;
        JSONArray messages;
        HashMap<String,String> result;
        String status = "";
        String outcome = "";
        String code = "";
        String data = "";
        String extra = "";
        boolean success = true;

        /**
         * data here is the argument array, holding the path and the JSON body; this.data is the
         * response body taken from the result map.
         */
        protected String logout(String... data) {

            String authorization = FrontEngine.authorization;
            String[] headers = { "Content-Type", "application/json", "Authorization", authorization };

            // postRequest returns a map whose "status", "code" and "data" entries are read below.
            result = FrontEngine.getInstance().postRequest(data[0],data[1],headers, MainActivity.this.appContext);

            status = result.get("status");
            code = result.get("code");
            this.data = result.get("data");

            try {

                if (status.equals("success")) {

                    // A successful post still counts as failed when the parsed body has an "error"
                    // key.
                    root = new JSONObject(this.data);

                    if (!root.has("error")) {

                        body = root.getJSONObject("response");
                        messages = body.getJSONArray("messages");

                        success = true;
                        outcome = "success";

                    } else {

                        success = false;
                        // This write, like the one in the else branch, is wiped by
                        // prefsEditor.clear() further down; the later write under !success is the
                        // one that remains.
                        prefsEditor.putString("logout_prefs", data[1]).commit();

                        body = root.getJSONObject("error");
                        messages = body.getJSONArray("messages");

                        outcome = "error";
                    }

                } else {

                    success = false;
                    prefsEditor.putString("logout_prefs", data[1]).commit();

                    if (status.equals("errorConnection")) {
                        outcome = "errorConnection";
                    } else {
                        outcome = "error2";
                    }
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            // Cleanup runs on every outcome, so a logout attempt always leaves the device signed
            // out locally.
            FrontEngine.getInstance().clearCache(MainActivity.this);
            FrontEngine.getInstance().clearDownloads(MainActivity.this);

            // Clears every stored preference, including "logout_prefs" written above.
            prefsEditor.clear().commit();

            FrontEngine.pendingUrls.clear();
            FrontEngine.selectedEmployees.clear();
            FrontEngine.pendingNotificationIds.clear();
            FrontEngine.imageUrls.clear();
            FrontEngine.thumbUrls.clear();
            FrontEngine.videoUrls.clear();
            FrontEngine.bitmapCache.clear();
            FrontEngine.readIds.clear();

            if (FrontEngine.getInstance().getAttachmentList() != null) {
                FrontEngine.getInstance().getAttachmentList().clear();
            }

            if (FrontEngine.getInstance().getComments() != null) {
                FrontEngine.getInstance().getComments().clear();
            }

            // keep the logout request so it can be retried later
            if (!success) {
                prefsEditor.putString("logout_prefs", data[1]).commit();
            }

            return outcome;
        }

        protected void onLogoutFinished(String result) {

            super.onPostExecute(result);

            utils.showProgress("dismiss", MainActivity.this);

            if (result.equals("success")) {
            }


            // Splash is started in a cleared task whatever the outcome, which also removes this
            // activity.
            Intent intent = new Intent(MainActivity.this, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);


        }

        @Override
        protected String doInBackground(String... url) {
            return logout(url);
        }

        @Override
        protected void onPostExecute(String result) {
            onLogoutFinished(result);
        }

        @Override
        protected void onPreExecute() {
            // The progress indicator shown here is dismissed in onLogoutFinished.
            utils.showProgress("show", MainActivity.this);
            super.onPreExecute();
        }
    }

}
