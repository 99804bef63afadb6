package com.app.inboxhr;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;

import static org.robolectric.Shadows.shadowOf;

public class HelpdeskTest extends AppTestCase {

	@Test
	public void raiseAnIssueAndReply() {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		DiscussionTest.menu(main, "Helpdesk");
		ListView list = (ListView) main.findViewById(R.id.handbook_listview);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		System.out.println("Helpdesks: " + texts(list));
		shadowOf(list).performItemClick(0);
		waitFor(() -> true);
		System.out.println("Segments: " + texts(main));
		shadowOf(list).performItemClick(0);
		IssuesActivity issues = next(IssuesActivity.class);
		ListView il = (ListView) issues.findViewById(R.id.issue_listview);
		waitFor(() -> il.getAdapter() != null && il.getAdapter().getCount() > 0);
		System.out.println("Issues: " + texts(issues));
		issues.findViewById(R.id.discussion_add_button).performClick();
		PostIssueActivity post = next(PostIssueActivity.class);
		System.out.println("Post: " + texts(post));
		((EditText) post.findViewById(R.id.post_announcement_say_something)).setText("Printer jams");
		post.findViewById(R.id.post_announcement_post).performClick();
		waitFor(DiscussionTest::started);
		IssuesActivity issues2 = next(IssuesActivity.class);
		ListView il2 = (ListView) issues2.findViewById(R.id.issue_listview);
		waitFor(() -> il2.getAdapter() != null && il2.getAdapter().getCount() > 0);
		System.out.println("Issues: " + texts(issues2));
		shadowOf(il2).performItemClick(0);
		IssueDetailActivity detail = next(IssueDetailActivity.class);
		waitFor(() -> !texts(detail).contains("Loading.."));
		System.out.println("Detail: " + texts(detail));
		((EditText) detail.findViewById(R.id.discussion_detail_checkboxmessage)).setText("It happens every morning");
		detail.findViewById(R.id.discussion_detail_post).performClick();
		ListView replies = (ListView) detail.findViewById(R.id.discussion_detail_listview);
		waitFor(() -> texts(replies).toString().contains("every morning"));
		System.out.println("Detail: " + texts(detail));
	}
}
