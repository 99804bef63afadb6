/*
 * Lists ProjectRef names as single-line picker rows and highlights the row at position `selected`.
 * Recycled rows are reused through a ViewHolder kept in the row's tag. updateItems replaces the
 * list and the selection together and asks the list to redraw.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.ProjectRef;

import java.util.ArrayList;

public class ProfilePickerAdapter extends BaseAdapter {

	Activity activity;
	AppUtils helper;
	
	ArrayList<ProjectRef> items;
	/**
	 * Index of the highlighted row; a value outside the list highlights nothing.
	 */
	int selected = 0;

	Typeface typeface;

	ViewHolder holder;
	
	public ProfilePickerAdapter(Activity activity, ArrayList<ProjectRef> items, int selected) {
		this.activity = activity;
		this.items = items;
		this.selected = selected;

		helper = new AppUtils();
	}
	
	public ProjectRef getProfileItem(int position) {
		return items.get(position);
	}

	/**
	 * The list and the selection change in one step, so the highlight never points into the old
	 * list; notifyDataSetChanged triggers fresh getView calls.
	 */
	public void updateItems(ArrayList<ProjectRef> items, int selected) {
		this.items = items;
		this.selected = selected;
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}
	
	public Object getItem(int position) {
		return getProfileItem(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {

		private TextView label;
	}
	
	public View getView(int position, View rowView, ViewGroup parent) {
		// Typeface and text colour are applied only when a row is inflated; recycled rows already
		// carry them and return their holder from the tag.
		if (rowView == null) {
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			holder = new ViewHolder();
			rowView = inflater.inflate(R.layout.picker_listview_item, null);
			holder.label = (TextView) rowView.findViewById(R.id.picker_profile_item);

			// Setting typeface
			typeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
			holder.label.setTypeface(typeface);
			holder.label.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

			rowView.setTag(holder);
		} 
		else {
			holder = (ViewHolder) rowView.getTag();
		}
		// Both branches set the background on every bind, clearing a highlight left on a recycled
		// row.
		if(selected == position) {
			holder.label.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		}
		else {
			holder.label.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		}
		
		final ProjectRef item = items.get(position);
		// Setting the label
		holder.label.setText(item.getName());
		// The row id stores the position for click handling elsewhere.
		rowView.setId(position);
		
		return rowView;
	}
}
