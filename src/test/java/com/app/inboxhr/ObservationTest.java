/*
 * Drives the observations screens through the app's real activities: a fresh login, opening
 * Observations from the side menu, then the list, detail, post and picker screens. freshLogIn and
 * observations bring each test to a loaded list, while tapAdd, pick and type act on the add menu
 * and the post screen. The tests cover archived and active tabs, a push that highlights a row,
 * posting on an employee or a client, and how the role of the logged-in user limits what can be
 * observed. Shared state lives in FrontEngine's static readIds and its singleton session.
 */
package com.app.inboxhr;

import android.view.View;
import android.widget.ListView;

import com.app.inboxhr.model.EmployeeReview;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static com.app.inboxhr.IdeaTest.menu;
import static com.app.inboxhr.IdeaTest.nextIs;
import static com.app.inboxhr.IdeaTest.rows;
import static com.app.inboxhr.IdeaTest.tapRow;
import static com.app.inboxhr.IdeaTest.tasksDone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ObservationTest extends AppTestCase {

	/**
	 * Logs in on a fresh start of the app (what an earlier login gathered in memory is gone) and
	 * goes on from the welcome once the login's last tasks, the hierarchy's, have finished.
	 */
	static MainActivity freshLogIn(String email, String password) {
		// readIds is static, so it would survive an earlier login in the same run; clearing it
		// first is what makes this login behave like a fresh app start.
		FrontEngine.readIds.clear();
		logIn(launch(), email, password);
		// Both conditions are awaited together, so the welcome screen is left only after the
		// login's background tasks have finished.
		waitFor(() -> nextIs(ActivityWelcomeEmployee.class) && tasksDone());
		next(ActivityWelcomeEmployee.class).findViewById(R.id.welcome_continue_btn).performClick();
		return next(MainActivity.class);
	}

	/**
	 * Returns every text in the window's decor view after the action bar menu is tapped, not just
	 * the menu's own entries, so callers should only test with contains.
	 */
	static List<String> menuItems(MainActivity main) {
		main.findViewById(R.id.actionbar_menu).performClick();
		return texts(main.getWindow().getDecorView());
	}

	/** The button of the observations' add menu, shown alone when one kind can be observed. */
	static void tapAdd(MainActivity main) {
		// Clicks each FloatingActionButton child whose id is neither fab1 nor fab2, which is the
		// menu's own button.
		android.view.ViewGroup fab = (android.view.ViewGroup) main.findViewById(R.id.floating_menu);
		for (int k = 0; k < fab.getChildCount(); k++)
			if (fab.getChildAt(k) instanceof com.github.clans.fab.FloatingActionButton && fab.getChildAt(k).getId() != R.id.fab1
					&& fab.getChildAt(k).getId() != R.id.fab2)
				fab.getChildAt(k).performClick();
	}

	/** Picks the item of the post screen's picker (segment or project). */
	static void pick(ObservationPostActivity post, String name) {
		// Opens the picker, taps the named row, then closes the picker with its cancel button.
		post.findViewById(R.id.observation_post_value).performClick();
		tapRow((ListView) post.findViewById(R.id.picker_listview), name);
		post.findViewById(R.id.picker_cancel).performClick();
	}

	static void type(ObservationPostActivity post, String text) {
		android.widget.EditText review = (android.widget.EditText) post.findViewById(R.id.observation_post_review);
		// Setting the text alone sends nothing; the IME_ACTION_DONE editor action submits the
		// review, and an empty text yields the alert checked in
		// postANegativeObservationOnAnEmployee.
		review.setText(text);
		review.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
	}

	static MainActivity observations(String email, String password) {
		MainActivity main = freshLogIn(email, password);
		menu(main, "Observations");
		// The list counts as loaded once the spinner is no longer visible.
		waitFor(() -> main.findViewById(R.id.spinner).getVisibility() != View.VISIBLE);
		return main;
	}

	@Test
	public void employeesAndClientsOpenAnObservation() {
		MainActivity main = observations("anna@company.test", "secret1");
		ListView list = (ListView) main.findViewById(R.id.issue_listview);
		// Each tab switch waits for one name to appear and the other to vanish, so the check
		// cannot pass on rows left over from the previous tab.
		main.findViewById(R.id.issue_archived).performClick();
		waitFor(() -> rows(list).contains("Acme Foods") && !rows(list).contains("Ben Carter"));
		main.findViewById(R.id.issue_active).performClick();
		waitFor(() -> rows(list).contains("Ben Carter") && !rows(list).contains("Acme Foods"));
		tapRow(list, "Ben Carter");
		ObservationDetailActivity detail = next(ObservationDetailActivity.class);
		waitFor(() -> texts(detail).contains("Helped the support team through the release weekend."));
		assertTrue(texts(detail).containsAll(Arrays.asList("1 positive review", "0 negative reviews", "Teamwork")));
	}

	@Test
	public void aNotifiedRevieweeStandsOutInTheList() {
		MainActivity main = observations("anna@company.test", "secret1");
		ListView list = (ListView) main.findViewById(R.id.issue_listview);
		waitFor(() -> rows(list).contains("Ben Carter"));
		// Finds Ben's employee id in the adapter items; the wait above ensures his row is there,
		// and if several rows match, the last one wins.
		int ben = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((EmployeeReview) list.getAdapter().getItem(i)).getReviewed().getToEmployee().getFirstName().equals("Ben"))
				ben = ((EmployeeReview) list.getAdapter().getItem(i)).getReviewed().getToEmployee().getId();
		// A push about Ben's observations arrives, and the open list reloads.
		FrontEngine.getInstance().saveObservationNotification(1109, ben, "New observation", main);
		// equals, not contains: Ben must be the only row drawn in the alternate colour once the
		// reload's tasks are done.
		waitFor(() -> tasksDone() && highlighted(list).equals(Arrays.asList("Ben")));
	}

	/** The first names of the rows shown in the alternate background colour. */
	static List<String> highlighted(ListView list) {
		// Each row is built fresh with getView(i, null, list), so rows scrolled off screen are
		// checked too; every row background must be a ColorDrawable or the cast throws.
		List<String> out = new java.util.ArrayList<String>();
		int alternate = FrontEngine.getInstance().getSession().getAlternateBackgroundColor();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((android.graphics.drawable.ColorDrawable) list.getAdapter().getView(i, null, list).getBackground()).getColor() == alternate)
				out.add(((EmployeeReview) list.getAdapter().getItem(i)).getReviewed().getToEmployee().getFirstName());
		return out;
	}

	@Test
	public void postANegativeObservationOnAnEmployee() {
		MainActivity main = observations("anna@company.test", "secret1");
		((com.github.clans.fab.FloatingActionMenu) main.findViewById(R.id.floating_menu)).open(false);
		main.findViewById(R.id.fab2).performClick();
		SelectEmployeeActivity select = next(SelectEmployeeActivity.class);
		ListView people = (ListView) select.findViewById(R.id.select_team_members_listview);
		waitFor(() -> rows(people).contains("Clara Diaz"));
		tapRow(people, "Clara Diaz");
		waitFor(() -> nextIs(ObservationPostActivity.class));
		ObservationPostActivity post = next(ObservationPostActivity.class);
		pick(post, "Punctuality");
		post.findViewById(R.id.observation_post_neg_type_rl).performClick();
		// An empty review raises the alert and stays on the post screen; the next call, with text,
		// submits and returns to MainActivity.
		type(post, "");
		assertEquals("Please type your review for your observation", alert());
		type(post, "Late to the stand-up twice this week.");
		waitFor(() -> nextIs(MainActivity.class));
		MainActivity back = next(MainActivity.class);
		ListView list = (ListView) back.findViewById(R.id.issue_listview);
		waitFor(() -> rows(list).contains("Clara Diaz"));
		tapRow(list, "Clara Diaz");
		ObservationDetailActivity detail = next(ObservationDetailActivity.class);
		waitFor(() -> texts(detail).contains("1 negative review"));
		List<String> t = texts(detail);
		assertTrue(t.contains("0 positive reviews"));
		// The slice between the "Punctuality" and "Quality of work" headings proves the review
		// sits under the segment picked above.
		assertTrue(t.subList(t.indexOf("Punctuality"), t.indexOf("Quality of work")).contains("Late to the stand-up twice this week."));
	}

	@Test
	public void postAPositiveObservationOnAClient() {
		MainActivity main = observations("anna@company.test", "secret1");
		((com.github.clans.fab.FloatingActionMenu) main.findViewById(R.id.floating_menu)).open(false);
		// fab1 leads to the client picker, where fab2 led to the employee picker.
		main.findViewById(R.id.fab1).performClick();
		SelectClientActivity select = next(SelectClientActivity.class);
		ListView clients = (ListView) select.findViewById(R.id.select_team_members_listview);
		waitFor(() -> rows(clients).contains("Bistro Group"));
		tapRow(clients, "Bistro Group");
		waitFor(() -> nextIs(ObservationPostActivity.class));
		ObservationPostActivity post = next(ObservationPostActivity.class);
		pick(post, "Supply contract");
		type(post, "Paid every invoice early.");
		waitFor(() -> nextIs(MainActivity.class));
		MainActivity back = next(MainActivity.class);
		ListView list = (ListView) back.findViewById(R.id.issue_listview);
		waitFor(() -> rows(list).contains("Bistro Group"));
		tapRow(list, "Bistro Group");
		ObservationDetailActivity detail = next(ObservationDetailActivity.class);
		waitFor(() -> texts(detail).contains("Paid every invoice early."));
		assertTrue(texts(detail).containsAll(Arrays.asList("1 positive review", "0 negative reviews", "Supply contract")));
	}

	@Test
	public void noReportsNorClientsNoObservations() {
		List<String> menu = menuItems(freshLogIn("ben@company.test", "secret2"));
		// Ben has neither reports nor clients; finding "Ideas" shows the menu did open, so the
		// missing "Observations" entry is meaningful.
		assertTrue(menu.contains("Ideas") && !menu.contains("Observations"));
	}

	@Test
	public void aSupervisorObservesOnlyTheirReports() {
		MainActivity main = observations("clara@company.test", "secret3");
		// Clara observes only employees, so the type row is hidden and tapAdd's lone button goes
		// straight to the employee picker.
		assertFalse(main.findViewById(R.id.issue_type_ll).isShown());
		ListView list = (ListView) main.findViewById(R.id.issue_listview);
		waitFor(() -> rows(list).contains("Ben Carter"));
		tapAdd(main);
		SelectEmployeeActivity select = next(SelectEmployeeActivity.class);
		ListView people = (ListView) select.findViewById(R.id.select_team_members_listview);
		waitFor(() -> rows(people).size() > 0);
		// Clara's reports only: not her own supervisor, not other teams.
		List<String> picks = rows(people);
		assertTrue(picks.containsAll(Arrays.asList("Ben Carter", "Farid Ghani", "Grace Hall", "Hugo Ito")));
		assertFalse(picks.contains("Anna Berg") || picks.contains("David Evans") || picks.contains("Clara Diaz"));
	}

	@Test
	public void anObserverOfClientsSeesOnlyClients() {
		MainActivity main = observations("david@company.test", "secret4");
		// David observes only clients, so the same single add button opens the client picker
		// instead.
		assertFalse(main.findViewById(R.id.issue_type_ll).isShown());
		ListView list = (ListView) main.findViewById(R.id.issue_listview);
		waitFor(() -> rows(list).contains("Acme Foods"));
		tapAdd(main);
		next(SelectClientActivity.class);
	}
}
