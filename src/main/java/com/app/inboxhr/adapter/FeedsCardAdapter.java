/*
 * Binds a list of Comment2 feed entries to card rows showing the author's name, designation with
 * department, the comment text, a relative posting time and an avatar. getView inflates and styles
 * a card only when no recycled view is supplied, and hides the sidebar and circle there. It caches
 * the card's child views in a holder kept as the view's tag, then rebinds the entry at the given
 * position on every call, hiding the heading each time. Avatars are found from the last part of
 * the picture URL in two local directories and loaded with Picasso, with a placeholder when
 * neither has the file.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.Comment2;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class FeedsCardAdapter extends BaseAdapter {

	Activity activity;
	/**
	 * view, holder and feed are instance fields overwritten on each getView call, so they hold the
	 * last row bound, not one value per row.
	 */
	View view;
	ArrayList<Comment2> feeds;
	FeedsCardViewHolder holder;
	Typeface boldTypeface, lightTypeface;

	Comment2 feed;
	String postedTime = "";
	SharedPreferences prefs;
	AppUtils utils;

	public FeedsCardAdapter(Activity activity, ArrayList<Comment2> feeds) {
		super();
		this.activity = activity;
		this.feeds = feeds;
		this.utils = new AppUtils();
		this.prefs = this.activity.getSharedPreferences("OAUTH_PREF", activity.MODE_PRIVATE);
	}

	public Comment2 getFeed(int index) {
		// The index is used directly on the list; outside 0..size-1 it throws
		// IndexOutOfBoundsException.
		return feeds.get(index);
	}

	@Override
	public int getCount() {
		return feeds.size();
	}

	@Override
	public Object getItem(int index) {
		return getFeed(index);
	}

	@Override
	public long getItemId(int index) {
		// The position doubles as the row id, so ids change when entries move.
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup convertview) {
		view = convertView;
		// The typefaces, primary colour and inflater are fetched on every call, recycled or not,
		// though only the inflation branch below uses them.
		boldTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
		lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
		int color = FrontEngine.getInstance().getSession().getPrimaryColor();
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		feed = getFeed(index);
		// New cards get fonts, session colours and the holder tag once; recycled cards keep them
		// and skip straight to binding.
		if (view == null) {
			holder = new FeedsCardViewHolder();
			view = inflater.inflate(R.layout.feeds_card_1, null);
			holder.name = (TextView) view.findViewById(R.id.feeds_card_1_name);
			holder.designation = (TextView) view.findViewById(R.id.feeds_card_1_designation);
			holder.time = (TextView) view.findViewById(R.id.feeds_card_1_time);
			holder.heading = (TextView) view.findViewById(R.id.feeds_card_1_heading);
			holder.description = (TextView) view.findViewById(R.id.feeds_card_1_desc);
			holder.avatar = (ImageView) view.findViewById(R.id.feeds_card_1_dp);
			holder.sidebar = view.findViewById(R.id.feeds_card_1_sidebar);
			holder.footerBar = view.findViewById(R.id.feeds_card_1_footer_bar);
			holder.circle = (ImageView) view.findViewById(R.id.feeds_card_1_circle);
			holder.heading.setTypeface(boldTypeface);

			holder.heading.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			holder.name.setTypeface(boldTypeface);
			holder.designation.setTypeface(lightTypeface);
			holder.time.setTypeface(lightTypeface);
			holder.description.setTypeface(lightTypeface);

			// SRC_ATOP paints the session primary colour over the circle's visible pixels while
			// keeping its transparency.
			holder.circle.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

			holder.designation.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			holder.sidebar.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			holder.name.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			holder.footerBar.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			holder.time.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			holder.description.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			view.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			// Sidebar and circle are coloured and then hidden; nothing in this adapter shows them
			// again.
			holder.sidebar.setVisibility(View.GONE);
			holder.circle.setVisibility(View.GONE);

			view.setTag(holder);
		} else {
			holder = (FeedsCardViewHolder) view.getTag();
		}

		// The heading is hidden on every bind and never given text, so it stays hidden on recycled
		// cards too.
		holder.heading.setVisibility(View.GONE);
		holder.description.setText(feed.getText());
		holder.name.setText(feed.getBy().getFirstName() + " " + feed.getBy().getLastName());
		// Designation and department share one view, joined as "designation, department".
		holder.designation.setText(feed.getBy().getDesignation() + ", " + feed.getBy().getDepartmentName());
		postedTime = utils.getTimeAgo(feed.getCreatedAt(), "yyyy-MM-dd HH:mm:ss");
		holder.time.setText("Posted " + postedTime);

		String avatarUrl = feed.getBy().getPictureUrl();
		// Only the part after the last '/' of the picture URL is kept, used as a file name in
		// FrontEngine.mediaDirectory first and the app's internal files directory second.
		avatarUrl = utils.getLastSplitPart(avatarUrl, "/");

		// Reset first, because the fallback branches paint this background and the card may be
		// recycled.
		holder.avatar.setBackgroundColor(Color.TRANSPARENT);
		if (!avatarUrl.equals("")) {
			File mediaFile = new File(FrontEngine.mediaDirectory, avatarUrl);
			File internalFile = new File(activity.getFilesDir(), avatarUrl);

			if (mediaFile.exists()) {
				Picasso.with(activity).load(mediaFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.avatar);
			} else if (internalFile.exists()) {
				Picasso.with(activity).load(internalFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.avatar);
			} else {
				// Cancelling the pending Picasso load keeps an earlier request for this recycled
				// view from overwriting the placeholder when it finishes.
				Picasso.with(activity).cancelRequest(holder.avatar);
				holder.avatar.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
				holder.avatar.setImageResource(R.mipmap.userplaceholder_transparent);
			}
		} else {
			Picasso.with(activity).cancelRequest(holder.avatar);
			holder.avatar.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			holder.avatar.setImageResource(R.mipmap.userplaceholder_transparent);
		}

		return view;
	}

	/**
	 * Child views of one card; sidebar, circle and footerBar are only styled at inflation and
	 * never rebound.
	 */
	private class FeedsCardViewHolder {
		private TextView time;
		private TextView name;
		private TextView designation;
		private TextView heading;
		private TextView description;
		private ImageView avatar;
		private ImageView circle;
		private View sidebar;
		private View footerBar;

	}

}
