package com.app.inboxhr;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

/**
 * The setup the app's fragments share: the fonts from the assets, the spinner animation, the
 * preferences with their editor and the AppUtils helper. The fragments name the same things
 * differently, so each thing is kept under every name they use.
 */
public class BaseFragment extends Fragment {

	Context context, activityContext;
	FragmentActivity activity, hostActivity;

	Typeface lightTypeface, typefaceLight, typeface, textTypeface, lightFont;
	Typeface boldTypeface, typefaceBold;

	Animation spinAnimation, spinnerAnimation, loadingAnimation;

	SharedPreferences prefs, preferences, appData;
	SharedPreferences.Editor prefsEditor, editor;

	AppUtils utils, appUtils, connectionChecker, connectionDetector, connectivity;

	@Override
	public void onAttach(Context host) {

		super.onAttach(host);

		lightTypeface = typefaceLight = typeface = textTypeface = lightFont =
				Typeface.createFromAsset(host.getAssets(), "Univers-Light.otf");
		boldTypeface = typefaceBold = Typeface.createFromAsset(host.getAssets(), "Univers-Bold.otf");

		spinAnimation = AnimationUtils.loadAnimation(host, R.anim.rotate);
		spinnerAnimation = spinAnimation;
		loadingAnimation = spinAnimation;

		prefs = preferences = appData = host.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
		prefsEditor = editor = prefs.edit();

		utils = appUtils = connectionChecker = connectionDetector = connectivity = new AppUtils();
	}
}
