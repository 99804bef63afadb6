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
		// A device's shared storage is mounted; the app keeps its media and documents there.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		// An installed app is always signed; the app derives its credentials key from the signature.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
				.signatures = new android.content.pm.Signature[] { new android.content.pm.Signature("0a1b2c3d4e5f") };
		// and a device has its ANDROID_ID, the app's udid.
		android.provider.Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				android.provider.Settings.Secure.ANDROID_ID, "9774d56d682e549c");
		// The user has granted the permissions that the main screen asks for when it starts.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
				android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA, android.Manifest.permission.CALL_PHONE);
	}

	static Splash launch() {
		onTop(new android.content.ComponentName(RuntimeEnvironment.getApplication(), Splash.class));
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		waitFor(() -> splash.findViewById(R.id.lets_get_started_email).isShown());
		return splash;
	}

	/** Types the e-mail and password into the login panel and sends them with the keyboard's Done. */
	static void logIn(Splash splash, String email, String password) {
		((android.widget.EditText) splash.findViewById(R.id.lets_get_started_email)).setText(email);
		android.widget.EditText field = (android.widget.EditText) splash.findViewById(R.id.lets_get_started_password);
		field.setText(password);
		field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
	}

	/** Logs in from the start and goes on from the welcome screen to the main screen. */
	static MainActivity logInToMain(String email, String password) {
		logIn(launch(), email, password);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		next(ActivityWelcomeEmployee.class).findViewById(R.id.welcome_continue_btn).performClick();
		MainActivity main = next(MainActivity.class);
		// The newsfeed has loaded, as a user sees it before going on.
		waitFor(() -> texts(main).stream().anyMatch(t -> t.startsWith("Posted")));
		return main;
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
		onTop(intent.getComponent());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The host's task list, as ActivityManager reports it: the screen started last is on top. */
	static void onTop(android.content.ComponentName component) {
		android.app.ActivityManager.RunningTaskInfo task = new android.app.ActivityManager.RunningTaskInfo();
		task.topActivity = component;
		shadowOf((android.app.ActivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.ACTIVITY_SERVICE)).setTasks(java.util.Collections.singletonList(task));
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

	/** The visible view showing exactly this text. */
	static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().equals(text))
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The texts of every row of a list, laid out or not. */
	static List<String> rows(android.widget.ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			out.addAll(texts(list.getAdapter().getView(i, null, list)));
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
