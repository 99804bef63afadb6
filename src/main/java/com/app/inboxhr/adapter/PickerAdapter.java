/*
 * Backs a single-choice list of FormOption texts, highlighting the row at selectedIndex with the
 * session's secondary color. The caller can swap in new options and a new selection through
 * update, which redraws the list. Rows are recycled through a holder kept in the view tag.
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
import com.app.inboxhr.model.FormField.FormOption;

import java.util.ArrayList;

public class PickerAdapter extends BaseAdapter {

	Activity activity;
	ArrayList<FormOption> items;
	PickerViewHolder viewHolder;
	AppUtils pathHelper;
	/**
	 * Position of the highlighted option; -1, or any value outside the list, highlights no row.
	 */
	int selectedIndex = -1;

	Typeface font;

	public PickerAdapter(Activity activity, ArrayList<FormOption> items, int selectedIndex) {
		this.activity = activity;
		this.items = items;
		this.selectedIndex = selectedIndex;

		pathHelper = new AppUtils();
	}

	public FormOption getItemAt(int pos) {
		return this.items.get(pos);
	}

	/**
	 * Replaces the options and the selection together, then asks the list to redraw.
	 */
	public void update(ArrayList<FormOption> items, int selectedIndex) {
		this.items = items;
		this.selectedIndex = selectedIndex;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int pos) {
		return getItemAt(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public View getView(final int pos, View view, ViewGroup parent) {

		if (view == null) {

			LayoutInflater vi;
			vi = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			viewHolder = new PickerViewHolder();
			view = vi.inflate(R.layout.picker_listview_item, null);

			viewHolder.labelView = (TextView) view.findViewById(R.id.picker_profile_item);

			// The font is loaded once per inflated row, not on every bind.
			font = Typeface.createFromAsset(this.activity.getAssets(), "Univers-Light.otf");

			viewHolder.labelView.setTypeface(font);

            viewHolder.labelView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

			view.setTag(viewHolder);

		} else {

			viewHolder = (PickerViewHolder) view.getTag();

		}

		// Both branches set the background, so a recycled row drops the highlight of the option it
		// showed before.
		if (selectedIndex == pos) {

            viewHolder.labelView.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());

		} else {

            viewHolder.labelView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

		}

		final FormOption item = this.items.get(pos);

		viewHolder.labelView.setText(item.getText());

		// The row's view id is set to its position.
		view.setId(pos);

		return view;
	}

	private class PickerViewHolder {

		private TextView labelView;

	}

}
