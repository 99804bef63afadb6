/*
 * Robolectric tests that drive the login, welcome, main, profile and logout screens through the
 * AppTestCase helpers, as a user would, against the local server. They check what the screens
 * show, what the server's tables hold, and the state the app keeps in the OAUTH_PREF preferences
 * and the .ser cache files. A test usually calls launch and logIn, then steps through screens with
 * started or next, while waitFor runs the main looper until background work shows up. The static
 * helpers at the end are shared by the tests and can be called from other test classes.
 */
package com.app.inboxhr;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the account jobs: log in, the checks, automatic and offline start, tokens, password, policy, logout, profile. */
public class AccountTest extends AppTestCase {

	@Test
	public void typedLoginLoadsTheCachesAndOpensTheWelcomeThenMain() throws Exception {
		// Read from the server before logging in, so the expected text doesn't come from the app.
		String newest = newestPost("ben@company.test", "secret2");
		logIn(launch(), "ben@company.test", "secret2");
		ActivityWelcomeEmployee welcome = started(ActivityWelcomeEmployee.class);
		assertEquals("Ben", FrontEngine.getInstance().getProfile().getFirstName());
		// Each name maps through cache() to a file, e.g. "user" to files/user.ser.
		for (String cache : new String[] { "user", "company", "awards", "requeststype", "teammembershierarchy", "helpdesk" })
			assertTrue(cache, cache(cache).exists());
		welcome.findViewById(R.id.welcome_continue_btn).performClick();
		MainActivity main = next(MainActivity.class);
		waitFor(() -> texts(main).contains(newest));
	}

	@Test
	public void loginPanelRefusesBadInputAndWrongPasswordInTheAlert() throws Exception {
		Splash splash = launch();
		// ok() returns the alert's message and dismisses the alert, so the next assertion reads a
		// fresh one.
		logIn(splash, "", "secret2");
		assertEquals(string(R.string.alert_invlaid_emailAddress), ok());
		logIn(splash, "ben.company.test", "secret2");
		assertEquals(string(R.string.alert_invlaid_emailAddress), ok());
		// Refused on the device with the alert_password_digit_count message, before any request.
		logIn(splash, "ben@company.test", "abc");
		assertEquals(string(R.string.alert_password_digit_count), ok());
		logIn(splash, "ben@company.test", "secret9");
		// This password passes the local checks and is refused by the server, so the test has to
		// wait for the reply.
		waitFor(() -> alert() != null);
		assertEquals("These credentials do not match our records.", ok());
		// A failed login leaves no USER_EMAIL stored.
		assertEquals("", prefs().getString("USER_EMAIL", ""));
		// A server whose answer is not HTTP: the login reports the connection instead of failing.
		FrontEngine.apiBaseUrl = notHttp();
		logIn(splash, "ben@company.test", "secret2");
		waitFor(() -> alert() != null);
		assertEquals(string(R.string.alert_network_conn), ok());
	}

	/** A local server that answers each request with a status line that has no status code. */
	static String notHttp() throws java.io.IOException {
		// Port 0 takes a free port; binding to loopback keeps the server on this machine.
		java.net.ServerSocket socket = new java.net.ServerSocket(0, 0, java.net.InetAddress.getLoopbackAddress());
		Thread answer = new Thread(() -> {
			// Serves until accept or an exchange throws; the thread is a daemon, so it doesn't
			// keep the JVM alive.
			while (true)
				try (java.net.Socket s = socket.accept()) {
					// Reads one chunk of up to 8192 bytes of the request before answering.
					s.getInputStream().read(new byte[8192]);
					s.getOutputStream().write("HTTP/1.1 OK\r\n\r\n".getBytes("US-ASCII"));
				} catch (java.io.IOException e) {
					return;
				}
		});
		answer.setDaemon(true);
		answer.start();
		return "http://localhost:" + socket.getLocalPort() + "/";
	}

	@Test
	public void welcomeShowsTheCompanysMessageAndClosesToMain() {
		logIn(launch(), "anna@company.test", "secret1");
		ActivityWelcomeEmployee welcome = started(ActivityWelcomeEmployee.class);
		assertTrue(texts(welcome).containsAll(Arrays.asList("Welcome to Northwind", "Your company news, people, requests and help in one place.")));
		// The cross leads on to MainActivity just as the continue button does.
		welcome.findViewById(R.id.actionbar_cross).performClick();
		next(MainActivity.class);
	}

	@Test
	public void savedCredentialsLogInAtLaunchStraightToMain() throws Exception {
		String newest = newestPost("ben@company.test", "secret2");
		logInToMain("ben@company.test", "secret2");
		String token = FrontEngine.authorization;
		relaunch();
		MainActivity main = started(MainActivity.class);
		// The automatic login at launch got a new token and stored it under ACCESS_TOKEN.
		assertNotEquals(token, FrontEngine.authorization);
		assertEquals(FrontEngine.authorization, prefs().getString("ACCESS_TOKEN", ""));
		waitFor(() -> texts(main).contains(newest));
	}

	/** The offline start shows the user who signed in last, also after another's automatic login was refused. */
	@Test
	public void offlineStartOpensMainFromTheCaches() throws Exception {
		String newest = newestPost("clara@company.test", "secret3");
		logInToMain("ben@company.test", "secret2");
		// Ben's password changed elsewhere: the saved one is refused at the next start, and Clara signs in.
		prefs().edit().putString("USER_PASSWORD", FrontEngine.encrypt("secret9")).commit();
		logIn(launch(), "clara@company.test", "secret3");
		started(ActivityWelcomeEmployee.class);
		Object user = FrontEngine.getInstance().getProfile();
		String token = FrontEngine.authorization;
		// With the token cleared in memory and no network, the check below shows the token is
		// restored from saved state.
		FrontEngine.authorization = "";
		network(false);
		relaunch();
		MainActivity main = started(MainActivity.class);
		// The profile is a new object loaded from the caches, not the one held in memory.
		assertNotSame(user, FrontEngine.getInstance().getProfile());
		assertEquals("Clara", FrontEngine.getInstance().getProfile().getFirstName());
		assertEquals(token, FrontEngine.authorization);
		waitFor(() -> texts(main).contains(newest));
	}

	@Test
	public void expiredTokenIsRenewedAndTheCallRetried() throws Exception {
		String newest = newestPost("ben@company.test", "secret2");
		logIn(launch(), "ben@company.test", "secret2");
		ActivityWelcomeEmployee welcome = started(ActivityWelcomeEmployee.class);
		String token = FrontEngine.authorization;
		// The server now refuses the current token, so the feed's first call must renew it.
		server.expireTokens();
		welcome.findViewById(R.id.welcome_continue_btn).performClick();
		MainActivity main = next(MainActivity.class);
		waitFor(() -> texts(main).contains(newest));
		assertNotEquals(token, FrontEngine.authorization);
	}

	@Test
	public void aRenewalThatFailsRetriesTheCallOnceAndGivesUp() {
		logIn(launch(), "ben@company.test", "secret2");
		ActivityWelcomeEmployee welcome = started(ActivityWelcomeEmployee.class);
		// Makes the renewal's login, which uses the saved password, fail.
		prefs().edit().putString("USER_PASSWORD", FrontEngine.encrypt("changed9")).commit();
		server.expireTokens();
		welcome.findViewById(R.id.welcome_continue_btn).performClick();
		next(MainActivity.class);
		// The feed's call is refused, the login with the stale password fails, and the one repeat is refused too.
		waitFor(() -> alert() != null);
		// The server's own refusal message is shown as it is.
		assertEquals("Unauthenticated.", alert());
	}

	@Test
	public void devicePushTokenIsSentAfterLogin() {
		Splash splash = launch();
		// Android runs the registration service the app asked for.
		Robolectric.buildIntentService(GCMIntentService.class, shadowOf(app()).getNextStartedService()).create().handleIntent();
		String regId = prefs().getString("REG_ID", "");
		assertFalse(regId.isEmpty());
		logIn(splash, "clara@company.test", "secret3");
		started(ActivityWelcomeEmployee.class);
		// user_id 3 is Clara in the server's data; the match ends at regId, so later fields of the
		// row don't matter.
		waitFor(() -> server.table("device_tokens").contains("\"user_id\":3,\"udid\":\"" + FrontEngine.getInstance().statusText + "\",\"token\":\"" + regId));
	}

	@Test
	public void forgotPasswordSendsTheLinkAndRefusesAnUnknownEmail() {
		Splash splash = launch();
		splash.findViewById(R.id.welcome_forgot_password).performClick();
		// Runs the click so that the forgot-password panel is shown.
		shadowOf(Looper.getMainLooper()).idle();
		EditText email = (EditText) splash.findViewById(R.id.forgot_email);
		email.setText("nobody@company.test");
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> alert() != null);
		assertEquals("We can't find a user with that e-mail address.", ok());
		email.setText("ben@company.test");
		email.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitFor(() -> alert() != null);
		assertEquals(string(R.string.forget_password_success), ok());
		assertTrue(server.table("password_resets").contains("ben@company.test"));
		// After success the login panel returns.
		waitFor(() -> splash.findViewById(R.id.lets_get_started_email).isShown());
	}

	@Test
	public void privacyPolicyLinkOpensThePageOfItsSetting() {
		launch().findViewById(R.id.splash_privacy_policy).performClick();
		PrivacyPolicy page = next(PrivacyPolicy.class);
		// The page loads the URL that AppTestCase set as FrontEngine.privacyPolicyUrl.
		assertEquals(server.privacyUrl(), shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void logoutFromTheSideMenuTellsTheServerWipesTheDataAndShowsTheLogin() {
		// The user sees the feed and the device is registered before logging out.
		MainActivity main = FeedTest.feedOf("ben@company.test", "secret2");
		// statusText is the udid the app sends with its device token.
		String udid = "\"udid\":\"" + FrontEngine.getInstance().statusText + "\"";
		waitFor(() -> server.table("device_tokens").contains(udid));
		logOut(main);
		// Logout ends by starting an activity, so the test waits for that.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		assertFalse(server.table("device_tokens").contains(udid));
		// The OAUTH_PREF file is emptied, the saved token and password with it.
		assertTrue(prefs().getAll().isEmpty());
		assertFalse(cache("user").exists() || cache("company").exists());
		Splash splash = next(Splash.class);
		waitFor(() -> splash.findViewById(R.id.lets_get_started_email).isShown());
	}

	@Test
	public void logoutMadeOfflineIsSentWhenTheNetworkReturns() {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		String udid = "\"udid\":\"" + FrontEngine.getInstance().statusText + "\"";
		network(false);
		logOut(main);
		started(Splash.class);
		// Offline, nothing was sent, so the server still lists the device.
		assertTrue(server.table("device_tokens").contains(udid));
		// The logout waits under logout_prefs until it can be sent.
		assertFalse(prefs().getString("logout_prefs", "").isEmpty());
		// A connectivity broadcast with a connected NetworkInfo makes the app send the waiting
		// logout; an empty logout_prefs then shows it was done.
		app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, network(true)));
		waitFor(() -> prefs().getString("logout_prefs", "").isEmpty());
		assertFalse(server.table("device_tokens").contains(udid));
	}

	@Test
	public void toolbarPhotoOpensMyProfile() {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		main.findViewById(R.id.actionbar_user_image).performClick();
		ActivityUserProfile profile = next(ActivityUserProfile.class);
		waitFor(() -> texts(profile).containsAll(Arrays.asList("Ben Carter", "Engineering", "Computer Science from Imperial College", "Single")));
	}

	// ---- the rules the jobs rest on ----

	@Test
	public void savedCredentialsDecryptOnlyWithTheKeyTheyWereSavedWith() {
		// encrypt and decrypt read cryptKey at each call, so changing it between calls changes the
		// result.
		FrontEngine.cryptKey = "a1b2c3\n";
		String saved = FrontEngine.encrypt("pässwörd");
		// Non-ASCII text must round-trip, and the stored form must not contain the plain text.
		assertFalse(saved.isEmpty() || saved.contains("pässwörd"));
		assertEquals("pässwörd", FrontEngine.decrypt(saved));
		FrontEngine.cryptKey = "d4e5f6\n";
		// With another key decrypt returns something else rather than throwing.
		assertNotEquals("pässwörd", FrontEngine.decrypt(saved));
	}

	@Test
	public void launchSyncsOnlyTheModulesTheLogNames() throws Exception {
		logIn(launch(), "ben@company.test", "secret2");
		started(ActivityWelcomeEmployee.class);
		waitFor(() -> cache("knowledgebase").exists() && cache("handbooks").exists());
		// Last synced before the seeded log's changes: company, team_hierarchy, knowledge_base.
		prefs().edit().putString("TIME_STAMP", "2024-01-01 00:00:00").commit();
		for (File f : app().getFilesDir().listFiles())
			f.setLastModified(0);
		relaunch();
		started(MainActivity.class);
		waitFor(() -> cache("knowledgebase").lastModified() > 0);
		assertTrue(cache("company").lastModified() > 0 && cache("teammembershierarchy").lastModified() > 0);
		for (String kept : new String[] { "awards", "requeststype", "helpdesk", "handbooks", "segments", "clients" })
			assertEquals(kept, 0, cache(kept).lastModified());
		SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		long stamp = gmt.parse(prefs().getString("TIME_STAMP", "")).getTime();
		// The new stamp, read as GMT, must lie between 3 and 1 minutes before now: at 12:10:00 it
		// must fall between 12:07:00 and 12:09:00.
		assertTrue(Math.abs(System.currentTimeMillis() - 120000 - stamp) < 60000);
	}

	// ---- helpers ----

	/** The text of the newest post the server lists for the user now, which tops the feed. */
	static String newestPost(String email, String password) throws Exception {
		// Calls the server's API directly with the user's credentials and takes the first entry of
		// page 0.
		org.json.JSONObject post = new org.json.JSONObject(CompanyDocsTest.send(email, password, "post/list?pagination=0", null))
				.getJSONArray("data").getJSONObject(0);
		// The feed shows the description, or the title when the description is empty.
		return post.getString("description").isEmpty() ? post.getString("title") : post.getString("description");
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static SharedPreferences prefs() {
		// The private preferences where the app keeps the credentials, tokens, REG_ID and sync
		// stamp.
		return app().getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
	}

	static File cache(String name) {
		return new File(app().getFilesDir(), name + ".ser");
	}

	static String string(int id) {
		return app().getString(id);
	}

	/** Starts the app again from the launcher, as after the user left it. */
	static Splash relaunch() {
		// The app reads the task list, so Splash must be reported on top before it is built.
		onTop(new android.content.ComponentName(app(), Splash.class));
		return Robolectric.buildActivity(Splash.class).setup().get();
	}

	/** Waits for the screen the app starts next and starts it. */
	static <T extends android.app.Activity> T started(Class<T> type) {
		// started waits for the app to ask for an activity; next then checks its class and builds
		// it.
		waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
		return next(type);
	}

	/** The alert's message; taps its OK. */
	static String ok() {
		String message = alert();
		// dialog_tasbeeh_continue is the alert's OK button; idling runs what the click starts.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tasbeeh_continue).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** Takes the device's network away or gives it back, as the host reports it. */
	static NetworkInfo network(boolean up) {
		// A mobile network, subtype 0, marked available, with its state set to connected or
		// disconnected.
		NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info);
		// Both are set, so getNetworkInfo(TYPE_MOBILE) and getActiveNetworkInfo agree.
		shadowOf(cm).setActiveNetworkInfo(info);
		// Returned for use as the connectivity broadcast's extra.
		return info;
	}

	/** Side menu, Logout, YES. */
	static void logOut(MainActivity main) {
		main.findViewById(R.id.actionbar_menu).performClick();
		// Finds the side menu's entry by its text in the whole window.
		click(main.getWindow().getDecorView(), "Logout");
		assertEquals("Are you sure you want to logout from the app?", alert());
		// YES is the same continue button that OK is in other alerts.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tasbeeh_continue).performClick();
	}

	/**
	 * Depth-first: clicks the first shown TextView whose text matches exactly, and returns false
	 * when there is none.
	 */
	static boolean click(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
			view.performClick();
			return true;
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (click(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}
}
