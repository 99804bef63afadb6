/*
 * Lists HelpdeskRequest titles as single-line picker rows and highlights the row whose position
 * equals `selected`. getView reuses recycled rows through a ViewHolder stored in the row's tag.
 * updateItems swaps the data and the highlighted position together, then asks the list to redraw.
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
import com.app.inboxhr.model.HelpdeskRequest;

import java.util.ArrayList;

public class BankPickerAdapter extends BaseAdapter {

	Activity activity;
	AppUtils helper;
	
	ArrayList<HelpdeskRequest> items;
	/**
	 * Position of the highlighted row; a value outside 0..count-1 means no row is highlighted.
	 */
	int selected = 0;

	Typeface typeface;

	ViewHolder holder;
	
	public BankPickerAdapter(Activity activity, ArrayList<HelpdeskRequest> items, int selected) {
		this.activity = activity;
		this.items = items;
		this.selected = selected;

		helper = new AppUtils();
	}
	
	public HelpdeskRequest getBankItem(int position) {
		return items.get(position);
	}

	/**
	 * Replaces the list and the selection at once, so the highlight always refers to the new list;
	 * notifyDataSetChanged makes the list call getView again.
	 */
	public void updateItems(ArrayList<HelpdeskRequest> items, int selected) {
		this.items = items;
		this.selected = selected;
		
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}
	
	public Object getItem(int position) {
		return getBankItem(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private class ViewHolder {

		private TextView label;
	}
	
	public View getView(int position, View rowView, ViewGroup parent) {
		// Only freshly inflated rows get the typeface and text colour; recycled rows keep them and
		// get their holder back from the tag.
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
		// The background is set on every call, not only on inflation, because a recycled row may
		// still carry the highlight of the row it showed before.
		if(selected == position) {
			holder.label.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		}
		else {
			holder.label.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		}
		
		final HelpdeskRequest item = items.get(position);
		// Setting the label
		holder.label.setText(item.getTitle());
		// The row id is set to its position, so a click handler can read the position back from
		// the view.
		rowView.setId(position);
		
		return rowView;
	}
}
