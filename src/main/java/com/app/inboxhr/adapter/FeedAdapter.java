/*
 * Binds feed posts to list rows and picks one of two card layouts by post type. Photo posts get a
 * card with a swipeable photo pager, and every other post gets a card with a heading. getView asks
 * getItemViewType for the row's type and inflates and styles a new card only when the list hands
 * it no recycled view. It keeps the card's child views in a holder stored as the view's tag, then
 * fills name, designation, relative time, description and avatar on every call. Colours come from
 * the FrontEngine session, and Picasso loads avatars from files already on the device.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.Post;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class FeedAdapter extends BaseAdapter {
	Activity activity;
	ArrayList<Post> feedItems;
	/**
	 * getView overwrites holder, currentItem, itemView and postedTime on each call, so they only
	 * describe the row being bound in the current call; per-row state lives in each view's tag.
	 */
	FeedViewHolder holder;
	Post currentItem;
	Typeface boldFont, lightFont;
	View itemView;
	AppUtils utils;
	String postedTime = "";
	SharedPreferences prefs;

	public FeedAdapter(Activity activity, ArrayList<Post> items) {
		this.activity = activity;
		this.feedItems = items;
		utils = new AppUtils();
		prefs = this.activity.getSharedPreferences("OAUTH_PREF", Context.MODE_PRIVATE);
	}

	/**
	 * Stores child views found once at inflation, so rebinding a recycled card skips findViewById.
	 * headingView is filled only when a feeds_card_1 layout is inflated, and viewPager only when
	 * feeds_card_3 is inflated.
	 */
	private class FeedViewHolder {
		private TextView nameView, designationView;
		private TextView timeView;
		private TextView headingView;
		private TextView descView;
		private ImageView dpView;
		private ImageView circleView;
		private View sidebarView;
		private View footerBarView;
		ViewPager viewPager;
	}

	/**
	 * Returns the post at that index of the list given to the constructor; an index outside
	 * 0..size-1 throws from ArrayList.get.
	 */
	public Post getFeedItem(int location) {
		return feedItems.get(location);
	}

	@Override
	public int getCount() {
		return feedItems.size();
	}

	@Override
	public Object getItem(int location) {
		return getFeedItem(location);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids do not follow a post when the list changes.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// "Memo" and any unrecognised type give 0 and "Photo" gives 2; the test is case sensitive,
		// a null type throws, and 1 is never produced here.
		Post feedItem = getFeedItem(position);
		int type = 0;

		if (!feedItem.getPostType().equals("Memo")) {
			if (feedItem.getPostType().equals("Photo")) {
				type = 2;
			}
		}

		return type;
	}

	@Override
	public int getViewTypeCount() {
		// Three pools keep recycled type 0 cards apart from type 2 cards; the count must stay
		// above the largest type returned, which is 2.
		return 3;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		itemView = convertView;

		// Both typefaces are loaded from assets on every bind, although they are applied only when
		// a new card is inflated below.
		boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
		lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
		FrontEngine engine = FrontEngine.getInstance();
		int color = engine.getSession().getPrimaryColor();
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		int type = getItemViewType(position);

		currentItem = getFeedItem(position);

		// Whatever is set inside this block stays with the card across recycling, while text and
		// images below are reset on every bind. A recycled view comes from the pool for the same
		// type, so its tag holds a matching holder.
		if (itemView == null) {
			holder = new FeedViewHolder();
			switch (type) {
			case 0:
				itemView = inflater.inflate(R.layout.feeds_card_1, null);
				holder.nameView = (TextView) itemView.findViewById(R.id.feeds_card_1_name);
				holder.designationView = (TextView) itemView.findViewById(R.id.feeds_card_1_designation);
				holder.timeView = (TextView) itemView.findViewById(R.id.feeds_card_1_time);
				holder.headingView = (TextView) itemView.findViewById(R.id.feeds_card_1_heading);
				holder.descView = (TextView) itemView.findViewById(R.id.feeds_card_1_desc);
				holder.dpView = (ImageView) itemView.findViewById(R.id.feeds_card_1_dp);
				holder.sidebarView = itemView.findViewById(R.id.feeds_card_1_sidebar);
				holder.footerBarView = itemView.findViewById(R.id.feeds_card_1_footer_bar);
				holder.circleView = (ImageView) itemView.findViewById(R.id.feeds_card_1_circle);
				holder.headingView.setTypeface(boldFont);
				// The heading colour differs by branch: primary colour here, secondary colour in
				// the default branch.
				holder.headingView.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
				break;
			case 2:
				itemView = inflater.inflate(R.layout.feeds_card_3, null);

				holder.nameView = (TextView) itemView.findViewById(R.id.feeds_card_3_name);
				holder.designationView = (TextView) itemView.findViewById(R.id.feeds_card_3_designation);
				holder.timeView = (TextView) itemView.findViewById(R.id.feeds_card_3_time);
				holder.viewPager = (ViewPager) itemView.findViewById(R.id.feeds_card_3_viewpager);
				holder.descView = (TextView) itemView.findViewById(R.id.feeds_card_3_desc);
				holder.dpView = (ImageView) itemView.findViewById(R.id.feeds_card_3_dp);
				holder.circleView = (ImageView) itemView.findViewById(R.id.feeds_card_3_circle);
				holder.sidebarView = itemView.findViewById(R.id.feeds_card_3_sidebar);
				holder.footerBarView = itemView.findViewById(R.id.feeds_card_3_footer_bar);
				break;
			default:
				itemView = inflater.inflate(R.layout.feeds_card_1, null);
				holder.nameView = (TextView) itemView.findViewById(R.id.feeds_card_1_name);
				holder.designationView = (TextView) itemView.findViewById(R.id.feeds_card_1_designation);
				holder.timeView = (TextView) itemView.findViewById(R.id.feeds_card_1_time);
				holder.headingView = (TextView) itemView.findViewById(R.id.feeds_card_1_heading);
				holder.descView = (TextView) itemView.findViewById(R.id.feeds_card_1_desc);
				holder.dpView = (ImageView) itemView.findViewById(R.id.feeds_card_1_dp);
				holder.sidebarView = itemView.findViewById(R.id.feeds_card_1_sidebar);
				holder.footerBarView = itemView.findViewById(R.id.feeds_card_1_footer_bar);
				holder.circleView = (ImageView) itemView.findViewById(R.id.feeds_card_1_circle);
				holder.headingView.setTypeface(boldFont);
				holder.headingView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
				break;
			}

			holder.nameView.setTypeface(boldFont);
			holder.designationView.setTypeface(lightFont);
			holder.timeView.setTypeface(lightFont);

			holder.descView.setTypeface(lightFont);
			// SRC_ATOP tints the circle drawable's opaque pixels with the session primary colour
			// and leaves transparent areas alone.
			holder.circleView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

			holder.designationView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			holder.sidebarView.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			holder.nameView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			holder.footerBarView.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			holder.timeView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			holder.descView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

			itemView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

			itemView.setTag(holder);
		} else {
			holder = (FeedViewHolder) itemView.getTag();
		}

		// Only heading cards have a heading view; on a type 2 card holder.headingView is null and
		// must not be touched.
		if (type == 0) {
			holder.headingView.setText(currentItem.getTitle());
		}

		if (type == 2) {
			final int photoSize = currentItem.getPhotoUrls().size();
			// A new pager adapter is attached on every bind, so a recycled photo card shows this
			// post's photos and not those of the previous row.
			holder.viewPager.setAdapter(new ExtendedCarouselPagerAdapter(activity, currentItem.getPhotoSdUrls(), currentItem.getPhotoUrls(), false, currentItem));
			// The page margin depends on FrontEngine.pendingCount thresholds, and negative margins
			// let neighbouring pages overlap. For example, 4 photos with pendingCount 900 give a
			// margin of -110 and keep three offscreen pages. photoSize / 2 is integer division, so
			// 4 gives page 2 before Math.ceil sees the value.
			if (photoSize > 2) {
				if (FrontEngine.pendingCount > 1080) {
					holder.viewPager.setPageMargin(-146);
				} else if (FrontEngine.pendingCount == 1080) {
					holder.viewPager.setPageMargin(-100);
				} else if (FrontEngine.pendingCount > 800) {
					holder.viewPager.setPageMargin(-110);
				} else {
					holder.viewPager.setPageMargin(-50);
				}
				holder.viewPager.setOffscreenPageLimit(3);
				int x = (int) Math.ceil(photoSize / 2);
				holder.viewPager.setCurrentItem(x);
			} else if (photoSize == 2) {
				if (FrontEngine.pendingCount > 1080) {
					holder.viewPager.setPageMargin(-146);
				} else if (FrontEngine.pendingCount == 1080) {
					holder.viewPager.setPageMargin(-100);
				} else if (FrontEngine.pendingCount > 800) {
					holder.viewPager.setPageMargin(-80);
				} else {
					holder.viewPager.setPageMargin(-50);
				}
				holder.viewPager.setOffscreenPageLimit(2);
				holder.viewPager.setCurrentItem(1);
			} else {
				// With zero or one photo there is no margin and page 1 is requested; ViewPager
				// clamps a requested page to the range its adapter offers.
				holder.viewPager.setPageMargin(0);
				holder.viewPager.setOffscreenPageLimit(1);
				holder.viewPager.setCurrentItem(1);
			}
		}

		holder.descView.setText(currentItem.getDescription());
		// The name line is the poster's first and last name; the designation line shows the
		// designation.
		holder.nameView.setText(currentItem.getBy().getFirstName() + " " + currentItem.getBy().getLastName());

		holder.designationView.setText(currentItem.getBy().getDesignation());

		// Send post creation time and dateformat as params.
		postedTime = utils.getTimeAgo(currentItem.getCreatedAt(), "yyyy-MM-dd HH:mm:ss");
		holder.timeView.setText("Posted " + postedTime);

		// The avatar file name is the last "/" segment of the poster's picture URL. The external media
		// directory is checked first, then the app's files directory.
		String filename = utils.getLastSplitPart(currentItem.getBy().getPictureUrl(), "/");

		// Cancelling any Picasso load still aimed at this reused avatar view stops a slow load for
		// an earlier row from landing here. The background reset undoes the placeholder colour
		// that a previous bind may have set.
		Picasso.with(activity).cancelRequest(holder.dpView);
		holder.dpView.setBackgroundColor(Color.TRANSPARENT);
		// An empty file name skips both file lookups and shows the placeholder on the session's
		// alternate background colour.
		if (!filename.equals("")) {
			File externalFile = new File(FrontEngine.mediaDirectory, filename);
			File internalFile = new File(activity.getFilesDir(), filename);

			if (externalFile.exists()) {
				Picasso.with(activity).load(externalFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.dpView);
			} else if (internalFile.exists()) {
				Picasso.with(activity).load(internalFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.dpView);
			} else {
				holder.dpView.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
				holder.dpView.setImageResource(R.mipmap.userplaceholder_transparent);
			}
		} else {
			holder.dpView.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			holder.dpView.setImageResource(R.mipmap.userplaceholder_transparent);
		}

		return itemView;
	}
}
