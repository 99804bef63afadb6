/*
 * Robolectric tests that drive the ideas screens as a user would. Each test logs in through the
 * AppTestCase helpers, opens the side menu to the ideas list, taps rows, and follows each activity
 * the app asks to start by calling next(). The static helpers build on one another: ideas() logs
 * in and reaches the All Ideas tab through menu(), open() finds the row with tapRow() and waits
 * out the idea's spinner, and badge() reads a row's first text. Tests wait with waitFor() on what
 * the screen shows rather than using fixed delays, because the lists fill from background work.
 */
package com.app.inboxhr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IdeaTest extends AppTestCase {

	/** Opens the side menu and taps the item with the label. */
	static void menu(MainActivity main, String label) {
		// The newsfeed has loaded, as a user sees it before going on.
		waitFor(() -> texts(main).stream().anyMatch(t -> t.startsWith("Posted")));
		// The menu button is tapped only once the feed is up. The view find() returns for the
		// label can sit inside the row, so the loop climbs parents until it reaches the
		// SlidingMenuItem itself, which is what gets clicked.
		main.findViewById(R.id.actionbar_menu).performClick();
		View item = find(main.getWindow().getDecorView(), label);
		while (!(item instanceof com.sliding.menu.SlidingMenuItem))
			item = (View) item.getParent();
		item.performClick();
		// Running the main looper's pending messages lets the click's handling finish before the
		// caller inspects the screen.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}



	/**
	 * Builds each row fresh with getView(i, null, list), so rows that are off screen are searched
	 * too. It clicks the first row whose texts contain the exact string. When no row matches, it
	 * fails and lists every row.
	 */
	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
				return;
			}
		throw new AssertionError(text + " not in " + rows(list));
	}

	/** The badge of an idea's row: its opinions, or P while it waits for approval. */
	static String badge(ListView list, String title) {
		// Returns the first text of the first row that lists the title among its texts, or null
		// when no row does. A caller that parses it as a number must not be reading an idea that
		// is waiting for approval.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> row = texts(list.getAdapter().getView(i, null, list));
			if (row.contains(title))
				return row.get(0);
		}
		return null;
	}

	/**
	 * Peeks at the next started activity without taking it, so a later next() still finds it.
	 * Returns false when nothing has started yet or when the next start is another class.
	 */
	static boolean nextIs(Class<?> type) {
		android.content.Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return i != null && i.getComponent().getClassName().equals(type.getName());
	}

	/** No background task of the app is running. */
	static boolean tasksDone() {
		// Counts only the threads running AsyncTask's shared pool. The cast relies on that
		// executor being a ThreadPoolExecutor.
		return ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
	}

	/**
	 * Logs in, reaches the ideas list and switches to the all-ideas tab. It returns once a known
	 * idea shows, so every caller starts from the same list.
	 */
	static MainActivity ideas(String email, String password) {
		MainActivity main = logInToMain(email, password);
		menu(main, "Ideas");
		// The app opens the tab shown last; once it has loaded, a user goes to All Ideas.
		waitFor(() -> main.findViewById(R.id.spinner).getVisibility() != View.VISIBLE);
		main.findViewById(R.id.issue_active).performClick();
		ListView list = (ListView) main.findViewById(R.id.issue_listview);
		// This wait needs that idea to be visible to whichever user logged in.
		waitFor(() -> rows(list).contains("Bike to work scheme"));
		return main;
	}

	/** Taps the row of the idea in the list and opens it. */
	static IdeaOpinionActivity open(MainActivity main, String title) {
		// The row's click makes the list start IdeaOpinionActivity, and next() takes that start.
		// The hidden spinner means the idea and its opinions have loaded.
		tapRow((ListView) main.findViewById(R.id.issue_listview), title);
		IdeaOpinionActivity idea = next(IdeaOpinionActivity.class);
		waitFor(() -> idea.findViewById(R.id.spinner).getVisibility() != View.VISIBLE);
		return idea;
	}

	/**
	 * Sets the text and then sends the Done editor action, so the screen's editor-action listener
	 * runs as if a user had pressed Done on the keyboard. In these tests, that action is what
	 * validates or submits the idea.
	 */
	static void type(android.widget.EditText field, String text) {
		field.setText(text);
		field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void allAndMyIdeasOpenAnIdeaWithItsOpinions() {
		MainActivity main = ideas("ben@company.test", "secret2");
		ListView list = (ListView) main.findViewById(R.id.issue_listview);
		// Clara's idea for the unit, not David's shared with Clara only, nor his waiting for approval.
		assertTrue(rows(list).containsAll(Arrays.asList("Bike to work scheme", "Standing desks")));
		assertFalse(rows(list).contains("Pair on support tickets") || rows(list).contains("Four-day week"));
		// The second tab must drop one idea and keep the other. Checking both shows the tab has
		// switched, not merely that the old rows remain.
		main.findViewById(R.id.issue_archived).performClick();
		waitFor(() -> !rows(list).contains("Standing desks") && rows(list).contains("Bike to work scheme"));
		IdeaOpinionActivity idea = open(main, "Bike to work scheme");
		assertTrue(texts(idea).contains("Let us offer bikes through salary sacrifice."));
		assertTrue(rows((ListView) idea.findViewById(R.id.activityfeeds_listview)).contains("Great idea, let us price it."));
	}

	@Test
	public void submitAnIdeaForManagement() {
		MainActivity main = ideas("ben@company.test", "secret2");
		main.findViewById(R.id.discussion_add_button).performClick();
		PostIdeaActivity post = next(PostIdeaActivity.class);
		((android.widget.EditText) post.findViewById(R.id.post_idea_title)).setText("Fruit in the kitchen");
		// An empty detail sent with Done must raise the validation alert. The second type() call,
		// with text, then submits.
		type((android.widget.EditText) post.findViewById(R.id.post_idea_say_something), "");
		assertEquals("Please enter the detail for your idea.", alert());
		type((android.widget.EditText) post.findViewById(R.id.post_idea_say_something), "A bowl of fresh fruit every Monday.");
		// The app returns to MainActivity only after the post completes, so the test waits for
		// that start before taking it.
		waitFor(() -> nextIs(MainActivity.class));
		MainActivity back = next(MainActivity.class);
		ListView list = (ListView) back.findViewById(R.id.issue_listview);
		waitFor(() -> rows(list).contains("Fruit in the kitchen"));
	}

	@Test
	public void submitAnIdeaSharedWithAColleague() {
		MainActivity main = ideas("ben@company.test", "secret2");
		main.findViewById(R.id.discussion_add_button).performClick();
		PostIdeaActivity compose = next(PostIdeaActivity.class);
		((android.widget.EditText) compose.findViewById(R.id.post_idea_title)).setText("Code review lunches");
		// Choosing whom to share with goes through two screens: the visibility picker, then a
		// colleague list that must load before a row can be tapped.
		compose.findViewById(R.id.post_idea_alert_ll).performClick();
		next(SelectShareIdeaActivity.class).findViewById(R.id.idea_share_colleague_rl).performClick();
		SelectTeamMembersActivity2 pick = next(SelectTeamMembersActivity2.class);
		ListView people = (ListView) pick.findViewById(R.id.select_team_members_listview);
		waitFor(() -> rows(people).contains("Clara Diaz"));
		tapRow(people, "Clara Diaz");
		pick.findViewById(R.id.select_team_members_post).performClick();
		// Confirming the pick starts PostIdeaActivity again. The label on that new instance shows
		// the chosen visibility.
		PostIdeaActivity post = next(PostIdeaActivity.class);
		assertEquals("Specific Colleagues Only", ((android.widget.TextView) post.findViewById(R.id.post_idea_checkboxmessage)).getText().toString());
		type((android.widget.EditText) post.findViewById(R.id.post_idea_say_something), "Lunch on us when you review code together.");
		// Submitting a shared idea shows a dialog with the app's approval text. Its continue
		// button finishes the post and starts MainActivity.
		waitFor(() -> post.getString(R.string.idea_approval).equals(alert()));
		org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.dialog_tasbeeh_continue).performClick();
		MainActivity back = next(MainActivity.class);
		back.findViewById(R.id.issue_archived).performClick();
		ListView list = (ListView) back.findViewById(R.id.issue_listview);
		waitFor(() -> rows(list).contains("Code review lunches"));
		// P is the badge an idea shows while it waits for approval.
		assertEquals("P", badge(list, "Code review lunches"));
	}

	@Test
	public void likeThenMarkInterestAndSeeWhoDid() {
		MainActivity main = ideas("clara@company.test", "secret3");
		IdeaOpinionActivity idea = open(main, "Pair on support tickets");
		// The first button records a like. The interested button then switches the stand, so the
		// summary moves from one like to one interest.
		idea.findViewById(R.id.opinion_header_going_btn).performClick();
		waitFor(() -> texts(idea).contains("0 people are interested and 1 person like this idea"));
		idea.findViewById(R.id.opinion_header_interested_btn).performClick();
		waitFor(() -> texts(idea).contains("1 person is interested and 0 others like this idea")
				&& tasksDone());
		idea.findViewById(R.id.opinion_header_going_interested_ll).performClick();
		IdeaInterestedListActivity who = next(IdeaInterestedListActivity.class);
		// The server took the like back when the interest came: one stand each.
		assertEquals(Arrays.asList("INTERESTED", "Clara Diaz", "IT Support Lead", "Members"), texts(who));
	}

	@Test
	public void postAnOpinionShowsOnTopAndCounts() {
		MainActivity main = ideas("ben@company.test", "secret2");
		// The opinion count is read before posting, so the final check needs no fixed number.
		// parseInt fails if this idea shows P.
		int count = Integer.parseInt(badge((ListView) main.findViewById(R.id.issue_listview), "Bike to work scheme"));
		IdeaOpinionActivity idea = open(main, "Bike to work scheme");
		idea.findViewById(R.id.discussion_add_button).performClick();
		PostOpinionActivity post = next(PostOpinionActivity.class);
		((android.widget.EditText) post.findViewById(R.id.post_announcement_say_something)).setText("I would ride every day.");
		post.findViewById(R.id.post_announcement_post).performClick();
		// Posting starts a new IdeaOpinionActivity, so the test follows that start rather than the
		// old instance.
		waitFor(() -> nextIs(IdeaOpinionActivity.class));
		IdeaOpinionActivity again = next(IdeaOpinionActivity.class);
		ListView opinions = (ListView) again.findViewById(R.id.activityfeeds_listview);
		waitFor(() -> rows(opinions).contains("I would ride every day."));
		// The new opinion must sit in row 1, directly under the feed's first row.
		assertTrue(texts(opinions.getAdapter().getView(1, null, opinions)).contains("I would ride every day."));
		again.findViewById(R.id.actionbar_cross).performClick();
		ListView list = (ListView) next(MainActivity.class).findViewById(R.id.issue_listview);
		waitFor(() -> rows(list).contains("Bike to work scheme"));
		// Returning reloads the list, and the badge must be one higher: for example, 3 before the
		// post gives 4.
		assertEquals(String.valueOf(count + 1), badge(list, "Bike to work scheme"));
	}

	/** Management takes part in ideas for management; nobody in an idea still waiting for approval. */
	@Test
	public void onlyApprovedIdeasTakePartByVisibilityAndRole() {
		MainActivity main = ideas("anna@company.test", "secret1");
		IdeaOpinionActivity idea = open(main, "Quarterly town hall");
		// For an approved idea visible to management, viewed by this user, both the opinion button
		// and the stance button are shown.
		assertTrue(idea.findViewById(R.id.discussion_add_button).isShown() && idea.findViewById(R.id.opinion_header_going_btn).isShown());
		idea.findViewById(R.id.actionbar_cross).performClick();
		// Closing the idea starts MainActivity anew, so the list is looked up on that instance.
		main = next(MainActivity.class);
		ListView list = (ListView) main.findViewById(R.id.issue_listview);
		waitFor(() -> rows(list).contains("Four-day week"));
		idea = open(main, "Four-day week");
		// For an idea still waiting for approval, both buttons are hidden.
		assertFalse(idea.findViewById(R.id.discussion_add_button).isShown() || idea.findViewById(R.id.opinion_header_going_btn).isShown());
	}
}
