/*
 * Shows a searchable list of team members and, when one is tapped, stores that member as the
 * current attachment and opens the confirmation screen. onCreate checks the session through
 * checkSession, themes the screen from the session's colours and starts LoadTeamMembersTask. That
 * task fills teamList either from a cached JSON file or from the server, and saves a fresh server
 * list back to that file. onPostExecute then builds two adapters over teamList: one that the
 * search box filters, and one left unfiltered so a tapped row can be mapped back to its place in
 * the full list. The cross button and the back key both lead to CameraPreviewActivity.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.MemberListAdapter;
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

public class SelectTeamMemberActivity extends NotificationActivity {
	ListView listView;
	MemberListAdapter adapter;
	/**
	 * pagination is appended to the list request URL, so with its value of 0 the request ends in
	 * "?pagination=0".
	 */
	int pagination=0,initialPage=1; 
	TextView titleText,noRecordsText,checkboxMessageText,postText;
	RelativeLayout toolbarLayout,footerLayout;
	ImageView userImage,actionIcon,searchIcon;
	ImageButton crossButton;
	/**
	 * Written by the background task and read on the UI thread; the search listener and the click
	 * handler both depend on it having been set.
	 */
	TeamList teamList;
	/**
	 * Built over the same items as adapter but never filtered, so its positions match indexes in
	 * teamList.
	 */
	MemberListAdapter originalAdapter;
	boolean isDownloading;
	EditText searchEdit;
	View bar1,bar2,bar3,bar4;
	/**
	 * Holds the Gson JSON of the last non-empty server list. While it exists the task skips the
	 * network entirely.
	 */
	File teamMembersFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.appContext = this;
		// setStatusBarColor exists only from API 21, hence the version check.
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			Window window = getWindow();
			window.setStatusBarColor(getResources().getColor(R.color.color_black));
		}
		// When the session check fails, Splash has already been started and all of the setup below
		// is skipped, so every view field stays null.
		if(checkSession(this)){
			setContentView(R.layout.activity_select_award);
			isDownloading= FrontEngine.isDownloading;
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setElevation(0);
			View view =getLayoutInflater().inflate(R.layout.actionbar, null);
			getSupportActionBar().setCustomView(view);
			((Toolbar) view.getParent()).setContentInsetsAbsolute(0, 0);
			toolbarLayout=(RelativeLayout)findViewById(R.id.toolbar);	
			teamMembersFile=new File(this.getFilesDir(),"teammembers.ser");
			titleText=(TextView)findViewById(R.id.actionbar_title);
			userImage=(ImageView)findViewById(R.id.actionbar_user_image);
			actionIcon=(ImageView)findViewById(R.id.actionbar_icon);
			crossButton=(ImageButton)findViewById(R.id.actionbar_cross);
			titleText.setTypeface(lightFont);
			titleText.setText("Select Team Member");
			titleText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
			toolbarLayout.setBackgroundResource(R.mipmap.header);
			// The icon's file name is the last "/" segment of the session icon URL. The shared
			// media directory is tried first, then the app's files directory, and otherwise the
			// bundled icon is used.
			String temp=FrontEngine.getInstance().getSession().getIconUrl();
			String mediaImage=utils.getLastSplitPart(temp,"/");
			File mediaFile,imageFile;
			mediaFile=new File(FrontEngine.mediaDirectory,mediaImage);	
			imageFile=new File(this.getFilesDir(),mediaImage);
			if(mediaFile.exists()){				
				Picasso.with(this).load(mediaFile).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionIcon);		
			}else if(imageFile.exists()){
				Picasso.with(this).load(imageFile).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionIcon);
			}else{
				actionIcon.setImageResource(R.mipmap.nav_company_icon);
			}	
			crossButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The keyboard is hidden before leaving. CLEAR_TOP reuses a
					// CameraPreviewActivity already in the task and finishes the activities above
					// it.
					InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Activity.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
					Intent intent=new Intent(SelectTeamMemberActivity.this,CameraPreviewActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

				}
			});
			noRecordsText=(TextView)findViewById(R.id.no_more_records);
			listView=(ListView)findViewById(R.id.select_team_members_listview);
			checkboxMessageText=(TextView)findViewById(R.id.select_team_members_checkboxmessage);
			postText=(TextView)findViewById(R.id.select_team_members_post);
			searchIcon=(ImageView)findViewById(R.id.select_team_members_search_icon);
			searchEdit=(EditText)findViewById(R.id.select_team_members_search);
			footerLayout=(RelativeLayout)findViewById(R.id.select_team_members_footer_rl);
			bar1=findViewById(R.id.select_team_members_bar_1);
			bar2=findViewById(R.id.select_team_members_bar_2);
			bar4=findViewById(R.id.select_team_members_bar_4);
			bar3=findViewById(R.id.select_team_members_bar_3);
			noRecordsText.setTypeface(lightFont);
			noRecordsText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			checkboxMessageText.setTypeface(lightFont);
			searchEdit.setTypeface(lightFont);
			postText.setTypeface(boldFont);
			postText.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
			searchEdit.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());	
			searchEdit.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			checkboxMessageText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			bar1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			bar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			bar4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			bar3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			footerLayout.setVisibility(View.GONE);


			Drawable myDrawable = getResources().getDrawable(R.mipmap.search_icon);
			myDrawable.setColorFilter(FrontEngine.getInstance().getSession().getSeparatorColor(), PorterDuff.Mode.SRC_IN);
			searchIcon.setBackgroundDrawable(myDrawable);
			String request=FrontEngine.apiBaseUrl+"team/members/list"+"?pagination="+pagination;
			// THREAD_POOL_EXECUTOR runs the load alongside other AsyncTasks instead of waiting in
			// the default serial queue.
			new LoadTeamMembersTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,request);
			searchEdit.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Text typed before the list loads, or while it is empty, is not filtered. The
					// adapter built later starts unfiltered even if the box already holds text.
					if((teamList!=null)&&(teamList.getItems().size()>0)&&(adapter!=null)){
						adapter.getFilter().filter(s);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {

				}

				@Override
				public void afterTextChanged(Editable s) {

				}
			});
		}
	}
	/**
	 * Sends the user to Splash, clearing the task, when there is no profile or no session, or when
	 * reading them throws NullPointerException. Returns true only when both are present. Each test
	 * reduces to a null check, since null is never an instance of any type.
	 */
	public boolean checkSession(Activity activity){
		boolean valid=false;
		try {
			if ((FrontEngine.getInstance().getProfile() == null) && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
				Intent intent = new Intent(activity, Splash.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			} else if ((FrontEngine.getInstance().getSession() == null) && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
				Intent intent = new Intent(activity, Splash.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			}else{
				valid=true;
			}
		}catch (NullPointerException e) {
			e.printStackTrace();
			Intent intent = new Intent(activity, Splash.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		return valid;
	}
	@Override
	public void onBackPressed() {
		// super is not called, so the back key never finishes this screen itself. Unlike the cross
		// button, this path sets no intent flags.
		InputMethodManager inputMethodManager = (InputMethodManager)  getSystemService(Activity.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
		Intent intent=new Intent(SelectTeamMemberActivity.this,CameraPreviewActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	/**
	 * The result is "success", "errorNoData" or "error", or it stays "" when the response is not
	 * valid JSON.
	 */
	private class LoadTeamMembersTask extends AsyncTask<String, Void, String> {
		/**
		 * Because status starts empty, a JSONException leaves it as "", and onPostExecute then
		 * matches no branch and only hides the progress dialog.
		 */
		String status = "", responseBody = "";
		JSONObject response, errorObject;
		JSONArray dataArray,errorMessages;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			NotificationActivity.utils.showProgress("show",SelectTeamMemberActivity.this);
		}
		@Override
		protected String doInBackground(String... params) {
			// A cached member list is used instead of the server when present
			if (teamMembersFile.exists()) {
				// Reusing the connection-failure marker routes both an existing cache and a failed
				// request into the cache-reading branch below.
				responseBody ="errorConnection";
			} else {
				String headers[] = {"Content-Type", "application/json",
						"Authorization", FrontEngine.authorization};
				responseBody = FrontEngine.getInstance().getText(params[0], headers, appContext);
			}
			// On a failed request with no cache file, the result is errorNoData.
			if (responseBody.equals("errorConnection")) {
				if (teamMembersFile.exists()) {
					try {
						// The file is read back as a String because it was written with
						// writeStringToFile. Any read failure leaves teamList null, which gives
						// errorNoData.
						String read = (String) ObjectFiles.readObjectFromFile(teamMembersFile);
						teamList = new Gson().fromJson(read,TeamList.class);
					} catch (NotSerializableException e1) {
						e1.printStackTrace();
					} catch (ClassNotFoundException e1) {
						e1.printStackTrace();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					if (teamList != null) {
						// Both the cached and the fresh list are sorted with FullNameComparator,
						// so rows come out in the same order whichever source is used.
						Collections.sort(teamList.getItems(), new FullNameComparator());
						status = "success";
					} else {
						status = "errorNoData";
					}
				} else {
					status = "errorNoData";
				}
			} else {
				try {
					response = new JSONObject(responseBody);
					// A successful body carries a "data" array. An error body carries "error" with
					// a "messages" array, whose first entry onPostExecute shows.
					if (!response.has("error")) {
						dataArray = response.getJSONArray("data"); 
						if (dataArray.length() > 0) {
							teamList = new TeamList(dataArray);
							// The old cache is deleted before the new list is written, so the file
							// only ever reflects the latest non-empty response.
							if(teamMembersFile.exists()){
								teamMembersFile.delete();
							}
							try {
								String json=new Gson().toJson(teamList)						;
								ObjectFiles.writeStringToFile(json, teamMembersFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							if((teamList.getItems()!=null) && (teamList.getItems().size()>0)){
								for (Employee member : teamList.getItems()) {
									// Only pictures missing from the media directory are fetched.
									// For example, a URL ending in photos/a.jpg checks for
									// mediaDirectory/a.jpg and downloads it only if absent.
									if(!member.getPictureUrl().equals("")){
										String[] imageUrl=member.getPictureUrl().split("/");
										File imageFile=new File(FrontEngine.mediaDirectory,imageUrl[imageUrl.length-1].toString());
										if(!imageFile.exists()){
											FrontEngine.getInstance().downloadFile(member.getPictureUrl());
										}
									}
								}
							}
							Collections.sort(teamList.getItems(), new FullNameComparator());
							status = "success";
						} else {
							// An empty server list also clears the cache, so members the server no
							// longer returns are not shown from the file next time.
							if(teamMembersFile.exists()){
								teamMembersFile.delete();
							}
							status = "errorNoData";
						} 
					} else {
						// The messages are kept in a field so onPostExecute, on the UI thread, can
						// show them.
						errorObject = response.getJSONObject("error");
						errorMessages = errorObject.getJSONArray("messages");
						status = "error";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return status;
		}

		@Override
		protected void onPostExecute(String status) {
			super.onPostExecute(status);
			NotificationActivity.utils.showProgress("dismiss",SelectTeamMemberActivity.this);
			if (status.equals("success")) {
				noRecordsText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);			
				// Both adapters wrap the same items list. Only adapter is attached to the ListView
				// and filtered by the search box.
				adapter = new MemberListAdapter(SelectTeamMemberActivity.this, teamList.getItems(),false);
				originalAdapter=new MemberListAdapter(SelectTeamMemberActivity.this, teamList.getItems(),false) ;
				adapter.notifyDataSetChanged();
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// Map the filtered row back to its index in the full list
						int pos=originalAdapter.getPosition(adapter.getMember(position));
						// For example, if filtering leaves one row whose member is eighth in the
						// full list, position 0 maps to pos 7, and that member becomes the
						// attachment for ConfirmationActivity.
						FrontEngine.getInstance().setAttachment(teamList.getItems().get(pos));
						Intent intent=new Intent(SelectTeamMemberActivity.this,ConfirmationActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
					}
				});
		    } else if (status.equals("errorConnection")) {
				noRecordsText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
			}else if (status.equals("errorNoData")) {
				listView.setVisibility(View.GONE);
				noRecordsText.setVisibility(View.VISIBLE);
				noRecordsText.setText("No team member found.");
			} else if (status.equals("error")) {
				try {
					// Only the first server message is shown in the alert.
					FrontEngine.getInstance().showAlertDialog(SelectTeamMemberActivity.this, "Alert", errorMessages.get(0).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
