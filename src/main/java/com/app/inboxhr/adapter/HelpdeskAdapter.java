/*
 * Serves one list in two modes chosen by type. With "helpdesk" it lists the Helpdesk sections,
 * each with an icon; with any other type it lists the segments of the section at selectedIndex,
 * without icons. count is computed for the current mode in the constructor and again in
 * updateData, and getCount returns that stored value. Changes to sections made outside these two
 * calls are therefore not counted until updateData runs. Rows whose id is in selectedIds get the
 * session's secondary colour as background, and all other rows get the main background colour.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.Helpdesk;
import com.app.inboxhr.model.HelpdeskRequest;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class HelpdeskAdapter extends BaseAdapter {
	
	/**
	 * count caches the row count for the current mode; selectedIndex picks which section's
	 * segments are listed outside "helpdesk" mode.
	 */
	int count = 0, selectedIndex = 0;
	Activity activity;
	ArrayList<Helpdesk> sections;
	ArrayList<Integer> selectedIds;
	HelpdeskViewHolder holder;
	FragmentManager fragmentManager;
	AppUtils utils;
	String type;
	Typeface boldFont, lightFont;
	
	public HelpdeskAdapter(Activity activity, ArrayList<Helpdesk> sections, String type, ArrayList<Integer> selectedIds, int index, FragmentManager frag) {
		// Only the constructor maps -1 to 0; updateData uses its index exactly as given.
		if(index == -1)
			index = 0;
		this.activity = activity;
		this.sections = sections;
		this.type = type;
		this.selectedIndex = index;
		this.utils = new AppUtils();
		this.fragmentManager = frag;
		// type must be non-null, and in segment mode sections must contain selectedIndex. For
		// example, with index -1 and type "topic", count becomes the segment count of section 0.
		if(this.type.equals("helpdesk"))
			this.count = sections.size();
		else
			this.count = sections.get(selectedIndex).getSegments().size();
		this.selectedIds = selectedIds;
		
	}
	
	public Helpdesk getSection(int index){
		return sections.get(index);
	}
	
	/**
	 * Switches mode and selection together, recomputes count from the new mode and then redraws
	 * the list, so getCount and getItem agree with the new type.
	 */
	public void updateData(String type, int index,  ArrayList<Integer> selectedIds){
		this.selectedIds = selectedIds;
		this.type = type;
		this.selectedIndex = index;
		if(type.equals("helpdesk"))
			this.count = sections.size();
		else
			this.count = sections.get(selectedIndex).getSegments().size();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public Object getItem(int position) {
		// The object returned depends on the mode: a segment of the selected section, or a whole
		// Helpdesk section when type is "helpdesk".
		if(!type.equals("helpdesk"))
			return sections.get(selectedIndex).getSegments().get(position);
		return getSection(position);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			holder = new HelpdeskViewHolder();
			// Load fonts from assets
        	boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
        	lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
        	Color.parseColor("#D60035");
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.directory_list_item, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.directory_list_title);
			holder.iconView = (ImageView) convertView.findViewById(R.id.directory_list_icon_image);
			holder.bar = convertView.findViewById(R.id.directory_list_bar);
			holder.nameView.setTypeface(lightFont);
			holder.arrowView = (ImageView) convertView.findViewById(R.id.directory_award_arrow);
			
			holder.nameView.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
			holder.bar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			holder.iconView.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
			Drawable d = activity.getResources().getDrawable(R.mipmap.arrow_icon);
			d.setColorFilter(FrontEngine.getInstance().getSession().getSeparatorColor(), PorterDuff.Mode.SRC_IN);
			holder.arrowView.setBackgroundDrawable(d);
			
			convertView.setTag(holder);
		}else {
			holder = (HelpdeskViewHolder) convertView.getTag();
		}
		if(type.equals("helpdesk")){
			// The icon is made visible again because segment mode hides it, and the same recycled
			// view may have been used in that mode.
			holder.iconView.setVisibility(View.VISIBLE);
			final Helpdesk section = getSection(index);
			holder.nameView.setText(section.getTitle());
			
			// The icon lookup mirrors the photo lookup elsewhere: external media directory first,
			// then internal files, with hr_icon used as placeholder, error image and fallback.
			String imagePath = utils.getLastSplitPart(section.getImageUrl(), "/");
	        if(!imagePath.equals("")){
	        	File extPath = new File(FrontEngine.mediaDirectory, imagePath);
	            File intPath = new File(activity.getFilesDir(), imagePath);
	            if(extPath.exists())
	            	Picasso.with(activity)
	            	.load(extPath)
	            	.placeholder(R.mipmap.hr_icon)
	            	.error(R.mipmap.hr_icon)
	            	.into(holder.iconView);
	            else
	            if(intPath.exists())
                		Picasso.with(activity)
                    	.load(intPath)
                    	.placeholder(R.mipmap.hr_icon)
                    	.error(R.mipmap.hr_icon)
                    	.into(holder.iconView);
                    else{
                    	// Cancelling first stops an earlier pending load into this recycled
                    	// ImageView from overwriting the fallback icon.
                    	Picasso.with(activity).cancelRequest(holder.iconView);
                    	holder.iconView.setImageResource(R.mipmap.hr_icon);
                		holder.iconView.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
                    }
	        }else{
	        	Picasso.with(activity).cancelRequest(holder.iconView);
	        	holder.iconView.setImageResource(R.mipmap.hr_icon);
	        	holder.iconView.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
	        }
			
			
			// In section mode the view id is the row position; in segment mode it is set to the
			// topic's helpdesk id instead, so the meaning of the id differs by mode.
			convertView.setId(index);
			// Selection is matched by section id, not by position.
			if(selectedIds.contains(section.getId()))
				convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			else
				convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		}
		else{
			// Every segment must be a HelpdeskRequest; any other element type throws
			// ClassCastException.
			final HelpdeskRequest topic = sections.get(selectedIndex).getSegments().get(index);
			// Segment rows show no icon; the section branch above turns it back on when the view
			// is reused.
			holder.iconView.setVisibility(View.GONE);
				holder.nameView.setText(topic.getTitle());
			convertView.setId(topic.getHelpdeskId());
			if(selectedIds.contains(topic.getId()))
				convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			else
				convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		}
			
		return convertView;
	}
	
	/*
	 * For type "helpdesk"
	 *----------------------------------------------------------------------------------------------
	 *	-Show image icon
	 *	-show helpdesk sections
	 *----------------------------------------------------------------------------------------------
	 *For other type of lists
	 *----------------------------------------------------------------------------------------------
	 *	-no image icon
	 *	-simply show topics of the selected section
	 */
	
	
	
	private class HelpdeskViewHolder{
		private TextView nameView;
		private ImageView iconView;
		private ImageView arrowView;
		private View bar;
	}

}
