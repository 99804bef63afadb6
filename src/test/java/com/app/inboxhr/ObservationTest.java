package com.app.inboxhr;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import static com.app.inboxhr.IdeaTest.menu;
import static com.app.inboxhr.IdeaTest.nextIs;
import static com.app.inboxhr.IdeaTest.rows;
import static com.app.inboxhr.IdeaTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ObservationTest extends AppTestCase {

	static MainActivity observations(String email, String password) {
		MainActivity main = logInToMain(email, password);
		menu(main, "Observations");
		waitFor(() -> main.findViewById(R.id.spinner).getVisibility() != View.VISIBLE);
		return main;
	}

	@Test
	public void employeesAndClientsOpenAnObservation() {
		MainActivity main = observations("anna@company.test", "secret1");
		ListView list = (ListView) main.findViewById(R.id.issue_listview);
		main.findViewById(R.id.issue_archived).performClick();
		waitFor(() -> rows(list).contains("Acme Foods"));
		System.out.println("Clients: " + rows(list));
		main.findViewById(R.id.issue_active).performClick();
		waitFor(() -> rows(list).contains("Ben Carter"));
		System.out.println("Employees: " + rows(list));
		tapRow(list, "Ben Carter");
		ObservationDetailActivity detail = next(ObservationDetailActivity.class);
		waitFor(() -> detail.findViewById(R.id.spinner).getVisibility() != View.VISIBLE);
		System.out.println("Detail: " + texts(detail));
	}

	/** Picks the item of the post screen's picker (segment or project). */
	static void pick(ObservationPostActivity post, String name) {
		post.findViewById(R.id.observation_post_value).performClick();
		tapRow((ListView) post.findViewById(R.id.picker_listview), name);
		post.findViewById(R.id.picker_cancel).performClick();
	}

	static void type(ObservationPostActivity post, String text) {
		android.widget.EditText review = (android.widget.EditText) post.findViewById(R.id.observation_post_review);
		review.setText(text);
		review.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
	}

	@Test
	public void postANegativeObservationOnAnEmployee() {
		MainActivity main = observations("anna@company.test", "secret1");
		((com.github.clans.fab.FloatingActionMenu) main.findViewById(R.id.floating_menu)).open(false);
		main.findViewById(R.id.fab2).performClick();
		SelectEmployeeActivity select = next(SelectEmployeeActivity.class);
		ListView people = (ListView) select.findViewById(R.id.select_team_members_listview);
		waitFor(() -> rows(people).contains("Clara Diaz"));
		System.out.println("People: " + rows(people));
		tapRow(people, "Clara Diaz");
		waitFor(() -> nextIs(ObservationPostActivity.class));
		ObservationPostActivity post = next(ObservationPostActivity.class);
		System.out.println("Post: " + texts(post));
		pick(post, "Punctuality");
		post.findViewById(R.id.observation_post_neg_type_rl).performClick();
		type(post, "");
		assertEquals("Please type your review for your observation", alert());
		type(post, "Late to the stand-up twice this week.");
		waitFor(() -> nextIs(MainActivity.class));
		MainActivity back = next(MainActivity.class);
		ListView list = (ListView) back.findViewById(R.id.issue_listview);
		waitFor(() -> rows(list).contains("Clara Diaz"));
		System.out.println("List: " + rows(list));
		tapRow(list, "Clara Diaz");
		ObservationDetailActivity detail = next(ObservationDetailActivity.class);
		waitFor(() -> texts(detail).contains("1 negative review"));
		System.out.println("Detail: " + texts(detail));
	}

	@Test
	public void postAPositiveObservationOnAClient() {
		MainActivity main = observations("anna@company.test", "secret1");
		((com.github.clans.fab.FloatingActionMenu) main.findViewById(R.id.floating_menu)).open(false);
		main.findViewById(R.id.fab1).performClick();
		SelectClientActivity select = next(SelectClientActivity.class);
		ListView clients = (ListView) select.findViewById(R.id.select_team_members_listview);
		waitFor(() -> rows(clients).contains("Bistro Group"));
		tapRow(clients, "Bistro Group");
		waitFor(() -> nextIs(ObservationPostActivity.class));
		ObservationPostActivity post = next(ObservationPostActivity.class);
		System.out.println("Post: " + texts(post));
		pick(post, "Supply contract");
		type(post, "Paid every invoice early.");
		waitFor(() -> nextIs(MainActivity.class));
		MainActivity back = next(MainActivity.class);
		ListView list = (ListView) back.findViewById(R.id.issue_listview);
		waitFor(() -> rows(list).contains("Bistro Group"));
		System.out.println("List: " + rows(list));
	}
}
