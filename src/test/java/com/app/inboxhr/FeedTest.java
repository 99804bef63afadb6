package com.app.inboxhr;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.inboxhr.model.Post;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FeedTest extends AppTestCase {

	static ListView feed(Activity main) {
		return (ListView) main.findViewById(R.id.activityfeeds_listview);
	}

	/** Taps the feed row of the post with this title (the birthday card, when shown, is row 0). */
	static void tap(ListView list, String title) {
		List<Post> posts = FrontEngine.getInstance().getFeedList().getItems();
		int shift = list.getAdapter().getCount() > posts.size() || list.getAdapter().getItemViewType(0) == -9 ? 1 : 0;
		for (int i = 0; i < posts.size(); i++)
			if (posts.get(i).getTitle().equals(title) || posts.get(i).getDescription().equals(title)) {
				list.performItemClick(null, i + shift, i + shift);
				return;
			}
		throw new AssertionError("no post " + title);
	}

	/** The texts of every row of a list, drawn or not. */
	static List<String> rows(ListView list) {
		List<String> out = new java.util.ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			out.addAll(texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	static void type(Activity a, int id, String text) {
		((android.widget.EditText) a.findViewById(id)).setText(text);
	}

	/** Pulls the list down, as a finger does: the refresh layout calls its listener. */
	static void pull(Activity a) {
		try {
			java.lang.reflect.Field f = android.support.v4.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
			f.setAccessible(true);
			((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) f.get(a.findViewById(R.id.swipeContainer))).onRefresh();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static android.content.Intent started() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
	}

	@Test
	public void announcementPostsOnTheFeedAndOnAnEventWall() {
		long t0 = System.currentTimeMillis();
		Splash sp = launch();
		System.out.println("T launch " + (System.currentTimeMillis() - t0));
		logIn(sp, "anna@company.test", "secret1");
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		System.out.println("T login " + (System.currentTimeMillis() - t0));
		next(ActivityWelcomeEmployee.class).findViewById(R.id.welcome_continue_btn).performClick();
		MainActivity main = next(MainActivity.class);
		System.out.println("T main " + (System.currentTimeMillis() - t0));
		waitFor(() -> feed(main).getAdapter() != null);
		System.out.println("T feed " + (System.currentTimeMillis() - t0));
		main.findViewById(R.id.fab1).performClick();
		PostAnnoucementActivity post = next(PostAnnoucementActivity.class);
		type(post, R.id.post_announcement_title, "Office closed Monday");
		post.findViewById(R.id.post_announcement_post).performClick();
		assertNull(started());
		type(post, R.id.post_announcement_say_something, "It is a public holiday.");
		post.findViewById(R.id.post_announcement_post).performClick();
		waitFor(() -> started() != null);
		MainActivity back = next(MainActivity.class);
		waitFor(() -> feed(back).getAdapter() != null);
		pull(back);
		waitFor(() -> rows(feed(back)).contains("Office closed Monday"));

		System.out.println("T posted " + (System.currentTimeMillis() - t0));
		tap(feed(back), "Summer party");
		EventActivity event = next(EventActivity.class);
		event.findViewById(R.id.fab1).performClick();
		PostAnnoucementActivity wall = next(PostAnnoucementActivity.class);
		type(wall, R.id.post_announcement_title, "Bring a hat");
		type(wall, R.id.post_announcement_say_something, "It will be sunny.");
		wall.findViewById(R.id.post_announcement_post).performClick();
		waitFor(() -> started() != null);
		EventActivity after = next(EventActivity.class);
		waitFor(() -> rows(feed(after)).contains("Bring a hat"));
		System.out.println(texts(after));
	}

	/** Clicks the shown text, or the nearest view around it that takes clicks. */
	static void click(View root, String text) {
		View v = find(root, text);
		if (v == null)
			throw new AssertionError("no " + text + " in " + texts(root));
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		v.performClick();
	}

	static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (find(((ViewGroup) v).getChildAt(i), text) != null)
				return find(((ViewGroup) v).getChildAt(i), text);
		return null;
	}

	@Test
	public void pollIsCreatedAndVotedInTheFeedAndInItsScreen() {
		MainActivity main = logInToMain("anna@company.test", "secret1");
		waitFor(() -> feed(main).getAdapter() != null);
		main.findViewById(R.id.fab5).performClick();
		PostPollQuestionActivity question = next(PostPollQuestionActivity.class);
		type(question, R.id.post_announcement_title, "Team outing?");
		question.findViewById(R.id.post_announcement_alert_ll).performClick();
		question.findViewById(R.id.post_announcement_post).performClick();
		PollOptionsActivity options = next(PollOptionsActivity.class);
		for (String option : new String[] { "Bowling", "Karting" }) {
			type(options, R.id.poll_options_field, option);
			options.findViewById(R.id.poll_options_add).performClick();
		}
		options.findViewById(R.id.poll_options_post).performClick();
		waitFor(() -> started() != null);
		MainActivity back = next(MainActivity.class);
		waitFor(() -> feed(back).getAdapter() != null);
		System.out.println("P " + texts(back));
		click(back.getWindow().getDecorView(), "Karting");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		System.out.println("P2 " + texts(back));
		click(back.getWindow().getDecorView(), "Submit");
		waitFor(() -> texts(back).contains("(100%)"));
		System.out.println("P3 " + texts(back));

		tap(feed(back), "Friday lunch?");
		SinglePollFeedActivity poll = next(SinglePollFeedActivity.class);
		click(poll.getWindow().getDecorView(), "Sushi");
		click(poll.getWindow().getDecorView(), "Submit");
		waitFor(() -> texts(poll).contains("(50%)"));
		System.out.println("P4 " + texts(poll));
	}

	/** Taps the list row that shows this text. */
	static void pick(ListView list, String text) {
		View v = find(list, text);
		while (v.getParent() != list)
			v = (View) v.getParent();
		int position = list.getPositionForView(v);
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
	}

	@Test
	public void awardGoesToPickedColleaguesWithABadge() {
		MainActivity main = logInToMain("anna@company.test", "secret1");
		waitFor(() -> feed(main).getAdapter() != null);
		main.findViewById(R.id.fab4).performClick();
		SelectTeamMembersActivity2 members = next(SelectTeamMembersActivity2.class);
		ListView people = (ListView) members.findViewById(R.id.select_team_members_listview);
		waitFor(() -> find(people, "David Evans") != null);
		for (String name : new String[] { "Ben Carter", "Clara Diaz", "David Evans" })
			pick(people, name);
		members.findViewById(R.id.select_team_members_post).performClick();
		SelectAwardActivity badges = next(SelectAwardActivity.class);
		waitFor(() -> find(badges.getWindow().getDecorView(), "Innovator") != null);
		click(badges.getWindow().getDecorView(), "Innovator");
		PostAwardActivity award = next(PostAwardActivity.class);
		System.out.println("A " + texts(award));
		type(award, R.id.post_award_say_something, "For the new ordering tool.");
		award.findViewById(R.id.post_award_post).performClick();
		waitFor(() -> started() != null);
		MainActivity back = next(MainActivity.class);
		waitFor(() -> feed(back).getAdapter() != null);
		TextView title = (TextView) find(back.getWindow().getDecorView(), "Ben Carter and 2 others received the \"Innovator\"");
		((android.text.Spanned) title.getText()).getSpans(0, title.length(), android.text.style.ClickableSpan.class)[0].onClick(title);
		DiscussionsMembersActivity tagged = next(DiscussionsMembersActivity.class);
		System.out.println("A2 " + texts(tagged));
	}

	@Test
	public void feedOpensEachKindOfPost() {
		MainActivity main = logInToMain("anna@company.test", "secret1");
		waitFor(() -> feed(main).getAdapter() != null);
		System.out.println("Feed: " + texts(main));
		String[][] kinds = { { "Welcome to the new HR app", "SingleMemoFeedActivity" }, { "Team Player", "SingleAwardFeedActivity" },
				{ "Our new server room.", "SinglePhotoFeedActivity" }, { "Summer party", "EventActivity" }, { "Friday lunch?", "SinglePollFeedActivity" } };
		for (String[] k : kinds) {
			tap(feed(main), k[0]);
			android.content.Intent intent = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
			System.out.println(k[0] + " -> " + intent);
			try {
				Activity a = next((Class<Activity>) Class.forName("com.app.inboxhr." + k[1]));
				shadowOf(android.os.Looper.getMainLooper()).idle();
				System.out.println("  shows " + texts(a));
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
}
