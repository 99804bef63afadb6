/*
 * Acts as the app-wide Application object: it holds shared static state and cached models, wraps
 * HTTP calls to the API, and turns push notifications into updated on-disk caches plus an in-app
 * broadcast. The request helpers return a map with status, code and data keys. On a 401 or 400,
 * postRequest and getText log in again through renewToken, using the stored encrypted credentials,
 * and repeat the call once; a per-thread renewing flag guards this. Each save or delete
 * notification method records the app-closed state in preferences, rewrites a per-area JSON list
 * of received notifications in the files directory, and starts an AsyncTask. Most of those tasks
 * fetch the item with getText, merge it into a cached list file, download the pictures it
 * references into mediaDirectory and send the DISPLAY_MESSAGE broadcast. The tasks read
 * appContext, which the save methods set before starting them.
 */
package com.app.inboxhr;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.app.inboxhr.reflect.TypeToken;
import com.app.inboxhr.model.Announcement;
import com.app.inboxhr.model.AttendanceStats;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.ChatRoom;
import com.app.inboxhr.model.PagedAttendanceList;
import com.app.inboxhr.model.Comment2;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.EmployeeInfo;
import com.app.inboxhr.model.EmployeeReview;
import com.app.inboxhr.model.Event;
import com.app.inboxhr.model.Helpdesk;
import com.app.inboxhr.model.HelpdeskRequest;
import com.app.inboxhr.model.ItemList2;
import com.app.inboxhr.model.LeaveRequest;
import com.app.inboxhr.model.MapKeyedList;
import com.app.inboxhr.model.MonthDayList;
import com.app.inboxhr.model.NotificationCount;
import com.app.inboxhr.model.Organization;
import com.app.inboxhr.model.PagedExpenseList;
import com.app.inboxhr.model.PagedOvertimeList;
import com.app.inboxhr.model.Post;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.Request;
import com.app.inboxhr.model.Resource;
import com.app.inboxhr.model.ReviewStats;
import com.app.inboxhr.model.Ticket;
import com.app.inboxhr.model.ArchivedAttendanceStats;
import com.app.inboxhr.model.Workspace;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import app.serial.ObjectFiles;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import net.danlew.android.joda.JodaTimeAndroid;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;
import org.json.JSONException;
import org.json.JSONObject;

public class FrontEngine extends Application {
	
	/**
	 * isNetworkAvailable parses this URL and probes its host, so the connectivity check depends on
	 * this server rather than on the API host in apiBaseUrl.
	 */
	public static String cdnBaseUrl = "http://media.example/";
	/**
	 * Prefix for the relative endpoints passed to postRequest, putRequest, deleteRequest and
	 * postMultipartRequest, and for the view URLs the notification methods build. For example, the
	 * endpoint "user/login" becomes apiBaseUrl + "user/login". getText does not add it and expects
	 * a full URL.
	 */
	public static String apiBaseUrl = "https://service.example/api/v3/";

	public static String resourcePrefix = "com.app.inboxhr:drawable/";
	/**
	 * Evaluated once when the class loads, from the external storage root at that moment. Every
	 * download existence check in the tasks looks in this directory.
	 */
	public static File mediaDirectory = new File(Environment.getExternalStorageDirectory() + "/Android/data/com.app.inboxhr/files/");
	
	public static String privacyPolicyUrl = "https://service.example/privacy-policy";
	public static String cryptKey = "YOUR_CRYPT_KEY";
	
	private final int maxThreads = 5;
	public static int retryLimit = 9;
	public static int currentPage = 0;
	public static int selectedPosition = -1;
	public static String pendingMessage = "";
	public static boolean isActive = true;
	public static String selectedFilter = "";
	public static int sortOrder;
	public static String lastMessage = "";	
	public static String lastTitle = "";
	public static String lastBody = "";
	public static boolean isRefreshing = false;
	public static boolean isLoading = false;
	public static boolean isUpdating = false;
	public static int pendingCount;
	public static Uri pendingUri = null;
	public static boolean isDownloading = false;
	public static boolean isSyncing = false;
	public static boolean isPaused = false;
	public static boolean isEmpty = false;
	public static boolean hasNewFeeds = false;
	public static boolean hasNewRequests = false;
	public static boolean hasNewIssues = false;
	public static ChatRoom currentDiscussion;
	public static String feedsFragmentName = "ActivityFeedsFragment";
	public static boolean hasPendingFeeds = false;
	public static boolean hasPendingRequests = false;
	public static boolean hasPendingIssues = false;
	public static boolean hasPendingIdeas = false;
	public static boolean hasPendingDiscussions = false;
	public static boolean hasPendingObservations = false;
	public static boolean hasPendingKnowledge = false;
	public static boolean hasPendingPosts = false;
	public static boolean hasPendingComments = false;
	public static boolean hasPendingAnnouncements = false;
	public static boolean notificationsEnabled = true;
	public static boolean soundEnabled = true;

	public static ArrayList<Resource> articles;
	public static ArrayList<Request> requests;
	public static ArrayList<Integer> pendingIds;
	public static ArrayList<ArrayList<Resource>> articleGroups;
	public static ArrayList<ArrayList<Request>> knowledgeBaseGroups;
	public static ArrayList<Resource> recentArticles;
	public static ArrayList<String> pendingUrls = new ArrayList<String>();
	public static ArrayList<Employee> selectedEmployees = new ArrayList<Employee>();
	public static ArrayList<Integer> pendingNotificationIds = new ArrayList<Integer>();
	public static Bitmap cachedBitmap = null;
	public static Bitmap placeholderBitmap = null;

	public static String lastSender = "";
	public static String lastSubject = "";
	public static String lastPath = "";
	public static Profile currentEmployee;
	public static LeaveRequest currentRequest;
	public static ArrayList<String> imageUrls = new ArrayList<String>();
	public static ArrayList<String> thumbUrls = new ArrayList<String>();
	public static ArrayList<String> videoUrls = new ArrayList<String>();
	public static Bitmap avatarBitmap = null;
	public static ArrayList<Bitmap> bitmapCache = new ArrayList<Bitmap>();
	public static int loadedCount = 0;
	public static int totalCount = 0;
	public static boolean isInitialized = false;
	
	/**
	 * Holds the full Authorization header value. renewToken sets it to "Bearer: " followed by the
	 * token. The tasks and the repeat after a renewal send it as is, so it stays empty until a
	 * login succeeds or other code sets it.
	 */
	public static String authorization = "";
	public static TimeZone timeZone;
	public static String lastError = "";
	public static String lastStatus = "";
	public static int retryCount = 0;
	public static JSONObject pendingPayload = new JSONObject();	
	
	public static int pageNumber = 1;
	public static int offset = 0;
	public static int batchSize = 1;
	public static int batchOffset = 0;
	public static Date startDate;
	public static Date endDate;
	public static long activityFeedLoadTime;
	public static long discussionLoadTime;
	public static long requestLoadTime;
	public static long handbookLoadTime;
	public static long knowledgeBaseLoadTime;
	public static long helpDeskLoadTime;
	public static long activeIssuesLoadTime;
	public static long archivedIssuesLoadTime;
	public static long employeeLoadTime;
	public static long clientLoadTime;
	public static long allIdeasLoadTime;
	public static long myIdeasLoadTime;
	public static long ideaOpinionsLoadTime;
	public static long refreshIntervalMillis = 900000L; //15 minutes
	public static long pollIntervalMillis = 30000L;
	public static boolean isRetrying = false;
	public static boolean isCancelled = false;
	
	public static String lastRequestType = "";
	public static String lastRequestId = "";
	public static String lastNotificationTitle = "";
	public static String lastNotificationBody = "";
	public static boolean hasUnreadFeeds = false;
	public static boolean hasUnreadRequests = false;
	public static boolean hasUnreadIssues = false;
	public static boolean hasUnreadIdeas = false;
	public static boolean hasUnreadDiscussions = false;
	public static boolean hasUnreadKnowledge = false;
	
	public static JSONObject pendingData = new JSONObject();
	
	static byte[] imageBytes = null;
	static byte[] thumbnailBytes = null;
	static byte[] videoBytes = null;
	static byte[] attachmentBytes = null;
	static byte[] signatureBytes = null;
	static byte[] documentBytes = null;
	
	/**
	 * Set in onCreate to the framework-created Application. getInstance falls back to a bare
	 * instance only if onCreate has not run yet.
	 */
	private static FrontEngine instance;
	private static String error_description = "";
	public static ArrayList<Integer> readIds = new ArrayList<Integer>();
	public static Date reminderDate;
	public static com.app.inboxhr.model.LeaveType userSettings;
	public static boolean ideasUpToDate = true;

	/**
	 * Each save method rebuilds these from the files directory of the context it is given. They
	 * carry no state between calls beyond the last path assigned.
	 */
	private File notificationDiscussionsFile;
	private File notificationRequestsFile;
	private File notificationPostsFile;
	private File deletedDiscussionNotificationsFile;
	private File observationNotificationsFile;
	private File ideaNotificationsFile;
	private File issueNotificationsFile;
	private File knowledgeNotificationsFile;
	/**
	 * postMultipartRequest reads this through getImageData as the "picture" part, so it must be
	 * set with setImageData before that call.
	 */
	public byte[] imageData;
	public String imageName;
	public String statusText = "";
	public int notificationCount = 0;
	/**
	 * The context passed to the most recent save or delete notification method. The inner tasks
	 * read it on their background thread when they run, so a later call replaces the context that
	 * still-queued tasks will use.
	 */
	Context appContext;
	private PowerManager.WakeLock wakeLock;
	private BrandTheme session;
	private Tracker tracker;
	/**
	 * Overwritten by each POST that triggers a renewal, with the endpoint and body of that
	 * request.
	 */
	private String savedEndpoint = "";
	private String savedBody = "";
	// Set on the thread while a renewal and its one repeat run, so that a second rejection is
	// returned instead of renewed again.
	private static final ThreadLocal<Boolean> renewing = new ThreadLocal<Boolean>();
	public int selectedIndex = 0;
	public boolean firstLaunch = true;
	public double latitude = 0.0;
	public double longitude = 0.0;
	/**
	 * downloadFile asks this helper whether external storage is mounted before choosing
	 * mediaDirectory or the internal files directory.
	 */
	AppUtils storageHelper = new AppUtils();
	
	/**
	 * Returned by getProfile. When the app is marked open, the save methods read its user id to
	 * build the statistics URL, so setUser must have been called before a notification arrives in
	 * that state.
	 */
	private Profile user;
	private Organization company;
	private Event configuration;
	private Post feed;
	private PagedOvertimeList feedList;
	private Request knowledgeBase;
	private Helpdesk helpdesk;
	private HelpdeskRequest dashboard;
	private Ticket issue;
	private EmployeeReview observation;
	private Announcement idea;
	private Comment2 comment;
	private Employee attachment;
	private ItemList2 poll;
	private ArrayList<Workspace> comments = new ArrayList<Workspace>();
	private PagedExpenseList statistics;
	private NotificationCount notificationsCount;
	private ArrayList<Employee> attachmentList;
	private ArrayList<Profile> userList;
	

	
	@Override
	public void onCreate() {
		super.onCreate();
		// Publishing the instance here is what makes getInstance return this context-bearing
		// object rather than a new bare one. JodaTimeAndroid.init then sets up Joda-Time's time
		// zone data for the app.
		instance = this;
		JodaTimeAndroid.init(this); 
	}

	
	 /**
	  * Returns the instance published by onCreate. If called before onCreate, it creates a
	  * FrontEngine with no base context, on which methods that use the context, such as
	  * getFilesDir or getApplicationContext, cannot work.
	  */
	 public static FrontEngine getInstance() {
		 if (instance == null) {
			 instance = new FrontEngine();
		 }
		 return instance;
	 }
	 
	 
	 /**
	  * Reverses encrypt. It base64-decodes the input, decrypts it with JNCryptor using cryptKey as
	  * the password, and turns the bytes back into a string. A CryptorException is printed and
	  * yields an empty result.
	  */
	 public static String decrypt (String str) {
		 	String pessoa = getInstance().cryptKey;
		    JNCryptor j = new AES256JNCryptor();

			// An input that is not valid base64 makes Base64.decode throw
			// IllegalArgumentException, which is not caught here and reaches the caller.
			byte[] teste = Base64.decode(str, Base64.DEFAULT);

		    // Stays empty when decryption fails, so the method then returns "".
		    byte[] test2 = new byte[0];

		    try {
		      test2 = j.decryptData(teste, pessoa.toCharArray());
		      System.out.println("Before Base 64 Decode: " + test2);
		    }
		    catch (CryptorException e) {
		      e.printStackTrace();
		    }
		    // Encoding and then decoding with the same flags yields the same bytes as test2. The
		    // string is built with the platform default charset, which matches the getBytes call
		    // in encrypt.
		    String encodedBytes = Base64.encodeToString(test2, Base64.DEFAULT);
		    byte[] abc = Base64.decode(encodedBytes, Base64.DEFAULT);
		    String decodedBytes = new String(abc);
		    return decodedBytes;
	  }
	 

	/**
	 * The id must be the one the notification was posted with. DiscussionDeleteTask passes the nid
	 * value stored by the save methods, which is appId + id.
	 */
	public static void cancelNotification(Context c, int notifyId) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager nMgr = (NotificationManager) c.getSystemService(ns);
		nMgr.cancel(notifyId);
	}
	
	/**
	 * Deletes a file, or a directory depth first. It returns false as soon as any child fails to
	 * delete, leaving the rest of that directory in place, and true only when the final delete of
	 * fileOrDirectory succeeds.
	 */
	private boolean deleteRecursive(File fileOrDirectory) {
	    boolean success = false;
		if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
	        for (String child : fileOrDirectory.list()) {
	            if (!deleteRecursive(new File(fileOrDirectory, child))) {
	                return success;
	            }
	        }
	    }
		// The null check guards only the directory branch, so a null argument throws
		// NullPointerException here. A directory reaches this point only after every child was
		// removed.
		success = fileOrDirectory.delete();
	    return success;
	 }
	
	
	/**
	 * Encrypts the string's default-charset bytes with JNCryptor using cryptKey as the password
	 * and returns the result as single-line base64. On a CryptorException it returns "".
	 * renewToken passes stored values through decrypt, so credentials saved in preferences are
	 * expected in this format.
	 */
	public static String encrypt (String str) {
        String pessoa = getInstance().cryptKey;
		JNCryptor j = new AES256JNCryptor();
		byte[] test5 = null;
	    try {	    	
			// JNCryptor's password-based format adds random salts and an IV, so encrypting the
			// same string twice gives different output. Compare values by decrypting them, not by
			// their encrypted form.
			test5 = j.encryptData(str.getBytes(), pessoa.toCharArray());
		} catch (CryptorException e) {
			e.printStackTrace();
		}	    
	    String encodedBytes = "";
	    if (test5 != null) {	
	    	// NO_WRAP keeps the output on one line, which suits storage as a preference string.
	    	// The DEFAULT flag in decrypt still accepts it.
	    	encodedBytes = Base64.encodeToString(test5, Base64.NO_WRAP);
	    	Log.d("LOG", "JNCryptor encoded");
	    }
	    return encodedBytes;			
	}

	
	
	/**
	 * Sends body as a UTF-8 POST to apiBaseUrl + endpoint and returns status "success" only for
	 * HTTP 200, "error" for any other code with the response body, or "errorConnection" when
	 * offline or on an exception. It may return null: after a renewal whose token is empty, the
	 * method returns without making the repeat call. Callers must check for null before reading
	 * keys.
	 */
	@SuppressWarnings("deprecation")
	public HashMap<String, String> postRequest(String endpoint, String body, String[] headers, Context c) {
		HttpResponse postResponse = null;
		int result_code = 0;
		String result = "";
		HashMap<String, String> output = new HashMap<String, String>();

		// make sure the network is available
		if (!isNetworkAvailable(c)) {
			// Code "0" with empty data marks a request that was never sent. Exceptions after
			// execute keep the real code: an IOException while reading a 500 body returns
			// "errorConnection" with code "500".
			output.put("status", "errorConnection");
			output.put("code", String.valueOf(result_code));
			output.put("data", result);
			return output;
		}
		
		StringBuilder builder = new StringBuilder(); 
		HttpClient client = new DefaultHttpClient(); 
		HttpPost post = new HttpPost(apiBaseUrl + endpoint);

		try {
			
			// Only the charset is fixed here. The Content-Type header must come from the caller's
			// headers array.
			StringEntity str = new StringEntity(body, "UTF-8");
			
			post.setEntity(str);
			
			//Add additional headers
			int len = headers.length;
			// Headers come as flat name/value pairs. For example, {"Content-Type",
			// "application/json", "Authorization", token} adds two headers. An odd-length array
			// throws ArrayIndexOutOfBoundsException inside the try, which the final catch turns
			// into "errorConnection".
			if (len > 0) {
				for (int a = 0; a < len; a = a + 2) {
					post.addHeader(headers[a], headers[a + 1]);
				}
			}
			
			//Execute request
			postResponse = client.execute(post);
			result_code = postResponse.getStatusLine().getStatusCode();
			
			//On an authentication failure log in again and repeat the request once; null if the login fails
			if ((result_code == 401 || result_code == 400) && renewing.get() == null) {
				// Remembers the request that triggered the renewal; these fields are overwritten
				// by each renewal.
				savedEndpoint = endpoint;
				savedBody = body;
				HashMap<String, String> retried = null;
				Log.d("Renew Token", "step 1");
				// The flag is set before renewToken runs. As a result, the login POST inside
				// renewToken and the repeat below both return their own 401 or 400 as an error map
				// instead of renewing again.
				renewing.set(true);
				try {
					if (!renewToken(c).equals("")) {
						Log.d("Renew Token", "step 3");
						// The repeat sends only the JSON content type and the new Authorization
						// value, so any other headers the caller passed are not sent the second
						// time.
						retried = postRequest(endpoint, body, new String[] {"Content-Type", "application/json", "Authorization", FrontEngine.authorization}, c);
					}
				} finally {
					// Clearing the flag in finally lets the next request on this thread renew
					// again even if renewToken threw.
					renewing.remove();
				}
				return retried;
			}
		
			// Lines are joined without separators. A body of "{\"a\":1,\n\"b\":2}" becomes one
			// line, which still parses as JSON because newlines there are only whitespace.
			HttpEntity entity = postResponse.getEntity(); 	
			InputStream content = entity.getContent(); 	
			  
			BufferedReader buff = new BufferedReader(new InputStreamReader(content));
			String line; 			  
			while ((line = buff.readLine()) != null) {
				builder.append(line); 
			} 
		
			// Only 200 counts as success. A 201 or 204 is reported as "error" with its body and
			// code.
			if (result_code == 200) {
				output.put("status", "success");				
				output.put("code", String.valueOf(result_code));
				output.put("data", builder.toString());
			}
			else {
				output.put("status", "error");
				output.put("code", String.valueOf(result_code));
				output.put("data", builder.toString());				
			}
			
		} catch (ClientProtocolException e) {
			output.put("status", "errorConnection");
			output.put("code", String.valueOf(result_code));
			output.put("data", result);
		} catch (IOException e) {
			output.put("status", "errorConnection");
			output.put("code", String.valueOf(result_code));
			output.put("data", result);
		} catch (Exception e) {
			output.put("status", "errorConnection");
			output.put("code", String.valueOf(result_code));
			output.put("data", result);
		}
		return output;
	}


	
	/**
	 * Same contract and header rules as postRequest, but with no body and no renewal. A 401 or 400
	 * comes back as status "error" with that code.
	 */
	@SuppressWarnings("deprecation")
	public HashMap<String, String> deleteRequest(String endpoint, String[] headers, Context c) {
		HttpResponse getResponse = null;
		int result_code = 0;
		String result = "";
		HashMap<String, String> output = new HashMap<String, String>();
		
		// make sure the network is available
		if (!isNetworkAvailable(c)) {
			output.put("status", "errorConnection");
			output.put("code", String.valueOf(result_code));
			output.put("data", result);
			return output;
		}
		
		StringBuilder builder = new StringBuilder(); 
		HttpClient client = new DefaultHttpClient(); 
		HttpDelete delete = new HttpDelete(apiBaseUrl + endpoint);
		

		try {
			
			//Add additional headers
			int len = headers.length;
			if (len > 0) {
				for (int a = 0; a < len; a = a + 2) {
					delete.addHeader(headers[a], headers[a + 1]);
				}
			}
		
			// Any failure after this point, including reading the response body, yields
			// "errorConnection" with the code read so far.
			getResponse = client.execute(delete);
		        		
			result_code = getResponse.getStatusLine().getStatusCode();
		
			HttpEntity entity = getResponse.getEntity(); 				  
			InputStream content = entity.getContent(); 				  
			BufferedReader buff = new BufferedReader(new InputStreamReader(content));
			String line; 				  
			while ((line = buff.readLine()) != null) {
				builder.append(line); 
			} 	
			if (result_code == 200) {
				output.put("status", "success");
				output.put("code", String.valueOf(result_code));
				output.put("data", builder.toString());				
			} else {				
				output.put("status", "error");
				output.put("code", String.valueOf(result_code));
				output.put("data", builder.toString());				
			}
			
		} catch (ClientProtocolException e) {
			output.put("status", "errorConnection");
			output.put("code", String.valueOf(result_code));
			output.put("data", result);
		} catch (IOException e) {
			output.put("status", "errorConnection");
			output.put("code", String.valueOf(result_code));
			output.put("data", result);
		} catch (Exception e) {
			output.put("status", "errorConnection");
			output.put("code", String.valueOf(result_code));
			output.put("data", result);
		}
		return output;
	}
	
	
	/**
	 * Uploads imageData as a multipart "picture" part, together with form fields. params[1] is the
	 * endpoint appended to apiBaseUrl, and name/value pairs start at params[2]. For example, {x,
	 * "profile/upload", "user_id", "5"} posts one field user_id=5. There is no renewal on 401 or
	 * 400.
	 */
	@SuppressWarnings("deprecation")
	public HashMap<String, String> postMultipartRequest(String[] params, String[] headers, Context c) {
		HttpResponse postResponse = null;
		int result_code = 0;
		HashMap<String, String> output = new HashMap<String, String>();
		
		// make sure the network is available
		if (!isNetworkAvailable(c)) {
			output.put("status", "errorConnection");
			output.put("code", String.valueOf(0));
			output.put("data", "");
		} else {
			StringBuilder builder = new StringBuilder(); 
			HttpClient client = new DefaultHttpClient(); 
			HttpPost post = new HttpPost(apiBaseUrl + params[1]);
			
			//Add additional headers
			int len = headers.length;
			// This header loop runs before the try block, so an odd-length headers array throws
			// out of the method instead of returning "errorConnection".
			if (len > 0) {
				for (int a = 0; a < len; a = a + 2) {
					post.addHeader(headers[a], headers[a + 1]);
				}
			}
			
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// The image is always sent as "file.jpg" with type image/jpg, whatever bytes
			// setImageData received.
			entity.addPart("picture", new ByteArrayBody(getInstance().getImageData(), "image/jpg", "file.jpg"));
			
			try {
				//Form fields are name/value pairs starting at index 2
				int paramsLen = params.length;
				// An odd number of entries after index 1 throws ArrayIndexOutOfBoundsException,
				// which the final catch reports as "errorConnection".
				for (int a = 2; a < paramsLen; a = a + 2) {
					entity.addPart(new FormBodyPart(params[a], new StringBody(params[a + 1])));
				}
				post.setEntity(entity);
				
				postResponse = client.execute(post);
				result_code = postResponse.getStatusLine().getStatusCode();
				
				InputStream content = postResponse.getEntity().getContent(); 				  
				BufferedReader buff = new BufferedReader(new InputStreamReader(content));
				String line; 				  
				while ((line = buff.readLine()) != null) {
					builder.append(line); 
				}
				// Both outcomes return from inside the try, so the return at the end is reached
				// only when offline or after a caught exception.
				if (result_code == 200) {
					output.put("status", "success");
					output.put("code", String.valueOf(result_code));
					output.put("data", builder.toString());
					return output;
				}
				output.put("status", "error");
				output.put("code", String.valueOf(result_code));
				output.put("data", builder.toString());
				return output;
			} catch (ClientProtocolException e) {
				output.put("status", "errorConnection");
				output.put("code", String.valueOf(result_code));
				output.put("data", "");
			} catch (IOException e) {
				output.put("status", "errorConnection");
				output.put("code", String.valueOf(result_code));
				output.put("data", "");
			} catch (Exception e) {
				output.put("status", "errorConnection");
				output.put("code", String.valueOf(result_code));
				output.put("data", "");
			}
		}
		return output;
	}
	
	
	/**
	 * Same contract and header rules as postRequest, with a UTF-8 body but no renewal. Only 200 is
	 * "success".
	 */
	@SuppressWarnings("deprecation")
	public HashMap<String, String> putRequest(String endpoint, String body, String[] headers, Context c) {
		HttpResponse getResponse = null;
		int result_code = 0;
		String result = "";
		HashMap<String, String> output = new HashMap<String, String>();
		
		// make sure the network is available
		if (!isNetworkAvailable(c)) {
			output.put("status", "errorConnection");
			output.put("code", String.valueOf(result_code));
			output.put("data", result);
			return output;
		}
		
		StringBuilder builder = new StringBuilder(); 
		HttpClient client = new DefaultHttpClient(); 
		HttpPut put = new HttpPut(apiBaseUrl + endpoint);
		

		try {
			StringEntity str = new StringEntity(body, "UTF-8");
			
			put.setEntity(str);
			
			int len = headers.length;
			if (len > 0) {
				for (int a = 0; a < len; a = a + 2) {
					put.addHeader(headers[a], headers[a + 1]);
				}
			}
			
			getResponse = client.execute(put);
		        		
			result_code = getResponse.getStatusLine().getStatusCode();
		
			HttpEntity entity = getResponse.getEntity(); 				  
			InputStream content = entity.getContent(); 				  
			BufferedReader buff = new BufferedReader(new InputStreamReader(content));
			String line; 				  
			while ((line = buff.readLine()) != null) {
				builder.append(line); 
			} 	
			if (result_code == 200) {
				output.put("status", "success");
				output.put("code", String.valueOf(result_code));
				output.put("data", builder.toString());				
			} else {
				output.put("status", "error");
				output.put("code", String.valueOf(result_code));
				output.put("data", builder.toString());				
			}
			
		} catch (ClientProtocolException e) {
			output.put("status", "errorConnection");
			output.put("code", String.valueOf(result_code));
			output.put("data", result);
		} catch (IOException e) {
			output.put("status", "errorConnection");
			output.put("code", String.valueOf(result_code));
			output.put("data", result);
		} catch (Exception e) {
			output.put("status", "errorConnection");
			output.put("code", String.valueOf(result_code));
			output.put("data", result);
		}
		return output;
	}
	

	/**
	 * GETs a full URL, not one joined with apiBaseUrl, and returns the raw body whatever the
	 * status code. It returns the sentinel "errorConnection" when offline or on an IOException,
	 * and "" on a ClientProtocolException. Runtime exceptions, such as those from an odd-length
	 * headers array, propagate to the calling task.
	 */
	public String getText(String url, String[] headers, Context c) {
		 
		if (!isNetworkAvailable(c)) {
			// NotificationCountTask compares the result against this exact string. The other tasks
			// simply fail to parse it as JSON and skip their broadcast.
			return "errorConnection";
		}
		HttpResponse getResponse = null;
		StringBuilder builder = new StringBuilder(); 
		HttpClient client = new DefaultHttpClient(); 
		HttpGet get = new HttpGet(url);		
		String result = "";		
		try {
			//Add additional headers
			int len = headers.length;
			if (len > 0) {
				for (int a = 0; a < len; a = a + 2) {
					get.addHeader(headers[a], headers[a + 1]);
				}
			}

			getResponse = client.execute(get); 			
			int result_code = getResponse.getStatusLine().getStatusCode();
			//On an authentication failure log in again and repeat the request once
			if ((result_code == 401 || result_code == 400) && renewing.get() == null) {
				Log.d("Renew Token", "step 1");
				renewing.set(true);
				try {
					if (!renewToken(c).equals("")) {
						Log.d("Renew Token", "step 3");
						// If renewToken returns an empty token, nothing is repeated and "" is
						// returned. The tasks then fail to parse it and do not broadcast.
						result = getText(url, new String[] {"Content-Type", "application/json", "Authorization", FrontEngine.authorization}, c);
					}
				} finally {
					renewing.remove();
				}
				Log.d("Renew Token", "step 4");
				return result;
			}
			HttpEntity entity = getResponse.getEntity(); 
			
			// Read the contents of an entity and return it as a String.
			InputStream content = entity.getContent(); 
		
			// The body of an error status, for example a 500 page, is returned the same way as a
			// 200 body. Callers tell errors apart only by the JSON content.
			BufferedReader buff = new BufferedReader(new InputStreamReader(content), 8192);
			String line; 		  
			while ((line = buff.readLine()) != null) {
				builder.append(line); 
			} 
			
			result = builder.toString(); 
		}
		catch (ClientProtocolException e) {
			Log.d("testting", "testing ClientProtocolException" + e.getMessage() + "aa" + e.getLocalizedMessage());
		}
		catch (IOException e) {
			result = String.valueOf("errorConnection");
		}
		return result;
	}

	/**
	 * Returns true when the device reports an active network and the cdnBaseUrl host resolves
	 * without an IOException. The probe can block for up to 7000 ms and does network I/O, so it
	 * must run off the main thread.
	 */
	public boolean isNetworkAvailable(Context c) {
		boolean isConnected = false;
	    ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
	    // if no network is available networkInfo will be null
	    // otherwise check if we are connected
	    if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
	    	try
	        {
	    		//Resolve the server host and ping it; the ping result itself is not used
	    		InetAddress.getByName(Uri.parse(cdnBaseUrl).getHost()).isReachable(7000);
	    		// For example, if the host resolves but does not answer within 7000 ms,
	    		// isReachable returns false and this still sets true. Only an unknown host or an
	    		// IOException gives false.
	    		isConnected = true;
	        }
	        catch (UnknownHostException e)
	        {
	            e.printStackTrace();
	            isConnected = false;
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	            isConnected = false;
	        }
	    }
	    return isConnected;
	}
	
	/**
	 * Logs in with the email and password stored encrypted in the OAUTH_PREF preferences. On a 200
	 * it stores the new "Bearer: " token in authorization. It returns authorization in every case,
	 * so a failed login returns the previous value, and "" only if no token was ever set.
	 */
	@SuppressWarnings("deprecation")
	public String renewToken(Context c) {
		
		String body = "";
		SharedPreferences prefs = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
	    String userEmail = prefs.getString("USER_EMAIL", "");
	    String userPassword = prefs.getString("USER_PASSWORD", "");
	    JSONObject data = new JSONObject();	
		try {
			// Both values pass through decrypt, so they must have been saved with encrypt. A
			// missing preference is decrypted from the empty default.
			data.put("email", FrontEngine.decrypt(userEmail));
			data.put("password", FrontEngine.decrypt(userPassword));		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		body = data.toString();
		
		// When reached from a retry in postRequest or getText, the renewing flag is already set,
		// so a rejected login comes back here as an error map rather than triggering another
		// renewal.
		HashMap<String, String> response = postRequest("user/login", body, new String[] {"Content-Type", "application/json"}, c);
		String status = response.get("status");
		String code = response.get("code");
		String message = response.get("data");
		try {
			if (status.equals("success")) {
				Log.d("Renew Token", "step 2");
				JSONObject obj = new JSONObject(message);
				String access_token = obj.getString("access_token");				
				Log.d("Renew Token", "access_token received");
				// For example, an access_token of "abc" gives the header value "Bearer: abc",
				// colon included.
				FrontEngine.authorization = "Bearer: " + access_token;			
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
			
		return FrontEngine.authorization;
	}
	

	 
	 /**
	  * Handles a leave-request push. It copies the app-closed state into IS_APP_CLOSED_REQUESTS,
	  * appends a record to notificationrequests.ser unless one with the same id is already stored,
	  * then starts RequestTask to fetch the request and refresh requests.ser. Unlike the other
	  * save methods, it does not start NotificationCountTask.
	  */
	 public void saveRequestNotification(int appId, int id, String message, Context c) {		 
			//Copy the "IS_APP_CLOSED" state into the requests flag
			SharedPreferences prefs = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
			// The copy maps "YES" to "YES", "NO" to "NO", and anything else, including the
			// missing-key default "NOTHING", to "YES".
			String IsAppClosed = prefs.getString("IS_APP_CLOSED", "NOTHING");
			if (IsAppClosed.equals("YES"))
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_REQUESTS", "YES").commit();
			}
			else if (IsAppClosed.equals("NO"))
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_REQUESTS", "NO").commit();				 
			}
			else
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_REQUESTS", "YES").commit();
			}
			
			String notificationAction = "";
			String requestNotificationAction = "";
			// Any appId other than these two codes leaves both actions empty. RequestTask then
			// takes its update branch, because the action is not "newRequest".
			if (appId == AppConstants.REQUEST_CODE_1001) {
				notificationAction = "newRequest"; 
				requestNotificationAction = "newRequest";
			} else if (appId == AppConstants.REQUEST_CODE_1002) {
				notificationAction = "requestStatus";
				requestNotificationAction = "requestStatus";
			} 
			
			//Check if there is a duplicate notification and if the archives has the identifier
			ArrayList<HashMap<String, String>> notificationsArray = new ArrayList<HashMap<String, String>>();	
			
			notificationRequestsFile = new File(c.getFilesDir(), "notificationrequests.ser");		

			   if (notificationRequestsFile.exists()) {
				   try {
					   // If reading or parsing fails, the list stays empty, but the file is still
					   // deleted below. The rewrite then holds only the new record, and earlier
					   // records are lost.
					   String cachedData = (String) ObjectFiles.readObjectFromFile(notificationRequestsFile);
					   Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
						}.getType();
					   notificationsArray = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, type);
				   } catch (NotSerializableException e) {
					   e.printStackTrace();
				   } catch (ClassNotFoundException e) {
					   e.printStackTrace();
				   } catch (IOException e) {
					   e.printStackTrace();
				   }					
					// The file is removed and written again in full, since writeStringToFile is
					// given the whole updated list.
					notificationRequestsFile.delete();
			   } else {
				   notificationsArray = new ArrayList<HashMap<String, String>>();	
			   }

			   boolean exists = false;
			   // Duplicates are detected by comparing the stored "id" string with the new id. Two
			   // pushes for request 12 leave a single record, whatever their appId.
			   if (notificationsArray.size() > 0) {							
					int nSize = notificationsArray.size();
					for (int e = 0; e < nSize; e++) {
						if (notificationsArray.get(e).get("id").equals(String.valueOf(id))) {
							exists = true;
						}
					}				
				} 
				
			   if (!exists) {
				   HashMap<String, String> aData = new HashMap<String, String>();
				   aData.put("type", notificationAction);
				   aData.put("id", String.valueOf(id));
				   // nid is the sum of the two numbers. With appId 5 and id 12 it is "17", the
				   // same as appId 6 with id 11, so different pushes can share a notification id.
				   aData.put("nid", String.valueOf(appId + id)); 
				   aData.put("message", message);					
				   notificationsArray.add(aData);
			   }
			
				try {
					ObjectFiles.writeStringToFile(new Gson().toJson(notificationsArray), notificationRequestsFile);
				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				// Must be set before the task starts, because RequestTask resolves requests.ser
				// and calls getText with appContext.
				appContext = c;
				if (appId == AppConstants.REQUEST_CODE_1001) {
					requestNotificationAction = "newRequest";
				} else if (appId == AppConstants.REQUEST_CODE_1002) {
					requestNotificationAction = "requestStatus";
				} 
				
				
				String base = apiBaseUrl + "request/view?id=" + id;
				// RequestTask reads its arguments by position: 0 is the URL, 1 the action, 2 the
				// id, 3 the appId and 4 the message. The last three are echoed in the broadcast.
				new FrontEngine.RequestTask().execute(new String[] {base, requestNotificationAction, String.valueOf(id), String.valueOf(appId), message});
	 } 
	 
	 
	 /**
	  * Handles a reply on a helpdesk issue. It records IS_APP_CLOSED_ISSUE, starts
	  * NotificationCountTask when the app is marked open, appends a deduplicated "IssueReply"
	  * record with helpdesk and segment ids to notificationissues.ser, and starts IssueTask in its
	  * update mode.
	  */
	 public void saveIssueReplyNotification(int appId, int id, String message, JSONObject extras, Context c) {
		appContext = c;
		
		SharedPreferences prefs = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
		String IsAppClosed = prefs.getString("IS_APP_CLOSED", "NOTHING");
		if (IsAppClosed.equals("YES"))
		{
			SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
			prefs1.edit().putString("IS_APP_CLOSED_ISSUE", "YES").commit();
		}
		else if (IsAppClosed.equals("NO"))
		{
			// getProfile must be non-null here, or this line throws before anything is stored. The
			// count task is queued before the notification list is written.
			String base = apiBaseUrl + "notifications/statistics?user_id=" + String.valueOf(getProfile().getUserId());
			new FrontEngine.NotificationCountTask().execute(new String[] {base});
			SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
			prefs1.edit().putString("IS_APP_CLOSED_ISSUE", "NO").commit();				 
		}
		else
		{
			SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
			prefs1.edit().putString("IS_APP_CLOSED_ISSUE", "YES").commit();
		}
			
			appContext = c;
			
			//Check if there is a duplicate notification and if the archives has the identifier
			ArrayList<HashMap<String, String>> notificationsArray = new ArrayList<HashMap<String, String>>();	
			
			// New-issue notifications use the same file, so a reply and a new issue with the same
			// id are stored once.
			issueNotificationsFile = new File(c.getFilesDir(), "notificationissues.ser");		

			   if (issueNotificationsFile.exists()) {
				   try {
					   String cachedData = (String) ObjectFiles.readObjectFromFile(issueNotificationsFile);
					   Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
						}.getType();
					   notificationsArray = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, type);
				   } catch (NotSerializableException e) {
					   e.printStackTrace();
				   } catch (ClassNotFoundException e) {
					   e.printStackTrace();
				   } catch (IOException e) {
					   e.printStackTrace();
				   }					
					issueNotificationsFile.delete();
			   } else {
				   notificationsArray = new ArrayList<HashMap<String, String>>();	
			   }

			   boolean exists = false;
			   if (notificationsArray.size() > 0) {							
					int nSize = notificationsArray.size();
					for (int e = 0; e < nSize; e++) {
						if (notificationsArray.get(e).get("id").equals(String.valueOf(id))) {
							exists = true;
						}
					}				
				} 
				
			   if (!exists) {
				   HashMap<String, String> aData = new HashMap<String, String>();
				   aData.put("type", "IssueReply");
				   aData.put("id", String.valueOf(id));
				   aData.put("nid", String.valueOf(appId + id)); 
				   aData.put("message", message);	
				   
				   try {
					// Missing keys make getString throw after the earlier put has run. An extras
					// object with only helpdesk_id stores hid but no sid.
					if (extras != null) {
						aData.put("hid", extras.getString("helpdesk_id"));
						aData.put("sid", extras.getString("helpdesk_segment_id"));
					}
				   } catch (JSONException e1) {
					e1.printStackTrace();
				   }				   
				   
				   notificationsArray.add(aData);
			   }
			
				try {
					ObjectFiles.writeStringToFile(new Gson().toJson(notificationsArray), issueNotificationsFile);
				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}				
				
				// The action "issueUpdate" differs from "newIssue", so IssueTask moves the
				// matching cached issue to the front instead of adding a new one.
				String base = apiBaseUrl + "helpdesk/issue/view?id=" + id;
				new FrontEngine.IssueTask().execute(new String[] {base, "issueUpdate", String.valueOf(id), String.valueOf(appId), message});
	 } 
	 
	 
	 /**
	  * Same flow as saveIssueReplyNotification, except that the record type is "newIssue" and
	  * IssueTask is started with the "newIssue" action. That action prepends the issue and
	  * downloads the pictures of its creator and assignees.
	  */
	 public void saveNewIssueNotification(int appId, int id, String message, JSONObject extras, Context c) {
		appContext = c;
		
		SharedPreferences prefs = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
		String IsAppClosed = prefs.getString("IS_APP_CLOSED", "NOTHING");
		if (IsAppClosed.equals("YES"))
		{
			SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
			prefs1.edit().putString("IS_APP_CLOSED_ISSUE", "YES").commit();
		}
		else if (IsAppClosed.equals("NO"))
		{
			SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
			prefs1.edit().putString("IS_APP_CLOSED_ISSUE", "NO").commit();
			// As with the other open-app branches, a null profile makes this line throw. Here the
			// preference has already been written when that happens.
			String base = apiBaseUrl + "notifications/statistics?user_id=" + String.valueOf(getProfile().getUserId());
			new FrontEngine.NotificationCountTask().execute(new String[] {base});
		}
		else
		{
			SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
			prefs1.edit().putString("IS_APP_CLOSED_ISSUE", "YES").commit();
		}
			
			//Check if there is a duplicate notification and if the archives has the identifier
			ArrayList<HashMap<String, String>> notificationsArray = new ArrayList<HashMap<String, String>>();	
			
			issueNotificationsFile = new File(c.getFilesDir(), "notificationissues.ser");		

			   if (issueNotificationsFile.exists()) {
				   try {
					   String cachedData = (String) ObjectFiles.readObjectFromFile(issueNotificationsFile);
					   Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
						}.getType();
					   notificationsArray = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, type);
				   } catch (NotSerializableException e) {
					   e.printStackTrace();
				   } catch (ClassNotFoundException e) {
					   e.printStackTrace();
				   } catch (IOException e) {
					   e.printStackTrace();
				   }					
					issueNotificationsFile.delete();
			   } else {
				   notificationsArray = new ArrayList<HashMap<String, String>>();	
			   }

			   boolean exists = false;
			   if (notificationsArray.size() > 0) {							
					int nSize = notificationsArray.size();
					for (int e = 0; e < nSize; e++) {
						if (notificationsArray.get(e).get("id").equals(String.valueOf(id))) {
							exists = true;
						}
					}				
				} 
				
			   if (!exists) {
				   HashMap<String, String> aData = new HashMap<String, String>();
				   aData.put("type", "newIssue");
				   aData.put("id", String.valueOf(id));
				   aData.put("nid", String.valueOf(appId + id)); 
				   aData.put("message", message);		
				   
				   try {
					if (extras != null) {
						aData.put("hid", extras.getString("helpdesk_id"));
						aData.put("sid", extras.getString("helpdesk_segment_id"));
					}
				   } catch (JSONException e1) {
					e1.printStackTrace();
				   }
				   
				   notificationsArray.add(aData);
			   }
			
				try {
					ObjectFiles.writeStringToFile(new Gson().toJson(notificationsArray), issueNotificationsFile);
				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}				
				appContext = c;

				
				String base = apiBaseUrl + "helpdesk/issue/view?id=" + id;
				// The URL's id is the issue id. IssueTask picks the cache file from the helpdesk
				// and segment ids in the fetched issue, not from extras.
				new FrontEngine.IssueTask().execute(new String[] {base, "newIssue", String.valueOf(id), String.valueOf(appId), message});
	 }
	 
	 
	 /**
	  * Handles an idea push. It records IS_APP_CLOSED_IDEA, starts NotificationCountTask when the
	  * app is marked open, appends a deduplicated record to notification_ideas.ser, and starts
	  * IdeaTask. IdeaTask stores the fetched idea in my_ideas.ser or all_ideas.ser depending on
	  * its creator.
	  */
	 public void saveIdeaNotification(int appId, int id, String message, Context c) {		 
		 	appContext = c;
		 	
			SharedPreferences prefs = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
			String IsAppClosed = prefs.getString("IS_APP_CLOSED", "NOTHING");
			if (IsAppClosed.equals("YES"))
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_IDEA", "YES").commit();
			}
			else if (IsAppClosed.equals("NO"))
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_IDEA", "NO").commit();
				String base = apiBaseUrl + "notifications/statistics?user_id=" + String.valueOf(getProfile().getUserId());
				new FrontEngine.NotificationCountTask().execute(new String[] {base});
			}
			else
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_IDEA", "YES").commit();
			}
			
			String notificationAction = "";
			String ideaNotificationAction = "";
			// Only these two codes set a type. Any other appId stores an empty type and passes an
			// empty action, which IdeaTask does not read.
			if (appId == AppConstants.REQUEST_CODE_1301) {
				notificationAction = "statusIdea"; 
				ideaNotificationAction = "statusIdea";
			} else if (appId == AppConstants.REQUEST_CODE_1302) {
				notificationAction = "replyIdea";
				ideaNotificationAction = "replyIdea";
			} 
			
			//Check if there is a duplicate notification and if the archives has the identifier
			ArrayList<HashMap<String, String>> notificationsArray = new ArrayList<HashMap<String, String>>();	
			
			ideaNotificationsFile = new File(c.getFilesDir(), "notification_ideas.ser");		

			   if (ideaNotificationsFile.exists()) {
				   try {
					   String cachedData = (String) ObjectFiles.readObjectFromFile(ideaNotificationsFile);
					   Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
						}.getType();
					   notificationsArray = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, type);
				   } catch (NotSerializableException e) {
					   e.printStackTrace();
				   } catch (ClassNotFoundException e) {
					   e.printStackTrace();
				   } catch (IOException e) {
					   e.printStackTrace();
				   }					
					ideaNotificationsFile.delete();
			   } else {
				   notificationsArray = new ArrayList<HashMap<String, String>>();	
			   }
			   
			   boolean exists = false;
			   if (notificationsArray.size() > 0) {							
					int nSize = notificationsArray.size();
					for (int e = 0; e < nSize; e++) {
						if (notificationsArray.get(e).get("id").equals(String.valueOf(id))) {
							exists = true;
						}
					}				
				} 
				
			   if (!exists) {
				   HashMap<String, String> aData = new HashMap<String, String>();
				   aData.put("type", notificationAction);
				   aData.put("id", String.valueOf(id));
				   aData.put("nid", String.valueOf(appId + id)); 
				   aData.put("message", message);					
				   notificationsArray.add(aData);
			   }
			   
				try {
					ObjectFiles.writeStringToFile(new Gson().toJson(notificationsArray), ideaNotificationsFile);
				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				appContext = c;
				
				String base = apiBaseUrl + "idea/view?id=" + id;
				// IdeaTask reads the id, appId and message from positions 2 to 4 and ignores
				// position 1.
				new FrontEngine.IdeaTask().execute(new String[] {base, ideaNotificationAction, String.valueOf(id), String.valueOf(appId), message});
	 } 
	 
	 
	 /**
	  * Handles an observation push. It records IS_APP_CLOSED_OBSERVATION, starts
	  * NotificationCountTask when the app is marked open, appends a deduplicated record to
	  * notification_observations.ser, and starts ObservationTask for either the employee or the
	  * client observation list.
	  */
	 public void saveObservationNotification(int appId, int id, String message, Context c) {		 
		 		appContext = c;
		 		
				SharedPreferences prefs = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				String IsAppClosed = prefs.getString("IS_APP_CLOSED", "NOTHING");
				if (IsAppClosed.equals("YES"))
				{
					SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
					prefs1.edit().putString("IS_APP_CLOSED_OBSERVATION", "YES").commit();
				}
				else if (IsAppClosed.equals("NO"))
				{
					SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
					prefs1.edit().putString("IS_APP_CLOSED_OBSERVATION", "NO").commit();
					String base = apiBaseUrl + "notifications/statistics?user_id=" + String.valueOf(getProfile().getUserId());
					new FrontEngine.NotificationCountTask().execute(new String[] {base});
				}
				else
				{
					SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
					prefs1.edit().putString("IS_APP_CLOSED_OBSERVATION", "YES").commit();
				}
				
				String notificationAction = "";
				String observationNotificationAction = "";
				// ObservationTask picks its cache file only for these two codes. For any other
				// appId its file stays null, and the task throws at the existence check, so
				// callers must pass one of them.
				if (appId == AppConstants.REQUEST_CODE_1109) {
					notificationAction = "Employee"; 
					observationNotificationAction = "Employee";
				} else if (appId == AppConstants.REQUEST_CODE_1110) {
					notificationAction = "Client";
					observationNotificationAction = "Client";
				} 
				
				//Check if there is a duplicate notification and if the archives has the identifier
				ArrayList<HashMap<String, String>> notificationsArray = new ArrayList<HashMap<String, String>>();	
				
				observationNotificationsFile = new File(c.getFilesDir(), "notification_observations.ser");		

				   if (observationNotificationsFile.exists()) {
					   try {
						   String cachedData = (String) ObjectFiles.readObjectFromFile(observationNotificationsFile);
						   Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
							}.getType();
						   notificationsArray = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, type);
					   } catch (NotSerializableException e) {
						   e.printStackTrace();
					   } catch (ClassNotFoundException e) {
						   e.printStackTrace();
					   } catch (IOException e) {
						   e.printStackTrace();
					   }					
						observationNotificationsFile.delete();
				   } else {
					   notificationsArray = new ArrayList<HashMap<String, String>>();	
				   }
				   
				   boolean exists = false;
				   if (notificationsArray.size() > 0) {							
						int nSize = notificationsArray.size();
						for (int e = 0; e < nSize; e++) {
							if (notificationsArray.get(e).get("id").equals(String.valueOf(id))) {
								exists = true;
							}
						}				
					} 
					
				   if (!exists) {
					   HashMap<String, String> aData = new HashMap<String, String>();
					   aData.put("type", notificationAction);
					   aData.put("id", String.valueOf(id));
					   aData.put("nid", String.valueOf(appId + id)); 
					   aData.put("message", message);					
					   notificationsArray.add(aData);
				   }
				   
					try {
						ObjectFiles.writeStringToFile(new Gson().toJson(notificationsArray), observationNotificationsFile);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					appContext = c;
					
					// The type parameter carries "Employee" or "Client". For example, id 8 with
					// the employee code requests observations/details?id=8&type=Employee.
					String base = apiBaseUrl + "observations/details?id=" + id + "&type=" + observationNotificationAction;
					new FrontEngine.ObservationTask().execute(new String[] {base, observationNotificationAction, String.valueOf(id), String.valueOf(appId), message});
		 }
	 
	 /**
	  * Handles a new or updated discussion. It records IS_APP_CLOSED_DISCUSSION, starts
	  * NotificationCountTask when the app is marked open, appends a deduplicated record to
	  * notificationdiscussions.ser, and starts DiscussionTask to insert or replace the discussion
	  * in discussions.ser.
	  */
	 public void saveDiscussionNotification(int appId, int id, String message, Context c) {		 
		 	//Saving the calling context
		 	appContext = c;
			
			SharedPreferences prefs = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
			String IsAppClosed = prefs.getString("IS_APP_CLOSED", "NOTHING");
			if (IsAppClosed.equals("YES"))
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_DISCUSSION", "YES").commit();
			}
			else if (IsAppClosed.equals("NO"))
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_DISCUSSION", "NO").commit();
				String base = apiBaseUrl + "notifications/statistics?user_id=" + String.valueOf(getProfile().getUserId());
				new FrontEngine.NotificationCountTask().execute(new String[] {base});
			}
			else
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_DISCUSSION", "YES").commit();
			}
			
			String notificationAction = "";
			String discussionNotificationAction = "";
			if (appId == AppConstants.REQUEST_CODE_1101) { //New Discussion created	
				notificationAction = "newDiscussion"; 
				discussionNotificationAction = "newDiscussion";
			} else if (appId == AppConstants.REQUEST_CODE_1102) { //Discussion updated
				notificationAction = "discussionUpdate";
				discussionNotificationAction = "discussionUpdate";
			} 
			
			//Check if there is a duplicate notification and if the archives has the identifier
			ArrayList<HashMap<String, String>> notificationsArray = new ArrayList<HashMap<String, String>>();	
			
			// Replies use this file too, and DiscussionDeleteTask later reads it to cancel the
			// notification of a deleted discussion by its nid.
			notificationDiscussionsFile = new File(c.getFilesDir(), "notificationdiscussions.ser");		

			   if (notificationDiscussionsFile.exists()) {
				   try {
					   String cachedData = (String) ObjectFiles.readObjectFromFile(notificationDiscussionsFile);
					   Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
						}.getType();
					   notificationsArray = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, type);
				   } catch (NotSerializableException e) {
					   e.printStackTrace();
				   } catch (ClassNotFoundException e) {
					   e.printStackTrace();
				   } catch (IOException e) {
					   e.printStackTrace();
				   }					
				notificationDiscussionsFile.delete();
			   } else {
				   notificationsArray = new ArrayList<HashMap<String, String>>();	
			   }
			   
			   boolean exists = false;
			   if (notificationsArray.size() > 0) {							
					int nSize = notificationsArray.size();
					for (int e = 0; e < nSize; e++) {
						if (notificationsArray.get(e).get("id").equals(String.valueOf(id))) {
							exists = true;
						}
					}				
				} 
				
			   if (!exists) {
				   HashMap<String, String> aData = new HashMap<String, String>();
				   aData.put("type", notificationAction);
				   aData.put("id", String.valueOf(id));
				   aData.put("nid", String.valueOf(appId + id)); 
				   aData.put("message", message);					
				   notificationsArray.add(aData);
			   }
			   
				try {
					ObjectFiles.writeStringToFile(new Gson().toJson(notificationsArray), notificationDiscussionsFile);
				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				//Saving the calling context
				appContext = c;
				
				// These reassignments give the same values as the branch above.
				if (appId == AppConstants.REQUEST_CODE_1101) { //New Discussion created	
					discussionNotificationAction = "newDiscussion";
				} else if (appId == AppConstants.REQUEST_CODE_1102) { //Discussion updated
					discussionNotificationAction = "discussionUpdate";
				} 
				
				
				String base = apiBaseUrl + "discussion/view?id=" + id;
				new FrontEngine.DiscussionTask().execute(new String[] {base, discussionNotificationAction, String.valueOf(id), String.valueOf(appId), message});
	 }
	 
	 /**
	  * Handles a reply in a discussion. It is stored as type "DiscussionReply" in the shared
	  * discussions notification file, but it is fetched with the "discussionUpdate" action, so
	  * DiscussionTask replaces the cached discussion in place rather than adding it.
	  */
	 public void saveDiscussionReplyNotification(int appId, int id, String message, Context c) {
		 	//Saving the calling context
		 	appContext = c;
			
			SharedPreferences prefs = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
			String IsAppClosed = prefs.getString("IS_APP_CLOSED", "NOTHING");
			if (IsAppClosed.equals("YES"))
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_DISCUSSION", "YES").commit();
			}
			else if (IsAppClosed.equals("NO"))
			{
				String base = apiBaseUrl + "notifications/statistics?user_id=" + String.valueOf(getProfile().getUserId());
				new FrontEngine.NotificationCountTask().execute(new String[] {base});
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_DISCUSSION", "NO").commit();				
			}
			else
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_DISCUSSION", "YES").commit();
			}
			
			// The stored type and the task action differ on purpose: the record identifies a
			// reply, while the cache update is the same as for an edited discussion.
			String notificationAction = "DiscussionReply";
			String discussionNotificationAction = "discussionUpdate";
					
			//Check if there is a duplicate notification and if the archives has the identifier
			ArrayList<HashMap<String, String>> notificationsArray = new ArrayList<HashMap<String, String>>();	
			
			notificationDiscussionsFile = new File(c.getFilesDir(), "notificationdiscussions.ser");		

			   if (notificationDiscussionsFile.exists()) {
				   try {
					   String cachedData = (String) ObjectFiles.readObjectFromFile(notificationDiscussionsFile);
					   Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
						}.getType();
					   notificationsArray = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, type);
				   } catch (NotSerializableException e) {
					   e.printStackTrace();
				   } catch (ClassNotFoundException e) {
					   e.printStackTrace();
				   } catch (IOException e) {
					   e.printStackTrace();
				   }					
				notificationDiscussionsFile.delete();
			   } else {
				   notificationsArray = new ArrayList<HashMap<String, String>>();	
			   }
			   
			   boolean exists = false;
			   // Because the file is shared, a reply for discussion 12 after a stored
			   // new-discussion record for 12 is not added again.
			   if (notificationsArray.size() > 0) {							
					int nSize = notificationsArray.size();
					for (int e = 0; e < nSize; e++) {
						if (notificationsArray.get(e).get("id").equals(String.valueOf(id))) {
							exists = true;
						}
					}				
				} 
				
			   if (!exists) {
				   HashMap<String, String> aData = new HashMap<String, String>();
				   aData.put("type", notificationAction);
				   aData.put("id", String.valueOf(id));
				   aData.put("nid", String.valueOf(appId + id)); 
				   aData.put("message", message);					
				   notificationsArray.add(aData);
			   }		
			   
				try {
					ObjectFiles.writeStringToFile(new Gson().toJson(notificationsArray), notificationDiscussionsFile);
				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				String base = apiBaseUrl + "discussion/view?id=" + id;
				new FrontEngine.DiscussionTask().execute(new String[] {base, discussionNotificationAction, String.valueOf(id), String.valueOf(appId), message});
	 }
	 
	 /**
	  * Handles a deleted discussion. Every branch, including "NO", writes "YES" to
	  * IS_APP_CLOSED_DISCUSSION, and no count task is started. The record is appended to
	  * notificationdiscussiondelete.ser with no duplicate check, and DiscussionDeleteTask then
	  * updates the caches without any network call.
	  */
	 public void deleteDiscussionNotification(int appId, int id, String message, Context c) {

			SharedPreferences prefs = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
			String IsAppClosed = prefs.getString("IS_APP_CLOSED", "NOTHING");
			if (IsAppClosed.equals("YES"))
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_DISCUSSION", "YES").commit();
			}
			else if (IsAppClosed.equals("NO"))
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_DISCUSSION", "YES").commit();
			}
			else
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_DISCUSSION", "YES").commit();
			}
			
			appContext = c;
			deletedDiscussionNotificationsFile = new File(c.getFilesDir(), "notificationdiscussiondelete.ser");		
			
			ArrayList<HashMap<String, String>> notificationsArray = new ArrayList<HashMap<String, String>>();		
			   if (deletedDiscussionNotificationsFile.exists()) {
				   try {
					   String cachedData = (String) ObjectFiles.readObjectFromFile(deletedDiscussionNotificationsFile);
					   Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
						}.getType();
					   notificationsArray = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, type);
				   } catch (NotSerializableException e) {
					   e.printStackTrace();
				   } catch (ClassNotFoundException e) {
					   e.printStackTrace();
				   } catch (IOException e) {
					   e.printStackTrace();
				   }					
				deletedDiscussionNotificationsFile.delete();
			   } else {
				   notificationsArray = new ArrayList<HashMap<String, String>>();	
			   }
			   
			   // Each call adds a new entry, even for an id already present, and the entry has no
			   // "type" key.
			   HashMap<String, String> aData = new HashMap<String, String>();
			   aData.put("id", String.valueOf(id));
			   aData.put("nid", String.valueOf(appId + id)); 
			   aData.put("message", message);					
			   notificationsArray.add(aData);
			   
				try {
					ObjectFiles.writeStringToFile(new Gson().toJson(notificationsArray), deletedDiscussionNotificationsFile);
				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				
				// This task takes only three arguments: the id, the appId and the message. It has
				// no URL because nothing is fetched.
				new FrontEngine.DiscussionDeleteTask().execute(new String[] {String.valueOf(id), String.valueOf(appId), message});
	 }
	 
	 
	 
	 /**
	  * Handles an accepted knowledge-base item. It records IS_APP_CLOSED_KNOWLEDGE_BASE, starts
	  * NotificationCountTask when the app is marked open, appends a deduplicated "acceptKB" record
	  * to notificationkb.ser, and starts KnowledgeTask, which prepends the fetched item to
	  * knowledgebase.ser.
	  */
	 public void saveKnowledgeNotification(int appId, int id, String message, Context c) {		 
		 	//Saving the calling context
		 	appContext = c;
			
			SharedPreferences prefs = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
			String IsAppClosed = prefs.getString("IS_APP_CLOSED", "NOTHING");
			if (IsAppClosed.equals("YES"))
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_KNOWLEDGE_BASE", "YES").commit();
			}
			else if (IsAppClosed.equals("NO"))
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_KNOWLEDGE_BASE", "NO").commit();
				String base = apiBaseUrl + "notifications/statistics?user_id=" + String.valueOf(getProfile().getUserId());
				new FrontEngine.NotificationCountTask().execute(new String[] {base});
			}
			else
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_KNOWLEDGE_BASE", "YES").commit();
			}			
			
			String notificationAction = "acceptKB";
			String knowledgeNotificationAction = "acceptKB";			
			
			//Check if there is a duplicate notification and if the archives has the identifier
			ArrayList<HashMap<String, String>> notificationsArray = new ArrayList<HashMap<String, String>>();	
			
			knowledgeNotificationsFile = new File(c.getFilesDir(), "notificationkb.ser");		

			   if (knowledgeNotificationsFile.exists()) {
				   try {
					   String cachedData = (String) ObjectFiles.readObjectFromFile(knowledgeNotificationsFile);
					   Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
						}.getType();
					   notificationsArray = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, type);
				   } catch (NotSerializableException e) {
					   e.printStackTrace();
				   } catch (ClassNotFoundException e) {
					   e.printStackTrace();
				   } catch (IOException e) {
					   e.printStackTrace();
				   }					
					knowledgeNotificationsFile.delete();
			   } else {
				   notificationsArray = new ArrayList<HashMap<String, String>>();	
			   }
			   
			   boolean exists = false;
			   if (notificationsArray.size() > 0) {							
					int nSize = notificationsArray.size();
					for (int e = 0; e < nSize; e++) {
						if (notificationsArray.get(e).get("id").equals(String.valueOf(id))) {
							exists = true;
						}
					}				
				} 
				
			   if (!exists) {
				   HashMap<String, String> aData = new HashMap<String, String>();
				   aData.put("type", notificationAction);
				   aData.put("id", String.valueOf(id));
				   aData.put("nid", String.valueOf(appId + id)); 
				   aData.put("message", message);					
				   notificationsArray.add(aData);
			   }
			   
				try {
					ObjectFiles.writeStringToFile(new Gson().toJson(notificationsArray), knowledgeNotificationsFile);
				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}				
				
				//Saving the calling context
				appContext = c;				
				
				String base = apiBaseUrl + "knowledge-base/view?id=" + id;
				new FrontEngine.KnowledgeTask().execute(new String[] {base, knowledgeNotificationAction, String.valueOf(id), String.valueOf(appId), message});
	 } 
	 
	 
	 /**
	  * Handles a post push. It records IS_APP_CLOSED_POSTS, starts NotificationCountTask when the
	  * app is marked open, appends a record to notificationposts.ser, and starts FeedTask to
	  * prepend the post to feeds.ser and download its images.
	  */
	 public void savePostNotification(int appId, int id, String message, Context c) {
		 
		 	//Saving the calling context
		 	appContext = c;
		 	
			SharedPreferences prefs = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
			String IsAppClosed = prefs.getString("IS_APP_CLOSED", "NOTHING");
			if (IsAppClosed.equals("YES"))
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_POSTS", "YES").commit();
			}
			else if (IsAppClosed.equals("NO"))
			{
				String base = apiBaseUrl + "notifications/statistics?user_id=" + String.valueOf(getProfile().getUserId());
				new FrontEngine.NotificationCountTask().execute(new String[] {base});
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_POSTS", "NO").commit();
			}
			else
			{
				SharedPreferences prefs1 = c.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
				prefs1.edit().putString("IS_APP_CLOSED_POSTS", "YES").commit();
			}				
			
			ArrayList<HashMap<String, String>> notificationsArray = new ArrayList<HashMap<String, String>>();	
			
			notificationPostsFile = new File(c.getFilesDir(), "notificationposts.ser");		

			   if (notificationPostsFile.exists()) {
				   try {
					   String cachedData = (String) ObjectFiles.readObjectFromFile(notificationPostsFile);
					   Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
						}.getType();
					   notificationsArray = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, type);
				   } catch (NotSerializableException e) {
					   e.printStackTrace();
				   } catch (ClassNotFoundException e) {
					   e.printStackTrace();
				   } catch (IOException e) {
					   e.printStackTrace();
				   }					
					notificationPostsFile.delete();
			   } else {
				   notificationsArray = new ArrayList<HashMap<String, String>>();	
			   }
			   // There is no duplicate check here, so two pushes for the same post id add two
			   // records.
			   HashMap<String, String> aData = new HashMap<String, String>();
			   aData.put("id", String.valueOf(id));
			   aData.put("nid", String.valueOf(appId + id)); 
			   aData.put("message", message);					
			   notificationsArray.add(aData);
			   
				try {
					ObjectFiles.writeStringToFile(new Gson().toJson(notificationsArray), notificationPostsFile);
				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}	
				
				String base = apiBaseUrl + "post/view?id=" + id;
				// FeedTask uses its own argument layout: 0 is the URL, 1 the appId, 2 the id and 3
				// the message, with no action string.
				new FrontEngine.FeedTask().execute(new String[] {base, String.valueOf(appId), String.valueOf(id), message});
	 }	
	 
	 public void acquireWakeLock(Context context) {
		 // Releasing the previous lock first means repeated calls hold at most one lock, and the
		 // field always refers to the lock acquired last.
		 if (wakeLock != null) {
			 wakeLock.release();
		 }
		 //Full wake lock that turns the screen on and keeps it on briefly after release
		 wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(805306394, "WakeLock");
		 wakeLock.acquire();
	 }
	 
	 /**
	  * Safe to call when no lock is held. The field is cleared, so a second call does nothing.
	  */
	 public void releaseWakeLock() {
		 if (wakeLock != null) {
			 wakeLock.release();
		 }
		 wakeLock = null;
	 }
	 
	 /**
	  * Sends the in-app DISPLAY_MESSAGE broadcast that every notification task ends with. The
	  * appId, item id and push text travel as the message_int, message_view_int and message
	  * extras.
	  */
	 public void broadcastMessage(Context context, int appId, int id, String message) {
	        Intent intent = new Intent("com.app.inboxhr.DISPLAY_MESSAGE");
	        // Limiting the intent to this package means only this app's receivers get the
	        // broadcast.
	        intent.setPackage(context.getPackageName());
	        intent.putExtra("message_int", appId);
	        intent.putExtra("message_view_int", id);
	        intent.putExtra("message", message);
	        context.sendBroadcast(intent);
	    }
	 
	 /**
	  * Only marks this device as not registered on the server in GCMRegistrar's local state.
	  */
	 public void unregisterFromServer(Context context, String registrationId) {
		 GCMRegistrar.setRegisteredOnServer(context, false);
	 }
	 
	 /**
	  * Shows a modal, non-cancelable dialog from alert_dialog_layout, with the title in
	  * Univers-Bold and the message and OK button in Univers-Light. Both fonts are loaded from
	  * assets on every call.
	  */
	 public void showAlertDialog(Context context, String title, String message) {
		 Typeface boldFont = Typeface.createFromAsset(context.getAssets(), "Univers-Bold.otf");
		 Typeface lightFont = Typeface.createFromAsset(context.getAssets(), "Univers-Light.otf");
		 final Dialog dialog = new Dialog(context, android.R.style.Theme_Light_NoTitleBar);
		 dialog.requestWindowFeature(1);
		 dialog.getWindow().clearFlags(4);
		 dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		 // With cancel disabled, back and outside touches do nothing, and the OK listener set
		 // below is the only way to close the dialog.
		 dialog.setCancelable(false);
		 dialog.setContentView(R.layout.alert_dialog_layout);
		 TextView titleView = (TextView) dialog.findViewById(R.id.dialog_required_signin_text);
		 titleView.setTypeface(boldFont);
		 // An empty title hides the title view. A null title throws here, so callers pass "" when
		 // there is none.
		 if (title.equals("")) {
			 titleView.setVisibility(View.GONE);
		 }
		 TextView messageView = (TextView) dialog.findViewById(R.id.dialog_required_signin_send);
		 messageView.setTypeface(lightFont);
		 TextView okButton = (TextView) dialog.findViewById(R.id.dialog_tasbeeh_continue);
		 okButton.setTypeface(lightFont);
		 titleView.setText(title);
		 messageView.setText(message);
		 okButton.setText("OK");
		 dialog.show();
		 okButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View view) {
				 dialog.dismiss();
			 }
		 });
	 }
	 
	 /**
	  * Created once, on first use, from the tracking id string resource. The method is
	  * synchronized so concurrent callers share one Tracker.
	  */
	 public synchronized Tracker getDefaultTracker() {
		 if (tracker == null) {
			 tracker = GoogleAnalytics.getInstance(this).newTracker(getApplicationContext().getResources().getString(R.string.analytics_tracking_id));
		 }
		 return tracker;
	 }
	 
	/**
	 * Downloads a URL into mediaDirectory when external storage is mounted, and into the app's
	 * internal files directory otherwise. The file takes its name from the last path segment of
	 * the URL. Failures are only logged.
	 */
	public void downloadFile(String fileUrl) {
			
		   // The name is the text after the last slash, query included. For example,
		   // ".../u/abc.jpg?x=1" saves as "abc.jpg?x=1", and a URL ending in "/" would take the
		   // previous segment because split drops trailing empty strings.
		   String[] splitUrl = fileUrl.split("/");
		   String downloadedFileName = splitUrl[splitUrl.length - 1];	   
		     
		     try {
		         URL url = new URL(fileUrl);  
		         
		         Log.d("", "testing url" + url);
		         
		         File outputFile = null;
		 		 
		 		//Save to external storage when it is mounted, otherwise to internal storage
		 		if (storageHelper.isExternalStorageMounted()) {

		           Log.d("", "testing Environment.getExternalStorageDirectory()" + Environment.getExternalStorageDirectory() + " str " + Environment.getExternalStorageDirectory().toString());
		           
		           if (!mediaDirectory.exists()) {
		           	mediaDirectory.mkdirs();
		           }
		           
				   outputFile = new File(mediaDirectory, downloadedFileName);                    
				} else
				{
					// Files saved here are not seen by the tasks' existence checks, which look
					// only in mediaDirectory, so they are downloaded again each time.
					outputFile = new File(getApplicationContext().getFilesDir(), downloadedFileName);   
				}
		         
		         long startTime = System.currentTimeMillis();
		         Log.d("ImageManager", "download begining");
		         Log.d("ImageManager", "download url:" + url);
		         Log.d("ImageManager", "downloaded file name:" + downloadedFileName);
		        
		         /* Open a connection to that URL. */
		         URLConnection ucon = url.openConnection();
		         
		         /*
		          * Define InputStreams to read from the URLConnection.
		          */
		         InputStream is = ucon.getInputStream();
		         BufferedInputStream bis = new BufferedInputStream(is);
		         
		         /*
		          * Read bytes to the Buffer until there is nothing more to read(-1).
		          */
		         ByteArrayBuffer baf = new ByteArrayBuffer(50);
		         int current = 0;
		         // Reads one byte at a time into a growable buffer, so the whole file is held in
		         // memory before anything is written.
		         while ((current = bis.read()) != -1) {
		            baf.append((byte) current);
		         }        

		         // The output file is opened only after the download completes. A failure while
		         // reading leaves any earlier file of that name untouched.
		         FileOutputStream fos = new FileOutputStream(outputFile);
		         try { fos.write(baf.toByteArray()); } finally { fos.close(); }
		         Log.d("ImageManager", "download ready in"
		                         + ((System.currentTimeMillis() - startTime) / 1000L)
		                         + " sec");
		
		} catch (IOException e) {
		     Log.d("ImageManager", "Error: " + e);
		}
	}
	
	/**
	 * Deletes everything in the application's data directory (the parent of the cache directory).
	 */
	public void clearCache(Context context) {	    
	 
		File cacheDir = context.getCacheDir();
		// The parent of the cache directory also contains the files and shared_prefs directories,
		// so this removes the .ser caches and the stored login preferences as well.
		File cache = new File(cacheDir.getParent());	 
	 	if (cache.exists())
	    {
	 	    for (String s : cache.list()) {
	 	    	final File entryToDelete = new File(cache, s);
		        // Only successful deletions are logged. A failing entry is skipped silently, and a
		        // directory whose child failed stays with the remaining children.
		        if (deleteRecursive(entryToDelete)) {
		            Log.i("", String.format("**************** DELETED -> (%s) *******************",
		                    entryToDelete.getAbsolutePath()));
		        }
			}		
  	    }
	}


	public void clearDownloads(Context context) {	    
	 
		// Removes every downloaded media file, so the tasks' existence checks will miss and fetch
		// images again.
		File cache = mediaDirectory;	 
	 	if (cache.exists())
	    {
	 	    for (String s : cache.list()) {
	 	    	final File entryToDelete = new File(cache, s);
		        if (deleteRecursive(entryToDelete)) {
		            Log.i("", String.format("**************** DELETED -> (%s) *******************",
		                    entryToDelete.getAbsolutePath()));
		        }
			}		
  	    }
	}


	public void setCompany(Organization company) {
		this.company = company;
	}

	public void setFeed(Post feed) {
		this.feed = feed;
	}

	public void setHelpdesk(Helpdesk helpdesk) {
		this.helpdesk = helpdesk;
	}

	public void setIdea(Announcement idea) {
		this.idea = idea;
	}

	public void setIssue(Ticket issue) {
		this.issue = issue;
	}

	public void setKnowledgeBase(Request knowledgeBase) {
		this.knowledgeBase = knowledgeBase;
	}

	public void setNotificationsCount(NotificationCount notificationsCount) {
		this.notificationsCount = notificationsCount;
	}

	public void setObservation(EmployeeReview observation) {
		this.observation = observation;
	}

	public void setPoll(ItemList2 poll) {
		this.poll = poll;
	}

	public void setDashboard(HelpdeskRequest dashboard) {
		this.dashboard = dashboard;
	}

	public void setSession(BrandTheme session) {
		this.session = session;
	}

	public void setAttachment(Employee attachment) {
		this.attachment = attachment;
	}

	public void setUser(Profile user) {
		this.user = user;
	}

	public void setFeedList(PagedOvertimeList feedList) {
		this.feedList = feedList;
	}

	public void setStatistics(PagedExpenseList statistics) {
		this.statistics = statistics;
	}

	public void setAttachmentList(ArrayList<Employee> attachmentList) {
		this.attachmentList = attachmentList;
	}

	public void setUserList(ArrayList<Profile> userList) {
		this.userList = userList;
	}

	public void setComments(ArrayList<Workspace> comments) {
		this.comments = comments;
	}

	public ArrayList<Employee> getAttachmentList() {
		return attachmentList;
	}

	public Employee getAttachment() {
		return attachment;
	}

	public PagedOvertimeList getFeedList() {
		return feedList;
	}

	public ArrayList<Profile> getUserList() {
		return userList;
	}

	public Request getKnowledgeBase() {
		return knowledgeBase;
	}

	public Helpdesk getHelpdesk() {
		return helpdesk;
	}

	public HelpdeskRequest getDashboard() {
		return dashboard;
	}

	public Ticket getIssue() {
		return issue;
	}

	public EmployeeReview getObservation() {
		return observation;
	}

	public Announcement getIdea() {
		return idea;
	}

	public ItemList2 getPoll() {
		return poll;
	}

	public ArrayList<Workspace> getComments() {
		return comments;
	}

	public PagedExpenseList getStatistics() {
		return statistics;
	}

	/**
	 * Returns null until setUser is called. The save methods call getUserId on it when the app is
	 * marked open, and IdeaTask uses it to decide whether an idea belongs to the user.
	 */
	public Profile getProfile() {
		return user;
	}

	public BrandTheme getSession() {
		return session;
	}

	public Organization getCompany() {
		return company;
	}

	public Post getFeed() {
		return feed;
	}

	/**
	 * Read by postMultipartRequest as the picture bytes. It returns whatever array was last passed
	 * to setImageData.
	 */
	public byte[] getImageData() {
		return imageData;
	}


	public void setImageData(byte[] data) {
		this.imageData = data;
	}
	 
	 
	 /**
	  * Replaces the static article, request and pending-id lists with new empty ones. Code still
	  * holding the old list objects keeps its old contents.
	  */
	 public void resetLists() {
		 recentArticles = new ArrayList<Resource>();
		 articles = new ArrayList<Resource>();		 
		 requests = new ArrayList<Request>();
		 articleGroups = new ArrayList<ArrayList<Resource>>();
		 knowledgeBaseGroups = new ArrayList<ArrayList<Request>>();		 
		 pendingIds = new ArrayList<Integer>();		 
	 }
	 
	 /**
	  * Fetches one post and, unless it is an announcement, prepends it to the feeds.ser cache and
	  * downloads the pictures it references. It then broadcasts the push. It runs entirely in
	  * doInBackground, so the broadcast goes out from the background thread.
	  */
	 private class FeedTask extends AsyncTask<String, Void, String> {

	        JSONObject response;
	        JSONObject obj;
	        JSONArray errorMessages;
	        String status = "";
	        String message = "";
	        int originTypeId = 0;
	    	int originId = 0;
	    	String originMessage = "";
	    	PagedOvertimeList translatedList;
	    	File model;
	        
	        @Override
	        protected String doInBackground(String... urls) {
	        	
	        	model = new File(appContext.getFilesDir(), "feeds.ser");
	        	
	        	// The current authorization value is read when the task runs. A renewal inside
	        	// getText updates it for later tasks too.
	        	message = FrontEngine.getInstance().getText(urls[0], new String[] {"Content-Type", "application/json", "Authorization", FrontEngine.authorization}, appContext);
	            originTypeId = Integer.parseInt(urls[1]);
		    	originId = Integer.parseInt(urls[2]);
		    	originMessage = urls[3];
		    	
	            try {
	            	// When getText returned "errorConnection" or "", parsing throws JSONException,
	            	// which is printed, and the task ends without a broadcast.
	            	response = new JSONObject(message);
		            if (!response.has("error")) {
		            	
		            	Post feed = new Post(response);
		            	// Announcements are neither cached nor used for downloads, but they still
		            	// reach the broadcast below.
		            	if (!feed.getPostType().equals("Announcement")) {
		            		if (model.exists()) {
				        		 String storedData;
								try {
									storedData = (String) ObjectFiles.readObjectFromFile(model);
									
									translatedList = new Gson().fromJson(storedData, PagedOvertimeList.class);
							
						        } catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
					        	model.delete();	
				        	} else {
				        		translatedList = new PagedOvertimeList(new JSONArray());
				        	}
				        	
				        	// Inserted at index 0 with no check for an existing entry, so a
				        	// repeated push for the same post appears twice in feeds.ser.
				        	translatedList.getItems().add(0, feed);
				        	
				        	try {
								ObjectFiles.writeStringToFile(new Gson().toJson(translatedList), model);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
		            	
			            	// Each picture is fetched only if no file of the same name exists in
			            	// mediaDirectory. For example, two users whose URLs both end in
			            	// "me.jpg" share one file.
			            	if (!feed.getBy().getPictureUrl().equals("")) {
				            	String[] splitUrl = feed.getBy().getPictureUrl().split("/");
								String downloadedFileName = splitUrl[splitUrl.length - 1].toString();	
								   
								File profilePictureUrlFile = new File(FrontEngine.mediaDirectory, downloadedFileName);
								if (!profilePictureUrlFile.exists()) {
									FrontEngine.getInstance().downloadFile(feed.getBy().getPictureUrl());
								}						
							}
							
							if (feed.getBadge() != null && !feed.getBadge().getImageUrl().equals(""))  {
								String[] splitUrl = feed.getBadge().getImageUrl().split("/");
								String downloadedFileName = splitUrl[splitUrl.length - 1].toString();	
								   
								File badgeUrlFile = new File(FrontEngine.mediaDirectory, downloadedFileName);
								if (!badgeUrlFile.exists()) {
									FrontEngine.getInstance().downloadFile(feed.getBadge().getImageUrl());
								}					
							}
							
							if (feed.getTagged() != null && feed.getTagged().size() > 0) {
								for (Post.TaggedUser tagged : feed.getTagged()) {
									if (!tagged.getPictureUrl().equals("")) {
										String[] splitUrl = tagged.getPictureUrl().split("/");
										String downloadedFileName = splitUrl[splitUrl.length - 1].toString();	
										   
										File taggedUrlFile = new File(FrontEngine.mediaDirectory, downloadedFileName);
										if (!taggedUrlFile.exists()) {
											FrontEngine.getInstance().downloadFile(tagged.getPictureUrl());
										}
									}
								}
							} 
							
							if (feed.getPhotoUrls() != null && feed.getPhotoUrls().size() > 0) {
								for (int o = 0; o < feed.getPhotoUrls().size(); o++) {
									
									String fileUrl = feed.getPhotoUrls().get(o);
									// The thumbnail list is read at the same index, so
									// getPhotoSdUrls must have at least as many entries as
									// getPhotoUrls.
									String fileSrcPath = feed.getPhotoSdUrls().get(o);
									if (!fileUrl.equals("")) {
										String[] splitUrl = fileUrl.split("/");
										String downloadedFileName = splitUrl[splitUrl.length - 1].toString();	
										   
										File fileImage = new File(FrontEngine.mediaDirectory, downloadedFileName);
										if (!fileImage.exists()) {
											FrontEngine.getInstance().downloadFile(fileUrl);
										}
										   
										String[] splitThumbnailUrl = fileSrcPath.split("/");
										String downloadedThumbFileName = splitThumbnailUrl[splitThumbnailUrl.length - 1].toString();
										   
										File fileThumbnail = new File(FrontEngine.mediaDirectory, downloadedThumbFileName);
										if (!fileThumbnail.exists()) {
											FrontEngine.getInstance().downloadFile(fileSrcPath);
										}
									}														
								}
							}
		            	}
		            	
	            		// sendBroadcast may be called from this background thread. Receivers still
	            		// run on the main thread.
	            		broadcastMessage(appContext, originTypeId, originId, originMessage);
		        		status = "success";
		            } else {
		            	obj = response.getJSONObject("error");
		                errorMessages = obj.getJSONArray("messages");
		                status = "error";
		            }            
		        } catch (JSONException e) {
		        	e.printStackTrace();
		        }
		       
		        return null;
		    }
	    }
	 
	 /**
	  * Fetches one observation and moves it to the front of the employee or client observation
	  * cache, replacing the earlier entry for the same employee or team. It then downloads that
	  * employee's or team's picture and broadcasts the push.
	  */
	 private class ObservationTask extends AsyncTask<String, Void, String> {

	        JSONObject response;
	        JSONObject obj;
	        JSONArray errorMessages;
	        String status = "";
	        String message = "";
	        int originTypeId = 0;
	    	int originId = 0;
	    	String originMessage = "";
	    	ReviewStats translatedList;
	    	File model;
	        
	        @Override
	        protected String doInBackground(String... urls) {
	        	
	        	message = FrontEngine.getInstance().getText(urls[0], new String[] {"Content-Type", "application/json", "Authorization", FrontEngine.authorization}, appContext);
		    	originId = Integer.parseInt(urls[2]);
	            originTypeId = Integer.parseInt(urls[3]);
		    	originMessage = urls[4];
		    	
	            try {
	            	response = new JSONObject(message);
		            if (!response.has("error")) {
		            	
		            	// This endpoint wraps the observation in a "data" object, unlike the other
		            	// view endpoints, which are parsed directly.
		            	JSONObject data = response.getJSONObject("data");
		            	EmployeeReview feed = new EmployeeReview(data);
		            	
		    	        // Only the two observation codes choose a file. For any other code, model
		    	        // stays null and the existence check throws a NullPointerException that
		    	        // ends the task.
		    	        if (originTypeId == AppConstants.REQUEST_CODE_1109) {
		    	        	model = new File(FrontEngine.this.getFilesDir(), "observations_employee.ser");
		    	        } else if (originTypeId == AppConstants.REQUEST_CODE_1110) {
		    	        	model = new File(FrontEngine.this.getFilesDir(), "observations_client.ser");
		    	        } 
		    	        
	    		        if (model.exists()) {
			        		 String storedData;
							try {
								storedData = (String) ObjectFiles.readObjectFromFile(model);
								
								translatedList = new Gson().fromJson(storedData, ReviewStats.class);
						
					        } catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
				        	model.delete();	
			        	} else {
			        		translatedList = new ReviewStats(new JSONArray());
			        	}
	    		    
	    		        boolean foundObservation = false;
	    		        
    		        	// For the employee code, entries are matched on the reviewed employee's
    		        	// id. For any other code they are matched on the reviewed team's id. The
    		        	// first match is removed, and the new observation goes to index 0.
    		        	if (translatedList != null && translatedList.getItems().size() > 0) {
			        		int dataLength = translatedList.getItems().size();									
							for (int u = 0; u < dataLength; u++) {
								EmployeeReview observation = translatedList.getItems().get(u);
								
								if (originTypeId == AppConstants.REQUEST_CODE_1109) {
									if (observation.getReviewed().getToEmployee().getId() == feed.getReviewed().getToEmployee().getId()) {
										translatedList.getItems().remove(u);														
								    	translatedList.getItems().add(0, feed);
										foundObservation = true;
										break;
									}
								} else if (observation.getReviewed().getToTeam().getId() == feed.getReviewed().getToTeam().getId()) {
									translatedList.getItems().remove(u);														
							    	translatedList.getItems().add(0, feed);
									foundObservation = true;
									break;
								}										
							}									
						}	
	    		        
	    		        // Without a match the observation is simply prepended, so each employee or
	    		        // team keeps one entry, and the newest one is first.
	    		        if (!foundObservation)
	    		        	translatedList.getItems().add(0, feed);
				        	
			        	try {
							ObjectFiles.writeStringToFile(new Gson().toJson(translatedList), model);
						} catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		            	
		            	// Only the picture matching the observation's kind is downloaded: the
		            	// employee's for the employee code, the team's for the client code.
		            	if (originTypeId == AppConstants.REQUEST_CODE_1109) {
		            		if (feed.getReviewed().getToEmployee() != null) {
				            	String imageUrl = feed.getReviewed().getToEmployee().getPictureUrl();
								if (!imageUrl.equals("")) {
									String[] splitUrl = imageUrl.split("/");
									String downloadedFileName = splitUrl[splitUrl.length - 1].toString();	
									   
									File profileImageFile = new File(FrontEngine.mediaDirectory, downloadedFileName);							   
									if (!profileImageFile.exists()) {
										FrontEngine.getInstance().downloadFile(imageUrl);
									}
								} 
		            		}
		            	} else if (originTypeId == AppConstants.REQUEST_CODE_1110) {
		            		if (feed.getReviewed().getToTeam() != null) {
				            	String imageUrl = feed.getReviewed().getToTeam().getImageUrl();							   
								if (!imageUrl.equals("")) {
									String[] splitUrl = imageUrl.split("/");
									String downloadedFileName = splitUrl[splitUrl.length - 1].toString();	
									   
									File clientImageFile = new File(FrontEngine.mediaDirectory, downloadedFileName);							
									if (!clientImageFile.exists()) {
										FrontEngine.getInstance().downloadFile(imageUrl);
									}
								}
		            		}
						}
						
	            		broadcastMessage(appContext, originTypeId, originId, originMessage);
		        		status = "success";
		            } else {
		            	obj = response.getJSONObject("error");
		                errorMessages = obj.getJSONArray("messages");
		                status = "error";
		            }            
		        } catch (JSONException e) {
		        	e.printStackTrace();
		        }
		       
		        return null;
		    }
	    }
	 
	 /**
	  * Fetches one discussion and updates discussions.ser. It prepends the discussion for
	  * "newDiscussion" and replaces matching entries in place for any other action. For new
	  * discussions it also downloads the pictures of the creator and the members. It then
	  * broadcasts the push.
	  */
	 private class DiscussionTask extends AsyncTask<String, Void, String> {

	        JSONObject response;
	        JSONObject obj;
	        JSONArray errorMessages;
	        String status = "";
	        String message = "";
	        int originTypeId = 0;
	    	int originId = 0;
	    	String originMessage = "";
	    	PagedAttendanceList translatedList;
	    	File model;
	        
	        @Override
	        protected String doInBackground(String... urls) {
	        	
	        	model = new File(appContext.getFilesDir(), "discussions.ser");
	        	
	        	message = FrontEngine.getInstance().getText(urls[0], new String[] {"Content-Type", "application/json", "Authorization", FrontEngine.authorization}, appContext);
		    	originId = Integer.parseInt(urls[2]);
	            originTypeId = Integer.parseInt(urls[3]);
		    	originMessage = urls[4];
		    	
	            try {
	            	response = new JSONObject(message);
		            if (!response.has("error")) {
		            	
		            	ChatRoom discussion = new ChatRoom(response);
	            		if (model.exists()) {
			        		 String storedData;
							try {
								storedData = (String) ObjectFiles.readObjectFromFile(model);
								
								translatedList = new Gson().fromJson(storedData, PagedAttendanceList.class);
						
					        } catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
				        	model.delete();	
			        	} else {
			        		translatedList = new PagedAttendanceList(new JSONArray());
			        	}
			        	
	            		// "newDiscussion" adds without checking for an existing entry. Every other
	            		// action, including "discussionUpdate", only replaces.
	            		if (urls[1].equals("newDiscussion")) {
	            			translatedList.getItems().add(0, discussion);
	            		} else {
	            			// Matching entries are replaced where they stand, with no move to the
	            			// front. If the discussion is not cached, nothing is added.
	            			for (int u = 0; u < translatedList.getItems().size(); u++) {
	            				ChatRoom discussionItem = translatedList.getItems().get(u);
	            				if (discussionItem.getId() == originId) {
	            					translatedList.getItems().set(u, discussion);
	            				}
	            			}
	            		}
				        	
			        	try {
							ObjectFiles.writeStringToFile(new Gson().toJson(translatedList), model);
						} catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
			        	
			        	// Updates skip all downloads. Only a new discussion fetches the approver's
			        	// picture and each member's picture.
			        	if (urls[1].equals("newDiscussion")) {
			        		String creatorImage = discussion.getUpdated().getApprover().getPictureUrl();
			        		if (!creatorImage.equals("")) {
			        			String[] splitUrl = creatorImage.split("/");
			        			String downloadedFileName = splitUrl[splitUrl.length - 1].toString();
			        			if (!new File(FrontEngine.mediaDirectory, downloadedFileName).exists()) {
			        				FrontEngine.getInstance().downloadFile(discussion.getUpdated().getApprover().getPictureUrl());
			        			}
			        		}
			        		if (discussion.getMembers() != null && discussion.getMembers().size() > 0) {
			        			for (Employee participant : discussion.getMembers()) {
			        				if (!participant.getPictureUrl().equals("")) {
			        					String[] splitUrl = participant.getPictureUrl().split("/");
			        					String downloadedFileName = splitUrl[splitUrl.length - 1].toString();
			        					if (!new File(FrontEngine.mediaDirectory, downloadedFileName).exists()) {
			        						FrontEngine.getInstance().downloadFile(participant.getPictureUrl());
			        					}
			        				}
			        			}
			        		}
			        	}
		            
	            		broadcastMessage(appContext, originTypeId, originId, originMessage);
		        		status = "success";
		            } else {
		            	obj = response.getJSONObject("error");
		                errorMessages = obj.getJSONArray("messages");
		                status = "error";
		            }            
		        } catch (JSONException e) {
		        	e.printStackTrace();
		        }
		       
		        return null;
		    }
	    }
	 
	 
	 /**
	  * Removes a deleted discussion from discussions.ser and cancels its stored system
	  * notification. It uses only local files, and it broadcasts from onPostExecute, so the
	  * broadcast goes out after the files are rewritten.
	  */
	 private class DiscussionDeleteTask extends AsyncTask<String, Void, String> {

	        String status = "";
	        String message = "";
	        int originTypeId = 0;
	    	int originId = 0;
	    	String originMessage = "";
	    	PagedAttendanceList translatedList;
	    	File model;
	    	ArrayList<HashMap<String, String>> notificationsArray;
	    	private File notificationFile;
	        
	        @Override
	        protected String doInBackground(String... urls) {
	        	
	        	model = new File(appContext.getFilesDir(), "discussions.ser");
	        	notificationFile = new File(appContext.getFilesDir(), "notificationdiscussions.ser");
	        	
		    	originId = Integer.parseInt(urls[0]);
	            originTypeId = Integer.parseInt(urls[1]);
		    	originMessage = urls[2];
		    	
	    		// No network call is made. The cache is read, filtered, and written back, even
	    		// when it did not exist before.
	    		if (model.exists()) {
	        		 String storedData;
					try {
						storedData = (String) ObjectFiles.readObjectFromFile(model);
						
						translatedList = new Gson().fromJson(storedData, PagedAttendanceList.class);
				
			        } catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
		        	model.delete();	
	        	} else {
	        		translatedList = new PagedAttendanceList(new JSONArray());
	        	}
	        	
	    		// The loop compares ids and removes matches without a break.
	    		for (int u = 0; u < translatedList.getItems().size(); u++) {
	    			ChatRoom discussionItem = translatedList.getItems().get(u);
	    			if (discussionItem.getId() == originId) {
	    				translatedList.getItems().remove(u);
	    			}
	    		}
		        	
	        	try {
					ObjectFiles.writeStringToFile(new Gson().toJson(translatedList), model);
				} catch (NotSerializableException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
	        	
	        	//Drop the stored notification of the deleted discussion and cancel it
	        	if (notificationFile.exists()) {
	        		try {
	        			String cachedData = (String) ObjectFiles.readObjectFromFile(notificationFile);
	        			Type type = new TypeToken<ArrayList<HashMap<String, String>>>() {
	        			}.getType();
	        			notificationsArray = (ArrayList<HashMap<String, String>>) new Gson().fromJson(cachedData, type);
	        		} catch (NotSerializableException e) {
	        			e.printStackTrace();
	        		} catch (ClassNotFoundException e) {
	        			e.printStackTrace();
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        		}
	        		notificationFile.delete();
	        		// Only the first record for this id is cancelled and removed. Its nid, which
	        		// is appId + id from when it was saved, is the id the notification was posted
	        		// with.
	        		if (notificationsArray.size() > 0) {
	        			int nSize = notificationsArray.size();
	        			for (int n = 0; n < nSize; n++) {
	        				if (notificationsArray.get(n).get("id").equals(String.valueOf(originId))) {
	        					int notificationId = Integer.valueOf(notificationsArray.get(n).get("nid"));
	        					FrontEngine.cancelNotification(appContext, notificationId);
	        					notificationsArray.remove(n);
	        					break;
	        				}
	        			}
	        		}
	        		try {
	        			ObjectFiles.writeStringToFile(new Gson().toJson(notificationsArray), notificationFile);
	        		} catch (NotSerializableException e) {
	        			e.printStackTrace();
	        		} catch (IOException e) {
	        			e.printStackTrace();
	        		}
	        	}
				
        		status = "success";
		        return null;
		    }
	        
	        @Override
	        protected void onPostExecute(String result) {
	        	super.onPostExecute(result);
	        	broadcastMessage(appContext, originTypeId, originId, originMessage);
	        }
	    }
	 
	 /**
	  * Fetches one leave request and updates requests.ser. It prepends the request for
	  * "newRequest" and otherwise replaces every entry whose id matches. A new request also
	  * triggers a download of its leave-type image. The task then broadcasts with the appId, the
	  * request id and the push text.
	  */
	 private class RequestTask extends AsyncTask<String, Void, String> {

	        JSONObject response;
	        JSONObject obj;
	        JSONArray errorMessages;
	        int requestId = 0;
	        String status = "";
	        String message = "";
	        MonthDayList translatedList;
	        File requestFile;
	        
	        @Override
	        protected String doInBackground(String... urls) {
	        	requestFile = new File(appContext.getFilesDir(), "requests.ser");
	        	
	        	message = FrontEngine.getInstance().getText(urls[0], new String[] {"Content-Type", "application/json", "Authorization", FrontEngine.authorization}, appContext);
	            requestId = Integer.parseInt(urls[2]);
	        	// actionType is the appId the push arrived with. It is passed on as message_int in
	        	// the broadcast.
	        	int actionType = Integer.parseInt(urls[3]);
	        	String customMessage = urls[4];
	        	
	            try {
	            	response = new JSONObject(message);
		            if (!response.has("error")) {
		            	
		            	LeaveRequest leaveRequest = new LeaveRequest(response);
		            
		        		if (requestFile.exists()) {
		            		 String storedData;
							try {
								storedData = (String) ObjectFiles.readObjectFromFile(requestFile);
								
								translatedList = new Gson().fromJson(storedData, MonthDayList.class);
						
					        } catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
				        	requestFile.delete();	
			        	} else {
			        		translatedList = new MonthDayList(new JSONArray());
			        	}
			        	
			        	// Only the exact action "newRequest" prepends. An empty or unknown action
			        	// updates matching entries and adds nothing if none match.
			        	if (urls[1].equals("newRequest")) {
			        		translatedList.getItems().add(0, leaveRequest);
			        	} else {
			        		for (int m = 0; m < translatedList.getItems().size(); m++) {
			        			LeaveRequest temp = translatedList.getItems().get(m);
			        			// Cached ids are strings, so each is parsed before the comparison.
			        			// A non-numeric id throws NumberFormatException, which is not
			        			// caught here.
			        			if (Integer.parseInt(temp.getId()) == requestId) {	        				
			        				translatedList.getItems().set(m, leaveRequest);
			        			}
			        		}
			        	}
		        	
			        	try {
							ObjectFiles.writeStringToFile(new Gson().toJson(translatedList), requestFile);
						} catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		            	
			        	// Only a new request downloads its leave-type image, and only when the
			        	// image URL is not empty.
			        	if (urls[1].equals("newRequest") && !leaveRequest.getLeaveType().getImageUrl().equals("")) {
						   String[] splitUrl = leaveRequest.getLeaveType().getImageUrl().split("/");
						   String downloadedFileName = splitUrl[splitUrl.length - 1].toString();
						   
						   File leaveImageUrlFile = new File(FrontEngine.mediaDirectory, downloadedFileName);	
						   if (!leaveImageUrlFile.exists()) {
							   FrontEngine.getInstance().downloadFile(leaveRequest.getLeaveType().getImageUrl());
						   }
			        	}
		            
	            		broadcastMessage(appContext, actionType, requestId, customMessage);
		        		status = "success";
		            } else {
		            	obj = response.getJSONObject("error");
		                errorMessages = obj.getJSONArray("messages");
		                status = "error";
		            }            
		        } catch (JSONException e) {
		        	e.printStackTrace();
		        }
		       
		        return null;
		    }
	    }
	 
	 
	 /**
	  * Fetches the user's notification counts and stores them in notificationscount.ser. When
	  * getText reports "errorConnection", it loads the stored counts instead. No broadcast is
	  * sent.
	  */
	 private class NotificationCountTask extends AsyncTask<String, Void, String> {

	        JSONObject response;
	        JSONObject obj;
	        JSONArray errorMessages;
	        String status = "";
	        String message = "";
	        NotificationCount countData;
	        File countFile;
	        
	        @Override
	        protected String doInBackground(String... urls) {
	        	countFile = new File(appContext.getFilesDir(), "notificationscount.ser");
	        	
	        	message = FrontEngine.getInstance().getText(urls[0], new String[] {"Content-Type", "application/json", "Authorization", FrontEngine.authorization}, appContext);
	            
            	// Only the exact sentinel triggers the fallback. The "" returned after a
            	// ClientProtocolException goes to the parse branch, fails as JSON, and is printed.
            	if (message.equals("errorConnection")) {
       			 	//Fall back to the stored counts
       			 	if (countFile.exists()) {
       			 		String storedData;
						try {
							storedData = (String) ObjectFiles.readObjectFromFile(countFile);
							
							countData = new Gson().fromJson(storedData, NotificationCount.class);
					
				        } catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		       			// This is marked success even when reading the file threw, because status
		       			// is set after the catch blocks.
		       			status = "success";
	       			} else {
	       				status = "errorNoData";
	       			}
	       		} else {
	       			try {
		            	response = new JSONObject(message);
			            if (!response.has("error")) {
			            	
			            	countData = new NotificationCount(response);
			            		            
			            	// The old file is removed first, so a failed write leaves no counts
			            	// file at all.
			            	if (countFile.exists()) {
			            		countFile.delete();
			            	}
				        	try {
								ObjectFiles.writeStringToFile(new Gson().toJson(countData), countFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
			        		status = "success";
			            } else {
			            	obj = response.getJSONObject("error");
			                errorMessages = obj.getJSONArray("messages");
			                status = "error";
			            }
	       			} catch (JSONException e) {
	       				e.printStackTrace();
	       			}
	       		}
		       
		        return null;
		    }
	    }
	 
	 /**
	  * Fetches one helpdesk issue and updates the active-issue cache for its helpdesk and segment.
	  * It prepends new issues and moves updated ones to the front. New issues also trigger
	  * downloads of the pictures of their creator, assignee and assigner. The task then broadcasts
	  * the push.
	  */
	 private class IssueTask extends AsyncTask<String, Void, String> {

	        JSONObject response;
	        JSONObject obj;
	        JSONArray errorMessages;
	        String status = "";
	        String message = "";
	        int originTypeId = 0;
	    	int originId = 0;
	    	String originMessage = "";
	    	ArchivedAttendanceStats translatedList;
	    	File model;
	        
	        @Override
	        protected String doInBackground(String... urls) {
	        	
	        	message = FrontEngine.getInstance().getText(urls[0], new String[] {"Content-Type", "application/json", "Authorization", FrontEngine.authorization}, appContext);
		    	originId = Integer.parseInt(urls[2]);
	            originTypeId = Integer.parseInt(urls[3]);
		    	originMessage = urls[4];
		    	
	            try {
	            	response = new JSONObject(message);
		            if (!response.has("error")) {
		            	
		            	Ticket issue = new Ticket(response);
		            	// The cache file depends on the fetched issue. For example, helpdesk 3 and
		            	// segment 7 give "issues_active_3_7.ser", so each segment keeps its own
		            	// list.
		            	model = new File(FrontEngine.this.getFilesDir(), "issues_active_" + issue.getHelpdeskId() + "_" + issue.getHelpdeskSegmentId() + ".ser");
		            	
		            	if (model.exists()) {
		            		String storedData;
		            		try {
		            			storedData = (String) ObjectFiles.readObjectFromFile(model);
		            			
		            			translatedList = new Gson().fromJson(storedData, ArchivedAttendanceStats.class);
		            			
		            		} catch (NotSerializableException e) {
		            			e.printStackTrace();
		            		} catch (ClassNotFoundException e) {
		            			e.printStackTrace();
		            		} catch (IOException e) {
		            			e.printStackTrace();
		            		}
		            		model.delete();	
		            	} else {
		            		translatedList = new ArchivedAttendanceStats(new JSONArray());
		            	}
		            	
		            	if (urls[1].equals("newIssue")) {
		            		translatedList.getItems().add(0, issue);
		            	} else {
		            		// Moving a match to the front keeps the list size, so the loop stays
		            		// in bounds. With [A, B, C] and B matching, the list becomes [B', A,
		            		// C], and C is still checked.
		            		for (int u = 0; u < translatedList.getItems().size(); u++) {
		            			Ticket helpdeskIssue = translatedList.getItems().get(u);
		            			if (helpdeskIssue.getId() == originId) {
		            				translatedList.getItems().remove(u);
		            				translatedList.getItems().add(0, issue);
		            			}
		            		}
		            	}
		            	
			        	try {
							ObjectFiles.writeStringToFile(new Gson().toJson(translatedList), model);
						} catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
			        	
			        	// An update to an existing issue downloads nothing. Only "newIssue"
			        	// fetches the three pictures.
			        	if (urls[1].equals("newIssue")) {
			        		if (issue.getBy() != null) {
			        			String imageUrl = issue.getBy().getPictureUrl();
			        			if (!imageUrl.equals("")) {
			        				String[] splitUrl = imageUrl.split("/");
			        				String downloadedFileName = splitUrl[splitUrl.length - 1].toString();
			        				File mDefaultFile = new File(FrontEngine.mediaDirectory, downloadedFileName);
			        				if (!mDefaultFile.exists()) {
			        					FrontEngine.getInstance().downloadFile(imageUrl);
			        				}
			        			}
			        		}
			        		if (issue.getAssignedTo() != null) {
			        			String imageUrl = issue.getAssignedTo().getPictureUrl();
			        			if (!imageUrl.equals("")) {
			        				String[] splitUrl = imageUrl.split("/");
			        				String downloadedFileName = splitUrl[splitUrl.length - 1].toString();
			        				File mDefaultFile = new File(FrontEngine.mediaDirectory, downloadedFileName);
			        				if (!mDefaultFile.exists()) {
			        					FrontEngine.getInstance().downloadFile(imageUrl);
			        				}
			        			}
			        		}
			        		if (issue.getAssignedBy() != null) {
			        			String imageUrl = issue.getAssignedBy().getPictureUrl();
			        			if (!imageUrl.equals("")) {
			        				String[] splitUrl = imageUrl.split("/");
			        				String downloadedFileName = splitUrl[splitUrl.length - 1].toString();
			        				File mDefaultFile = new File(FrontEngine.mediaDirectory, downloadedFileName);
			        				if (!mDefaultFile.exists()) {
			        					FrontEngine.getInstance().downloadFile(imageUrl);
			        				}
			        			}
			        		}
			        	}
		            
	            		broadcastMessage(appContext, originTypeId, originId, originMessage);
		        		status = "success";
		            } else {
		            	obj = response.getJSONObject("error");
		                errorMessages = obj.getJSONArray("messages");
		                status = "error";
		            }            
		        } catch (JSONException e) {
		        	e.printStackTrace();
		        }
		       
		        return null;
		    }
	    }
	 
	 
	 
	 /**
	  * Fetches one knowledge-base item, prepends it to knowledgebase.ser and broadcasts the push.
	  * It downloads no images.
	  */
	 private class KnowledgeTask extends AsyncTask<String, Void, String> {

	        JSONObject response;
	        JSONObject obj;
	        JSONArray errorMessages;
	        String status = "";
	        String message = "";
	        int originTypeId = 0;
	    	int originId = 0;
	    	String originMessage = "";
	    	MapKeyedList translatedList;
	    	File model;
	        
	        @Override
	        protected String doInBackground(String... urls) {
	        	
	        	model = new File(FrontEngine.this.getFilesDir(), "knowledgebase.ser");
	        	
	        	message = FrontEngine.getInstance().getText(urls[0], new String[] {"Content-Type", "application/json", "Authorization", FrontEngine.authorization}, appContext);
		    	originId = Integer.parseInt(urls[2]);
	            originTypeId = Integer.parseInt(urls[3]);
		    	originMessage = urls[4];
		    	
	            try {
	            	response = new JSONObject(message);
		            if (!response.has("error")) {
		            	
		            	Request knowledgeBase = new Request(response);
	            		if (model.exists()) {
			        		 String storedData;
							try {
								storedData = (String) ObjectFiles.readObjectFromFile(model);
								
								translatedList = new Gson().fromJson(storedData, MapKeyedList.class);
						
					        } catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
				        	model.delete();	
			        	} else {
			        		// This list type is built from a JSONObject, unlike the other caches,
			        		// which start from an empty JSONArray.
			        		translatedList = new MapKeyedList(new JSONObject());
			        	}
			        	
						// The item is always prepended and never replaced, so a repeated push for
						// the same id leaves two entries.
						translatedList.getItems().add(0, knowledgeBase);
				        	
			        	try {
							ObjectFiles.writeStringToFile(new Gson().toJson(translatedList), model);
						} catch (NotSerializableException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
		            
	            		broadcastMessage(appContext, originTypeId, originId, originMessage);
		        		status = "success";
		            } else {
		            	obj = response.getJSONObject("error");
		                errorMessages = obj.getJSONArray("messages");
		                status = "error";
		            }            
		        } catch (JSONException e) {
		        	e.printStackTrace();
		        }
		       
		        return null;
		    }
	    }
	 
	 /**
	  * Fetches one idea and stores it only in my_ideas.ser if the current user created it, or only
	  * in all_ideas.ser otherwise. It replaces the entry with the same id or prepends the idea. It
	  * then downloads the pictures of everyone linked to the idea and broadcasts the push.
	  */
	 private class IdeaTask extends AsyncTask<String, Void, String> {

	        JSONObject response;
	        JSONObject obj;
	        JSONArray errorMessages;
	        String status = "";
	        String message = "";
	        int originTypeId = 0;
	    	int originId = 0;
	    	String originMessage = "";
	    	boolean foundIdea = false;
	    	boolean foundMyIdea = false;
	    	AttendanceStats translatedList, translatedList2;
	    	File allIdeaFile, myIdeaFile;
	        
	        @Override
	        protected String doInBackground(String... urls) {
	        	
	        	allIdeaFile = new File(FrontEngine.this.getFilesDir(), "all_ideas.ser");
	        	myIdeaFile = new File(FrontEngine.this.getFilesDir(), "my_ideas.ser");
	        	
	        	message = FrontEngine.getInstance().getText(urls[0], new String[] {"Content-Type", "application/json", "Authorization", FrontEngine.authorization}, appContext);
		    	originId = Integer.parseInt(urls[2]);
	            originTypeId = Integer.parseInt(urls[3]);
		    	originMessage = urls[4];
		    	
	            try {
	            	response = new JSONObject(message);
		            if (!response.has("error")) {
		            	
		            	Announcement idea = new Announcement(response);
		            
		            	// The creator is compared with the current user's id. Any
		            	// NullPointerException, for example with no profile set, counts as someone
		            	// else's idea.
		            	boolean isMe = true;
				        try {
				        	int userId = Integer.valueOf(getInstance().getProfile().getUserId());
				        	if (idea.getCreatedBy() != userId)
				        		isMe = false;
				        } catch (NullPointerException ex) {
				        	ex.printStackTrace();
				        	isMe = false;
				        } 
				        
				        // An idea is written to only one of the two caches. The user's own ideas
				        // never enter all_ideas.ser here.
				        if (isMe) {
			            		
			        		if (myIdeaFile.exists()) {
				        		 String storedData;
								try {
									storedData = (String) ObjectFiles.readObjectFromFile(myIdeaFile);
									
									translatedList2 = new Gson().fromJson(storedData, AttendanceStats.class);
							
						        } catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
					        	myIdeaFile.delete();	
				        	} else {
				        		translatedList2 = new AttendanceStats(new JSONArray());
				        	}
			        		
			        		if (translatedList2.getItems().size() > 0) {
			        			for (int b = 0; b < translatedList2.getItems().size(); b++) {
			        				Announcement myAnnouncement = translatedList2.getItems().get(b);
			        				
				        			// The first entry with the same id is replaced in place,
				        			// keeping its position. Only an unknown idea is added at index
				        			// 0.
				        			if (myAnnouncement.getId() == idea.getId()) {
				        				translatedList2.getItems().set(b, idea);
				        				foundMyIdea = true;
				        				break;
				        			}
			        			}
			        		}
			        		
			        		if (!foundMyIdea) {
			        			translatedList2.getItems().add(0, idea);
			        		}
				        	
				        	try {
								ObjectFiles.writeStringToFile(new Gson().toJson(translatedList2), myIdeaFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
				        } else {
				        	
			            	if (allIdeaFile.exists()) {
				        		 String storedData;
								try {
									storedData = (String) ObjectFiles.readObjectFromFile(allIdeaFile);
									
									translatedList = new Gson().fromJson(storedData, AttendanceStats.class);
							
						        } catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
					        	allIdeaFile.delete();	
				        	} else {
				        		translatedList = new AttendanceStats(new JSONArray());
				        	}
			            	
			            	if (translatedList.getItems().size() > 0) {					         			
			        			for (int b = 0; b < translatedList.getItems().size(); b++) {
			        				Announcement anIdea = translatedList.getItems().get(b);
			        				
				        			if (anIdea.getId() == idea.getId()) {
				        				translatedList.getItems().set(b, idea);
				        				foundIdea = true;
				        				break;
				        			}
			        			}
			        		}
			            	
			            	if (!foundIdea) {
			        			translatedList.getItems().add(0, idea);
			        		}
							
							try {
								ObjectFiles.writeStringToFile(new Gson().toJson(translatedList), allIdeaFile);
							} catch (NotSerializableException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
				        }    
		            	
				        //Downloading the images
				        if (idea.getBy() != null) {
		            		String imageUrl = idea.getBy().getPictureUrl();
							if (!imageUrl.equals(""))  {
			      				String[] splitUrl = imageUrl.split("/");
			      				String downloadedThumbFileName = splitUrl[splitUrl.length - 1].toString();
			      				
			      				File mDefaultFile = new File(FrontEngine.mediaDirectory, downloadedThumbFileName);
			      						
			      				//Checking if this file exists before attempting to write
			      				if (!mDefaultFile.exists()) {
			      					FrontEngine.getInstance().downloadFile(imageUrl);				
			      				}
							}
						}
		            	
				        // The same download rule applies to the rejecter, approver and updater:
				        // skip empty URLs and files already present in mediaDirectory under the
				        // last path segment.
				        if (idea.getRejected() != null) {
		            		String imageUrl = idea.getRejected().getPictureUrl();
							if (!imageUrl.equals(""))  {
			      				String[] splitUrl = imageUrl.split("/");
			      				String downloadedThumbFileName = splitUrl[splitUrl.length - 1].toString();
			      				
			      				File mDefaultFile = new File(FrontEngine.mediaDirectory, downloadedThumbFileName);
			      						
			      				//Checking if this file exists before attempting to write
			      				if (!mDefaultFile.exists()) {
			      					FrontEngine.getInstance().downloadFile(imageUrl);				
			      				}
							}
						}
				        
				        if (idea.getApproved() != null) {
		            		String imageUrl = idea.getApproved().getPictureUrl();
							if (!imageUrl.equals(""))  {
			      				String[] splitUrl = imageUrl.split("/");
			      				String downloadedThumbFileName = splitUrl[splitUrl.length - 1].toString();
			      				
			      				File mDefaultFile = new File(FrontEngine.mediaDirectory, downloadedThumbFileName);
			      						
			      				//Checking if this file exists before attempting to write
			      				if (!mDefaultFile.exists()) {
			      					FrontEngine.getInstance().downloadFile(imageUrl);				
			      				}
							}
						}
				        
				        if (idea.getUpdated() != null) {
		            		String imageUrl = idea.getUpdated().getPictureUrl();
							if (!imageUrl.equals(""))  {
			      				String[] splitUrl = imageUrl.split("/");
			      				String downloadedThumbFileName = splitUrl[splitUrl.length - 1].toString();
			      				
			      				File mDefaultFile = new File(FrontEngine.mediaDirectory, downloadedThumbFileName);
			      						
			      				//Checking if this file exists before attempting to write
			      				if (!mDefaultFile.exists()) {
			      					FrontEngine.getInstance().downloadFile(imageUrl);				
			      				}
							}
						}
				        
				        //Interested employees
		            	if (idea.getInterested() != null && idea.getInterested().size() > 0) {
							// Each interested, liking and shared-with employee's picture is
							// fetched the same way, one at a time on this background thread.
							for (int h = 0; h < idea.getInterested().size(); h++) {
								EmployeeInfo interestedUserInformation = idea.getInterested().get(h);
								String profileImage = interestedUserInformation.getPictureUrl();
								if (!profileImage.equals(""))  {
									String[] splitUrl = profileImage.split("/");
			      					String downloadedFileName = splitUrl[splitUrl.length - 1].toString();									
			      					File mFile = new File(FrontEngine.mediaDirectory, downloadedFileName);									
			      					//Checking if this file exists before attempting to write
			      					if (!mFile.exists()) {
			      						FrontEngine.getInstance().downloadFile(profileImage);				
			      					}
								}
							}
						}
						
						//Liked employees
		            	if (idea.getLikes() != null && idea.getLikes().size() > 0) {
							for (int h = 0; h < idea.getLikes().size(); h++) {
								EmployeeInfo interestedUserInformation = idea.getLikes().get(h);
								String profileImage = interestedUserInformation.getPictureUrl();
								if (!profileImage.equals(""))  {
									String[] splitUrl = profileImage.split("/");
			      					String downloadedFileName = splitUrl[splitUrl.length - 1].toString();									
			      					File mFile = new File(FrontEngine.mediaDirectory, downloadedFileName);									
			      					//Checking if this file exists before attempting to write
			      					if (!mFile.exists()) {
			      						FrontEngine.getInstance().downloadFile(profileImage);				
			      					}
								}
							}
						}
						
						//Shared employees
		            	if (idea.getSharedWith() != null && idea.getSharedWith().size() > 0) {
							for (int h = 0; h < idea.getSharedWith().size(); h++) {
								EmployeeInfo interestedUserInformation = idea.getSharedWith().get(h);
								String profileImage = interestedUserInformation.getPictureUrl();
								if (!profileImage.equals(""))  {
									String[] splitUrl = profileImage.split("/");
			      					String downloadedFileName = splitUrl[splitUrl.length - 1].toString();									
			      					File mFile = new File(FrontEngine.mediaDirectory, downloadedFileName);									
			      					//Checking if this file exists before attempting to write
			      					if (!mFile.exists()) {
			      						FrontEngine.getInstance().downloadFile(profileImage);				
			      					}
								}
							}
						}
		            
	            		// The broadcast follows all downloads, so receivers run only after the
	            		// images this task needs are on disk or have failed.
	            		broadcastMessage(appContext, originTypeId, originId, originMessage);
		        		status = "success";
		            } else {
		            	obj = response.getJSONObject("error");
		                errorMessages = obj.getJSONArray("messages");
		                status = "error";
		            }            
		        } catch (JSONException e) {
		        	e.printStackTrace();
		        }
		       
		        return null;
		    }
	    }
}
