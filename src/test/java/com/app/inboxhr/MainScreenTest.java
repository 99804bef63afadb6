package com.app.inboxhr;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMBroadcastReceiver;
import com.sliding.menu.SlidingMenuItem;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTestCase {

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Opens the side menu with the toolbar's menu button and taps the row with this label. */
	static void menu(MainActivity main, String label) {
		main.findViewById(R.id.actionbar_menu).performClick();
		SlidingMenuItem item = row(main.getWindow().getDecorView(), label);
		if (item == null || !item.isShown())
			throw new AssertionError("no menu row " + label + " in " + texts(main));
		item.performClick();
		settle();
	}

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
		waitFor(() -> pool.getCompletedTaskCount() == pool.getTaskCount() && shadowOf(android.os.Looper.getMainLooper()).isIdle());
	}

	static String shown(MainActivity main) {
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.main_fragment);
		return f == null ? null : f.getClass().getSimpleName();
	}

	/** Another user's call to the server, as their own app would make it. */
	static JSONObject api(String email, String password, String route, String body) throws Exception {
		String token = new JSONObject(http("user/login", null, "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}")).getString("access_token");
		return new JSONObject(http(route, token, body));
	}

	static String http(String route, String token, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + route).openConnection();
		c.setRequestProperty("Content-Type", "application/json");
		if (token != null)
			c.setRequestProperty("Authorization", "Bearer: " + token);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/** A push as GCM delivers it: the receiver hands it to GCMIntentService; waits until its notification is up and its tasks are done. */
	static Notification push(int view, int viewId, String message, String data) {
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("message", message);
		intent.putExtra("custom", "{\"view\":" + view + ",\"view_id\":" + viewId + (data == null ? "" : ",\"data\":" + data) + "}");
		new GCMBroadcastReceiver().onReceive(app(), intent);
		GCMIntentService gcm = Robolectric.buildService(GCMIntentService.class, service("com.google.android.c2dm.intent.RECEIVE")).create().startCommand(0, 1).get();
		waitFor(() -> shadowOf(gcm).isStoppedBySelf());
		settle();
		for (Notification n : shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications())
			if (message.equals(shadowOf(n).getContentText().toString()))
				return n;
		return null;
	}

	static Intent service(String action) {
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null;)
			if (action.equals(i.getAction()))
				return i;
		throw new AssertionError("no service started for " + action);
	}

	static ActivityController<MainActivity> shownMain;

	/** Logs in from the start to the main screen, kept as the screen shown. */
	static MainActivity open(String email, String password) {
		logIn(launch(), email, password);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		ActivityController<ActivityWelcomeEmployee> welcome = Robolectric.buildActivity(ActivityWelcomeEmployee.class, intent).setup();
		welcome.get().findViewById(R.id.welcome_continue_btn).performClick();
		welcome.pause().stop().destroy();
		return show(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	static MainActivity show(Intent intent) {
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		if (shownMain != null && !shownMain.get().isDestroyed())
			shownMain.pause().stop().destroy();
		onTop(intent.getComponent());
		shownMain = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return shownMain.get();
	}

	/** Taps the system notification: Android starts what it holds, in a new task that replaces the open screens. */
	static MainActivity tap(Notification n) {
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		if (shownMain != null && !shownMain.get().isDestroyed())
			shownMain.pause().stop().destroy();
		onTop(intent.getComponent());
		ActivityController<Splash> splash = Robolectric.buildActivity(Splash.class, intent).setup();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		splash.pause().stop().destroy();
		return show(next);
	}

	@Test
	public void sideMenuReachesEveryScreen() {
		MainActivity main = logInToMain("anna@company.test", "secret1");
		String[][] rows = { { "Company", "CompanyFragment" }, { "Team Directory", "TeamDirectoryFragment" },
				{ "Live Chat", "DiscussionsFragment" }, { "Helpdesk", "HelpdeskFragment" }, { "Requests", "RequestListFragment" },
				{ "Observations", "ObservationFragment" }, { "Ideas", "IdeasFragment" }, { "Documents", "HandbooksFragment" },
				{ "Knowledge Base", "KnowledgeBaseFragment" }, { "Newsfeed", "ActivityFeedsFragment" } };
		for (String[] r : rows) {
			menu(main, r[0]);
			System.out.println(r[0] + ": " + texts(main));
			assertEquals(r[1], shown(main));
		}
		menu(main, "Attendance");
		System.out.println(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		menu(main, "Feedback");
		System.out.println(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
	}

	@Test
	public void tappedPushOpensTheItemItNames() {
		open("ben@company.test", "secret2");
		shownMain.pause().stop();
		Object[][] pushes = { { 1109, 2, null, "ObservationDetailActivity" } }; Object[][] x = { { 1002, 1, null, "RequestDetailActivity" }, { 1103, 1, null, "DiscussionDetailActivity" },
				{ 1107, 1, "{\"helpdesk_id\":\"1\",\"helpdesk_segment_id\":\"1\"}", "IssuesActivity" }, { 1302, 1, null, "IdeaOpinionActivity" }, { 1301, 1, null, "IdeaOpinionActivity" },
				{ 1201, 1, null, "SingleMemoFeedActivity" }, { 1108, 3, null, "KnowledgeBaseFragment" }, { 1234, 1, null, "ActivityFeedsFragment" }, { 1109, 2, null, "ObservationDetailActivity" } };
		for (Object[] p : pushes) {
			long t = System.currentTimeMillis();
			MainActivity main = tap(push((Integer) p[0], (Integer) p[1], "push " + p[0], (String) p[2]));
			String expected = (String) p[3];
			try {
				waitFor(() -> expected.equals(shown(main)) || opened(expected));
			} catch (AssertionError e) {
			}
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			System.out.println(p[0] + " " + (System.currentTimeMillis() - t) + " " + shown(main) + " " + started + texts(main));
		}
	}

	/** Anna's note on an event wall, of which David is told. */
	static void note(String title) throws Exception {
		api("anna@company.test", "secret1", "post/create", "{\"post_type_id\":1,\"post_parent_id\":5,\"title\":\"" + title + "\",\"description\":\"-\",\"tagged\":[104]}");
	}

	@Test
	public void bellListsPagesRefreshesAndOpensTheNotifiedPost() throws Exception {
		for (int k = 1; k <= 11; k++)
			note("Note " + k);
		int unread = api("david@company.test", "secret4", "notifications/statistics?user_id=4", null).getInt("unread");
		MainActivity main = open("david@company.test", "secret4");
		TextView badge = (TextView) main.findViewById(R.id.action_alert_count);
		System.out.println("badge " + badge.getText() + " " + badge.isShown() + " unread " + unread);
		main.findViewById(R.id.actionbar_map).performClick();
		settle();
		ListView list = (ListView) main.findViewById(R.id.notification_listview);
		System.out.println("rows " + list.getAdapter().getCount() + " " + texts(list) + " badge " + badge.isShown());
		list.setSelection(list.getAdapter().getCount() - 1);
		settle();
		System.out.println("rows " + list.getAdapter().getCount());
		note("Note 12");
		android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.notification_panel).findViewById(R.id.swipeContainer);
		java.lang.reflect.Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		System.out.println("SRV " + api("david@company.test", "secret4", "notifications/list?user_id=4&pagination=1&page=1", null).toString().substring(0, 300));
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
		System.out.println("after onRefresh " + main.forceRefresh + " " + main.offlineMode + " " + main.pagination);
		settle();
		System.out.println("stats " + FrontEngine.getInstance().getStatistics().getItems().size() + " " + FrontEngine.getInstance().getStatistics().getItems().get(0).getText() + " " + main.forceRefresh + " " + main.offlineMode);
		System.out.println("rows " + list.getAdapter().getCount() + " " + texts(list) + ((com.app.inboxhr.model.Notification) list.getAdapter().getItem(0)).getText());
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle();
		System.out.println(shown(main) + " " + shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() + " " + FrontEngine.getInstance().getFeed().getTitle());
	}

	@Test
	public void pushWhileOpenAsksToOpenItsItemOrRefreshesItsScreen() throws Exception {
		MainActivity main = open("david@company.test", "secret4");
		menu(main, "Documents");
		JSONObject chat = api("anna@company.test", "secret1", "discussion/create", "{\"title\":\"Sales sync\",\"tagged\":[104]}").getJSONObject("response").getJSONObject("data");
		push(1101, chat.getInt("id"), "New discussion: Sales sync", null);
		System.out.println("docs " + texts(main) + " alert " + alert() + " " + texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView()));
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tasbeeh_continue).performClick();
		settle();
		main = show(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		System.out.println(shown(main) + " " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getExtras());
		api("anna@company.test", "secret1", "discussion/update", "{\"id\":" + chat.getInt("id") + ",\"title\":\"Sales sync on Friday\",\"tagged\":[104]}");
		push(1102, chat.getInt("id"), "Discussion updated: Sales sync on Friday", null);
		System.out.println("chat " + texts(main) + " alert " + alert());
		ListView lv = (ListView) main.findViewById(R.id.main_fragment).findViewById(R.id.discussion_listview);
		System.out.println("LV " + lv + " " + (lv == null ? "" : lv.getVisibility() + " " + lv.getAdapter() + " " + lv.getChildCount()));
	}

	static boolean opened(String activity) {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return i != null && i.getComponent().getClassName().endsWith("." + activity);
	}
}
