/*
 * Lists employees as rows with a full name, an avatar and an arrow icon, and narrows them by a
 * name search. items is the list the adapter shows and allItems is the full list; both start as
 * the same list from the constructor. ListFilter always searches allItems and replaces items with
 * a new filtered list, so each search starts from every employee. getView inflates and styles a
 * row once, keeps its views in a holder tag, and rebinds name and avatar on each call.
 */
package com.app.inboxhr.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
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

public class MemberListAdapter extends BaseAdapter implements Filterable {
	Activity activity;
	private ArrayList<Employee> items, allItems;
	ListViewHolder holder;
	Typeface boldFont, lightFont;
	boolean multiSelect;
	AppUtils utils;
	private ListFilter filter = new ListFilter();

	public MemberListAdapter(Activity activity, ArrayList<Employee> items, boolean multiSelect) {
		this.activity = activity;
		this.items = items;
		this.allItems = items;
		this.multiSelect = multiSelect;
		utils = new AppUtils();
	}

	private class ListViewHolder {
		private TextView titleView;
		private RelativeLayout checkboxView;
		private ImageView imageView;
		private ImageView tickView;
	}

	/**
	 * Scans the whole currently shown list with Employee.equals and returns the index of the last
	 * match. With no match it returns 0, the same value as a match at the first row.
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
			filter = new ListFilter();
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

	@SuppressWarnings("deprecation")
	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Typefaces, the transparent checkbox background and the arrow tint are set only when a
		// row is inflated; recycled rows keep them.
		if (convertView == null) {
			holder = new ListViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.select_member_list_item, null);
			holder.titleView = (TextView) convertView.findViewById(R.id.select_member_list_title);
			holder.checkboxView = (RelativeLayout) convertView.findViewById(R.id.select_member_list_checkbox);
			holder.tickView = (ImageView) convertView.findViewById(R.id.select_member_list_tick);
			holder.imageView = (ImageView) convertView.findViewById(R.id.select_member_list_image);
			boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
			lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
			holder.titleView.setTypeface(lightFont);
			holder.checkboxView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
			holder.tickView.setImageResource(R.mipmap.arrow_icon);
			holder.tickView.setVisibility(View.VISIBLE);
			// SRC_IN keeps only the arrow's shape and fills it with the session's alternate
			// background colour.
			holder.tickView.setColorFilter(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(), PorterDuff.Mode.SRC_IN);
			convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			convertView.setTag(holder);
		} else {
			holder = (ListViewHolder) convertView.getTag();
		}
		Employee currentItem = getMember(position);

		holder.titleView.setText(currentItem.getFirstName() + " " + currentItem.getLastName());

		String fileName = utils.getLastSplitPart(currentItem.getPictureUrl(), "/");

		// The external media directory wins over the app files directory when both hold the file;
		// if neither holds it, the placeholder is shown.
		File externalFile = new File(FrontEngine.mediaDirectory, fileName);
		File internalFile = new File(activity.getFilesDir(), fileName);

		// Cancelling pending loads and clearing the background keeps a recycled row from showing
		// the previous employee's picture or placeholder colour.
		Picasso.with(activity).cancelRequest(holder.imageView);
		holder.imageView.setBackgroundColor(Color.TRANSPARENT);
		if (externalFile.exists()) {
			Picasso.with(activity).load(externalFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.imageView);
		} else if (internalFile.exists()) {
			Picasso.with(activity).load(internalFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.imageView);
		} else {
			// This placeholder uses the session placeholder colour.
			holder.imageView.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			holder.imageView.setImageResource(R.mipmap.userplaceholder_transparent);
		}

		return convertView;
	}

	private class ListFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Runs on Filter's worker thread. Matching is a lowercased substring test on "first
			// last", so an empty constraint keeps everyone, and "n s" matches a first name ending
			// in n followed by a last name starting with s. A null constraint throws here.
			final String filterString = constraint.toString().toLowerCase();
			FilterResults results = new FilterResults();
			// Contact Filtering happens here
			final ArrayList<Employee> list = allItems;

			int count = list.size();
			final ArrayList<Employee> nlist = new ArrayList<Employee>(count);

			String filterableString2;

			for (int i = 0; i < count; i++) {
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
			// Runs on the UI thread: items now points at the new filtered list, allItems is left
			// as it was, and notifyDataSetChanged redraws the list with the new count.
			items = (ArrayList<Employee>) results.values;
			notifyDataSetChanged();
		}

	}

}
