/*
 * Shows employees as rows with name, designation, avatar and an arrow, and filters them by name.
 * items is what the list shows and allItems is the full list handed to the constructor.
 * MemberFilter always searches allItems and swaps a new result list into items. getView inflates a
 * row only when no recycled view is given and keeps its child views in a holder tag. On every call
 * it re-applies the arrow icon, text colours, texts and avatar, taking colours from the
 * FrontEngine session.
 */
package com.app.inboxhr.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.Employee;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class SelectMemberAdapter extends BaseAdapter implements Filterable {
	Activity activity;
	private ArrayList<Employee> items, allItems;
	MemberViewHolder holder;
	Typeface boldFont, lightFont;
	boolean multiSelect;
	AppUtils utils;
	private MemberFilter filter = new MemberFilter();

	public SelectMemberAdapter(Activity activity, ArrayList<Employee> items, boolean multiSelect) {
		this.activity = activity;
		this.items = items;
		this.allItems = items;
		this.multiSelect = multiSelect;
		utils = new AppUtils();
	}

	private class MemberViewHolder {
		private TextView titleView;
		private TextView designationView;
		private RelativeLayout checkboxView;
		private ImageView imageView;
		private ImageView tickView;
		View rowView;
	}

	/**
	 * Compares every shown row with Employee.equals and keeps the last matching index; 0 is
	 * returned both for a first-row match and for no match. After a search the index refers to the
	 * filtered list.
	 */
	public int getPosition(Employee employee) {
		int position = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).equals(employee))
				position = i;
		}
		return position;
	}

	public Employee getMember(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new MemberFilter();
		}
		return filter;
	}

	@Override
	public Object getItem(int position) {
		return getMember(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the typefaces and the bar and row backgrounds are set at inflation; arrow and text
		// colours are reapplied on each bind below, so a recycled row always picks up the current
		// session colours.
		if (convertView == null) {
			holder = new MemberViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.select_member_list_item, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.select_member_list_title);
			holder.designationView = (TextView) convertView.findViewById(R.id.select_member_list_designation);
			holder.rowView = convertView.findViewById(R.id.select_member_list_bar);
			holder.checkboxView = (RelativeLayout) convertView.findViewById(R.id.select_member_list_checkbox);
			holder.tickView = (ImageView) convertView.findViewById(R.id.select_member_list_tick);
			holder.imageView = (ImageView) convertView.findViewById(R.id.select_member_list_image);
			boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
			lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
			holder.titleView.setTypeface(lightFont);
			holder.designationView.setTypeface(lightFont);
			holder.rowView.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			convertView.setTag(holder);
		} else {
			holder = (MemberViewHolder) convertView.getTag();
		}
		Employee currentItem = getMember(position);

		holder.tickView.setVisibility(View.VISIBLE);
		holder.tickView.setImageResource(R.mipmap.arrow_icon);

		// SRC_ATOP tints the arrow's opaque pixels with the session's secondary text colour.
		holder.tickView.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);

		holder.titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
		holder.designationView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

		holder.titleView.setText(currentItem.getFirstName() + " " + currentItem.getLastName());
		holder.designationView.setText(currentItem.getDesignation());

		String fileName = utils.getLastSplitPart(currentItem.getPictureUrl(), "/");

		// A non-empty file name is looked up first in the external media directory, then in the
		// app files directory; otherwise the placeholder is shown.
		if (!fileName.equals("") && !fileName.isEmpty()) {
			File externalFile = new File(FrontEngine.mediaDirectory, fileName);

			File internalFile = new File(activity.getFilesDir(), fileName);

			// Picasso's into replaces any earlier request on the same ImageView, so only the
			// placeholder branches need an explicit cancelRequest.
			if (externalFile.exists()) {
				Picasso.with(activity).load(externalFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.imageView);
			} else if (internalFile.exists()) {
				Picasso.with(activity).load(internalFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.imageView);
			} else {
				// Cancelling stops an earlier row's pending load from replacing this placeholder
				// after the bind.
				Picasso.with(activity).cancelRequest(holder.imageView);
				holder.imageView.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
				holder.imageView.setImageResource(R.mipmap.userplaceholder_transparent);
			}
		} else {
			Picasso.with(activity).cancelRequest(holder.imageView);
			holder.imageView.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			holder.imageView.setImageResource(R.mipmap.userplaceholder_transparent);
		}

		return convertView;
	}

	private class MemberFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Runs on Filter's worker thread and lowercases both sides, so "ANN" and "ann" find
			// the same rows. An empty constraint returns the full list, and a null one throws
			// here.
			final String filterString = constraint.toString().toLowerCase();
			FilterResults results = new FilterResults();
			// Contact Filtering happens here
			final ArrayList<Employee> list = allItems;

			int count = list.size();
			final ArrayList<Employee> nlist = new ArrayList<Employee>(count);

			String filterableString2;

			for (int i = 0; i < count; i++) {
				// The match is tested against "first last" with a single space, so a search can
				// span the end of the first name and the start of the last name.
				filterableString2 = list.get(i).getFirstName() + " " + list.get(i).getLastName();

				if (filterableString2.toLowerCase().contains(filterString)) {
					nlist.add(list.get(i));
				}
			}

			results.values = nlist;
			results.count = nlist.size();

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Runs on the UI thread; swapping items and calling notifyDataSetChanged makes
			// getCount, getMember and getPosition use the filtered list until the next search.
			items = (ArrayList<Employee>) results.values;
			notifyDataSetChanged();
		}

	}

}
