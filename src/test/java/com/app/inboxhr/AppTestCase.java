package com.app.inboxhr;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import hrserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android does, under Robolectric, against the stand-in server: the settings point
 * FrontEngine at it. Helpers drive the screens the way a user does and wait for the tasks.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	static StubServer server;

	@Before
	public void pointAppAtServer() {
		if (server == null)
			server = StubServer.start();
		FrontEngine.apiBaseUrl = server.baseUrl();
		FrontEngine.cdnBaseUrl = server.cdnUrl();
		FrontEngine.privacyPolicyUrl = server.privacyUrl();
	}

	/** Runs the main looper until the condition holds, letting the background tasks finish. */
	static void waitFor(Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 30000;
		try {
			while (true) {
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call())
					return;
				if (System.currentTimeMillis() > end)
					fail("timed out");
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Starts the activity that the last startActivity asked for, as Android would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Class<T> type) {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getSimpleName() + ", got " + intent);
		return (T) Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The texts a view tree shows, in order. */
	static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		if (view.getVisibility() != View.VISIBLE)
			return out;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return out;
	}

	static List<String> texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	/** The message of the alert showing, or null. */
	static String alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null || !dialog.isShowing())
			return null;
		TextView message = (TextView) dialog.findViewById(R.id.dialog_required_signin_send);
		return message == null ? texts(dialog.getWindow().getDecorView()).toString() : message.getText().toString();
	}
}
