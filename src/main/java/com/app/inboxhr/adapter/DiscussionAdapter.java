/*
 * Renders Comment records as discussion rows showing the author's full name, designation, comment
 * text, a "Posted" relative time and an author photo. Session colours and fonts are applied once,
 * when a row is inflated, and the holder is cached in the view's tag; text and photo are bound on
 * every getView call. The photo file name comes from the author's picture path. It is looked for
 * first under FrontEngine.mediaDirectory, then under the app's internal files directory, and
 * loaded with Picasso; when no local file is found, a placeholder is shown on a separator-coloured
 * background.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.Comment;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class DiscussionAdapter extends BaseAdapter {
	
	Activity activity;
	ArrayList<Comment> items;
	/**
	 * Shared across rows and overwritten on each getView call, so it only ever holds the time text
	 * of the row bound last.
	 */
	String date = "";
	DiscussionViewHolder holder;
	Bitmap placeholderBitmap = null;
	AppUtils utils;
	Typeface boldFont, lightFont;
	
	public DiscussionAdapter(Activity activity, ArrayList<Comment> items) {
		this.activity = activity;
		this.items = items;
		this.utils = new AppUtils();
	}
	
	public Comment getDiscussion(int index){
		return items.get(index);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getDiscussion(position);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		
		if(convertView == null){
			holder = new DiscussionViewHolder();
			// Load fonts from assets
        	boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
        	lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
        	Color.parseColor("#D60035");
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.discussion_detail_list_item, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.discussion_detail_item_list_name);
			holder.designationView = (TextView) convertView.findViewById(R.id.discussion_detail_item_list_designation);
			holder.descriptionView = (TextView) convertView.findViewById(R.id.discussion_detail_item_list_desc);
			holder.timeView = (TextView) convertView.findViewById(R.id.discussion_detail_item_list_time);
			holder.photoView = (ImageView) convertView.findViewById(R.id.discussion_detail_item_list_dp);
			holder.triangleView = (ImageView) convertView.findViewById(R.id.discussion_detail_item_list_traingle);
			holder.footerView = convertView.findViewById(R.id.discussion_detail_item_list_footer_bar);
			holder.nameView.setTypeface(boldFont);
			holder.designationView.setTypeface(lightFont);
			holder.descriptionView.setTypeface(lightFont);
			holder.timeView.setTypeface(lightFont);
			
			holder.nameView.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
			holder.designationView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			holder.descriptionView.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
			holder.timeView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			holder.footerView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			Drawable d = activity.getResources().getDrawable(R.mipmap.triangle);
			d.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_IN);
			holder.triangleView.setBackgroundDrawable(d);
			
			
			
			convertView.setTag(holder);
		}else {
			holder = (DiscussionViewHolder) convertView.getTag();
		}
		
		final Comment comment = getDiscussion(index);
		holder.nameView.setText(comment.getAuthor().getFirstName() + " " + comment.getAuthor().getLastName());
		holder.designationView.setText(comment.getDesignation());
		holder.descriptionView.setText(comment.getText());
		// The pattern passed here is the format the createdAt string is expected to follow for
		// getTimeAgo to parse it.
		date = utils.getTimeAgo(comment.getCreatedAt(), "yyyy-MM-dd HH:mm:ss");
        holder.timeView.setText("Posted " + date);
        
        // An empty result from getLastSplitPart skips the disk lookup entirely and goes straight
        // to the placeholder branch.
        String imagePath = utils.getLastSplitPart(comment.getAuthor().getPicture(), "/");
        
        // The background is reset before the branches below run, so a recycled row that last
        // showed the placeholder's separator background doesn't keep it behind a loaded photo.
        holder.photoView.setBackgroundColor(Color.TRANSPARENT);
        if(!imagePath.equals("")){
        	File extPath = new File(FrontEngine.mediaDirectory, imagePath);
            File intPath = new File(activity.getFilesDir(), imagePath);
            // The external copy is checked first, so when both files exist, the one under
            // mediaDirectory is shown.
            if(extPath.exists())
            	Picasso.with(activity)
            	.load(extPath)
            	.placeholder(R.mipmap.userplaceholder_transparent)
            	.error(R.mipmap.userplaceholder_transparent)
            	.into(holder.photoView);
            else
            	if(intPath.exists())
            		Picasso.with(activity)
                	.load(intPath)
                	.placeholder(R.mipmap.userplaceholder_transparent)
                	.error(R.mipmap.userplaceholder_transparent)
                	.into(holder.photoView);
            	else{
            		// Cancels any Picasso load still pending for this recycled ImageView from an
            		// earlier row, so it cannot later replace the placeholder with the wrong
            		// photo.
            		Picasso.with(activity).cancelRequest(holder.photoView);
            		holder.photoView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            		holder.photoView.setImageResource(R.mipmap.userplaceholder_transparent);
            	}
        }else{
        	// Same cancel-and-placeholder steps as above, for authors whose picture path yields no
        	// file name.
        	Picasso.with(activity).cancelRequest(holder.photoView);
        	holder.photoView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
    		holder.photoView.setImageResource(R.mipmap.userplaceholder_transparent);	
        }
        
		return convertView;
	}
	
	private class DiscussionViewHolder{
		private TextView nameView, descriptionView, timeView, designationView;
		private ImageView photoView, triangleView;
		private View footerView;
	}
}
