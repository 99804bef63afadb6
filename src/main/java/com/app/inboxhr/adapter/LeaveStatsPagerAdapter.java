/*
 * Draws three circular progress pages from one LeaveBalance: casual leave, sick leave and overall
 * availability. Each page parses the amounts from strings again on every instantiation. It titles
 * the page with the remaining days and animates the ring from 0 to a percentage. Colours come from
 * the current session, and text sizes depend on FrontEngine.sortOrder.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.CircularProgressBar;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.LeaveBalance;

public class LeaveStatsPagerAdapter extends PagerAdapter {

	// Declare Variables
	Activity activity;
	View itemView;

	AppUtils pathUtil;
	
	LeaveBalance stats;
	
	public LeaveStatsPagerAdapter(Activity activity, LeaveBalance stats) {
		this.stats = stats;
		this.activity = activity;
		
		this.pathUtil = new AppUtils();
	}

	@Override
	public void destroyItem(View container, int position, Object object) {

		((ViewPager) container).removeView((View) object);
	}

	/**
	 * The page count is fixed at 3 and must match the three position branches in instantiateItem.
	 */
	@Override
	public int getCount() {

		return 3;
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemView = inflater.inflate(R.layout.viewpager_text_item, null);

		CircularProgressBar progressBar 
			= (CircularProgressBar) itemView.findViewById(R.id.circularprogressbar2);
		
		// The first two summaries are read as casual and sick leave; fewer than two summaries, or
		// a non-numeric string, makes this throw before the page is built.
		double totalCasual = Double.parseDouble(stats.getSummaries().get(0).getAmount());
		double availedCasual = Double.parseDouble(stats.getSummaries().get(0).getAvailed());
		double totalSick = Double.parseDouble(stats.getSummaries().get(1).getAmount());
		double availedSick = Double.parseDouble(stats.getSummaries().get(1).getAvailed());
		
		double total = Double.parseDouble(stats.getAmount());
		double available = Double.parseDouble(stats.getAvailable());
		
		// Remaining days are total minus availed, for example 12 total and 3 availed leaves 9.0;
		// String.valueOf shows it with a decimal, as "9.0".
		double availableCasual = totalCasual - availedCasual;
		double availableSick = totalSick - availedSick;
		
		int percentage = 0;
		if(position == 0) {
			progressBar.setTitle(String.valueOf(availableCasual));
			progressBar.setSubTitle("Casual Leaves");
			progressBar.setSubTitleSize(95);
			// The ring shows the used share, rounded: 3 of 12 availed gives round(25.0) = 25.
			percentage = (int) Math.round(availedCasual*100/totalCasual);
		}
		else if(position == 1) {
			progressBar.setTitle(String.valueOf(availableSick));
			progressBar.setSubTitle("Sick Leaves");
			progressBar.setSubTitleSize(95);
			percentage = (int) Math.round(availedSick*100/totalSick);
		}
		else if(position == 2) {
			progressBar.setTitle(stats.getAvailable());
			progressBar.setSubTitle("Available Leaves");
			progressBar.setSubTitleSize(95);
			// Unlike the first two pages, this ring shows the available share, for example 15
			// available of 20 gives 75, and the title uses the raw available string.
			percentage = (int) Math.round(available*100/total);
		}

		progressBar.setTitleColor(FrontEngine.getInstance().getSession().getMainTextColor());
        progressBar.setSubTitleColor(FrontEngine.getInstance().getSession().getMainTextColor());
        progressBar.setFrontColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        progressBar.setBackArcColorAndAlpha(FrontEngine.getInstance().getSession().getSecondaryColor(), 50);
        
		// Every branch resets both sizes, so the subtitle size of 95 set above never survives. Any
		// value above 1280 is already caught by the first branch, so 1080 and above get 160/75 and
		// everything below gets 90/35.
		if(FrontEngine.sortOrder > 1080) {
			progressBar.setTitleSize(160);
			progressBar.setSubTitleSize(75);
		}
		else if(FrontEngine.sortOrder == 1080) {
			progressBar.setTitleSize(160);
			progressBar.setSubTitleSize(75);
		}
		else if(FrontEngine.sortOrder > 1280) {
			progressBar.setTitleSize(120);
			progressBar.setSubTitleSize(55);
		}
		else if(FrontEngine.sortOrder > 800) {
			progressBar.setTitleSize(90);
			progressBar.setSubTitleSize(35);
		}
		else {
			progressBar.setTitleSize(90);
			progressBar.setSubTitleSize(35);
		}

		// The animation always starts from 0, so a page that is destroyed and recreated replays
		// its fill.
		progressBar.animateProgressTo(0, percentage, new CircularProgressBar.ProgressAnimationListener() {

			@Override
			public void onAnimationStart2() {
			}

			@Override
			public void onAnimationEnd2() {
				Log.d("", "testing ");
				// Where you can do something at the end of the animation
			}

			@Override
			public void onProgressChanged(int progress) {
			}

		});

		((ViewPager) container).addView(itemView, 0);
		
		return itemView;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
}
