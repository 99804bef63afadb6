package com.app.inboxhr;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {

	@Test
	public void typedLoginLoadsTheCompanyAndOpensTheWelcome() {
		Splash splash = launch();
		logIn(splash, "ben@company.test", "secret2");
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		ActivityWelcomeEmployee welcome = next(ActivityWelcomeEmployee.class);
		System.out.println("Welcome: " + texts(welcome));
		assertNotNull(FrontEngine.getInstance().getProfile());
		assertEquals("Ben", FrontEngine.getInstance().getProfile().getFirstName());
	}

	@Test
	public void mainScreen() {
		MainActivity main = logInToMain("ben@company.test", "secret2");
		waitFor(() -> texts(main).size() > 3);
		System.out.println("Main: " + texts(main));
	}
}
