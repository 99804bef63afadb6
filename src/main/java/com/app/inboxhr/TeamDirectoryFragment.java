/*
 * Shows the team hierarchy as an expandable list with a search field, pull-to-refresh and member
 * detail on tap. onCreateView themes the views and starts LoadHierarchyTask; a swipe starts
 * another with refresh set. On its background thread the task gets the hierarchy from the server
 * or from a Gson JSON cache file, stores it in the shared hierarchy field and returns a status
 * string. onPostExecute then builds the adapters from that field on the UI thread. The destroyed
 * flag, set in onDestroy, makes a late task skip every UI update.
 */
package com.app.inboxhr;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.TeamMembersAdapter;
import com.app.inboxhr.model.DocumentList;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.Roster;
import com.google.gson.Gson;
import app.serial.ObjectFiles;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamDirectoryFragment extends BaseFragment {

    View rootView;
    boolean destroyed = false;

    ExpandableListView hierarchyList;
    TeamMembersAdapter adapter;
    TeamMembersAdapter filteredAdapter;
    LinearLayout searchLayout;
    ImageView searchIcon, spinner;
    EditText searchField;
    TextView emptyText;
    private SwipeRefreshLayout swipeContainer;

    DocumentList hierarchy;
    File cacheFile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrontEngine.feedsFragmentName = "TeamMemberFragment";
        // Kept in a field because the background task passes it to FrontEngine.getText.
        activityContext = getActivity();
        rootView = inflater.inflate(R.layout.team_member_fragment, container, false);

        ((MainActivity) getActivity()).setToolbarTitle("Team Directory");

        // On a normal load, the existence of this file decides whether the task asks the server or
        // only reads the cache.
        cacheFile = new File(getActivity().getFilesDir(), "teammembershierarchy.ser");
        hierarchyList = (ExpandableListView)rootView.findViewById(R.id.team_member_listview);
        emptyText = (TextView)rootView.findViewById(R.id.no_more_records);
        spinner = (ImageView)rootView.findViewById(R.id.spinner);
        spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
        searchLayout = (LinearLayout)rootView.findViewById(R.id.select_team_members_search_ll);
        searchIcon = (ImageView)rootView.findViewById(R.id.select_team_members_search_icon);
        searchField = (EditText)rootView.findViewById(R.id.select_team_members_search);
        searchLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // The refresh indicator moves from 0 to 5 px from the top, with no scaling.
        swipeContainer.setProgressViewOffset(false, 0, 5);

        searchField.setTypeface(textTypeface);
        emptyText.setTypeface(textTypeface);
        emptyText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        searchField.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        searchField.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
        int iconColor = FrontEngine.getInstance().getSession().getSecondaryTextColor();
        searchIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        // SERIAL_EXECUTOR makes a refresh queue behind a load already in progress rather than
        // run in parallel with it.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                String url = FrontEngine.apiBaseUrl + "team/hierarchy/view-by-unit";
                TeamDirectoryFragment.LoadHierarchyTask task = new TeamDirectoryFragment.LoadHierarchyTask();
                // Forces a server request even when a cache file exists.
                task.refresh = true;
                task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{url});
            }
        });

        // Not a refresh, so an existing cache is shown without asking the server.
        String url = FrontEngine.apiBaseUrl + "team/hierarchy/view-by-unit";
        TeamDirectoryFragment.LoadHierarchyTask task = new TeamDirectoryFragment.LoadHierarchyTask();
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{url});

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                // adapter is created only in handleResult, so anything typed before a successful
                // load filters nothing.
                if (hierarchy != null && hierarchy.getItems().size() > 0) {
                    if (adapter != null) {
                        adapter.getFilter().filter(charSequence);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        rootView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Read by the background task, which returns "" so handleResult leaves the views alone
        // after the fragment is gone.
        destroyed = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sends a screen view on every resume, including a return from the detail screen.
        com.google.android.gms.analytics.Tracker t = FrontEngine.getInstance().getDefaultTracker();
        t.setScreenName("Team Directory");
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    public void showLoading() {
        emptyText.setText("Loading...");
        emptyText.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        spinner.startAnimation(spinnerAnimation);
    }

    public void hideLoading() {
        emptyText.setVisibility(View.GONE);
        spinner.clearAnimation();
        spinner.setVisibility(View.GONE);
    }

    /**
     * A raw AsyncTask: its parameters are URL strings, its result is the status string from
     * fetchHierarchy, and it writes the fragment's hierarchy field from the background thread.
     */
    private class LoadHierarchyTask extends AsyncTask {

        String status;
        String responseText;
        JSONObject responseJson, errorObject;
        JSONArray levels, errorMessages;
        // Set for a pull-to-refresh, which asks the server even when a cache exists.
        boolean refresh;

        public LoadHierarchyTask() {
            super();
            status = "";
            responseText = "";
        }

        /**
         * Returns "success", "errorNoData" or "error", with "errorNoData" also when the JSON
         * cannot be parsed. It returns "" when the fragment was destroyed.
         */
        protected String fetchHierarchy(String... theUrl) {

            // An existing cache file sends the task down the same path as a failed connection,
            // unless the user pulled to refresh.
            if (cacheFile.exists() && !refresh) {
                // Setting the connection-failure marker sends the code below to the cache branch
                // without a network call.
                responseText = "errorConnection";
            } else {
                String[] conn_headers = {
                        "Content-Type", "application/json", "Authorization", FrontEngine.authorization
                };
                responseText = FrontEngine.getInstance().getText(theUrl[0], conn_headers, activityContext);
            }

            if (responseText.equals("errorConnection")) {
                if (cacheFile.exists()) {
                    try {
                        // If reading or parsing fails, hierarchy keeps whatever value it had
                        // before, which may be from an earlier load in this fragment.
                        String object = (String) ObjectFiles.readObjectFromFile(cacheFile);
                        hierarchy = new Gson().fromJson(object, DocumentList.class);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    //go through the cached hierarchy and remove members whose exit date has passed
                    if (hierarchy != null && hierarchy.getItems().size() > 0) {
                        for (int i = 0; i < hierarchy.getItems().size(); i++) {
                            for (int j = 0; j < hierarchy.getItems().get(i).getMembers().size(); j++) {
                                boolean shouldAdd = true;
                                Employee member = hierarchy.getItems().get(i).getMembers().get(j);

                                // A member with an empty exit date has not left and is always
                                // kept.
                                if (member.getExitDate().equals("") == false) {
                                    Date reminderDate = FrontEngine.reminderDate;
                                    Date exitDate;
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    // The exit timestamp, such as "yyyy-MM-dd HH:mm:ss", is read
                                    // in the zone named by FrontEngine.timeZone.
                                    formatter.setTimeZone(TimeZone.getTimeZone(FrontEngine.timeZone.getDisplayName()));

                                    try {
                                        exitDate = formatter.parse(member.getExitDate());
                                    } catch (ParseException e) {
                                        e.printStackTrace();
                                        // An exit date that cannot be parsed keeps the member.
                                        exitDate = null;
                                    }

                                    // Only exits strictly before FrontEngine.reminderDate are
                                    // removed; an exit at exactly that moment stays.
                                    if (exitDate != null && exitDate.before(reminderDate)) {
                                        shouldAdd = false;
                                    }
                                }

                                if (!shouldAdd) {
                                    // members and memberIds are parallel lists, so the same index
                                    // is removed from both to keep them aligned.
                                    hierarchy.getItems().get(i).getMembers().remove(j);
                                    hierarchy.getItems().get(i).getMemberIds().remove(j);
                                    // Steps back so the element that moved into index j is checked
                                    // next. Removing index 2 of 5 sets j to 1, and the loop's j++
                                    // then checks what was index 3.
                                    j--;
                                }
                            }
                        }
                    }

                    // A cache file that yielded a hierarchy ends as success once filtering is done.
                    status = (hierarchy != null) ? "success" : "errorNoData";
                } else {
                    status = "errorNoData";
                }
            } else {
                try {
                    responseJson = new JSONObject(responseText);
                    // A body with an "error" object is a server-side failure whose "messages"
                    // array is shown in a dialog.
                    if (!responseJson.has("error")) {
                        levels = responseJson.getJSONArray("levels");

                        if (levels.length() > 0) {
                            // Built from the JSON "levels" array, one group per level.
                            hierarchy = new DocumentList(levels);

                            if (cacheFile.exists()) {
                                // The old cache is deleted first, so a failed write leaves no file
                                // and not stale data.
                                cacheFile.delete();
                            }

                            try {
                                ObjectFiles.writeStringToFile(new Gson().toJson(hierarchy), cacheFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Reading the file back makes this hierarchy a Gson-deserialized copy,
                            // the same form the cache path produces. If the write failed, the
                            // object built from JSON stays.
                            if (cacheFile.exists()) {
                                try {
                                    String object = (String) ObjectFiles.readObjectFromFile(cacheFile);
                                    hierarchy = new Gson().fromJson(object, DocumentList.class);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            //download member pictures that are not in the media directory yet
                            for (Roster item : hierarchy.getItems()) {
                                for (Employee member : item.getMembers()) {
                                    if (!member.getPictureUrl().equals("")) {
                                        String[] fileName = member.getPictureUrl().split("/");
                                        // The local name is the last path segment of the picture
                                        // URL. Only this server path requests missing pictures;
                                        // the cache path does not.
                                        File file = new File(FrontEngine.mediaDirectory, fileName[fileName.length - 1].toString());

                                        if (!file.exists()) {
                                            FrontEngine.getInstance().downloadFile(member.getPictureUrl());
                                        }

                                    }
                                }
                            }
                            status = "success";
                        } else {
                            // An empty levels array also removes the cache, so the next normal
                            // load asks the server again.
                            if (cacheFile.exists()) {
                                cacheFile.delete();
                            }

                            status = "errorNoData";
                        }
                    } else { //this response has an error
                        errorObject = responseJson.getJSONObject("error");
                        errorMessages = errorObject.getJSONArray("messages");
                        status = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    status = "errorNoData";
                }
            }

            return (destroyed == false) ? status : "";
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The cast works because executeOnExecutor is called with a String[] as the varargs
            // array, so the runtime array is a String[].
            String[] theUrl = (String[])objects;
            return fetchHierarchy(theUrl);
        }

        @Override
        protected void onPostExecute(Object o) {
            String result = (String)o;
            handleResult(result);
        }

        protected void handleResult(String result) {
            // AsyncTask's own onPostExecute does nothing, so this call has no effect on the
            // result.
            super.onPostExecute(result);
            if (!result.equals("")) {
                // Stops whichever indicator onPreExecute chose: the swipe indicator for a pull, or
                // the loading text and spinner otherwise.
                if (swipeContainer.isRefreshing()) {
                    swipeContainer.setRefreshing(false);
                } else {
                    hideLoading();
                }

                if (result.equals("success")) {
                    if (!spinnerAnimation.hasEnded()) {
                        spinner.clearAnimation();
                        spinner.setVisibility(View.GONE);
                    }

                    emptyText.setVisibility(View.GONE);
                    hierarchyList.setVisibility(View.VISIBLE);
                    // Both adapters wrap the same list, but only adapter gets the search filter,
                    // so filteredAdapter keeps the unfiltered positions.
                    adapter = new TeamMembersAdapter(getActivity(), hierarchy.getItems(), getFragmentManager());
                    filteredAdapter = new TeamMembersAdapter(getActivity(), hierarchy.getItems(), getFragmentManager()); //used to get correct position when child is clicked
                    hierarchyList.setAdapter(adapter);
                    hierarchyList.setGroupIndicator(null);
                    int groupCount = adapter.getGroupCount();

                    // Expands every group: i runs from 1 to groupCount and expands i - 1, so 3
                    // groups expand 0, 1 and 2.
                    for (int i = 1; i <= groupCount; i++) {
                        hierarchyList.expandGroup(i - 1);
                    }

                    hierarchyList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                        @Override
                        public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                            //returns the group and child position of the member in the unfiltered list
                            ArrayList<Integer> positions = filteredAdapter.findPositions(adapter.getMember(groupPosition, childPosition));
                            // Index 0 is the group and index 1 the child within that group.
                            int groupPos = positions.get(0);
                            int childPos = positions.get(1);

                            //sends actual employee object
                            Employee member = hierarchy.getItems().get(groupPos).getMembers().get(childPos);
                            // The Employee is handed to FrontEngine, not put in the Intent, before
                            // the detail activity starts.
                            FrontEngine.getInstance().setAttachment(member);
                            Intent selectDocumentIntent = new Intent(getActivity(), TeamMemberDetailActivity.class);
                            selectDocumentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(selectDocumentIntent);
                            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                            // Returning false tells ExpandableListView that the click was not
                            // consumed.
                            return false;
                        }
                    });

                } else if (result.equals("errorConnection")) {
                    spinner.setVisibility(View.GONE);
                    emptyText.setVisibility(View.GONE);
                    hierarchyList.setVisibility(View.VISIBLE);
                } else if (result.equals("errorNoData")) {
                    spinner.setVisibility(View.GONE);
                    hierarchyList.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    // An empty result hides the list and shows a message in the text view that
                    // also shows loading.
                    emptyText.setText("Nothing here.");
                } else if (result.equals("error")) {
                    spinner.setVisibility(View.GONE);
                    try {
                        // Shows only the first server message; errorMessages was set on the
                        // background thread before this runs.
                        FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", errorMessages.get(0).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // On a pull-to-refresh the swipe indicator is already showing, so the separate loading
            // text and spinner are not shown.
            if (!swipeContainer.isRefreshing()) {
                showLoading();
            }

        }
    }
}
