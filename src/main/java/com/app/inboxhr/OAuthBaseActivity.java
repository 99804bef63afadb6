/*
 * A base activity that sets up shared state in onCreate for subclasses, so they must call
 * super.onCreate before using its fields. On Lollipop and later it lays the content out behind the
 * status and navigation bars with sticky immersive mode. It opens the "OAUTH_PREF" preferences,
 * loads three typefaces from assets and records the screen size. It makes sure FrontEngine has a
 * session theme, then tints the system bars with that theme's primary color.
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

public class OAuthBaseActivity extends ActionBarActivity {

	/**
	 * Static, so every onCreate in any subclass instance replaces the one shared AppUtils.
	 */
	static AppUtils appData;
	ObjectFiles serializer;
	SharedPreferences prefs;
	/**
	 * Obtained once in onCreate; edits made through it are stored only after commit or apply.
	 */
	SharedPreferences.Editor prefsEditor;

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
		// The layout flags let the content draw under the bars, and IMMERSIVE_STICKY brings hidden
		// bars back only for a moment after a swipe.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			decorView.setSystemUiVisibility(uiOptions);
		}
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
        // A default BrandTheme built from null is installed when there is no session, so the
        // getPrimaryColor call below always has a session to read.
        if (FrontEngine.getInstance().getSession() == null) {
            FrontEngine.getInstance().setSession(new BrandTheme(null));
        }

        int primaryColor = FrontEngine.getInstance().getSession().getPrimaryColor();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(primaryColor);
            window.setNavigationBarColor(primaryColor);
        }
        // The cast truncates the density factor, so 1.5 gives 1 and 0.75 gives 0.
        density = (int)(getResources().getDisplayMetrics().density);
	}

}
