/*
 * Shows the members held in FrontEngine's attachment list, sorted by full name, with
 * MemberListAdapter2. onCreate first runs checkSession, which restarts the app at Splash in a
 * cleared task when no profile or brand session is present; otherwise it builds a custom action
 * bar, loads the company icon from a cached file, and fills the list. The TYPE extra read in
 * onCreate decides whether Back and the close button record ActivityFeedsFragment or
 * DiscussionsFragment in FrontEngine.feedsFragmentName before MainActivity is opened again.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.MemberListAdapter2;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.Profile;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class DiscussionsMembersActivity extends NotificationActivity {
	ImageView iconView, userImage;
	TextView titleText;
	ImageButton closeButton;
	ListView memberList;
	RelativeLayout toolbar;
	ArrayList<Employee> members;
	MemberListAdapter2 memberAdapter;


	String type = "";



	/**
	 * Returns true only when FrontEngine has both a profile and a session. In every other case,
	 * including a NullPointerException while checking, it starts Splash as a new task that clears
	 * the old one and returns false.
	 */
	public boolean checkSession(Activity activity) {
		boolean isValid = false;
		try {
			// A null profile makes the instanceof test false, so this branch is taken exactly when
			// the profile is null; the session check below works the same way.
			if (FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
				Intent in = new Intent(activity, Splash.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			} else if (FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
				Intent in = new Intent(activity, Splash.class);
				in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(in);
				overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			} else {
				isValid = true;
			}
		}catch (NullPointerException ex) {
			ex.printStackTrace();
			Intent in = new Intent(activity, Splash.class);
			in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(in);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
		return isValid;
	}

	@Override
	public void onBackPressed() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(memberList.getWindowToken(), 0); //close keyboard

		// Only the TYPE value "feed" selects ActivityFeedsFragment; every other value selects
		// DiscussionsFragment.
		if (type.equals("feed")) {FrontEngine.feedsFragmentName = "ActivityFeedsFragment";} //ActivityFeedsFragment or DiscussionsFragment
		else {FrontEngine.feedsFragmentName = "DiscussionsFragment";}

		Intent in = new Intent(DiscussionsMembersActivity.this, MainActivity.class);
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(in);
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
		return;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All layout work is skipped when the session check fails, because Splash has already been
		// started.
		if (checkSession(DiscussionsMembersActivity.this)) {
			setContentView(R.layout.discussion_member_list);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
			}

			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setDisplayShowHomeEnabled(false);
			getSupportActionBar().setDisplayShowCustomEnabled(true);
			getSupportActionBar().setElevation(0f);
			LayoutInflater inflater = getLayoutInflater();
			View actionbarView = inflater.inflate(R.layout.actionbar, null);

			getSupportActionBar().setCustomView(actionbarView);
			// The custom view's parent is the support Toolbar; its content insets are set to zero
			// so the custom action bar spans the full width.
			Toolbar parent = (Toolbar) actionbarView.getParent();
			parent.setContentInsetsAbsolute(0,0);

			//The following lines of code will load values for layout
			toolbar = (RelativeLayout)findViewById(R.id.toolbar);
			titleText = (TextView)findViewById(R.id.actionbar_title);
			userImage = (ImageView)findViewById(R.id.actionbar_user_image);
			iconView = (ImageView)findViewById(R.id.actionbar_icon);
			closeButton = (ImageButton)findViewById(R.id.actionbar_cross);
			// Read before the title and the click handlers use it, and it decides the return
			// fragment on close and on Back.
			type = getIntent().getStringExtra("TYPE");

			titleText.setTypeface(lightFont);
			String tempName = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
			// An icon URL with no part after the last "/" goes straight to the bundled icon;
			// otherwise the media directory is checked first, then the app's files directory.
			if (!tempName.equals("")) {
				File mediaStorageFile = new File(FrontEngine.mediaDirectory, tempName);
				File internalStorageFile = new File(getFilesDir(), tempName);
				if (mediaStorageFile.exists()) {
					Picasso.with(this).load(mediaStorageFile)
							.placeholder(R.mipmap.nav_company_icon)
							.error(R.mipmap.nav_company_icon)
							.into(iconView);
				} else if (internalStorageFile.exists()) {
					Picasso.with(this).load(internalStorageFile)
							.placeholder(R.mipmap.nav_company_icon)
							.error(R.mipmap.nav_company_icon)
							.into(iconView);
				} else {
					iconView.setImageResource(R.mipmap.nav_company_icon);
				}
			} else {
				iconView.setImageResource(R.mipmap.nav_company_icon);
			}

			if (type.equals("feed")) {
				titleText.setText("Members");
			} else if (type.equals("discussion")) {
				titleText.setText("Members");
			} else {
				titleText.setText("Members");
			}

			titleText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
			toolbar.setBackgroundResource(R.mipmap.header);
			// The list is sorted in place with FullNameComparator before it is given to the
			// adapter, so the adapter shows the members in that order.
			members = FrontEngine.getInstance().getAttachmentList();

			Collections.sort(members, new FullNameComparator());
			// Does the same as onBackPressed: it hides the keyboard, records the return fragment
			// and reopens MainActivity with CLEAR_TOP.
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(memberList.getWindowToken(), 0); //close keyboard

					if (type.equals("feed")) {FrontEngine.feedsFragmentName = "ActivityFeedsFragment";}
					else {FrontEngine.feedsFragmentName = "DiscussionsFragment";} //ActivityFeedsFragment or DiscussionsFragment

					Intent in = new Intent(DiscussionsMembersActivity.this, MainActivity.class);
					in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(in);
					overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
				}
			});

			memberList = (ListView)findViewById(R.id.discussion_member_listview);
			memberAdapter = new MemberListAdapter2(this, members);
			memberAdapter.notifyDataSetChanged();
			memberList.setAdapter(memberAdapter);

		}
	}
}
