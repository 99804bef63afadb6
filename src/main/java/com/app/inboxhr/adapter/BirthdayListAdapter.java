/*
 * Binds a list of profiles to birthday rows showing the full name, designation and photo. getView
 * reuses rows through a ViewHolder tag, styles new rows with session colours and fonts, and then
 * fills in per-profile values. Photos are looked up by the last segment of the picture URL, first
 * in the shared media directory and then in the app's files directory. When no local file exists,
 * a placeholder on the alternate background colour is shown.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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
import com.app.inboxhr.model.Profile;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class BirthdayListAdapter extends BaseAdapter {
    ArrayList<Profile> items;
    AppUtils util;
    Activity activity;
    ViewHolder holder;
	Typeface boldTypeface, lightTypeface;
	FragmentManager fragmentManager ;
	
	public BirthdayListAdapter(Activity activity, ArrayList<Profile> items, FragmentManager fragmentManager) {
		super();
		this.activity = activity;
		this.items = items;
		util = new AppUtils();
		this.fragmentManager = fragmentManager;
	}
	
    public Profile getItemAt(int index) {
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
	
	/**
	 * Caches the row's child views so findViewById runs only when a row is inflated.
	 */
	private class ViewHolder {
		private TextView titleView, descView;
		private ImageView image, chatIcon;
		private View bar;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The fonts are reloaded for each new row, and colours and fonts are fixed at inflation,
		// so recycled rows only get new text and images.
		if(convertView == null){
			holder = new ViewHolder();

			boldTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
			lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
			Color.parseColor("#D60035");
            
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.birthday_list_item2, null);
            
            holder.chatIcon = (ImageView) convertView.findViewById(R.id.birthday_item_chat_icon);
            holder.image = (ImageView) convertView.findViewById(R.id.birthday_item_image);
            holder.titleView = (TextView) convertView.findViewById(R.id.birthday_item_title);
            holder.descView = (TextView) convertView.findViewById(R.id.birthday_item_desc);
            holder.bar = convertView.findViewById(R.id.birthday_item_bar);

            holder.titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            holder.descView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            holder.chatIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor());
            holder.bar.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
            holder.titleView.setTypeface(boldTypeface);
            holder.descView.setTypeface(lightTypeface);
            
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Profile item = getItemAt(position);
		// The name is joined with one space, so a profile with first name "first" and last name
		// "last" shows "first last".
		holder.titleView.setText(item.getFirstName() + " " + item.getLastName());
		holder.descView.setText(item.getDesignation());

		String imgUrl = item.getPictureUrl();
	    String imgName = util.getLastSplitPart(imgUrl, "/");
	    // Cancels any pending load from the row's previous profile before choosing a new image, so
	    // a late load cannot land on this row.
	    Picasso.with(activity).cancelRequest(holder.image);
	    // When the extracted name is empty, no file lookup is made and the placeholder path below
	    // is used.
	    if (!imgName.equals("")) {
	    	File imageFile = new File(FrontEngine.mediaDirectory, imgName);
			File internalFile = new File(activity.getFilesDir(), imgName);
			
			// Clears any alternate background left from a placeholder this recycled view showed
			// earlier.
			holder.image.setBackgroundColor(Color.TRANSPARENT);
			if (imageFile.exists()) {
				Picasso.with(activity).load(imageFile).placeholder(R.mipmap.user_image_placeholder)
					.error(R.mipmap.user_image_placeholder).into(holder.image);
		    } else if (internalFile.exists()) {
		    	Picasso.with(activity).load(internalFile).placeholder(R.mipmap.user_image_placeholder)
					.error(R.mipmap.user_image_placeholder).into(holder.image);
		    } else {
		    	// The bar-colour background is set only on the placeholder paths. A recycled row
		    	// that later loads a photo has that background cleared first.
		    	holder.image.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
    		    holder.image.setImageResource(R.mipmap.user_image_placeholder);
		    }
	    } else {
	    	holder.image.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
		    holder.image.setImageResource(R.mipmap.user_image_placeholder);
	    }

		
		// Tags the row view with its position by overwriting its id.
		convertView.setId(position);
		return convertView;
	}
}
