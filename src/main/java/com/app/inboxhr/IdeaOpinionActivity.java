/*
 * Shows one idea with its author, its Like and Interested controls and a paged list of opinions
 * below it. onCreate takes the idea and profile from FrontEngine, binds the header through
 * bindIdea and starts an IdeaListTask for page 1. Scrolling to the end, swipe to refresh and a
 * broadcast naming this idea start further IdeaListTasks, which share the activity's pagination
 * fields and the per-idea cache file. Tapping Like or Interested runs a LikeTask that updates the
 * idea in memory and redraws the header, then an IdeaViewTask that fetches the idea again and
 * rewrites it in the ideas cache file. Each task reports back on the main thread, where its status
 * drives the spinner, the footer and the adapter.
 */
package com.app.inboxhr;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.FeedsCardAdapter;
import com.google.gson.Gson;
import com.app.inboxhr.reflect.TypeToken;
import com.app.inboxhr.model.Announcement;
import com.app.inboxhr.model.ApprovalList;
import com.app.inboxhr.model.AttendanceStats;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Comment2;
import com.app.inboxhr.model.EmployeeInfo;
import com.app.inboxhr.model.Profile;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import app.serial.ObjectFiles;
import com.squareup.picasso.Picasso;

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

public class IdeaOpinionActivity extends NotificationActivity implements View.OnClickListener{

	/**
	 * Profile taken from FrontEngine in onCreate. bindIdea compares its user ID with the author
	 * and the shared list.
	 */
	Profile user;
	/**
	 * Copied from the idea in onCreate. It goes into every list URL and the cache file name, and
	 * is matched against broadcasts and notification entries.
	 */
	int ideaId = 0;
	/**
	 * -1 until known, 0 when the profile has liked, 1 when it is interested. Set by bindIdea and
	 * LikeTask; onClick skips a request for the state already held.
	 */
	int interestState = -1;

	/**
	 * Per-idea file under getFilesDir holding the JSON of the ApprovalList for every page loaded
	 * so far, read back when the server is not asked.
	 */
	File ideaCacheFile;
	
	/**
	 * Previous page number from the last server response. It is stored only when a first page is
	 * cached.
	 */
	int prevPage = -1;
	int currentPage = -1;
	/**
	 * Next page number from the server or the cache, -1 when there is none. Every reload sets it
	 * back to -1.
	 */
	int nextPage = -1;
	/**
	 * Page number put into the next list URL. It starts at 1 and is moved to nextPage after a
	 * successful load.
	 */
	int pageToLoad = 1;
	/**
	 * Value of the pagination query parameter in every list URL.
	 */
	int paginationSize = 1;
	/**
	 * Index of the last visible row when a load more starts. It is restored after the new adapter
	 * is set, because setAdapter puts the list back at its top.
	 */
	int scrollPosition = 0;

	/**
	 * Gate for onScroll. It is set true only after a successful load, while online, with a next
	 * page. It is cleared as soon as a load more starts, so one page is requested at a time.
	 */
	boolean hasMorePages = false;
	/**
	 * True from the moment a load more is requested until a successful load clears it. A reload
	 * also clears it. Each task copies it when it is constructed.
	 */
	boolean loadingMore = false;
	/**
	 * Incremented by every reload. A task records the value when it is built, so a load more that
	 * finishes after a reload sees a different value and drops its result. It is volatile because
	 * the background thread reads it.
	 */
	volatile int listGeneration = 0;
	/**
	 * Pagination footer. onPreExecute adds it when a next page is known and a successful load
	 * removes it.
	 */
	View footerView = null;
	/**
	 * Idea header. It is inflated against the list and added once as its header view.
	 */
	View headerView = null;
	/**
	 * Set in onDestroy. From then on, loadPage returns "" and onPageLoaded leaves the views alone.
	 */
	boolean destroyed = false;
	/**
	 * Set by swipe and by load more. It is never cleared, so after the first of those, every list
	 * load asks the server and IdeaViewTask rebinds the header.
	 */
	boolean refreshRequested = false;
	/**
	 * True only for broadcast reloads. It keeps the Loading text and spinner from appearing for
	 * that load.
	 */
	boolean suppressLoader = false;
	
	TextView actionbarTitle;
	TextView noMoreRecords;
	TextView postsText;
	TextView headerTitle;
	TextView headerDesc;
	TextView goingInterestedCount;
	TextView headerName;
	TextView headerDesignation;
	TextView lastUpdatedText;
	
	ImageView addButtonBg;
	ImageView addButtonIcon;
	ImageView actionbarUserImage;
	ImageView actionbarIcon;
	ImageView spinner;
	ImageView headerDp;
	
	Button goingButton;
	Button interestedButton;
	
	LinearLayout goingUsersLayout;
	LinearLayout goingInterestedLayout;
	LinearLayout btnsLayout;
	
	GradientDrawable goingDrawable;
	GradientDrawable interestedDrawable;
	
	RelativeLayout addButton;
	RelativeLayout mainBg;
	RelativeLayout toolbar;
	
	ImageButton actionbarCross;
	
	/**
	 * Entries read from the notification file, each a map with at least "id" and "nid" keys.
	 */
	ArrayList<HashMap<String, String>> notificationIdeas;
	
	ListView listView;
	private SwipeRefreshLayout swipeContainer;
	private File notificationFile;
	
	/**
	 * Rebuilt over the whole cached list on every successful load.
	 */
	FeedsCardAdapter adapter;
	/**
	 * Replaced at the start of each loadPage, so its time is that of the current load.
	 */
	Calendar calendar;
	
	View eventBar1;
	View eventBar2;
	
	/**
	 * Taken from FrontEngine in onCreate. LikeTask changes its lists and counts in place, and
	 * IdeaViewTask replaces it with a freshly fetched copy.
	 */
	Announcement idea;

	/**
	 * Registered in onResume and unregistered in onPause. For MESSAGE_IDEA_OPINION it reloads
	 * page 1 silently if the broadcast names this idea, and otherwise shows the message in a
	 * dialog.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {  
		@Override  
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				// Both ints default to 0 when the extra is missing.
				int messageData = intent.getExtras().getInt("message_int", 0);
				int viewData = intent.getExtras().getInt("message_view_int", 0);
				String message = intent.getExtras().getString("message","");

				if(messageData == AppConstants.REQUEST_CODE_1302){

					if(viewData == ideaId){

						// Same reset as a swipe, except that refreshRequested keeps its value, so
						// this load can still be served from a fresh cache.
						pageToLoad = 1;
						nextPage = -1;
						currentPage = -1;
						hasMorePages = false;
						loadingMore = false;
						// Makes any load more still waiting on the lock drop its result instead of
						// appending to the list being replaced.
						listGeneration++;
						String urlPath = FrontEngine.apiBaseUrl+"idea/opinion/list?pagination="+paginationSize+"&page="+pageToLoad+"&id="+ideaId;
						suppressLoader = true;
						new IdeaListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPath);

					}else{
						// A message about another idea is shown to the user instead of reloading
						// this list.
						FrontEngine.getInstance().showAlertDialog(appContext, "", message);
					}
				}
			}
		}
	};
	
	/**
	 * Fills the header from idea and decides whether the Add, Like/Interested and counts rows are
	 * shown. It needs the header views and drawables created in onCreate, so onCreate calls it
	 * only after they exist. Participation is allowed only for an Approved idea, and then for its
	 * author, for HR or admin users on management ideas, for anyone on unit ideas, or for a listed
	 * user on custom ideas.
	 */
	private void bindIdea(){
		
		int isAuthorized = 0;
		
		if(idea.getStatus().equals("Approved")){
			if(idea.getBy().getUserId() == Integer.parseInt(user.getUserId())){
				isAuthorized = 1;
			}else{
				if(idea.getVisibility().equals("management") && user.isHr()){
					isAuthorized = 1;
				}else if(idea.getVisibility().equals("management") && user.isAdmin()){
					isAuthorized = 1;
				}else if(idea.getVisibility().equals("unit")){
					isAuthorized = 1;
				}else if(idea.getVisibility().equals("custom")){
					// Only users on the shared list may take part
					isAuthorized = 0;
					// Every non-matching entry sets the flag back to 0, so only a match that
					// breaks the loop leaves 1. Example: shared with user IDs 4 and 9, current
					// user 9: the first pass sets 0, the second sets 1 and breaks. An empty list
					// leaves 0.
					for(int i = 0; i<idea.getSharedWith().size(); i++){
						if(idea.getSharedWith().get(i).getUserId() == Integer.parseInt(user.getUserId())){
							isAuthorized = 1;
							break;
						}
						isAuthorized = 0;
					}
				}
			}
		}
		
		// Visibility values other than management, unit and custom, or an idea that is not
		// Approved, also end here unless the user is the author.
		if(isAuthorized == 0){
			addButton.setVisibility(View.GONE);
			goingInterestedLayout.setVisibility(View.GONE);
			btnsLayout.setVisibility(View.GONE);
			eventBar1.setVisibility(View.GONE);

		}else{
			addButton.setVisibility(View.VISIBLE);
			goingInterestedLayout.setVisibility(View.VISIBLE);
			btnsLayout.setVisibility(View.VISIBLE);
			eventBar1.setVisibility(View.VISIBLE);
		}
		
		// Example: 1 interested and 3 likes gives "<b>1</b> person is interested and <b>3</b>
		// others like this idea", which Html.fromHtml renders with bold numbers.
		String peopleCount = idea.getInterestedCount() == 1 ? "<b>"+idea.getInterestedCount()+"</b> person is interested and " : "<b>"+idea.getInterestedCount()+"</b> people are interested and ";  		
		String likes = idea.getLikesCount() == 1 ? "<b>"+idea.getLikesCount()+"</b> person like this idea" : "<b>"+idea.getLikesCount()+"</b> others like this idea";
		
		goingInterestedCount.setText(Html.fromHtml(peopleCount+likes));
		
		headerTitle.setText(idea.getTitle());
		headerDesc.setText(idea.getText());
		headerName.setText(idea.getBy().getFirstName()+" "+idea.getBy().getLastName());
		
		// With no department name, only the designation is shown, without a trailing comma.
		if(idea.getBy().getDepartmentName().equals("")){
			headerDesignation.setText(idea.getBy().getEmployeeDesignation());
		}else{
			headerDesignation.setText(idea.getBy().getEmployeeDesignation()+", "+idea.getBy().getDepartmentName());
		}
		
		// The author's picture is looked up by the last path segment of its URL: first in the
		// media directory, then in internal storage. Otherwise the placeholder is shown on the
		// theme's alternate background.
		String photoName = utils.getLastSplitPart(idea.getBy().getPictureUrl(), "/");

		if(!photoName.equals("")){

			File mediaDpTemp = new File(FrontEngine.mediaDirectory,photoName);
			File internalDp = new File(appContext.getFilesDir(),photoName);

			if(mediaDpTemp.exists()){

				Picasso.with(appContext).load(mediaDpTemp)
				.placeholder(R.mipmap.userplaceholder_transparent)
				.error(R.mipmap.userplaceholder_transparent)
				.into(headerDp);

			}else if(internalDp.exists()){

				Picasso.with(appContext).load(internalDp)
				.placeholder(R.mipmap.userplaceholder_transparent)
				.error(R.mipmap.userplaceholder_transparent)
				.into(headerDp);

			}else{
				headerDp.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
				headerDp.setImageResource(R.mipmap.userplaceholder_transparent);

			}

		}else{
			headerDp.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			headerDp.setImageResource(R.mipmap.userplaceholder_transparent);
		}
		
		// Both buttons are reset to unselected first, so a style left by an earlier bind does not
		// remain when the profile is in neither list.
		styleLikeButton();
		styleInterestedButton();
		
		// Matches need both the user ID and the employee ID of the current profile. The interested
		// list is checked after the likes, so a profile found in both ends with Interested
		// selected and interestState 1.
		if(idea.getLikes() != null){
			for(EmployeeInfo userInfo : idea.getLikes()){
				if(userInfo.getUserId() == Integer.parseInt(FrontEngine.getInstance().getProfile().getUserId()) && userInfo.getEmployeeId() == Integer.parseInt(FrontEngine.getInstance().getProfile().getEmployeeId())){
					styleLikeButtonSelected();
					styleInterestedButton();
					interestState = 0;
				}
			}
		}
		
		if(idea.getInterested() != null){
			
			// The avatar row is shown whenever the interested list exists, even if it is empty.
			goingUsersLayout.setVisibility(View.VISIBLE);
			
			for(EmployeeInfo userInfo : idea.getInterested()){
				if(userInfo.getUserId() == Integer.parseInt(FrontEngine.getInstance().getProfile().getUserId()) && userInfo.getEmployeeId() == Integer.parseInt(FrontEngine.getInstance().getProfile().getEmployeeId())){
					styleLikeButton();
					styleInterestedButtonSelected();
					interestState = 1;
				}
			}

			showInterestedAvatars(idea.getInterested());
		}else{
			goingUsersLayout.setVisibility(View.GONE);
		}
		
		// A time that getTimeAgo cannot handle is only logged, and the Posted text keeps its
		// previous value.
		try {
			postedTime = utils.getTimeAgo(idea.getCreatedAt(), "yyyy-MM-dd HH:mm:ss");
			lastUpdatedText.setText("Posted "+postedTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unselected Like style: theme background fill, 1-pixel border in the secondary colour and
	 * text in the secondary colour. Every style method reuses the same drawable field, so it only
	 * changes that drawable's colours.
	 */
	private void styleLikeButton(){
		goingDrawable.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		// Eight radii are the x and y radius of each of the four corners, all 10.
		goingDrawable.setCornerRadii(new float[] {10, 10, 10, 10, 10, 10, 10, 10});
		goingDrawable.setStroke(1, FrontEngine.getInstance().getSession().getSecondaryColor()); 

		goingButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		goingButton.setText("Like");

		// setBackground exists only from API 16 (Jelly Bean), so older devices get the deprecated
		// setBackgroundDrawable.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			goingButton.setBackgroundDrawable(goingDrawable);
		} else {
			goingButton.setBackground(goingDrawable);
		}
	}

	/**
	 * The lint suppression covers setBackground, which runs only behind the API level check below.
	 */
	@SuppressLint("NewApi")
	private void styleInterestedButton(){
		interestedDrawable.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		interestedDrawable.setCornerRadii(new float[] {10, 10, 10, 10, 10, 10, 10, 10});
		interestedDrawable.setStroke(1, getResources().getColor(R.color.color_green)); 

		interestedButton.setTextColor(getResources().getColor(R.color.color_green));
		interestedButton.setText("Interested");

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			interestedButton.setBackgroundDrawable(interestedDrawable);
		} else {
			interestedButton.setBackground(interestedDrawable);
		}

	}
	
	/**
	 * Selected Like style swaps the colours: secondary fill with border and text in the main
	 * background colour.
	 */
	private void styleLikeButtonSelected(){
		goingDrawable.setColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		goingDrawable.setCornerRadii(new float[] {10, 10, 10, 10, 10, 10, 10, 10});
		goingDrawable.setStroke(1, FrontEngine.getInstance().getSession().getMainBackgroundColor()); 

		goingButton.setTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		goingButton.setText("Like");

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			goingButton.setBackgroundDrawable(goingDrawable);
		} else {
			goingButton.setBackground(goingDrawable);
		}

	}

	/**
	 * Selected Interested style: green fill with border and text in the main background colour.
	 */
	private void styleInterestedButtonSelected(){
		interestedDrawable.setColor(getResources().getColor(R.color.color_green));
		interestedDrawable.setCornerRadii(new float[] {10, 10, 10, 10, 10, 10, 10, 10});
		interestedDrawable.setStroke(1, FrontEngine.getInstance().getSession().getMainBackgroundColor()); 

		interestedButton.setTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		interestedButton.setText("Interested");

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
			interestedButton.setBackgroundDrawable(interestedDrawable);
		} else {
			interestedButton.setBackground(interestedDrawable);
		}

	}

	/**
	 * Rebuilds the avatar row from scratch with at most seven 90 by 90 pixel images, each with
	 * 5-pixel margins. It uses the same media-then-internal lookup as the header picture.
	 */
	public void showInterestedAvatars(ArrayList<EmployeeInfo> eventRsvp){
		
		goingUsersLayout.setVisibility(View.VISIBLE);
		goingUsersLayout.removeAllViews();
		
		// Example: 10 interested users give 7 avatars and 3 give 3. An empty list leaves the row
		// visible but empty.
		int limit = eventRsvp.size() < 7 ? eventRsvp.size() : 7;
		
		for(int i = 0; i < limit; i++){
			
			EmployeeInfo info = eventRsvp.get(i);
			ImageView userImage = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(90, 90);
			params.setMargins(5, 5, 5, 5);						
			userImage.setLayoutParams(params);
			userImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			String photoName = utils.getLastSplitPart(info.getPictureUrl(), "/");

			if(!photoName.equals("")){

				File mediaDpTemp = new File(FrontEngine.mediaDirectory,photoName);
				File internalDp = new File(appContext.getFilesDir(),photoName);

				if(mediaDpTemp.exists()){

					Picasso.with(appContext).load(mediaDpTemp)
					.placeholder(R.mipmap.userplaceholder_transparent)
					.error(R.mipmap.userplaceholder_transparent)
					.into(userImage);

				}else if(internalDp.exists()){

					Picasso.with(appContext).load(internalDp)
					.placeholder(R.mipmap.userplaceholder_transparent)
					.error(R.mipmap.userplaceholder_transparent)
					.into(userImage);

				}else{
					userImage.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
					userImage.setImageResource(R.mipmap.userplaceholder_transparent);

				}

			}else{
				userImage.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
				userImage.setImageResource(R.mipmap.userplaceholder_transparent);
			}
			
			goingUsersLayout.addView(userImage);
		}
		
		goingUsersLayout.invalidate();
	}
	
	/**
	 * Returns true only when FrontEngine has a profile and a session. Otherwise, and on a
	 * NullPointerException, it opens Splash with NEW_TASK and CLEAR_TASK, which clears the current
	 * task, and returns false so onCreate skips all setup.
	 */
	public boolean checkSession(Activity context){

		boolean check = false;

		try {
			if(FrontEngine.getInstance().getProfile() != null || FrontEngine.getInstance().getProfile() instanceof Profile){

				if(FrontEngine.getInstance().getSession() != null || FrontEngine.getInstance().getSession() instanceof BrandTheme){
					check = true;

				}else{
					Intent newIntent = new Intent(context, Splash.class);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(newIntent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
				}

			}else{
				Intent newIntent = new Intent(context, Splash.class);
				newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(newIntent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
			Intent newIntent = new Intent(context, Splash.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(newIntent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

		}

		return check;

	}
	
	/**
	 * Loads one page of opinions for ideaId. Status is "success", "errorNoData", "error" or ""
	 * once destroyed or when a load more was overtaken by a reload. They run one at a time and
	 * share the activity's pagination fields and cache file.
	 */
	private class IdeaListTask extends AsyncTask<String, Void, String>{

		/**
		 * Filled on the background thread. onPageLoaded later reads messagesArray on the main
		 * thread to show the server's first error message.
		 */
		JSONObject responseJson;
		JSONObject paginationJson;
		JSONObject errorJson;
		JSONArray dataArray;
		JSONArray messagesArray;

		/**
		 * The full list that onPageLoaded hands to the adapter, either read from the cache file or
		 * built from the response.
		 */
		ApprovalList cachedPage;
		ApprovalList newPage;

		String status = "";
		String response = "";

		/**
		 * Field initialisers run when the task is constructed on the main thread, so these two
		 * hold the request's own load-more flag and generation, unaffected by later changes.
		 */
		boolean appending = loadingMore;
		int generation = listGeneration;

		/**
		 * Chooses between the server and the cache file, caches what the server returns, and sets
		 * the activity's page fields. It runs under the activity lock taken in doInBackground.
		 */
		protected String loadPage(String...params){

			calendar = Calendar.getInstance();
			// The server is asked unless a cached page exists and is still fresh
			if(refreshRequested){

				// Every request sends a JSON content type and the shared FrontEngine.authorization
				// value.
				String[] headerParams = new String[]{"Content-Type","application/json","Authorization",FrontEngine.authorization};
				response = FrontEngine.getInstance().getText(params[0], headerParams, appContext);
				// calendar is renewed at the start of each load, so getTimeInMillis() gives the
				// moment of this call. The stored timestamp and the freshness check both use that
				// instant.
				FrontEngine.ideaOpinionsLoadTime = calendar.getTimeInMillis();	
				// commit writes the preference synchronously, so the stored time is on disk before
				// the response is parsed.
				prefsEditor.putLong(AppConstants.DATE_LOAD_IDEA_OPINIONS, FrontEngine.ideaOpinionsLoadTime).commit();	
				prefsEditor.putString("IS_APP_CLOSED_IDEA", "NO").commit();

			}else{

				// Without a cache file there is nothing to fall back on, so the server is always
				// asked.
				if(!ideaCacheFile.exists()){

					String[] headerParams = new String[]{"Content-Type","application/json","Authorization",FrontEngine.authorization};
					response = FrontEngine.getInstance().getText(params[0], headerParams, appContext);
					FrontEngine.ideaOpinionsLoadTime = calendar.getTimeInMillis();
					prefsEditor.putLong(AppConstants.DATE_LOAD_IDEA_OPINIONS, FrontEngine.ideaOpinionsLoadTime).commit();
					prefsEditor.putString("IS_APP_CLOSED_IDEA", "NO").commit();

				}else{					
					// A missing key counts as YES, so the first load that finds a cache file still
					// asks the server. Each branch here then stores NO.
					if(prefs.getString("IS_APP_CLOSED_IDEA", "YES").equals("YES")){						
						String[] headerParams = new String[]{"Content-Type","application/json","Authorization",FrontEngine.authorization};
						response = FrontEngine.getInstance().getText(params[0], headerParams, appContext);
						FrontEngine.ideaOpinionsLoadTime = calendar.getTimeInMillis();
						prefsEditor.putLong(AppConstants.DATE_LOAD_IDEA_OPINIONS, FrontEngine.ideaOpinionsLoadTime).commit();	
						prefsEditor.putString("IS_APP_CLOSED_IDEA", "NO").commit();
					}else{						
						prefsEditor.putString("IS_APP_CLOSED_IDEA", "NO").commit();
						// With no stored time the default 0 makes diff equal to the current epoch
						// time in milliseconds.
						FrontEngine.ideaOpinionsLoadTime = prefs.getLong(AppConstants.DATE_LOAD_IDEA_OPINIONS, 0);					
						long pastTime = FrontEngine.ideaOpinionsLoadTime;						
						long currentTime = calendar.getTimeInMillis();
						long diff = currentTime - pastTime;						
						// Example: if the last fetch was stored 200000 ms before this load
						// and the interval is larger than that, diff is 200000, no request is made
						// and the cached page is shown.
						if(diff > FrontEngine.refreshIntervalMillis){							
							String[] headerParams = new String[]{"Content-Type","application/json","Authorization",FrontEngine.authorization};
							response = FrontEngine.getInstance().getText(params[0], headerParams, appContext);
							FrontEngine.ideaOpinionsLoadTime = calendar.getTimeInMillis();
							prefsEditor.putLong(AppConstants.DATE_LOAD_IDEA_OPINIONS, FrontEngine.ideaOpinionsLoadTime).commit();
						}else{
							// This marker sends control to the cache branch below, the same as a
							// failed request.
							response = "errorConnection";
						}
					}
				}
			}

			// A getText response equal to "errorConnection" and the fresh-cache case both land
			// here. Either way the cached page is shown and the status is "success", or
			// "errorNoData" when no cache file exists or it cannot be read.
			if(response.equals("errorConnection")){

				if(ideaCacheFile.exists()){

					try {

						String fileContent = (String) ObjectFiles.readObjectFromFile(ideaCacheFile);
						
						Gson mapper = new Gson();
						cachedPage = mapper.fromJson(fileContent, ApprovalList.class);

					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// The cache stores the next page through setLate and the current page through
					// setAbsent, so these restore them. A cached next page of -1 or 0 leaves the
					// fields as the caller set them.
					if(cachedPage != null && cachedPage.getLate() > 0){
						
						nextPage = cachedPage.getLate();
						currentPage = cachedPage.getAbsent();

						pageToLoad = nextPage;
					}

					// A cache file that cannot be read or parsed leaves cachedPage null and gives
					// "errorNoData".
					status = cachedPage != null ? "success" : "errorNoData";

				}else{

					status = "errorNoData";

				}

			}else{

				// A load more overtaken by a reload leaves the list and cache as they are.
				if(appending && generation != listGeneration){
					return "";
				}

				try {
					// A body with an "error" key goes to the error branch. Otherwise "data" and
					// "pagination" must both be there. A missing key or a body that is not JSON
					// throws JSONException, which leaves status "" so onPageLoaded changes
					// nothing.
					responseJson = new JSONObject(response);

					if(!responseJson.has("error")){

						dataArray = responseJson.getJSONArray("data");
						paginationJson = responseJson.getJSONObject("pagination");

						// These activity fields are written on the background thread while the
						// lock is held.
						prevPage = paginationJson.getInt("prev");
						currentPage = paginationJson.getInt("current");
						nextPage = paginationJson.getInt("next");

						// An empty data array gives "errorNoData", which clears the list in
						// onPageLoaded.
						if(dataArray.length() > 0){

							// Load more appends the new page to the list read back from the cache
							// file, so the file always holds every page loaded so far. The current
							// and next page numbers stored in it are those of the last page
							// loaded.
							if(appending){

								try {

									String fileContent = (String) ObjectFiles.readObjectFromFile(ideaCacheFile);
									
									Gson mapper = new Gson();
									cachedPage = mapper.fromJson(fileContent, ApprovalList.class);

								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}

								newPage = new ApprovalList(dataArray);
								// Example: the cache holds page 1 with next 2; page 2 arrives with
								// current 2 and next 3. The cache then holds the items of both
								// pages, with 2 stored through setAbsent and 3 through setLate.
								cachedPage.getItems().addAll(newPage.getItems());
								cachedPage.setAbsent(currentPage);
								cachedPage.setLate(nextPage);

								ideaCacheFile.delete();

							}else{
								// A first page replaces the cache outright and is the only path
								// that also stores the previous page number.
								cachedPage = new ApprovalList(dataArray);

								cachedPage.setAbsent(currentPage);
								cachedPage.setLate(nextPage);
								cachedPage.setOnTime(prevPage);
							}

							if(ideaCacheFile.exists()){
								ideaCacheFile.delete();
							}					

							// The whole list is written back as one JSON string. A failed write is
							// only logged, and the list is still shown from memory.
							try {
								
								Gson mapper = new Gson();
								String fileContent = mapper.toJson(cachedPage);
								ObjectFiles.writeStringToFile(fileContent, ideaCacheFile);

							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

							// Every author picture in the whole cached list that is not yet in the
							// media directory is passed to downloadFile. This is the directory
							// checked first by the avatar lookups above.
							if(cachedPage.getItems().size() > 0){
								for(Comment2 item : cachedPage.getItems()){
									if(!item.getBy().getPictureUrl().equals("")){

										String[] originalUrlParts = item.getBy().getPictureUrl().split("/");
										File imageTempFile = new File(FrontEngine.mediaDirectory,originalUrlParts[originalUrlParts.length-1].toString());
										if(!imageTempFile.exists()){
											FrontEngine.getInstance().downloadFile(item.getBy().getPictureUrl());
										}
									}
								}
							}

							status = "success";

						}else{
							status = "errorNoData";
						}

					}else{
						errorJson = responseJson.getJSONObject("error");
						messagesArray = errorJson.getJSONArray("messages");
						status = "error";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			// After onDestroy the status is discarded, so onPageLoaded leaves the views alone.
			if(!destroyed){
				return status;
			}else{
				return "";
			}

		}
		
		/**
		 * Applies a task's status on the main thread. An empty status, from a dropped, destroyed
		 * or unparsable load, changes no view at all.
		 */
		protected void onPageLoaded(String status){
			super.onPostExecute(status);
			
			if(!status.equals("")){
				
				// Hides the Loading text under the same condition onPreExecute used to show it.
				if(!hasMorePages && utils.isNetworkConnected(IdeaOpinionActivity.this) && !swipeContainer.isRefreshing() && !suppressLoader){
					hideLoading();
				}
				
				// A swipe shows its own indicator, which is stopped here for every non-empty
				// status.
				if(swipeContainer.isRefreshing()){
					swipeContainer.setRefreshing(false);
				}
				
			}

			if(status.equals("success")){

				// rotateAnimation is the spinner animation started by showLoading.
				if(!rotateAnimation.hasEnded()){
					spinner.clearAnimation();
					spinner.setVisibility(View.GONE);
				}
				
				noMoreRecords.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				// The adapter always covers the full cached list, so after a load more it holds
				// every page and the list starts again at its top.
				adapter = new FeedsCardAdapter(IdeaOpinionActivity.this, cachedPage.getItems());
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);

				if(listView.getAdapter() != null){
					// The footer added in onPreExecute is removed once the page is in.
					listView.removeFooterView(footerView);
				}

				// Scrolls back to the row seen when the load more started, then clears the flag
				// for the next page.
				if(loadingMore){
					loadingMore = false;
					listView.setSelection(scrollPosition);
				}

				// Further pages are offered only while online and when the server or cache gave a
				// next page.
				if(utils.isNetworkConnected(IdeaOpinionActivity.this) == true){
					if(nextPage != -1){
						pageToLoad = nextPage;
						hasMorePages = true;
					}else{
						hasMorePages = false;
					}
				}else{
					hasMorePages = false;
				}

				// Rows of the opinions list do nothing on tap.
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
						
					}		
				});

			}else if(status.equals("errorConnection")){
				
				FrontEngine.getInstance().showAlertDialog(IdeaOpinionActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));

				spinner.setVisibility(View.GONE);

				noMoreRecords.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

			}else if(status.equals("errorNoData")){
				
				spinner.setVisibility(View.INVISIBLE);
				
				noMoreRecords.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				
				eventBar2.setVisibility(View.GONE);
				postsText.setVisibility(View.GONE);
								
				listView.setAdapter(null);

			}else if(status.equals("error")){

				try {

					FrontEngine.getInstance().showAlertDialog(IdeaOpinionActivity.this, "Alert", messagesArray.get(0).toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		};

		@Override
		protected String doInBackground(String... params) {
			
			// The tasks run on the thread pool, so this lock on the activity makes loads run one
			// after another. A load more that waits behind a reload then finds listGeneration
			// changed and drops its result.
			synchronized(IdeaOpinionActivity.this){
				return loadPage(params);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
						
			// The Loading text is shown only when no further page is expected, the device is
			// online, no swipe is running and the load is not a silent broadcast reload.
			if(!hasMorePages && utils.isNetworkConnected(IdeaOpinionActivity.this) && !swipeContainer.isRefreshing() && !suppressLoader){
				showLoading();
			}
			
			if(utils.isNetworkConnected(IdeaOpinionActivity.this) == true){
				// The footer shows only for a load that follows a known next page, and not during
				// a swipe.
				if(nextPage != -1 && !swipeContainer.isRefreshing()){
					listView.addFooterView(footerView);
				}
			}
		}
		
		@Override
		protected void onPostExecute(String status){
			onPageLoaded(status);
		}
	}
	
	/**
	 * Reuses the empty-list text as a Loading label and starts the rotating spinner. hideLoading
	 * undoes both.
	 */
	public void showLoading(){
		noMoreRecords.setText("Loading..");
		noMoreRecords.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.VISIBLE);
		spinner.startAnimation(rotateAnimation);
	}
	
	public void hideLoading(){
		noMoreRecords.setVisibility(View.GONE);
		spinner.clearAnimation();
		// INVISIBLE keeps the spinner's space in the layout.
		spinner.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Fetches the idea again, makes it the current idea here and in FrontEngine, and replaces its
	 * entry in the ideas cache file. It runs after every successful LikeTask and on every swipe.
	 */
	private class IdeaViewTask extends AsyncTask<String, Void, String>{
		
		JSONObject response;
		JSONObject errorObject;
		JSONArray errorMessages;
		
		AttendanceStats ideaList;
		
		File cacheFile;
		String result = "";
		String responseBody = "";
		
		protected String loadIdea(String...params){
			
			// FrontEngine.soundEnabled selects which of the two idea list files is kept up to
			// date.
			if(FrontEngine.soundEnabled){
				cacheFile = new File(appContext.getFilesDir(),"all_ideas.ser");
			}else{
				cacheFile = new File(appContext.getFilesDir(),"my_ideas.ser");
			}
			
			String[] headerParams = new String[]{"Content-Type","application/json","Authorization",FrontEngine.authorization};
			responseBody = FrontEngine.getInstance().getText(params[0], headerParams, appContext);
			
			try {
			
				response = new JSONObject(responseBody);
				
				if(!response.has("error")){
					
					Announcement ideaTemp = new Announcement(response);

					FrontEngine.getInstance().setIdea(ideaTemp);
					// idea is replaced on the background thread, while the main thread may still
					// be drawing the previous copy.
					idea = ideaTemp;
					
					if(cacheFile.exists()){
						try {

							String fileContent = (String) ObjectFiles.readObjectFromFile(cacheFile);
							
							Gson mapper = new Gson();
							ideaList = mapper.fromJson(fileContent, AttendanceStats.class);

						} catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// The old file is removed before the updated list is written back under
						// the same name.
						cacheFile.delete();
					}else{
						ideaList = new AttendanceStats(new JSONArray());
					}
					
					// Every entry with the same ID is replaced. An idea not in the file is not
					// added.
					for(int i=0; i<ideaList.getItems().size(); i++){
						if(ideaList.getItems().get(i).getId() == idea.getId()){
							ideaList.getItems().set(i, ideaTemp);
						}
					}
					
					try {
						
						Gson mapper = new Gson();
						String fileContent = mapper.toJson(ideaList);
						ObjectFiles.writeStringToFile(fileContent, cacheFile);

					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Success depends only on the server response. A failed cache write is only
					// logged.
					result = "success";
					
				}else{
					errorObject =  response.getJSONObject("error");
					errorMessages = errorObject.getJSONArray("messages");
					result = "error";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return result;
			
		}
		
		/**
		 * Redraws the header only after refreshRequested has been set by a swipe or a load more.
		 * Otherwise the header keeps what LikeTask drew.
		 */
		protected void onIdeaLoaded(String status){
			super.onPostExecute(status);
			
			if(status.equals("success")){
				
				if(refreshRequested){
					bindIdea();
				}
				
			}
		}
		

		@Override
		protected String doInBackground(String... params) {	
			return loadIdea(params);
		}
		
		@Override
		protected void onPostExecute(String result){
			onIdeaLoaded(result);
		}
	}
	
	String postedTime = "";
	
	/**
	 * Sends a Like or Interested request, then changes the in-memory idea to match without waiting
	 * for a refetch. Parameters are the action ("going" or "interested"), the request path and the
	 * JSON body.
	 */
	private class LikeTask extends AsyncTask<String, Void, String>{

		JSONObject response;
		JSONObject data;
		JSONArray messages;

		HashMap<String, String> responseMap;
		
		String action = "";
		String status = "";
		String result = "";
		String code = "";
		String data_str = "";
		String message_str = "";
		
		protected String sendInterest(String...params){

			action = params[0];
			
			String[] headerParams = new String[]{"Content-Type","application/json","Authorization",FrontEngine.authorization};

			// putRequest gives a map whose "status", "code" and "data" entries are read below.
			responseMap = FrontEngine.getInstance().putRequest(params[1], params[2], headerParams, appContext);

			status = responseMap.get("status");
			code = responseMap.get("code");
			data_str = responseMap.get("data");

			try {

				// A successful body must contain a "response" object with a "messages" array.
				// Without them JSONException leaves result "", which onActionFinished treats as a
				// failure.
				if(status.equals("success")){

					data = new JSONObject(data_str);
					response = data.getJSONObject("response");
					messages = response.getJSONArray("messages");

					if(!data.has("error")){
						
						// When the idea already has these lists, the locals are the same list
						// objects, so the changes below are made to the idea itself.
						ArrayList<EmployeeInfo> allLikes;
						ArrayList<EmployeeInfo> allInterested;
						
						if(idea.getLikes() != null){
							allLikes = idea.getLikes();
						}else{
							allLikes = new ArrayList<EmployeeInfo>();
						}
						
						if(idea.getInterested() != null){
							allInterested = idea.getInterested();
						}else{
							allInterested = new ArrayList<EmployeeInfo>();
						}
												
						// The entry added for the current user is built from the FrontEngine
						// profile, with both IDs parsed from its strings.
						EmployeeInfo userInfo = new EmployeeInfo();
						userInfo.setUserId(Integer.parseInt(FrontEngine.getInstance().getProfile().getUserId()));
						userInfo.setFirstName(FrontEngine.getInstance().getProfile().getFirstName());
						userInfo.setLastName(FrontEngine.getInstance().getProfile().getLastName());
						userInfo.setPictureUrl(FrontEngine.getInstance().getProfile().getPictureUrl());
						userInfo.setDesignation(FrontEngine.getInstance().getProfile().getDesignation());
						userInfo.setEmployeeId(Integer.parseInt(FrontEngine.getInstance().getProfile().getEmployeeId()));
						userInfo.setEmployeeDesignation(FrontEngine.getInstance().getProfile().getDesignation());
						userInfo.setDepartmentName(FrontEngine.getInstance().getProfile().getDepartment().getName());
						
						// Like: the user is put first in the likes. If present among the
						// interested, the first matching entry is removed and that count drops by
						// one. Example: 2 likes and 5 interested, with the user interested, give 3
						// likes and 4 interested.
						if(action.equals("going")){
							
							interestState = 0;
							
							allLikes.add(0, userInfo);
							
							for(int i=0; i<allInterested.size(); i++){
								EmployeeInfo alreadyIn = allInterested.get(i);
								if(alreadyIn.getUserId() == Integer.parseInt(FrontEngine.getInstance().getProfile().getUserId()) && alreadyIn.getEmployeeId() == Integer.parseInt(FrontEngine.getInstance().getProfile().getEmployeeId())){
									allInterested.remove(alreadyIn);
									
									idea.setInterestedCount(idea.getInterestedCount()-1);
									idea.setInterested(allInterested);
									
									break;
								}
								
							}
							
							idea.setLikesCount(idea.getLikesCount()+1);
							idea.setLikes(allLikes);
						
						}else if(action.equals("interested")){
							
							interestState = 1;
							
							allInterested.add(0, userInfo);
							
							for(int j=0; j<allLikes.size(); j++){
								EmployeeInfo alreadyLike = allLikes.get(j);
								if(alreadyLike.getUserId() == Integer.parseInt(FrontEngine.getInstance().getProfile().getUserId()) && alreadyLike.getEmployeeId() == Integer.parseInt(FrontEngine.getInstance().getProfile().getEmployeeId())){
									allLikes.remove(alreadyLike);
									
									idea.setLikesCount(idea.getLikesCount()-1);
									idea.setLikes(allLikes);

									break;
								}
								
							}
							
							idea.setInterestedCount(idea.getInterestedCount()+1);
							idea.setInterested(allInterested);
							
						}
												
						result = "success";

					}else{
						result = "error";
					}

				}else{
					if(status.equals("errorConnection")){
						result = "errorConnection";
					}else{
						result = "error2";
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;

		}

		/**
		 * Always dismisses the progress dialog shown in onPreExecute. On success it starts an
		 * IdeaViewTask, restyles the buttons for the action taken and redraws the counts and
		 * avatars from the updated idea. Every failure shows the network alert.
		 */
		protected void onActionFinished(String result){
			
			utils.showProgress("dismiss", IdeaOpinionActivity.this);
			
			if(result.equals("success")){
								
				String urlPath = FrontEngine.apiBaseUrl+"idea/view?id="+idea.getId();
				new IdeaViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPath);
								
				if(action.equals("going")){
					styleLikeButtonSelected();
					styleInterestedButton();
				}else if(action.equals("interested")){
					styleLikeButton();
					styleInterestedButtonSelected();
				}
				
				if(goingUsersLayout != null){
					// The avatars are cleared first. When the idea has no interested list, the row
					// stays empty.
					goingUsersLayout.removeAllViews();
				}
				
				String likes = idea.getLikesCount() == 1 ? "<b>"+idea.getLikesCount()+"</b> person like this idea" : "<b>"+idea.getLikesCount()+"</b> others like this idea";
				String peopleCount = idea.getInterestedCount() == 1 ? "<b>"+idea.getInterestedCount()+"</b> person is interested and " : "<b>"+idea.getInterestedCount()+"</b> people are interested and ";
				
				goingInterestedCount.setText(Html.fromHtml(peopleCount+likes));
				
				if(idea.getInterested() != null)
				showInterestedAvatars(idea.getInterested());

			}else{
				if(result.equals("errorConnection")){
					FrontEngine.getInstance().showAlertDialog(IdeaOpinionActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));

				}else{					
					FrontEngine.getInstance().showAlertDialog(IdeaOpinionActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			
			return sendInterest(params);
			
		}

		@Override
		protected void onPostExecute(String result){
			onActionFinished(result);
			super.onPostExecute(result);
		}	

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// The progress dialog stays up until onActionFinished dismisses it.
			utils.showProgress("show", IdeaOpinionActivity.this);
		}
	}

	@Override
	public void onClick(View view){

		int id = view.getId();

		switch(id){

		case R.id.opinion_header_going_btn:
			
			if (utils.isNetworkConnected(appContext)) {
				
				if(interestState != 0){

					// The body carries the idea ID, both profile IDs as strings and the status
					// "like" or "interested". A JSONException while building it is only logged and
					// the request is still sent.
					JSONObject payload = new JSONObject();
					
					try {
						payload.put("idea_id", idea.getId());
						payload.put("user_id", FrontEngine.getInstance().getProfile().getUserId());
						payload.put("employee_id", FrontEngine.getInstance().getProfile().getEmployeeId());
						payload.put("status", "like");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// execute uses AsyncTask's serial executor, unlike the list and view tasks, so
					// taps queue one request behind another.
					new LikeTask().execute(new String[]{"going","idea/people/update",payload.toString()});

				}

			}else{

				FrontEngine.getInstance().showAlertDialog(appContext, "Alert", getResources().getString(R.string.alert_network_conn));
			}
			
			break;
		
		case R.id.opinion_header_interested_btn:
			
			if (utils.isNetworkConnected(appContext)) {
				
				if(interestState != 1){

					JSONObject payload = new JSONObject();
					
					try {
						payload.put("idea_id", idea.getId());
						payload.put("user_id", FrontEngine.getInstance().getProfile().getUserId());
						payload.put("employee_id", FrontEngine.getInstance().getProfile().getEmployeeId());
						payload.put("status", "interested");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					new LikeTask().execute(new String[]{"interested","idea/people/update",payload.toString()});

				}

			}else{

				FrontEngine.getInstance().showAlertDialog(appContext, "Alert", getResources().getString(R.string.alert_network_conn));
			}
			
			break;
			
		// Opens the list of people when either list has someone in it. The intent carries no
		// extras.
		case R.id.opinion_header_going_interested_ll:
			
			if(idea.getLikes() != null && idea.getLikes().size() > 0){
			
				Intent intent = new Intent(this, IdeaInterestedListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
				
			}else if(idea.getInterested() != null && idea.getInterested().size() > 0){
				
				Intent intent = new Intent(this, IdeaInterestedListActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				
				overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
			}
			
			break;
		}

	}
	
	/**
	 * Builds everything only when checkSession passes. Then: the action bar, the list, the header
	 * views and their drawables, bindIdea, the header added to the list, the listeners, the
	 * notification cleanup, and finally the first page load. bindIdea writes to the header views,
	 * so it has to follow their lookups.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(checkSession(this)){
		
			setContentView(R.layout.activity_idea_opinions);
					
			appContext = this;
						
			// The idea must already be set in FrontEngine. Its ID names the cache file and is used
			// in every URL.
			idea = FrontEngine.getInstance().getIdea();
			
			user = FrontEngine.getInstance().getProfile();
			ideaId = idea.getId();
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);			
			
			// Example: idea 42 is cached in idea_42.ser, so each idea keeps its own list.
			ideaCacheFile = new File(appContext.getFilesDir(),"idea_"+ideaId+".ser");
			notificationFile = new File(appContext.getFilesDir(),"notification_ideas.ser");
			
			getSupportActionBar().setDisplayShowTitleEnabled(false); // Disable showing the title
		    getSupportActionBar().setDisplayShowHomeEnabled(false); // Hide the home icon
		    getSupportActionBar().setDisplayShowCustomEnabled(true);  // Show the custom action bar view
		    getSupportActionBar().setElevation(0);
		    
		    View viewActionBar = getLayoutInflater().inflate(R.layout.actionbar, null);
		    getSupportActionBar().setCustomView(viewActionBar);
		    // Zero insets let the custom action bar view span the full toolbar width.
		    Toolbar parent =(Toolbar) viewActionBar.getParent();
		    parent.setContentInsetsAbsolute(0,0);
		    
		    toolbar = (RelativeLayout) findViewById(R.id.toolbar);
			actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
			actionbarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
			actionbarIcon = (ImageView) findViewById(R.id.actionbar_icon);
			actionbarCross = (ImageButton) findViewById(R.id.actionbar_cross);
			
			actionbarTitle.setTypeface(lightFont);
			actionbarTitle.setText(idea.getBy().getFirstName()+"'s Idea");
			
			toolbar.setBackgroundResource(R.mipmap.header);
			actionbarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
						
			actionbarCross.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					// The close button does the same as Back: it returns to MainActivity on the
					// ideas fragment.
					FrontEngine.feedsFragmentName = "IdeasFragment";
					Intent newIntent = new Intent(IdeaOpinionActivity.this, MainActivity.class);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(newIntent);
					overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
				}
				
			});
			
			// The company icon is looked up the same way as the avatars, with the company icon
			// resource as its fallback.
			String photoName = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
			
			File mediaTemp = new File(FrontEngine.mediaDirectory, photoName);
			File internalTemp = new File(getFilesDir(), photoName);
			
			if(mediaTemp.exists()){
				
				Picasso.with(appContext).load(mediaTemp)
				.placeholder(R.mipmap.nav_company_icon)
				.error(R.mipmap.nav_company_icon)
				.into(actionbarIcon);
				
			}else if(internalTemp.exists()){
				
				Picasso.with(appContext).load(internalTemp)
				.placeholder(R.mipmap.nav_company_icon)
				.error(R.mipmap.nav_company_icon)
				.into(actionbarIcon);
				
			}else{
				
				actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
			}

			mainBg = (RelativeLayout) findViewById(R.id.main_bg);
			
			listView = (ListView) findViewById(R.id.activityfeeds_listview);
			swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
			swipeContainer.setProgressViewOffset(false, 0, 5);
			
			noMoreRecords = (TextView) findViewById(R.id.no_more_records);		
			spinner = (ImageView) findViewById(R.id.spinner);
			addButton = (RelativeLayout) findViewById(R.id.discussion_add_button);
			addButtonBg = (ImageView) findViewById(R.id.discussion_add_button_bg);
			addButtonIcon = (ImageView) findViewById(R.id.discussion_add_button_icon);
			
			noMoreRecords.setTypeface(lightFont);
			
			noMoreRecords.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
									
			// Inflating against the list with attach false gives the views list layout parameters
			// without adding them yet. The footer is added and removed per load.
			footerView = inflater.inflate(R.layout.pagination_footer, listView, false);
			headerView = inflater.inflate(R.layout.idea_opinion_header, listView, false);
			
			// Both drawables must exist before bindIdea styles the buttons with them.
			goingDrawable =  new GradientDrawable();
			interestedDrawable =  new GradientDrawable();
			
			headerTitle = (TextView) headerView.findViewById(R.id.opinion_header_title);
			
			lastUpdatedText = (TextView) headerView.findViewById(R.id.opinion_header_lastupdated_text);
			goingInterestedCount = (TextView) headerView.findViewById(R.id.opinion_header_goint_interested_count);
			headerDesc = (TextView) headerView.findViewById(R.id.opinion_header_desc);
			postsText = (TextView) headerView.findViewById(R.id.opinion_header_posts_txt);
			headerName = (TextView) headerView.findViewById(R.id.opinion_header_name);
			headerDesignation = (TextView) headerView.findViewById(R.id.opinion_header_designation);
			headerDp = (ImageView) headerView.findViewById(R.id.opinion_header_dp);
			goingButton = (Button) headerView.findViewById(R.id.opinion_header_going_btn);
			interestedButton = (Button) headerView.findViewById(R.id.opinion_header_interested_btn);
			
			goingUsersLayout = (LinearLayout) headerView.findViewById(R.id.opinion_header_going_users_ll);
			goingInterestedLayout = (LinearLayout) headerView.findViewById(R.id.opinion_header_going_interested_ll);
			btnsLayout = (LinearLayout) headerView.findViewById(R.id.opinion_header_btns_ll);
			
			eventBar1 = headerView.findViewById(R.id.event_bar1);
			eventBar2 = headerView.findViewById(R.id.event_bar2);
			
			headerTitle.setTypeface(boldFont);
			postsText.setTypeface(boldFont);
			goingInterestedCount.setTypeface(lightFont);
			lastUpdatedText.setTypeface(lightFont);
			headerDesc.setTypeface(lightFont);
			headerName.setTypeface(boldFont);
			headerDesignation.setTypeface(lightFont);
			
			goingButton.setTypeface(boldFont);
			interestedButton.setTypeface(boldFont);
			
			goingButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			interestedButton.setTextColor(getResources().getColor(R.color.color_green));
			
			headerTitle.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
			headerDesc.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			lastUpdatedText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			goingInterestedCount.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			postsText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			headerName.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			headerDesignation.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			
			eventBar1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			eventBar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			
			headerView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());	
			
			mainBg.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			
			postsText.setText("OPINIONS");
			
			goingInterestedLayout.setOnClickListener(this);
			goingButton.setOnClickListener(this);
			interestedButton.setOnClickListener(this);
			
			addButton.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(View v){
															
					Intent newIntent = new Intent(IdeaOpinionActivity.this, PostOpinionActivity.class);
					newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(newIntent);
					overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
					
				}
			});
			
			addButtonBg.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
			addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getTextInverseColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);

			// Tints the add icon while pressed and restores it on release. Returning false lets
			// the click listener still fire.
			addButton.setOnTouchListener(new View.OnTouchListener(){
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					view.getId();
					switch(motionEvent.getAction()){
					case MotionEvent.ACTION_DOWN:
						addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
						break;
					case MotionEvent.ACTION_UP:
						addButtonIcon.setColorFilter(FrontEngine.getInstance().getSession().getTextInverseColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
						break;
					}
					return false;
				}
			});
						
			bindIdea();
			
			// The header is added before any adapter is set. Before API 19 (KitKat), ListView
			// requires that order.
			listView.addHeaderView(headerView);
								
			// A swipe resets paging like a new list, forces a server fetch of page 1 and also
			// refetches the idea. With refreshRequested now set, that refetch redraws the header.
			swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

				@Override
				public void onRefresh() {

					refreshRequested = true;
					loadingMore = false;
					// Dropping any load more still waiting keeps its page from being appended to
					// the list being reloaded.
					listGeneration++;
					pageToLoad = 1;
					nextPage = -1;
					currentPage = -1;
					hasMorePages = false;

					String urlPath = FrontEngine.apiBaseUrl+"idea/opinion/list?pagination="+paginationSize+"&page="+pageToLoad+"&id="+ideaId;
					suppressLoader = false;
					new IdeaListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPath);
					
					String ideaUrl = FrontEngine.apiBaseUrl+"idea/view?id="+idea.getId();
					new IdeaViewTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ideaUrl);

				}
			});
			
			// Opening the idea clears its pending notification. The file is read, deleted and then
			// written back without that idea's entry.
			if(notificationFile.exists()){
				
				String notificationsList = "";
				
				try {
					notificationsList = (String) ObjectFiles.readObjectFromFile(notificationFile);
					Type listType = new TypeToken<ArrayList<HashMap<String, String>>>(){}.getType();
					
					Gson mapper = new Gson();
					notificationIdeas = mapper.fromJson(notificationsList, listType);

				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				notificationFile.delete();
				
				if(notificationIdeas != null && notificationIdeas.size() > 0){
					int totalNotifications = notificationIdeas.size();
					for(int i=0; i< totalNotifications; i++){
						// Only the first entry for this idea is cancelled and removed, because of
						// the break.
						if(notificationIdeas.get(i).get("id").equals(String.valueOf(ideaId))){
							FrontEngine.cancelNotification(IdeaOpinionActivity.this, Integer.valueOf(notificationIdeas.get(i).get("nid")));
							notificationIdeas.remove(i);
							break;
						}
					}
				}
				
				try {
					
					Gson mapper = new Gson();
					String fileContent = mapper.toJson(notificationIdeas);
					
					ObjectFiles.writeStringToFile(fileContent, notificationFile);
				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}

			// Starts a load more when the last visible row is the last row of the list, counting
			// the header and footer.
			listView.setOnScrollListener(new AbsListView.OnScrollListener() {

				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

					if(hasMorePages == true){
						// Example: with the header and 3 opinions, totalItemCount is 4. When the
						// first visible row is 1 and 3 rows are visible, lastItem is 3, which
						// equals 4 - 1, so the next page is requested.
						final int lastItem = firstVisibleItem + visibleItemCount -1;

						if(hasMorePages && lastItem == totalItemCount-1){ 

							// Page 1 is never requested as a load more; only a next page above 1
							// qualifies.
							if(nextPage != -1 && nextPage > 1){    

								// A load more always asks the server.
								refreshRequested = true;
								loadingMore = true;
								scrollPosition = lastItem;

								String urlPath = FrontEngine.apiBaseUrl+"idea/opinion/list?pagination="+paginationSize+"&page="+pageToLoad+"&id="+ideaId;
								suppressLoader = false;
								new IdeaListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPath);
								
								// Cleared after the task starts so later scroll events cannot
								// request the same page again. A successful load sets it again.
								hasMorePages = false;

							}   
						}
					}
				}
			});

			// The first load leaves refreshRequested false, so a fresh cache can be shown without
			// a request.
			String urlPath = FrontEngine.apiBaseUrl+"idea/opinion/list?pagination="+paginationSize+"&page="+pageToLoad+"&id="+ideaId;
			suppressLoader = false;
			new IdeaListTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urlPath);
			
		}

	}
	
	/**
	 * The destroyed flag makes running list tasks return "". unregisterReceiver throws if the
	 * receiver is not registered (onPause has already unregistered it), hence the catch.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		try{
			unregisterReceiver(messageReceiver);
		}catch(Exception e){}
	}
	
	@Override
	public void onPause(){
		super.onPause();
		unregisterReceiver(messageReceiver);
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		registerReceiver(messageReceiver, new IntentFilter("com.app.inboxhr.DISPLAY_MESSAGE"));
		
		Tracker t = FrontEngine.getInstance().getDefaultTracker();
	    t.setScreenName("Idea Opinions");
	    t.send(new HitBuilders.ScreenViewBuilder().build());
	    
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {  
		// On key up, Back goes to MainActivity's IdeasFragment with CLEAR_TOP and returns true, so
		// the default back handling does not run. dispatchKeyEvent receives both down and up events.
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

			FrontEngine.feedsFragmentName = "IdeasFragment";
			Intent newIntent = new Intent(IdeaOpinionActivity.this, MainActivity.class);
			newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(newIntent);
			overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
			return true;
		
		}else{
			
			return super.dispatchKeyEvent(event);
		}
	}

}
