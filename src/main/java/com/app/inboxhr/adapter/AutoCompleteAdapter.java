/*
 * Shows a list of plain strings as suggestion rows, one text view per row, styled with the light
 * font and the session's text and background colours. Rows are reused through a ViewHolder stored
 * in the view tag.
 */
package com.app.inboxhr.adapter;

import android.annotation.SuppressLint;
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

import java.util.ArrayList;

public class AutoCompleteAdapter extends BaseAdapter {
    private ArrayList<String> items;
    AppUtils util;
    Context context;
    ViewHolder holder;
	Typeface boldTypeface, lightTypeface;
	/**
	 * Kept from the constructor but not read by getView, which shows every item unchanged.
	 */
	String filter = "";

	public AutoCompleteAdapter(Context context, ArrayList<String> items, String filter) {
		super();
		this.context = context;
		this.items = items;
		util = new AppUtils();
		this.filter = filter;
	}
	
    public String getItemAt(int index) {
    	return items.get(index);
    }

	@Override
	public int getCount() {
        return items.size();
	}

	@Override
	public Object getItem(int index) {
		return getItemAt(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}
	
	private class ViewHolder {
		private TextView titleView;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Fonts and session colours are applied only when a row is inflated; recycled rows keep
		// them and only get new text.
		if(convertView == null){
            holder = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.autocomplete_list_item, null);
            
            holder.titleView = (TextView) convertView.findViewById(R.id.auto_list_title);
            
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "Univers-Bold.otf");
            lightTypeface = Typeface.createFromAsset(context.getAssets(), "Univers-Light.otf");
            
            holder.titleView.setTypeface(lightTypeface);
            holder.titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Shows the string exactly as stored, with no filtering or highlighting.
		String item = getItemAt(position);
		holder.titleView.setText(item);
		
		return convertView;
	}
}
