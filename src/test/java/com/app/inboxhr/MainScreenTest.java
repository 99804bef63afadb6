/*
 * Robolectric tests of the main screen: the side menu and toolbar, permission requests, feedback,
 * the notification bell, and GCM pushes as they are received, stored, counted and tapped. The
 * helpers keep one MainActivity controller in shownMain. open() and tap() go through log-in or the
 * Splash screen and hand the resulting start to show(), which destroys the old instance first, so
 * tests use these helpers rather than building activities directly. settle() is the shared wait:
 * it runs the main looper until AsyncTask's pool and the looper have been idle twice in a row.
 * api() and http() call the server directly as another user, and table() reads the server's store
 * by reflection so tests can check what reached it.
 */
package com.app.inboxhr;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.sliding.menu.SlidingMenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {

	/** The next test starts a new app: what the taps here left in FrontEngine goes with this one. */
	@After
	public void closeTheApp() {
		// FrontEngine keeps these flags in static fields, which outlive each test. Resetting them
		// stops one test's pushes from changing what the next test sees.
		FrontEngine.hasNewFeeds = FrontEngine.hasPendingObservations = false;
		FrontEngine.notificationsEnabled = FrontEngine.soundEnabled = true;
	}

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens the side menu with the toolbar's menu button and taps the row with this label. */
	static void menu(MainActivity main, String label) {
		// Unlike the ideas tests' menu(), this version does not wait for the feed. It requires the
		// row to be shown, so a closed or hidden menu fails and reports the screen's texts.
		main.findViewById(R.id.actionbar_menu).performClick();
		SlidingMenuItem item = row(main.getWindow().getDecorView(), label);
		if (item == null || !item.isShown())
			throw new AssertionError("no menu row " + label + " in " + texts(main));
		item.performClick();
		settle();
	}

	/**
	 * A depth-first search that returns the first SlidingMenuItem whose texts include the label,
	 * or null when there is none.
	 */
	static SlidingMenuItem row(View view, String label) {
		if (view instanceof SlidingMenuItem && texts(view).contains(label))
			return (SlidingMenuItem) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				SlidingMenuItem r = row(((ViewGroup) view).getChildAt(i), label);
				if (r != null)
					return r;
			}
		return null;
	}

	/** Lets every started task finish and the screens take in the results, as a user waits for a screen to load. */
	static void settle() {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR;
		// calm is an array so the lambda can change it. It counts consecutive polls that found
		// everything idle.
		int[] calm = { 0 };
		waitFor(() -> {
			// Each poll moves the main looper 50 ms of fake time forward, which delivers posted
			// results and delayed messages.
			shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			int waiting = 0;
			// A pool thread parked in ThreadPoolExecutor.getTask has no work. Idle means every
			// pool thread is parked, none is active, the queue is empty and the looper has nothing
			// due.
			for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
				if (t.getKey().getName().startsWith("AsyncTask #") && Arrays.toString(t.getValue()).contains("ThreadPoolExecutor.getTask"))
					waiting++;
			boolean idle = waiting == pool.getPoolSize() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
					&& shadowOf(android.os.Looper.getMainLooper()).isIdle();
			calm[0] = idle ? calm[0] + 1 : 0;
			// Two idle polls in a row are required, because a result delivered in one poll can
			// start another task. For example, the sequence idle, busy, idle, idle returns at the
			// fourth poll.
			return calm[0] > 1;
		});
	}

	static String shown(MainActivity main) {
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
		// Returns the simple class name of the fragment in the main container, or null when none
		// is attached.
		return f == null ? null : f.getClass().getSimpleName();
	}

	/** Another user's call to the server, as their own app would make it. */
	static JSONObject api(String email, String password, String route, String body) throws Exception {
		// Logs in afresh on every call and reads access_token from the reply. The JSON is built by
		// concatenation, so the email and password must not need escaping.
		String token = new JSONObject(http("user/login", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}")).getString("access_token");
		return new JSONObject(http(route, token, body));
	}

	static String http(String route, String token, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + route).openConnection();
		c.setRequestProperty("Content-Type", "application/json");
		if (token != null)
			c.setRequestProperty("Authorization", "Bearer: " + token);
		// Writing a body makes HttpURLConnection send a POST. With no body, the request stays a
		// GET.
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		// The \A delimiter makes next() return the whole body as one token. An error status makes
		// getInputStream throw, and an empty body makes next() throw, so either ends the test.
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/** A push as GCM delivers it: the receiver hands it to GCMIntentService; waits until its notification is up and its tasks are done. */
	static Notification push(int view, int viewId, String message, String data) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("message", message);
		// The custom extra carries view and view_id, plus data only when it is given. For example,
		// view 1106, id 1 and helpdesk data give {"view":1106,"view_id":1,"data":{...}}.
		intent.putExtra("custom", "{\"view\":" + view + ",\"view_id\":" + viewId + (data == null ? "" : ",\"data\":" + data) + "}");
		// The receiver runs first and starts GCMIntentService. service() then takes that start, so
		// the service is built with the same intent.
		new GCMBroadcastReceiver().onReceive(app(), intent);
		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class, service("com.google.android.c2dm.intent.RECEIVE")).create().startCommand(0, 1).get();
		// The service stops itself when its work ends. settle() then lets any tasks it started
		// finish.
		waitFor(() -> shadowOf(gcm).isStoppedBySelf());
		settle();
		// Returns the first posted notification whose content text equals the message, or null.
		// Callers that read the notification's intent therefore need a message that no earlier
		// push used.
		for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (message.equals(shadowOf(n).getContentText().toString()))
				return n;
		return null;
	}

	static Intent service(String action) {
		// Takes started services in order and discards those with another action until one
		// matches, failing when none are left. Discarded starts are lost to later calls.
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;)
			if (action.equals(i.getAction()))
				return i;
		throw new AssertionError("no service started for " + action);
	}

	/**
	 * The one MainActivity controller the tests treat as on screen. show() and logOutAndOpen()
	 * destroy it before it is replaced.
	 */
	static ActivityController<MainActivity> shownMain;

	/** Logs in from the start to the main screen, kept as the screen shown. */
	static MainActivity open(String email, String password) {
		// Cleared first so show() leaves alone the instance from an earlier log-in.
		shownMain = null;
		logIn(launch(), email, password);
		// After log-in the app starts the welcome screen. Its continue button starts MainActivity,
		// and show() builds the activity from that start's intent.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(app()).getNextStartedActivity();
		ActivityController<ActivityWelcomeEmployee> welcome = Robolectric.buildActivity(ActivityWelcomeEmployee.class, intent).setup();
		welcome.get().findViewById(R.id.welcome_continue_btn).performClick();
		welcome.pause().stop().destroy();
		return show(shadowOf(app()).getNextStartedActivity());
	}

	static MainActivity show(Intent intent) {
		// Fails unless the app asked for MainActivity.
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		// The previous main screen is destroyed first, unless it is already gone, so only one
		// instance stays alive.
		if (shownMain != null && !shownMain.get().isDestroyed())
			shownMain.pause().stop().destroy();
		onTop(intent.getComponent());
		shownMain = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return shownMain.get();
	}

	/** Taps the system notification: Android starts what it holds, in a new task that replaces the open screens. */
	static MainActivity tap(Notification n) {
		// The notification's PendingIntent holds the intent the app built. Splash is launched with
		// it, and the start Splash asks for goes to show().
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		onTop(intent.getComponent());
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, intent).setup();
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		Intent next = shadowOf(app()).getNextStartedActivity();
		splash.pause().stop().destroy();
		return show(next);
	}

	/** The activity the app asked to start last, taken as started. */
	static String started() {
		// substring(1) drops the leading dot of the short class name: .SingleMemoFeedActivity
		// becomes SingleMemoFeedActivity. This throws when nothing has started.
		return shadowOf(app()).getNextStartedActivity().getComponent().getShortClassName().substring(1);
	}

	static String peekStarted() {
		Intent i = shadowOf(app()).peekNextStartedActivity();
		// Like started(), but it leaves the start in the queue and returns null when there is
		// none.
		return i == null ? null : i.getComponent().getShortClassName().substring(1);
	}

	static void logOutAndOpen(String email, String password) {
		View menu = shownMain.get().getWindow().getDecorView();
		shownMain.get().findViewById(R.id.actionbar_menu).performClick();
		// Clicks every touchable text view that reads Logout, then confirms the dialog.
		for (View v : menu.getTouchables())
			if (v instanceof TextView && ((TextView) v).getText().toString().equals("Logout"))
				v.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tasbeeh_continue).performClick();
		// Logging out starts Splash. started() takes that start so open() later reads the welcome
		// screen's start instead.
		waitFor(() -> "Splash".equals(peekStarted()));
		started();
		shownMain.pause().stop().destroy();
		open(email, password);
	}

	static String cache(String name) throws Exception {
		java.io.File f = new java.io.File(app().getFilesDir(), name);
		// Reads a file the app wrote with ObjectFiles as a String. A missing file gives an empty
		// string, so contains() checks fail rather than throw.
		return f.exists() ? (String) app.serial.ObjectFiles.readObjectFromFile(f) : "";
	}

	/** A table of the stand-in server's store, as JSON. */
	static String table(String name) throws Exception {
		// Reaches the server's private store and its db JsonObject by reflection. An unknown table
		// name gives the text "null".
		java.lang.reflect.Field f = hrserver.StubServer.class.getDeclaredField("store");
		f.setAccessible(true);
		Object store = f.get(server);
		java.lang.reflect.Field db = store.getClass().getDeclaredField("db");
		db.setAccessible(true);
		return String.valueOf(((com.google.gson.JsonObject) db.get(store)).get(name));
	}

	@Test
	public void sideMenuAndToolbarReachEveryScreen() {
		MainActivity main = open("anna@company.test", "secret1");
		// Each row holds a menu label, the expected fragment class, and a text that must be on
		// screen once the fragment loads.
		String[][] rows = { { "Company", "CompanyFragment", "Northwind Traders" }, { "Team Directory", "TeamDirectoryFragment", "Clara Diaz" },
				{ "Live Chat", "DiscussionsFragment", "Live Chat" }, { "Helpdesk", "HelpdeskFragment", "IT Support" },
				{ "Requests", "RequestListFragment", "Requests" }, { "Observations", "ObservationFragment", "Clients" }, { "Ideas", "IdeasFragment", "My Ideas" },
				{ "Documents", "HandbooksFragment", "Policies" }, { "Knowledge Base", "KnowledgeBaseFragment", "Knowledge Base" },
				{ "Newsfeed", "ActivityFeedsFragment", "Newsfeed" } };
		for (String[] r : rows) {
			menu(main, r[0]);
			assertEquals(r[0], r[1], shown(main));
			assertTrue(r[0], texts(main).contains(r[2]));
		}
		// Attendance and the profile image start activities instead of swapping fragments, so the
		// test checks the start request.
		menu(main, "Attendance");
		assertEquals("CameraPreviewActivity", started());
		main.findViewById(R.id.actionbar_user_image).performClick();
		assertEquals("ActivityUserProfile", started());
	}

	/** Anna has not allowed phone calls: the main screen asks for the permissions. */
	@Test
	public void mainScreenAsksForAMissingPermission() {
		// The permission is denied before open(), so MainActivity finds it missing as it starts.
		shadowOf(app()).denyPermissions(android.Manifest.permission.CALL_PHONE);
		MainActivity main = open("anna@company.test", "secret1");
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
		assertTrue(asked != null && Arrays.asList(asked.requestedPermissions).contains(android.Manifest.permission.CALL_PHONE));
	}

	@Test
	public void feedbackIsSentOnlyWithText() throws Exception {
		menu(open("ben@company.test", "secret2"), "Feedback");
		PostFeedbackActivity screen = next(PostFeedbackActivity.class);
		TextView text = (TextView) screen.findViewById(R.id.post_announcement_title), submit = (TextView) screen.findViewById(R.id.post_announcement_post);
		// Blank text must leave the button reading Submit and show no alert. Only real text sends
		// the feedback, turns the button to Posted and finishes the screen.
		text.setText("   ");
		submit.performClick();
		settle();
		assertEquals("Submit", submit.getText().toString());
		assertNull(alert());
		text.setText("Could the canteen open at eight?");
		submit.performClick();
		settle();
		assertEquals("Posted", submit.getText().toString());
		assertTrue(screen.isFinishing());
		// The feedback must appear in the server's table, not only on screen.
		assertTrue(table("feedback").contains("\"text\":\"Could the canteen open at eight?\""));
	}

	/** Ben's note on an event wall, of which Anna is told. */
	static void note(String title) throws Exception {
		// The title goes into hand-built JSON, so it must not need escaping.
		api("ben@company.test", "secret2", "post/create", "{\"post_type_id\":1,\"post_parent_id\":5,\"title\":\"" + title + "\",\"description\":\"-\",\"tagged\":[101]}");
	}

	@Test
	public void bellCountsListsPagesRefreshesAndOpensTheNotifiedItem() throws Exception {
		// Eleven notes are one more than the bell's first page, which the test expects to hold 10
		// items.
		for (int k = 1; k <= 11; k++)
			note("Note " + k);
		// The unread count is read from the server, so the badge check needs no fixed number.
		int unread = api("anna@company.test", "secret1", "notifications/statistics?user_id=1", null).getInt("unread");
		MainActivity main = open("anna@company.test", "secret1");
		TextView badge = (TextView) main.findViewById(R.id.action_alert_count);
		assertEquals(String.valueOf(unread), badge.getText().toString());
		main.findViewById(R.id.actionbar_map).performClick();
		settle();
		assertEquals(View.GONE, badge.getVisibility());
		ListView list = (ListView) main.findViewById(R.id.notification_listview);
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Note 11", texts(list).get(0));
		// Selecting the last row scrolls to the end, which loads another page. Footer rows are
		// left out of the count.
		list.setSelection(list.getAdapter().getCount() - 1);
		settle();
		assertTrue(list.getAdapter().getCount() - list.getFooterViewsCount() > 10);
		note("Note 12");
		SwipeRefreshLayout swipe = (SwipeRefreshLayout) main.findViewById(R.id.notification_panel).findViewById(R.id.swipeContainer);
		// SwipeRefreshLayout offers no public way to fire its listener, so the test reads
		// mListener by reflection and calls onRefresh as a pull would.
		java.lang.reflect.Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
		pull.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
		settle();
		// A refresh reloads from the first page: 10 rows again, with the newest note first.
		assertEquals(10, list.getAdapter().getCount());
		assertEquals("Note 12", texts(list).get(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		assertEquals("SingleMemoFeedActivity", started());
		// The tapped notification's feed is what FrontEngine holds once the detail screen is
		// started.
		assertEquals("Note 12", FrontEngine.getInstance().getFeed().getTitle());
		// The issue reported to her helpdesk, further down the list, opens the issue.
		main.findViewById(R.id.actionbar_map).performClick();
		settle();
		int issue = -1;
		// Scans up to nine pages for the first notification with view 1106, skipping rows whose
		// item is null. After each pass it scrolls to the end to load more.
		for (int pages = 0; issue < 0 && pages < 9; pages++) {
			for (int k = 0; k < list.getAdapter().getCount() && issue < 0; k++)
				if (list.getAdapter().getItem(k) != null && ((com.app.inboxhr.model.Notification) list.getAdapter().getItem(k)).getView() == 1106)
					issue = k;
			list.setSelection(list.getAdapter().getCount() - 1);
			settle();
		}
		list.performItemClick(null, issue, 0);
		settle();
		IssueDetailActivity opened = next(IssueDetailActivity.class);
		settle();
		assertTrue(texts(opened).contains("Laptop battery drains quickly"));
	}

	@Test
	public void pushWithTheAppClosedIsStoredFetchedAndNotified() throws Exception {
		open("anna@company.test", "secret1");
		// Logging in starts GCM registration. Running the service with that intent stores the
		// registration id in OAUTH_PREF, and the table check confirms the server saved it for user
		// 1.
		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class, service("com.google.android.c2dm.intent.REGISTRATION")).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(gcm).isStoppedBySelf());
		settle();
		String regId = app().getSharedPreferences("OAUTH_PREF", 0).getString("REG_ID", "");
		assertTrue(regId.length() > 0 && table("device_tokens").matches(".*\"user_id\":1,[^}]*\"token\":\"" + regId + "\".*"));
		// With the main screen destroyed and two caches removed, the pushes arrive as if the app
		// were closed.
		shownMain.pause().stop().destroy();
		new java.io.File(app().getFilesDir(), "feeds.ser").delete();
		new java.io.File(app().getFilesDir(), "knowledgebase.ser").delete();
		String issue = "{\"helpdesk_id\":\"1\",\"helpdesk_segment_id\":\"1\"}";
		// Each row holds the view, the view id, the helpdesk data or null, the notification cache
		// file, the module cache file, and a text expected in that module cache. A null text means
		// Project kickoff must be absent.
		Object[][] pushes = { { 1001, 1, null, "notificationrequests", "requests", "Family holiday" }, { 1002, 1, null, "notificationrequests", "requests", "Family holiday" },
				{ 1101, 1, null, "notificationdiscussions", "discussions", "Project kickoff" }, { 1102, 1, null, "notificationdiscussions", "discussions", "Project kickoff" },
				{ 1103, 1, null, "notificationdiscussions", "discussions", "Project kickoff" }, { 1106, 1, issue, "notificationissues", "issues_active_1_1", "Laptop battery" },
				{ 1105, 1, issue, "notificationissues", "issues_active_1_1", "Laptop battery" }, { 1107, 1, issue, "notificationissues", "issues_active_1_1", "Laptop battery" },
				{ 1108, 3, null, "notificationkb", "knowledgebase", "Expense claims" }, { 1109, 2, null, "notification_observations", "observations_employee", "release weekend" },
				{ 1110, 1, null, "notification_observations", "observations_client", "Design feedback" }, { 1201, 6, null, "notificationposts", "feeds", "server room" },
				{ 1301, 1, null, "notification_ideas", "all_ideas", "Bike to work" }, { 1302, 1, null, "notification_ideas", "all_ideas", "Bike to work" },
				{ 1104, 1, null, "notificationdiscussiondelete", "discussions", null } };
		for (Object[] p : pushes) {
			Notification n = push((Integer) p[0], (Integer) p[1], "push " + p[0], (String) p[2]);
			android.os.Bundle tap = shadowOf(n.contentIntent).getSavedIntent().getExtras();
			// The tap intent must carry the view and id as strings. The helpdesk extra must be 1
			// only for pushes that came with data.
			assertEquals(p[0] + "/" + p[1], tap.getString("NOTIFICATION_ACTION") + "/" + tap.getString("NOTIFICATION_VIEWID"));
			assertEquals(p[2] == null ? "" : "1", tap.getString("NOTIFICATION_HELPDESK", ""));
			assertTrue(p[3] + "", cache(p[3] + ".ser").contains("\"id\":\"" + p[1] + "\""));
			// The message names the module cache. The row's text must be present in it, or absent
			// when the row has no text.
			assertEquals(p[4] + "", p[5] != null, cache(p[4] + ".ser").contains(p[5] == null ? "Project kickoff" : (String) p[5]));
		}
		int files = app().getFilesDir().list().length;
		Notification n = push(1999, 1, "Welcome to the new app", null);
		// A view not in the table opens with action 0000 and writes no file, as the unchanged file
		// count shows.
		assertEquals("0000", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("NOTIFICATION_ACTION"));
		assertEquals(files, app().getFilesDir().list().length);
	}

	@Test
	public void menuBadgesCountTheStoredPushesPerModule() {
		open("anna@company.test", "secret1");
		shownMain.pause().stop().destroy();
		// These pushes arrive while no main screen exists, so their counts are only stored.
		int[][] pushes = { { 1001, 1 }, { 1002, 1 }, { 1109, 2 }, { 1110, 1 }, { 1101, 1 }, { 1104, 1 } };
		for (int[] p : pushes)
			push(p[0], p[1], "push " + p[0], null);
		Notification last = null;
		// Ten pushes share one view with different ids. Tapping the last one opens the main
		// screen.
		for (int id = 1; id <= 10; id++)
			last = push(1108, id, "Article " + id, null);
		MainActivity main = tap(last);
		push(1106, 1, "New issue", "{\"helpdesk_id\":\"1\",\"helpdesk_segment_id\":\"1\"}");
		View menu = main.getWindow().getDecorView();
		// Expected badges: Requests 1 after two pushes, Observations 2, none for Live Chat, +9 for
		// Knowledge Base after ten pushes, and Helpdesk 1 for the push that arrived with the
		// screen open.
		assertEquals(Arrays.asList("Requests", "1"), texts(row(menu, "Requests")));
		assertEquals(Arrays.asList("Observations", "2"), texts(row(menu, "Observations")));
		assertEquals(Arrays.asList("Live Chat"), texts(row(menu, "Live Chat")));
		assertEquals(Arrays.asList("Knowledge Base", "+9"), texts(row(menu, "Knowledge Base")));
		assertEquals(Arrays.asList("Helpdesk", "1"), texts(row(menu, "Helpdesk")));
	}

	@Test
	public void tappedPushOpensTheItemItNames() {
		open("ben@company.test", "secret2");
		String issue = "{\"helpdesk_id\":\"1\",\"helpdesk_segment_id\":\"1\"}";
		// Each row holds the view, the id, the helpdesk data, and the expected screen. The
		// helpdesk row also names the detail screen that IssuesActivity starts next.
		Object[][] pushes = { { 1002, 1, null, "RequestDetailActivity" }, { 1103, 1, null, "DiscussionDetailActivity" }, { 1107, 1, issue, "IssuesActivity", "IssueDetailActivity" },
				{ 1301, 1, null, "IdeaOpinionActivity" }, { 1201, 1, null, "SingleMemoFeedActivity" }, { 1108, 3, null, "KnowledgeBaseFragment" },
				{ 1999, 1, null, "ActivityFeedsFragment" }, { 1109, 2, null, "ObservationDetailActivity" }, { 1110, 1, null, "ObservationDetailActivity" } };
		for (Object[] p : pushes) {
			// From this row on, the pushes target the other user, who logs in instead.
			if (p[0].equals(1109))
				logOutAndOpen("anna@company.test", "secret1");
			shownMain.pause().stop().destroy();
			MainActivity main = tap(push((Integer) p[0], (Integer) p[1], "push " + p[0], (String) p[2]));
			String expected = (String) p[3];
			// The expected name may be a fragment shown in the main screen or an activity start,
			// so either one ends the wait.
			waitFor(() -> expected.equals(shown(main)) || expected.equals(peekStarted()));
			if (p.length > 4) {
				next(IssuesActivity.class);
				settle();
				assertEquals(p[4], started());
			} else if (expected.endsWith("Activity"))
				assertEquals(p[0] + "", expected, started());
		}
	}

	@Test
	public void pushWhileOpenAsksToOpenItsItemOrRefreshesItsScreen() throws Exception {
		MainActivity main = open("david@company.test", "secret4");
		menu(main, "Documents");
		// Another user creates a discussion through the API, and its returned id goes into the
		// push.
		JSONObject chat = api("clara@company.test", "secret3", "discussion/create", "{\"title\":\"Sales sync\",\"tagged\":[104]}").getJSONObject("response").getJSONObject("data");
		push(1101, chat.getInt("id"), "New discussion: Sales sync", null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With the app open, the push shows a dialog offering to open the item instead of only
		// notifying.
		assertEquals(Arrays.asList("New discussion: Sales sync", "Cancel", "Take part"), texts(dialog.getWindow().getDecorView()));
		// A second discussion arrives while the dialog is up; the dialog still opens its own.
		int later = api("clara@company.test", "secret3", "discussion/create", "{\"title\":\"Budget review\",\"tagged\":[104]}").getJSONObject("response").getJSONObject("data").getInt("id");
		push(1101, later, "New discussion: Budget review", null);
		// Continue is tapped only after the second push, yet the started detail must carry the
		// first discussion's id.
		dialog.findViewById(R.id.dialog_tasbeeh_continue).performClick();
		// Two starts follow: MainActivity showing the discussions fragment, then the discussion
		// detail, read next.
		main = show(shadowOf(app()).getNextStartedActivity());
		assertEquals("DiscussionsFragment", shown(main));
		assertEquals(chat.getInt("id"), shadowOf(app()).getNextStartedActivity().getIntExtra("DiscussionId", 0));
		api("clara@company.test", "secret3", "discussion/update", "{\"id\":" + chat.getInt("id") + ",\"title\":\"Sales sync on Friday\",\"tagged\":[104]}");
		push(1102, chat.getInt("id"), "Discussion updated", null);
		// An update push while the list is shown refreshes it in place and raises no dialog.
		assertTrue(texts(main).contains("Sales sync on Friday"));
		assertNull(alert());
		// The bell lists the change; a tap opens the discussion.
		main.findViewById(R.id.actionbar_map).performClick();
		settle();
		ListView list = (ListView) main.findViewById(R.id.notification_listview);
		assertEquals("Sales sync on Friday", texts(list).get(0));
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		assertEquals(chat.getInt("id"), shadowOf(app()).getNextStartedActivity().getIntExtra("DiscussionId", 0));
		// Back after a pause, the app reloads the modules changed since its last sync.
		SharedPreferences prefs = app().getSharedPreferences("OAUTH_PREF", 0);
		// Moving TIME_STAMP back and deleting company.ser makes the sync on resume fetch the
		// company module again. Afterwards the stamp must have moved forward.
		prefs.edit().putString("TIME_STAMP", "2024-01-01 00:00:00").commit();
		java.io.File company = new java.io.File(app().getFilesDir(), "company.ser");
		company.delete();
		shownMain.pause().resume();
		settle();
		assertTrue(company.exists());
		assertTrue(prefs.getString("TIME_STAMP", "").compareTo("2024-01-02") > 0);
	}
}
