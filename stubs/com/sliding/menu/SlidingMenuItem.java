/*
 * Stand-in for com.sliding.menu, an in-house side-menu library that no registry serves: one menu
 * row with an icon, a label and a notification-count badge. The colours are the label's (also the
 * badge text), the badge's and the row's pressed background.
 */
package com.sliding.menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingMenuItem extends LinearLayout {
	private final TextView badge;

	public SlidingMenuItem(Context context, int icon, String label, int textColor, int badgeColor, int pressedColor, boolean showCount) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setPadding(dp(16), dp(12), dp(16), dp(12));
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
		setBackground(background);
		ImageView iconView = new ImageView(context);
		iconView.setImageResource(icon);
		addView(iconView, new LayoutParams(dp(24), dp(24)));
		TextView labelView = new TextView(context);
		labelView.setText(label);
		labelView.setTextColor(textColor);
		labelView.setTextSize(16);
		labelView.setPadding(dp(12), 0, dp(12), 0);
		addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		badge = new TextView(context);
		badge.setTextColor(textColor);
		badge.setTypeface(Typeface.DEFAULT_BOLD);
		badge.setGravity(Gravity.CENTER);
		badge.setMinWidth(dp(22));
		badge.setPadding(dp(4), dp(2), dp(4), dp(2));
		GradientDrawable shape = new GradientDrawable();
		shape.setCornerRadius(dp(11));
		shape.setColor(badgeColor);
		badge.setBackground(shape);
		badge.setVisibility(showCount ? VISIBLE : GONE);
		addView(badge);
	}

	private int dp(int n) {
		return (int) (n * getResources().getDisplayMetrics().density);
	}

	/** Shows the count on the badge; "0" or "" hides it. */
	public void setNotificationCount(String count) {
		badge.setText(count);
		badge.setVisibility(count == null || count.isEmpty() || count.equals("0") ? GONE : VISIBLE);
	}
}
