/*
 * Activity that, while resumed, listens for the app's DISPLAY_MESSAGE broadcast and turns each
 * nonzero message into a plain alert, an action dialog or nothing. The choice depends on the class
 * name of the screen on top and on the message type. An action dialog's button either returns to
 * MainActivity after setting shared FrontEngine flags, or starts a background fetch that opens an
 * issue or knowledge-base detail screen. After any pause, onResume asks the server which modules
 * changed since the stored TIME_STAMP, then starts reload tasks for the team hierarchy, company
 * and badges. Those tasks cache JSON in .ser files under getFilesDir() and request images that are
 * missing from FrontEngine.mediaDirectory. Both dialog builders share one dialog field, so at most
 * one message dialog is on screen at a time.
 */
package com.app.inboxhr;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.app.inboxhr.model.AuditEntry;
import com.app.inboxhr.model.Badge;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.DocumentList;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.Helpdesk;
import com.app.inboxhr.model.ItemList;
import com.app.inboxhr.model.NoticeList;
import com.app.inboxhr.model.Organization;
import com.app.inboxhr.model.Request;
import com.app.inboxhr.model.Roster;
import com.app.inboxhr.model.Section;
import com.app.inboxhr.model.SectionBlock;
import com.app.inboxhr.model.ShiftList;
import com.app.inboxhr.model.Ticket;
import app.serial.ObjectFiles;
import com.app.inboxhr.reflect.TypeToken;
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
 * Implements AnimationListener so that onCreate can register this activity as the listener of
 * rotateAnimation; the three callbacks at the end of the class do nothing.
 */
public class NotificationActivity extends ActionBarActivity implements AnimationListener {

	/**
	 * Set to this activity in onCreate; the background tasks pass it to FrontEngine.getText as the
	 * context for their requests.
	 */
	Context		appContext;
	/**
	 * Static, so every instance of this activity shares one AppUtils, and each onCreate replaces
	 * it. The receiver uses it to find the top fragment's name, and the tasks use it for progress
	 * views and file names.
	 */
	static		AppUtils utils;
	/**
	 * Opened on the "OAUTH_PREF" file in onCreate; onResume reads TIME_STAMP from it.
	 */
	SharedPreferences 			prefs;
	/**
	 * Created once in onCreate and reused by LogFetchTask on a background thread to commit the
	 * next TIME_STAMP.
	 */
	SharedPreferences.Editor 	prefsEditor;
	/**
	 * Helper that writes the JSON strings of the .ser cache files and reads them back; each load
	 * task writes through it and then reads the same file again.
	 */
	ObjectFiles fileStore;
	/**
	 * Fonts are loaded from assets in onCreate; the dialog builders load their own local copies
	 * instead of using these fields.
	 */
	Typeface	boldFont;
	Typeface	lightFont;
	Typeface	mediumFont;
	/**
	 * Default display read in onCreate; screenWidth and screenHeight below are its size in pixels
	 * at that moment.
	 */
	Display		display;
	int screenWidth, 	screenHeight;
	/**
	 * Display density cut to an int, so a density of 2.75 becomes 2 and 1.5 becomes 1.
	 */
	int density;
	/**
	 * Window decor view, used in onCreate to set the system UI layout flags on API 21 and above.
	 */
	View 	decorView;
	
	/**
	 * Loaded from R.anim.rotate in onCreate with this activity as its listener.
	 */
	Animation	rotateAnimation;
	
	/**
	 * The one dialog that both showAlertDialog and showNotificationDialog build into. It is null
	 * until the first message arrives. After that it keeps pointing at the last dialog built, even
	 * once dismissed, which is what lets the builders test isShowing() to decide whether a new
	 * message may replace it.
	 */
	Dialog		dialog = null;
	
	/**
	 * Returns to MainActivity. Callers in showNotificationDialog set
	 * FrontEngine.feedsFragmentName, and usually a pending flag, before calling this.
	 */
	public void openMainActivity() {
		
		Intent i = new Intent(this, MainActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP: if MainActivity is already in the task, the activities above it
		// are finished and it comes to the front instead of a second copy being stacked.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		// Slides the new screen in from the right and this one out to the left.
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		
	}
	
	// Shows an incoming push message as a dialog, depending on the screen currently on top
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver()
    {    
        // Runs on the main thread for each broadcast that matches the filter registered in
        // onResume, so it only fires while this activity is between onResume and onPause.
        @Override
        public void onReceive(Context context, Intent intent)
        {
			if(intent != null) {
            	
            	// Message type. A missing key gives 0, and type 0 falls through the check below
            	// without any dialog.
            	int notificationType = intent.getExtras().getInt("message_int", 0);
    			// Set for every broadcast, even when no dialog ends up shown and even while a
    			// dialog is already visible. A notification dialog keeps the id that was current
    			// when it was built and its button puts that id back, so it loads that item. A
    			// missing key gives "0".
    			FrontEngine.lastRequestId = String.valueOf(intent.getExtras().getInt("message_view_int", 0));
            	
    			// The name of the top fragment is needed to decide how intrusive the message may
    			// be on the current screen.
    			if(getSupportFragmentManager() != null) {
    				
    				// Every test below uses contains(), a substring match, so the first branch
    				// whose text appears anywhere in the name wins and the order of the branches
    				// matters.
    				String className = utils.getCurrentFragmentName(context, getSupportFragmentManager());
    				
    				if(notificationType != 0) {
    					
    					// Message text shown as is in whichever dialog is chosen.
    					String message = intent.getExtras().getString("message");
    					
    					Log.d("", "className"+ className);
    					
    					// Screens in this list get a plain OK alert for every nonzero type.
    					// Because this test runs before the per-screen branches, a name that
    					// matches both this list and a later branch is handled here.
    					if(className.contains("CameraPreviewActivity")
            			|| className.contains("ConfirmationActivity")
            			|| className.contains("ObservationPostActivity")
            			|| className.contains("SelectShareIdeaActivity")
            			|| className.contains("PostIdeaActivity")
            			|| className.contains("KnowledgeBasePreviewActivity")
            			|| className.contains("SelectAwardActivity")
    					|| className.contains("SelectRequestActivity")
    					|| className.contains("SelectPhotoActivity")
    					|| className.contains("SelectTeamMemberActivity")
    					|| className.contains("SelectTeamMembersActivity2")
    					|| className.contains("StartDiscussionActivity")
    					|| className.contains("PostPhotoActivity")
    					|| className.contains("PostAnnoucementActivity")
    					|| className.contains("PostAwardActivity")
    					|| className.contains("StartRequestActivity")
    					|| className.contains("StickyProfileActivity")
    					|| className.contains("DiscussionsMembersActivity")
    					|| className.contains("TeamMemberDetailActivity")
    					|| className.contains("PostKnowledgeBaseActivity")
    					|| className.contains("PostIssueActivity")) {
    						
    						// An empty title makes showAlertDialog hide the title view, so only
    						// the message and OK show.
    						showAlertDialog(context, "", message);
    						
    					}
    					else {
    						
	    					// On the activity feed, REQUEST_CODE_1104 gets a plain alert and
	    					// REQUEST_CODE_1201 shows nothing. The review types get a Review
	    					// button, REQUEST_CODE_1108 gets View, and any other nonzero type gets
	    					// Take part.
	    					if(className.contains("ActivityFeedsFragment")) {
	            				
	            				if(notificationType == AppConstants.REQUEST_CODE_1104) {
	            					
	            					showAlertDialog(context, "", message);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1201) {
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1001) {
	            					
	            					// The button label only changes the text; what the button does
	            					// is chosen from notificationType inside
	            					// showNotificationDialog.
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1002) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1110) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1109) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1301) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1302) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1108) {
	            					
	            					// Tapping View for REQUEST_CODE_1108 fetches the
	            					// knowledge-base item for the current lastRequestId and opens
	            					// its preview screen.
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				else {
	            					
	            					// Fallback for every other nonzero type. For example,
	            					// REQUEST_CODE_1101 ends here with a Take part button; tapping
	            					// it sets hasPendingRequests and returns to MainActivity with
	            					// feedsFragmentName "DiscussionsFragment". A type that matches
	            					// none of the routing constants gets a button that only
	            					// dismisses the dialog.
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				
	            			}
	            			else if(className.contains("ObservationFragment")) {
	            				
	            				// On the observation screen, REQUEST_CODE_1110 and
	            				// REQUEST_CODE_1109 show nothing, and REQUEST_CODE_1201 gets a
	            				// View button. The other types follow the same pattern as the feed
	            				// branch.
	            				if(notificationType == AppConstants.REQUEST_CODE_1104) {
	            					
	            					showAlertDialog(context, "", message);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1001) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1002) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1110) {
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1109) {
	            					
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1301) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1201) {
	            					
	            					// Tapping View for REQUEST_CODE_1201 sets feedsFragmentName to
	            					// "ActivityFeedsFragment" and returns to MainActivity without
	            					// setting any pending flag.
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1302) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1108) {
	            					
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				else {
	            					
	            					// Any nonzero type not listed above, including
	            					// REQUEST_CODE_1105 to 1107, gets Take part here. Tapping it
	            					// starts the issue fetch for the stored id.
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				
	            			}
	            			else if(className.contains("HelpdeskFragment")) {
	            				
	            				// On the helpdesk screen, REQUEST_CODE_1105, 1106, 1107, 1110 and
	            				// 1109 show nothing. REQUEST_CODE_1104 gets a plain alert, and the
	            				// rest get action dialogs.
	            				if(notificationType == AppConstants.REQUEST_CODE_1104) {
	            					
	            					showAlertDialog(context, "", message);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1106) {
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1107) {
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1105) {
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1001) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1002) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1110) {
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1109) {
	            					
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1301) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1302) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1108) {
	            					
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				else {
	            					
	            					// Fallback Take part dialog for the helpdesk screen;
	            					// REQUEST_CODE_1201 also lands here, and its button still
	            					// routes to the activity feed.
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				
	            			}
	            			else if(className.contains("IdeasFragment")) {
	            				
	            				// On the ideas screen, REQUEST_CODE_1301 and 1302 show nothing,
	            				// while REQUEST_CODE_1110 and 1109 get Review buttons that route
	            				// to ObservationFragment.
	            				if(notificationType == AppConstants.REQUEST_CODE_1104) {
	            					
	            					showAlertDialog(context, "", message);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1001) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1002) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1110) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1109) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1302) {
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1301) {
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1201) {
	            					
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1108) {
	            					
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				else {
	            					
	            					// Fallback for the ideas screen; issue types REQUEST_CODE_1105
	            					// to 1107 reach this Take part dialog and its issue fetch.
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				
	            			}
	            			else if(className.contains("IssuesActivity")) {
	            				
	            				// On the issues list, the three issue types REQUEST_CODE_1106,
	            				// 1107 and 1105 show nothing.
	            				if(notificationType == AppConstants.REQUEST_CODE_1106) {
	            					
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1107) {
	            					
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1105) {
	            					
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1104) {
	            					
	            					
	            					// REQUEST_CODE_1104 gets a plain alert here, as on the other
	            					// list screens.
	            					showAlertDialog(context, "", message);
	            					
	            				}
	        					else if(notificationType == AppConstants.REQUEST_CODE_1001) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1002) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1110) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1109) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1301) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1302) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1201) {
	            					
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1108) {
	            					
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				else {
	            					
	            					// Fallback Take part dialog for the issues list, reached for
	            					// example by REQUEST_CODE_1101 to 1103.
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				
	            			}
		            		else if(className.contains("KnowledgeBaseFragment")) {
		            			
		            			// On the knowledge-base screen, REQUEST_CODE_1108 is matched first
		            			// and shows nothing; the other types follow the list-screen
		            			// pattern.
		            			if(notificationType == AppConstants.REQUEST_CODE_1108) {
	            					
	            					
	            				}
		            			else if(notificationType == AppConstants.REQUEST_CODE_1104) {
	            					
	            					
	            					// Plain alert for REQUEST_CODE_1104 on the knowledge-base
	            					// screen.
	            					showAlertDialog(context, "", message);
	            					
	            				}
		            			else if(notificationType == AppConstants.REQUEST_CODE_1001) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1002) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1110) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1109) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1301) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1302) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1201) {
	            					
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1108) {
	            					
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				else {
	            					
	            					// Fallback Take part dialog for the knowledge-base screen.
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
		            			
		            		}
	            			else if(className.contains("DiscussionsFragment")) {
		            			
		            			// On the discussions screen, REQUEST_CODE_1104 and the discussion
		            			// types 1101 to 1103 show nothing, while REQUEST_CODE_1108 gets a
		            			// plain alert instead of a View button.
		            			if(notificationType == AppConstants.REQUEST_CODE_1104) {
	            					
	            				}
		            			else if(notificationType == AppConstants.REQUEST_CODE_1101) {
	            					
	            				}
		            			else if(notificationType == AppConstants.REQUEST_CODE_1102) {
	            					
	            				}
		            			else if(notificationType == AppConstants.REQUEST_CODE_1103) {
	            					
	            				}
		            			else if(notificationType == AppConstants.REQUEST_CODE_1108) {
	            					
	            					showAlertDialog(context, "", message);
	            					
	            				}
		            			else if(notificationType == AppConstants.REQUEST_CODE_1001) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1002) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1110) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1109) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1106) {
	            					
	            					// The issue types get Take part here. Tapping it sets
	            					// hasPendingDiscussions and starts the issue fetch for the id
	            					// captured when the dialog was built.
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1107) {
	            					
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1105) {
	            					
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1301) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1302) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else {
	            					
	            					// Unlike the other screens, the fallback here uses View. For
	            					// example, REQUEST_CODE_1201 ends here and its button returns
	            					// to the activity feed.
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				
		            		}
	            			else if(className.contains("DiscussionDetailActivity")) {
	            				
	            				// Inside a single discussion, REQUEST_CODE_1104 and 1103 show
	            				// nothing, and every other nonzero type shows a plain alert with
	            				// no navigation button.
	            				if(notificationType == AppConstants.REQUEST_CODE_1104) {
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1103) {
	            					
	            				}
	            				else {
	            					
	            					showAlertDialog(context, "", message);
	            					
	            				}
	            				
		            		}
	            			else if(className.contains("RequestDetailActivity")) {
	            				
	            				// Inside a single request, REQUEST_CODE_1002 shows nothing, and
	            				// every other nonzero type gets a plain alert.
	            				if(notificationType == AppConstants.REQUEST_CODE_1002) {
	            					
	            				}
	            				else {
	            					
	            					showAlertDialog(context, "", message);
	            					
	            				}
	            				
		            		}
		            		else if(className.contains("RequestListFragment")) {
		            			
		            			// On the request list, REQUEST_CODE_1001 and 1002 show nothing,
		            			// REQUEST_CODE_1104 gets a plain alert, and the discussion types
		            			// 1101 to 1103 get Take part.
		            			if(notificationType == AppConstants.REQUEST_CODE_1104) {
	            					
	            					showAlertDialog(context, "", message);
	            					
	            				}
		            			else if(notificationType == AppConstants.REQUEST_CODE_1001) {
	            					
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1002) {
	            					
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1101) {
	            					
	            					// Take part for REQUEST_CODE_1101 sets hasPendingRequests and
	            					// returns to MainActivity with feedsFragmentName
	            					// "DiscussionsFragment".
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1102) {
	            					
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1103) {
	            					
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1110) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1109) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1301) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1302) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1201) {
	            					
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1108) {
	            					
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				else {
	            					
	            					// Fallback Take part dialog for the request list.
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				
		            		}
		            		else if(className.contains("CompanyFragment")
		            		|| className.contains("HelpdeskFragment")
		            		|| className.contains("HandbooksFragment")
		            		|| className.contains("IdeasFragment")
		            		|| className.contains("TeamDirectoryFragment")
	    					|| className.contains("KnowledgeBaseFragment")) {
		            			
		            			// For screens matched by this list, REQUEST_CODE_1104 gets a plain
		            			// alert. The review types get Review, the discussion types get
		            			// Take part, REQUEST_CODE_1201 and 1108 share View, and anything
		            			// else gets Take part.
		            			if(notificationType == AppConstants.REQUEST_CODE_1104) {
	            					
	            					showAlertDialog(context, "", message);
	            					
	            				}
		            			else if(notificationType == AppConstants.REQUEST_CODE_1001) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1002) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1110) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1109) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1101) {
	            					
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1102) {
	            					
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1103) {
	            					
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1301) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1302) {
	            					
	            					showNotificationDialog(message, context, "Review", notificationType);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1201 || notificationType == AppConstants.REQUEST_CODE_1108) {
	            					
	            					// Both types get the same label, but the button still branches
	            					// on the type: 1201 returns to the feed, and 1108 fetches the
	            					// knowledge-base item.
	            					showNotificationDialog(message, context, "View", notificationType);
	            					
	            				}
	            				else {
	            					
	            					showNotificationDialog(message, context, "Take part", notificationType);
	            					
	            				}
		            			
		            		}
	            			else if(className.contains("ObservationDetailActivity")) {
	            				
	            				// Inside a single observation, REQUEST_CODE_1110 and 1109 show
	            				// nothing, and any other nonzero type gets a plain alert.
	            				if(notificationType == AppConstants.REQUEST_CODE_1110
	            				|| notificationType == AppConstants.REQUEST_CODE_1109) {
	            					
	            				}
	            				else {
	            					
	            					showAlertDialog(context, "", message);
	            					
	            				}
	            				
	            			}
	            			else if(className.contains("IdeaOpinionActivity")) {
	            				
	            				// On the idea opinion screen, only REQUEST_CODE_1302 is silent;
	            				// every other nonzero type gets a plain alert.
	            				if(notificationType == AppConstants.REQUEST_CODE_1302) {
	            					
	            				}
	            				else {
	            					
	            					showAlertDialog(context, "", message);
	            					
	            				}
	            				
	            			}
	            			else if(className.contains("IssueDetailActivity")) {
	            				
	            				// Inside a single issue, REQUEST_CODE_1106 and the else branch
	            				// both give a plain alert, so only REQUEST_CODE_1107 and 1105 are
	            				// silent on this screen.
	            				if(notificationType == AppConstants.REQUEST_CODE_1106) {
	            					
	            					showAlertDialog(context, "", message);
	            					
	            				}
	            				else if(notificationType == AppConstants.REQUEST_CODE_1107
	            				|| notificationType == AppConstants.REQUEST_CODE_1105) {
	            					
	            					
	            				}
	            				else {
	            					
	            					showAlertDialog(context, "", message);
	            					
	            				}
	            				
	            			}
	    					else {
	    						
	    						// Any screen whose name matches none of the tests above gets a
	    						// plain alert for every nonzero type, never an action dialog.
	    						showAlertDialog(context, "", message);
	    						
	    					}
    					}
    				}
    				
    			}
    			
            }
        }
    };
	
	/**
	 * Shows a non-cancelable OK dialog with the given text. It builds a new dialog only when none
	 * exists yet or the last one is no longer showing. A message that arrives while any dialog,
	 * alert or action, is visible is dropped. For example: the first message builds and shows a
	 * dialog; a second one arriving before OK is tapped does nothing; after OK, the next message
	 * builds a fresh dialog.
	 */
	public void showAlertDialog(Context context, String title, String text) {
		
		// Typefaces are created from assets on each call rather than taken from the fields set in
		// onCreate.
		Typeface boldFont = Typeface.createFromAsset(context.getAssets(), "Univers-Bold.otf");
		Typeface lightFont = Typeface.createFromAsset(context.getAssets(), "Univers-Light.otf");
		
		if(dialog == null) {
			
			// A light full-screen theme with a transparent window background, so the drawn frame
			// comes from alert_dialog_layout itself.
			dialog 		= new Dialog(context, android.R.style.Theme_Light_NoTitleBar);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Not cancelable, so the back key does not close it; the OK button is the only way
			// out, and it also clears hasPendingFeeds.
			dialog.setCancelable(false);
			
			dialog.setContentView(R.layout.alert_dialog_layout);
			
			// The title, text and OK views are looked up by the ids used in alert_dialog_layout; a
			// layout without these ids would make findViewById return null here.
			TextView dialogTitle = (TextView)dialog.findViewById(R.id.dialog_required_signin_text);
			dialogTitle.setTypeface(boldFont);
	        
			// Every caller in this activity passes "", so the title view is hidden and the message
			// is the only text shown.
			if(title.equals("")) {
				dialogTitle.setVisibility(View.GONE);
	        }
	        
	        TextView dialogText = (TextView)dialog.findViewById(R.id.dialog_required_signin_send);
	        dialogText.setTypeface(lightFont);
			
	        TextView dialogOk = (TextView)dialog.findViewById(R.id.dialog_tasbeeh_continue);
	        dialogOk.setTypeface(lightFont);
	        
	        dialogTitle.setText(title);
	        dialogText.setText(text);
	        dialogOk.setText("OK");
	        
	        // The click listener is attached after show(), but both run on the main thread before
	        // any click can be delivered, so no tap is missed.
	        dialog.show();
	        
	        dialogOk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Acknowledging any alert clears the shared hasPendingFeeds flag.
					FrontEngine.hasPendingFeeds = false;
					// Dismisses through the field. While this dialog is visible no other dialog
					// can be built, so the field still points at this one when OK is tapped.
					dialog.dismiss();
					
				}
				
			});
			
		}
		else {
			
			// A new dialog replaces the old reference only after the old one has been dismissed;
			// while it shows, this message is ignored.
			if(!dialog.isShowing()) {
				
				// Same construction as the first branch; a change to the alert's look or behaviour
				// must be made in both copies.
				dialog 		= new Dialog(context, android.R.style.Theme_Light_NoTitleBar);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setCancelable(false);
				
				dialog.setContentView(R.layout.alert_dialog_layout);
				
				TextView dialogTitle = (TextView)dialog.findViewById(R.id.dialog_required_signin_text);
				dialogTitle.setTypeface(boldFont);
		        
				if(title.equals("")) {
					dialogTitle.setVisibility(View.GONE);
		        }
		        
		        TextView dialogText = (TextView)dialog.findViewById(R.id.dialog_required_signin_send);
		        dialogText.setTypeface(lightFont);
				
		        TextView dialogOk = (TextView)dialog.findViewById(R.id.dialog_tasbeeh_continue);
		        dialogOk.setTypeface(lightFont);
		        
		        dialogTitle.setText(title);
		        dialogText.setText(text);
		        dialogOk.setText("OK");
		        
		        dialog.show();
		        
		        dialogOk.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						FrontEngine.hasPendingFeeds = false;
						dialog.dismiss();
						
					}
					
				});
				
			}
			
		}
		
	}
	
	/**
	 * Shows a two-button dialog: cancel, or an action button labelled with buttonText. The action
	 * button runs a route chosen from type. It follows the same one-dialog rule as
	 * showAlertDialog, so a message arriving while any dialog is visible is dropped. type is final
	 * because the click listener reads it after this method has returned.
	 */
	public void showNotificationDialog(String text, Context context, String buttonText, final int type) {
		
		Typeface boldFont = Typeface.createFromAsset(context.getAssets(), "Univers-Bold.otf");
		Typeface lightFont = Typeface.createFromAsset(context.getAssets(), "Univers-Light.otf");
		// Taken when the dialog is built, so later broadcasts that overwrite
		// FrontEngine.lastRequestId do not change which item this dialog opens.
		final String requestId = FrontEngine.lastRequestId;
		
		if(dialog == null) {
			
			// Built exactly like the alert dialog, but with notification_dialog_layout, which adds
			// a cancel view.
			dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			// Not cancelable by the back key; one of the two buttons must be tapped.
			dialog.setCancelable(false);
			
			dialog.setContentView(R.layout.notification_dialog_layout);
			
			TextView cancel = (TextView)dialog.findViewById(R.id.cancel);
	        cancel.setTypeface(lightFont);
			
	        TextView dialogText = (TextView)dialog.findViewById(R.id.dialog_required_signin_send);
	        dialogText.setTypeface(lightFont);
			
	        TextView dialogOk = (TextView)dialog.findViewById(R.id.dialog_tasbeeh_continue);
	        dialogOk.setTypeface(lightFont);
	        
	        dialogText.setText(text);
	        // Label chosen by the receiver, such as Review, View or Take part; it does not affect
	        // the route below.
	        dialogOk.setText(buttonText);
	        
	        dialog.show();
	        
	        // Cancel only clears hasPendingFeeds and dismisses; it neither navigates nor restores
	        // lastRequestId.
	        cancel.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					FrontEngine.hasPendingFeeds = false;
					dialog.dismiss();
					
				}
				
			});
	        
	        // The action button first dismisses the dialog and puts back the id captured at build
	        // time, and only then picks a route by type.
	        dialogOk.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					FrontEngine.hasPendingFeeds = false;
					dialog.dismiss();
					// Restored before routing, so the screen opened next, and the URLs built
					// below, see the id from this dialog's broadcast.
					FrontEngine.lastRequestId = requestId;
					
					// Routes by type. REQUEST_CODE_1201 goes to the activity feed; 1001 and 1002
					// go to RequestsFragment with hasPendingIssues; 1101 to 1103 go to
					// DiscussionsFragment with hasPendingRequests; 1110 and 1109 go to
					// ObservationFragment; 1301 and 1302 go to IdeasFragment. 1105 to 1107 and
					// 1108 fetch a single item instead. Any other type only dismisses.
					if(type == AppConstants.REQUEST_CODE_1201) {
						
						FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
						openMainActivity();
						
					}
					else if(type == AppConstants.REQUEST_CODE_1002) {
						
						FrontEngine.hasPendingIssues = true;
						FrontEngine.feedsFragmentName = "RequestsFragment";
						openMainActivity();
						
					}
					else if(type == AppConstants.REQUEST_CODE_1101) {
						
						FrontEngine.hasPendingRequests = true;
						FrontEngine.feedsFragmentName = "DiscussionsFragment";
						openMainActivity();
						
					}
					else if(type == AppConstants.REQUEST_CODE_1102) {
						
						FrontEngine.hasPendingRequests = true;
						FrontEngine.feedsFragmentName = "DiscussionsFragment";
						openMainActivity();
						
					}
					else if(type == AppConstants.REQUEST_CODE_1103) {
						
						FrontEngine.hasPendingRequests = true;
						FrontEngine.feedsFragmentName = "DiscussionsFragment";
						openMainActivity();
						
					}
					else if(type == AppConstants.REQUEST_CODE_1110) {
						
						// 1110 and 1109 open the same fragment but set different pending flags:
						// hasPendingPosts here and hasPendingKnowledge below.
						FrontEngine.hasPendingPosts = true;
						FrontEngine.feedsFragmentName = "ObservationFragment";
						openMainActivity();
						
					}
					else if(type == AppConstants.REQUEST_CODE_1109) {
						
						FrontEngine.hasPendingKnowledge = true;
						FrontEngine.feedsFragmentName = "ObservationFragment";
						openMainActivity();
						
					}
					else if(type == AppConstants.REQUEST_CODE_1001) {
						
						FrontEngine.hasPendingIssues = true;
						FrontEngine.feedsFragmentName = "RequestsFragment";
						openMainActivity();
						
					}
					else if(type == AppConstants.REQUEST_CODE_1302) {
						
						// 1302 and 1301 both open IdeasFragment, setting hasPendingComments and
						// hasPendingAnnouncements respectively.
						FrontEngine.hasPendingComments = true;
						FrontEngine.feedsFragmentName = "IdeasFragment";
						openMainActivity();
						
					}
					else if(type == AppConstants.REQUEST_CODE_1301) {
						
						FrontEngine.hasPendingAnnouncements = true;
						FrontEngine.feedsFragmentName = "IdeasFragment";
						openMainActivity();
						
					}
					else if(type == AppConstants.REQUEST_CODE_1107
					|| type == AppConstants.REQUEST_CODE_1105
					|| type == AppConstants.REQUEST_CODE_1106) {
						
						// Issue and knowledge-base types do not return to MainActivity. They fetch
						// the single item for the id captured when this dialog was built and open
						// its detail screen once the task succeeds.
						FrontEngine.hasPendingDiscussions = true;
						
						// The id in the query is the captured requestId. When the broadcast had no
						// message_view_int it is "0", and the request asks for id=0.
						String url = FrontEngine.apiBaseUrl + "helpdesk/issue/view?id="+ requestId;
		            	// The thread pool executor lets this fetch run alongside other AsyncTasks
		            	// instead of waiting in the default serial queue.
		            	new IssueNotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
		            	
					}
					else if(type == AppConstants.REQUEST_CODE_1108) {
						
						// For REQUEST_CODE_1108, the knowledge-base item is fetched and, on
						// success, its preview screen opens from onKnowledgeBaseSynced.
						FrontEngine.hasPendingObservations = true;
						
						String url = FrontEngine.apiBaseUrl + "knowledge-base/view?id="+ requestId;
		            	new KnowledgeBaseNotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
		            	
					}
					
				}
				
			});
			
		}
		else {
			
			// While the previous dialog is still showing, the new message is dropped.
			if(!dialog.isShowing()) {
				
				// Rebuilds the dialog exactly as the first branch does. Any change to the layout,
				// the buttons or the routing by type must be made in both copies.
				dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				dialog.setCancelable(false);
				
				dialog.setContentView(R.layout.notification_dialog_layout);
				
				TextView cancel = (TextView)dialog.findViewById(R.id.cancel);
		        cancel.setTypeface(lightFont);
				
		        TextView dialogText = (TextView)dialog.findViewById(R.id.dialog_required_signin_send);
		        dialogText.setTypeface(lightFont);
				
		        TextView dialogOk = (TextView)dialog.findViewById(R.id.dialog_tasbeeh_continue);
		        dialogOk.setTypeface(lightFont);
		        
		        dialogText.setText(text);
		        dialogOk.setText(buttonText);
		        
		        dialog.show();
		        
		        cancel.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						FrontEngine.hasPendingFeeds = false;
						dialog.dismiss();
						
					}
					
				});
		        
		        dialogOk.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						FrontEngine.hasPendingFeeds = false;
						dialog.dismiss();
						// As in the first copy, the id captured for this dialog is put back before
						// the routes below run.
						FrontEngine.lastRequestId = requestId;
						
						if(type == AppConstants.REQUEST_CODE_1201) {
							
							FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
							openMainActivity();
							
						}
						else if(type == AppConstants.REQUEST_CODE_1002) {
							
							FrontEngine.hasPendingIssues = true;
							FrontEngine.feedsFragmentName = "RequestsFragment";
							openMainActivity();
							
						}
						else if(type == AppConstants.REQUEST_CODE_1101) {
							
							FrontEngine.hasPendingRequests = true;
							FrontEngine.feedsFragmentName = "DiscussionsFragment";
							openMainActivity();
							
						}
						else if(type == AppConstants.REQUEST_CODE_1102) {
							
							FrontEngine.hasPendingRequests = true;
							FrontEngine.feedsFragmentName = "DiscussionsFragment";
							openMainActivity();
							
						}
						else if(type == AppConstants.REQUEST_CODE_1103) {
							
							FrontEngine.hasPendingRequests = true;
							FrontEngine.feedsFragmentName = "DiscussionsFragment";
							openMainActivity();
							
						}
						else if(type == AppConstants.REQUEST_CODE_1110) {
							
							FrontEngine.hasPendingPosts = true;
							FrontEngine.feedsFragmentName = "ObservationFragment";
							openMainActivity();
							
						}
						else if(type == AppConstants.REQUEST_CODE_1109) {
							
							FrontEngine.hasPendingKnowledge = true;
							FrontEngine.feedsFragmentName = "ObservationFragment";
							openMainActivity();
							
						}
						else if(type == AppConstants.REQUEST_CODE_1001) {
							
							FrontEngine.hasPendingIssues = true;
							FrontEngine.feedsFragmentName = "RequestsFragment";
							openMainActivity();
							
						}
						else if(type == AppConstants.REQUEST_CODE_1302) {
							
							FrontEngine.hasPendingComments = true;
							FrontEngine.feedsFragmentName = "IdeasFragment";
							openMainActivity();
							
						}
						else if(type == AppConstants.REQUEST_CODE_1301) {
							
							FrontEngine.hasPendingAnnouncements = true;
							FrontEngine.feedsFragmentName = "IdeasFragment";
							openMainActivity();
							
						}
						else if(type == AppConstants.REQUEST_CODE_1107
						|| type == AppConstants.REQUEST_CODE_1105
						|| type == AppConstants.REQUEST_CODE_1106) {
							
							FrontEngine.hasPendingDiscussions = true;
							
							// Same issue fetch as the first copy, using the id captured for this
							// dialog.
							String url = FrontEngine.apiBaseUrl + "helpdesk/issue/view?id="+ requestId;
			            	new IssueNotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
			            	
						}
						else if(type == AppConstants.REQUEST_CODE_1108) {
							
							FrontEngine.hasPendingObservations = true;
							
							// Same knowledge-base fetch as the first copy.
							String url = FrontEngine.apiBaseUrl + "knowledge-base/view?id="+ requestId;
			            	new KnowledgeBaseNotificationTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
			            	
						}
						
					}
					
				});
				
			}
			
		}
		
	}
	
	/**
	 * Sets up the window, shared helpers, preferences, fonts, screen metrics, a default session
	 * theme and the rotate animation. It does not register the receiver; that happens in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		// Kept so the background tasks can pass this activity as the context for
		// FrontEngine.getText.
		appContext = this;
		
		decorView = getWindow().getDecorView();
		
		// From API 21, the content is laid out as if the status and navigation bars were hidden,
		// so it draws edge to edge behind them.
		if(android.os.Build.VERSION.SDK_INT >= 21) {
			
			int uiOptions =	View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						|	View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						|	View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						|	View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						|	View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			
			// These flags apply to the decor view, so they affect the whole window of this
			// activity.
			decorView.setSystemUiVisibility(uiOptions);
			
		}
		
		// Replaces the static helper shared by all instances with a new one.
		utils = new AppUtils();
		fileStore = new ObjectFiles();
		
		// Private preferences file that holds TIME_STAMP and IS_APP_CLOSED.
		prefs = getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		boldFont = Typeface.createFromAsset(getAssets(),"Univers-Bold.otf");
		lightFont = Typeface.createFromAsset(getAssets(),"Univers-Light.otf");
		mediumFont = Typeface.createFromAsset(getAssets(),"Whitney-Medium.otf");
		
		display = getWindowManager().getDefaultDisplay();
		
		// Raw pixel size of the default display at creation time; it is not read again after a
		// rotation.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		
		final Window window = getWindow();
		
		// Makes sure a session theme exists, so later reads of the session do not get null.
		// CompanyLoadTask can later replace it with the company's theme when it falls back to the
		// cache.
		if(FrontEngine.getInstance().getSession() == null) {
			
			FrontEngine.getInstance().setSession(new BrandTheme(null));
			
		} 
		
		// The status bar is painted black on Lollipop and above, the same API 21 threshold used
		// for the layout flags.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			
			window.setStatusBarColor(getResources().getColor(R.color.color_black));
			
		}
		
		// Truncated to an int, as noted on the field; for example, a density of 3.5 is stored as
		// 3.
		density = (int) getResources().getDisplayMetrics().density;
		
		// Loaded once; this activity receives its start, repeat and end callbacks.
		rotateAnimation = AnimationUtils.loadAnimation(appContext, R.anim.rotate);
		rotateAnimation.setAnimationListener(this);
		
	}
	
	/**
	 * onPause has normally unregistered the receiver already, so this second unregister throws
	 * IllegalArgumentException, and the empty catch absorbs it. The call still helps if onDestroy
	 * is reached without the usual onPause.
	 */
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	    
	    try {
	    	
	    	unregisterReceiver(messageReceiver);
	    	
	    }
	    catch (Exception e) {
        } 
		
	}
	
	/**
	 * Each onResume registers the receiver and each onPause removes it, so broadcasts are handled
	 * only while this screen is in the foreground.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();
		unregisterReceiver(messageReceiver);
		// Marks that the app left this screen, so the next onResume asks the server for changes.
		resumeRefresh = true;
		
	}
	
	String pendingText = "";
	/**
	 * false on the first resume after creation, so the change log is fetched only after a pause,
	 * not on first launch.
	 */
	boolean	resumeRefresh = false;
	
	/**
	 * Registers the message receiver, fetches the change log if the screen was paused, and clears
	 * this app's notifications.
	 */
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// Read by KnowledgeBaseNotificationTask to decide whether to cancel stored notifications;
		// it stays true until onStop.
		active = true;
		
		// Only broadcasts with this action reach messageReceiver.
		IntentFilter messageFilter = new IntentFilter("com.app.inboxhr.DISPLAY_MESSAGE");
		
		// From API 33, a flag must say whether other apps may send to the receiver.
		// RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
		if(android.os.Build.VERSION.SDK_INT >= 33) {
			
			registerReceiver(messageReceiver, messageFilter, Context.RECEIVER_NOT_EXPORTED);
			
		}
		else {
			
			registerReceiver(messageReceiver, messageFilter);
			
		}
		
		// After a pause, ask the server which modules changed since the stored time stamp
		if(resumeRefresh) {
			
			// If no stamp was ever saved, this is "", and the URL ends with date= and no value.
			String timeStamp = prefs.getString("TIME_STAMP", "");
			
			String url = FrontEngine.apiBaseUrl + "log/list?pagination=0&date="+ timeStamp;
			// Only spaces are encoded. A stamp with a space between its date and time parts
			// becomes two parts joined by %20, and any other reserved character is sent as is.
			url = url.replaceAll(" ", "%20");
			
            // LogFetchTask saves a new TIME_STAMP on a successful response and then starts the
            // reload tasks for the modules it lists.
            new LogFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
            
		}
		
		// Cleared on every resume, so one pause triggers at most one log fetch.
		resumeRefresh = false;
		
		// The user is now inside the app, so every notification this app has posted is removed
		// from the status bar.
		NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		if(nMgr != null) {
			
			nMgr.cancelAll();
			
		} 
		
	}
	
	/**
	 * Set to true in onResume and to false in onStop.
	 */
	private boolean active = true;
	
	/**
	 * Records that the app is open. commit() writes synchronously, so the value is on disk before
	 * onStart returns.
	 */
	@Override
	protected void onStart() {
		
		super.onStart();
		
		SharedPreferences sp = getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
		sp.edit().putString("IS_APP_CLOSED", "NO").commit();
		
	}
	
	/**
	 * Marks the activity inactive and records IS_APP_CLOSED as YES, again with a synchronous
	 * commit.
	 */
	@Override
	protected void onStop() {
		
		super.onStop();
		
		active = false;
		
		SharedPreferences sp = getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
		sp.edit().putString("IS_APP_CLOSED", "YES").commit();
		
	}
	
	/**
	 * Reloads the badge list when the change log reports "badges". It replaces awards.ser with the
	 * fresh JSON and requests any badge image that is not yet in the media directory.
	 */
	private class AwardsLoadTask extends AsyncTask {
		
		String 			result = "";
		String			responseBody = "";
		
		JSONObject 		 response, errorObject;
		JSONArray		 data, messages;
		
		ItemList		awards;
		File 			awardsFile;
		
		/**
		 * Returns "success", "errorNoData", "error" or "errorConnection". If a JSONException is
		 * thrown, it returns the initial "". Only a non-empty data array touches the cache file,
		 * so an empty or failed reply keeps the old file.
		 */
		protected String syncAwards(String... urls)  {
			
			awardsFile = new File(getFilesDir(), "awards.ser");
			
			// Headers are passed to getText as a flat array of name and value pairs: Content-Type
			// first, then Authorization.
			String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
			// getText signals a failed connection with the string "errorConnection" instead of a
			// body, which is checked next.
			responseBody 	 = FrontEngine.getInstance().getText(urls[0], headers, appContext);
			
			if(responseBody.equals("errorConnection")) {
				
				result = "errorConnection";
				
			}
			else {
				
				try {
			    	
					response = new JSONObject(responseBody);
					
					// Any reply with a top-level "error" key counts as a failure, whatever else it
					// contains.
					if(!response.has("error")) {
						
						data	 = response.getJSONArray("data");
						
						if(data.length() > 0) {
							
							awards = new ItemList(data);
							
							// The old cache is deleted before writing, so a failed write leaves no
							// awards.ser rather than a stale one.
							if(awardsFile.exists()) {
								awardsFile.delete();
							}
							
							try {
								// The list is stored as Gson JSON text.
								fileStore.writeStringToFile(new Gson().toJson(awards), awardsFile);
							} 
							catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							// The list is read back from the file just written, so the image scan
							// below runs on the cached copy. If the read fails, the list built
							// from the response stays in use.
							if(awardsFile.exists()) {
								
								try {
									
									String nData = (String) fileStore.readObjectFromFile(awardsFile);
									awards = new Gson().fromJson(nData, ItemList.class);
									
								}
								catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								
							}
							
							if(awards.getItems() != null) {
								
								if(awards.getItems().size() > 0) {
									
									for(Badge b : awards.getItems()) {
										
										// Badges with an empty image URL are skipped.
										if(!b.getImageUrl().equals("")) {
											
											// The cache file name is the last path segment of the
											// URL: "a/b/star.png" is checked as star.png. Java's
											// split drops trailing empty parts, so "a/b/" is
											// checked as b.
											String[] urlParts = b.getImageUrl().split("/");
			        						File checkImage = new File(FrontEngine.mediaDirectory, urlParts[urlParts.length - 1].toString());
			        						
			        						if(!checkImage.exists()) {
			        							
			        							// Only images with no file of that name in
			        							// FrontEngine.mediaDirectory are requested; existing
			        							// files are never refreshed.
			        							FrontEngine.getInstance().downloadFile(b.getImageUrl());
			        							
			        						}
			        						
										}
										
									}
									
								}
								
							}
							
				        	result = "success";
				        	
						}
						else {
							
							result = "errorNoData";
							
						}
						
					}
					else {
						
						// The error object and its messages are read, and a missing "error" object
						// or "messages" array would throw JSONException and leave the result "".
						errorObject  = response.getJSONObject("error");
						messages 	 = errorObject.getJSONArray("messages");
						
				        result = "error";
				        
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			return result;
			
		}
		
		/**
		 * The result is not acted on; nothing on screen changes after the badges reload.
		 */
		protected void onAwardsSynced(String res) {
			
			super.onPostExecute(res);
			
		}
		
		/**
		 * The URL array from executeOnExecutor arrives as the raw params array. It was created as
		 * a String[], so the cast succeeds.
		 */
		@Override
		protected Object doInBackground(Object[] parameters) {
			
			return syncAwards((String[])parameters);
			
		}
		
		@Override
		protected void onPostExecute(Object response) {
			
			onAwardsSynced((String)response);
	        
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
		}
		
	}
	
	/**
	 * Reloads the team hierarchy when the change log reports "team_hierarchy". It replaces
	 * teammembershierarchy.ser and requests missing member pictures.
	 */
	private class TeamHierarchyLoadTask extends AsyncTask {
		
		String 			result = "";
		String			responseBody = "";
		
		JSONObject 		 response, errorObject;
		JSONArray		 levels, messages;
		
		DocumentList 	hierarchy;
		File 			hierarchyFile;
		
		/**
		 * Same flow and results as syncAwards, except that the list comes from the "levels" array
		 * of the reply.
		 */
		protected String syncTeamHierarchy(String... urls)  {
			
			hierarchyFile = new File(getFilesDir(), "teammembershierarchy.ser");
			
			String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
			responseBody 	 = FrontEngine.getInstance().getText(urls[0], headers, appContext);
			
			if(responseBody.equals("errorConnection")) {
				
				result = "errorConnection";
				
			}
			else {
				
				try {
			    	
					response = new JSONObject(responseBody);
					
					if(!response.has("error")) {
						
						// getJSONArray throws when "levels" is absent, so such a reply ends with
						// result "".
						levels	 = response.getJSONArray("levels");
						
						if(levels.length() > 0) {
							
							// Each level becomes a roster with its own members.
							hierarchy = new DocumentList(levels);
							
							if(hierarchyFile.exists()) {
								hierarchyFile.delete();
							}
							
							try {
								fileStore.writeStringToFile(new Gson().toJson(hierarchy), hierarchyFile);
							} 
							catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							if(hierarchyFile.exists()) {
								
								try {
									
									// As with the badges, the scan below runs on the copy read
									// back from the file when that read succeeds.
									String nData = (String) fileStore.readObjectFromFile(hierarchyFile);
									hierarchy = new Gson().fromJson(nData, DocumentList.class);
									
								}
								catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								
							}
							
							// Two nested loops: every member of every roster is checked, and a
							// member picture is requested when no file of that name exists in the
							// media directory.
							for(Roster r : hierarchy.getItems()) {
								
								for(Employee m : r.getMembers()) {
									
									if(!m.getPictureUrl().equals("")) {
										
										// The file name is the last path segment of the picture
										// URL, as for badges.
										String[] urlParts = m.getPictureUrl().split("/");
		        						File checkImage = new File(FrontEngine.mediaDirectory, urlParts[urlParts.length - 1].toString());
		        						
		        						if(!checkImage.exists()) {
		        							
		        							FrontEngine.getInstance().downloadFile(m.getPictureUrl());
		        							
		        						}
		        						
									}
									
								}
								
							}
							
				        	result = "success";
				        	
						}
						else {
							
							result = "errorNoData";
							
						}
						
					}
					else {
						
						errorObject  = response.getJSONObject("error");
						messages 	 = errorObject.getJSONArray("messages");
						
				        result = "error";
				        
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			return result;
			
		}
		
		/**
		 * The result is not acted on.
		 */
		protected void onTeamHierarchySynced(String res) {
			
			super.onPostExecute(res);
			
		}
		
		@Override
		protected Object doInBackground(Object[] parameters) {
			
			return syncTeamHierarchy((String[])parameters);
			
		}
		
		@Override
		protected void onPostExecute(Object response) {
			
			onTeamHierarchySynced((String)response);
	        
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
		}
		
	}
	
	/**
	 * Reloads the company profile when the change log reports "company". It stores it in
	 * FrontEngine and company.ser, and requests the logo, the cover and section images that are
	 * missing. When the server can't be reached, or replies with an error, it falls back to the
	 * cached file.
	 */
	private class CompanyLoadTask extends AsyncTask {
		
		String 			status = "";
		String			responseBody = "";
		
		JSONObject 		 response, errorHolder, errorObject;
		JSONArray		 messages;
		
		Organization	company;
		File 			companyFile;
		
		/**
		 * Returns "success", "errorNoData", "error" or "errorConnection", or "" if a JSONException
		 * is thrown. The connection failure path is the only one that also sets the session theme.
		 */
		protected String syncCompany(String... urls)  {
			
			companyFile = new File(getFilesDir(), "company.ser");
			
			String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
			responseBody 	 = FrontEngine.getInstance().getText(urls[0], headers, appContext);
			
			// Offline path: if company.ser exists, the cached company is loaded and installed. The
			// result is still "errorConnection".
			if(responseBody.equals("errorConnection")) {
				
				if(companyFile.exists()) {
					
					try {
						
						String cData = (String) fileStore.readObjectFromFile(companyFile);
						company = new Gson().fromJson(cData, Organization.class);
						
					}
					catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Both the company and its theme go into FrontEngine, so the app keeps its
					// last known branding while offline.
					FrontEngine.getInstance().setCompany(company);
					FrontEngine.getInstance().setSession(company.getThemeDetail());
					
				}
				
				status = "errorConnection";
				
			}
			else {
				
				try {
			    	
					response = new JSONObject(responseBody);
					
					if(!response.has("error")) {
						
						// A reply object with at least one key is treated as company data; an
						// empty object {} gives "errorNoData".
						if(response.length() > 0) {
							
							company = new Organization(response);
							
							// FrontEngine receives the object built from the response, before the
							// cache round trip. The copy read back below is used only for the
							// image scan.
							FrontEngine.getInstance().setCompany(company);
							
							if(companyFile.exists()) {
								companyFile.delete();
							}
							
							try {
								// The old file is deleted first, so the cache holds only the
								// newest company JSON.
								fileStore.writeStringToFile(new Gson().toJson(company), companyFile);
							} 
							catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							if(companyFile.exists()) {
								
								try {
									
									String cData = (String) fileStore.readObjectFromFile(companyFile);
									company = new Gson().fromJson(cData, Organization.class);
									
								}
								catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
								
							}
							
							// The file name checked in the media directory comes from
							// utils.getLastSplitPart with "/" as the separator. The same rule
							// applies to the cover and the section images below.
							if(!company.getLogoUrl().equals("")) {
            					
								String imageName = utils.getLastSplitPart(company.getLogoUrl(), "/");
	        					File checkImage = new File(FrontEngine.mediaDirectory, imageName);
						        
	        					if(!checkImage.exists()) {
						        	
	        						FrontEngine.getInstance().downloadFile(company.getLogoUrl());
						        	
						        }
            					
							}
							
							if(!company.getCoverUrl().equals("")) {
            					
								String imageName = utils.getLastSplitPart(company.getCoverUrl(), "/");
	        					File checkImage = new File(FrontEngine.mediaDirectory, imageName);
						        
	        					if(!checkImage.exists()) {
						        	
						        	FrontEngine.getInstance().downloadFile(company.getCoverUrl());
				        			
						        }
            					
							}
							
							// For each section, every non-empty image URL, and then every block
							// image, is requested if no file of that name exists yet.
							if(company.getSections().size() > 0 ) {
								
								for(Section s : company.getSections()) {
									
									if(s.getImages().size() > 0) {
										
										for(int x = 0; x < s.getImages().size(); x++) {
											
											if(!s.getImages().get(x).equals("")) {
								            	
												String imageName = utils.getLastSplitPart(s.getImages().get(x), "/");
							        			File checkImage = new File(FrontEngine.mediaDirectory, imageName);
								        		
							        			if(!checkImage.exists()) {
								        			
								        			FrontEngine.getInstance().downloadFile(s.getImages().get(x));
								        			
							        			}
	
							        		}
											
										}
										
									}
									
									if(s.getBlocks().size() > 0) {
										
										for(SectionBlock sb : s.getBlocks()) {
											
											if(!sb.getImage().equals("")) {
								            	
								        		String imageName = utils.getLastSplitPart(sb.getImage(), "/");
							        			File checkImage = new File(FrontEngine.mediaDirectory, imageName);
								        		
							        			if(!checkImage.exists()) {
								        			
								        			FrontEngine.getInstance().downloadFile(sb.getImage());
								        			
							        			}
	
							        		}
											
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
						
						// Server error path: the cached company is installed in FrontEngine, but
						// unlike the offline path the session theme is left as it was.
						if(companyFile.exists()) {
							
							try {
								
								String cData = (String) fileStore.readObjectFromFile(companyFile);
								company = new Gson().fromJson(cData, Organization.class);
								
							}
							catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
							FrontEngine.getInstance().setCompany(company);
							
						}
						
						errorObject  = response.getJSONObject("error");
						messages 	 = errorObject.getJSONArray("messages");
						
						status = "error";
				        
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			return status;
			
		}
		
		/**
		 * The result is not acted on here.
		 */
		protected void onCompanySynced(String res) {
			
			super.onPostExecute(res);
			
		}
		
		@Override
		protected Object doInBackground(Object[] parameters) {
			
			return syncCompany((String[])parameters);
			
		}
		
		@Override
		protected void onPostExecute(Object response) {
			
			onCompanySynced((String)response);
	        
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
		}
		
	}
	
	/**
	 * Started by a notification dialog for the issue types. It fetches one ticket by id and stores
	 * it in FrontEngine, and seeds helpdesk.ser with the full list if no cache exists yet. On
	 * success, it opens IssueDetailActivity. A progress view covers the screen while it runs.
	 */
	private class IssueNotificationTask extends AsyncTask {
		
		String 		result = "";
		String		responseBody = "";
		
		JSONObject 	 response, errorResponse, errorObject;
		JSONArray	 issueData, messages;
		
		NoticeList	issueList;
		File 		issueFile;
		
		/**
		 * Returns "success" or "error", or "" when the body is not JSON. A connection failure is
		 * not checked separately here: the "errorConnection" body fails to parse, which gives "".
		 */
		protected String syncIssues(String... urls)  {
			
			issueFile = new File(getFilesDir(), "helpdesk.ser");
			
			String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
			responseBody 	 = FrontEngine.getInstance().getText(urls[0], headers, appContext);
			
			try {
		    	
				response = new JSONObject(responseBody);
				
				if(!response.has("error")) {
					
					// The whole reply object is the ticket. It is stored in FrontEngine, and
					// onIssuesSynced reads its id and title from there.
					Ticket t = new Ticket(response);
					FrontEngine.getInstance().setIssue(t);
					
					// The full helpdesk list is fetched only when helpdesk.ser is missing; an
					// existing cache is not refreshed here.
					if(!issueFile.exists()) {
						
						String nUrl = FrontEngine.apiBaseUrl + "helpdesk/list?pagination=0";
						
						String[] nHeaders = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
	        			String nResponseBody = FrontEngine.getInstance().getText(nUrl, nHeaders, NotificationActivity.this);
	        			
	        			try {
					    	
							errorResponse = new JSONObject(nResponseBody);
							
				        	if(!errorResponse.has("error")) {
				        		
				        		issueData	=  errorResponse.getJSONArray("data");
								
								if(issueData.length() > 0) {
									
									// Written to the cache and read back in the same way as the
									// other load tasks.
									issueList = new NoticeList(issueData);
									
									if(issueFile.exists()) {
										issueFile.delete();
									}
									
									try {
										fileStore.writeStringToFile(new Gson().toJson(issueList), issueFile);
									} 
									catch (NotSerializableException e) {
										e.printStackTrace();
									} catch (IOException e) {
										e.printStackTrace();
									}
									
									if(issueFile.exists()) {
										
										try {
											
											String iData = (String) fileStore.readObjectFromFile(issueFile);
											issueList = new Gson().fromJson(iData, NoticeList.class);
											
										}
										catch (NotSerializableException e) {
											e.printStackTrace();
										} catch (ClassNotFoundException e) {
											e.printStackTrace();
										} catch (IOException e) {
											e.printStackTrace();
										}
										
									}
									
					        		// Images of the cached tickets are requested when missing,
					        		// using the last URL segment as the file name.
					        		if(issueList != null && issueList.getItems().size() > 0) {
										
					        			for(Helpdesk h : issueList.getItems()) {
											
											if(!h.getImageUrl().equals("")) {
												
												String[] urlParts = h.getImageUrl().split("/");
				        						File checkImage = new File(FrontEngine.mediaDirectory, urlParts[urlParts.length - 1].toString());
				        						
				        						if(!checkImage.exists()) {
				        							
				        							FrontEngine.getInstance().downloadFile(h.getImageUrl());
				        							
				        						}
												
											}
											
										}
										
									}
									
								}
				        
				        	}
							
						} catch (JSONException e) {
							// A parse failure of the list reply is logged and ignored; the single
							// ticket has already been stored, so the task can still succeed.
							e.printStackTrace();
						}
						
					}
        			
		        	// Success depends only on the single-ticket reply, not on whether the list
		        	// cache was seeded.
		        	result = "success";
		        	
				}
				else {
					
					errorObject  = response.getJSONObject("error");
					messages 	 = errorObject.getJSONArray("messages");
					
			        result = "error";
			        
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return result;
			
		}
		
		/**
		 * Removes the progress view in every case. On success, it opens IssueDetailActivity with
		 * the stored ticket's id and title and the type "notification-center". Any other result
		 * just leaves the user on the current screen.
		 */
		protected void onIssuesSynced(String res) {
			
			super.onPostExecute(res);
			
			utils.showProgress("dismiss", NotificationActivity.this);
			
        	if(res.equals("success")) {
        		
        		Intent i = new Intent(NotificationActivity.this, IssueDetailActivity.class);
    			i.putExtra("issue_id", FrontEngine.getInstance().getIssue().getId());
    			i.putExtra("issue_title", FrontEngine.getInstance().getIssue().getTitle());
    			i.putExtra("type", "notification-center");
    			// CLEAR_TOP reuses an IssueDetailActivity already in the task, finishing the
    			// screens above it, instead of stacking a second one.
    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    	startActivity(i);
    	    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        		
        	}
			
		}
		
		@Override
		protected Object doInBackground(Object[] parameters) {
			
			return syncIssues((String[])parameters);
			
		}
		
		@Override
		protected void onPostExecute(Object response) {
			
			onIssuesSynced((String)response);
	        
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			// The progress view shown here is dismissed in onIssuesSynced.
			utils.showProgress("show", NotificationActivity.this);
			
		}
		
	}
	
	/**
	 * Started by a notification dialog for REQUEST_CODE_1108. It fetches one knowledge-base item
	 * and stores it in FrontEngine, removes its entry from the stored notification list, and, on
	 * success, opens KnowledgeBasePreviewActivity behind a progress view.
	 */
	private class KnowledgeBaseNotificationTask extends AsyncTask {
		
		String 		result = "";
		String		responseBody = "";
		
		JSONObject 	 response, errorObject;
		JSONArray	 messages;
		
		Request				knowledge;
		File 				notificationFile;
		
		ArrayList<HashMap<String, String>> 	notifications;
		ArrayList<Integer>					notificationIds;
		
		/**
		 * Returns "success" or "error", or "" if the body is not JSON. The notification file is
		 * read and rewritten only when it already exists.
		 */
		protected String syncKnowledgeBase(String... urls)  {
			
			String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
			responseBody 	 = FrontEngine.getInstance().getText(urls[0], headers, appContext);
			
			// notificationkb.ser holds a JSON array of string maps, and each entry is read through
			// its "nid" and "id" keys.
			notificationFile = new File(getFilesDir(), "notificationkb.ser");
			
			try {
		    	
				response = new JSONObject(responseBody);
				
				if(!response.has("error")) {
					
					// The whole reply object is the item. It is stored in FrontEngine before the
					// notification bookkeeping, so the preview screen can read it.
					knowledge = new Request(response);
					FrontEngine.getInstance().setKnowledgeBase(knowledge);
					
					notificationIds = new ArrayList<>();
					
					if(notificationFile.exists()) {
						
						try {
							
							String nData = (String) fileStore.readObjectFromFile(notificationFile);
							// Gson is given this generic Type rather than a Class, so it can build
							// an ArrayList of String-to-String maps.
							Type listType = new TypeToken<ArrayList < HashMap < String, String>>>(){}.getType();
							notifications =  new Gson().fromJson(nData, listType);
							
						}
						catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						if(notifications != null && notifications.size() > 0) {
							
							// Walks the entries in order, cancelling each one's system
							// notification while this activity is active, and stops at the entry
							// whose "id" equals the item's id. For example, with ids 5, 9 and 12
							// and item id 9, the notifications of the first two entries are
							// cancelled and the entry for 9 is removed, leaving 5 and 12.
							for(int x = 0; x < notifications.size(); x++) {
								
								int nid = Integer.valueOf(notifications.get(x).get("nid"));
								
								// Once onStop has set active to false, the system notifications
								// are left in place, but the matching entry is still removed from
								// the file.
								if(active) {
									FrontEngine.cancelNotification(NotificationActivity.this, nid);
								}
								
								if(Integer.parseInt(notifications.get(x).get("id")) == knowledge.getId()) {
									
									// Removing by index and breaking straight away means the loop
									// never runs on with shifted indexes; only the first matching
									// entry is removed.
									notifications.remove(x);
									
									break;
								}
								
							}
							
						}
						
						try {
							
							// The list is written back even when no entry matched, which keeps the
							// file's contents the same.
							fileStore.writeStringToFile(new Gson().toJson(notifications), notificationFile);
							
						} 
						catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					}
					
		        	// Success does not depend on the notification file; with no file, the item is
		        	// still opened.
		        	result = "success";
		        	
				}
				else {
					
					errorObject  = response.getJSONObject("error");
					messages 	 = errorObject.getJSONArray("messages");
					
			        result = "error";
			        
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return result;
			
		}
		
		/**
		 * Removes the progress view. On success, it opens the preview screen without an item id,
		 * so that screen works from the item stored through setKnowledgeBase during the background
		 * step.
		 */
		protected void onKnowledgeBaseSynced(String res) {
			
			super.onPostExecute(res);
			
			utils.showProgress("dismiss", NotificationActivity.this);
			
        	if(res.equals("success")) {
        		
        		Intent i = new Intent(NotificationActivity.this, KnowledgeBasePreviewActivity.class);
    			i.putExtra("type", "notification-center");
    			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	    	startActivity(i);
    	    	overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        		
        	}
			
		}
		
		@Override
		protected Object doInBackground(Object[] parameters) {
			
			return syncKnowledgeBase((String[])parameters);
			
		}
		
		@Override
		protected void onPostExecute(Object response) {
			
			onKnowledgeBaseSynced((String)response);
	        
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
			utils.showProgress("show", NotificationActivity.this);
			
		}
		
	}
	
	/**
	 * Fetches the server's change log since TIME_STAMP, saves a new stamp, and on success starts
	 * one reload task per listed module it knows.
	 */
	private class LogFetchTask extends AsyncTask {
		
		String 		result = "";
		String		responseBody = "";
		
		JSONObject 	 response,errorObject;
		JSONArray	 data, messages;
		
		ShiftList			logList;
		
		/**
		 * Returns "success" when entries came back, "nodata" for an empty list, "error",
		 * "errorConnection", or "" on a JSONException.
		 */
		protected String fetchLog(String... urls)  {
			
			String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
			responseBody 	 = FrontEngine.getInstance().getText(urls[0], headers, NotificationActivity.this);
			
			if(responseBody.equals("errorConnection")) {
				
				result = "errorConnection";
				
			}
			else {
				
				try {
			    	
					response = new JSONObject(responseBody);
					
					if(!response.has("error")) {
						
						// getJSONArray throws if "data" is missing, so the stamp below is then not
						// saved and the result is "".
						data	 = response.getJSONArray("data");
						
						// The new stamp comes from utils.getGmtTimeMinusSeconds(120) and is taken
						// when the reply arrives, not when the request was sent.
						String ts = utils.getGmtTimeMinusSeconds(120);
						
						// Saved before checking whether any entries came back, so an empty log
						// also moves the stamp forward for the next onResume.
						prefsEditor.putString("TIME_STAMP", ts).commit();
						
						if(data.length() > 0) {
							
							logList = new ShiftList(data);
							
				        	result = "success";
				        	
						}
						else {
							
							result = "nodata";
							
						}
						
					}
					else {
						
						errorObject  = response.getJSONObject("error");
						messages 	 = errorObject.getJSONArray("messages");
						
				        result = "error";
				        
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			return result;
			
		}
		
		/**
		 * Runs on the main thread; the reload tasks it starts do their network work on the thread
		 * pool.
		 */
		protected void onLogFetched(String res) {
			
			super.onPostExecute(res);
			
			// The module names are collected into moduleNames as the loop runs; the switch below
			// does not use that list.
			String moduleName = "";
			ArrayList<String> moduleNames = new ArrayList<>();
			
        	if(res.equals("success")) {
        		
        		// Reload the cached data of every module reported as changed
        		for(int x = 0; x < logList.getItems().size(); x++) {
        			
        			moduleName = logList.getItems().get(x).getModule();
        			moduleNames.add(moduleName);
        			
        			// Dispatches by module name, and names other than the listed cases are
        			// ignored. Each entry starts its own task, so a log listing "company" twice
        			// starts two CompanyLoadTasks, and "badges" once starts one AwardsLoadTask.
        			switch(logList.getItems().get(x).getModule()) {
		        	
        				case "team_hierarchy": {
        					
        					// The hierarchy URL takes no id or paging parameter.
        					String url = FrontEngine.apiBaseUrl + "team/hierarchy/view-by-unit";
		            		new TeamHierarchyLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
        					
        					break;
        				}
					
        				case "company": {
					
        					// The company is fetched by the business id from the current profile
        					// in FrontEngine, so a profile must be set before a "company" entry
        					// arrives.
        					String url = FrontEngine.apiBaseUrl + "business/view?id="+ FrontEngine.getInstance().getProfile().getBusinessId();
        					new CompanyLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
        					
						} break;
						
        				// "request_types" and "member_list" are matched but start no reload.
        				case "request_types": {
					
        					
						} break;
					
        				case "member_list": {
        					
        					
        				} break;
						
        				case "badges": {
				
        					// pagination=0 is passed, as in the other list URLs in this file.
        					String url = FrontEngine.apiBaseUrl + "badge/list?pagination=0";
        					new AwardsLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
        					
						} break;
					
        			}
        			
        		}
        		
        	}
        	else {
        		
        		// Results other than "success" cause no action; the old caches stay as they were.
        		if(res.equals("nodata")) {
        			
        			
        		} 
        		else if(res.equals("errorConnection")) {
        			
        			
        		} else {
        			
        			
        		}
        		
        	}
        	
		}
		
		@Override
		protected Object doInBackground(Object[] parameters) {
			
			return fetchLog((String[])parameters);
			
		}
		
		@Override
		protected void onPostExecute(Object response) {
			
			onLogFetched((String)response);
	        
		}
		
		@Override
		protected void onPreExecute() {
			
			super.onPreExecute();
			
		}
		
	}
	
	/**
	 * Required by AnimationListener; the start, repeat and end events of rotateAnimation cause no
	 * action.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		
		
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
		
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		
		
		
	}
	
}
