/*
 * A callback pair modeled on AbsListView scroll events: a scroll-state change and a scroll
 * position report with an extra int, scrollUp.
 */
package com.app.inboxhr;

import android.widget.AbsListView;

public interface ScrollListener {
	public void onScrollStateChanged2(int newState);
	public void onScroll2(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount, int scrollUp);
}
