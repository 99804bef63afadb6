/*
 * Shows a paged list of chat discussions and keeps it in step with a local cache file and with
 * notification data. onCreateView wires the views, clears one pending deleted-discussion entry,
 * reads the notification ids and starts a DiscussionListTask. Swipe-to-refresh, scrolling to the
 * last row and the broadcast receiver start further list tasks. Each list task decides in the
 * background whether to call the server or reuse the cached JSON, and rewrites the cache after a
 * server load. On the UI thread it then either rebuilds the adapter or opens the discussion named
 * by a pending request. The pagination fields (page, nextPage, hasMorePages, loadingMore,
 * isRefreshRequested) are shared by these callbacks and tasks, so each trigger resets or sets them
 * before it starts a task.
 */
package com.app.inboxhr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.DiscussionListAdapter;
import com.app.inboxhr.model.ChatRoom;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.PagedAttendanceList;
import app.serial.ObjectFiles;
import com.app.inboxhr.reflect.TypeToken;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiscussionsFragment extends BaseFragment {

    /**
     * Serialized JSON list of maps read from the app's files directory; each map's "id" value
     * feeds discussionIds, and in the receiver its "nid" value is the notification to cancel. This
     * class only reads this file.
     */
    private File notificationFile;
    /**
     * Serialized JSON list of deleted-discussion entries; each pass over it cancels the
     * notification in the first entry's "nid" and writes the file back without that entry.
     */
    private File notificationDeleteFile;

    View rootView;
    ListView discussionList;
    DiscussionListAdapter adapter;
    RelativeLayout addButton;
    ImageView addButtonBg;
    ImageView addButtonIcon;
    ImageView spinner;
    /**
     * Cache of the last loaded list as Gson JSON of a PagedAttendanceList. After a load-more it
     * holds every page loaded so far. Its total, pageSize and page fields carry the server's
     * current, next and prev page numbers rather than their usual meanings.
     */
    File discussionsFile;
    TextView noMoreRecords;
    Calendar calendar;
    /**
     * Reused for whichever notification file was read last; it is never the list the adapter
     * shows.
     */
    ArrayList<HashMap<String, String>> discussions;
    /**
     * Deduplicated "id" values from notificationFile, handed to each new DiscussionListAdapter; it
     * becomes an empty list whenever the file yields no entries.
     */
    ArrayList<Integer> discussionIds;
    private SwipeRefreshLayout swipeContainer;

    /**
     * Page numbers from the server's pagination object, with -1 meaning none. page is the page the
     * next request asks for and pageSize is sent as the pagination parameter, so the first request
     * ends in "discussion/list?pagination=1&page=1".
     */
    int prevPage = -1, currentPage = -1, nextPage = -1, page = 1, pageSize = 1;
    /**
     * Row index restored with setSelection after a load-more, so the list keeps the place the user
     * scrolled to when the adapter is replaced.
     */
    int scrollPosition = 0;

    /**
     * hasMorePages lets onScroll start a load; loadingMore tells the task to append the new rows
     * to the cached pages instead of replacing them.
     */
    boolean hasMorePages = false, loadingMore = false;

    View footer = null;
    /**
     * Set in onDestroy; a list task that finishes afterwards returns "" so its onPostExecute
     * touches no views, and DiscussionDetailTask returns early.
     */
    boolean destroyed = false;
    /**
     * Forces the next list task to call the server and skip the cache checks; doInBackground
     * clears it when it takes that branch.
     */
    boolean isRefreshRequested = false;
    /**
     * When true, the list task neither shows nor hides the loading view; the broadcast receiver
     * sets it for its reloads.
     */
    boolean isProgressHidden = false;

    /**
     * Latest non-empty list, set from a server load or a cache read, and read by
     * AttachmentCacheTask to download member pictures.
     */
    PagedAttendanceList cachedPage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrontEngine.feedsFragmentName = "DiscussionsFragment";

        rootView = inflater.inflate(R.layout.discussions_fragment, container, false);
        MainActivity ma = ((MainActivity) getActivity());
        ma.setToolbarTitle("Live Chat");
        context = getActivity();

        // All three files live in the app's private files directory; the list cache and the delete
        // file are also rewritten by this class.
        discussionsFile = new File(getActivity().getFilesDir(), "discussions.ser");
        notificationFile = new File(getActivity().getFilesDir(), "notificationdiscussions.ser");

        notificationDeleteFile = new File(getActivity().getFilesDir(), "notificationdiscussiondelete.ser");

        addButton = (RelativeLayout) rootView.findViewById(R.id.discussion_add_button);
        addButtonBg = (ImageView) rootView.findViewById(R.id.discussion_add_button_bg);
        addButtonIcon = (ImageView) rootView.findViewById(R.id.discussion_add_button_icon);
        spinner = (ImageView) rootView.findViewById(R.id.spinner);

        discussionList = (ListView) rootView.findViewById(R.id.discussion_listview);

        this.swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // Places the swipe indicator's start at 0 and end at 5 pixels from the top, without
        // scaling.
        swipeContainer.setProgressViewOffset(false, 0, 5);
        // Inflated once here; onPreExecute adds it while a next page is known and onPostExecute
        // removes it once the new adapter is set.
        footer = inflater.inflate(R.layout.pagination_footer, discussionList, false);

        noMoreRecords = (TextView) rootView.findViewById(R.id.no_more_records);
        noMoreRecords.setTypeface(lightFont);
        noMoreRecords.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

        spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrontEngine.isSyncing = true;

                // The activity object only supplies its class for the Intent.
                // FLAG_ACTIVITY_CLEAR_TOP closes activities above an existing instance instead of
                // stacking a second one.
                SelectTeamMembersActivity2 currentActivity = new SelectTeamMembersActivity2();
                Intent intent = new Intent(getActivity(), currentActivity.getClass());
                intent.putExtra("type", "discussion");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });

        addButtonBg.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
        addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
        // While pressed the icon takes the button's background color, so it stands out, and
        // returns to the text color on release. Returning false lets the click listener still
        // receive the tap.
        addButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int id = v.getId();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
                        break;
                    case MotionEvent.ACTION_UP:
                        addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
                        break;
                }
                return false;
            }
        });

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets paging to page 1 and forces a server call; the swipe indicator is already
                // spinning, so onPreExecute shows no separate loading view.
                isRefreshRequested = true;
                loadingMore = false;
                page = 1;
                nextPage = -1;
                currentPage = -1;
                hasMorePages = false;

                String pageURL = FrontEngine.apiBaseUrl + "discussion/list?pagination="
                        + pageSize + "&page=" + page;
                isProgressHidden = false;
                new DiscussionListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageURL);
            }
        });

        // On each creation the first pending deleted-discussion entry is handled, so one entry is
        // cleared per pass here or in the receiver's REQUEST_CODE_1104 branch.
        if (notificationDeleteFile.exists()) {
            String newData = null;
            try {
                newData = (String) ObjectFiles.readObjectFromFile(notificationDeleteFile);
                Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                }.getType();
                discussions = new Gson().fromJson(newData, listType);
            } catch (NotSerializableException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // clear the first pending deleted-discussion notification
            if (discussions != null && discussions.size() > 0) {
                // With the bound of 1, only the entry at index 0 is cancelled and removed.
                for (int i = 0; i < 1; i++) {
                    int discussion_id = Integer
                            .valueOf(discussions.get(i).get("nid"));
                    FrontEngine.cancelNotification(getActivity(), discussion_id);
                    discussions.remove(i);
                }
                // The old file is deleted, then the try below writes Gson's JSON of the current
                // discussions value back under the same name, so the shortened list replaces it.
                notificationDeleteFile.delete();
            }
            try {
                newData = new Gson().toJson(discussions);
                ObjectFiles.writeStringToFile(newData, notificationDeleteFile);
            } catch (NotSerializableException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Loads the next page when the user reaches the bottom of the list.
        discussionList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (hasMorePages) {
                    // Index of the last visible row. With firstVisibleItem 3 and visibleItemCount
                    // 5 it is 7, which equals totalItemCount - 1 when the list holds 8 rows, so
                    // the load starts.
                    int loadedItems = firstVisibleItem + visibleItemCount - 1;

                    if (hasMorePages && loadedItems == totalItemCount - 1 && nextPage != -1) {
                        // Only pages after the first are loaded here; page already holds the
                        // nextPage value set by the last successful onPostExecute.
                        if (nextPage > 1) {
                            // isRefreshRequested makes the task call the server, and loadingMore
                            // makes it append the new rows to the pages in discussionsFile.
                            isRefreshRequested = true;
                            loadingMore = true;
                            scrollPosition = loadedItems;

                            String newData = null;
                            // Refreshes discussionIds from notificationFile so the adapter built
                            // after this load gets the current ids.
                            if (notificationFile.exists()) {
                                try {
                                    newData = (String) ObjectFiles.readObjectFromFile(notificationFile);
                                    Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                                    }.getType();
                                    discussions = new Gson().fromJson(newData, listType);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                if (discussions != null && discussions.size() > 0) {

                                    discussionIds = new ArrayList<Integer>();

                                    for (int i = 0; i < discussions.size(); i++) {

                                        if (!discussionIds.contains(Integer
                                                .valueOf(discussions.get(i).get("id"))))
                                            discussionIds.add(Integer.valueOf(discussions
                                                    .get(i).get("id")));

                                    }
                                } else {
                                    discussionIds = new ArrayList<Integer>();
                                }
                            }

                            String pageURL = FrontEngine.apiBaseUrl + "discussion/list?pagination="
                                    + pageSize + "&page=" + page;
                            isProgressHidden = false;
                            new DiscussionListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageURL);
                            // Cleared right after starting, so more scroll events at the bottom
                            // start no second task; onPostExecute sets it again when the server
                            // reports a next page.
                            hasMorePages = false;
                        }
                    }
                }
            }
        });

        // Starts empty so the adapter gets a list even when no notification file exists.
        discussionIds = new ArrayList<Integer>();

        if (notificationFile.exists()) {
            try {
                String newData = (String) ObjectFiles.readObjectFromFile(notificationFile);
                Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                }.getType();
                discussions = new Gson().fromJson(newData, listType);
            } catch (NotSerializableException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (discussions != null && discussions.size() > 0) {

                discussionIds = new ArrayList<Integer>();

                for (int i = 0; i < discussions.size(); i++) {

                    // Each distinct id is added once: entries with ids 4, 7 and 4 give the list
                    // [4, 7].
                    if (!discussionIds.contains(Integer.valueOf(discussions.get(i).get("id"))))
                        discussionIds.add(Integer.valueOf(discussions.get(i).get("id")));

                }
            }else
            {
                discussionIds = new ArrayList<Integer>();
            }
        }

        // First load of page 1; whether it reaches the server or reads discussionsFile is decided
        // in doInBackground.
        String pageURL = FrontEngine.apiBaseUrl + "discussion/list?pagination="
                + pageSize + "&page=" + page;
        isProgressHidden = false;
        new DiscussionListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageURL);

        rootView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

        return rootView;
    }

    /**
     * Loads one page of discussions, either from the server or from the cache file discussionsFile.
     * It reports "success", "error", "errorNoData" or "" to onPostExecute, which updates the
     * views.
     */
    private class DiscussionListTask extends AsyncTask {

        /**
         * pagedList is what onPostExecute shows: the cached list, the new server page, or the
         * cached pages with the new page appended. newPagedList holds only the new rows during a
         * load-more.
         */
        private PagedAttendanceList pagedList;
        private PagedAttendanceList newPagedList;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The loading view appears only for a load while no further page is pending, with a
            // network, when the swipe indicator isn't already showing, and unless the caller set
            // isProgressHidden.
            if (!hasMorePages && utils.isNetworkConnected(getActivity())) {
                if (!swipeContainer.isRefreshing()) {
                    if (!isProgressHidden)
                        showLoading();
                }
            }
            if (utils.isNetworkConnected(getActivity())) {
                // The footer marks that a further page is expected; onPostExecute removes it once
                // the rows are in.
                if (nextPage != -1)
                    discussionList.addFooterView(footer);
            }

        }

        /**
         * These fields carry the background results to onPostExecute; alert holds the server's
         * error messages for the "error" case.
         */
        String status = "";
        JSONObject jsonResponse, pagination, error;
        JSONArray row, alert;
        String response = "";

        protected String doInBackground(Object[] params) {
            // Taken once per load, so the interval check and the stored load time use the same
            // moment.
            calendar = Calendar.getInstance();

            // A requested refresh, a missing cache file, or an IS_APP_CLOSED_DISCUSSION value of
            // "YES" (also the default when unset) always call the server. Otherwise the server is
            // called only when refreshIntervalMillis has passed since DATE_LOAD_DISCUSSION, and
            // the cache is used.
            if (isRefreshRequested) {
                isRefreshRequested = false;

                String[] headers = {"Content-Type", "application/json",
                        "Authorization", FrontEngine.authorization};
                response = FrontEngine.getInstance().getText(
                        (String) params[0], headers, context);

                // The load time is kept in FrontEngine and in preferences, so a later task's
                // interval check measures from this load, even after the process restarts.
                FrontEngine.discussionLoadTime = calendar.getTimeInMillis();

                // storing current time to preferences
                prefsEditor.putLong(AppConstants.DATE_LOAD_DISCUSSION,
                        FrontEngine.discussionLoadTime).commit();

            } else {

                if (!discussionsFile.exists()) {

                    String[] headers = {"Content-Type", "application/json",
                            "Authorization", FrontEngine.authorization};
                    response = FrontEngine.getInstance()
                            .getText((String) params[0], headers, context);

                    FrontEngine.discussionLoadTime = calendar.getTimeInMillis();
                    // storing current time to preferences
                    prefsEditor.putLong(AppConstants.DATE_LOAD_DISCUSSION,
                            FrontEngine.discussionLoadTime).commit();
                    // Marks that a load has happened, so later tasks go through the interval check
                    // instead of always calling the server.
                    prefsEditor.putString("IS_APP_CLOSED_DISCUSSION", "NO").commit();
                } else {
                    String mode = appData.getString("IS_APP_CLOSED_DISCUSSION", "YES");
                    if (mode.equals("YES")) {
                        String[] headers = {"Content-Type", "application/json",
                                "Authorization", FrontEngine.authorization};
                        response = FrontEngine.getInstance().getText(
                                (String) params[0], headers, context);

                        FrontEngine.discussionLoadTime = calendar.getTimeInMillis();

                        // storing current time to preferences
                        prefsEditor.putLong(AppConstants.DATE_LOAD_DISCUSSION,
                                FrontEngine.discussionLoadTime).commit();
                        prefsEditor.putString("IS_APP_CLOSED_DISCUSSION", "NO").commit();

                    } else {
                        // Cleared again here so the next task also takes the interval check unless
                        // something sets the flag back to "YES".
                        prefsEditor.putString("IS_APP_CLOSED_DISCUSSION", "NO").commit();

                        FrontEngine.discussionLoadTime = appData
                                .getLong(AppConstants.DATE_LOAD_DISCUSSION, 0);

                        // only hit the server once the sync interval has passed, otherwise use the cache
                        long lastsynctime = FrontEngine.discussionLoadTime;
                        // calendar is taken again at the start of each load, so both this
                        // comparison and the stored LAST_SYNC_TIME use the time of this load.
                        if ((calendar.getTimeInMillis() - lastsynctime) > FrontEngine.refreshIntervalMillis) {
                            String[] headers = {"Content-Type", "application/json",
                                    "Authorization", FrontEngine.authorization};
                            response = FrontEngine.getInstance()
                                    .getText((String) params[0], headers, context);

                            FrontEngine.discussionLoadTime = calendar.getTimeInMillis();

                            // storing current time to preferences
                            prefsEditor.putLong(AppConstants.DATE_LOAD_DISCUSSION,
                                    FrontEngine.discussionLoadTime).commit();
                        } else {
                            // Not a network failure: this value sends the code below into the
                            // cache branch, e.g. when the last load is more recent than
                            // refreshIntervalMillis.
                            response = "errorConnection";
                        }

                    }

                }

            }

            // Reached both from the interval check and from a getText result of "errorConnection";
            // in both cases the cache is read when it exists.
            if (response.equals("errorConnection")) {
                if (discussionsFile.exists()) {

                    PagedAttendanceList newData = null;

                    try {
                        String newJSON = (String) ObjectFiles.readObjectFromFile(discussionsFile);
                        newData = new Gson().fromJson(newJSON, PagedAttendanceList.class);
                        cachedPage = newData;
                        pagedList = newData;
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // The cache keeps next in pageSize and current in total, so they are copied
                    // back: a cache written with next 3 and current 2 gives nextPage 3,
                    // currentPage 2 and page 3. A next of -1 fails the > 0 test and leaves these
                    // fields as they were.
                    if(newData != null && newData.getPageSize() > 0) {
                        nextPage = newData.getPageSize();
                        currentPage = newData.getTotal();
                        page = nextPage;
                    }

                    // A cache that couldn't be read leaves newData null, which is reported as
                    // "errorNoData".
                    status = newData != null ? "success" : "errorNoData";
                } else {
                    status = "errorNoData";
                }
            } else {

                try {
                    // The reply is either an object with a "data" array and a "pagination" object
                    // holding prev, current and next, or one with an "error" object holding a
                    // "messages" array.
                    jsonResponse = new JSONObject(response);
                    if (!jsonResponse.has("error")) {

                        row = jsonResponse.getJSONArray("data");
                        pagination = jsonResponse.getJSONObject("pagination");

                        prevPage = pagination.getInt("prev");
                        currentPage = pagination.getInt("current");
                        nextPage = pagination.getInt("next");

                        if (row.length() > 0) {

                            // When loading a further page, the new rows are appended to the list
                            // already in the cache file. The file is then rewritten, so it always
                            // holds every page loaded so far, and the adapter is rebuilt from that
                            // whole list. Without a readable cache the new rows start the list.
                            if (loadingMore) {
                                try {
                                    String newExistingJSON = (String) ObjectFiles.readObjectFromFile(discussionsFile);
                                    pagedList = new Gson().fromJson(newExistingJSON, PagedAttendanceList.class);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                newPagedList = new PagedAttendanceList(row);
                                if (pagedList != null)
                                    pagedList.getItems().addAll(newPagedList.getItems());
                                else
                                    pagedList = newPagedList;
                                discussionsFile.delete();
                            } else {
                                pagedList = new PagedAttendanceList(row);
                            }

                            // Stores the page numbers in the list's own fields so the cache branch
                            // above can restore them: current goes into total, next into pageSize,
                            // prev into page.
                            pagedList.setTotal(currentPage);
                            pagedList.setPageSize(nextPage);
                            pagedList.setPage(prevPage);

                            // The old file is removed before the new JSON is written.
                            if (discussionsFile.exists())
                                discussionsFile.delete();

                            try {
                                String newJSON = new Gson().toJson(pagedList);
                                ObjectFiles.writeStringToFile(newJSON, discussionsFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // cachedPage is what AttachmentCacheTask works on. Below, each
                            // discussion's last-update approver picture is downloaded unless a
                            // file with the same name is already in the media directory.
                            if(pagedList.getItems().size() > 0) {
                                cachedPage = pagedList;
                                for(ChatRoom discussion : pagedList.getItems()) {
                                    if(!discussion.getUpdated().getApprover().getPictureUrl().equals("")) {
                                        // The local name is the URL's last path segment:
                                        // ".../photos/a1.jpg" gives "a1.jpg" under
                                        // FrontEngine.mediaDirectory.
                                        String[] urlParts = discussion.getUpdated().getApprover().getPictureUrl().split("/");
                                        File file = new File(FrontEngine.mediaDirectory,
                                                urlParts[urlParts.length - 1]
                                                        .toString());
                                        if (!file.exists()) {
                                            FrontEngine.getInstance().downloadFile(discussion.getUpdated().getApprover().getPictureUrl());
                                        }
                                    }
                                }
                            }

                            status = "success";
                        } else {

                            // An empty page deletes the cache, so a later task that can't reach
                            // the server reports "errorNoData" instead of showing old rows.
                            if (discussionsFile.exists())
                                discussionsFile.delete();
                            status = "errorNoData";
                        }

                    } else {
                        error = jsonResponse.getJSONObject("error");
                        alert = error.getJSONArray("messages");
                        status = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that doesn't parse is reported as "errorConnection", which
                    // onPostExecute handles by leaving the current list as it is.
                    status = "errorConnection";
                }

            }
            // Any status is dropped after onDestroy; an empty status makes onPostExecute do
            // nothing.
            if (destroyed) {
                status = "";
            }
            return status;
        }

        public void onPostExecute(Object result) {
            super.onPostExecute(result);

            if (!((String) result).equals("")) {

                // Uses the same condition as the show in onPreExecute, so the loading view is
                // hidden only when that method may have shown it.
                if (!hasMorePages && utils.isNetworkConnected(getActivity()) && !swipeContainer.isRefreshing() && !isProgressHidden)
                    hideLoading();
                if (swipeContainer.isRefreshing())
                    swipeContainer.setRefreshing(false);

                if (((String) result).equals("success")) {

                    // If the spin animation is still running, it is stopped and the spinner
                    // hidden.
                    if (!spinAnimation.hasEnded()) {
                        spinner.clearAnimation();
                        spinner.setVisibility(View.INVISIBLE);
                    }

                    // A pending request takes priority: any loaded discussion whose id matches
                    // FrontEngine.lastRequestId is opened in DiscussionDetailActivity. In this
                    // branch the adapter is not rebuilt.
                    if (FrontEngine.hasPendingRequests) {
                        FrontEngine.hasPendingRequests = false;
                        Log.d("", "notifi testing - we are in the loop.");
                        // lastRequestId is parsed as an integer so it can be compared with each
                        // item's id.
                        int request_id = Integer.valueOf(FrontEngine.lastRequestId);
                        boolean isExists = false;


                        for (int i = 0; i < pagedList.getItems().size(); i++) {
                            if (pagedList.getItems().get(i).getId() == request_id) {
                                isExists = true;
                                FrontEngine.getInstance();
                                FrontEngine.currentDiscussion = pagedList
                                        .getItems().get(i);

                                Log.d("", "notifi testing - its true");
                                Intent intent = new Intent(getActivity(), DiscussionDetailActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("DiscussionId", pagedList.getItems().get(i).getId());
                                intent.putExtra("DiscussionTitle", pagedList.getItems().get(i).getTitle());
                                getActivity().startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

                            }
                        }

                        // discussion not in the loaded page, fetch it directly
                        if (!isExists) {
                            // DiscussionDetailTask fetches the discussion by id, opens it on
                            // success and reloads the list otherwise.
                            FrontEngine.hasPendingRequests = false;
                            String pageURL = FrontEngine.apiBaseUrl + "discussion/view?id="
                                    + request_id;
                            new DiscussionDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageURL);
                        }

                    } else {
                        // Member pictures for cachedPage download in the background while the list
                        // is updated.
                        new AttachmentCacheTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        FrontEngine.hasPendingRequests = false;
                        noMoreRecords.setVisibility(View.GONE);
                        discussionList.setVisibility(View.VISIBLE);

                        // A new adapter over every item in pagedList, which after a load-more
                        // holds all pages from the cache file.
                        adapter = new DiscussionListAdapter(getActivity(),
                                pagedList.getItems(), getFragmentManager(),
                                discussionIds);
                        adapter.notifyDataSetChanged();
                        discussionList.setAdapter(adapter);

                        if (discussionList.getAdapter() != null) {

                            // Removes the footer added in onPreExecute now that the rows are in.
                            discussionList.removeFooterView(footer);
                        }

                        if (loadingMore) {
                            loadingMore = false;
                            discussionList.setSelection(scrollPosition);
                        }

                        // A further page is offered only with a network. With next 3, page becomes
                        // 3 and hasMorePages true, so the scroll listener requests page 3.
                        if (utils.isNetworkConnected(getActivity())) {

                            if (nextPage != -1) {
                                page = nextPage;
                                hasMorePages = true;
                            } else {
                                hasMorePages = false;
                            }

                        } else {
                            hasMorePages = false;
                        }
                    }

                } else if (((String) result).equals("errorConnection")) {
                    // A failed or unparsable load keeps whatever adapter the list already has and
                    // just shows it.
                    FrontEngine.hasPendingRequests = false;
                    noMoreRecords.setVisibility(View.GONE);
                    spinner.setVisibility(View.INVISIBLE);
                    discussionList.setVisibility(View.VISIBLE);
                } else if (((String) result).equals("errorNoData")) {

                    // No rows anywhere: the list is hidden and "Nothing here." shown in its place.
                    FrontEngine.hasPendingRequests = false;
                    discussionList.setVisibility(View.GONE);
                    spinner.setVisibility(View.INVISIBLE);
                    noMoreRecords.setVisibility(View.VISIBLE);
                    noMoreRecords.setText("Nothing here.");
                } else if (((String) result).equals("error")) {
                    FrontEngine.hasPendingRequests = false;
                    noMoreRecords.setText("Nothing here.");
                    noMoreRecords.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.INVISIBLE);
                    // Shows the first server message; alert was set in doInBackground in the same
                    // branch that returned "error".
                    try {
                        FrontEngine.getInstance().showAlertDialog(getActivity(),
                                "Alert", alert.get(0).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

        }

    }

    /**
     * Fetches a single discussion by id when a pending request isn't in the loaded list.
     */
    private class DiscussionDetailTask extends AsyncTask {

        String status = "";
        JSONObject root, errorResponseJsonObject;
        JSONArray errorResponse;
        String response = "";
        ChatRoom discussionModel;

        protected String doInBackground(Object[] params) {

            String[] headers = {"Content-Type", "application/json",
                    "Authorization", FrontEngine.authorization};
            response = FrontEngine.getInstance().getText((String) params[0],
                    headers, context);

            if (response.equals("errorConnection")) {
                status = "errorConnection";
            } else {

                // A JSONException leaves status "", which onPostExecute treats like any other
                // non-"success" result.
                try {
                    root = new JSONObject(response);

                    if (!root.has("error")) {

                        discussionModel = new ChatRoom(root);

                        status = "success";
                    } else {
                        errorResponseJsonObject = root.getJSONObject("error");
                        errorResponse = errorResponseJsonObject
                                .getJSONArray("messages");
                        status = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            return status;
        }

        public void onPostExecute(Object result) {
            super.onPostExecute((String) result);
            // After onDestroy there is no activity to open the discussion from.
            if (destroyed)
                return;

            if (((String) result).equals("success")) {

                FrontEngine.getInstance();
                // The ChatRoom is handed over through FrontEngine.currentDiscussion; its id and
                // title also go in the Intent extras.
                FrontEngine.currentDiscussion = discussionModel;

                Intent intent = new Intent(getActivity(), DiscussionDetailActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("DiscussionId", discussionModel.getId());
                intent.putExtra("DiscussionTitle", discussionModel.getTitle());
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

            } else {
                // Any result other than "success" reloads the list at the current page, with the
                // loading view allowed.
                String pageURL = FrontEngine.apiBaseUrl + "discussion/list?pagination="
                        + pageSize + "&page=" + page;
                isProgressHidden = false;
                new DiscussionListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageURL);

            }
        }

    }

    /**
     * Downloads missing member pictures for every discussion in cachedPage; it returns the empty
     * response string and updates no views.
     */
    private class AttachmentCacheTask extends AsyncTask {

        String status = "";
        String response = "";

        protected String doInBackground(Object[] params) {

            // download missing member pictures of the cached discussions
            if (cachedPage != null && cachedPage.getItems().size() > 0) {
                for (ChatRoom discussion : cachedPage.getItems()) {
                    if (discussion.getMembers().size() > 0) {
                        for (Employee employee : discussion.getMembers()) {
                            if(!employee.getPictureUrl().equals("")) {
                                // As with approver pictures, the file name is the URL's last path
                                // segment and existing files are skipped.
                                String[] urlParts = employee.getPictureUrl().split("/");
                                File file = new File(FrontEngine.mediaDirectory,
                                        urlParts[urlParts.length - 1]
                                                .toString());
                                if (!file.exists()) {
                                    FrontEngine.getInstance().downloadFile(employee.getPictureUrl());
                                }
                            }
                        }
                    }
                }

            }

            return response;
        }

    }


    /**
     * Loading view: "Loading.." text plus the spinning spinner; hideLoading reverses each of these
     * steps.
     */
    public void showLoading() {
        noMoreRecords.setText("Loading..");
        noMoreRecords.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        spinner.startAnimation(spinAnimation);
    }

    public void hideLoading() {
        noMoreRecords.setVisibility(View.GONE);
        spinner.clearAnimation();
        spinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // The receiver is normally unregistered already in onPause, and unregistering twice throws
        // IllegalArgumentException, so any exception here is ignored.
        try {
            getActivity().unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Set true in onResume and false in onStop; the receiver cancels notifications only while it
     * is true.
     */
    private boolean visible = true;

    /**
     * Reloads the list from page 1 on the codes it checks. REQUEST_CODE_1101, 1102 and 1103 first
     * refresh discussionIds from notificationFile; REQUEST_CODE_1104 first clears the first delete
     * entry. Other values do nothing.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int what_happen = intent.getExtras().getInt("message_int", 0);
                if (what_happen == AppConstants.REQUEST_CODE_1101 || what_happen == AppConstants.REQUEST_CODE_1103 || what_happen == AppConstants.REQUEST_CODE_1102) {

                    String newData = null;
                    if (notificationFile.exists()) {
                        try {
                            newData = (String) ObjectFiles.readObjectFromFile(notificationFile);
                            Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();
                            discussions = new Gson().fromJson(newData, listType);
                        } catch (NotSerializableException e) {
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (discussions != null && discussions.size() > 0) {

                            discussionIds = new ArrayList<Integer>();

                            for (int i = 0; i < discussions.size(); i++) {

                                // Each entry's "nid" notification is cancelled while visible, and
                                // the ids are deduplicated as in onCreateView.
                                int discussion_id = Integer
                                        .valueOf(discussions.get(i).get("nid"));
                                if (visible)
                                    FrontEngine.cancelNotification(getActivity(), discussion_id);
                                if (!discussionIds.contains(Integer
                                        .valueOf(discussions.get(i).get("id"))))
                                    discussionIds.add(Integer.valueOf(discussions
                                            .get(i).get("id")));

                            }
                        } else {
                            discussionIds = new ArrayList<Integer>();
                        }
                    }

                    // Paging resets to page 1. Unlike swipe refresh, isRefreshRequested isn't set,
                    // so doInBackground may serve the cache if the interval hasn't passed.
                    loadingMore = false;
                    page = 1;
                    nextPage = -1;
                    currentPage = -1;
                    hasMorePages = false;

                    String pageURL = FrontEngine.apiBaseUrl + "discussion/list?pagination="
                            + pageSize + "&page=" + page;
                    // Reload runs without the loading view.
                    isProgressHidden = true;
                    new DiscussionListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageURL);
                } else if (what_happen == AppConstants.REQUEST_CODE_1104) {
                    if (notificationDeleteFile.exists()) {
                        String newData = null;
                        try {
                            newData = (String) ObjectFiles.readObjectFromFile(notificationDeleteFile);
                            Type listType = new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();
                            discussions = new Gson().fromJson(newData, listType);
                        } catch (NotSerializableException e) {
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (discussions != null && discussions.size() > 0) {
                            // Same single-entry clearing as in onCreateView: only index 0 is
                            // handled.
                            for (int i = 0; i < 1; i++) {
                                int discussion_id = Integer
                                        .valueOf(discussions.get(i).get("nid"));
                                if (visible)
                                    FrontEngine.cancelNotification(getActivity(), discussion_id);
                                discussions.remove(i);
                            }
                            notificationDeleteFile.delete();
                        }
                        try {
                            newData = new Gson().toJson(discussions);
                            ObjectFiles.writeStringToFile(newData, notificationDeleteFile);
                        } catch (NotSerializableException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    loadingMore = false;
                    page = 1;
                    nextPage = -1;
                    currentPage = -1;
                    hasMorePages = false;

                    String pageURL = FrontEngine.apiBaseUrl + "discussion/list?pagination="
                            + pageSize + "&page=" + page;
                    isProgressHidden = true;
                    new DiscussionListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageURL);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        visible = true;
        // Registered only while resumed; broadcasts with the action
        // "com.app.inboxhr.DISPLAY_MESSAGE" reach notificationReceiver.
        getActivity().registerReceiver(notificationReceiver,
                new IntentFilter("com.app.inboxhr.DISPLAY_MESSAGE"));

        // Reports a "Live Chat" screen view to the Google Analytics tracker on each resume.
        com.google.android.gms.analytics.Tracker t = FrontEngine.getInstance().getDefaultTracker();
        t.setScreenName("Live Chat");
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so no broadcast reaches the fragment while it
        // is paused.
        getActivity().unregisterReceiver(notificationReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        visible = false;
    }
}
