/*
 * Shows a list of category names as rows with a title and a divider bar. getView inflates a row
 * once, styles it with the light font, the primary colour for text and the alternate background
 * for the bar, and stores a ViewHolder in the tag. Recycled rows only have their title text
 * replaced.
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

import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;

import java.util.ArrayList;

public class CategoryListAdapter extends BaseAdapter {
    private ArrayList<String> items;
    Activity activity;
    ViewHolder holder;
	Typeface boldTypeface, lightTypeface;

	/**
	 * Keeps the given list reference without copying it, so changes to it appear after
	 * notifyDataSetChanged.
	 */
	public CategoryListAdapter(Activity activity, ArrayList<String> items) {
		super();
		this.activity = activity;
		this.items = items;
	}
	
	@Override
	public int getCount() {
        return items.size();
	}

	@Override
	public Object getItem(int index) {
		return items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	/**
	 * Holds the title view and divider bar so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		private TextView titleView;
		private View bar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Fonts and colours are applied only when a row is inflated, so rows inflated before a
		// session colour change keep their old colours.
		if(convertView == null){
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.category_list_item, null);
            
            holder.titleView = (TextView) convertView.findViewById(R.id.catogory_list_title);
            holder.bar = convertView.findViewById(R.id.catogory_list_bar);
            
            boldTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
            lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
            
            holder.titleView.setTypeface(lightTypeface);
            holder.titleView.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
            holder.bar.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
            
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Reads the list directly by position, and the text is the category string as stored.
		String item = items.get(position);
		holder.titleView.setText(item);
		
		return convertView;
	}

}
