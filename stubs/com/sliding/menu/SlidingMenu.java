/*
 * Stand-in for com.sliding.menu, an in-house side-menu library (a ResideMenu-style fork) that no
 * registry serves. A small working menu laid over the activity's window: openMenu shows a panel on
 * the left (direction 0) or right (1), as wide as the scale value of the screen, with the user's
 * name and designation, the items added for that side and a Logout row (reported to the
 * OnDataChangeListener); a tap beside the panel closes it. While it is closed, touches go on to the
 * activity's window, and a swipe in from a screen edge opens that side's menu unless the direction
 * is disabled. The colours are the name's, the designation's, the header's and the panel's.
 */
package com.sliding.menu;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SlidingMenu extends FrameLayout {
	public interface MenuListener {
		void onMenuOpened();

		void onMenuClosed();
	}

	public interface OnDataChangeListener {
		void onDataChanged();
	}

	private final LinearLayout panel;
	private final LinearLayout[] items = new LinearLayout[2];
	private final Set<Integer> disabledDirections = new HashSet<>();
	private Activity activity;
	private MenuListener menuListener;
	private OnMovingLeftListener movingLeftListener;
	private OnDataChangeListener dataChangeListener;
	private float scaleValue = 0.5f, downX, downY;
	private boolean opened;

	public SlidingMenu(Context context, int nameColor, int designationColor, int headerColor, int panelColor, HashMap<String, String> userData) {
		super(context);
		setVisibility(GONE);
		setOnClickListener(v -> closeMenu());
		panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setBackgroundColor(panelColor);
		panel.setClickable(true);
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setBackgroundColor(headerColor);
		header.setPadding(dp(16), dp(24), dp(16), dp(16));
		header.addView(text(userData.get("name"), nameColor, 18));
		header.addView(text(userData.get("designation"), designationColor, 14));
		panel.addView(header);
		LinearLayout lists = new LinearLayout(context);
		lists.setOrientation(LinearLayout.VERTICAL);
		for (int i = 0; i < items.length; i++) {
			items[i] = new LinearLayout(context);
			items[i].setOrientation(LinearLayout.VERTICAL);
			lists.addView(items[i]);
		}
		ScrollView scroll = new ScrollView(context);
		scroll.addView(lists);
		panel.addView(scroll, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		TextView logout = text("Logout", nameColor, 16);
		logout.setPadding(dp(16), dp(16), dp(16), dp(16));
		logout.setOnClickListener(v -> {
			closeMenu();
			if (dataChangeListener != null) dataChangeListener.onDataChanged();
		});
		panel.addView(logout);
		addView(panel);
	}

	private TextView text(String value, int color, int size) {
		TextView view = new TextView(getContext());
		view.setText(value);
		view.setTextColor(color);
		view.setTextSize(size);
		return view;
	}

	private int dp(int n) {
		return (int) (n * getResources().getDisplayMetrics().density);
	}

	/** The menu's background image. */
	public void setBackground(int resId) {
		setBackgroundResource(resId);
	}

	/** Lays the menu over the activity's window, in place of any menu attached before. */
	public void attachTo(Activity activity) {
		this.activity = activity;
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		for (int i = decor.getChildCount() - 1; i >= 0; i--) {
			if (decor.getChildAt(i) instanceof SlidingMenu) decor.removeViewAt(i);
		}
		decor.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setMenuListener(MenuListener menuListener) {
		this.menuListener = menuListener;
	}

	public void setScaleValue(float scaleValue) {
		this.scaleValue = scaleValue;
	}

	public void addMenuItem(SlidingMenuItem item, int direction) {
		items[direction == 1 ? 1 : 0].addView(item);
	}

	public void setSwipeDirectionDisable(int direction) {
		disabledDirections.add(direction);
	}

	public void setOnMovingLeftListner(OnMovingLeftListener listener) {
		movingLeftListener = listener;
	}

	public void setOnDataChangeListener(OnDataChangeListener listener) {
		dataChangeListener = listener;
	}

	public boolean isOpened() {
		return opened;
	}

	public void openMenu(int direction) {
		int width = (int) (getResources().getDisplayMetrics().widthPixels * scaleValue);
		panel.setLayoutParams(new LayoutParams(width, LayoutParams.MATCH_PARENT, direction == 1 ? Gravity.RIGHT : Gravity.LEFT));
		items[0].setVisibility(direction == 1 ? GONE : VISIBLE);
		items[1].setVisibility(direction == 1 ? VISIBLE : GONE);
		setVisibility(VISIBLE);
		bringToFront();
		if (!opened) {
			opened = true;
			if (menuListener != null) menuListener.onMenuOpened();
		}
	}

	public void closeMenu() {
		if (!opened) return;
		opened = false;
		setVisibility(GONE);
		if (menuListener != null) menuListener.onMenuClosed();
	}

	public void hideMenu() {
		closeMenu();
	}

	/** Closes the menu and enables swiping in both directions again. */
	public void resetMenu() {
		disabledDirections.clear();
		closeMenu();
	}

	/** The activity hands every touch here: the open menu takes it, else the activity's window does. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (opened || activity == null) return super.dispatchTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
		boolean handled = activity.getWindow().superDispatchTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) swiped(ev.getX() - downX, ev.getY() - downY);
		return handled;
	}

	/** A swipe of a quarter of the screen from the far quarter opens that side's menu. */
	private void swiped(float dx, float dy) {
		float width = getResources().getDisplayMetrics().widthPixels;
		int direction = dx < 0 ? 1 : 0;
		if (Math.abs(dx) < width / 4 || Math.abs(dy) > Math.abs(dx) || disabledDirections.contains(direction)) return;
		if (direction == 1 ? downX < width * 3 / 4 : downX > width / 4) return;
		if (direction == 1 && movingLeftListener != null) movingLeftListener.onMovingLeft();
		openMenu(direction);
	}
}
