/*
 * Creates the three profile tabs (basic info, leave balance, attendance) as ScrollFragments and
 * records each one by position in a sparse array. getPages exposes that array. If a listener was
 * set through setPhotoAdapter, each newly created page is wired to it. FragmentPagerAdapter calls
 * getItem only when the manager has no fragment for that position yet, so a page is created and
 * registered once per fragment manager lifetime.
 */
package com.app.inboxhr.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.SparseArrayCompat;

import com.app.inboxhr.AttendanceListFragment;
import com.app.inboxhr.LeaveBalanceFragment;
import com.app.inboxhr.MemberProfileFragment;
import com.app.inboxhr.ScrollFragment;
import com.app.inboxhr.ScrollListener;

public class ProfileTabsAdapter extends FragmentPagerAdapter {

	// SPARSE ARRAY
	private SparseArrayCompat<ScrollListener> pages = new SparseArrayCompat<>();

	// LISTENERS
	private ScrollListener photoAdapter;

	/**
	 * Holds the fragment built by the latest getItem call; it is reused between the position
	 * checks and the return.
	 */
	ScrollFragment currentPage;
	
	// CONSTANTS
	private final String[] titles
    	= {"Basic Info", "Leave Balance", "Attendance"};

	public SparseArrayCompat<ScrollListener> getPages() {
		return pages;
	}

	/**
	 * Only pages created after this call get the listener, because getItem is the only place it is
	 * attached.
	 */
	public void setPhotoAdapter(ScrollListener photoAdapter) {
		this.photoAdapter = photoAdapter;
	}

	public ProfileTabsAdapter(final FragmentManager fragmentManager) {
		super(fragmentManager);
	}

	/**
	 * The count comes from the titles array, so adding a tab needs a title here and a branch in
	 * getItem.
	 */
	@Override
	public int getCount() {
		return titles.length;
	}

	@Override
	public Fragment getItem(final int position) {
		
		if(position == 0) {
			currentPage = (ScrollFragment) MemberProfileFragment.newInstance(position);
		}
		if(position == 1) {
			currentPage = (ScrollFragment) LeaveBalanceFragment.newInstance(position);
		}
		if(position == 2) {
			currentPage = (ScrollFragment) AttendanceListFragment.newInstance(position);
		}
		// Registering by position replaces any earlier entry for that tab, so the array maps each
		// position to its latest fragment.
		this.pages.put(position, currentPage);
		if(this.photoAdapter != null) {
			currentPage.setScrollListener(this.photoAdapter);
		}

		return currentPage;
	}

	@Override
	public CharSequence getPageTitle(final int position) {
		return titles[position];
	}
}
