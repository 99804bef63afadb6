package com.app.inboxhr;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/**
 * The start: FrontEngine as the Application, then the launcher Splash against the stand-in
 * server; prints what the first screen shows (mvn -q test -Dtest=AppStart).
 */
public class AppStart extends AppTestCase {

	@Test
	public void launcherShowsTheLoginPanel() {
		Splash splash = launch();
		System.out.println("First screen: " + texts(splash));
		assertTrue(splash.findViewById(R.id.lets_get_started_password).isShown());
	}
}
