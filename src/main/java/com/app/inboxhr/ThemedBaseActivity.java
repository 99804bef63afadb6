/*
 * A base activity that does the same onCreate setup as OAuthBaseActivity, except that it sets no
 * system UI layout flags and keeps AppUtils per instance. It opens the "OAUTH_PREF" preferences,
 * loads three asset typefaces and records the screen size. It installs a default BrandTheme in
 * FrontEngine when there is no session, then colors the Lollipop-and-later status and navigation
 * bars with the theme's primary color. Subclasses must call super.onCreate before using these
 * fields.
 */
package com.app.inboxhr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.app.inboxhr.model.BrandTheme;
import app.serial.ObjectFiles;

public class ThemedBaseActivity extends ActionBarActivity {

	ObjectFiles serializer;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * An instance field here, so each activity has its own AppUtils.
	 */
	AppUtils appData;

	Context context;
	View decorView;
	Typeface typefaceBold;
	Typeface typefaceLight;
	Typeface typefaceMedium;

	Display display;
	int screenWidth; //current device in pixels
	int screenHeight;
	int density;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		decorView = getWindow().getDecorView();
		appData = new AppUtils();
		serializer = new ObjectFiles();
		prefs = getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		typefaceBold = Typeface.createFromAsset(getAssets(), "Univers-Bold.otf");
		typefaceLight = Typeface.createFromAsset(getAssets(), "Univers-Light.otf");
		typefaceMedium = Typeface.createFromAsset(getAssets(), "Whitney-Medium.otf");

		display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

        Window window = getWindow();
        // The default theme makes the getPrimaryColor call below safe when no session has been set
        // yet.
        if (FrontEngine.getInstance().getSession() == null) {
            FrontEngine.getInstance().setSession(new BrandTheme(null));
        }
        int primaryColor = FrontEngine.getInstance().getSession().getPrimaryColor();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(primaryColor);
            window.setNavigationBarColor(primaryColor);
        }
        // The int cast truncates the density, so 2.625 gives 2.
        density = (int)(getResources().getDisplayMetrics().density);
	}

}
