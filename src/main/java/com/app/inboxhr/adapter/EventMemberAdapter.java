/*
 * Supplies an ExpandableListView with event members grouped by their response: each
 * ItemListResponse in groups is one group, its message picks the heading through getStatusLabel,
 * and its items become Profile rows. getGroupView builds and styles the headers, loads the two
 * fonts and expands each group as it is drawn. getChildView binds a member's name, designation and
 * a locally stored photo or a placeholder. Both kinds of view are recycled through holders kept in
 * their tags, and all colors come from the current FrontEngine session.
 */
package com.app.inboxhr.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.EventMemberListActivity;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.ItemListResponse;
import com.app.inboxhr.model.Profile;

import java.io.File;
import java.util.ArrayList;

public class EventMemberAdapter extends BaseExpandableListAdapter {

	FragmentActivity activity;

	AppUtils pathHelper;

	Typeface lightFont, boldFont;

	ArrayList<ItemListResponse> groups;

	/**
	 * Shared holder fields: each getChildView or getGroupView call overwrites them with the holder
	 * of the view being bound, so they only ever refer to the last bound row or header.
	 */
	ChildViewHolder childViewHolder;

	GroupViewHolder groupViewHolder;

	/**
	 * Theme circle created on the first child bind and kept for the adapter's lifetime.
	 */
	Bitmap placeholderBitmap = null;

	public EventMemberAdapter(EventMemberListActivity activity, ArrayList<ItemListResponse> groups) {

		this.activity = activity;

		this.pathHelper = new AppUtils();

		this.groups = groups;

	}

	public Profile getChildAt(int gpos, int cpos) {
		// Items must be Profile instances, or this throws ClassCastException.
		return groups.get(gpos).getItems().get(cpos);
	}

	/**
	 * Maps the group's message to a heading: "going" gives "GOING", "interested" gives
	 * "INTERESTED", and any other message gives an empty string, which getGroupView shows as a
	 * blank heading.
	 */
	public String getStatusLabel(int gpos) {

		String status = "";

		if (groups.get(gpos).getMessage().equals("going")) {
			status = "GOING";
		} else if (groups.get(gpos).getMessage().equals("interested")) {
			status = "INTERESTED";
		}

		return status;

	}

	@Override
	public Object getChild(int gpos, int cpos) {
		return getChildAt(gpos, cpos);
	}

	@Override
	public long getChildId(int gpos, int cpos) {
		// Child ids are only the row index inside its group, so rows at the same index in
		// different groups share an id.
		return cpos;
	}

	@Override
	public View getChildView(final int gpos, final int cpos, boolean arg2, View view, ViewGroup arg4) {

		// A fresh holder is filled only when a new row is inflated; for a recycled row it is
		// replaced by the holder stored in that view's tag.
		childViewHolder = new ChildViewHolder();

		String status = getStatusLabel(gpos);

		final Profile profile = getChildAt(gpos, cpos);

		if (view == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Fonts and session colors are applied once here, at inflation; when a row is recycled
			// only its text and image are rebound.
			view = vi.inflate(R.layout.select_member_list_item, null);
			childViewHolder.titleView = (TextView) view.findViewById(R.id.select_member_list_title);
			childViewHolder.designationView = (TextView) view.findViewById(R.id.select_member_list_designation);
			childViewHolder.imageView = (ImageView) view.findViewById(R.id.select_member_list_image);
            childViewHolder.checkboxView = (RelativeLayout) view.findViewById(R.id.select_member_list_checkbox);
            childViewHolder.tickView = (ImageView) view.findViewById(R.id.select_member_list_tick);
			childViewHolder.rowDivider = view.findViewById(R.id.select_member_list_bar);

			// lightFont is loaded in getGroupView
			childViewHolder.titleView.setTypeface(lightFont);
            childViewHolder.designationView.setTypeface(lightFont);

            childViewHolder.titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            childViewHolder.designationView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            childViewHolder.rowDivider.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			view.setTag(childViewHolder);

		} else {

			childViewHolder = (ChildViewHolder) view.getTag();

		}

        if (placeholderBitmap == null) {
            placeholderBitmap = pathHelper.createThemeCircle();
        }

		childViewHolder.titleView.setText(profile.getFirstName() + " " + profile.getLastName());

        childViewHolder.designationView.setText(profile.getDesignation());

		// The part of the picture URL returned by getLastSplitPart for "/" is used as the local
		// file name; an empty result goes straight to the placeholder.
		String fileName = pathHelper.getLastSplitPart(profile.getPictureUrl(), "/");

		if (!(fileName.equals("")) && !(fileName.isEmpty())) {

			File file = new File(FrontEngine.mediaDirectory, fileName);
			File file1 = new File(activity.getFilesDir(), fileName);

			// The media directory is tried before the app's private files directory; if neither
			// holds the file, the row shows the placeholder on the session's secondary color.
			if (file.exists()) {

				Bitmap profileBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
				childViewHolder.imageView.setImageBitmap(profileBitmap);

			} else {

				if (file1.exists()) {

					Bitmap profileBitmap = BitmapFactory.decodeFile(file1.getAbsolutePath());
					childViewHolder.imageView.setImageBitmap(profileBitmap);

				} else {

                    childViewHolder.imageView.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
					childViewHolder.imageView.setImageResource(R.mipmap.userplaceholder_transparent);
				}

			}

		} else {

            childViewHolder.imageView.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			childViewHolder.imageView.setImageResource(R.mipmap.userplaceholder_transparent);

			Bitmap placeholderBitmapLarge = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.userplaceholder_transparent_large);


		}

        // The row background is set on every bind, whether the view was just inflated or recycled.
        view.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

		return view;

	}

	@Override
	public int getChildrenCount(int arg0) {
		// A group whose items list is empty shows a header with no rows beneath it.
		return groups.get(arg0).getItems().size();
	}

	@Override
	public Object getGroup(int pos) {
		// The group object is its heading string, not the ItemListResponse itself.
		return getStatusLabel(pos);
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public long getGroupId(int pos) {
		return pos;
	}

	@Override
	public View getGroupView(final int pos, boolean arg1, View view, ViewGroup arg3) {

		LayoutInflater vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A header is inflated and styled only when no view is offered for reuse; the fonts are
		// reloaded from assets each time, and lightFont is then reused by child rows.
		if (view == null) {

			groupViewHolder = new GroupViewHolder();

			view = vi.inflate(R.layout.event_member_header, null);

			boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
			lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");

            int color = FrontEngine.getInstance().getSession().getPrimaryColor();

			groupViewHolder.headingView = (TextView) view.findViewById(R.id.event_member_header_heading);
			groupViewHolder.bar1View = view.findViewById(R.id.event_member_header_bar1);
			groupViewHolder.bar2View = view.findViewById(R.id.event_member_header_bar2);

			groupViewHolder.headingView.setTypeface(boldFont);
            groupViewHolder.headingView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

            groupViewHolder.bar1View.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            groupViewHolder.bar2View.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());

            view.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

			view.setTag(groupViewHolder);

		} else {

			groupViewHolder = (GroupViewHolder) view.getTag();

		}

		// Heading text is set on every bind, so a recycled header shows the label of the group now
		// at this position.
		String status = getStatusLabel(pos);

		groupViewHolder.headingView.setText(status);

		// Groups are always shown expanded
		((ExpandableListView) arg3).expandGroup(pos);

		return view;

	}

	@Override
	public boolean hasStableIds() {
		// Positions double as ids, so an id changes whenever groups or items move.
		return false;
	}

	@Override
	public boolean isChildSelectable(int arg0, int arg1) {
		return true;
	}

	/**
	 * Caches one member row's views so a recycled row skips findViewById.
	 */
	private class ChildViewHolder {

		TextView titleView, designationView;
        ImageView imageView, tickView;
		RelativeLayout checkboxView;
        View rowDivider;

	}

	/**
	 * Caches a header's heading text and its two divider bars.
	 */
	private class GroupViewHolder {

		private TextView headingView;
		private View bar1View, bar2View;

	}

}
