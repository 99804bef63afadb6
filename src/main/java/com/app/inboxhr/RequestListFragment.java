/*
 * Shows the user's leave requests as a paged list, loaded from a JSON API and cached in
 * requests.ser as Gson JSON. onCreateView wires the views and reads notificationrequests.ser to
 * collect request ids from notifications into shownIds, then starts RequestListTask for page 1.
 * Swipe-to-refresh, reaching the end of the list and the notification broadcast receiver each
 * start further runs. RequestListTask decides in the background whether to fetch or reuse the
 * cache, merges appended pages into the cached list, then rebuilds the adapter and arms the next
 * scroll fetch. The paging fields, hasMore, forceRefresh, restoringScroll and fromNotification are
 * shared by listeners and tasks, and are reset together before each fresh page-1 load.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.RequestListAdapter;
import com.app.inboxhr.model.LeaveRequest;
import com.app.inboxhr.model.MonthDayList;
import app.serial.ObjectFiles;
import com.app.inboxhr.reflect.TypeToken;
import com.google.android.gms.analytics.Tracker;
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

public class RequestListFragment extends BaseFragment {
	View rootView;
	RelativeLayout addButton;
	ImageView addButtonBg,addButtonIcon,spinner;
	TextView noMoreText;
	ArrayList<String> sampleItems;
	ListView listView;
	RequestListAdapter adapter;
	int startPage = 1;
	/**
	 * Paging numbers copied from the response's pagination object, or from the cache. A value of
	 * -1 means not known yet; for nextPage it also means there is no further page, which keeps the
	 * footer and scroll loading off.
	 */
	int prevPage = -1;
	int currentPage = -1;
	int nextPage = -1;
	/**
	 * Page number placed in every list URL. It is reset to 1 for fresh loads and moved to nextPage
	 * after a successful load, so the next scroll fetch asks for the following page.
	 */
	int page = 1;
	/**
	 * Sent as the pagination query parameter of every list URL.
	 */
	int pageSize = 1;
	/**
	 * Index of the last visible row when a scroll load started, restored with setSelection after
	 * the adapter is rebuilt.
	 */
	int savedScrollPosition = 0;
	/**
	 * Set only after a successful online load that reported a next page. It gates the scroll fetch
	 * and is cleared as soon as one fetch is launched, so repeated onScroll calls at the list end
	 * start just one request.
	 */
	boolean hasMore = false;
	/**
	 * Marks a load as an append. The task merges the fetched page into the cached list instead of
	 * replacing it, and the post step restores the scroll position.
	 */
	boolean restoringScroll = false;
	View paginationFooter = null;
	/**
	 * Set in onDestroy. It makes doInBackground return an empty string, so onPostExecute touches
	 * no views.
	 */
	boolean destroyed = false;
	/**
	 * Makes the next task skip the cache-age checks and fetch from the server. The task clears it
	 * in the background.
	 */
	boolean forceRefresh = false;
	/**
	 * True for loads started by the broadcast receiver. It keeps the loading caption and spinner
	 * from being shown or hidden for those loads.
	 */
	boolean fromNotification = false;
	/**
	 * True from onResume until onStop. The receiver cancels system notifications only while this
	 * is set.
	 */
	private boolean visible = true;
	Calendar now;
	/**
	 * Distinct request ids taken from the notification cache and handed to the adapter. It is set
	 * to an empty list when there are no notifications.
	 */
	ArrayList<Integer> shownIds;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Decoded from notificationrequests.ser. Each map carries an "nid" key and an "id" key, both
     * parsed as integers.
     */
    ArrayList<HashMap<String, String>> notificationItems;
    /**
     * Reacts to DISPLAY_MESSAGE broadcasts while registered (onResume to onPause), but only when
     * message_int is one of the two request codes. It then reloads the notification ids and
     * restarts the list from page 1.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {

        @Override

        public void onReceive(Context context, Intent intent) {

            if(intent!=null){
                // A missing message_int reads as 0, which matches neither request code and is
                // ignored.
                int messageType = intent.getExtras().getInt("message_int", 0);
                if(messageType==AppConstants.REQUEST_CODE_1001||messageType==AppConstants.REQUEST_CODE_1002){
                    if(notificationFile.exists()) {
                        try {
                            // The file holds a Java-serialized String whose content is JSON. The
                            // TypeToken keeps the generic list-of-maps type so Gson can rebuild
                            // it.
                            String serialized = (String) ObjectFiles.readObjectFromFile(notificationFile);
                            Type type = new TypeToken<ArrayList<HashMap<String,String>>>(){}.getType();
                            notificationItems = new Gson().fromJson(serialized, type);
                        } catch (NotSerializableException e) {
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // shownIds is rebuilt from scratch on every broadcast, so ids whose
                        // notifications are gone drop out, and an id repeated across notifications
                        // is kept once.
                        if (notificationItems.size() > 0) {
                            shownIds = new ArrayList<Integer>();
                            for (int i = 0; i < notificationItems.size(); i++) {
                                // nid is the system notification id to cancel and id is the
                                // request id. For example, entries {nid 7, id 42} and {nid 8, id
                                // 42} cancel notifications 7 and 8 and leave shownIds as [42].
                                int nid = Integer.valueOf(notificationItems.get(i).get("nid"));
                                if(visible)
                                    FrontEngine.cancelNotification(getActivity(), nid);

                                if (!shownIds.contains(Integer.valueOf(notificationItems.get(i).get("id"))))
                                    shownIds.add(Integer.valueOf(notificationItems.get(i).get("id")));
                            }
                        } else {
                            shownIds = new ArrayList<Integer>();
                        }
                    }

                    // Same paging reset as a swipe refresh, except forceRefresh is not set here.
                    // The task therefore still goes through the cache-age checks in
                    // doInBackground.
                    page = 1;
                    nextPage = -1;
                    currentPage = -1;
                    hasMore = false;
                    String refreshUrl = FrontEngine.apiBaseUrl + "request/list?pagination=" + pageSize + "&page=" + page;
                    // fromNotification must be set before executeOnExecutor, because onPreExecute
                    // runs synchronously inside that call and reads it.
                    fromNotification = true;
                    new RequestListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, refreshUrl);
                }
            }
        }
    };
	/**
	 * Cache of the merged request list written by RequestListTask. It is deleted when the server
	 * returns an empty first page.
	 */
	File requestsFile;
    File notificationFile;
	
    public void populateSampleItems() {
    	sampleItems = new ArrayList<String>();
    	sampleItems.add("1");
    	sampleItems.add("2");
    	sampleItems.add("3");
    	sampleItems.add("4");
    	sampleItems.add("5");
    	sampleItems.add("6");
    }
    /**
     * Reuses the noMoreText label as a loading caption and spins the spinner. hideLoading reverses
     * both.
     */
    public void showLoading() {
    	noMoreText.setText("Loading..");
	    noMoreText.setVisibility(View.VISIBLE);
	    spinner.setVisibility(View.VISIBLE);
	    spinner.startAnimation(loadingAnimation);
    }
    
    public void hideLoading() {
    	noMoreText.setVisibility(View.GONE);
	    spinner.clearAnimation();
	    spinner.setVisibility(View.INVISIBLE);
    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.request_fragment, container, false);
		MainActivity mainActivity = (MainActivity)getActivity();
		mainActivity.setToolbarTitle("Requests");
		activity = getActivity();
		populateSampleItems();
		// Both cache files live in the app's internal files directory. They must be created before
		// the listeners and the first task below read them.
		requestsFile = new File(getActivity().getFilesDir(), "requests.ser");
        notificationFile = new File(getActivity().getFilesDir(), "notificationrequests.ser");
		now = Calendar.getInstance();
		addButton = (RelativeLayout)rootView.findViewById(R.id.request_add_button);
		spinner = (ImageView)rootView.findViewById(R.id.spinner);
		addButtonBg = (ImageView)rootView.findViewById(R.id.request_add_button_bg);
		addButtonIcon = (ImageView)rootView.findViewById(R.id.request_add_button_plusicon);
		listView = (ListView)rootView.findViewById(R.id.request_listview);
		noMoreText = (TextView)rootView.findViewById(R.id.no_more_records);
		noMoreText.setTypeface(typeface);
		noMoreText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		// Inflated against listView only to get layout params (attachToRoot is false).
		// RequestListTask adds it in onPreExecute and removes it after a successful load.
		paginationFooter = inflater.inflate(R.layout.pagination_footer, listView, false);
		

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        swipeRefresh.setProgressViewOffset(false, 0, 5);

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	           
	        }
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	            // Example: firstVisibleItem 10 and visibleItemCount 5 give lastInScreen 14. With
	            // totalItemCount 15, the last row is on screen and the next page is requested.
	            if (hasMore) {
		            int lastInScreen = firstVisibleItem + visibleItemCount - 1;
		            if ((hasMore) && (lastInScreen == totalItemCount - 1)) {
		                // Only a real follow-up page is fetched: -1 means there is none, and 1
		                // would repeat the first page.
		                if ((nextPage != -1) && (nextPage > 1)) {
		                	restoringScroll = true;
                            forceRefresh = true;
		                	savedScrollPosition = lastInScreen;
                            fromNotification = false;
		                	// page already holds nextPage, set by the previous successful load.
		                	String refreshUrl = FrontEngine.apiBaseUrl + "request/list?pagination=" + pageSize + "&page=" + page;
				    		new RequestListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,refreshUrl);
				    		// Cleared after execute, so onPreExecute still sees hasMore true and
				    		// skips the full loading indicator for scroll loads.
				    		hasMore = false;
		                }
		            }
	            }
	        }
	    });
        // Pull-to-refresh always goes to the server for page 1 and rebuilds shownIds. Unlike the
        // receiver, it does not cancel system notifications.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                forceRefresh = true;
                page = 1;
                nextPage = -1;
                currentPage = -1;
                hasMore = false;
                if(notificationFile.exists()) {
                    try {
                        String serialized = (String) ObjectFiles.readObjectFromFile(notificationFile);
                        Type type = new TypeToken<ArrayList<HashMap<String,String>>>(){}.getType();
                        notificationItems = new Gson().fromJson(serialized, type);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (notificationItems.size() > 0) {
                        shownIds = new ArrayList<Integer>();
                        for (int i = 0; i < notificationItems.size(); i++) {
                            if (!shownIds.contains(Integer.valueOf(notificationItems.get(i).get("id"))))
                                shownIds.add(Integer.valueOf(notificationItems.get(i).get("id")));
                        }
                    } else {
                        shownIds = new ArrayList<Integer>();
                    }
                }
                String refreshUrl = FrontEngine.apiBaseUrl + "request/list?pagination=" + pageSize + "&page=" + page;
                fromNotification = false;
                new RequestListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,refreshUrl);
            }
        });
        // Initial read of the notification cache before the first load, so the adapter gets
        // shownIds on its first build.
        if(notificationFile.exists()) {
            try {
                String serialized = (String) ObjectFiles.readObjectFromFile(notificationFile);
                Type type = new TypeToken<ArrayList<HashMap<String,String>>>(){}.getType();
                notificationItems = new Gson().fromJson(serialized, type);
            } catch (NotSerializableException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (notificationItems.size() > 0) {
                shownIds = new ArrayList<Integer>();
                for (int i = 0; i < notificationItems.size(); i++) {
                    if (!shownIds.contains(Integer.valueOf(notificationItems.get(i).get("id"))))
                        shownIds.add(Integer.valueOf(notificationItems.get(i).get("id")));
                }
            } else {
                shownIds = new ArrayList<Integer>();
            }
        }else{
            shownIds = new ArrayList<Integer>();
        }

        fromNotification = false;
    	String refreshUrl = FrontEngine.apiBaseUrl + "request/list?pagination=" + pageSize + "&page=" + page ;
	    // The first load runs through execute() rather than the thread pool and keeps forceRefresh
	    // false. The cache rules in doInBackground decide whether it fetches.
	    new RequestListTask().execute(refreshUrl);
	    
	    addButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// FrontEngine.isSyncing is set before SelectRequestActivity is opened.
				FrontEngine.isSyncing=true;
		       	// The activity instance is created only so its class can be passed to the Intent.
		       	SelectRequestActivity selectRequestActivity = new SelectRequestActivity();
		       	Intent intent = new Intent(getActivity(), selectRequestActivity.getClass());
		    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		       	startActivity(intent);
		       	getActivity().overridePendingTransition (R.anim.slide_in_bottom, R.anim.slide_out_top);

			}
		});
	    
	    // Tints the add button, its icon and the spinner with the session's colours.
	    addButtonBg.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP); 
		addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP); 
		spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP); 
	    
	    // Swaps the icon tint while the button is pressed and restores it on release. Returning
	    // false lets the click listener still fire.
	    addButton.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				int id = v.getId();  
		        switch (e.getAction()) {
		           case MotionEvent.ACTION_DOWN : {
		        	   addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
	                   break;
		           }
		           case MotionEvent.ACTION_UP : {
		        	   addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
	                   break;
		           }
		        } //switch
				return false;
			}
		});
	    
		return rootView;
	}
	
	/**
	 * Each run loads one page of requests. Its fields keep the parsed response between
	 * doInBackground and onPostExecute.
	 */
	private class RequestListTask extends AsyncTask<String, Integer, String> {
    	JSONObject responseJson;
    	JSONObject paginationJson;
    	JSONObject errorJson;
    	JSONArray dataArray;
    	JSONArray errorMessages;
    	String result = "";
    	String responseString  = "";
    	/**
    	 * Shadows the fragment's int page, which is why the fragment field is written as
    	 * RequestListFragment.this.page. In this list, day holds the current page, month the next
    	 * page and year the previous page.
    	 */
    	MonthDayList page;
    	MonthDayList newPage;
    	
    	/**
    	 * Returns one of "success", "errorNoData", "error" or "errorConnection", or an empty
    	 * string once the fragment is destroyed.
    	 */
    	protected String doInBackground(String... urls) {
    		String[] headers;
    		now = Calendar.getInstance();
    		// fetch from the server only when forced, when nothing is cached, after an app restart or when the cache is stale
    		if(!forceRefresh){
    			// No cache file means the list must come from the server, whatever its age.
    			if(!requestsFile.exists()) {
	    			headers = new String[] { "Content-Type","application/json", "Authorization", FrontEngine.authorization};
	    			responseString = FrontEngine.getInstance().getText(urls[0], headers, activity);
                    // now is taken again at the start of each load, so a fetch stores the time of
                    // that load as the last update.
                    FrontEngine.requestLoadTime = now.getTimeInMillis();
                    editor.putLong(AppConstants.DATE_LOAD_REQUEST,FrontEngine.requestLoadTime).commit();
                    editor.putString("IS_APP_CLOSED_REQUESTS","NO").commit();
	    		}else {
                    // A missing flag counts as "YES", so the first load after the flag is unset
                    // always fetches. Each path below writes "NO".
                    String isappclosed = preferences.getString("IS_APP_CLOSED_REQUESTS", "YES");
                    if(isappclosed.equals("YES")){
                        headers = new String[] { "Content-Type","application/json", "Authorization", FrontEngine.authorization};
                        responseString = FrontEngine.getInstance().getText(urls[0], headers, activity);
                        FrontEngine.requestLoadTime = now.getTimeInMillis();
                        editor.putLong(AppConstants.DATE_LOAD_REQUEST,FrontEngine.requestLoadTime).commit();
                        editor.putString("IS_APP_CLOSED_REQUESTS","NO").commit();
                    }else {
                        editor.putString("IS_APP_CLOSED_REQUESTS","NO").commit();
                        // Staleness check. For instance, with a 300000 ms interval, a cache saved
                        // 400000 ms ago is refetched and one saved 100000 ms ago is reused.
                        FrontEngine.requestLoadTime = preferences.getLong(AppConstants.DATE_LOAD_REQUEST,0);
                        long savedTime = FrontEngine.requestLoadTime;
                        if ((now.getTimeInMillis() - savedTime) > FrontEngine.refreshIntervalMillis) {
                            headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                            responseString = FrontEngine.getInstance().getText(urls[0], headers, activity);
                            FrontEngine.requestLoadTime = now.getTimeInMillis();
                            editor.putLong(AppConstants.DATE_LOAD_REQUEST, FrontEngine.requestLoadTime).commit();
                        } else {
                            responseString = "errorConnection";
                        }
                    }
	    		}
    		}else {
	    		// Cleared before the fetch, so a later load that is not forced goes back to the
	    		// cache rules.
	    		forceRefresh = false;
	    		headers = new String[] { "Content-Type","application/json", "Authorization", FrontEngine.authorization};
		    	responseString = FrontEngine.getInstance().getText(urls[0], headers, activity);
		    	FrontEngine.requestLoadTime = now.getTimeInMillis();
		    	editor.putLong(AppConstants.DATE_LOAD_REQUEST,FrontEngine.requestLoadTime).commit();
	    	}
	    	
	    	// "errorConnection" arrives both from a failed getText and from the fresh-cache branch
	    	// above. Either way the list is served from requestsFile, and "errorNoData" is
	    	// returned only when no cache file exists or it cannot be read.
	    	if(responseString.equals("errorConnection")) {
	    		if(!requestsFile.exists()){
	    			result = "errorNoData";
	    		}else {
	    			try {
    					String serialized = (String) ObjectFiles.readObjectFromFile(requestsFile);
    					page = new Gson().fromJson(serialized, MonthDayList.class);
	    			} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
	    			// The cache restores paging state only when month (the next page) is positive.
	    			// A cached list with month -1 leaves the fragment's page unchanged.
	    			if(page != null && page.getMonth() > 0) {
	        			nextPage = page.getMonth();
	    				currentPage = page.getDay();
	    				RequestListFragment.this.page = nextPage;
	        		}
		    		// A cache that cannot be read leaves page null, which reports "errorNoData".
		    		result = page != null ? "success" : "errorNoData";
	    		}
	    	}else {
	    		try {
	    			// A body that is not JSON, or that lacks data or pagination, throws
	    			// JSONException and becomes "errorConnection".
	    			responseJson = new JSONObject(responseString);
	    			if(!responseJson.has("error")){
		    			dataArray = responseJson.getJSONArray("data");
		    			paginationJson = responseJson.getJSONObject("pagination");
		    			prevPage = paginationJson.getInt("prev");
		    			currentPage = paginationJson.getInt("current");
		    			nextPage = paginationJson.getInt("next");
		    			// An append still merges when the new page is empty, so the cached items
		    			// stay on screen.
		    			if(dataArray.length() > 0 || restoringScroll) {
		    				if(restoringScroll) {
		    					try {
			    					// Appending reads back the cached list, adds the new items and
			    					// overwrites the paging fields. Example: a cache of pages 1 to
			    					// 2 plus a response with current 3, next 4 and prev 2 gives
			    					// every item with day 3, month 4 and year 2.
			    					String serialized = (String) ObjectFiles.readObjectFromFile(requestsFile);
			    					page = new Gson().fromJson(serialized, MonthDayList.class);
		    					} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
				    			newPage = new MonthDayList(dataArray);
				    			page.getItems().addAll(newPage.getItems());
				    			page.setDay(currentPage);
				    			page.setMonth(nextPage);
				    			page.setYear(prevPage);
				    			
				    			// The old cache is deleted before the merged list is rewritten
				    			// below.
				    			requestsFile.delete();
		    				}else {
				    			page = new MonthDayList(dataArray);
				    			page.setDay(currentPage);
				    			page.setMonth(nextPage);
				    			page.setYear(prevPage);
		    				}

			    			if(requestsFile.exists()) {
			    				requestsFile.delete();
			    			}
			    			try {
								// The list is written and then read back, so page matches exactly
								// what a later cache read would return.
								ObjectFiles.writeStringToFile(new Gson().toJson(page), requestsFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
			    			if(requestsFile.exists()) {
			    				try {
	            					String serialized = (String) ObjectFiles.readObjectFromFile(requestsFile);
	            					page = new Gson().fromJson(serialized, MonthDayList.class);
	            				} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
			    			}

                            // Each leave type icon is stored under the last segment of its URL in
                            // mediaDirectory and downloaded only when missing. For example,
                            // "a/b/sick.png" maps to mediaDirectory/sick.png.
                            if(page.getItems()!=null){
                                if(page.getItems().size()>0){
                                    for(LeaveRequest item : page.getItems()){
                                        if(!item.getLeaveType().getImageUrl().equals("")){
                                            String[] arr = item.getLeaveType().getImageUrl().split("/");
                                            File file = new File(FrontEngine.mediaDirectory, arr[arr.length-1].toString());
                                            if(!file.exists()){
                                                FrontEngine.getInstance().downloadFile(item.getLeaveType().getImageUrl());
                                            }
                                        }
                                    }
                                }
                            }

	    					result = "success";
		    			}else {
		    				// An empty first page deletes the cache, so later cache reads report
		    				// "errorNoData" instead of showing stale requests.
		    				if(requestsFile.exists()) {
		    					requestsFile.delete();
		    				}
		    				result = "errorNoData";
		    			}
	    			}else {
	    				// The first of these messages is shown in the alert on the UI thread.
	    				errorJson = responseJson.getJSONObject("error");
		    			errorMessages = errorJson.getJSONArray("messages");
		    			result = "error";
	    			}
	    		} catch (JSONException e) {
					e.printStackTrace();
					result = "errorConnection";
				}
	    	}
	    	// Once the fragment is destroyed, an empty result makes onPostExecute skip all view work.
	    	if(destroyed) {
	    		return "";
	    	}else {
	    		return result;
	    	}
    	}

    	/**
    	 * Runs on the UI thread. The checks below decide whether to jump to a pending request or
    	 * rebuild the list.
    	 */
    	protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(!result.equals("")){
                // Mirrors the onPreExecute conditions, so the caption and spinner shown there are
                // hidden here.
                if(!hasMore)
                    if(!swipeRefresh.isRefreshing())
                        if(connectionDetector.isNetworkConnected(getActivity()))
                            if(!fromNotification)
                                hideLoading();

                if(swipeRefresh.isRefreshing())
                    swipeRefresh.setRefreshing(false);

                if(result.equals("success")) {
                    noMoreText.setVisibility(View.GONE);

                    if(!loadingAnimation.hasEnded()) {
                        spinner.clearAnimation();
                        spinner.setVisibility(View.INVISIBLE);
                    }

                    // A pending request id opens RequestDetailActivity straight away when the
                    // request is in the loaded list. The adapter is not rebuilt on this path.
                    if(FrontEngine.hasPendingIssues){
                        FrontEngine.hasPendingIssues=false;
                        boolean done = false;
                        int id = Integer.valueOf(FrontEngine.lastRequestId);
                        for(int i=0; i<page.getItems().size(); i++){
                            int thisid = Integer.valueOf(page.getItems().get(i).getId());
                            if(thisid==id){
                                FrontEngine.getInstance();
                                FrontEngine.currentRequest = page.getItems().get(i);
                                Intent intent = new Intent(getActivity(), RequestDetailActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                getActivity().startActivity(intent);
                                getActivity().overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
                                done=true;
                            }
                        }

                        // the request is not in the cached list, so load it on its own
                        if(done==false){
                            FrontEngine.hasPendingIssues=false;
                            String refreshUrl = FrontEngine.apiBaseUrl + "request/view?id=" + id;
                            new RequestDetailTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,refreshUrl);
                        }

                    }else{
                        FrontEngine.hasPendingIssues=false;
                        listView.setVisibility(View.VISIBLE);
                        // A new adapter is built each time over the full merged list, which resets
                        // the scroll. That is why the saved position is reapplied afterwards.
                        adapter = new RequestListAdapter(getActivity(), page.getItems(), getFragmentManager(), shownIds);
                        listView.setAdapter(adapter);

                        // Removes the footer that onPreExecute added.
                        if(listView.getAdapter() != null)
                            listView.removeFooterView(paginationFooter);

                        if(restoringScroll) {
                            restoringScroll = false;
                            listView.setSelection(savedScrollPosition);
                        }

                        if(connectionDetector.isNetworkConnected(getActivity())) {
                            // Example: a response with current 2 and next 3 sets page to 3 and
                            // turns on scroll loading. A next of -1 turns it off. Offline, it is
                            // always off.
                            if(nextPage != -1) {
                                RequestListFragment.this.page = nextPage;
                                hasMore = true;
                            }else {
                                hasMore = false;
                            }
                        }else {
                            hasMore = false;
                        }
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
                            }
                        });
                    }
                }else if(result.equals("errorConnection")) {
                    // Only a response that failed to parse produces this result, because
                    // connection failures are served from the cache. The current list stays
                    // visible and an alert is shown.
                    FrontEngine.hasPendingIssues=false;
                    noMoreText.setVisibility(View.GONE);
                    spinner.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert ", getString(R.string.alert_network_conn));
                }else if(result.equals("errorNoData")) {
                    // The list is hidden and "Nothing here." is shown.
                    FrontEngine.hasPendingIssues=false;
                    listView.setVisibility(View.GONE);
                    noMoreText.setText("Nothing here.");
                    noMoreText.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.INVISIBLE);
                }else if(result.equals("error")) {
                    FrontEngine.hasPendingIssues=false;
                    noMoreText.setText("Nothing here.");
                    listView.setVisibility(View.GONE);
                    noMoreText.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.INVISIBLE);
                    try {
                        // Shows the server's first error message.
                        FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert ", errorMessages.get(0).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    FrontEngine.hasPendingIssues=false;
                    noMoreText.setText("Nothing here.");
                    listView.setVisibility(View.GONE);
                    noMoreText.setVisibility(View.VISIBLE);
                    spinner.setVisibility(View.INVISIBLE);
                    FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert ", getString(R.string.alert_network_conn));
                }
            }
        }

        /**
         * Runs on the thread that called execute or executeOnExecutor, before the background work
         * starts.
         */
        @Override
    	protected void onPreExecute() {
            super.onPreExecute();
            if(!hasMore)
                if(!swipeRefresh.isRefreshing())
                    if(connectionDetector.isNetworkConnected(getActivity()))
                        if(!fromNotification)
                            showLoading();

	    	if(connectionDetector.isNetworkConnected(getActivity())) {
	    		if(nextPage != -1){
		    		// The footer is shown only online and while another page is known to exist.
		    		listView.addFooterView(paginationFooter);
		    	}
	    	}
    	}

    }


	
	/**
	 * Fetches a single request by id. On success it opens the detail screen; any other result
	 * reloads the list page instead.
	 */
	private class RequestDetailTask extends AsyncTask<String, Integer, String> {
    	JSONObject responseJson;
        JSONObject errorJson;
        JSONArray errorMessages;
    	String result = "";
    	String responseString  = "";
    	LeaveRequest requestItem;

	    
    	protected String doInBackground(String... urls) {
    		String[] headers = { "Content-Type","application/json", "Authorization", FrontEngine.authorization};
	    	responseString = FrontEngine.getInstance().getText(urls[0], headers, activity);
	    	
	    	if(responseString.equals("errorConnection")) {
	    		result = "errorConnection";
	    	}else {
	    		try {
	    			responseJson = new JSONObject(responseString);
	    			if(!responseJson.has("error")){
	    				requestItem = new LeaveRequest(responseJson);
	    				result = "success";
	    			}else {
	    				errorJson = responseJson.getJSONObject("error");
                        errorMessages = errorJson.getJSONArray("messages");
	    				result = "error";
	    			}
	    		} catch (JSONException e) {
					// A parse failure leaves result empty, which onPostExecute treats like any
					// failure and reloads the list.
					e.printStackTrace();
				}
	    	}

	    	return result;
    	}

    	protected void onPostExecute(String result) {
    		super.onPostExecute(result);
    		if(result.equals("success")) {
    			// The fetched request is stored in FrontEngine.currentRequest before
    			// RequestDetailActivity starts, the same way the list match path does it.
    			FrontEngine.getInstance().currentRequest = requestItem;
	    		Intent intent = new Intent(getActivity(), RequestDetailActivity.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		getActivity().startActivity(intent);
	    		getActivity().overridePendingTransition (R.anim.slide_in_right, R.anim.slide_out_left);
    		}else {
    			fromNotification = false;
    	    	// The reload uses whatever page the fragment currently holds and goes through the
    	    	// normal cache rules.
    	    	String refreshUrl = FrontEngine.apiBaseUrl + "request/list?pagination=" + pageSize + "&page=" + page ;
    		    new RequestListTask().execute(refreshUrl);
    		}
    	}
    }
	
	/**
	 * Sets destroyed so a running task skips its view updates.
	 */
	@Override
	  public void onDestroy() {
	    super.onDestroy();

	    destroyed = true;
        try {
           // onPause normally unregisters the receiver already, and unregisterReceiver throws for
           // a receiver that is not registered, so the exception is swallowed.
           getActivity().unregisterReceiver(notificationReceiver);
        }catch(Exception ex){}
	  }
    @Override
    public void onResume() {
        super.onResume();
        visible=true;
        // Registered on every resume, and unregistered in onPause.
        getActivity().registerReceiver(notificationReceiver, new IntentFilter("com.app.inboxhr.DISPLAY_MESSAGE"));

        Tracker t = FrontEngine.getInstance().getDefaultTracker();
        t.setScreenName("Requests");
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(notificationReceiver);
    }
    @Override
    public void onStop() {
        super.onStop();
        visible=false;

    }
}
