/*
 * Exercises the requests feature end to end: the paged and cached list of my requests,
 * pull-to-refresh, starting requests of several types with their field and date checks, opening a
 * request from a push, and the leave balance screen. Server data is created directly over HTTP
 * with post and token, the way another device of the user would. startRequest goes from the side
 * menu to the list, then to the type picker and the start screen. pickDate and day share one
 * offset-from-today rule, so a picked date and its expected text agree. After Post is tapped, the
 * outgoing body is read from FrontEngine.pendingPayload before the test waits for the submission
 * alert.
 */
package com.app.inboxhr;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RequestTest extends AppTestCase {

	// ---- my requests ----

	@Test
	public void myRequestsPageThroughAndARowOpensTheRequest() throws Exception {
		String token = token("david@company.test", "secret4");
		// Eleven requests are created before login, one more than the list's first page of ten
		// asserted below, which forces a second page.
		for (int k = 0; k < 11; k++)
			post(token, "request/create", "{\"type_id\":3,\"employee_id\":104,\"business_id\":1,\"fields\":{\"item\":\"headset\",\"reason\":\"Calls " + k + "\"}}");
		MainActivity main = logInToMain("david@company.test", "secret4");
		ListView list = requests(main);
		assertEquals(10, list.getAdapter().getCount());
		// Selecting the tenth row, the last one loaded, makes the list fetch the next page, which
		// holds the eleventh request.
		list.setSelection(9);
		waitFor(() -> list.getAdapter().getCount() == 11);
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.main_rl).performClick();
		RequestDetailActivity detail = next(RequestDetailActivity.class);
		assertEquals("Equipment PENDING", ((TextView) detail.findViewById(R.id.request_detail_type)).getText() + " "
				+ ((TextView) detail.findViewById(R.id.request_detail_status)).getText());
		// Only the prefix is checked, because the number after "Calls " depends on which request
		// ends up last in the list.
		assertTrue(((TextView) detail.findViewById(R.id.request_detail_fields)).getText().toString().startsWith("Item: headset\nReason: Calls "));
		// Opened again from its cache and scrolled to the end, each request shows once.
		ListView again = requests(main);
		again.setSelection(again.getAdapter().getCount() - 1);
		MainScreenTest.settle();
		assertEquals(11, again.getAdapter().getCount());
	}

	@Test
	public void theListComesFromItsCacheUntilPulledDown() throws Exception {
		String token = token("clara@company.test", "secret3"), body = "{\"type_id\":3,\"employee_id\":103,\"business_id\":1,\"fields\":{\"item\":\"laptop\",\"reason\":\"Old one broke\"}}";
		post(token, "request/create", body);
		MainActivity main = logInToMain("clara@company.test", "secret3");
		assertEquals(1, requests(main).getAdapter().getCount());
		post(token, "request/create", body);
		// The second request was created after the list was cached, so reopening it still shows
		// one row.
		assertEquals(1, requests(main).getAdapter().getCount());
		android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.swipeContainer);
		// setRefreshing(true) does not call the refresh listener, so the swipe layout's private
		// mListener is read by reflection and invoked as a real pull would; a renamed field would
		// make getDeclaredField throw.
		swipe.setRefreshing(true);
		java.lang.reflect.Field pull = swipe.getClass().getDeclaredField("mListener");
		pull.setAccessible(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) pull.get(swipe)).onRefresh();
		waitFor(() -> !swipe.isRefreshing());
		assertEquals(2, ((ListView) main.findViewById(R.id.request_listview)).getAdapter().getCount());
	}

	// ---- start a request ----

	@Test
	public void aLeaveRequestSentShowsInMyRequests() {
		StartRequestActivity start = startRequest(logInToMain("ben@company.test", "secret2"), "Annual leave");
		start.findViewById(R.id.new_request_post).performClick();
		// Posting without a note is refused with this alert before anything is sent.
		assertEquals("Please enter note", alert());
		((EditText) start.findViewById(R.id.new_request_say_something)).setText("Dentist");
		start.findViewById(R.id.new_request_post).performClick();
		waitFor(() -> "Your request has been submitted.".equals(alert()));
		// Confirming the submission dialog returns to MainActivity, whose first row is the new
		// request.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tasbeeh_continue).performClick();
		ListView list = (ListView) next(MainActivity.class).findViewById(R.id.request_listview);
		waitFor(() -> list.getAdapter() != null);
		// The expected date is formatted in UTC, so it must match the day the row prints for a
		// request made now.
		java.text.SimpleDateFormat today = new java.text.SimpleDateFormat("dd MMM");
		today.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		assertEquals("[PENDING, Ben Carter, Annual leave, Requested on " + today.format(new java.util.Date()) + "]",
				texts(list.getChildAt(0)).toString());
	}

	/** The date range: a later start drops the end; an end before the start is refused; an unchosen end is the start. */
	@Test
	public void theDateRangeChecks() throws Exception {
		StartRequestActivity start = startRequest(logInToMain("ben@company.test", "secret2"), "Annual leave");
		TextView from = (TextView) start.findViewById(R.id.new_request_date_from), to = (TextView) start.findViewById(R.id.new_request_date_to);
		pickDate(from, 3);
		pickDate(to, 6);
		// Moving the start earlier, from day 3 to day 2, keeps the end at day 6; moving it later,
		// to day 4, clears the end even though day 4 is still before day 6.
		pickDate(from, 2);
		assertEquals(day(6, "EEE, dd MMM yyyy"), to.getText().toString());
		pickDate(from, 4);
		assertEquals("End Date", to.getText().toString());
		// The picker accepts an end of day 2 before the day 4 start; only Post refuses it, with
		// the alert below.
		pickDate(to, 6);
		pickDate(to, 2);
		((EditText) start.findViewById(R.id.new_request_say_something)).setText("Trip");
		start.findViewById(R.id.new_request_post).performClick();
		waitFor(() -> "The end date must not be before the start date.".equals(alert()));
		ShadowDialog.getLatestDialog().dismiss();
		// A later start clears the end again, so the request goes out with no end picked.
		pickDate(from, 7);
		assertEquals("End Date", to.getText().toString());
		start.findViewById(R.id.new_request_post).performClick();
		// Dates are sent as "yyyy-M-d 00:00:00" without zero padding, and an unpicked end is sent
		// equal to the start.
		JSONObject time = FrontEngine.pendingPayload.getJSONObject("time");
		assertEquals(day(7, "yyyy-M-d") + " 00:00:00", time.getString("from"));
		assertEquals(time.getString("from"), time.getString("to"));
		waitFor(() -> "Your request has been submitted.".equals(alert()));
	}

	/** Text, number, time and date-time rows; none for checkbox, radio and switch; the required checks; the values sent. */
	@Test
	public void theFormBuiltForEachFieldType() throws Exception {
		StartRequestActivity start = startRequest(logInToMain("ben@company.test", "secret2"), "Overtime");
		LinearLayout fields = (LinearLayout) start.findViewById(R.id.new_request_fields_ll);
		// Overtime builds five rows: text, number, decimal number, time and date-time. Checkbox,
		// radio and switch fields get no row.
		assertEquals(5, fields.getChildCount());
		assertTrue(field(fields, 0) instanceof EditText);
		assertEquals(InputType.TYPE_CLASS_NUMBER, ((EditText) field(fields, 1)).getInputType());
		assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, ((EditText) field(fields, 2)).getInputType());
		assertEquals("Pick the start time", field(fields, 3).getText().toString());
		assertEquals("Until", field(fields, 4).getText().toString());
		// The leave balance row is hidden for this type; for Annual leave it is shown.
		assertFalse(start.findViewById(R.id.new_request_alert_ll).isShown());
		// Required fields are checked in order: the project first, then the start time. Rate is
		// never asked for, so it is optional.
		start.findViewById(R.id.new_request_post).performClick();
		assertEquals("Please enter the project", alert());
		field(fields, 0).setText("Year-end close");
		field(fields, 1).setText("3");
		start.findViewById(R.id.new_request_post).performClick();
		assertEquals("Please pick the start time", alert());
		fields.getChildAt(3).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(18, 5);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 18:05 is shown as "06:05 PM" but sent as "18:05:00"; the empty rate goes as "", and the
		// unpicked date-time field is absent from the fields.
		assertEquals("06:05 PM", field(fields, 3).getText().toString());
		start.findViewById(R.id.new_request_post).performClick();
		assertEquals("{\"project\":\"Year-end close\",\"hours\":\"3\",\"rate\":\"\",\"started\":\"18:05:00\"}",
				FrontEngine.pendingPayload.getJSONObject("fields").toString());
		waitFor(() -> "Your request has been submitted.".equals(alert()));
	}

	/** A partial-day type: its shifts, and the fraction and the single day sent. */
	@Test
	public void theShiftOfAPartialDaySendsItsFraction() throws Exception {
		StartRequestActivity start = startRequest(logInToMain("ben@company.test", "secret2"), "Sick leave");
		// A partial-day type hides the end date, so only a start is sent.
		assertFalse(start.findViewById(R.id.new_request_date_to).isShown());
		start.findViewById(R.id.new_request_select_shift).performClick();
		ListView shifts = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.Cat_ListView);
		assertEquals(2, shifts.getAdapter().getCount());
		assertEquals("2nd Shift", shifts.getAdapter().getItem(1));
		// Position 1, "2nd Shift", is sent as fraction "2", and time holds only "from", tomorrow's
		// date as day(1) gives it.
		shifts.performItemClick(null, 1, 1);
		((EditText) start.findViewById(R.id.new_request_say_something)).setText("Flu");
		start.findViewById(R.id.new_request_post).performClick();
		assertEquals("2", FrontEngine.pendingPayload.getString("fraction"));
		assertEquals("{\"from\":\"" + day(1, "yyyy-M-d") + " 00:00:00\"}", FrontEngine.pendingPayload.getJSONObject("time").toString());
		waitFor(() -> "Your request has been submitted.".equals(alert()));
	}

	/** An optional date the user never picks is left out of the request. */
	@Test
	public void anOptionalDateNotPickedIsNotSent() throws Exception {
		StartRequestActivity start = startRequest(logInToMain("ben@company.test", "secret2"), "Equipment");
		LinearLayout fields = (LinearLayout) start.findViewById(R.id.new_request_fields_ll);
		// The first field row opens a list picker, and its first item is chosen; the second row
		// takes typed text.
		fields.getChildAt(0).performClick();
		((ListView) start.findViewById(R.id.picker_listview)).performItemClick(null, 0, 0);
		field(fields, 1).setText("Travel");
		start.findViewById(R.id.new_request_post).performClick();
		assertFalse(FrontEngine.pendingPayload.getJSONObject("fields").has("needed_by"));
		waitFor(() -> "Your request has been submitted.".equals(alert()));
	}

	/** A manager with no request of her own opens her team's new request from its push: the list loads, and holds it. */
	@Test
	public void aManagerOpensHerTeamsNewRequestFromItsNotification() throws Exception {
		MainScreenTest.open("anna@company.test", "secret1");
		// The new request's id is read from response.data.id so the push can name it.
		int id = new JSONObject(post(token("david@company.test", "secret4"), "request/create",
				"{\"type_id\":3,\"employee_id\":104,\"business_id\":1,\"fields\":{\"item\":\"headset\",\"reason\":\"Calls\"}}"))
				.getJSONObject("response").getJSONObject("data").getInt("id");
		// Destroying the shown main screen means tapping the push has to load the request list
		// from scratch before it opens the detail.
		MainScreenTest.shownMain.pause().stop().destroy();
		MainScreenTest.tap(MainScreenTest.push(1001, id, "New request", null));
		RequestDetailActivity detail = next(RequestDetailActivity.class);
		assertEquals("Item: headset\nReason: Calls", ((TextView) detail.findViewById(R.id.request_detail_fields)).getText().toString());
	}

	// ---- leave balance ----

	@Test
	public void theLeaveBalanceCountsTheApprovedLeave() {
		StartRequestActivity start = startRequest(logInToMain("ben@company.test", "secret2"), "Annual leave");
		// For Annual leave the balance row is shown, and tapping it opens LeaveBalanceActivity.
		assertTrue(start.findViewById(R.id.new_request_alert_ll).isShown());
		start.findViewById(R.id.new_request_alert_ll).performClick();
		LeaveBalanceActivity balance = next(LeaveBalanceActivity.class);
		ListView list = (ListView) balance.findViewById(R.id.leave_balance_listview);
		waitFor(() -> list.getAdapter() != null);
		String month = new java.text.SimpleDateFormat("MMM, yyyy").format(new java.util.Date());
		assertEquals("[Leave Balance, Casual Leaves, 1/20, Sick Leaves, 0/10, Unpaid Leaves, 0, Total, 1/30, Leave Details]", texts(list).toString());
		// Two adapter items: the summary and a single approved leave dated the 1st of the current
		// month in the default time zone.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("[01 " + month + " to 01 " + month + ", Annual leave]", texts(list.getAdapter().getView(1, null, list)).toString());
		android.support.v4.view.ViewPager pages = (android.support.v4.view.ViewPager) balance.findViewById(R.id.leaves_viewpager);
		assertEquals(3, pages.getAdapter().getCount());
		// The cross closes the balance screen and returns to the start screen it came from.
		balance.findViewById(R.id.actionbar_cross).performClick();
		next(StartRequestActivity.class);
	}

	// ---- helpers ----

	/** The side menu's item with that label. */
	static void menu(MainActivity main, String label) {
		menuItem(main.getWindow().getDecorView(), label);
	}

	/**
	 * Searches the view tree depth first and clicks the first SlidingMenuItem whose texts include
	 * the label; the result is performClick's, which is false when no click listener is set, so
	 * the search then goes on to later items.
	 */
	static boolean menuItem(View v, String label) {
		if (v instanceof com.sliding.menu.SlidingMenuItem && texts(v).contains(label))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (menuItem(((ViewGroup) v).getChildAt(i), label))
					return true;
		return false;
	}

	/** Opens the requests from the side menu and waits for the list. */
	static ListView requests(MainActivity main) {
		menu(main, "Requests");
		// Idling the main looper runs the work the menu click posted before the list is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		ListView list = (ListView) main.findViewById(R.id.request_listview);
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	static StartRequestActivity startRequest(MainActivity main, String type) {
		// The add button lives on the requests screen, so that screen is opened first.
		requests(main);
		main.findViewById(R.id.request_add_button).performClick();
		SelectRequestActivity select = next(SelectRequestActivity.class);
		ListView types = (ListView) select.findViewById(R.id.select_request_listview);
		waitFor(() -> types.getAdapter() != null);
		row(types, type).performClick();
		return next(StartRequestActivity.class);
	}

	static TextView field(LinearLayout fields, int k) {
		return (TextView) fields.getChildAt(k).findViewById(R.id.request_type_field);
	}

	/** Opens the date picker of the view and sets the day that many days from today. */
	static void pickDate(TextView view, int days) {
		// The date is computed in the local calendar; for example, days = 3 sets today plus three
		// days, then the dialog is confirmed and the looper idled so the field updates.
		view.performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog && ShadowDialog.getLatestDialog().isShowing());
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		dialog.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	static String day(int days, String format) {
		// Applies the same offset as pickDate in the default time zone, so the expected text
		// matches what the picker set.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		return new java.text.SimpleDateFormat(format).format(c.getTime());
	}

	/** The list row that shows the text. */
	static View row(ListView list, String text) {
		View v = find(list, text);
		// Climbs from the view holding the text up to the list's direct child, which is the row
		// that takes the click.
		while (v.getParent() != list)
			v = (View) v.getParent();
		return v;
	}

	/** What another device of the user sends the server (data the test makes for itself). */
	static String post(String token, String path, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(FrontEngine.apiBaseUrl + path).openConnection();
		// setDoOutput(true) makes HttpURLConnection send a POST; the JSON body is written as
		// UTF-8.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		if (token != null)
			c.setRequestProperty("Authorization", "Bearer: " + token);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		// The "\\A" delimiter makes Scanner return the whole response as one token; an error
		// status makes getInputStream throw.
		return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
	}

	static String token(String email, String password) throws Exception {
		// Logs in with no token and returns the access_token field of the response.
		return new JSONObject(post(null, "user/login", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}")).getString("access_token");
	}
}
