/*
 * UI tests for Live Chat that run against the test server. They also hold helpers shared with
 * other test classes. Tests act partly through the app's screens and partly through api(), which
 * logs in as another member and calls the server directly, and push(), which hands a GCM intent
 * straight to GCMIntentService. Titles carry System.nanoTime() so that discussions from different
 * tests on the same server stay apart. The rule tests cover cache reuse until pull-to-refresh,
 * recovery from unreadable .ser caches, paging at ten rows, and the picker's five-member limit for
 * awards.
 */
package com.app.inboxhr;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Live Chat: the list, starting a discussion, replies, the owner's edit and delete. */
public class DiscussionTest extends AppTestCase {

	// ---- helpers, also used by HelpdeskTest ----

	/** Opens the side menu and taps the entry with this label. */
	static void menu(MainActivity main, String label) {
		// On screens that show the activity feed, the menu is opened only after the feed's adapter
		// is set.
		View feed = main.findViewById(R.id.activityfeeds_listview);
		if (feed != null)
			waitFor(() -> ((ListView) feed).getAdapter() != null);
		main.findViewById(R.id.actionbar_menu).performClick();
		find(main.getWindow().getDecorView(), label).performClick();
		waitFor(() -> true);
	}

	/** The innermost view showing this text, or its menu row. */
	static View find(View v, String text) {
		// Children are searched before the view itself, so the innermost matching TextView wins.
		// If the match lies inside a SlidingMenuItem, that item is returned instead, so the click
		// lands on the menu row.
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null)
					return v instanceof com.sliding.menu.SlidingMenuItem ? v : f;
			}
		// A view must be shown and match the whole text. Hidden views and partial matches give
		// null.
		return v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown() ? v : null;
	}

	static boolean started() {
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null;
	}

	static ListView listOf(android.app.Activity a, int id, int rows) {
		ListView list = (ListView) a.findViewById(id);
		// Waits until the list holds at least that many rows. rows 1 means it has loaded and is
		// not empty.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() >= rows);
		return list;
	}

	/** What another member's device sends: logs in and calls the server. */
	static JSONObject api(String email, String password, String method, String route, String body) throws Exception {
		// The token comes from the access_token of the login answer, then signs the real call.
		String token = call("POST", "user/login", "{\"email\":\"" + email + "\",\"password\":\"" + password + "\"}", null)
				.getString("access_token");
		return call(method, route, body, token);
	}

	private static JSONObject call(String method, String route, String body, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + route).openConnection();
		c.setRequestMethod(method);
		c.setRequestProperty("Content-Type", "application/json");
		if (token != null)
			c.setRequestProperty("Authorization", "Bearer " + token);
		if (body != null) {
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
			// The "\A" delimiter makes the whole body one token, which must be a JSON object. An
			// empty body throws.
			return new JSONObject(s.useDelimiter("\\A").next());
		}
	}

	/** A push as GCM delivers it to the app's service. */
	static void push(int view, int id, String message) {
		// Built the way GCM delivers a message: the custom extra is JSON naming the view code and
		// the id of the item it concerns, for example view 1101 with a discussion id.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
		intent.putExtra("message", message);
		intent.putExtra("custom", "{\"view\":" + view + ",\"view_id\":" + id + "}");
		// handleIntent runs onHandleIntent on the test thread, so the push is handled before
		// push() returns.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	/** Logs out from the side menu, as the user does, back to the splash. */
	static void logOut(MainActivity main) {
		main.findViewById(R.id.actionbar_menu).performClick();
		find(main.getWindow().getDecorView(), "Logout").performClick();
		// The confirmation dialog is the latest one shown, and its continue button logs out.
		android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.dialog_tasbeeh_continue).performClick();
		waitFor(DiscussionTest::started);
		// The splash start is taken off the queue, so started() reports only starts that come
		// after the logout.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static int discussion(String email, String password, String title, int... tagged) throws Exception {
		// tagged holds employee ids, and an empty varargs list sends an empty array. The new
		// discussion's id is read from response.data.id.
		return api(email, password, "POST", "discussion/create", new JSONObject().put("title", title)
				.put("tagged", new JSONArray(tagged)).toString()).getJSONObject("response").getJSONObject("data").getInt("id");
	}

	/** The row of a list that shows this text. */
	static View row(ListView list, String text) {
		// Only the rows the list has built are searched. If the text is missing, the error lists
		// what is on screen.
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text))
				return list.getChildAt(i);
		throw new AssertionError(text + " not in " + texts(list));
	}

	/** Taps the row of a list that shows this text, as a finger does. */
	static void tap(ListView list, String text) {
		View row = row(list, text);
		int i = list.indexOfChild(row);
		// The child index is relative to the first visible row. Adding getFirstVisiblePosition
		// gives the adapter position, and the id is looked up there.
		list.performItemClick(row, list.getFirstVisiblePosition() + i, list.getItemIdAtPosition(list.getFirstVisiblePosition() + i));
	}

	/** Live Chat's "+" once the list has loaded: the member picker. */
	static SelectTeamMembersActivity2 addDiscussion(MainActivity main) {
		listOf(main, R.id.discussion_listview, 1);
		main.findViewById(R.id.discussion_add_button).performClick();
		return next(SelectTeamMembersActivity2.class);
	}

	static int background(View row) {
		// The row background has to be a ColorDrawable, or the cast fails.
		return ((ColorDrawable) row.getBackground()).getColor();
	}

	// ---- jobs ----

	@Test
	public void listMarksAPushedDiscussionAndOpensItsMembers() throws Exception {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		menu(main, "Live Chat");
		ListView list = listOf(main, R.id.discussion_listview, 1);
		String title = "Budget review " + System.nanoTime();
		int id = discussion("anna@company.test", "secret1", title, 102, 103);
		// The push names the new discussion, and the wait checks that the open list picks it up
		// without a manual refresh.
		push(1101, id, "New discussion");
		waitFor(() -> texts(list).contains(title));
		View row = list.getChildAt(0);
		assertEquals(title, ((TextView) row.findViewById(R.id.discussions_list_title)).getText().toString());
		// The pushed discussion, now the first row, is coloured differently from the row below it.
		assertNotEquals(background(row), background(list.getChildAt(1)));
		row.findViewById(R.id.discussions_list_members_numbers).performClick();
		DiscussionsMembersActivity members = next(DiscussionsMembersActivity.class);
		// The members screen lists the two tagged employees and Anna, who started it.
		waitFor(() -> texts(members).containsAll(java.util.Arrays.asList("Ben Carter", "Clara Diaz", "Anna Berg")));
	}

	@Test
	public void startADiscussionThatTaggedMembersSee() {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		menu(main, "Live Chat");
		SelectTeamMembersActivity2 pick = addDiscussion(main);
		ListView members = listOf(pick, R.id.select_team_members_listview, 1);
		shadowOf(members).performItemClick(0);
		assertEquals("1 team member selected", ((TextView) pick.findViewById(R.id.select_team_members_checkboxmessage)).getText().toString());
		pick.findViewById(R.id.select_team_members_post).performClick();
		StartDiscussionActivity start = next(StartDiscussionActivity.class);
		// The title line lists the chosen names, each one after a space.
		assertEquals(" Anna Berg", ((TextView) start.findViewById(R.id.post_award_title)).getText().toString());
		EditText title = (EditText) start.findViewById(R.id.post_award_say_something);
		// A title of spaces only is refused, and no screen is started.
		title.setText("   ");
		start.findViewById(R.id.post_award_post).performClick();
		waitFor(() -> true);
		assertFalse(started());
		String name = "Lunch plans " + System.nanoTime();
		title.setText(name);
		start.findViewById(R.id.post_award_post).performClick();
		waitFor(DiscussionTest::started);
		DiscussionDetailActivity detail = next(DiscussionDetailActivity.class);
		// A new discussion opens with no replies, so the empty notice shows next to the title.
		waitFor(() -> texts(detail).contains("Nothing here."));
		assertTrue(texts(detail).contains(name));

		// Logging out and back in as Anna shows that a tagged member sees the discussion in her
		// own list.
		logOut(main);
		MainActivity anna = logInToMain("anna@company.test", "secret1");
		menu(anna, "Live Chat");
		waitFor(() -> texts(anna.findViewById(R.id.discussion_listview)).contains(name));
	}

	@Test
	public void readAndReplyInADiscussion() {
		MainActivity main = logInToMain("clara@company.test", "secret3");
		menu(main, "Live Chat");
		ListView list = listOf(main, R.id.discussion_listview, 1);
		row(list, "Project kickoff").performClick();
		DiscussionDetailActivity detail = next(DiscussionDetailActivity.class);
		// The settings button in the action bar stays hidden for Clara here.
		assertFalse(detail.findViewById(R.id.actionbar_user_image).isShown());
		ListView replies = listOf(detail, R.id.discussion_detail_listview, 2);
		waitFor(() -> texts(replies).contains("Kickoff is on Monday at 10."));
		String text = "Booked room 4 " + System.nanoTime();
		((EditText) detail.findViewById(R.id.discussion_detail_checkboxmessage)).setText(text);
		detail.findViewById(R.id.discussion_detail_post).performClick();
		waitFor(() -> texts(replies).contains(text));
		assertTrue(texts(replies).contains("Clara Diaz"));
	}

	@Test
	public void ownerRenamesRetagsAndDeletes() throws Exception {
		String title = "Offsite " + System.nanoTime();
		// Ben creates it with tag 101, so he is its owner and gets the settings button.
		discussion("ben@company.test", "secret2", title, 101);
		MainActivity main = logInToMain("ben@company.test", "secret2");
		menu(main, "Live Chat");
		ListView list = listOf(main, R.id.discussion_listview, 1);
		waitFor(() -> texts(list).contains(title));
		row(list, title).performClick();
		DiscussionDetailActivity detail = next(DiscussionDetailActivity.class);
		detail.findViewById(R.id.actionbar_user_image).performClick();
		StartDiscussionActivity edit = next(StartDiscussionActivity.class);
		assertTrue(texts(edit).contains("Delete Chat"));
		// The member picker opens with the current member ticked. Clicking item 1 adds a second,
		// giving two.
		edit.findViewById(R.id.post_award_title_rl).performClick();
		SelectTeamMembersActivity2 pick = next(SelectTeamMembersActivity2.class);
		ListView members = listOf(pick, R.id.select_team_members_listview, 1);
		shadowOf(members).performItemClick(1);
		assertEquals("2 team members selected", ((TextView) pick.findViewById(R.id.select_team_members_checkboxmessage)).getText().toString());
		pick.findViewById(R.id.select_team_members_post).performClick();
		edit = next(StartDiscussionActivity.class);
		((EditText) edit.findViewById(R.id.post_award_say_something)).setText(title + " moved");
		edit.findViewById(R.id.post_award_post).performClick();
		waitFor(DiscussionTest::started);
		detail = next(DiscussionDetailActivity.class);
		assertTrue(texts(detail).contains(title + " moved"));
		// FrontEngine.currentDiscussion holds the discussion the detail screen shows.
		JSONObject room = api("ben@company.test", "secret2", "GET", "discussion/view?id=" + FrontEngine.currentDiscussion.getId(), null);
		assertEquals(title + " moved", room.getString("title"));
		// Three members: Ben and the two picked.
		assertEquals(3, room.getJSONArray("members").length());

		// Back from the settings ends edit mode: "+" then starts a new discussion and leaves this one.
		detail.findViewById(R.id.actionbar_user_image).performClick();
		next(StartDiscussionActivity.class).onBackPressed();
		MainActivity back = next(MainActivity.class);
		pick = addDiscussion(back);
		shadowOf(listOf(pick, R.id.select_team_members_listview, 1)).performItemClick(0);
		pick.findViewById(R.id.select_team_members_post).performClick();
		edit = next(StartDiscussionActivity.class);
		((EditText) edit.findViewById(R.id.post_award_say_something)).setText(title + " dinner");
		edit.findViewById(R.id.post_award_post).performClick();
		waitFor(DiscussionTest::started);
		detail = next(DiscussionDetailActivity.class);
		// The renamed discussion keeps its title and three members, which shows that the "dinner"
		// post made a new discussion and did not edit this one.
		JSONObject old = api("ben@company.test", "secret2", "GET", "discussion/view?id=" + room.getInt("id"), null);
		assertEquals(title + " moved 3", old.getString("title") + " " + old.getJSONArray("members").length());
		assertTrue(api("ben@company.test", "secret2", "GET", "discussion/list", null).toString().contains(title + " dinner"));

		detail.findViewById(R.id.actionbar_user_image).performClick();
		edit = next(StartDiscussionActivity.class);
		// The alert row on the settings screen deletes the discussion and leads back to the main
		// list.
		edit.findViewById(R.id.post_award_alert_ll).performClick();
		waitFor(DiscussionTest::started);
		back = next(MainActivity.class);
		ListView after = listOf(back, R.id.discussion_listview, 1);
		waitFor(() -> !texts(after).isEmpty());
		assertFalse(texts(after).contains(title + " dinner"));
	}

	// ---- rules ----

	@Test
	public void listServesItsCacheUntilPulledToRefresh() throws Exception {
		MainActivity main = logInToMain("david@company.test", "secret4");
		String first = "Quarter plan " + System.nanoTime();
		// The discussion is created after login but before Live Chat first opens, so the first
		// load includes it.
		discussion("anna@company.test", "secret1", first, 104);
		menu(main, "Live Chat");
		ListView list = listOf(main, R.id.discussion_listview, 1);
		waitFor(() -> texts(list).contains(first));
		String second = "Pricing " + System.nanoTime();
		discussion("anna@company.test", "secret1", second, 104);
		// Opening Live Chat again serves the cached list, which lacks the second discussion.
		menu(main, "Live Chat");
		ListView again = listOf(main, R.id.discussion_listview, 1);
		waitFor(() -> texts(again).contains(first));
		assertFalse(texts(again).contains(second));
		android.support.v4.widget.SwipeRefreshLayout swipe = (android.support.v4.widget.SwipeRefreshLayout) main.findViewById(R.id.swipeContainer);
		// SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
		// on it directly does what a pull does.
		java.lang.reflect.Field listener = swipe.getClass().getDeclaredField("mListener");
		listener.setAccessible(true);
		((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
		waitFor(() -> texts(again).contains(second));
	}

	@Test
	public void unreadableCachesShowNothingHereInsteadOfFailing() throws Exception {
		MainActivity main = logInToMain("david@company.test", "secret4");
		discussion("anna@company.test", "secret1", "Cache " + System.nanoTime(), 104);
		menu(main, "Live Chat");
		listOf(main, R.id.discussion_listview, 1);
		// The list, the notified ids and the pending deletes.
		for (String cache : new String[] { "discussions", "notificationdiscussions", "notificationdiscussiondelete" })
			java.nio.file.Files.write(new java.io.File(main.getFilesDir(), cache + ".ser").toPath(), "{".getBytes());
		menu(main, "Team Directory");
		menu(main, "Live Chat");
		waitFor(() -> texts(main).contains("Nothing here."));
	}

	/** Eleven new discussions named subject 0 to 10, and Live Chat showing its first page. */
	static ListView firstPageOfEleven(String subject) throws Exception {
		// The discussions are created before login and tag nobody, so David, their creator, sees
		// all eleven.
		for (int i = 0; i < 11; i++)
			discussion("david@company.test", "secret4", subject + " " + i);
		MainActivity main = logInToMain("david@company.test", "secret4");
		menu(main, "Live Chat");
		return listOf(main, R.id.discussion_listview, 10);
	}

	@Test
	public void listLoadsTheNextPageAtItsEnd() throws Exception {
		ListView list = firstPageOfEleven("Topic");
		// Exactly ten rows show, so the eleventh waits for the next page.
		assertEquals(10, list.getAdapter().getCount());
		// Selecting row 9 scrolls to the end of the first page, which asks for the next one.
		list.setSelection(9);
		waitFor(() -> list.getAdapter().getCount() > 10);
	}

	@Test
	public void theNextPageShowsEvenWhenTheCacheIsGone() throws Exception {
		ListView list = firstPageOfEleven("Subject");
		// With discussions.ser deleted, the next page must still be shown rather than merged into
		// a cache that is gone.
		new java.io.File(list.getContext().getFilesDir(), "discussions.ser").delete();
		list.setSelection(9);
		waitFor(() -> rows(list).contains("Subject 0"));
	}

	@Test
	public void pickerStopsAwardsAtFiveMembersButDiscussionsTakeAll() {
		MainActivity main = logInToMain("anna@company.test", "secret1");
		menu(main, "Live Chat");
		SelectTeamMembersActivity2 pick = addDiscussion(main);
		listOf(pick, R.id.select_team_members_listview, 6);
		// Live Chat's select-all box ticks all six members, with no limit.
		pick.findViewById(R.id.select_member_list_checkbox).performClick();
		TextView count = (TextView) pick.findViewById(R.id.select_team_members_checkboxmessage);
		assertEquals("6 team members selected", count.getText().toString());
		pick.onBackPressed();

		MainActivity feed = next(MainActivity.class);
		menu(feed, "Newsfeed");
		feed.findViewById(R.id.fab4).performClick();
		SelectTeamMembersActivity2 award = next(SelectTeamMembersActivity2.class);
		ListView members = listOf(award, R.id.select_team_members_listview, 6);
		// setSelection scrolls so that row i is built. Its child index is i minus the first
		// visible position.
		for (int i = 0; i < 6; i++) {
			members.setSelection(i);
			waitFor(() -> true);
			members.performItemClick(members.getChildAt(i - members.getFirstVisiblePosition()), i, i);
		}
		// The sixth tap is refused: the count stays at five and the five_members_max alert shows.
		assertEquals("5 team members selected", ((TextView) award.findViewById(R.id.select_team_members_checkboxmessage)).getText().toString());
		assertEquals(award.getString(R.string.five_members_max), alert());
		award.onBackPressed();
	}
}
