/*
 * Shows a knowledge base as a folder tree that the user can browse, filter and open. onCreateView
 * reads the notification cache to collect the ids of entries with pending notifications, then
 * starts KnowledgeBaseLoader. The loader takes the list from the API or from the cache file,
 * rewrites the cache, and on success builds folderPaths and calls showRootItems. Navigation state
 * lives in static FrontEngine fields: requests holds the current level, knowledgeBaseGroups is a
 * stack of levels and pendingIds is a parallel stack of their positions. A folder click pushes
 * onto both stacks, and the header click or back pops from them. The broadcast receiver re-reads
 * the notification cache and reruns the loader.
 */
package com.app.inboxhr;

import app.serial.ObjectFiles;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.DirectoryListAdapter;
import com.app.inboxhr.model.MapKeyedList;
import com.app.inboxhr.model.Request;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeBaseFragment extends BaseFragment implements MainActivity.BackPressListener{
    View rootView;
    ListView listView;
    ImageView loadingSpinner, backArrow, searchIcon;
    DirectoryListAdapter listAdapter, searchAdapter;
    boolean isLoading = false;
    View paginationFooter = null;
    TextView emptyText, headerTitle;
    Calendar calendar;
    LinearLayout searchContainer, animationContainer;
    EditText searchInput;
    /**
     * Each inner list holds one known id followed by its ancestor folder ids, ending at a folder
     * whose parent id is 0. The list is rebuilt on each successful load and given to both
     * adapters.
     */
    ArrayList<ArrayList<Integer>> folderPaths;
    File cacheFile, notificationCacheFile;
    RelativeLayout addButton, headerLayout;
    ImageView addButtonIcon, addButtonBg;
    /**
     * isDestroyed is read by the loader's background step to decide whether to return "".
     * cacheLoaded is set by the receiver so its reload shows no spinner.
     */
    boolean forceRefresh = false, isDestroyed = false, cacheLoaded = false;
    /**
     * The id and name of the folder most recently opened by a list click. Before any such click
     * they are 0 and "Knowledge Base", and they go to PostKnowledgeBaseActivity as the target
     * parent.
     */
    int parentId = 0;
    String parentName = "Knowledge Base";
    /**
     * Maps read from notificationkb.ser. The code reads an "id" string (the entry) and an "nid"
     * string (the notification) from each map.
     */
    ArrayList<HashMap<String,String>> cachedEntries;
    /**
     * The distinct "id" values from cachedEntries, with duplicates dropped. The loader uses them
     * to build folderPaths.
     */
    ArrayList<Integer> knownIds;
    /**
     * True from onResume until onStop. The receiver passes notification ids to
     * FrontEngine.cancelNotification only while this is true.
     */
    private boolean resumed = true;
    Animation forwardAnimation, previousAnimation;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrontEngine.feedsFragmentName = "KnowledgeBaseFragment";
        ((MainActivity) getActivity()).setOnBackPressedListener(KnowledgeBaseFragment.this);

        rootView = inflater.inflate(R.layout.knowledgebase_fragment, container, false);
        context = getActivity();
        ((MainActivity) getActivity()).setToolbarTitle("Knowledge Base");
        cacheFile = new File(getActivity().getFilesDir(), "knowledgebase.ser");
        notificationCacheFile = new File(getActivity().getFilesDir(), "notificationkb.ser");

        FrontEngine.getInstance().resetLists();

        addButton = (RelativeLayout) rootView.findViewById(R.id.discussion_add_button);
        addButtonBg = (ImageView) rootView.findViewById(R.id.discussion_add_button_bg);
        addButtonIcon = (ImageView) rootView.findViewById(R.id.discussion_add_button_icon);

        listView = (ListView) rootView.findViewById(R.id.handbook_listview);

        animationContainer = (LinearLayout) rootView.findViewById(R.id.animation_ll);

        // Inflated without attaching to the list. onPostExecute removes it from listView after
        // setting the adapter.
        paginationFooter = inflater.inflate(R.layout.pagination_footer, listView, false);
        headerLayout = (RelativeLayout) rootView.findViewById(R.id.header_handbooks);
        headerTitle = (TextView)rootView.findViewById(R.id.header_heading);
        backArrow = (ImageView)rootView.findViewById(R.id.header_left_arrow);
        emptyText = (TextView) rootView.findViewById(R.id.no_more_records);
        loadingSpinner = (ImageView) rootView.findViewById(R.id.spinner);
        loadingSpinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);

        searchIcon = (ImageView) rootView.findViewById(R.id.select_team_members_search_icon);
        searchInput = (EditText) rootView.findViewById(R.id.select_team_members_search);
        searchInput.setEnabled(true);
        searchContainer = (LinearLayout)rootView.findViewById(R.id.select_team_members_search_ll);

        getActivity().getResources();
        int arrowColor = FrontEngine.getInstance().getSession().getPrimaryColor();
        backArrow.setColorFilter(arrowColor, PorterDuff.Mode.SRC_IN);

        int iconColor = FrontEngine.getInstance().getSession().getSecondaryColor();
        searchIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        searchInput.setTypeface(lightTypeface);
        searchInput.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        searchInput.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        searchContainer.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

        emptyText.setTypeface(lightTypeface);
        emptyText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

        headerTitle.setTypeface(boldTypeface);
        headerTitle.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        rootView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

        // Starts empty so the loader's path-building loop simply does nothing when there is no
        // notification cache file.
        knownIds = new ArrayList<>();
        if(notificationCacheFile.exists()){
            try {
                // Reading the object from a file
                String file = (String) ObjectFiles.readObjectFromFile(notificationCacheFile);
                Type notificationCacheList = new com.app.inboxhr.reflect.TypeToken<ArrayList<HashMap<String, String>>>() {
                }.getType();
                // The cache is a serialized JSON string, so it is read back through Gson with a
                // list-of-maps type. If the read throws, cachedEntries keeps its previous value,
                // which is null on a fresh fragment.
                cachedEntries = new Gson().fromJson(file, notificationCacheList);
            }
            catch (NotSerializableException e) {
                e.printStackTrace();
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            if(cachedEntries != null && cachedEntries.size() > 0) {
                knownIds = new ArrayList<>();
                for (int d = 0; d < cachedEntries.size(); d++) {
                    // Integer.valueOf throws NumberFormatException if "nid" is missing or not
                    // numeric, and that exception is not caught here.
                    int nid = Integer.valueOf(cachedEntries.get(d).get("nid"));
                    FrontEngine.cancelNotification(getActivity(), nid);
                    // Each entry's nid is passed on, but its id is added once. For example, two
                    // entries with id 12 and nids 5 and 6 pass both 5 and 6 to cancelNotification,
                    // and knownIds gets a single 12.
                    if(!knownIds.contains(Integer.valueOf(cachedEntries.get(d).get("id")))) {
                        knownIds.add(Integer.valueOf(cachedEntries.get(d).get("id")));
                    }
                }
            }else{
                knownIds = new ArrayList<>();
            }
        }

        // False means onPreExecute and onPostExecute show and hide the spinner when the network is
        // connected.
        cacheLoaded = false;
        String url = FrontEngine.apiBaseUrl + "knowledge-base/list?pagination=0&is_backend=0";
        // execute runs on AsyncTask's default serial executor. The raw AsyncTask takes the
        // String[] itself as its varargs array, which is why doInBackground can cast params to
        // String[].
        new KnowledgeBaseLoader().execute(new String[]{url});

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // searchAdapter stays null until the first successful load reaches showRootItems,
                // so typing before that filters nothing.
                if (FrontEngine.requests.size() > 0 && searchAdapter != null) {
                    searchAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Pops one level off the navigation stacks. The header is visible only when more
                // than one level is stacked, and the code needs at least two entries in
                // pendingIds.
                previousAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.previous_animation);
                animationContainer.setAnimation(previousAnimation);

                // pendingIds holds 0,1,2,... in step with knowledgeBaseGroups, so the
                // second-to-last id is the index of the parent level. For example, groups [root,
                // A, B] and ids [0,1,2] give index 1, so requests becomes A, and removing the last
                // of each leaves [root, A] and [0,1].
                int index = FrontEngine.pendingIds.get(FrontEngine.pendingIds.size()-2);
                FrontEngine.requests = FrontEngine.knowledgeBaseGroups.get(index);

                FrontEngine.pendingIds.remove(FrontEngine.pendingIds.size()-1);
                FrontEngine.knowledgeBaseGroups.remove(FrontEngine.knowledgeBaseGroups.size()-1);

                if(FrontEngine.knowledgeBaseGroups.size() > 1){
                    // The title comes from the parent name of the first item in the level that is
                    // now on top.
                    headerTitle.setText(FrontEngine.knowledgeBaseGroups.get(FrontEngine.knowledgeBaseGroups.size()-1).get(0).getParentName());
                    headerLayout.setVisibility(View.VISIBLE);
                }else{
                    headerLayout.setVisibility(View.GONE);
                }

                // Both adapters must get the same list, because item clicks map a searchAdapter
                // row back to a listAdapter index.
                listAdapter.setItems(FrontEngine.requests);
                listAdapter.notifyDataSetChanged();
                searchAdapter.setItems(FrontEngine.requests);
                searchAdapter.notifyDataSetChanged();

                previousAnimation.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Clearing the animation after it ends stops the container from replaying
                        // it on a later layout. Dropping the reference lets the next click load a
                        // fresh animation.
                        animationContainer.clearAnimation();
                        previousAnimation = null;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }

                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                    }
                });

            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PostKnowledgeBaseActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("parent_id", parentId);
                intent.putExtra("parent_name", parentName);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });
        addButtonBg.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(),PorterDuff.Mode.SRC_ATOP);
        addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getTextInverseColor(),PorterDuff.Mode.SRC_ATOP);
        // Tints the icon while pressed and restores it on release. Returning false leaves the
        // event unconsumed, so the click listener above still fires.
        addButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int id = v.getId();
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(),PorterDuff.Mode.SRC_ATOP);
                        break;
                    case MotionEvent.ACTION_UP:
                        addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getTextInverseColor(),PorterDuff.Mode.SRC_ATOP);
                        break;
                }
                return false;
            }
        });

        // The receiver reloads the list when a knowledge base message arrives; it is registered
        // once here and unregistered in onDestroy.
        getActivity().registerReceiver(mMessageReceiver, new IntentFilter("com.app.inboxhr.DISPLAY_MESSAGE"));
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A loader still running in the background checks this flag and returns "" so that
        // onPostExecute skips all view updates.
        isDestroyed = true;
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example if onCreateView never ran. The catch keeps onDestroy from failing.
        try {
            getActivity().unregisterReceiver(mMessageReceiver);
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;

        listView.setVisibility(View.VISIBLE);

        com.google.android.gms.analytics.Tracker mTracker;
        mTracker = FrontEngine.getInstance().getDefaultTracker();
        mTracker.setScreenName("Knowledge Base");
        mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());

        // Re-applies the current level to the adapter the list shows, so it matches
        // FrontEngine.requests after returning from another screen.
        if(FrontEngine.requests != null && FrontEngine.requests.size() > 0) {
            searchAdapter.setItems(FrontEngine.requests);
            searchAdapter.notifyDataSetChanged();
        }

        ((MainActivity) getActivity()).refreshMenu();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Makes the receiver stop cancelling notifications while the fragment is not in the
        // foreground.
        resumed = false;
    }


    /**
     * Uses emptyText as the status line and starts spinAnimation on the spinner. hideLoading
     * reverses both.
     */
    public void showLoading() {
        emptyText.setText("Loading...");
        emptyText.setVisibility(View.VISIBLE);
        loadingSpinner.setVisibility(View.VISIBLE);
        loadingSpinner.startAnimation(spinAnimation);
    }

    public void hideLoading() {
        emptyText.setVisibility(View.GONE);
        loadingSpinner.clearAnimation();
        loadingSpinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Main knowledge base loader.
     */
    private class KnowledgeBaseLoader extends AsyncTask {
        /**
         * Holds the state of one load. Each load uses a new instance, so these fields are not
         * shared between loads.
         */
        JSONObject responseJson, dataJson, errorJson;
        JSONArray errorMessages;
        /**
         * result stays "" unless a branch below sets it.
         */
        String result = "", responseData = "";
        /**
         * The parsed list, built from the network JSON or from the cache. It stays null if every
         * read fails.
         */
        MapKeyedList receivedData;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the spinner only for the first load. The receiver's reload sets cacheLoaded
            // first, so no spinner appears then.
            if (!isLoading) {
                if (connectivity.isNetworkConnected(getActivity()) && !cacheLoaded) {
                    showLoading();
                }
            }
        }

        @Override
        protected String doInBackground(Object[] params) {
            String[] p = (String[]) params;
            calendar = Calendar.getInstance();

            // Chooses the source in this order: a forced refresh fetches; a missing cache file
            // fetches; otherwise the code fetches only when the saved load time is older than
            // refreshIntervalMillis. Every fetch records the current time in memory and in
            // preferences.
            if(forceRefresh){
                forceRefresh = false;
                String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                responseData = FrontEngine.getInstance().getText(p[0], headers, context);
                // calendar is taken at the start of each load, so this stores the time of this
                // load.
                FrontEngine.knowledgeBaseLoadTime = calendar.getTimeInMillis();
                prefsEditor.putLong(AppConstants.DATE_LOAD_KNOWLEDGE_BASE, FrontEngine.knowledgeBaseLoadTime)
                        .commit();
            }else if (cacheFile.exists() == false) {
                String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                responseData = FrontEngine.getInstance().getText(p[0], headers, context);
                FrontEngine.knowledgeBaseLoadTime = calendar.getTimeInMillis();
                prefsEditor.putLong(AppConstants.DATE_LOAD_KNOWLEDGE_BASE, FrontEngine.knowledgeBaseLoadTime)
                        .commit();
            } else {
                // If no time was ever saved, the default 0 makes the difference below larger than
                // any positive interval, so the first check after install fetches.
                FrontEngine.knowledgeBaseLoadTime = appData.getLong(AppConstants.DATE_LOAD_KNOWLEDGE_BASE, 0);
                long previous = FrontEngine.knowledgeBaseLoadTime;
                if (calendar.getTimeInMillis() - previous > FrontEngine.refreshIntervalMillis) {
                    String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                    responseData = FrontEngine.getInstance().getText(p[0], headers, context);
                    FrontEngine.knowledgeBaseLoadTime = calendar.getTimeInMillis();
                    prefsEditor.putLong(AppConstants.DATE_LOAD_KNOWLEDGE_BASE, FrontEngine.knowledgeBaseLoadTime)
                            .commit();
                } else {
                    // Marks the cache as the source, so a fresh cache and a response of
                    // "errorConnection" from getText both go through the cache-reading branch
                    // below.
                    responseData = "errorConnection";
                }
            }

            if (responseData.equals("errorConnection")) {
                if (cacheFile.exists()) {
                    try {
                        // Reading the object from a file
                        String file = (String) ObjectFiles.readObjectFromFile(cacheFile);
                        receivedData = new Gson().fromJson(file, MapKeyedList.class);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // A failed read leaves receivedData null, which is reported as "errorNoData"
                    // rather than "success".
                    result = receivedData != null ? "success" : "errorNoData";
                } else {
                    result = "errorNoData";
                }
            } else {
                try {
                    // A body without "error" must hold a "data" object. If "data" is missing,
                    // getJSONObject throws JSONException.
                    responseJson = new JSONObject(responseData);
                    if (!responseJson.has("error")) {
                        dataJson = responseJson.getJSONObject("data");
                        // An empty "data" object also deletes the cache file, so an emptied
                        // knowledge base is not later served from an old copy.
                        if (dataJson.length() > 0) {
                            receivedData = new MapKeyedList(dataJson);

                            // The old file is deleted before writing so the cache holds only this
                            // response.
                            if (cacheFile.exists()) {
                                cacheFile.delete();
                            }

                            try {
                                // Serialize data object to a file
                                String stringFeeds = new Gson().toJson(receivedData);
                                ObjectFiles.writeStringToFile(stringFeeds, cacheFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Reading back replaces receivedData with the Gson round-trip of what
                            // was just written. If the write failed and no file exists, the
                            // MapKeyedList built from JSON is kept.
                            if (cacheFile.exists() == true) {
                                try {
                                    // Reading the object from a file
                                    String file = (String) ObjectFiles.readObjectFromFile(cacheFile);
                                    receivedData = new Gson().fromJson(file, MapKeyedList.class);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            result = "success";
                        } else {
                            if (cacheFile.exists()) {
                                cacheFile.delete();
                            }
                            result = "errorNoData";
                        }

                    } else {
                        errorJson = responseJson.getJSONObject("error");
                        // Only the first entry of "messages" is shown, in an alert in
                        // onPostExecute.
                        errorMessages = errorJson.getJSONArray("messages");
                        result = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    result = "errorNoData";
                }
            }
            // After onDestroy, the result is "" and onPostExecute touches no views. A
            // JSONException above sets result to "errorNoData".
            if (isDestroyed) {
                return "";
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object object) {
            super.onPostExecute(object);
            String result = (String) object;
            // An empty result means the fragment was destroyed, so nothing is updated.
            if (!result.equals("")) {
                // Repeats the onPreExecute condition so the spinner is hidden only by the load
                // that showed it.
                if (!isLoading) {
                    if (connectivity.isNetworkConnected(getActivity()) && !cacheLoaded) {
                        hideLoading();
                    }
                }

                if (result.equals("success")) {
                    folderPaths = new ArrayList<ArrayList<Integer>>();

                    // For each known id this finds the item and walks up its parents. For example,
                    // known id 42 in folder 7, and 7 inside root folder 3, gives the path [42, 7,
                    // 3].
                    for(int j = 0; j < knownIds.size(); j++) {
                        for (int i = 0; i < receivedData.getItems().size(); i++) {
                            Request currentRequest = receivedData.getItems().get(i);
                            if(knownIds.get(j) == currentRequest.getId()) {
                                ArrayList<Integer> tempList = new ArrayList<>();
                                tempList.add(currentRequest.getId());
                                // If the known item sits at the root, the scan below looks for an
                                // item with id 0. When no item has id 0, no path is added for that
                                // id.
                                int parentFolderId = currentRequest.getParentId();
                                for (int t = 0; t < receivedData.getItems().size(); t++) {
                                    Request newReq = receivedData.getItems().get(t);
                                    if (newReq.getId() == parentFolderId) {
                                        if (newReq.getParentId() == 0) {
                                            tempList.add(newReq.getId());
                                            folderPaths.add(tempList);
                                            break;
                                        } else {
                                            tempList.add(newReq.getId());
                                            parentFolderId = newReq.getParentId();
                                            // restart the scan from the first item
                                            t = -1;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Replaces both adapters and resets the navigation stacks to the root level.
                    // That is why the header is hidden next.
                    showRootItems(receivedData.getItems());

                    if (!spinAnimation.hasEnded()) {
                        loadingSpinner.clearAnimation();
                        loadingSpinner.setVisibility(View.INVISIBLE);
                    }
                    headerLayout.setVisibility(View.GONE);
                    emptyText.setVisibility(View.GONE);
                    isLoading = false;
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, final android.view.View view, int position, final long id) {
                            // The list shows searchAdapter, which may be filtered. The clicked
                            // item is mapped to its index in the unfiltered listAdapter, which
                            // matches FrontEngine.requests. For example, if a filter leaves one
                            // row and that item is third in the level, position 0 becomes 2.
                            position = listAdapter.indexOf(searchAdapter.getDirectoryItem(position));
                            final Request requestObject = FrontEngine.requests.get(position);
                            if (requestObject.getType().equals("folder")) {
                                // Recorded so the add button posts into the folder that was just
                                // opened.
                                parentId = requestObject.getId();
                                parentName = requestObject.getName();

                                forwardAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.forward_animation);
                                animationContainer.setAnimation(forwardAnimation);

                                headerLayout.setVisibility(View.VISIBLE);

                                headerTitle.setText(requestObject.getName());
                                // Uses receivedData from this load, so folders opened after a
                                // reload come from the newest list.
                                showFolderItems(receivedData.getItems(), requestObject.getId());

                                forwardAnimation.setAnimationListener(new Animation.AnimationListener()
                                {
                                    @Override
                                    public void onAnimationEnd(Animation animation)
                                    {
                                        animationContainer.clearAnimation();
                                        forwardAnimation = null;
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation)
                                    {
                                    }

                                    @Override
                                    public void onAnimationStart(Animation animation)
                                    {
                                    }
                                });

                            } else {
                                com.google.android.gms.analytics.Tracker tracker = FrontEngine.getInstance().getDefaultTracker();
                                tracker.setScreenName("Knowledge Base Content");
                                tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
                                // The chosen entry is stored in FrontEngine before the preview
                                // activity starts.
                                FrontEngine.getInstance().setKnowledgeBase(requestObject);
                                // Drops the opened entry's notification paths from the list the
                                // adapters were given.
                                for(int paths=0;paths<folderPaths.size();paths++){
                                    if(folderPaths.get(paths).contains(requestObject.getId())){
                                        folderPaths.remove(paths);
                                    }
                                }
                                if(cachedEntries != null) {
                                    if (cachedEntries.size() > 0) {
                                        for (int m = 0; m < cachedEntries.size(); m++) {
                                            // Only the first cached entry with this id is removed.
                                            if (Integer.parseInt(cachedEntries.get(m).get("id")) == requestObject.getId()) {
                                                cachedEntries.remove(m);
                                                break;
                                            }
                                        }
                                        // The file is deleted only when the list had entries.
                                        // Either way the current list is written back below, so an
                                        // empty list is saved as an empty JSON array.
                                        notificationCacheFile.delete();
                                    }
                                    try {
                                        // Serialize data object to a file
                                        String stringFeeds = new Gson().toJson(cachedEntries);
                                        ObjectFiles.writeStringToFile(stringFeeds, notificationCacheFile);
                                    }
                                    catch (NotSerializableException e) {
                                        e.printStackTrace();
                                    }
                                    catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                                Intent i = new Intent(getActivity(), KnowledgeBasePreviewActivity.class);
                                i.putExtra("type", "kb");
                                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i);
                                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                            }
                        }
                    });

                } else if (result.equals("errorConnection")) {
                    loadingSpinner.setVisibility(View.INVISIBLE);
                    emptyText.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                } else if (result.equals("errorNoData")) {
                    loadingSpinner.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.GONE);
                    emptyText.setVisibility(View.VISIBLE);
                    emptyText.setText("Nothing here.");
                } else if (result.equals("error")) {
                    loadingSpinner.setVisibility(View.INVISIBLE);
                    try {
                        FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", errorMessages.get(0).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // The list always shows searchAdapter. listAdapter is kept only as the unfiltered
                // reference used for index mapping on click.
                listView.setAdapter(searchAdapter);
                if (listView.getAdapter() != null) {
                    // Runs after setAdapter, so getAdapter is non-null at this point.
                    listView.removeFooterView(paginationFooter);
                }
            }
        }
    }

    private final BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts whose "message_int" extra equals REQUEST_CODE_1108 trigger a reload.
            // Any other value is ignored.
            if(intent != null) {
                Bundle bundle = intent.getExtras();
                int type = bundle.getInt("message_int", 0);
                if (type == AppConstants.REQUEST_CODE_1108) {
                    // Same parsing as in onCreateView. If the file is absent, knownIds keeps its
                    // earlier value.
                    if(notificationCacheFile.exists()){
                        try {
                            // Reading the object from a file
                            String file = (String) ObjectFiles.readObjectFromFile(notificationCacheFile);
                            Type notificationCacheList = new com.app.inboxhr.reflect.TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();
                            cachedEntries = new Gson().fromJson(file, notificationCacheList);
                        }
                        catch (NotSerializableException e) {
                            e.printStackTrace();
                        }
                        catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                        }

                        if(cachedEntries != null && cachedEntries.size() > 0) {
                            knownIds = new ArrayList<>();
                            for (int d = 0; d < cachedEntries.size(); d++) {
                                int nid = Integer.valueOf(cachedEntries.get(d).get("nid"));
                                if (resumed) {
                                    FrontEngine.cancelNotification(getActivity(), nid);
                                }
                                int id = Integer.valueOf(cachedEntries.get(d).get("id"));
                                if (knownIds.contains(id) == false) {
                                    knownIds.add(Integer.valueOf(cachedEntries.get(d).get("id")));
                                }
                            }
                        }else{
                            knownIds = new ArrayList<>();
                        }
                    }

                    isLoading = false;
                    // Set before the loader starts so its onPreExecute and onPostExecute skip the
                    // spinner.
                    cacheLoaded = true;
                    String url = FrontEngine.apiBaseUrl + "knowledge-base/list?pagination=0&is_backend=0";
                    // THREAD_POOL_EXECUTOR lets this reload run alongside a loader still queued on
                    // the default serial executor.
                    new KnowledgeBaseLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
                }
            }
        }
    };

    /**
     * Keeps only items with parent id 0, builds fresh adapters over them, and resets both stacks
     * to a single root level: groups [root] and pendingIds [0].
     */
    public void showRootItems(ArrayList<Request> items){
        ArrayList<Request> rootCollection = new ArrayList<Request>();
        for(int i=0;i<items.size();i++){
            if(items.get(i).getParentId() == 0){
                rootCollection.add(items.get(i));
            }
        }
        Collections.sort(rootCollection, new AscendingRequestComparator());
        // Collections.sort is stable, so after the second sort the order follows
        // DescendingRequestComparator, and items it ranks equal keep the order from
        // AscendingRequestComparator.
        Collections.sort(rootCollection, new DescendingRequestComparator());
        listView.setVisibility(View.VISIBLE);
        listAdapter = new DirectoryListAdapter(getActivity(), rootCollection, getFragmentManager(), folderPaths);
        searchAdapter = new DirectoryListAdapter(getActivity(), rootCollection, getFragmentManager(), folderPaths);
        searchAdapter.notifyDataSetChanged();
        FrontEngine.requests = rootCollection;
        FrontEngine.knowledgeBaseGroups.clear();
        FrontEngine.pendingIds.clear();
        FrontEngine.knowledgeBaseGroups.add(FrontEngine.requests);
        FrontEngine.pendingIds.add(0);
    }

    public void showFolderItems(ArrayList<Request> items, int parentId){
        // The new level's position is the last one plus 1. For example, pendingIds [0,1] gives 2,
        // which is the index the new list takes in knowledgeBaseGroups.
        int index = FrontEngine.pendingIds.get(FrontEngine.pendingIds.size()-1)+1;
        ArrayList<Request> folderItems = new ArrayList<Request>();
        for(int i=0;i<items.size();i++){
            if(items.get(i).getParentId() == parentId){
                folderItems.add(items.get(i));
            }
        }
        Collections.sort(folderItems, new AscendingRequestComparator());
        Collections.sort(folderItems, new DescendingRequestComparator());
        FrontEngine.requests = folderItems;
        FrontEngine.knowledgeBaseGroups.add(FrontEngine.requests);
        FrontEngine.pendingIds.add(index);
        // listAdapter is created in showRootItems, which runs before the click listener that calls
        // this method is set.
        listAdapter.setItems(FrontEngine.requests);
        listAdapter.notifyDataSetChanged();
        searchAdapter.setItems(FrontEngine.requests);
        searchAdapter.notifyDataSetChanged();
    }

    @Override
    public void onBackPressedAction() {
        // Below the root, back reuses the header's click handler to pop one level. At the root
        // level, it leaves for ActivityFeedsFragment.
        if(FrontEngine.knowledgeBaseGroups.size() > 1) {
            headerLayout.performClick();
        }else{
            FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
            getFragmentManager().beginTransaction().replace(R.id.main_fragment, new ActivityFeedsFragment(),"fragment").setTransitionStyle(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();
        }
    }
}
