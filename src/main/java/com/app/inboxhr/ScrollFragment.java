/*
 * An abstract fragment that is also a ScrollListener and can hold another ScrollListener given
 * through setScrollListener. onScroll2 here only writes a debug log and ignores its arguments.
 * onScrollStateChanged2 has no body, so concrete subclasses must provide it.
 */
package com.app.inboxhr;

import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.AbsListView;

public abstract class ScrollFragment extends Fragment implements ScrollListener {

	protected ScrollListener scrollListener;

	public void setScrollListener(ScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}

	@Override
	public void onScroll2(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount, int scrollUp) {
		Log.d("", "testing ");
	}

}
