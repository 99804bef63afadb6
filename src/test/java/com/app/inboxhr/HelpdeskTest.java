/*
 * Robolectric tests of the helpdesk screens. Some steps are driven through the UI, and others go
 * straight to the server through DiscussionTest.api as other users. issue and reply create server
 * data first, and the tests then log in, go to a segment and open an issue. Issue titles end in
 * System.nanoTime so that each test finds only its own issue among whatever earlier tests left on
 * the server. type reads the words offered while the reply field is being filled.
 */
package com.app.inboxhr;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.app.inboxhr.DiscussionTest.api;
import static com.app.inboxhr.DiscussionTest.listOf;
import static com.app.inboxhr.DiscussionTest.menu;
import static com.app.inboxhr.DiscussionTest.row;
import static com.app.inboxhr.DiscussionTest.started;
import static com.app.inboxhr.DiscussionTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Helpdesk: helpdesks and segments, the issues of a segment, raising an issue, its thread. */
public class HelpdeskTest extends AppTestCase {

	/** Helpdesk menu, then a helpdesk and one of its segments. */
	static IssuesActivity segment(MainActivity main, String helpdesk, String segment) {
		// One list shows the helpdesks and then, after a tap, the tapped helpdesk's segments. The
		// segment's name is waited for before it is tapped.
		menu(main, "Helpdesk");
		ListView list = listOf(main, R.id.handbook_listview, 1);
		tap(list, helpdesk);
		waitFor(() -> texts(list).contains(segment));
		tap(list, segment);
		return next(IssuesActivity.class);
	}

	static IssueDetailActivity open(IssuesActivity issues, String title) {
		ListView list = listOf(issues, R.id.issue_listview, 1);
		waitFor(() -> texts(list).contains(title));
		tap(list, title);
		IssueDetailActivity detail = next(IssueDetailActivity.class);
		// Waits until the spinner is hidden, which means the thread has loaded before any caller
		// types.
		waitFor(() -> !detail.findViewById(R.id.spinner).isShown());
		return detail;
	}

	/** Types into the reply field and returns the words offered. */
	static List<String> type(IssueDetailActivity detail, String text) {
		((EditText) detail.findViewById(R.id.discussion_detail_checkboxmessage)).setText(text);
		ListView offered = (ListView) detail.findViewById(R.id.auto_listview);
		List<String> words = new java.util.ArrayList<String>();
		// The offered list is read only while it is shown. If it is hidden, the result is an empty
		// list, not the stale entries of the adapter.
		for (int i = 0; offered.isShown() && i < offered.getAdapter().getCount(); i++)
			words.add((String) offered.getAdapter().getItem(i));
		return words;
	}

	static int issue(String email, String password, int helpdesk, int segment, String title) throws Exception {
		// The helpdesk and segment are numeric ids. Issues made with 1 and 2 appear under IT
		// Support, Accounts and access in the tests below. The new issue's id is read from
		// response.data.id.
		return api(email, password, "POST", "helpdesk/issue/create", new JSONObject().put("helpdesk_id", helpdesk)
				.put("helpdesk_segment_id", segment).put("title", title).toString()).getJSONObject("response").getJSONObject("data").getInt("id");
	}

	static void reply(String email, String password, int issue, String text) throws Exception {
		api(email, password, "POST", "helpdesk/issue/reply", new JSONObject().put("helpdesk_issue_id", issue).put("text", text).toString());
	}

	// ---- jobs ----

	@Test
	public void browseHelpdesksAndSegmentsWithBackGoingUp() {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		menu(main, "Helpdesk");
		ListView list = listOf(main, R.id.handbook_listview, 2);
		assertEquals(Arrays.asList("IT Support", "Facilities"), texts(list));
		tap(list, "IT Support");
		waitFor(() -> texts(list).contains("Hardware"));
		assertEquals(Arrays.asList("Hardware", "Accounts and access"), texts(list));
		// The first back goes from the segments up to the helpdesks. The second leaves the
		// Helpdesk page for the feed.
		main.onBackPressed();
		waitFor(() -> texts(list).contains("Facilities"));
		main.onBackPressed();
		waitFor(() -> main.findViewById(R.id.activityfeeds_listview) != null);

		IssuesActivity issues = segment(main, "Facilities", "Office");
		// The screen's title joins the helpdesk and segment names with " - ".
		assertTrue(texts(issues).contains("Facilities - Office"));
	}

	@Test
	public void issuesOfASegmentActiveArchivedAndSearched() throws Exception {
		String fixed = "Password reset loops " + System.nanoTime(), active = "VPN drops " + System.nanoTime();
		// Clara's "#Fixed" reply moves the first issue out of the active list and into the
		// archived one.
		reply("clara@company.test", "secret3", issue("ben@company.test", "secret2", 1, 2, fixed), "Reset done #Fixed");
		issue("ben@company.test", "secret2", 1, 2, active);
		MainActivity main = logInToMain("ben@company.test", "secret2");
		IssuesActivity issues = segment(main, "IT Support", "Accounts and access");
		ListView list = listOf(issues, R.id.issue_listview, 1);
		waitFor(() -> texts(list).contains(active));
		assertFalse(texts(list).contains(fixed));
		issues.findViewById(R.id.issue_archived).performClick();
		waitFor(() -> texts(list).contains(fixed) && !texts(list).contains(active));
		EditText search = (EditText) issues.findViewById(R.id.issue_search);
		search.setText("nothing like it");
		waitFor(() -> !texts(list).contains(fixed));
		// Lower-case "password" still finds "Password reset loops", so the search ignores case.
		search.setText("password");
		waitFor(() -> texts(list).contains(fixed));
	}

	@Test
	public void raiseAnIssueThatTopsTheActiveList() {
		MainActivity main = logInToMain("david@company.test", "secret4");
		IssuesActivity issues = segment(main, "Facilities", "Office");
		waitFor(() -> !issues.findViewById(R.id.spinner).isShown());
		issues.findViewById(R.id.discussion_add_button).performClick();
		PostIssueActivity post = next(PostIssueActivity.class);
		EditText title = (EditText) post.findViewById(R.id.post_announcement_say_something);
		// A title of only spaces does not post, so no screen is started.
		title.setText("  ");
		post.findViewById(R.id.post_announcement_post).performClick();
		waitFor(() -> true);
		assertFalse(started());
		String name = "Kitchen tap drips " + System.nanoTime();
		title.setText(name);
		post.findViewById(R.id.post_announcement_post).performClick();
		waitFor(DiscussionTest::started);
		IssuesActivity back = next(IssuesActivity.class);
		ListView list = listOf(back, R.id.issue_listview, 1);
		waitFor(() -> texts(list).contains(name));
		// The new issue sits at the first row of the active list.
		assertTrue(texts(list.getChildAt(0)).contains(name));
	}

	@Test
	public void teamMemberRepliesSettingStatusAndAssignee() throws Exception {
		String title = "Monitor flickers " + System.nanoTime();
		int id = issue("ben@company.test", "secret2", 1, 1, title);
		MainActivity main = logInToMain("clara@company.test", "secret3");
		IssueDetailActivity detail = open(segment(main, "IT Support", "Hardware"), title);
		// A team member typing "#" gets both status words. The first offered word, InProcess, is
		// then picked.
		assertEquals(Arrays.asList("InProcess", "Fixed"), type(detail, "Looking into it #"));
		ListView offered = (ListView) detail.findViewById(R.id.auto_listview);
		shadowOf(offered).performItemClick(0);
		assertEquals(Collections.singletonList("Clara Diaz"), type(detail, "Looking into it #InProcess @"));
		shadowOf(offered).performItemClick(0);
		detail.findViewById(R.id.discussion_detail_post).performClick();
		ListView replies = (ListView) detail.findViewById(R.id.discussion_detail_listview);
		waitFor(() -> texts(replies).contains("Looking into it #InProcess @Clara Diaz"));
		// The issue held by FrontEngine reports the status in lower case.
		waitFor(() -> FrontEngine.getInstance().getIssue().getStatus().equals("inprocess"));
		// Once the issue is in process, "#" offers only Fixed.
		assertEquals(Collections.singletonList("Fixed"), type(detail, "Done #"));
		// A "]" before the mention: the thread shows the mention as a name.
		type(detail, "Printer [2F] jammed @");
		shadowOf(offered).performItemClick(0);
		detail.findViewById(R.id.discussion_detail_post).performClick();
		waitFor(() -> texts(replies).contains("Printer [2F] jammed @Clara Diaz"));

		JSONObject issue = api("ben@company.test", "secret2", "GET", "helpdesk/issue/view?id=" + id, null);
		assertEquals("inprocess", issue.getString("status"));
		assertEquals("Clara", issue.getJSONObject("assigned").getJSONObject("to").getJSONObject("user").getString("first_name"));
		JSONArray notes = api("ben@company.test", "secret2", "GET", "helpdesk/issue/reply-list?pagination=0&helpdesk_issue_id=" + id, null).getJSONArray("data");
		// The first reply is stored with the mention in bracket form, "[~Clara Diaz:3]", followed
		// by a space. The thread shows it as "@Clara Diaz".
		assertEquals("Looking into it #InProcess [~Clara Diaz:3] ", notes.getJSONObject(0).getString("text"));
	}

	// ---- rules ----

	@Test
	public void anIssueReopenedWithoutItsHelpdeskGoesBackToTheHelpdesks() throws Exception {
		String title = "Keyboard sticks " + System.nanoTime();
		issue("ben@company.test", "secret2", 1, 1, title);
		IssueDetailActivity detail = open(segment(logInToMain("ben@company.test", "secret2"), "IT Support", "Hardware"), title);
		// No helpdesk is held, and the helpdesk cache can't be read.
		FrontEngine.getInstance().setHelpdesk(null);
		java.nio.file.Path cache = new java.io.File(detail.getFilesDir(), "helpdesk.ser").toPath();
		byte[] helpdesks = java.nio.file.Files.readAllBytes(cache);
		java.nio.file.Files.write(cache, "{".getBytes());
		IssueDetailActivity again = org.robolectric.Robolectric.buildActivity(IssueDetailActivity.class, detail.getIntent()).setup().get();
		// An issue screen that can't find its helpdesk finishes at once, and the main screen opens
		// on the helpdesk page.
		assertTrue(again.isFinishing());
		next(MainActivity.class);
		assertEquals("HelpDeskFragment", FrontEngine.feedsFragmentName);
		// The process was gone: the cache is there, but neither the helpdesk nor the issue is held.
		java.nio.file.Files.write(cache, helpdesks);
		FrontEngine.getInstance().setIssue(null);
		assertTrue(org.robolectric.Robolectric.buildActivity(IssueDetailActivity.class, detail.getIntent()).setup().get().isFinishing());
	}

	/** Gone back up to the helpdesks, the screen made again (as when the device turns) still shows the helpdesks. */
	@Test
	public void theHelpdesksReachedByGoingUpStayWhenTheScreenIsMadeAgain() {
		MainActivity main = MainScreenTest.open("ben@company.test", "secret2");
		menu(main, "Helpdesk");
		ListView list = listOf(main, R.id.handbook_listview, 2);
		tap(list, "Facilities");
		waitFor(() -> texts(list).contains("Office"));
		main.onBackPressed();
		waitFor(() -> texts(list).contains("IT Support"));
		// The recreated main screen is read from MainScreenTest.shownMain.
		ListView again = listOf(MainScreenTest.shownMain.recreate().get(), R.id.handbook_listview, 2);
		assertEquals(Arrays.asList("IT Support", "Facilities"), texts(again));
	}

	/** A tab's load that ends after the user has gone to the other tab leaves that tab's list, and its taps, alone. */
	@Test
	public void aLoadForTheTabLeftChangesNothingOnTheTabShown() throws Exception {
		String fixed = "Token expired " + System.nanoTime(), active = "Mailbox full " + System.nanoTime();
		reply("clara@company.test", "secret3", issue("ben@company.test", "secret2", 1, 2, fixed), "Renewed #Fixed");
		issue("ben@company.test", "secret2", 1, 2, active);
		IssuesActivity issues = segment(logInToMain("ben@company.test", "secret2"), "IT Support", "Accounts and access");
		ListView list = listOf(issues, R.id.issue_listview, 1);
		waitFor(() -> texts(list).contains(active));
		// The archived list is asked for, and the user goes back to the active tab before it comes.
		List<Runnable> held = new java.util.ArrayList<Runnable>();
		// While this executor is set, the archived tab's AsyncTask is only stored, not run.
		// Clearing the override lets the active tab's load run normally.
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(held::add);
		issues.findViewById(R.id.issue_archived).performClick();
		org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(null);
		issues.findViewById(R.id.issue_active).performClick();
		waitFor(() -> texts(list).contains(active));
		// The stored archived load now ends late. The active list, and the issue the next tap
		// opens, must not change.
		held.forEach(Runnable::run);
		waitFor(() -> true);
		assertTrue(texts(list).contains(active));
		assertFalse(texts(list).contains(fixed));
		tap(list, active);
		assertEquals(active, shadowOf(issues).getNextStartedActivity().getStringExtra("issue_title"));
	}

	@Test
	public void issuesPageAtTheEndAndComeFromTheCacheUntilPulled() throws Exception {
		// The segment gets 11 issues, so a first page of 10 can't hold them all.
		for (int i = 0; i < 11; i++)
			issue("anna@company.test", "secret1", 2, 3, "Desk " + i);
		MainActivity main = logInToMain("anna@company.test", "secret1");
		IssuesActivity issues = segment(main, "Facilities", "Office");
		ListView list = listOf(issues, R.id.issue_listview, 10);
		assertEquals(10, list.getAdapter().getCount());
		list.setSelection(9);
		// Scrolling to the last of the ten rows asks for the next page.
		waitFor(() -> list.getAdapter().getCount() > 10);

		String late = "Chair broken " + System.nanoTime();
		issue("anna@company.test", "secret1", 2, 3, late);
		issues.onBackPressed();
		ListView segments = listOf(next(MainActivity.class), R.id.handbook_listview, 1);
		waitFor(() -> texts(segments).contains("Office"));
		tap(segments, "Office");
		IssuesActivity again = next(IssuesActivity.class);
		ListView cached = listOf(again, R.id.issue_listview, 11);
		// Coming back to the segment uses the cached list, so the issue created since is missing.
		assertFalse(texts(cached).contains(late));
		android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) again.findViewById(R.id.swipeContainer);
		java.lang.reflect.Field listener = swipe.getClass().getDeclaredField("mListener");
		listener.setAccessible(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		waitFor(() -> texts(cached).contains(late));
	}

	@Test
	public void submitterGetsNoStatusWordsUntilFixedThenOnlyReOpen() throws Exception {
		String title = "Keyboard sticks " + System.nanoTime();
		int id = issue("ben@company.test", "secret2", 1, 1, title);
		MainActivity main = logInToMain("ben@company.test", "secret2");
		IssuesActivity issues = segment(main, "IT Support", "Hardware");
		IssueDetailActivity detail = open(issues, title);
		// The submitter is offered no status word while the issue is active. "@" still offers the
		// team member.
		assertEquals(Collections.emptyList(), type(detail, "Any news? #"));
		assertEquals(Collections.singletonList("Clara Diaz"), type(detail, "Any news? @"));
		// Clara fixes the issue through the server, so it is found under the archived tab.
		reply("clara@company.test", "secret3", id, "Replaced #Fixed");
		detail.onBackPressed();
		issues = next(IssuesActivity.class);
		issues.findViewById(R.id.issue_archived).performClick();
		detail = open(issues, title);
		// Once the issue is fixed, the submitter gets only ReOpen and no names.
		assertEquals(Collections.singletonList("ReOpen"), type(detail, "Still sticks #"));
		assertEquals(Collections.emptyList(), type(detail, "Still sticks @"));
	}

	@Test
	public void adminGetsStatusWordsButNoneOnceArchived() throws Exception {
		String open = "Mouse lost " + System.nanoTime(), done = "Cable frayed " + System.nanoTime();
		issue("david@company.test", "secret4", 1, 1, open);
		reply("clara@company.test", "secret3", issue("david@company.test", "secret4", 1, 1, done), "New cable #Fixed");
		MainActivity main = logInToMain("anna@company.test", "secret1");
		IssueDetailActivity detail = open(segment(main, "IT Support", "Hardware"), open);
		// Anna, who did not raise this issue, gets both status words while it is active and none
		// once it is archived.
		assertEquals(Arrays.asList("InProcess", "Fixed"), type(detail, "#"));
		detail.onBackPressed();
		IssuesActivity issues = next(IssuesActivity.class);
		issues.findViewById(R.id.issue_archived).performClick();
		detail = open(issues, done);
		assertEquals(Collections.emptyList(), type(detail, "#"));
	}
}
