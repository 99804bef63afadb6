/*
 * Shows one employee or team under observation, lets the user pick a project (for a client) or a
 * segment (for an employee), mark the review positive or negative, and type a review that is sent
 * when the keyboard's Enter or Done action fires. onCreate sets up the screen only if
 * ensureSession passes; otherwise the user is sent to Splash. The shared observation from
 * FrontEngine fills the header and supplies the ids for the request, and SubmitReviewTask posts it
 * in the background. The task then refreshes the shared observation and the cached review and list
 * files, queues image downloads, and navigates to MainActivity or ObservationDetailActivity
 * depending on pageType. The listeners and the task share the fields selectedId, isPositive,
 * reviewedFor and pageType.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.app.inboxhr.adapter.BankPickerAdapter;
import com.app.inboxhr.adapter.ProfilePickerAdapter;
import com.app.inboxhr.model.EmployeeReview;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.ReminderList;
import com.app.inboxhr.model.ReviewStats;
import app.serial.ObjectFiles;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * utils, appContext, lightFont and boldFont are used here but not declared in this class. Every
 * view field below is assigned only in onCreate, and only when the session check passes.
 */
public class ObservationPostActivity extends NotificationActivity {

	//display items
	RelativeLayout toolbar;
	TextView titleText;
	ImageView userImage, actionIcon, observationImage;
	ImageButton closeButton;
	
	RelativeLayout mainBackground;
	TextView observationTitle, observationDesc, positiveCount, negativeCount;
	View postBar1, postBar2, postBar3, postBar4, postBar5, postBar6;
	/**
	 * selectedTarget is both the picker label and the selection marker: its text stays "Select
	 * project" or "Select segment" until a choice is made, and the submit and cancel handlers
	 * compare against that text.
	 */
	TextView selectedTarget, headerHeading, positiveCheck, negativeCheck, headerReview;
	EditText reviewEdit;
	ListView pickerList;
	
	/**
	 * These adapters are created only when selectedTarget is tapped over a non-empty list; the
	 * cancel and item-click handlers then call updateItems on whichever one applies.
	 */
	ProfilePickerAdapter clientAdapter;
	BankPickerAdapter segmentAdapter;
	
	RelativeLayout positiveTypeLayout, negativeTypeLayout, pickerLayout;
	TextView pickerCancel;
	ImageView positiveTick, negativeTick;
	/**
	 * Cache file in internal storage that onCreate reads to get the segment choices for employee
	 * observations.
	 */
	File segmentsFile;
	
	EmployeeReview observationData;
	String selectedName = "";
	
	/**
	 * Stays null when the segments file is missing or cannot be read; each use below checks for
	 * null before touching it.
	 */
	ReminderList segmentList;
	
	/**
	 * reviewedFor takes the observation's type and is compared with "Client" and "Employee";
	 * pageType comes from the "type" intent extra, and "main" selects the return-to-MainActivity
	 * paths.
	 */
	String reviewedFor = "", pageType = "";
	/**
	 * Starts true to match the positive tick, which onCreate makes visible by default.
	 */
	boolean isPositive = true;
	/**
	 * Stays 0 until a picker row is tapped or cancel picks the first item; it is sent as
	 * project_id or observation_segment_id.
	 */
	int selectedId = 0;

	/**
	 * Fills the header from the employee when the type is "Employee"; any other type is treated as
	 * a team, whose description is its project names.
	 */
	public void bindObservation(EmployeeReview observationData) {
		String reviewedImagePath = "";
		if (observationData.getType().equals("Employee")) {
			observationTitle.setText(observationData.getReviewed().getToEmployee().getFirstName() + " " + observationData.getReviewed().getToEmployee().getLastName());
			observationDesc.setText(observationData.getReviewed().getToEmployee().getEmployeeDesignation() + ", " + observationData.getReviewed().getToEmployee().getDepartmentName());
			reviewedImagePath = utils.getLastSplitPart(observationData.getReviewed().getToEmployee().getPictureUrl(), "/");
		} else {
			observationTitle.setText(observationData.getReviewed().getToTeam().getName());
			String projectNames = "";
			// Joins project names with a comma and space, so projects Alpha, Beta and Gamma give
			// "Alpha, Beta, Gamma"; an empty project list gives "N/A".
			if (observationData.getReviewed().getToTeam().getProjects().size() > 0) {
				for (int i = 0; i < observationData.getReviewed().getToTeam().getProjects().size(); i++) {
					projectNames += observationData.getReviewed().getToTeam().getProjects().get(i).getName();
					if (i < observationData.getReviewed().getToTeam().getProjects().size() - 1)
						projectNames += ", ";
				}
			} else {
				projectNames = "N/A";
			}
			observationDesc.setText(projectNames);
			
			reviewedImagePath = utils.getLastSplitPart(observationData.getReviewed().getToTeam().getImageUrl(), "/");
		}
		
		// The singular label is used only for exactly 1: a count of 1 reads "1 positive review",
		// while 0 or 3 read "0 positive reviews" or "3 positive reviews".
		if (observationData.getPositiveReviews() == 1) 
			positiveCount.setText(observationData.getPositiveReviews() + " positive review");
		else
			positiveCount.setText(observationData.getPositiveReviews() + " positive reviews");
		
		if (observationData.getNegativeReviews() == 1) 
			negativeCount.setText(observationData.getNegativeReviews() + " negative review");
		else
			negativeCount.setText(observationData.getNegativeReviews() + " negative reviews");
		
		// The file name from getLastSplitPart is looked for first in the external media directory
		// and then in the app's files directory. An empty name, or a file found in neither place,
		// falls back to the placeholder drawn on the session's separator color.
		if (!reviewedImagePath.equals("")) { 
			File externalImagePath = new File(FrontEngine.mediaDirectory, reviewedImagePath);
			File internalImagePath = new File(this.getFilesDir(), reviewedImagePath);
			if (externalImagePath.exists()) {
				Picasso.with(this)
				.load(externalImagePath)
				.placeholder(R.mipmap.userplaceholder_transparent_large)
				.error(R.mipmap.userplaceholder_transparent_large)
				.into(observationImage);
			} else if (internalImagePath.exists()) {
				Picasso.with(this)
				.load(internalImagePath)
				.placeholder(R.mipmap.userplaceholder_transparent_large)
				.error(R.mipmap.userplaceholder_transparent_large)
				.into(observationImage);
			} else {
				observationImage.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
				observationImage.setImageResource(R.mipmap.userplaceholder_transparent_large);
			}
		} else {
			observationImage.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			observationImage.setImageResource(R.mipmap.userplaceholder_transparent_large);
		}
	}
	
	/**
	 * Returns true only when FrontEngine holds both a profile and a session. Otherwise it starts
	 * Splash with CLEAR_TASK and NEW_TASK, which replaces the whole task, and returns false. A
	 * NullPointerException raised during the check is handled the same way.
	 */
	public boolean ensureSession(Activity activity) {
		boolean isSessionActive = false;
		try {
			if (FrontEngine.getInstance().getProfile() == null
					&& !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
				Intent currentIntent = new Intent(activity, Splash.class);
				currentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(currentIntent);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			} else if (FrontEngine.getInstance().getSession() == null
					&& !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
				Intent currentIntent = new Intent(activity, Splash.class);
				currentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(currentIntent);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			} else {
				isSessionActive = true;
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			Intent currentIntent = new Intent(activity, Splash.class);
			currentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(currentIntent);
			overridePendingTransition(R.anim.slide_in_left,
					R.anim.slide_out_right);
		}
		return isSessionActive;
	}
	
	/**
	 * Only the back key is intercepted. Its down event returns false without reaching super, so
	 * only the up event acts, once per press. From the main page it returns to MainActivity with
	 * CLEAR_TOP after naming the feeds fragment; otherwise it calls onBackPressed. The handled
	 * event then returns false, and every other key goes to super.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    boolean shouldTriggerEvent = true;
	    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() != KeyEvent.ACTION_UP) {
                return false;
            }
            if (pageType.equals("main")) {
                FrontEngine.feedsFragmentName = "ObservationFragment";
                Intent currentIntent = new Intent(this,MainActivity.class);
                currentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(currentIntent);
            } else {                    
                onBackPressed();
            }
            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_right);
	        shouldTriggerEvent = false;
	    }
	    if (shouldTriggerEvent) {
	        return super.dispatchKeyEvent(event);
	    } else
	        return shouldTriggerEvent;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When the session check fails, no layout is set and no fields are bound while Splash
		// takes over.
		if(ensureSession(this)) {

			FrontEngine.feedsFragmentName = "ObservationFragment";
			setContentView(R.layout.post_observation_activity);
			
			appContext = this;
			
			// setStatusBarColor exists only from API 21, so older devices keep their default
			// status bar.
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
			}
			
			// pageType keeps its "" default when the intent has no extras, and that default leads
			// to the onBackPressed paths.
			if (this.getIntent().getExtras() != null) {
				this.pageType = this.getIntent().getStringExtra("type");
			}
			
			segmentsFile = new File(this.getFilesDir(), "segments.ser");
			
			// The observation must already be stored in FrontEngine before this screen starts;
			// reviewedFor and all bindings below read from it.
			observationData = FrontEngine.getInstance().getObservation();
	
			this.getSupportActionBar().setDisplayShowTitleEnabled(false);
			this.getSupportActionBar().setDisplayShowHomeEnabled(false);
			this.getSupportActionBar().setDisplayShowCustomEnabled(true);

			this.getSupportActionBar().setElevation(0);
			LayoutInflater actionbarInflater = getLayoutInflater();
			// The custom action bar view replaces the title. Its parent Toolbar gets zero content
			// insets so the custom view spans the full width.
			View v = actionbarInflater.inflate(R.layout.actionbar, null);
			this.getSupportActionBar().setCustomView(v);
			((Toolbar) v.getParent()).setContentInsetsAbsolute(0, 0);
	
			reviewedFor = observationData.getType();
			
			toolbar = (RelativeLayout) findViewById(R.id.toolbar);
			titleText = (TextView) findViewById(R.id.actionbar_title);
			userImage = (ImageView) findViewById(R.id.actionbar_user_image);
			actionIcon = (ImageView) findViewById(R.id.actionbar_icon);
			closeButton = (ImageButton) findViewById(R.id.actionbar_cross);
			
			userImage.setVisibility(View.GONE);
			
			titleText.setTypeface(lightFont);
			titleText.setTextColor(FrontEngine.getInstance().getSession()
					.getTextInverseColor());
			toolbar.setBackgroundResource(R.mipmap.header);
			
			// The brand icon uses the same lookup order as the header image (external media first,
			// then internal files), with the default company icon as the fallback.
			String actionBarLogo = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
			File externalImagePath = new File(FrontEngine.mediaDirectory, actionBarLogo);
			File internalImagePath = new File(this.getFilesDir(), actionBarLogo);
			if (externalImagePath.exists()) {
				Picasso.with(ObservationPostActivity.this)
				.load(externalImagePath)
				.placeholder(R.mipmap.nav_company_icon)
				.error(R.mipmap.nav_company_icon)
				.into(actionIcon);
			} else if (internalImagePath.exists()) {
				Picasso.with(ObservationPostActivity.this)
				.load(internalImagePath)
				.placeholder(R.mipmap.nav_company_icon)
				.error(R.mipmap.nav_company_icon)
				.into(actionIcon);
			} else {
				actionIcon.setImageResource(R.mipmap.nav_company_icon);
			}
			
			userImage.setOnClickListener(new OnClickListener() {
	
                @Override
                public void onClick(View v) {
                    
                }
			    
			});
			
			// Closes the screen the same way the back key does, but with top and bottom slide
			// animations, and without setting feedsFragmentName.
			closeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (pageType.equals("main")) {
						Intent currentIntent = new Intent(ObservationPostActivity.this,MainActivity.class);
						currentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(currentIntent);
					} else {					
						onBackPressed();
					}
					overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);		
				}
				
			});
			
			mainBackground = (RelativeLayout) findViewById(R.id.main_bg);
			
			observationTitle = (TextView) findViewById(R.id.observation_post_title);
			observationDesc = (TextView) findViewById(R.id.observation_post_desc);
			positiveCount = (TextView) findViewById(R.id.observation_post_pos_reviews);
			negativeCount = (TextView) findViewById(R.id.observation_post_neg_reviews);
			observationImage = (ImageView) findViewById(R.id.observation_post_image);
			
			postBar1 = findViewById(R.id.observation_post_bar);
			postBar2 = findViewById(R.id.observation_post_bar2);
			postBar3 = findViewById(R.id.observation_post_bar3);
			postBar4 = findViewById(R.id.observation_post_bar4);
			postBar5 = findViewById(R.id.observation_post_bar5);
			postBar6 = findViewById(R.id.observation_post_bar7);
	
			selectedTarget = (TextView) findViewById(R.id.observation_post_value);
			reviewEdit = (EditText) findViewById(R.id.observation_post_review);
			headerHeading = (TextView) findViewById(R.id.observation_post_header_heading);
			positiveCheck = (TextView) findViewById(R.id.observation_post_pos_reviews_check);
			negativeCheck = (TextView) findViewById(R.id.observation_post_neg_reviews_check);
			headerReview = (TextView) findViewById(R.id.observation_post_header_review);
			
			positiveTypeLayout = (RelativeLayout) findViewById(R.id.observation_post_pos_type_rl);
			negativeTypeLayout = (RelativeLayout) findViewById(R.id.observation_post_neg_type_rl);
			
			positiveTick = (ImageView) findViewById(R.id.observation_post_pos_reviews_tick_check);
			negativeTick = (ImageView) findViewById(R.id.observation_post_neg_reviews_tick_check);
			
			pickerCancel = (TextView) findViewById(R.id.picker_cancel);
			
			pickerLayout = (RelativeLayout) findViewById(R.id.picker_rl);
			pickerList = (ListView) findViewById(R.id.picker_listview);
			
			positiveTick.setColorFilter(Color.parseColor("#106ABA"), PorterDuff.Mode.SRC_ATOP);	
			negativeTick.setColorFilter(Color.parseColor("#106ABA"), PorterDuff.Mode.SRC_ATOP);	
			
			// The initial tick state matches isPositive being true; the two type rows keep the
			// ticks in step with it afterwards.
			positiveTick.setVisibility(View.VISIBLE);
			negativeTick.setVisibility(View.GONE);
			
			observationTitle.setTypeface(boldFont);
			observationDesc.setTypeface(lightFont);
			positiveCount.setTypeface(lightFont);
			negativeCount.setTypeface(lightFont);
			positiveCheck.setTypeface(lightFont);
			negativeCheck.setTypeface(lightFont);
			reviewEdit.setTypeface(lightFont);
			pickerCancel.setTypeface(lightFont);
			selectedTarget.setTypeface(lightFont);
			headerHeading.setTypeface(boldFont);
			headerReview.setTypeface(boldFont);
			
			pickerCancel.setTextColor(FrontEngine.getInstance()
					.getSession().getSecondaryColor());
			observationTitle.setTextColor(FrontEngine.getInstance()
					.getSession().getMainTextColor());
			observationDesc.setTextColor(FrontEngine.getInstance()
					.getSession().getSecondaryTextColor());	
			positiveCount.setTextColor(FrontEngine.getInstance()
					.getSession().getMainTextColor());
			negativeCount.setTextColor(FrontEngine.getInstance()
					.getSession().getMainTextColor());	
			postBar1.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			postBar2.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			postBar3.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			postBar4.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			postBar5.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			postBar6.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			
			mainBackground.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getMainBackgroundColor());
			headerReview.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getAlternateBackgroundColor());
			headerReview.setTextColor(FrontEngine.getInstance()
					.getSession().getSecondaryTextColor());
			reviewEdit.setHintTextColor(FrontEngine.getInstance()
					.getSession().getSecondaryTextColor());
			reviewEdit.setTextColor(FrontEngine.getInstance()
	                .getSession().getMainTextColor());
			headerHeading.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getAlternateBackgroundColor());
			headerHeading.setTextColor(FrontEngine.getInstance()
					.getSession().getSecondaryTextColor());
			selectedTarget.setTextColor(FrontEngine.getInstance()
					.getSession().getSecondaryTextColor());
	
			// Client observations pick among the team's projects, and Employee observations pick
			// among the cached segments. The prompt text set here is what the submit and cancel
			// handlers test to see that nothing has been chosen yet.
			if (reviewedFor.equals("Client")) {
				selectedTarget.setText("Select project");
				headerHeading.setText("SELECT PROJECT");
				selectedName = observationData.getReviewed().getToTeam().getName();
			} else if (reviewedFor.equals("Employee")) {
				selectedTarget.setText("Select segment");
				headerHeading.setText("SELECT SEGMENT");
				selectedName = observationData.getReviewed().getToEmployee().getFirstName();
				
				// The segments file holds a JSON string written through ObjectFiles. It is cast to
				// String and parsed by Gson into a ReminderList; any failure is printed and leaves
				// segmentList null.
				if (segmentsFile.exists()) {
					try {
					    Object mediaObject = ObjectFiles.readObjectFromFile(segmentsFile);
					    Gson mapper = new Gson();
					    String segmentsData = (String) mediaObject;
					    segmentList = mapper.fromJson(segmentsData, ReminderList.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			titleText.setText("Create Observation");
			
			// Giving focus to the review box hides the picker list.
			reviewEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        pickerLayout.setVisibility(View.GONE);
                    }
                }
			    
			});
			
			// Submission runs on an Enter key-down or the IME Done action. The listener always
			// returns false, so the editor's default action handling still runs afterwards.
			reviewEdit.setOnEditorActionListener(new OnEditorActionListener() {
	
	            @Override
	            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	                // The event is null when the call comes from an IME action, so it is
	                // null-checked before its key code is read.
	                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN) || (actionId == EditorInfo.IME_ACTION_DONE)) {
	                	
	                	InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		                in.hideSoftInputFromWindow(reviewEdit.getWindowToken(), 0);
	                	
		                String targetType = selectedTarget.getText().toString();
		                String reviewData = reviewEdit.getText().toString();
		                
	                	// Checks run in order: a target must be chosen, then the review text must
	                	// be non-empty, and only then is connectivity checked. For example, typed
	                	// text with the label still reading "Select segment" gives the segment
	                	// alert.
	                	if (targetType.equals("Select project") || targetType.equals("Select segment")) {
                    		if (reviewedFor.equals("Client")) {
                    			FrontEngine.getInstance().showAlertDialog(ObservationPostActivity.this, "Alert", "Please select the project name for your observation.");
	                        	int projectId = observationData.getReviewed().getToTeam().getId();
                    		} else {
                    			FrontEngine.getInstance().showAlertDialog(ObservationPostActivity.this, "Alert", "Please select the segment for your observation");
	                        	int segmentId = observationData.getReviewed().getToEmployee().getId();
                    		}
                    	} else if (reviewData.equals("")) {
                    		FrontEngine.getInstance().showAlertDialog(ObservationPostActivity.this, "Alert", "Please type your review for your observation");
                    	} else {
                    		// The request is built and sent only when utils reports a network
                    		// connection.
                    		if (utils.isNetworkConnected(ObservationPostActivity.this)) {
	                        	String reviewType = "";
	                        	if (isPositive) 
	                        		reviewType = "Positive";
	                        	else
	                        		reviewType = "Negative";
	                        	
	                        	// For an employee with id 42 and segment 7, a positive review
	                        	// "Great work" becomes {"review":"Great
	                        	// work","reviewed_for":"Employee","review_type":"Positive","reviewed_on":42,"observation_segment_id":7};
	                        	// a client review sends project_id instead.
	                        	JSONObject params = new JSONObject();
	                            try {
	                                params.put("review", reviewData);
	                                params.put("reviewed_for", reviewedFor);
	                                params.put("review_type", reviewType);
	                                if (reviewedFor.equals("Client")) {
	                                	params.put("reviewed_on", observationData.getReviewed().getToTeam().getId());
	                                	params.put("project_id", selectedId);
	                                } else {
	                                	params.put("reviewed_on", observationData.getReviewed().getToEmployee().getId());
	                                	params.put("observation_segment_id", selectedId);
	                                }
	                                
	                                // The endpoint path and the JSON body travel as a two-element
	                                // array that submitReview reads as arg[0] and arg[1].
	                                new SubmitReviewTask().execute(new String[]{"observations/create", params.toString()});
	                            
	                            } catch (JSONException e) {
	                                e.printStackTrace();
	                            }
                        	}
                    	}
	                }
	                return false;
	            }
	        });
			
			// If nothing has been chosen yet, cancel selects the first project or segment: it sets
			// selectedId and the label and marks row 0 in the adapter. In every case it then hides
			// the picker.
			pickerCancel.setOnClickListener(new OnClickListener() {

	            @Override
	            public void onClick(View v) {
	            	
	            	String targetType = selectedTarget.getText().toString();
	            	
	            	if (targetType.equals("Select project") || targetType.equals("Select segment")) {
	            		if (reviewedFor.equals("Client")) {
	                        if (observationData.getReviewed().getToTeam().getProjects().size() > 0) {
	                        	selectedId = observationData.getReviewed().getToTeam().getProjects().get(0).getId();
	                        	selectedTarget.setText(observationData.getReviewed().getToTeam().getProjects().get(0).getName());
	                        	clientAdapter.updateItems(observationData.getReviewed().getToTeam().getProjects(), 0);
	                        }
	            		} else {
	            			if (segmentList != null) {
			                    if (segmentList.getItems().size() > 0) {
		                        	selectedId = segmentList.getItems().get(0).getId();
		                        	selectedTarget.setText(segmentList.getItems().get(0).getTitle());
		                        	segmentAdapter.updateItems(segmentList.getItems(), 0);
		                        }	                    
	                        }
	            		}
	            	}
	            	
	            	pickerLayout.setVisibility(View.GONE);
	            }
	            
	        });
			
			// The two type rows behave as a radio pair: tapping the unselected row flips
			// isPositive and swaps the ticks, and tapping the selected row changes nothing.
			positiveTypeLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                	if (!isPositive) {
	                	isPositive = true;
	                	positiveTick.setVisibility(View.VISIBLE);
	                	negativeTick.setVisibility(View.GONE);
                	}
                }
	            
	        });
			
			negativeTypeLayout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                	if (isPositive) {
	                	isPositive = false;
	                	positiveTick.setVisibility(View.GONE);
	                	negativeTick.setVisibility(View.VISIBLE);
                	}
                }
	            
	        });
			
			// Each tap shows the picker and, when the list is non-empty, builds a fresh adapter
			// over the current projects or segments. The item listener is replaced on every open.
			selectedTarget.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					pickerLayout.setVisibility(View.VISIBLE);
					
					if (reviewedFor.equals("Client")) {
						if (observationData.getReviewed().getToTeam().getProjects().size() > 0) {
							clientAdapter = new ProfilePickerAdapter(ObservationPostActivity.this, observationData.getReviewed().getToTeam().getProjects(), 0);
							clientAdapter.notifyDataSetChanged();
							pickerList.setAdapter(clientAdapter);
						}
					} else {
						if (segmentList != null) {
		                    if (segmentList.getItems().size() > 0) {
								segmentAdapter = new BankPickerAdapter(ObservationPostActivity.this, segmentList.getItems(), 0);
								segmentAdapter.notifyDataSetChanged();
								pickerList.setAdapter(segmentAdapter);
		                    }
						}
					}

					
	                // The tapped position indexes the same list that backs the adapter, so the id
	                // and label come from that row. The picker stays open until cancel is tapped
	                // or the review box takes focus.
	                pickerList.setOnItemClickListener(new OnItemClickListener() {
	
	                    @Override
	                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	                    	if (reviewedFor.equals("Client")) {
			                    if (observationData.getReviewed().getToTeam().getProjects().size() > 0) {
			                    	selectedId = observationData.getReviewed().getToTeam().getProjects().get(position).getId();
			                    	selectedTarget.setText(observationData.getReviewed().getToTeam().getProjects().get(position).getName());
			                    	clientAdapter.updateItems(observationData.getReviewed().getToTeam().getProjects(), position);
			                    }
	                    	} else {
	                    		if (segmentList != null) {
				                    if (segmentList.getItems().size() > 0) {
			                        	selectedId = segmentList.getItems().get(position).getId();
			                        	selectedTarget.setText(segmentList.getItems().get(position).getTitle());
			                        	segmentAdapter.updateItems(segmentList.getItems(), position);
			                        }	                    
		                        }
	                    	}
	                    }
	                    
	                });
				}
				
			});
			
			// Binding happens only after every header view has been found, because bindObservation
			// writes into those fields. The soft keyboard is then hidden.
			bindObservation(observationData);
			InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            in.hideSoftInputFromWindow(reviewEdit.getWindowToken(), 0);
		}
	}
	
	/**
	 * The task has no type parameters: doInBackground runs submitReview off the main thread, and
	 * onPostExecute passes its outcome string to onSubmitResult on the UI thread. The fields below
	 * carry the parsed response between those two steps.
	 */
	private class SubmitReviewTask extends AsyncTask {
		String status = "";
		/**
		 * The outcome stays "" if a JSONException interrupts parsing. onSubmitResult treats ""
		 * like any unknown result and shows the network alert.
		 */
		String outcome = "";
		String code = "";
		String dataText = "";
		String extraText = "";
		HashMap<String, String> resultMap;
		JSONObject responseBody, responseObject, dataObject;
		EmployeeReview observation;
		JSONArray messages;
		File reviewFile, listFile;
		ReviewStats observationListData;
		
		protected String submitReview(String... arg) {
			// The headers are flat name/value pairs: Content-Type set to application/json, and
			// Authorization set to the token held by FrontEngine.
			String[] headers = {"Content-Type","application/json","Authorization",FrontEngine.authorization};
			// The returned map is read under the keys "status", "code" and "data".
			resultMap = FrontEngine.getInstance().postRequest(arg[0], arg[1], headers, ObservationPostActivity.this);
			status = resultMap.get("status");
			code = resultMap.get("code");
			dataText = resultMap.get("data");
			
			try {
				// There are three paths. "success" whose body has no "error" is processed fully;
				// "success" with an "error" object and any status other than "errorConnection"
				// both end as "error" with the server's messages; "errorConnection" is passed
				// through unchanged.
				if (status.equals("success")) {
					responseBody = new JSONObject(dataText);
					if (!responseBody.has("error")) {
						responseObject = responseBody.getJSONObject("response");
						messages = responseObject.getJSONArray("messages");
						dataObject = responseObject.getJSONObject("data");
						
						// The observation built from the response data becomes the shared
						// observation, so later screens read the updated counts.
						observation = new EmployeeReview(dataObject);
						
						
						FrontEngine.getInstance().setObservation(observation);
						
						// The review cache is keyed by the reviewed id, for example employee 42
						// gives "observationReviews_42.ser", and it holds the observation as Gson
						// JSON.
						if (reviewedFor.equals("Client")) {
					    	reviewFile = new File(ObservationPostActivity.this.getFilesDir(), "observationReviews_" + observation.getReviewed().getToTeam().getId() + ".ser");
				    	} else {
				    		reviewFile = new File(ObservationPostActivity.this.getFilesDir(), "observationReviews_" + observation.getReviewed().getToEmployee().getId() + ".ser");
				    	}
						
						try {
						    Gson mapper = new Gson();
						    String reviewData = mapper.toJson(observation);
						    
						    ObjectFiles.writeStringToFile(reviewData, reviewFile);
						} catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						// The list cache is chosen by reviewedFor: observations_employee.ser for
						// employees, observations_client.ser for clients.
						if (reviewedFor.equals("Employee")) {
							listFile = new File(ObservationPostActivity.this.getFilesDir(), "observations_employee.ser");
						} else if (reviewedFor.equals("Client")) {
							listFile = new File(ObservationPostActivity.this.getFilesDir(), "observations_client.ser");
						}
						
						// An existing list is read, its file is deleted, and a list that failed to
						// parse is replaced with an empty ReviewStats. The file is rewritten below
						// in both branches.
						if (listFile.exists()) {
							try {
							    Object mediaObject = ObjectFiles.readObjectFromFile(listFile);
							    Gson mapper = new Gson();
							    String listData = (String) mediaObject;
							    observationListData = mapper.fromJson(listData, ReviewStats.class);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							listFile.delete();
							if (observationListData == null) {
								observationListData = new ReviewStats(new JSONArray());
							}
							
							// an existing entry for the same person or client moves to the top
							boolean isNew = true;
							// Example: a stored list [A (id 5), B (id 42)] and a new observation
							// for id 42 removes index 1 and inserts at 0, giving [new, A]. isNew
							// is reset for each Employee or Client entry, and a match breaks out
							// with it false.
							for (int i = 0; i < observationListData.getItems().size(); i++) {
								EmployeeReview storedObservation = observationListData.getItems().get(i);
								if (storedObservation.getType().equals("Employee")) {
									isNew = true;
									if (storedObservation.getReviewed().getToEmployee().getId() == observation.getReviewed().getToEmployee().getId()) {
										isNew = false;
										observationListData.getItems().remove(i);
										observationListData.getItems().add(0, observation);
										break;
									}
								} else if (storedObservation.getType().equals("Client")) {
									isNew = true;
									if (storedObservation.getReviewed().getToTeam().getId() == observation.getReviewed().getToTeam().getId()) {
										isNew = false;
										observationListData.getItems().remove(i);
										observationListData.getItems().add(0, observation);
										break;
									}
								}							
							}
							
							// When no stored entry matched, including when the list was empty, the
							// new observation is put first, so the list stays newest first.
							if (isNew) {
								observationListData.getItems().add(0, observation);
							}
						} else {
							// With no list file yet, the new list holds only this observation.
							observationListData = new ReviewStats(new JSONArray());
							observationListData.getItems().add(observation);
						}
						
						try {
						    Gson mapper = new Gson();
						    String listData = mapper.toJson(observationListData);
						    
						    ObjectFiles.writeStringToFile(listData, listFile);
						} catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						// A picture is downloaded only when its file is not already in the
						// external media directory. The file name is the last "/" segment of the
						// URL, so ".../photos/u42.jpg" is checked as "u42.jpg".
						if (reviewedFor.equals("Employee")) {
							if (observation.getReviewed().getToEmployee() != null) {
								String imagePath = observation.getReviewed().getToEmployee().getPictureUrl();
								if (!imagePath.equals("")) {
									String[] imageParts = imagePath.split("/");
									File externalImagePath = new File(FrontEngine.mediaDirectory, imageParts[imageParts.length - 1].toString());
									if (!externalImagePath.exists())
										FrontEngine.getInstance().downloadFile(imagePath);
								}
							}
						} else if (reviewedFor.equals("Client")) {
							if (observation.getReviewed().getToTeam() != null) {
								String imagePath = observation.getReviewed().getToTeam().getImageUrl();
								if (!imagePath.equals("")) {
									String[] imageParts = imagePath.split("/");
									File externalImagePath = new File(FrontEngine.mediaDirectory, imageParts[imageParts.length - 1].toString());
									if (!externalImagePath.exists())
										FrontEngine.getInstance().downloadFile(imagePath);
								}
							}
						}
						// "success" is set only after the caches have been rewritten and the
						// downloads queued.
						outcome = "success";
					} else {
						responseObject = responseBody.getJSONObject("error");
						messages = responseObject.getJSONArray("messages");
						outcome = "error";
					}
				} else if (status.equals("errorConnection")) {
					outcome = "errorConnection";
				} else {
					responseBody = new JSONObject(dataText);
					responseObject = responseBody.getJSONObject("error");
					messages = responseObject.getJSONArray("messages");
					outcome = "error";
				}
			} catch (JSONException e) {
	            e.printStackTrace();
	        }
			
			return outcome;
		}

		/**
		 * On success it navigates away with CLEAR_TOP. The progress indicator is dismissed only in
		 * the failure branch, which shows an alert that depends on the outcome.
		 */
		protected void onSubmitResult(String result) {
			if (result.equals("success")) {
				Intent currentIntent;
				if (pageType.equals("main")) {
					// Before returning to MainActivity, notificationsEnabled is set true for an
					// Employee observation and false for any other type.
					if (observation.getType().equals("Employee"))
						FrontEngine.notificationsEnabled = true;
					else
						FrontEngine.notificationsEnabled = false;
					
					FrontEngine.feedsFragmentName = "ObservationFragment";
					currentIntent = new Intent(ObservationPostActivity.this, MainActivity.class);
				} else {					
					// Otherwise it opens the detail screen with the reviewed id, a title (the
					// employee's first name or the team name), the observation type, and an empty
					// "type" extra.
					currentIntent = new Intent(ObservationPostActivity.this, ObservationDetailActivity.class);
					if (observation.getType().equals("Employee")) {
						currentIntent.putExtra("observationId", observation.getReviewed().getToEmployee().getId());
						currentIntent.putExtra("observationTitle", observation.getReviewed().getToEmployee().getFirstName());
					} else {
						currentIntent.putExtra("observationId", observation.getReviewed().getToTeam().getId());
						currentIntent.putExtra("observationTitle", observation.getReviewed().getToTeam().getName());
					}
					currentIntent.putExtra("observationType", observation.getType());
					currentIntent.putExtra("type", "");
				}
				currentIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(currentIntent);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			} else {
				utils.showProgress("dismiss",ObservationPostActivity.this);
				if (result.equals("errorConnection")) {
					FrontEngine.getInstance().showAlertDialog(ObservationPostActivity.this,
							"Alert",
							ObservationPostActivity.this.getResources().getString(R.string.alert_network_conn));
				} else if (result.equals("error")) {
					// Shows the first server message. An empty messages array makes get(0) throw a
					// JSONException, which is caught and printed, so no alert appears.
					try {
						FrontEngine.getInstance().showAlertDialog(ObservationPostActivity.this,
								"Alert",
								messages.get(0).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					FrontEngine.getInstance().showAlertDialog(ObservationPostActivity.this,
							"Alert",
							ObservationPostActivity.this.getResources().getString(R.string.alert_network_conn));
				}
			}
			
			super.onPostExecute(result);
		}
		
		/**
		 * The cast holds because execute was given a String[], which the Object varargs parameter
		 * receives as the array itself.
		 */
		@Override
		protected Object doInBackground(Object[] args) {
			return submitReview((String[]) args);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			onSubmitResult((String) result);
		}
		
		/**
		 * Shows the progress indicator on the UI thread before the request starts.
		 */
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        utils.showProgress("show",ObservationPostActivity.this);
	    }
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Each time the screen comes to the front, a screen view named "Create Observation" is sent
     * through the app's default analytics tracker.
     */
    @Override
	protected void onResume() 
	{
		super.onResume();
		Tracker t = FrontEngine.getInstance().getDefaultTracker();
		t.setScreenName("Create Observation");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}
    
}
