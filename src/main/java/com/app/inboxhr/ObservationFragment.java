/*
 * Shows a pageable, searchable list of observations in two tabs, Employees and Clients, fed by the
 * observations/list API and by one JSON cache file per tab in the app's files directory.
 * onCreateView styles the views, picks which tabs and floating buttons appear from resolveTabMode,
 * reads the saved notification entries and launches the first EmployeeListTask or ClientListTask
 * for the selected tab. In doInBackground each list task decides between the network and its cache
 * file, merges appended pages and records the page numbers. Its onPostExecute then rebuilds the
 * adapters and sets the hasMore flags that the scroll listener checks before it requests the next
 * page. Swipe-to-refresh, tab taps and a DISPLAY_MESSAGE broadcast (received only between onResume
 * and onPause) reset the paging fields and launch a task again; forceReload, showEmployees and
 * destroyed are the state these paths share.
 */
package com.app.inboxhr;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.ObservationListAdapter;
import com.app.inboxhr.model.EmployeeReview;
import com.app.inboxhr.model.ReviewStats;
import app.serial.ObjectFiles;
import com.app.inboxhr.reflect.TypeToken;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;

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
 * Fragment whose selected tab is mirrored in the static FrontEngine.notificationsEnabled. onAttach
 * reads it, and onCreateView and each list task's onPreExecute write it back, so a new instance
 * opens on the tab shown last.
 */
public

class ObservationFragment extends BaseFragment {

    //Pagination Variables
    int
            employeePrevPage = -1,
            employeeCurrentPage = -1,
            employeeNextPage = -1;
    /**
     * employeeLoadPage is the page number put into the next employee request URL; it starts at 1
     * and becomes employeeNextPage after a successful online load. employeeScrollPos keeps the
     * last visible row when a page is appended, so the list can return there.
     */
    int
            employeeLoadPage = 1,
            employeeStartPage = 1,
            employeeScrollPos = 0;

    /**
     * A nextPage of -1, whether left from the reset or received from the server's pagination,
     * means no further page; both the scroll trigger and onPostExecute test for it.
     */
    int
            clientPrevPage = -1,
            clientCurrentPage = -1,
            clientNextPage = -1;
    int
            clientLoadPage = 1,
            clientStartPage = 1,
            clientScrollPos = 0;

    /**
     * hasMoreEmployees gates the scroll listener. It becomes true only after a successful online
     * load that reported a next page, and it is cleared as soon as a page fetch starts, so further
     * scroll callbacks cannot launch a second one. loadingMoreEmployees marks a running fetch
     * whose page is appended to the cached list instead of replacing it.
     */
    boolean
            hasMoreEmployees = false,
            loadingMoreEmployees = false;
    /**
     * Client counterparts of the two employee flags, set and cleared the same way by the client
     * branch of the scroll listener and by ClientListTask.
     */
    boolean
            hasMoreClients = false,
            loadingMoreClients = false;


    LinearLayout searchLayout;
    LinearLayout typeLayout;
    EditText searchInput;
    /**
     * Pagination footer inflated once per created view. A task's onPreExecute adds it while a next
     * page is being fetched, and its onPostExecute removes it again.
     */
    View footerView = null;
    /**
     * Entries decoded from notificationFile. The "id" value of each map is collected into
     * notifiedIds; onCreateView and the broadcast receiver also pass its "nid" value to
     * FrontEngine.cancelNotification.
     */
    ArrayList<HashMap<String, String>> notificationEntries;
    /**
     * Holds the entries as a JSON string written through ObjectFiles. When the file is absent, the
     * scroll and broadcast paths leave notifiedIds as it was.
     */
    private File notificationFile;
    /**
     * Per-tab caches: the Gson JSON of the whole loaded ReviewStats, including appended pages and
     * page numbers. Each is written after a successful fetch and read back while it is fresh or
     * when paging further.
     */
    File employeeCacheFile;
    File clientCacheFile;
    /**
     * Distinct "id" values from the notification entries, handed to both adapters; the contains
     * check keeps an id that appears twice in the file only once.
     */
    ArrayList<Integer> notifiedIds;
    ListView listView;
    ImageView searchIcon;
    TextView emptyText;
    TextView clientsTab;
    TextView employeesTab;
    View headerBar;
    ImageView spinner;
    RelativeLayout mainLayout;
    /**
     * Whole loaded list per tab. Besides its items, employeeList carries the page numbers in its
     * holiday (current), absent (next) and onTime (prev) fields, and clientList in its working
     * (current), leave (next) and late (prev) fields.
     */
    ReviewStats employeeList;
    ReviewStats clientList;
    /**
     * Only the page just fetched during an append, before its items are added to the full list.
     */
    ReviewStats employeePage;
    ReviewStats clientPage;
    /**
     * Both adapters wrap the same item list. filteredAdapter is the one shown and filtered by the
     * search box; originalAdapter serves the click handlers, which map a clicked filtered item
     * back to its index in the full list.
     */
    ObservationListAdapter originalAdapter;
    ObservationListAdapter filteredAdapter;
    /**
     * Set by the scroll listener and swipe refresh so that the next list task skips the cache-age
     * check. The first task to reach doInBackground clears it, whichever tab it serves.
     */
    boolean forceReload = false;
    /**
     * Set in onDestroy. List tasks then return an empty result, so their onPostExecute touches no
     * views.
     */
    boolean destroyed = false;
    private SwipeRefreshLayout swipeRefresh;
    int pendingCount = 0;
    /**
     * True only for reloads started by the broadcast receiver; EmployeeListTask then neither shows
     * nor hides the loading text and spinner. ClientListTask does not read it.
     */
    boolean suppressProgress = false;

    /**
     * Empty constructor used when the system recreates the fragment; the tab then comes from
     * onAttach.
     */
    public

    ObservationFragment() {
    }

    /**
     * Stores the requested tab. onAttach, which runs after construction, then sets showEmployees
     * from FrontEngine.notificationsEnabled.
     */
    @SuppressLint("ValidFragment")
    public
    ObservationFragment(boolean emp) {

        this();
        this.showEmployees = emp;
    }


    /**
     * Shows "Loading..." over the list and starts the inherited loadingAnimation on the spinner.
     * The list tasks call it only for loads that neither append a page nor come from a
     * pull-to-refresh.
     */
    public
    void showLoading() {

        emptyText.setText("Loading...");
        emptyText.setVisibility(View.VISIBLE);
        spinner.setVisibility((View.VISIBLE));
        spinner.startAnimation(loadingAnimation);
    }

    /**
     * Undoes showLoading. The spinner becomes INVISIBLE rather than GONE, so it keeps its layout
     * space.
     */
    public
    void hideLoading() {
        emptyText.setVisibility(View.GONE);
        spinner.clearAnimation();
        spinner.setVisibility((View.INVISIBLE));

    }

    /**
     * Selected tab, true for Employees and false for Clients. It decides which task the refresh,
     * scroll and broadcast paths launch and which list the search box filters.
     */
    boolean showEmployees = true;

    /**
     * In mode 2 the menu expands to the two buttons. In modes 0 and 1, and in some mode 3 cases,
     * the buttons are hidden and a tap on the menu button itself opens the single selection
     * screen.
     */
    FloatingActionMenu fabMenu;
    private
    FloatingActionButton clientFab, employeeFab;

    /**
     * Result of resolveTabMode, computed again each time the view is created.
     */
    private

    int tabMode = 2;

    /**
     * Set in onResume before the receiver is registered, and cleared in onStop.
     */
    private boolean active = true;

    /**
     * 0: employees only, 1: clients only, 2: both, 3: full access.
     */
    public

    int resolveTabMode() {
        // Admin profiles get 3 whatever the lists hold. Otherwise the sizes of FrontEngine's
        // readIds and getComments() decide: both non-empty gives 2, only readIds gives 0, only
        // comments gives 1, and both empty keeps the default 2. Example: a non-admin with three
        // readIds and no comments gets 0, so only the Employees list is shown.
        int mode = 2;
        if (FrontEngine.getInstance().getProfile().isAdmin()) {
            mode = 3;
        } else if (FrontEngine.getInstance().readIds.size() > 0 && FrontEngine.getInstance().getComments().size() > 0) {
            mode = 2;
        } else if (FrontEngine.getInstance().readIds.size() > 0 && FrontEngine.getInstance().getComments().size() == 0) {
            mode = 0;
        } else if (FrontEngine.getInstance().readIds.size() == 0 && FrontEngine.getInstance().getComments().size() > 0) {
            mode = 1;
        }
        return mode;
    }

    /**
     * Runs before onCreateView, so the tab taken from the static flag is in place when the first
     * task is launched. For modes 0 and 1, onCreateView then overwrites it.
     */
    @Override
    public
    void onAttach(Context context) {
        super.onAttach(context);
        showEmployees = FrontEngine.notificationsEnabled;
    }

    @Override
    public
    View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrontEngine.feedsFragmentName = "ObservationFragment";
        View v = inflater.inflate(R.layout.observations_fragment, container, false);
        hostActivity = getActivity();
        ((MainActivity) getActivity()).setToolbarTitle("Observations");

        // Three files in the app's private files directory: the notification entries and one list
        // cache per tab. Only File handles are made here; nothing is read yet.
        notificationFile = new File(this.getActivity().getFilesDir(), "notification_observations.ser");
        employeeCacheFile = new File(this.getActivity().getFilesDir(), "observations_employee.ser");
        clientCacheFile = new File(this.getActivity().getFilesDir(), "observations_client.ser");

        mainLayout = (RelativeLayout) v.findViewById(R.id.issue_main_rl);
        typeLayout = (LinearLayout) v.findViewById(R.id.issue_type_ll);
        listView = (ListView) v.findViewById(R.id.issue_listview);
        // The footer comes from a separate inflater; it is created once per view and reused by
        // every task started from it.
        LayoutInflater inflater0 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the list as parent for layout params but not attached, so the tasks can
        // add and remove it as the footer.
        footerView = inflater0.inflate(R.layout.pagination_footer, listView, false);
        emptyText = (TextView) v.findViewById(R.id.no_more_records);
        employeesTab = (TextView) v.findViewById(R.id.issue_active);
        clientsTab = (TextView) v.findViewById(R.id.issue_archived);
        spinner = (ImageView) v.findViewById(R.id.spinner);
        headerBar = v.findViewById(R.id.issue_bar2);
        spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);

        searchIcon = (ImageView) v.findViewById(R.id.issue_search_icon);
        searchInput = (EditText) v.findViewById(R.id.issue_search);
        searchInput.setEnabled(true);
        searchLayout = (LinearLayout) v.findViewById(R.id.issue_search_ll);
        int intColorActive = FrontEngine.getInstance().getSession().getSecondaryColor();
        searchIcon.setColorFilter(intColorActive, PorterDuff.Mode.SRC_IN);
        searchInput.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        searchInput.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        searchInput.setHint("Search by name");

        searchInput.setTypeface(typeface);
        employeesTab.setTypeface(typeface);
        clientsTab.setTypeface(typeface);

        headerBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        searchLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
        typeLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainer);
        // Places the refresh indicator's start and end offsets at 0 and 5 pixels.
        swipeRefresh.setProgressViewOffset(false, 0, 5);
        emptyText.setTypeface(typeface);
        emptyText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        mainLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

        fabMenu = (FloatingActionMenu) v.findViewById(R.id.floating_menu);
        clientFab = (FloatingActionButton) v.findViewById(R.id.fab1);
        employeeFab = (FloatingActionButton) v.findViewById(R.id.fab2);

        Drawable originalClientIcon = getResources().getDrawable(R.mipmap.bag_icon);
        Drawable originalEmployeeIcon = getResources().getDrawable(R.mipmap.hr_icon);

        originalClientIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        originalEmployeeIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        clientFab.setImageDrawable(originalClientIcon);
        employeeFab.setImageDrawable(originalEmployeeIcon);

        clientFab.setColorNormal(FrontEngine.getInstance().getSession().getSecondaryColor());
        clientFab.setColorPressed(FrontEngine.getInstance().getSession().getSecondaryColor());
        employeeFab.setColorNormal(FrontEngine.getInstance().getSession().getSecondaryColor());
        employeeFab.setColorPressed(FrontEngine.getInstance().getSession().getSecondaryColor());
        clientFab.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        employeeFab.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());

        clientFab.setLabelColors(FrontEngine.getInstance().getSession().getMainBackgroundColor(), FrontEngine.getInstance().getSession().getMainBackgroundColor(), FrontEngine.getInstance().getSession().getMainBackgroundColor());
        employeeFab.setLabelColors(FrontEngine.getInstance().getSession().getMainBackgroundColor(), FrontEngine.getInstance().getSession().getMainBackgroundColor(), FrontEngine.getInstance().getSession().getMainBackgroundColor());
        fabMenu.setMenuButtonColorNormal(FrontEngine.getInstance().getSession().getPrimaryColor());
        fabMenu.setMenuButtonColorPressed(FrontEngine.getInstance().getSession().getSecondaryColor());
        // A tap outside an open menu closes it.
        fabMenu.setClosedOnTouchOutside(true);
        // Both buttons open a selection screen with FLAG_ACTIVITY_CLEAR_TOP, so when that activity
        // already runs in the task, the activities above it are closed. Both use the same slide-up
        // transition.
        clientFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public
            void onClick(View v) {
                Intent myIntent = new Intent(getActivity(), SelectClientActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });

        employeeFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public
            void onClick(View v) {
                Intent myIntent = new Intent(getActivity(), SelectEmployeeActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });

        // Layout per mode. Modes 0 and 1 force the tab, hide the tab bar and turn the menu button
        // into a direct shortcut. Mode 2 shows the tabs and both buttons. Mode 3 shows the tabs
        // and sets the buttons from the same readIds/comments test that resolveTabMode applies to
        // non-admins.
        tabMode = resolveTabMode();
        switch (tabMode) {
            // Employee-only: the forced tab is also written to the static flag, so later instances
            // open on it.
            case 0:
                showEmployees = true;
                searchInput.setHint("Search by employee");
                FrontEngine.notificationsEnabled = showEmployees;
                typeLayout.setVisibility(View.GONE);
                clientFab.setVisibility(View.GONE);
                employeeFab.setVisibility(View.GONE);
                fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
                    @Override
                    public
                    void onClick(View v) {
                        Intent myIntent = new Intent(getActivity(), SelectEmployeeActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(myIntent);
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                    }
                });
                break;
            // Client-only counterpart of case 0; its menu button opens the client selection
            // screen.
            case 1:
                showEmployees = false;
                searchInput.setHint("Search by client");
                FrontEngine.notificationsEnabled = showEmployees;
                typeLayout.setVisibility(View.GONE);
                clientFab.setVisibility(View.GONE);
                employeeFab.setVisibility(View.GONE);
                fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
                    @Override
                    public
                    void onClick(View v) {
                        Intent myIntent = new Intent(getActivity(), SelectClientActivity.class);
                        myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(myIntent);
                        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                    }
                });
                break;
            case 2:
                typeLayout.setVisibility(View.VISIBLE);
                clientFab.setVisibility(View.VISIBLE);
                employeeFab.setVisibility(View.VISIBLE);
                break;
            // Admin case: the tab bar stays visible, and when both lists are empty the whole menu
            // is hidden.
            case 3:
                typeLayout.setVisibility(View.VISIBLE);
                if (FrontEngine.getInstance().readIds.size() > 0 && FrontEngine.getInstance().getComments().size() > 0) {
                    clientFab.setVisibility(View.VISIBLE);
                    employeeFab.setVisibility(View.VISIBLE);
                } else if (FrontEngine.getInstance().readIds.size() == 0 && FrontEngine.getInstance().getComments().size() == 0) {
                    clientFab.setVisibility(View.GONE);
                    employeeFab.setVisibility(View.GONE);
                    fabMenu.setVisibility(View.GONE);
                } else if (FrontEngine.getInstance().readIds.size() > 0 && FrontEngine.getInstance().getComments().size() == 0) {
                    employeeFab.setVisibility(View.GONE);
                    clientFab.setVisibility(View.GONE);
                    fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
                        @Override
                        public
                        void onClick(View v) {
                            Intent myIntent = new Intent(getActivity(), SelectEmployeeActivity.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(myIntent);
                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        }
                    });
                } else if (FrontEngine.getInstance().readIds.size() == 0 && FrontEngine.getInstance().getComments().size() > 0) {
                    clientFab.setVisibility(View.GONE);
                    employeeFab.setVisibility(View.GONE);
                    fabMenu.setOnMenuButtonClickListener(new View.OnClickListener() {
                        @Override
                        public
                        void onClick(View v) {
                            Intent myIntent = new Intent(getActivity(), SelectClientActivity.class);
                            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(myIntent);
                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        }
                    });
                }
                break;
        }

        // Pagination trigger. onScroll runs repeatedly while the list moves, so each branch needs
        // its hasMore flag and clears it when it launches a fetch; only the branch for the tab on
        // screen can fire.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public
            void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public
            void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                          int totalItemCount) {

                if (hasMoreEmployees && showEmployees) {

                    // Index of the last visible row. Both indices count any header or footer rows
                    // the ListView holds.
                    int lastInScreen = firstVisibleItem + visibleItemCount - 1;

                    int lastItem = totalItemCount - 1; // since its zero-based

                    // Expected index of the last row once the loaded pages are complete: 10 while
                    // employeeLoadPage is 1, otherwise (employeeLoadPage - 1) ×
                    // FrontEngine.retryLimit. Example: with employeeLoadPage 3 the value is 2 ×
                    // retryLimit, and the fetch fires only when the last row index equals it
                    // exactly.
                    int screenLength = employeeLoadPage > 1 ? (employeeLoadPage - 1) * FrontEngine.retryLimit : 10;

                    // All conditions must hold: the list is scrolled to its last row, a next page
                    // above 1 is known, and the last index equals screenLength.
                    if (hasMoreEmployees && lastInScreen == lastItem && employeeNextPage != -1 && screenLength == lastItem && employeeNextPage > 1) {

                        // forceReload makes the task fetch this page from the network without the
                        // cache-age check; loadingMoreEmployees tells it to append the page to the
                        // cached list.
                        forceReload = true;
                        loadingMoreEmployees = true;

                        // Saved so onPostExecute can select this row again after the adapter is
                        // rebuilt with the longer list.
                        employeeScrollPos = lastInScreen;

                        if (showEmployees) {

                            suppressProgress = false;
                            // Reloads the notification entries so the rebuilt adapter gets the
                            // current ids. Unlike onCreateView, this path cancels no system
                            // notifications.
                            if (notificationFile.exists()) {
                                try {

                                    String str = (String) ObjectFiles.readObjectFromFile(notificationFile);
                                    Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                                    }.getType();
                                    notificationEntries = new Gson().fromJson(str, type);

                                } catch (NotSerializableException e) {
                                    e.printStackTrace();

                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Collects each distinct "id". Integer.valueOf throws
                                // NumberFormatException when an entry lacks the key or holds a
                                // non-number.
                                if (notificationEntries != null && notificationEntries.size() > 0) {
                                    notifiedIds = new ArrayList<>();
                                    for (int f = 0; f < notificationEntries.size(); f++) {
                                        if (!notifiedIds.contains(Integer.valueOf(notificationEntries.get(f).get("id")))) {
                                            notifiedIds.add(Integer.valueOf(notificationEntries.get(f).get("id")));
                                        }
                                    }
                                } else {
                                    notifiedIds = new ArrayList<>();
                                }
                            }

                            String url = FrontEngine.apiBaseUrl + "observations/list?pagination=1&type=Employee&page=" + employeeLoadPage;
                            // executeOnExecutor runs onPreExecute synchronously before it returns,
                            // while hasMoreEmployees is still true. That callback therefore adds
                            // the footer and skips the full-screen loading text; the flag is
                            // cleared only after this call.
                            new EmployeeListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                        }
                        // Cleared after the launch so repeated scroll callbacks cannot start a
                        // second fetch; onPostExecute sets it again when another page exists.
                        hasMoreEmployees = false;

                    }
                } else if (hasMoreClients && !showEmployees) {

                    // Client counterpart of the employee branch, using the client paging fields,
                    // the Client URL type and ClientListTask.
                    int lastInScreen = firstVisibleItem + visibleItemCount - 1;

                    int lastItem = totalItemCount - 1; // since its zero-based

                    int screenLength = clientLoadPage > 1 ? (clientLoadPage - 1) * FrontEngine.retryLimit : 10;

                    if (hasMoreClients && lastInScreen == lastItem && clientNextPage != -1 && screenLength == lastItem && clientNextPage > 1) {

                        forceReload = true;
                        loadingMoreClients = true;

                        clientScrollPos = lastInScreen;

                        if (!showEmployees) {

                            suppressProgress = false;
                            if (notificationFile.exists()) {
                                try {

                                    String str = (String) ObjectFiles.readObjectFromFile(notificationFile);
                                    Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                                    }.getType();
                                    notificationEntries = new Gson().fromJson(str, type);

                                } catch (NotSerializableException e) {
                                    e.printStackTrace();

                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();

                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                if (notificationEntries != null && notificationEntries.size() > 0) {
                                    notifiedIds = new ArrayList<>();
                                    for (int f = 0; f < notificationEntries.size(); f++) {
                                        if (!notifiedIds.contains(Integer.valueOf(notificationEntries.get(f).get("id")))) {
                                            notifiedIds.add(Integer.valueOf(notificationEntries.get(f).get("id")));
                                        }
                                    }
                                } else {
                                    notifiedIds = new ArrayList<>();
                                }
                            }

                            String url = FrontEngine.apiBaseUrl + "observations/list?pagination=1&type=Client&page=" + clientLoadPage;
                            new ClientListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                        }
                        hasMoreClients = false;

                    }
                }

            }
        });

        // A pull resets the tab on screen to page 1 and forces a network fetch. Because hasMore is
        // false and the refresh indicator is showing, the task shows neither the footer nor the
        // loading text, and its onPostExecute stops the indicator.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            public
            void onRefresh() {

                forceReload = true;

                if (showEmployees) {

                    // Setting nextPage and currentPage to -1 drops the page numbers of the earlier
                    // load. loadingMoreEmployees is not set, so the reply replaces the cached list
                    // instead of being appended to it.
                    employeeLoadPage = 1;
                    employeeNextPage = -1;
                    employeeCurrentPage = -1;
                    hasMoreEmployees = false;

                    suppressProgress = false;

                    String url = FrontEngine.apiBaseUrl + "observations/list?pagination=1&type=Employee&page=" + employeeLoadPage;
                    new EmployeeListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

                } else {

                    // Same reset for clients. suppressProgress is left as it was, since
                    // ClientListTask does not read it.
                    clientLoadPage = 1;
                    clientNextPage = -1;
                    clientCurrentPage = -1;
                    hasMoreClients = false;

                    String url = FrontEngine.apiBaseUrl + "observations/list?pagination=1&type=Client&page=" + clientLoadPage;
                    new ClientListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                }
            }
        });

        // Starts empty, so a missing notification file gives the adapters no ids.
        notifiedIds = new ArrayList<>();
        if (notificationFile.exists()) {
            try {

                String str = (String) ObjectFiles.readObjectFromFile(notificationFile);
                Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                }.getType();
                notificationEntries = new Gson().fromJson(str, type);

            } catch (NotSerializableException e) {
                e.printStackTrace();

            } catch (ClassNotFoundException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
            // Opening the screen cancels each system notification listed in the file by its "nid"
            // and gathers the distinct "id" values for the adapters. The file itself is not
            // removed here.
            if (notificationEntries != null && notificationEntries.size() > 0) {
                notifiedIds = new ArrayList<>();
                for (int f = 0; f < notificationEntries.size(); f++) {
                    int intNotificationId = Integer.valueOf(notificationEntries.get(f).get("nid"));
                    FrontEngine.cancelNotification(getActivity(), intNotificationId);
                    if (!notifiedIds.contains(Integer.valueOf(notificationEntries.get(f).get("id")))) {
                        notifiedIds.add(Integer.valueOf(notificationEntries.get(f).get("id")));
                    }
                }
            } else {
                notifiedIds = new ArrayList<>();
            }
        }

        employeesTab.setText("Employees");
        clientsTab.setText("Clients");


        // First load for the selected tab, with employeeLoadPage or clientLoadPage (1 on a new
        // instance). forceReload is false, so a cache younger than
        // FrontEngine.refreshIntervalMillis is shown without a request.
        if (showEmployees) {

            employeesTab.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
            clientsTab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());


            String url = FrontEngine.apiBaseUrl + "observations/list?pagination=1&type=Employee&page=" + employeeLoadPage;
            new EmployeeListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        } else {

            employeesTab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            clientsTab.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());

            String url = FrontEngine.apiBaseUrl + "observations/list?pagination=1&type=Client&page=" + clientLoadPage;
            new ClientListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
        }

        // Reset only after the task is launched, so that task's onPreExecute saw the value left
        // from before.
        suppressProgress = false;

        // Acts only when switching away from Clients; a tap on the tab already shown does nothing.
        employeesTab.setOnClickListener(new View.OnClickListener() {

            public

            void onClick(View v) {
                if (!showEmployees) {
                    showEmployees = true;
                    hasMoreEmployees = false;
                    employeesTab.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
                    clientsTab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

                    // Empties the shown adapter at once, so client rows disappear while the
                    // employee list loads.
                    if (clientList != null && clientList.getItems().size() > 0) {
                        filteredAdapter.updateItems(new ArrayList<EmployeeReview>());
                    }

                    // Restores the page numbers stored in the in-memory employee list: the next
                    // page goes into employeeNextPage and employeeLoadPage, and the current page
                    // into employeeCurrentPage.
                    if (employeeList != null && employeeList.getItems().size() > 0 && employeeList.getAbsent() > 0) {
                        employeeNextPage = employeeList.getAbsent();
                        employeeCurrentPage = employeeList.getHoliday();
                        employeeLoadPage = employeeNextPage;
                    }

                    // Requests page 1 without setting forceReload, so a fresh cache file is used
                    // instead of the request.
                    String url = FrontEngine.apiBaseUrl + "observations/list?pagination=1&type=Employee&page=1";
                    new EmployeeListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                }
            }
        });

        clientsTab.setOnClickListener(new View.OnClickListener() {

            public
            void onClick(View v) {
                if (showEmployees) {

                    showEmployees = false;
                    hasMoreClients = false;
                    employeesTab.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                    clientsTab.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());

                    // Client counterpart: clears the employee rows from the shown adapter before
                    // the client list loads.
                    if (employeeList != null && employeeList.getItems().size() > 0) {
                        filteredAdapter.updateItems(new ArrayList<EmployeeReview>());
                    }

                    // Restores client paging from the in-memory list's leave (next) and working
                    // (current) fields when a next page above 0 is stored.
                    if (clientList != null && clientList.getItems().size() > 0 && clientList.getLeave() > 0) {
                        clientNextPage = clientList.getLeave();
                        clientCurrentPage = clientList.getWorking();
                        clientLoadPage = clientNextPage;
                    }

                    String url = FrontEngine.apiBaseUrl + "observations/list?pagination=1&type=Client&page=1";
                    new ClientListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                }
            }
        });

        // Only onTextChanged acts. It filters the shown adapter for the selected tab once a
        // non-empty list has loaded. A later load builds new adapters, and the text already in the
        // box is not applied to them.
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public
            void afterTextChanged(Editable s) {

            }

            @Override
            public
            void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {

            }

            @Override
            public
            void onTextChanged(CharSequence text, int start, int before, int count) {

                if (showEmployees) {
                    if (employeeList != null && employeeList.getItems().size() > 0 && filteredAdapter != null) {

                        filteredAdapter.getFilter().filter(text);
                    }
                } else {

                    if (clientList != null && clientList.getItems().size() > 0 && filteredAdapter != null) {

                        filteredAdapter.getFilter().filter(text);
                    }
                }
            }
        });

        // Written back so the tab shown persists in the static flag for later instances.
        FrontEngine.notificationsEnabled = showEmployees;

        return v;
    }

    /**
     * Handles the app's DISPLAY_MESSAGE broadcast while it is registered. The "message_int" extra
     * selects the action, and only REQUEST_CODE_1109 (employees) and REQUEST_CODE_1110 (clients)
     * are handled.
     */
    private final

    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public
        void onReceive(Context context, Intent intent) {

            if (intent != null) {
                // A missing "message_int" reads as 0. That matches neither code, so the screen
                // stays as it is.
                int intDisplayType = intent.getExtras().getInt("message_int", 0);
                intent.getExtras().getInt("message_view_int", 0);

                if (intDisplayType == AppConstants.REQUEST_CODE_1110 || intDisplayType == AppConstants.REQUEST_CODE_1109) {

                    if (notificationFile.exists()) {
                        try {

                            String str = (String) ObjectFiles.readObjectFromFile(notificationFile);
                            Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();
                            notificationEntries = new Gson().fromJson(str, type);

                        } catch (NotSerializableException e) {
                            e.printStackTrace();

                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Same rebuild of notifiedIds as in onCreateView, so the reload below gets
                        // the current ids.
                        if (notificationEntries != null && notificationEntries.size() > 0) {
                            notifiedIds = new ArrayList<>();
                            for (int f = 0; f < notificationEntries.size(); f++) {
                                int intNotificationId = Integer.valueOf(notificationEntries.get(f).get("nid"));
                                // Only dismiss the system notifications while the screen is in the foreground
                                if (active) {
                                    FrontEngine.cancelNotification(getActivity(), intNotificationId);
                                }
                                if (!notifiedIds.contains(Integer.valueOf(notificationEntries.get(f).get("id")))) {
                                    notifiedIds.add(Integer.valueOf(notificationEntries.get(f).get("id")));
                                }
                            }
                        } else {
                            notifiedIds = new ArrayList<>();
                        }
                    }

                    // Only the list of the tab on screen reloads, and only for the code that
                    // matches it. A code for the other tab just updates notifiedIds and, while
                    // active, cancels the notifications.
                    if (showEmployees && intDisplayType == AppConstants.REQUEST_CODE_1109) {

                        employeeLoadPage = 1;
                        employeeNextPage = -1;
                        employeeCurrentPage = -1;
                        hasMoreEmployees = false;
                        // Keeps the loading text hidden for this background reload. forceReload is
                        // not set, so the task still applies the cache-age rule before fetching
                        // page 1.
                        suppressProgress = true;

                        String url = FrontEngine.apiBaseUrl + "observations/list?pagination=1&type=Employee&page=" + employeeLoadPage;
                        new EmployeeListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

                    } else if (!showEmployees && intDisplayType == AppConstants.REQUEST_CODE_1110) {

                        clientLoadPage = 1;
                        clientNextPage = -1;
                        clientCurrentPage = -1;
                        hasMoreClients = false;
                        suppressProgress = true;

                        String url = FrontEngine.apiBaseUrl + "observations/list?pagination=1&type=Client&page=" + clientLoadPage;
                        new ClientListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    }
                }
            }
        }
    };

    /**
     * destroyed is set after super.onDestroy(). A list task still in doInBackground then returns
     * an empty string, and its onPostExecute skips all view work.
     */
    @Override
    public
    void onDestroy() {
        super.onDestroy();
        destroyed = true;
        try {
            // The receiver is not registered here, as onPause has unregistered it. Unregistering
            // it then throws IllegalArgumentException, which is ignored here.
            getActivity().unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            // Ignore
        }
    }


    @Override
    public
    void onResume() {
        super.onResume();

        // Marks the screen as in the foreground for the receiver. Registration follows, so
        // broadcasts arrive only between onResume and onPause.
        active = true;
        // Registered on every resume and unregistered in onPause.
        getActivity().registerReceiver(refreshReceiver, new IntentFilter("com.app.inboxhr.DISPLAY_MESSAGE"));
        // Reports a screen view named "Observations" to the Google Analytics tracker on each
        // resume.
        com.google.android.gms.analytics.Tracker mTracker = FrontEngine.getInstance().getDefaultTracker();
        mTracker.setScreenName("Observations");
        mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

    }

    @Override
    public
    void onPause() {
        super.onPause();
        // Pairs with the registration in onResume; each pause removes it.
        getActivity().unregisterReceiver(refreshReceiver);
    }

    @Override
    public
    void onStop() {
        super.onStop();
        // Cleared after onPause has run; onResume sets it back before the receiver is registered
        // again.
        active = false;
    }

    /**
     * Fetches one observation by URL, stores it through FrontEngine.setObservation and opens
     * ObservationDetailActivity for it. The list tasks use it when a pending request id is not in
     * the loaded list. Unlike the list tasks, it does not check destroyed.
     */
    private
    class ObservationDetailTask extends AsyncTask<String, Void, String> {

        JSONObject objJson;
        JSONArray messages;
        JSONObject objError;
        String result = "", resp = "";

        @Override
        protected

        String doInBackground(String... params) {

            // Header name and value pairs: JSON content type and the stored authorization.
            String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};

            resp = FrontEngine.getInstance().getText(params[0], headers, hostActivity);

            try {

                objJson = new JSONObject(resp);

                // Any reply without an "error" key counts as success, and its "data" object
                // becomes the stored observation. A reply that is not JSON, or that lacks "data",
                // ends in JSONException and leaves result empty.
                if (!objJson.has("error")) {

                    JSONObject item = objJson.getJSONObject("data");
                    EmployeeReview employeeItem = new EmployeeReview(item);
                    FrontEngine.getInstance().setObservation(employeeItem);

                    result = "success";

                } else {

                    objError = objJson.getJSONObject("error");
                    messages = objError.getJSONArray("messages");
                    result = "error";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected

        void onPostExecute(String result) {
            super.onPostExecute(result);

            // Only "success" opens the detail screen; "error" and an empty result show nothing.
            if (result.equals("success")) {

                EmployeeReview item = FrontEngine.getInstance().getObservation();

                Intent i = new Intent(getActivity(), ObservationDetailActivity.class);

                // Employee observations pass the reviewed employee's id and name, and every other
                // type passes the team's. Every path that opens the detail screen in this class
                // sets the "type" extra to "notification-center".
                if (item.getType().equals("Employee")) {
                    i.putExtra("observationId", item.getReviewed().getToEmployee().getId());
                    i.putExtra("observationTitle", item.getReviewed().getToEmployee().getName());
                } else {
                    i.putExtra("observationId", item.getReviewed().getToTeam().getId());
                    i.putExtra("observationTitle", item.getReviewed().getToTeam().getName());
                }
                i.putExtra("observationType", item.getType());
                i.putExtra("type", "notification-center");
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startActivity(i);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);

            }
        }
    }


    /**
     * Loads the client observations list. doInBackground chooses between the network and the cache
     * file, parses or merges the reply and records the page numbers. onPostExecute maps the result
     * string ("success", "error", "errorNoData", "errorConnection", or "" once destroyed) to the
     * view state.
     */
    private
    class ClientListTask extends AsyncTask<String, Void, String> {

        JSONObject objJson;
        JSONArray messages, data;
        JSONObject objError, objPaging;
        String result = "", resp = "";

        @Override
        protected

        void onPreExecute()

        {
            super.onPreExecute();
            // Saves the tab to the static flag again whenever a client load starts.
            FrontEngine.notificationsEnabled = showEmployees;

            // Full-screen loading text only for a load that does not append a page, with a network
            // and no pull-to-refresh running; appends use the footer instead.
            if (!hasMoreClients && connectionChecker.isNetworkConnected(getActivity()) && !swipeRefresh.isRefreshing()) {
                showLoading();
            }

            // The footer is added only while hasMoreClients is still true, which holds for the
            // scroll-triggered fetch.
            if (connectionChecker.isNetworkConnected(getActivity()) && clientNextPage != -1 && hasMoreClients) {
                listView.addFooterView(footerView);
            }
        }

        @Override
        protected

        String doInBackground(String... params) {

            // Forced reloads and a missing cache always go to the network. An existing cache is
            // reused unless its saved load time is older than FrontEngine.refreshIntervalMillis.
            // Example: for a cache saved at time T, a task at T plus half the interval reads the
            // file, while a task more than one interval after T fetches again.
            if (forceReload) {

                // Consumed here on the worker thread, so one forced reload affects only the next
                // task that reaches this point.
                forceReload = false;

                String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};

                resp = FrontEngine.getInstance().getText(params[0], headers, hostActivity);
                FrontEngine.clientLoadTime = System.currentTimeMillis();

                // The load time is saved in preferences under DATE_LOAD_CLIENT, so the freshness
                // check still works after the process restarts; commit() writes synchronously,
                // which this worker thread can wait for.
                editor.putLong(AppConstants.DATE_LOAD_CLIENT, FrontEngine.clientLoadTime).commit();
            } else if (!clientCacheFile.exists()) {

                String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                resp = FrontEngine.getInstance().getText(params[0], headers, hostActivity);
                FrontEngine.clientLoadTime = System.currentTimeMillis();

                editor.putLong(AppConstants.DATE_LOAD_CLIENT, FrontEngine.clientLoadTime).commit();
            } else {

                // A missing preference reads as 0, so the elapsed time is large and a fetch
                // follows.
                FrontEngine.clientLoadTime = preferences.getLong(AppConstants.DATE_LOAD_CLIENT, 0);
                long timeStart = FrontEngine.clientLoadTime;
                // The current time at the moment the task runs.
                long timeNow = System.currentTimeMillis();

                // Fetch again only when the cached list is older than the refresh interval
                if (timeNow - timeStart > FrontEngine.refreshIntervalMillis) {

                    String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                    resp = FrontEngine.getInstance().getText(params[0], headers, hostActivity);
                    FrontEngine.clientLoadTime = System.currentTimeMillis();

                    editor.putLong(AppConstants.DATE_LOAD_CLIENT, FrontEngine.clientLoadTime).commit();

                } else {

                    resp = "errorConnection";
                }
            }

            // Reached both when the request returned "errorConnection" and when the cache was
            // fresh enough to skip the network. With no cache file, or an unreadable one, the
            // result is "errorNoData".
            if (resp.equals("errorConnection")) {

                if (clientCacheFile.exists()) {
                    try {
                        String str = (String) ObjectFiles.readObjectFromFile(clientCacheFile);
                        clientList = new Gson().fromJson(str, ReviewStats.class);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // When the cached list stores a next page above 0, paging resumes from it: the
                    // next page goes into clientNextPage and clientLoadPage, and the current page
                    // into clientCurrentPage. A stored -1 leaves these fields untouched.
                    if (clientList != null && clientList.getLeave() > 0) {
                        clientNextPage = clientList.getLeave();
                        clientCurrentPage = clientList.getWorking();
                        clientLoadPage = clientNextPage;
                    }

                    // A failed read leaves clientList as it was, so an earlier in-memory list
                    // still counts as success; a result of "success" here involves no request.
                    result = clientList != null ? "success" : "errorNoData";
                } else {
                    result = "errorNoData";
                }

            } else {
                try {

                    objJson = new JSONObject(resp);

                    // An "error" key marks a server-side failure whose messages feed the alert.
                    // Otherwise "data" and "pagination" are required, and a missing one throws
                    // JSONException, which becomes "errorConnection".
                    if (!objJson.has("error")) {
                        data = objJson.getJSONArray("data");
                        objPaging = objJson.getJSONObject("pagination");

                        // The three page numbers are taken before the emptiness check, so they
                        // change even when the page has no rows.
                        clientPrevPage = objPaging.getInt("prev");
                        clientCurrentPage = objPaging.getInt("current");
                        clientNextPage = objPaging.getInt("next");

                        if (data.length() > 0) {

                            // Appending reads the merged list so far from the cache, adds this
                            // page's items after it, then deletes the file so it can be written
                            // again with the longer list. Example: a cache of 20 items plus a page
                            // of 10 gives 30 items saved back.
                            if (loadingMoreClients) {
                                try {
                                    String str = (String) ObjectFiles.readObjectFromFile(clientCacheFile);
                                    clientList = new Gson().fromJson(str, ReviewStats.class);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                clientPage = new ReviewStats(data);
                                clientList.getItems().addAll(clientPage.getItems());
                                clientCacheFile.delete();
                            } else {
                                // A load that does not append replaces the list with just this
                                // page.
                                clientList = new ReviewStats(data);
                            }

                            // The page numbers travel inside the list object, so a later cache
                            // read can restore them.
                            clientList.setWorking(clientCurrentPage);
                            clientList.setLeave(clientNextPage);
                            clientList.setLate(clientPrevPage);

                            // The old file is removed before the current list is written. If the
                            // write fails, no cache is left, and the next task goes to the
                            // network.
                            if (clientCacheFile.exists()) clientCacheFile.delete();
                            try {
                                Gson json = new Gson();
                                ObjectFiles.writeStringToFile(json.toJson(clientList), clientCacheFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Reading back replaces clientList with the copy decoded from the file
                            // just written.
                            if (clientCacheFile.exists()) {
                                try {
                                    String str = (String) ObjectFiles.readObjectFromFile(clientCacheFile);
                                    clientList = new Gson().fromJson(str, ReviewStats.class);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Downloads each team image not yet in FrontEngine.mediaDirectory,
                            // naming the local file after the last URL path segment. Example: a
                            // URL ending in "a/b/logo.png" is checked as mediaDirectory/logo.png.
                            if (clientList.getItems() != null && clientList.getItems().size() > 0) {
                                for (int i = 0; i < clientList.getItems().size(); i++) {
                                    if (clientList.getItems().get(i).getReviewed().getToTeam() != null) {

                                        String src = clientList.getItems().get(i).getReviewed().getToTeam().getImageUrl();

                                        // Items with an empty image URL are skipped.
                                        if (!src.equals("")) {
                                            String[] path = src.split("/");
                                            String name = path[path.length - 1].toString();

                                            File file = new File(FrontEngine.mediaDirectory, name);
                                            if (!file.exists()) {
                                                FrontEngine.getInstance().downloadFile(src);
                                            }
                                        }
                                    }
                                }
                            }

                            result = "success";

                        } else {

                            // An empty page deletes the cache, so the next task fetches again, and
                            // the screen shows "Nothing here." This also holds for an empty page
                            // fetched during an append.
                            if (clientCacheFile.exists()) clientCacheFile.delete();

                            result = "errorNoData";
                        }
                    } else {

                        objError = objJson.getJSONObject("error");
                        messages = objError.getJSONArray("messages");
                        result = "error";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that is not valid JSON is handled like a connection failure: the
                    // footer is removed and the current list stays visible.
                    result = "errorConnection";
                }
            }

            // An empty string tells onPostExecute that the fragment is gone.
            return !destroyed ? result : "";
        }

        @Override
        protected

        void onPostExecute(String result) {

            super.onPostExecute(result.toString());

            // Progress cleanup runs only for a live fragment. For a scroll fetch, hasMoreClients
            // was true in onPreExecute but is false now, so hideLoading runs although showLoading
            // did not; it only hides views.
            if (!result.equals("")) {

                if (!hasMoreClients && connectionChecker.isNetworkConnected(getActivity()) && !swipeRefresh.isRefreshing())
                    hideLoading();

                // Stops the pull-to-refresh indicator once any result arrives.
                if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            }

            if (result.equals("success")) {

                if (!loadingAnimation.hasEnded()) {
                    spinner.clearAnimation();
                    spinner.setVisibility((View.INVISIBLE));
                }
                // When FrontEngine.hasPendingPosts is set, this load serves a pending request for
                // one client observation identified by FrontEngine.lastRequestId. Each loaded item
                // whose team id matches opens the detail screen; with no match, the detail is
                // fetched by id. The list adapter is not rebuilt on this path.
                if (FrontEngine.hasPendingPosts) {

                    FrontEngine.hasPendingPosts = false;
                    // Integer.valueOf throws NumberFormatException when lastRequestId is not
                    // numeric.
                    int itemId = Integer.valueOf(FrontEngine.lastRequestId);
                    boolean foundId = false;

                    for (int i = 0; i < clientList.getItems().size(); i++) {
                        EmployeeReview item = clientList.getItems().get(i);
                        if (item.getReviewed().getToTeam().getId() == itemId) {
                            foundId = true;
                            FrontEngine.getInstance().setObservation(item);
                            EmployeeReview item3 = FrontEngine.getInstance().getObservation();

                            Intent i3 = new Intent(getActivity(), ObservationDetailActivity.class);
                            i3.putExtra("observationId", item3.getReviewed().getToTeam().getId());
                            i3.putExtra("observationTitle", item3.getReviewed().getToTeam().getName());
                            i3.putExtra("observationType", item3.getType());
                            i3.putExtra("type", "notification-center");
                            i3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(i3);
                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        }

                    }
                    if (!foundId) {

                        FrontEngine.hasPendingPosts = false;

                        String idStr = "observations/details?id=" + itemId + "&type=Client";
                        String url = FrontEngine.apiBaseUrl + idStr;

                        new ObservationDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    }
                } else {

                    emptyText.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    // Both adapters share clientList's item list; the click handler below needs
                    // both.
                    originalAdapter = new ObservationListAdapter(getActivity(), clientList.getItems(), notifiedIds);
                    filteredAdapter = new ObservationListAdapter(getActivity(), clientList.getItems(), notifiedIds);
                    filteredAdapter.notifyDataSetChanged();

                    listView.setAdapter(filteredAdapter);

                    // Removes the footer added in onPreExecute for an append.
                    if (listView.getAdapter() != null) {
                        listView.removeFooterView(footerView);
                    }
                    if (listView.getAdapter() != null) {
                        listView.removeFooterView(footerView);
                    }
                    // Setting a new adapter returns the list to the top, so after an append the
                    // saved row is selected to bring the user back to where paging began.
                    if (loadingMoreClients) {
                        loadingMoreClients = false;
                        listView.setSelection(clientScrollPos);
                    }

                    // More pages are offered only online and when the server reported a next page;
                    // clientLoadPage then holds that page for the scroll listener's URL.
                    if (connectionChecker.isNetworkConnected(getActivity())) {

                        if (clientNextPage != -1) {
                            clientLoadPage = clientNextPage;
                            hasMoreClients = true;
                        } else {
                            hasMoreClients = false;
                        }
                    } else {
                        hasMoreClients = false;
                    }


                    // Set on every successful load. The clicked position refers to the filtered
                    // adapter; indexOfItem maps that item to its index in the full list, and that
                    // item is stored in FrontEngine and opened. Example: with a search narrowing
                    // the list to one row, position 0 may map to index 7 of clientList.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public
                        void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            EmployeeReview i = filteredAdapter.getItemAt(position);

                            int itemPos = originalAdapter.indexOfItem(i);

                            EmployeeReview item = clientList.getItems().get(itemPos);

                            FrontEngine.getInstance().setObservation(item);

                            Intent i2 = new Intent(getActivity(), ObservationDetailActivity.class);

                            if (item.getType().equals("Employee")) {
                                i2.putExtra("observationId", item.getReviewed().getToEmployee().getId());
                                i2.putExtra("observationTitle", item.getReviewed().getToEmployee().getName());
                            } else {
                                i2.putExtra("observationId", item.getReviewed().getToTeam().getId());
                                i2.putExtra("observationTitle", item.getReviewed().getToTeam().getName());
                            }
                            i2.putExtra("observationType", item.getType());
                            i2.putExtra("type", "notification-center");
                            i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(i2);
                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        }
                    });
                }
            } else if (result.equals("errorConnection")) {
                // Keeps whatever list is shown, removes the append footer and ends the append
                // state. hasMoreClients stays false, so no further page is requested until another
                // load succeeds.
                spinner.setVisibility((View.INVISIBLE));
                if (listView.getAdapter() != null) {
                    listView.removeFooterView(footerView);
                }
                loadingMoreClients = false;
                emptyText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

            } else if (result.equals("errorNoData")) {
                // Hides the list and shows the empty message in its place.
                spinner.setVisibility((View.INVISIBLE));
                listView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("Nothing here.");
            } else if (result.equals("error")) {
                spinner.setVisibility((View.INVISIBLE));
                try {
                    // Shows the first server message in an alert.
                    FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", messages.get(0).toString());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Employee counterpart of ClientListTask, with the same network-or-cache decision and result
     * strings. It differs in honouring suppressProgress, storing paging in the holiday, absent and
     * onTime fields, checking employee pictures, and using hasPendingKnowledge for the
     * pending-request path.
     */
    private
    class EmployeeListTask extends AsyncTask<String, Void, String> {

        JSONObject objJson;
        JSONArray messages, data;
        JSONObject objError, objPaging;
        String result = "", resp = "";

        @Override
        protected

        String doInBackground(String... params) {

            // Same order as the client task: forced reload, then missing cache, then the age of
            // the DATE_LOAD_EMPLOYEE time against FrontEngine.refreshIntervalMillis.
            if (forceReload) {

                forceReload = false;

                String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};

                resp = FrontEngine.getInstance().getText(params[0], headers, hostActivity);
                FrontEngine.employeeLoadTime = System.currentTimeMillis();

                editor.putLong(AppConstants.DATE_LOAD_EMPLOYEE, FrontEngine.employeeLoadTime).commit();
            } else if (!employeeCacheFile.exists()) {


                String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                resp = FrontEngine.getInstance().getText(params[0], headers, hostActivity);
                FrontEngine.employeeLoadTime = System.currentTimeMillis();

                editor.putLong(AppConstants.DATE_LOAD_EMPLOYEE, FrontEngine.employeeLoadTime).commit();
            } else {

                FrontEngine.employeeLoadTime = preferences.getLong(AppConstants.DATE_LOAD_EMPLOYEE, 0);
                long timeStart = FrontEngine.employeeLoadTime;
                long timeNow = System.currentTimeMillis();

                // Fetch again only when the cached list is older than the refresh interval
                if (timeNow - timeStart > FrontEngine.refreshIntervalMillis) {

                    String[] headers = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                    resp = FrontEngine.getInstance().getText(params[0], headers, hostActivity);
                    FrontEngine.employeeLoadTime = System.currentTimeMillis();

                    editor.putLong(AppConstants.DATE_LOAD_EMPLOYEE, FrontEngine.employeeLoadTime).commit();

                } else {

                    resp = "errorConnection";
                }
            }

            // Here "errorConnection" comes either from a failed request or from the fresh-cache
            // path above; both read the employee cache file.
            if (resp.equals("errorConnection")) {

                if (employeeCacheFile.exists()) {
                    try {
                        String str = (String) ObjectFiles.readObjectFromFile(employeeCacheFile);
                        employeeList = new Gson().fromJson(str, ReviewStats.class);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A cached next page above 0 becomes both employeeLoadPage and
                    // employeeNextPage, with the cached current page in employeeCurrentPage.
                    if (employeeList != null && employeeList.getAbsent() > 0) {
                        employeeLoadPage = employeeList.getAbsent();
                        employeeCurrentPage = employeeList.getHoliday();
                        employeeNextPage = employeeLoadPage;
                    }
                    result = employeeList != null ? "success" : "errorNoData";
                } else {
                    result = "errorNoData";
                }

            } else {
                try {

                    objJson = new JSONObject(resp);

                    if (!objJson.has("error")) {
                        data = objJson.getJSONArray("data");
                        objPaging = objJson.getJSONObject("pagination");

                        employeePrevPage = objPaging.getInt("prev");
                        employeeCurrentPage = objPaging.getInt("current");
                        employeeNextPage = objPaging.getInt("next");

                        if (data.length() > 0) {

                            // Appending: the pages cached so far plus this one, written back to
                            // the file below.
                            if (loadingMoreEmployees) {
                                try {
                                    String str = (String) ObjectFiles.readObjectFromFile(employeeCacheFile);
                                    employeeList = new Gson().fromJson(str, ReviewStats.class);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                employeePage = new ReviewStats(data);
                                employeeList.getItems().addAll(employeePage.getItems());
                                employeeCacheFile.delete();
                            } else {
                                employeeList = new ReviewStats(data);
                            }

                            // The current page goes into holiday, the next into absent and the
                            // previous into onTime; the tab click and the cache path read them
                            // back.
                            employeeList.setHoliday(employeeCurrentPage);
                            employeeList.setAbsent(employeeNextPage);
                            employeeList.setOnTime(employeePrevPage);

                            if (employeeCacheFile.exists()) employeeCacheFile.delete();
                            try {
                                Gson json = new Gson();
                                ObjectFiles.writeStringToFile(json.toJson(employeeList), employeeCacheFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (employeeCacheFile.exists()) {
                                try {
                                    String str = (String) ObjectFiles.readObjectFromFile(employeeCacheFile);
                                    employeeList = new Gson().fromJson(str, ReviewStats.class);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Fetches missing employee pictures into FrontEngine.mediaDirectory,
                            // each named after the last segment of its URL.
                            if (employeeList.getItems() != null && employeeList.getItems().size() > 0) {
                                for (int i = 0; i < employeeList.getItems().size(); i++) {

                                    if (employeeList.getItems().get(i).getReviewed().getToEmployee() != null) {

                                        String src = employeeList.getItems().get(i).getReviewed().getToEmployee().getPictureUrl();

                                        if (!src.equals("")) {
                                            String[] path = src.split("/");
                                            String name = path[path.length - 1].toString();

                                            File file = new File(FrontEngine.mediaDirectory, name);
                                            if (!file.exists()) {
                                                FrontEngine.getInstance().downloadFile(src);
                                            }
                                        }
                                    }
                                }
                            }

                            result = "success";

                        } else {

                            if (employeeCacheFile.exists()) employeeCacheFile.delete();

                            result = "errorNoData";
                        }
                    } else {

                        objError = objJson.getJSONObject("error");
                        messages = objError.getJSONArray("messages");
                        result = "error";
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "errorConnection";
                }
            }

            return !destroyed ? result : "";
        }

        @Override
        protected

        void onPreExecute()

        {
            super.onPreExecute();
            FrontEngine.notificationsEnabled = showEmployees;

            // suppressProgress joins the client task's conditions, so reloads started by the
            // broadcast run without the loading text.
            if (!hasMoreEmployees && connectionChecker.isNetworkConnected(getActivity()) && !swipeRefresh.isRefreshing() && !suppressProgress) {
                showLoading();
            }
            // Footer only for the scroll-triggered fetch, during which hasMoreEmployees is still
            // true.
            if (connectionChecker.isNetworkConnected(getActivity()) && employeeNextPage != -1 && hasMoreEmployees) {
                listView.addFooterView(footerView);
            }
        }

        @Override
        protected

        void onPostExecute(String result) {

            super.onPostExecute(result.toString());

            if (!result.equals("")) {

                // Repeats the onPreExecute test, including suppressProgress, before hiding the
                // loading views.
                if (!hasMoreEmployees && connectionChecker.isNetworkConnected(getActivity()) && !swipeRefresh.isRefreshing() && !suppressProgress)
                    hideLoading();

                if (swipeRefresh.isRefreshing()) swipeRefresh.setRefreshing(false);
            }

            if (result.equals("success")) {

                if (!loadingAnimation.hasEnded()) {
                    spinner.clearAnimation();
                    spinner.setVisibility((View.INVISIBLE));
                }
                // Pending-request path keyed by FrontEngine.hasPendingKnowledge. Matching uses the
                // reviewed employee's id, and an unmatched id is fetched with type=Employee.
                if (FrontEngine.hasPendingKnowledge) {

                    FrontEngine.hasPendingKnowledge = false;
                    int itemId = Integer.valueOf(FrontEngine.lastRequestId);
                    boolean foundId = false;

                    for (int i = 0; i < employeeList.getItems().size(); i++) {
                        EmployeeReview item = employeeList.getItems().get(i);
                        if (item.getReviewed().getToEmployee().getId() == itemId) {
                            foundId = true;
                            FrontEngine.getInstance().setObservation(item);
                            EmployeeReview item3 = FrontEngine.getInstance().getObservation();

                            Intent i3 = new Intent(getActivity(), ObservationDetailActivity.class);
                            i3.putExtra("observationId", item3.getReviewed().getToEmployee().getId());
                            i3.putExtra("observationTitle", item3.getReviewed().getToEmployee().getName());
                            i3.putExtra("observationType", item3.getType());
                            i3.putExtra("type", "notification-center");
                            i3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(i3);
                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        }

                    }
                    if (!foundId) {

                        FrontEngine.hasPendingKnowledge = false;

                        String idStr = "observations/details?id=" + itemId + "&type=Employee";
                        String url = FrontEngine.apiBaseUrl + idStr;

                        new ObservationDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                    }
                } else {

                    emptyText.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                    // Fresh adapters over employeeList on every success outside the pending path,
                    // replacing any adapters left from the client tab.
                    originalAdapter = new ObservationListAdapter(getActivity(), employeeList.getItems(), notifiedIds);
                    filteredAdapter = new ObservationListAdapter(getActivity(), employeeList.getItems(), notifiedIds);
                    filteredAdapter.notifyDataSetChanged();

                    listView.setAdapter(filteredAdapter);

                    if (listView.getAdapter() != null) {
                        listView.removeFooterView(footerView);
                    }
                    if (listView.getAdapter() != null) {
                        listView.removeFooterView(footerView);
                    }
                    // Returns to the row where the append started.
                    if (loadingMoreEmployees) {
                        loadingMoreEmployees = false;
                        listView.setSelection(employeeScrollPos);
                    }

                    if (connectionChecker.isNetworkConnected(getActivity())) {

                        if (employeeNextPage != -1) {
                            employeeLoadPage = employeeNextPage;
                            hasMoreEmployees = true;
                        } else {
                            hasMoreEmployees = false;
                        }
                    } else {
                        hasMoreEmployees = false;
                    }

                    // Unlike the client handler, this one picks the item from the list of the tab
                    // shown at click time, at the index originalAdapter gives for the clicked
                    // filtered item.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public
                        void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                            EmployeeReview i = filteredAdapter.getItemAt(position);

                            int itemPos = originalAdapter.indexOfItem(i);

                            EmployeeReview item;
                            if (showEmployees) {
                                item = employeeList.getItems().get(itemPos);
                            } else {
                                item = clientList.getItems().get(itemPos);
                            }

                            FrontEngine.getInstance().setObservation(item);

                            Intent i2 = new Intent(getActivity(), ObservationDetailActivity.class);

                            if (item.getType().equals("Employee")) {
                                i2.putExtra("observationId", item.getReviewed().getToEmployee().getId());
                                i2.putExtra("observationTitle", item.getReviewed().getToEmployee().getName());
                            } else {
                                i2.putExtra("observationId", item.getReviewed().getToTeam().getId());
                                i2.putExtra("observationTitle", item.getReviewed().getToTeam().getName());
                            }
                            i2.putExtra("observationType", item.getType());
                            i2.putExtra("type", "notification-center");
                            i2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                            startActivity(i2);
                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                        }
                    });
                }
            } else if (result.equals("errorConnection")) {
                // Same handling as in the client task: the list stays, the footer is removed and
                // the append state ends.
                spinner.setVisibility((View.INVISIBLE));
                if (listView.getAdapter() != null) {
                    listView.removeFooterView(footerView);
                }
                loadingMoreEmployees = false;
                emptyText.setVisibility(View.GONE);
                listView.setVisibility(View.VISIBLE);

            } else if (result.equals("errorNoData")) {
                spinner.setVisibility((View.INVISIBLE));
                listView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText("Nothing here.");
            } else if (result.equals("error")) {
                spinner.setVisibility((View.INVISIBLE));
                try {
                    FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", messages.get(0).toString());
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
}
