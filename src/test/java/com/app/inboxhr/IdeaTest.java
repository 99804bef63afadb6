package com.app.inboxhr;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IdeaTest extends AppTestCase {

	/** Opens the side menu and taps the item with the label. */
	static void menu(MainActivity main, String label) {
		main.findViewById(R.id.actionbar_menu).performClick();
		View item = find(main.getWindow().getDecorView(), label);
		while (!(item instanceof com.sliding.menu.SlidingMenuItem))
			item = (View) item.getParent();
		item.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The visible view showing exactly this text. */
	static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof android.widget.TextView && ((android.widget.TextView) view).getText().toString().equals(text))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View v = find(((ViewGroup) view).getChildAt(i), text);
				if (v != null)
					return v;
			}
		return null;
	}

	static void tapRow(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++)
			if (texts(list.getChildAt(i)).contains(text)) {
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				return;
			}
		throw new AssertionError(text + " not in " + texts(list));
	}

	static boolean nextIs(Class<?> type) {
		android.content.Intent i = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		return i != null && i.getComponent().getClassName().equals(type.getName());
	}

	@Test
	public void allAndMyIdeasOpenAnIdeaWithItsOpinions() {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		menu(main, "Ideas");
		ListView list = (ListView) main.findViewById(R.id.issue_listview);
		waitFor(() -> texts(list).contains("Bike to work scheme"));
		System.out.println("All: " + texts(list));
		main.findViewById(R.id.issue_archived).performClick();
		waitFor(() -> texts(list).size() > 0);
		System.out.println("Mine: " + texts(list));
		tapRow(list, "Bike to work scheme");
		IdeaOpinionActivity idea = next(IdeaOpinionActivity.class);
		waitFor(() -> texts(idea).contains("Great idea, let us price it."));
		System.out.println("Idea: " + texts(idea));
	}
}
