/*
 * Robolectric tests that sign in with one of the test accounts, open the team directory or the
 * user's own profile, and check what those screens show and which activities they start. Shared
 * helpers walk the screens the way a user would. openMember types a search prefix, uses position
 * to find the matching row and clicks it, then waits for the member's details. startProfile goes
 * from the toolbar photo to the tabbed profile, and tab switches between its tabs. After each
 * action that posts work, the main looper is idled so queued callbacks run before the assertions.
 * Some expected values come straight from the server through CompanyDocsTest.send.
 */
package com.app.inboxhr;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static com.app.inboxhr.CompanyDocsTest.menu;
import static com.app.inboxhr.CompanyDocsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The team directory, a member's profile and the signed-in user's profile with its tabs. */
public class TeamTest extends AppTestCase {

	/** The position of the list's row that shows the text. */
	static int position(android.widget.AbsListView list, String text) {
		// Each row view is built fresh with a null convertView, so rows scrolled off screen are
		// checked too. The first row whose texts contain the string wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (texts(list.getAdapter().getView(i, null, list)).contains(text))
				return i;
		// No row matched, so the test fails with the missing text as its message.
		throw new AssertionError(text);
	}

	/** In the team directory, searches for the name and taps the member found. */
	static TeamMemberDetailActivity openMember(MainActivity main, String name) {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.team_member_listview);
		// The adapter can still be null just after the screen opens, and position would fail on
		// it.
		waitFor(() -> list.getAdapter() != null);
		((EditText) main.findViewById(R.id.select_team_members_search)).setText(name.substring(0, 4));
		// Lets the search filter run before the rows are read.
		shadowOf(Looper.getMainLooper()).idle();
		int at = position(list, name);
		// The row index is passed as both the position and the id.
		list.performItemClick(list.getAdapter().getView(at, null, list), at, at);
		TeamMemberDetailActivity member = next(TeamMemberDetailActivity.class);
		ListView details = (ListView) member.findViewById(R.id.member_listview);
		// The wait is for more than one row, not just a set adapter, so a list holding a single
		// row does not yet count as loaded.
		waitFor(() -> details.getAdapter() != null && details.getAdapter().getCount() > 1);
		return member;
	}

	@Test
	public void directoryListsTheLevelsWithoutThoseWhoLeftAndSearchFindsAMember() {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		menu(main, "Team Directory");
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.team_member_listview);
		waitFor(() -> list.getAdapter() != null);
		assertTrue(rows(list).containsAll(Arrays.asList("Management", "Anna Berg", "HR Manager", "Engineering", "Ben Carter",
				"Clara Diaz", "Sales", "David Evans", "Sales Executive")));
		// Emma left in 2023 and is left out; David leaves at the end of 2099 and is still listed.
		assertFalse(rows(list).contains("Emma Fox"));
		((EditText) main.findViewById(R.id.select_team_members_search)).setText("clar");
		shadowOf(Looper.getMainLooper()).idle();
		// The filtered list is exactly the name and the designation, with no level header left.
		assertEquals(Arrays.asList("Clara Diaz", "IT Support Lead"), rows(list));
		// The directory still holds the "clar" filter; openMember types "Clar" again and opens her
		// profile, whose first text is her name.
		assertEquals("Clara Diaz", texts(openMember(main, "Clara Diaz")).get(0));
	}

	@Test
	public void directoryComesFromItsCacheUntilPulledToRefresh() throws Exception {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		// A cache written before Clara's name was put right.
		java.io.File cache = new java.io.File(main.getFilesDir(), "teammembershierarchy.ser");
		// The cache file holds a serialized String. Rewriting it with "Klara" makes that name
		// appear only if the screen reads the cache and not the server.
		app.serial.ObjectFiles.writeStringToFile(((String) app.serial.ObjectFiles.readObjectFromFile(cache)).replace("Clara", "Klara"), cache);
		menu(main, "Team Directory");
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.team_member_listview);
		waitFor(() -> rows(list).contains("Klara Diaz"));
		android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.swipeContainer);
		// SwipeRefreshLayout keeps its listener in the private field mListener and has no getter.
		// Reflection fetches it and calls onRefresh as a pull would. If the support library
		// renames the field, this throws NoSuchFieldException.
		java.lang.reflect.Field listener = swipe.getClass().getDeclaredField("mListener");
		listener.setAccessible(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		// The server still says "Clara", so seeing that name shows the refresh replaced the cached
		// rows.
		waitFor(() -> rows(list).contains("Clara Diaz"));
	}

	@Test
	public void memberProfileShowsDetailsAwardsAndWaysToReachThem() {
		MainActivity main = logInToMain("clara@company.test", "secret3");
		menu(main, "Team Directory");
		TeamMemberDetailActivity ben = openMember(main, "Ben Carter");
		List<String> shown = rows((ListView) ben.findViewById(R.id.member_listview));
		assertTrue(shown.containsAll(Arrays.asList("Software Engineer", "Engineering", "Computer Science from Imperial College", "Builds our tools.",
				"Team Player", "Thanks for covering the support desk!", "By Anna Berg")));
		ben.findViewById(R.id.member_icon_call).performClick();
		Dialog call = ShadowDialog.getLatestDialog();
		// The call icon first shows a dialog with the number; only its positive button dials.
		assertTrue(texts(call.getWindow().getDecorView()).contains("+44 20 7946 0102"));
		((android.app.AlertDialog) call).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes intents in start order, so each check sees only the
		// intent from the click just before it.
		assertEquals("tel:+44 20 7946 0102", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		ben.findViewById(R.id.member_icon_message).performClick();
		// Messaging starts at once, with no dialog.
		assertEquals("sms:+44 20 7946 0102", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
		ben.findViewById(R.id.member_icon_mail).performClick();
		// Mail goes through a chooser, so the mailto intent is wrapped inside EXTRA_INTENT.
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("mailto:ben@company.test", mail.getDataString());
		// On one's own profile there is no one to call.
		assertFalse(openMember(main, "Clara Diaz").findViewById(R.id.member_icons_ll).isShown());
	}

	/** My profile with its tabs, as a user reaches it: the toolbar photo, then the photo on my profile. */
	static StickyProfileActivity startProfile(MainActivity main) {
		main.findViewById(R.id.actionbar_user_image).performClick();
		next(ActivityUserProfile.class).findViewById(R.id.member_logo).performClick();
		return next(StickyProfileActivity.class);
	}

	static void tab(StickyProfileActivity profile, int index) {
		((ViewGroup) ((ViewGroup) profile.findViewById(R.id.sticky_profile_tabs)).getChildAt(0)).getChildAt(index).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void profileTabsShowDetailsAndLeaveBalanceUnderASlidingHeader() {
		StickyProfileActivity profile = startProfile(logInToMain("ben@company.test", "secret2"));
		ViewPager pager = (ViewPager) profile.findViewById(R.id.sticky_profile_pager);
		View header = profile.findViewById(R.id.header);
		assertEquals("Software Engineer", ((TextView) profile.findViewById(R.id.member_designation)).getText().toString());
		ListView basic = (ListView) pager.getChildAt(0).findViewById(R.id.member_listview);
		assertTrue(rows(basic).containsAll(Arrays.asList("Engineering", "Computer Science from Imperial College", "Team Player")));
		// Scrolling the details list so row 2 is at the top must slide the header up, giving a
		// negative translation.
		basic.setSelectionFromTop(2, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(header.getTranslationY() < 0);
		tab(profile, 1);
		assertEquals(1, pager.getCurrentItem());
		ViewPager stats = (ViewPager) profile.findViewById(R.id.leaves_viewpager);
		waitFor(() -> stats.getAdapter() != null);
		assertTrue(texts(profile).containsAll(Arrays.asList("Casual Leaves", "Sick Leaves", "Unpaid Leaves", "Total")));
		((com.viewpagerindicator.CirclePageIndicator) profile.findViewById(R.id.tour_indicator)).setCurrentItem(2);
		assertEquals(2, stats.getCurrentItem());
		assertEquals(3, stats.getAdapter().getCount());
	}

	@Test
	public void attendanceSummarySharesAPunchPhotoThroughFacebook() throws Exception {
		MainActivity main = logInToMain("anna@company.test", "secret1");
		// Anna punches in through the server before her profile opens, so the attendance loaded
		// with it includes today.
		CompanyDocsTest.send("anna@company.test", "secret1", "attendance/punch", "{\"type\":\"punch_in\",\"employee_id\":101,\"interval\":0}");
		StickyProfileActivity profile = startProfile(main);
		// Tab 2 is attendance.
		tab(profile, 2);
		ListView days = (ListView) profile.findViewById(R.id.attendance_list_listview);
		waitFor(() -> texts(days).containsAll(Arrays.asList("Total working days", "On time", "Late", "Leave")));
		// The month header starts at the current month, as a three-letter month and a four-digit
		// year in the default locale.
		assertEquals(new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(new Date()),
				((TextView) profile.findViewById(R.id.attendance_month)).getText().toString());
		// The leave row counts the days away: absent and on leave.
		org.json.JSONObject summary = new org.json.JSONObject(CompanyDocsTest.send("anna@company.test", "secret1",
				"report/employee/summary?employee_id=101&period=this_month", null)).getJSONObject("summary");
		double away = summary.getDouble("total_absent") + summary.getDouble("total_leaves");
		// The expected text is Java's double form of the sum: 1.0 absent plus 0.5 on leave gives
		// "1.5", and 2.0 plus 0.0 gives "2.0". Only a zero sum is written as "0".
		assertEquals(away == 0 ? "0" : "" + away, ((TextView) profile.findViewById(R.id.attendance_list_header_leave_right_value)).getText().toString());
		// Rows are labelled with the server's dates.
		SimpleDateFormat day = new SimpleDateFormat("EEE, MMM d", Locale.getDefault());
		// Formatting in UTC makes "today" match the server's label even when the local date
		// differs.
		day.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		String today = day.format(new Date());
		((ViewGroup) days.getAdapter().getView(position(days, today), null, days).findViewById(R.id.attendance_list_child_image_ll)).getChildAt(0).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.grid_gallery_share).performClick();
		// The Facebook share stub always ends with onCancel, and the app logs that as "Canceled"
		// under this tag.
		assertEquals("Canceled", ShadowLog.getLogsForTag("HelloFacebook").get(0).msg);
	}

	@Test
	public void attendanceMonthArrowsRollOverTheYear() {
		StickyProfileActivity profile = startProfile(logInToMain("ben@company.test", "secret2"));
		tab(profile, 2);
		TextView month = (TextView) profile.findViewById(R.id.attendance_month);
		Calendar now = Calendar.getInstance();
		// Back from this month to December of last year, then on to January.
		for (int i = 0; i <= now.get(Calendar.MONTH); i++)
			profile.findViewById(R.id.attendance_footer_previous).performClick();
		// Calendar.MONTH counts from zero, so MONTH + 1 clicks go back past January. In March (2),
		// three clicks show Feb, Jan, then Dec of last year.
		assertEquals("Dec " + (now.get(Calendar.YEAR) - 1), month.getText().toString());
		profile.findViewById(R.id.attendance_footer_next).performClick();
		assertEquals("Jan " + now.get(Calendar.YEAR), month.getText().toString());
		TextView workingDays = (TextView) profile.findViewById(R.id.attendance_list_header_total_working_text_2);
		waitFor(() -> profile.findViewById(R.id.attendance_list_listview).isShown());
		// The count must parse as an integer, or NumberFormatException fails the test.
		assertTrue(Integer.parseInt(workingDays.getText().toString()) > 19);
	}
}
