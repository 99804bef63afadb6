/*
 * Attendance tests that drive the app's screens against the test server: a member is punched
 * through the photo, member, date and confirmation steps, and the label on the punch button shows
 * the state the server holds for that day. A punch taken with no network is kept as a file named
 * punch_<millis> in the app's files directory; punches() counts those files, and online() switches
 * the emulated connection. ManagerService sends the kept files, and the test waits until none
 * remain. The shared static network field means online(false) has to come before online(true), so
 * the connection that was active can be put back.
 */
package com.app.inboxhr;

import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.app.inboxhr.model.Punch;
import com.google.gson.Gson;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;

import app.serial.ObjectFiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AttendanceTest extends AppTestCase {

	// ---- admin punch ----

	@Test
	public void aMemberPunchedInIsOfferedThePunchOutThenTheDoneNotice() {
		MainActivity main = logInToMain("anna@company.test", "secret1");
		TextView punch = punchScreen(main, "Clara Diaz", 0);
		assertEquals("Punch In", punch.getText().toString());
		// punched() taps the button and returns the MainActivity the app opens next, so the screen
		// is walked again from the menu to read the new state. For one day the label goes Punch
		// In, then Punch Out, then the done notice.
		punch = punchScreen(punched(punch), "Clara Diaz", 0);
		assertEquals("Punch Out", punch.getText().toString());
		punch = punchScreen(punched(punch), "Clara Diaz", 0);
		assertEquals("You have already punched in and out.", punch.getText().toString());
	}

	// ---- offline punches ----

	/** The punch carries the position the host reports, which the punch screen's location service keeps. */
	@Test
	public void aPunchKeptOfflineIsSentOnceOnlineWithTheLastFix() {
		MainActivity main = logInToMain("anna@company.test", "secret1");
		// started() takes ManagerService from the queue of started services, so logging in must
		// have started it. If it was not started, the test fails here.
		ManagerService service = started(ManagerService.class);
		// The permission and the last GPS fix are set before the punch screen starts the location
		// service. That way the service built at the next step reads 53.4808, -2.2426.
		shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(53.4808, -2.2426));
		TextView punch = punchScreen(main, "David Evans", 0);
		started(LocationManagerService.class);
		// Going offline before the tap makes the send fail, so the punch goes to a file instead.
		online(false);
		punch.performClick();
		File dir = main.getFilesDir();
		waitFor(() -> punches(dir) == 1);
		// The punch that could not be sent gives the button back.
		assertEquals("Punch In", punch.getText().toString());
		// Twenty seconds of main-looper time while offline leave the kept file in place. The next
		// ten seconds, after online(true), let ManagerService send it and delete it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(1, punches(dir));
		online(true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor(() -> punches(dir) == 0);
		assertTrue(server.table("punches").contains("\"lat\":\"53.4808\",\"long\":\"-2.2426\""));
		// Once the file is sent, the flag in OAUTH_PREF that marks kept punches is removed.
		assertFalse(service.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE).contains(AppConstants.IS_PUNCH_FILE_KEY));
		assertEquals("Punch Out", punchScreen(main, "David Evans", 0).getText().toString());
	}

	/** A punch kept since yesterday is sent with the seconds since then, so it counts for yesterday. */
	@Test
	public void anOfflinePunchIsSentWithTheSecondsSinceIt() throws Exception {
		MainActivity main = logInToMain("anna@company.test", "secret1");
		// 86,400,000 ms is 24 hours, so the kept punch is dated this time yesterday.
		long yesterday = System.currentTimeMillis() - 86400000L;
		FrontEngine.getInstance().setImageData(new byte[0]);
		// The kept punch is written the same way the app stores one: a Punch built from JSON with
		// is_offline "1", serialized with Gson, in a file whose name starts with punch_ so that
		// punches() counts it.
		String kept = new Gson().toJson(new Punch(new JSONObject("{\"type\":\"punch_in\",\"user_id\":1,\"employee_id\":102,"
				+ "\"lat\":51.5,\"long\":-0.12,\"time\":" + yesterday + ",\"is_offline\":\"1\"}")));
		ObjectFiles.writeStringToFile(kept, new File(main.getFilesDir(), "punch_" + yesterday));
		started(ManagerService.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		waitFor(() -> punches(main.getFilesDir()) == 0);
		// Because the punch counted for yesterday, the day one back offers Punch Out and today
		// still offers Punch In.
		assertEquals("Punch Out", punchScreen(main, "Ben Carter", 1).getText().toString());
		assertEquals("Punch In", punchScreen(main, "Ben Carter", 0).getText().toString());
	}

	// ---- LocationManagerService ----

	@Test
	public void theLocationServiceKeepsTheLastKnownPosition() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(51.5074, -0.1278));
		Intent start = new Intent(app, LocationManagerService.class);
		// Fails unless the manifest declares the service for this intent.
		assertNotNull(app.getPackageManager().resolveService(start, 0));
		Robolectric.buildService(LocationManagerService.class, start).create().startCommand(0, 1);
		assertEquals(51.5074, FrontEngine.getInstance().latitude, 0);
		assertEquals(-0.1278, FrontEngine.getInstance().longitude, 0);
		// The last broadcast sent is the one from startCommand, carrying the fix under the action
		// "message" with its latitude in the "Lat" extra.
		Intent sent = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("message 51.5074", sent.getAction() + " " + sent.getDoubleExtra("Lat", 0));
		// A new fix arrives through the location manager. Idling the main looper delivers it to
		// the service's listener, which updates FrontEngine.
		shadowOf(locations).simulateLocation(fix(48.8566, 2.3522));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2.3522, FrontEngine.getInstance().longitude, 0);
	}

	// ---- helpers ----

	/**
	 * From the main screen: the side menu's attendance item, the photo, the member, the day that many days
	 * ago and the time; returns the punch button once the state for that day is known.
	 */
	static TextView punchScreen(MainActivity main, String member, int daysAgo) {
		RequestTest.menu(main, "Attendance");
		// The capture button on the camera preview moves on to the member picker.
		next(CameraPreviewActivity.class).findViewById(R.id.camera_preview_capture).performClick();
		ListView list = (ListView) next(SelectTeamMemberActivity.class).findViewById(R.id.select_team_members_listview);
		waitFor(() -> list.getAdapter() != null);
		// The member's row is found among the built children, and its child index is passed as
		// both position and id.
		int pos = list.indexOfChild(RequestTest.row(list, member));
		list.performItemClick(list.getChildAt(pos), pos, pos);
		ConfirmationActivity confirm = next(ConfirmationActivity.class);
		assertEquals(member, ((TextView) confirm.findViewById(R.id.confimation_name)).getText().toString());
		// The confirmation screen opens the date picker on its own. The test waits for it and then
		// sets the day.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar day = Calendar.getInstance();
		// daysAgo 1 turns the calendar back one day, so yesterday's date is picked. daysAgo 0
		// keeps today.
		day.add(Calendar.DATE, -daysAgo);
		date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the date is set, a second dialog replaces the picker. Its positive button confirms
		// and starts the state lookup.
		waitFor(() -> ShadowDialog.getLatestDialog() != date);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TextView punch = (TextView) confirm.findViewById(R.id.confirmation_punchin);
		// The button shows "Loading..." until the state for that day arrives.
		waitFor(() -> !punch.getText().toString().equals("Loading..."));
		return punch;
	}

	/** Taps the punch; a punch the server took leads back to the main screen. */
	static MainActivity punched(TextView punch) {
		punch.performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return next(MainActivity.class);
	}

	/** Builds the service that the app started, as Android would. */
	static <T extends android.app.Service> T started(Class<T> type) {
		Intent started;
		// getNextStartedService removes each intent it returns, so services started before the
		// wanted one are dropped. Calling again for the same type needs a new start. The match is
		// built and run through onCreate and onStartCommand with flags 0 and start id 1.
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (started.getComponent().getClassName().equals(type.getName()))
				return Robolectric.buildService(type, started).create().startCommand(0, 1).get();
		throw new AssertionError(type.getSimpleName() + " not started");
	}

	static int punches(File dir) {
		// Only names starting with punch_ are counted, so other files in the directory do not
		// change the count.
		return dir.list((d, name) -> name.startsWith("punch_")).length;
	}

	/**
	 * Holds the NetworkInfo that was active when online(false) was called. If online(true) runs
	 * with no earlier online(false), it restores null.
	 */
	static NetworkInfo network;

	/**
	 * Offline sets no active network and marks the default network inactive. Online puts back the
	 * saved info and marks it active.
	 */
	static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on)
			network = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
		shadowOf(cm).setDefaultNetworkActive(on);
	}

	/**
	 * The fix is stamped with the current time and tagged with the GPS provider, the provider the
	 * tests set it under.
	 */
	static Location fix(double lat, double lon) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		return l;
	}
}
