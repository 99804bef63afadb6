/*
 * Launch activity that sets up shared state in FrontEngine and then shows SplashFragment. onCreate
 * runs in a fixed order: locale and static flags, key hash, cache file paths, layout and device
 * id, push registration when online, notification launch extras, and then the two cached
 * notification lists. The broadcast receiver registered during push setup is unregistered in
 * onDestroy.
 */
package com.app.inboxhr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Window;

import app.serial.ObjectFiles;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class Splash extends OAuthBaseActivity {

	/**
	 * If empty after the first read, registration is requested and the id is read again. A
	 * non-empty first read is saved in OAUTH_PREF under REG_ID.
	 */
	String gcmRegId;
	String deviceId;

	/**
	 * Shared by both cache reads, so when both files exist the requests data replaces the
	 * discussions data.
	 */
	ArrayList<HashMap<String, String>> notifications = new ArrayList<HashMap<String, String>>();
	private File discussionsFile;
    private File requestsFile;
    private File postsFile;
    private File discussionDeleteFile;
	/**
	 * Reads the "message" extra and acquires a wake lock, then releases it at once.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			intent.getExtras().getString("message");
			FrontEngine.getInstance().acquireWakeLock(getApplicationContext());

			// Releasing wake lock
            FrontEngine.getInstance().releaseWakeLock();
		}
	};

	@Override
	public void onBackPressed() {

		// Back is ignored while the splash is showing.
		return;
	}

	

	@Override
	protected void onDestroy() {
		// unregisterReceiver throws if the receiver was never registered, for example when there
		// was no network at start. Swallowing it lets super.onDestroy still run.
		try {
			unregisterReceiver(messageReceiver);
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	private void showFragment(Fragment fragment) {

		// Replaces whatever is in splash_fragment, tags the new fragment "fragment" and fades it
		// in.
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.splash_fragment, fragment, "fragment")
				.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
				.commit();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.v(" TEST", "Test");

       if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.color_status_bar));
		 	

        }


        appData.setLocale("en", this);
         FrontEngine.hasPendingFeeds=true;

		// The time zone is captured once, at launch.
		FrontEngine.timeZone=Calendar.getInstance().getTimeZone();

        FrontEngine.getInstance();
        FrontEngine.cryptKey=appData.getKeyHash(Splash.this);
        discussionsFile = new File(Splash.this.getFilesDir(),
                "notificationdiscussions.ser");
        requestsFile = new File(Splash.this.getFilesDir(),
                "notificationrequests.ser");
        postsFile = new File(Splash.this.getFilesDir(),
                "notificationposts.ser");
        discussionDeleteFile = new File(Splash.this.getFilesDir(),
                "notificationdiscussiondelete.ser");

		setContentView(R.layout.activity_splash_screen);
		appData.updateScreenSize(Splash.this);
		// The device's ANDROID_ID is stored in FrontEngine.statusText.
		deviceId = Settings.Secure.getString(getContentResolver(),
				Settings.Secure.ANDROID_ID);
		FrontEngine.getInstance().statusText=deviceId;

		//GCM push notification setup
		if(appData.isNetworkConnected(this)) {
			try {
				GCMRegistrar.checkDevice(this);
				GCMRegistrar.checkManifest(this);
				registerReceiver(messageReceiver, new IntentFilter(
						"com.app.inboxhr.DISPLAY_MESSAGE"));
				//set gcm id and save  shared preferences.
				gcmRegId = GCMRegistrar.getRegistrationId(this);

				Log.d("", "testing gcm rgid");
				// Registration completes asynchronously, so the id read right after register can
				// still be empty. Only an id found on the first read is saved here.
				if (gcmRegId.equals("")) {
					GCMRegistrar.register(this, new String[]{"YOUR_GCM_SENDER_ID"});
					gcmRegId = GCMRegistrar.getRegistrationId(this);
					Log.d("", "testing gcm rgid");
				} else {
					SharedPreferences.Editor edi = getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE).edit();
					edi.putString("REG_ID", gcmRegId).commit();
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
			}catch(Exception e){
				e.printStackTrace();
			}
		}


        Log.d("","IS_APP_CLOSED_REQUESTS : " +prefs.getString("IS_APP_CLOSED_REQUESTS","NOTHING"));
        // Check if user received notification and started the app
        if (getIntent().getExtras() != null) {
            String isNotification = getIntent().getExtras().getString("IS_NOTIFICATION","");
            if (isNotification.equals("YES") ) {
                FrontEngine.hasNewFeeds=true;

                FrontEngine.lastRequestType=getIntent().getExtras().getString("NOTIFICATION_ACTION","");
                FrontEngine.lastRequestId=getIntent().getExtras().getString("NOTIFICATION_VIEWID","");

                FrontEngine.lastNotificationTitle=getIntent().getExtras().getString("NOTIFICATION_HELPDESK","");
                FrontEngine.lastNotificationBody=getIntent().getExtras().getString("NOTIFICATION_SEGMENT_ID","");
            }
            else
                FrontEngine.hasNewFeeds=false;

        }

        // The cache stores a serialized String of Gson JSON for a list of string maps. On a read
        // failure, the list keeps its previous contents.
        if (this.discussionsFile.exists()) {
            try {
                Object obFileDis = ObjectFiles
                        .readObjectFromFile(this.discussionsFile);
                String sobFileDis = (String) obFileDis;

                Type listType = new com.app.inboxhr.reflect.TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                notifications = (ArrayList) new Gson().fromJson(sobFileDis, listType);


            } catch (NotSerializableException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();			}

            if (notifications.size() > 0) {
                Log.d("","Discussion notificaitons count :" + notifications.size());


            }else {
                Log.d("","Discussion notificaitons count :" + notifications.size());

            }
        }

        if (this.requestsFile.exists()) {
            try {
                Object obFileReq = ObjectFiles
                        .readObjectFromFile(this.requestsFile);
                String sobFileReq = (String)obFileReq;
                Type listType = new com.app.inboxhr.reflect.TypeToken<ArrayList<HashMap<String, String>>>() {}.getType();
                notifications = (ArrayList) new Gson().fromJson(sobFileReq,listType);


            } catch (NotSerializableException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();			}

            if (notifications.size() > 0) {
                Log.d("","Request notificaitons count :" + notifications.size());


            }else {

                Log.d("","Request notificaitons count :" + notifications.size());

            }
        }

		// Only on a fresh start; after recreation the fragment manager restores the existing
		// fragment itself.
		if (savedInstanceState == null) {    // display the first fragment if the app is started from a fresh start
			showFragment(new SplashFragment());
		}
		
	}

}
