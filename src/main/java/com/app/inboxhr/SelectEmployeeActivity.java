/*
 * Shows a searchable list of team members and, when one is tapped, loads that employee's
 * observation details and opens the observation screen. onCreate checks the session, styles the
 * views with the session colours and starts LoadHierarchyTask. That task either fetches the
 * hierarchy from the server or reads the copy cached in teammembershierarchy.ser, flattens it into
 * teamList and passes a status string to onPostExecute. The two SelectMemberAdapter instances are
 * created only after a successful load, so searching and tapping depend on that load having
 * finished. A tap starts EmployeeDetailsTask, which stores the details on FrontEngine and then
 * starts ObservationPostActivity.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.SelectMemberAdapter;
import com.app.inboxhr.model.DocumentList;
import com.app.inboxhr.model.EmployeeReview;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.Roster;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.TeamList;
import com.google.gson.Gson;
import app.serial.ObjectFiles;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that lists the team hierarchy and opens the observation details
 * of the selected employee.
 */
public class SelectEmployeeActivity extends NotificationActivity {
	RelativeLayout toolbar, footerLayout, membersLayout;
	TextView actionbarTitle, emptyMessage;
	ImageButton actionbarCross;
	ImageView loadingSpinner, searchIcon, actionbarUserImage, actionbarIcon;
	EditText searchField;
	LinearLayout searchContainer;
	View bar1, bar2, bar3, bar4, memberListBar;
	ListView membersListView;
	TeamList teamList;
	DocumentList hierarchy;

	/**
	 * Cache file for the hierarchy JSON. onCreate sets it, and LoadHierarchyTask reads, writes and
	 * deletes it on a background thread.
	 */
	File hierarchyFile;
	/**
	 * adapter is the unfiltered reference list and filteredAdapter is the one the ListView shows
	 * and the search narrows. Both are built over teamList's items so that a filtered row can be
	 * mapped back to its index in teamList.
	 */
	SelectMemberAdapter adapter, filteredAdapter;

	int modeSingle = 1;
	int modeNone = 0;

	int modeDefault = 0;
	/**
	 * Set in onDestroy and read by LoadHierarchyTask.doInBackground, which then returns an empty
	 * status so onPostExecute leaves the views alone.
	 */
	boolean destroyed = false;

	/**
	 * Sends the user to Splash and clears the task when the FrontEngine profile or session is
	 * missing, then returns false so onCreate skips all view setup. A null value also fails the
	 * instanceof test, so each check comes down to its null test. A NullPointerException raised
	 * while reading FrontEngine is handled the same way.
	 */
	public boolean isSessionValid(Activity activity) {
		boolean isValid = true;
		try {
    		if(FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
    			Intent intent = new Intent(activity, Splash.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
	    		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	    		isValid = false;
    		}
    		else if (FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
    			Intent intent = new Intent(activity, Splash.class);
	    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
	    		overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	    		isValid = false;
    		}
    	}
    	catch(NullPointerException ne) {
			ne.printStackTrace();
    		Intent intent = new Intent(activity, Splash.class);
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK|Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); 
			isValid = false;
    	}
    	return isValid;
	}

	/**
	 * Uses rotateAnimation from NotificationActivity. It reuses the empty-message view to show the
	 * loading text, which hideLoading hides again.
	 */
	public void showLoading() {
		emptyMessage.setText("Loading...");
		emptyMessage.setVisibility(View.VISIBLE);
		loadingSpinner.setVisibility(View.VISIBLE);
		loadingSpinner.startAnimation(rotateAnimation);
	}

	public void hideLoading() {
		emptyMessage.setVisibility(View.GONE);
		loadingSpinner.clearAnimation();
		loadingSpinner.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed() {
		// Hides the keyboard first so it does not stay open over MainActivity.
		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE); 
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

		// Tells MainActivity which fragment to show. CLEAR_TOP removes the activities above an
		// existing MainActivity, including this one, because super.onBackPressed is not called.
		FrontEngine.feedsFragmentName = "ObservationFragment";
		Intent obIntent = new Intent(this, MainActivity.class);
		obIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(obIntent);
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// setStatusBarColor exists only from API 21, so older devices keep their default status
		// bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			window.setStatusBarColor(getResources().getColor(R.color.color_black));
		}
		
		if(isSessionValid(this)) {
			appContext = this;
			setContentView(R.layout.activity_select_members);
			// Set before LoadHierarchyTask starts, because doInBackground checks this file first.
			hierarchyFile = new File(getFilesDir(), "teammembershierarchy.ser");

			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setElevation(0);

			View v = getLayoutInflater().inflate(R.layout.actionbar, null);
			getSupportActionBar().setCustomView(v);
			
			// The inflated custom view is placed inside the action bar's Toolbar. Zeroing its
			// content insets lets the custom view span the full width.
			Toolbar parent = (Toolbar) v.getParent();
			parent.setContentInsetsAbsolute(0,0);

			toolbar = (RelativeLayout)findViewById(R.id.toolbar);
			emptyMessage = (TextView)findViewById(R.id.no_more_records);
			actionbarTitle = (TextView)findViewById(R.id.actionbar_title);
			actionbarUserImage = (ImageView)findViewById(R.id.actionbar_user_image);
			actionbarIcon = (ImageView)findViewById(R.id.actionbar_icon);
			actionbarCross = (ImageButton)findViewById(R.id.actionbar_cross);

			emptyMessage.setTypeface(lightFont);
			emptyMessage.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			actionbarTitle.setTypeface(lightFont);

			actionbarTitle.setText("Select Employee");
			actionbarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
			toolbar.setBackgroundResource(R.mipmap.header);

			// The icon's file name is the last path segment of the session icon URL. The copy in
			// the shared media directory is preferred, then the one in the app's files directory,
			// and the default mipmap is used when neither exists.
			String fileName = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
			
			File mediaImage = new File(FrontEngine.mediaDirectory, fileName);
			File downImage = new File(getFilesDir(), fileName);

			if(mediaImage.exists()) {
				Picasso.with(this).load(mediaImage).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionbarIcon);
			}
			else if(downImage.exists()) {
				Picasso.with(this).load(downImage).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(actionbarIcon);
			}
			else {
				actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
			}
			
			// Repeats the onBackPressed navigation and also clears FrontEngine.isPaused before
			// leaving.
			actionbarCross.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FrontEngine.isPaused = false;
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE); 
					imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);

					FrontEngine.feedsFragmentName = "ObservationFragment";
					Intent obIntent = new Intent(SelectEmployeeActivity.this, MainActivity.class);
					obIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(obIntent);
					overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
				}
			});
			
			membersListView = (ListView)findViewById(R.id.select_team_members_listview);
			// Single choice mode, because one tap starts the details request for exactly one
			// employee.
			membersListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

			loadingSpinner = (ImageView)findViewById(R.id.spinner);
			searchIcon = (ImageView)findViewById(R.id.select_team_members_search_icon);
			searchField = (EditText)findViewById(R.id.select_team_members_search);

			searchContainer = (LinearLayout) findViewById(R.id.select_team_members_search_ll);
			searchContainer.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

			footerLayout = (RelativeLayout) findViewById(R.id.select_team_members_footer_rl);
			bar1 = findViewById(R.id.select_team_members_bar_1);
			bar2 = findViewById(R.id.select_team_members_bar_2);
			bar4 = findViewById(R.id.select_team_members_bar_4);
			bar3 = findViewById(R.id.select_team_members_bar_3);

			loadingSpinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);

			membersLayout = (RelativeLayout) findViewById(R.id.select_team_members_rl);
			memberListBar = findViewById(R.id.select_member_list_bar);

			GradientDrawable border = new GradientDrawable();
			border.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			// Eight values give an x and a y radius for each of the four corners, here 5 pixels
			// each.
			border.setCornerRadii(new float[] {5, 5, 5, 5, 5, 5, 5, 5});
			border.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());

			searchField.setTypeface(lightFont);
			searchField.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			searchField.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			searchField.setHint("Search employee by name");
			bar1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			bar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			bar4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			bar3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

			memberListBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			membersLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			// The members panel and footer start hidden. Only the list view and the empty message
			// are switched later by the tasks.
			membersLayout.setVisibility(View.GONE);
			footerLayout.setVisibility(View.GONE);
			footerLayout.setVisibility(View.GONE);

			int filterColor = FrontEngine.getInstance().getSession().getSecondaryTextColor();
			searchIcon.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);

			String teamHierarchyUrl = FrontEngine.apiBaseUrl + "team/hierarchy/view-by-unit";
			// Runs on the thread-pool executor, so this load does not wait behind other AsyncTasks
			// queued on the default serial executor.
			new LoadHierarchyTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { teamHierarchyUrl });
			
			searchField.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable arg0) { }

				@Override
				public void beforeTextChanged(CharSequence charSeq, int min, int max,
						int comp) { }

				@Override
				public void onTextChanged(CharSequence charSeq, int min, int max, int comp) {
					// Typing before the hierarchy has loaded does nothing, because filteredAdapter
					// is only created in onPostExecute on success. The filter then narrows the
					// rows shown, and the click handler maps them back.
					if(hierarchy != null && hierarchy.getItems().size() > 0) {
						if(filteredAdapter != null) {
							filteredAdapter.getFilter().filter(charSeq);
						}
					}
				}
			});

			// Placeholder listener. A successful load replaces it with the one set in
			// LoadHierarchyTask.onPostExecute.
			membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { //list view listener
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						int originalPos = adapter.getPosition(filteredAdapter.getMember(position));
						
						Employee member = teamList.getItems().get(originalPos);
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}
	
	private class LoadHierarchyTask extends AsyncTask {
		JSONObject jObject, errorObject;
		JSONArray levels, messages;

		String status = "";
		String result = ""; 

		@Override
		protected String doInBackground(Object ...params) {
			// Once the cache file exists no request is made. The "errorConnection" marker sends
			// both a cached start and a failed request down the same branch, which reads the file.
			if(hierarchyFile.exists()) {
				result = "errorConnection";
			}
			else {
				String responseMode[] = { "Content-Type", "application/json", "Authorization", FrontEngine.authorization};
				result = FrontEngine.getInstance().getText((String) params[0], responseMode, appContext);
			}
			
			if(result.equals("errorConnection")) {
				if(hierarchyFile.exists()) {
					String hierarchySer = null;

					try {
						// The file holds the Gson JSON string written in the network branch. Read
						// errors are only logged and leave hierarchy null, which the next check
						// turns into "errorNoData".
						hierarchySer = (String) ObjectFiles.readObjectFromFile(hierarchyFile);
						hierarchy = new Gson().fromJson(hierarchySer, DocumentList.class);
					} catch (NotSerializableException ex) {
						ex.printStackTrace();
					} catch (ClassNotFoundException ex) {
						ex.printStackTrace();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
					
					if(hierarchy != null && hierarchy.getItems().size() > 0) {
						int i, j;

						// Exit-date pruning runs only in this cached branch. It removes members
						// whose exit date is already before FrontEngine.reminderDate.
						for(i=0; i < hierarchy.getItems().size(); i++) {
							for(j=0; j < hierarchy.getItems().get(i).getMembers().size(); j++) {
								Employee member = hierarchy.getItems().get(i).getMembers().get(j);

								boolean flag = true;

								// An empty exit date means the member has not left, so the member
								// is kept.
								if((member.getExitDate().equals(""))){
									flag = true;

								}
								else {
									Date today = FrontEngine.reminderDate;

									// Exit dates are parsed as "yyyy-MM-dd HH:mm:ss" in the zone
									// named by FrontEngine.timeZone. An unparsable date leaves
									// exitDate null, and the member is kept.
									SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
									df.setTimeZone(TimeZone.getTimeZone(FrontEngine.timeZone.getDisplayName()));

									Date exitDate = null;

									try {
										exitDate = df.parse(member.getExitDate());
									} catch (ParseException e) {
										e.printStackTrace();
									}

									if(exitDate != null && exitDate.before(today)) {
										flag = false;
									}
									else {
										flag = true;
									}
								}

								// drop members whose exit date has already passed
								if(!flag) {
									// Members and memberIds are removed at the same index so the
									// two parallel lists stay aligned. j-- makes the loop look at
									// the element that moved into slot j. For example, with
									// members [A,B,C] and B expired at j=1, B is removed, j
									// becomes 0 and then 1 again, so C is checked.
									hierarchy.getItems().get(i).getMembers().remove(j);
									hierarchy.getItems().get(i).getMemberIds().remove(j);
									j--;
								}
							}
						}
					}
					
					if (hierarchy != null && hierarchy.getItems().size() > 0) {
						// Flattens every roster's members and ids into one list each, in roster
						// order, for the adapters and the click lookup.
						teamList = new TeamList();
						teamList.initItems();
						teamList.initUserIds();


						for(Roster member : hierarchy.getItems()) {
							teamList.getItems().addAll(member.getMembers());
							teamList.getUserIds().addAll(member.getMemberIds());
						}

						ArrayList<Employee> modifiedMembers = new ArrayList<Employee>();
						int i = 0;

						for(i=0; i < teamList.getItems().size(); i++) {
							// the signed-in user is not offered for selection
							if(teamList.getItems().get(i).getUserId().equals(FrontEngine.getInstance().getProfile().getUserId())) {
								teamList.getItems().remove(i);
								teamList.getUserIds().remove(i);
								i--;
								continue;
							}

							// Members whose numeric id is in FrontEngine.readIds are collected. If
							// at least one matches, only the items list is replaced by them. For
							// example, 5 members with 2 ids in readIds leaves those 2, while 0
							// matches keeps all 5. getId must parse as an int.
							if(FrontEngine.getInstance().readIds.contains(Integer.parseInt(teamList.getItems().get(i).getId()))) {
								modifiedMembers.add(teamList.getItems().get(i));
							}
						}

						if(modifiedMembers.size() > 0) {
							teamList.getItems().clear();
							teamList.getItems().addAll(modifiedMembers);
						}
						
						// Sorted after all filtering so both adapters see the same final order.
						Collections.sort(teamList.getItems(), new FullNameComparator());
						status = "success";

					} else {
						status = "errorNoData";
					}
					
				}
				else {
					status = "errorNoData";
				}
			}
			else {
				try {
					jObject = new JSONObject(result);
					
					if(!jObject.has("error")) {
						levels = jObject.getJSONArray("levels");

						if(levels.length() > 0) {
							// The levels array is parsed into a DocumentList. An earlier cache
							// file is deleted first so the write starts from a fresh file.
							hierarchy = new DocumentList(levels);

							if(hierarchyFile.exists()) {
								hierarchyFile.delete();
							}

							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(hierarchy), hierarchyFile);
							} catch (NotSerializableException ex) {
								ex.printStackTrace();
							} catch (IOException ex) {
								ex.printStackTrace();
							}

							// The hierarchy is read back from the file just written. That way this
							// branch works on a hierarchy built by Gson.fromJson, the same
							// as the cache branch.
							if(hierarchyFile.exists()) {
								String hierarchySer = null;

								try {
									hierarchySer = (String) ObjectFiles.readObjectFromFile(hierarchyFile);
									hierarchy = new Gson().fromJson(hierarchySer, DocumentList.class);
								} catch (NotSerializableException ex) {
									ex.printStackTrace();
								} catch (ClassNotFoundException ex) {
									ex.printStackTrace();
								} catch (IOException ex) {
									ex.printStackTrace();
								}
							}

							teamList = new TeamList();
							teamList.initItems();
							teamList.initUserIds();

							for(Roster member : hierarchy.getItems()) {
								for(Employee employee : member.getMembers()) {
									// The picture's file name is the last URL segment. For
									// example, ".../pics/ann.jpg" gives "ann.jpg", and the
									// download starts only for a non-empty URL whose file is not
									// yet in the media directory.
									String[] segmentUrl = employee.getPictureUrl().split("/");

									if((!employee.getPictureUrl().equals("")) && !(new File(FrontEngine.mediaDirectory, segmentUrl[segmentUrl.length - 1].toString()).exists())) {
										FrontEngine.getInstance().downloadFile(employee.getPictureUrl());
									}
								}

								teamList.getItems().addAll(member.getMembers());
								teamList.getUserIds().addAll(member.getMemberIds());
							}
							
							ArrayList<Employee> modifiedMembers = new ArrayList<Employee>();
							int i = 0;

							// Same self-removal and readIds narrowing as the cached branch,
							// applied to freshly parsed data. Exit-date pruning is not applied
							// here.
							for(i=0; i < teamList.getItems().size(); i++) {
								// the signed-in user is not offered for selection
								if(teamList.getItems().get(i).getUserId().equals(FrontEngine.getInstance().getProfile().getUserId())) {
									teamList.getItems().remove(i);
									teamList.getUserIds().remove(i);
									i--;
									continue;
								}

								if(FrontEngine.getInstance().readIds.contains(Integer.parseInt(teamList.getItems().get(i).getId()))) {
									modifiedMembers.add(teamList.getItems().get(i));
								}
							}

							if(modifiedMembers.size() > 0) {
								teamList.getItems().clear();
								teamList.getItems().addAll(modifiedMembers);
							}
							
							Collections.sort(teamList.getItems(), new FullNameComparator());
							status = "success";
						}
						else {
							// An empty levels array also clears the cache, so the next start
							// requests the server again instead of showing stale members.
							if(hierarchyFile.exists()) {
								hierarchyFile.delete();
							}
							status = "errorNoData";
						}
					}
					else {
						// The server's error messages are kept for onPostExecute, which shows the
						// first one.
						errorObject = jObject.getJSONObject("error");
						messages = errorObject.getJSONArray("messages");
						status = "error";
					}
				}
				catch (JSONException je) {
					// After a JSONException the status is "errorNoData", so onPostExecute shows
					// the empty message.
					je.printStackTrace();
					status = "errorNoData";
				}
			}
			
			// destroyed is checked only after all the work is done, so a destroyed activity still
			// gets its cache updated but no UI changes.
			if(!destroyed) {
				return status;
			}
			else {
				return "";
			}

		}

		@Override
		protected void onPostExecute(Object object) {
		    super.onPostExecute((String) object);

		    // An empty result means the activity was destroyed, and the loading
		    // state is left as it is.
		    if(!((String) object).equals("")) {
		    	hideLoading();
		    }
		    
		    if(((String) object).equals("success")) {
		    	if(!rotateAnimation.hasEnded()) {
		    		loadingSpinner.clearAnimation();
		    		loadingSpinner.setVisibility(View.GONE);
		    	}
		    	emptyMessage.setVisibility(View.GONE);
		    	membersListView.setVisibility(View.VISIBLE);

				// Two adapters over the same items list. filteredAdapter is attached and filtered
				// by the search field, while adapter serves only to find an item's unfiltered
				// position.
				filteredAdapter = new SelectMemberAdapter(SelectEmployeeActivity.this, teamList.getItems(), false);
				adapter = new SelectMemberAdapter(SelectEmployeeActivity.this, teamList.getItems(), false);
				filteredAdapter.notifyDataSetChanged();
				membersListView.setAdapter(filteredAdapter);

				// Replaces the placeholder listener from onCreate. The tapped row's member is
				// looked up in adapter to get its index in teamList, so the right employee is used
				// even while a search filter is active.
				membersListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { //list view listener
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						int originalPos = adapter.getPosition(filteredAdapter.getMember(position));
						
						Employee member = teamList.getItems().get(originalPos);

						// The details request is keyed by the member's userId and asks for type
						// Employee.
						String memberDetailsUrl = FrontEngine.apiBaseUrl + "observations/details" + "?id=" + member.getUserId() + "&type=Employee";
						new EmployeeDetailsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { memberDetailsUrl });
					}
				});
		    }
		    else if(((String) object).equals("errorConnection")) {
		    	emptyMessage.setVisibility(View.GONE);
		    	membersListView.setVisibility(View.VISIBLE);
		    }
		    else if(((String) object).equals("errorNoData")) {
		    	// Covers a missing or empty hierarchy and any JSON parse failure.
		    	membersListView.setVisibility(View.GONE);
		    	emptyMessage.setVisibility(View.VISIBLE);
		    	emptyMessage.setText("Nothing here.");
		    }
		    else if(((String) object).equals("error")) {
		    	try {
					// Shows only the first server message. If that lookup throws, the exception is
					// logged and no alert appears.
					FrontEngine.getInstance().showAlertDialog(SelectEmployeeActivity.this, "Alert", messages.get(0).toString());
				} catch (JSONException je) {
					je.printStackTrace();
				}
		    }
		}
		
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    showLoading();
		}
	}
	
	private class EmployeeDetailsTask extends AsyncTask {
		JSONObject jObject, errorObject, data;
		JSONArray messages;
		
		EmployeeReview details;

		String status = ""; 
		String jsonstring = "";

		@Override
		protected String doInBackground(Object ...params) {
			// The array holds header name and value pairs, here the content type and the stored
			// authorization value.
			String responseMode[] = { "Content-Type", "application/json", "Authorization", FrontEngine.authorization};
			jsonstring = FrontEngine.getInstance().getText((String) params[0], responseMode, appContext);

			if(jsonstring.equals("errorConnection")) {
				status = "errorConnection";
			}
			else {
				try {
					jObject = new JSONObject(jsonstring);
					
					if(!jObject.has("error")) {
						data = jObject.getJSONObject("data");

						if(data.length() > 0) {
							// The details are stored on FrontEngine before the images are checked,
							// so they are in place when ObservationPostActivity is started.
							details = new EmployeeReview(data);
							FrontEngine.getInstance().setObservation(details);

							if (details != null) {
								// Pre-fetches the reviewed employee's picture, or the team's
								// image, when its file name is not yet in the media directory.
								// Both are handled in the same way.
								if(details.getReviewed().getToEmployee() != null) {
									String imageUrl = details.getReviewed().getToEmployee().getPictureUrl();
									if(!imageUrl.equals("")) {
										String[] segmentUrl = imageUrl.split("/");

										if(!(new File(FrontEngine.mediaDirectory, segmentUrl[segmentUrl.length - 1].toString()).exists())) {
											FrontEngine.getInstance().downloadFile(imageUrl);
										}
									}
								}
								
								if(details.getReviewed().getToTeam() != null) {
									String imageUrl = details.getReviewed().getToTeam().getImageUrl();
									if(!imageUrl.equals("")) {
										String[] segmentUrl = imageUrl.split("/");

										if(!(new File(FrontEngine.mediaDirectory, segmentUrl[segmentUrl.length - 1].toString()).exists())) {
											FrontEngine.getInstance().downloadFile(imageUrl);
										}
									}
								}
							}
							status = "success";
						}
						else {
							status = "errorNoData";
						}
					}
					else {
						errorObject = jObject.getJSONObject("error");
						messages = errorObject.getJSONArray("messages");
						status = "error";
					}
				}
				catch (JSONException je) {
					// A JSON failure leaves status as "". onPostExecute then only dismisses the
					// progress dialog, because no branch matches.
					je.printStackTrace();
				}
			}

			return status;
		}

		@Override
		protected void onPostExecute(Object object) {
		    super.onPostExecute((String) object);
		    // Dismissed before any branch so that every outcome, including an unmatched status,
		    // closes the dialog opened in onPreExecute.
		    NotificationActivity.utils.showProgress("dismiss", SelectEmployeeActivity.this);

		    if(((String) object).equals("success")) {
		    	// Opens the observation screen with type "main". CLEAR_TOP removes the activities
		    	// above an ObservationPostActivity already in the stack.
		    	Intent obIntent = new Intent(SelectEmployeeActivity.this, ObservationPostActivity.class);
		    	obIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    	obIntent.putExtra("type", "main");
				startActivity(obIntent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		    }
		    else if(((String) object).equals("errorConnection")) {
		    	FrontEngine.getInstance().showAlertDialog(SelectEmployeeActivity.this, "Alert", getString(R.string.alert_network_conn).toString());
		    }
		    else if(((String) object).equals("errorNoData")) {
		    	FrontEngine.getInstance().showAlertDialog(SelectEmployeeActivity.this, "Alert", "No record found".toString());
		    }
		    else if(((String) object).equals("error")) {
		    	try {
					FrontEngine.getInstance().showAlertDialog(SelectEmployeeActivity.this, "Alert", messages.get(0).toString());
				} catch (JSONException je) {
					je.printStackTrace();
				}
		    }
		}
		
		@Override
		protected void onPreExecute() {
		    super.onPreExecute();
		    // Shows a progress dialog so the list cannot be used while the details are loading.
		    // onPostExecute always dismisses it.
		    NotificationActivity.utils.showProgress("show", SelectEmployeeActivity.this);
		}
	}
}
