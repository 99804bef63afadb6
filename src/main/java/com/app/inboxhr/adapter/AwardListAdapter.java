/*
 * Shows a list of Badge objects as rows with a title, a round image and an arrow, and opens
 * PostAwardActivity when a row is tapped. getView inflates select_award_list only when the list
 * offers no recycled row. It styles that row once with the session's separator and main text
 * colors and keeps the found views in an AwardViewHolder stored as the row's tag. Later calls
 * reuse that holder and rebind only the title, image and click handler. The badge image is looked
 * up by file name first in FrontEngine.mediaDirectory, then in the app's files directory, and
 * otherwise replaced by a circular placeholder.
 */
package com.app.inboxhr.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import com.app.inboxhr.PostAwardActivity;
import com.app.inboxhr.R;
import com.app.inboxhr.model.Badge;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AwardListAdapter extends BaseAdapter
{
	Activity activity;
	/**
	 * Shared by every getView call and reassigned on each one, so it only refers to the row
	 * currently being bound.
	 */
	AwardViewHolder holder;
	Typeface boldFont, lightFont;
    AppUtils helper;
    
    
    /**
     * The adapter keeps the caller's list object itself, so changes to that list show in the rows
     * after notifyDataSetChanged.
     */
    private ArrayList<Badge> awards;
    
        
    /**
     * Caches a row's child views so a recycled row skips findViewById; one instance lives in the
     * tag of each inflated row.
     */
    private class AwardViewHolder 
    {
        private TextView titleView;
        private ImageView imageView, arrowView;
        private View barView;
    }
            
    public AwardListAdapter(Activity activity,ArrayList<Badge> awards) 
    {
        this.activity = activity;
        this.awards = awards;
        this.helper = new AppUtils();
    }
    
    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size-1, as ArrayList.get does.
     */
    public Badge getAward(int pos)
    {
    	return awards.get(pos);
    }

    @Override
    public int getCount()
    {
        return awards.size();
    }
    
    @Override
    public Object getItem(int index)
    {
        return getAward(index);
    }
    
    /**
     * The position doubles as the id, so an item's id changes when items before it are added or
     * removed.
     */
    @Override
    public long getItemId(int index)
    {
        return index;
    }

    @SuppressLint("ResourceAsColor")
	@Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Only a new row is inflated and styled; the font and colors set here stay on the view
        // when it is recycled, so they are not applied again below.
        if (convertView == null) 
        {
        	holder = new AwardViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.select_award_list, null);
            
            holder.titleView = (TextView) convertView.findViewById(R.id.select_award_title);
            holder.arrowView = (ImageView) convertView.findViewById(R.id.select_award_arrow);
            holder.imageView = (ImageView) convertView.findViewById(R.id.select_award_image);
            holder.barView = convertView.findViewById(R.id.select_award_list_bar);
                       
            boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
            lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
            holder.titleView.setTypeface(lightFont);
            
            FrontEngine.getInstance();
            Drawable arrowIcon = activity.getResources().getDrawable(R.mipmap.arrow_icon);
            // SRC_IN keeps the arrow icon's shape and replaces the color of its pixels with the
            // separator color.
            arrowIcon.setColorFilter(FrontEngine.getInstance().getSession().getSeparatorColor(), PorterDuff.Mode.SRC_IN);
            holder.arrowView.setBackgroundDrawable(arrowIcon);
            holder.barView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            holder.titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            // Stores the holder so the else branch can recover it from a recycled row.
            convertView.setTag(holder);
        } 
        else 
        {
        	holder = (AwardViewHolder) convertView.getTag();
        }

        Badge c = getAward(position);
        holder.titleView.setText(c.getTitle());
       
        // Badges are matched to local files by the name helper.getLastSplitPart derives from the
        // image URL with "/"; an empty result skips the file lookup and goes straight to the
        // placeholder.
        String filename = this.helper.getLastSplitPart(c.getImageUrl(),"/");
    	
        if(!filename.equals(""))
    	{
        	// The media directory is checked before the app's files directory, so a file present
        	// in both is loaded from the media directory.
        	File file = new File(FrontEngine.mediaDirectory, filename); 
        	File f1 = new File(activity.getFilesDir(), filename);
    		if(file.exists())
    		{
    			Picasso.with(activity).load(file).placeholder(R.mipmap.userplaceholder_transparent)
    			.error(R.mipmap.userplaceholder_transparent).into(holder.imageView);
    		}
    		else if(f1.exists())
    		{
    			Picasso.with(activity).load(f1).placeholder(R.mipmap.userplaceholder_transparent)
    			.error(R.mipmap.userplaceholder_transparent).into(holder.imageView);
    		}
    		else
    		{
    			// setBackground exists only from API 16 (Jelly Bean), so older devices use
    			// setBackgroundDrawable to set the same circle.
    			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
    			{
    				holder.imageView.setBackgroundDrawable(this.helper.createCircleDrawable(
    						FrontEngine.getInstance().getSession().getSeparatorColor(), 
    						FrontEngine.getInstance().getSession().getSeparatorColor()));        				
    			}
    			else
    			{
    				holder.imageView.setBackground(this.helper.createCircleDrawable(
    						FrontEngine.getInstance().getSession().getSeparatorColor(), 
    						FrontEngine.getInstance().getSession().getSeparatorColor()));
    			}
    			
    			
				// Cancels any Picasso load still pending for this recycled ImageView; without it,
				// a request started for an earlier row could finish later and replace the
				// placeholder.
				Picasso.with(activity).cancelRequest(holder.imageView);
				Bitmap icon = BitmapFactory.decodeResource(activity.getResources(),R.mipmap.userplaceholder_transparent);  
				// The placeholder bitmap is decoded and passed through AppUtils.toCircleBitmap
				// again on every bind that reaches this branch.
				holder.imageView.setImageBitmap(AppUtils.toCircleBitmap(icon,true,false));
    		}
    	 }
        else
        {
        	
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN)
			{
				holder.imageView.setBackgroundDrawable(this.helper.createCircleDrawable(
						FrontEngine.getInstance().getSession().getSeparatorColor(), 
						FrontEngine.getInstance().getSession().getSeparatorColor()));        				
			}
			else
			{
				holder.imageView.setBackground(this.helper.createCircleDrawable(
						FrontEngine.getInstance().getSession().getSeparatorColor(), 
						FrontEngine.getInstance().getSession().getSeparatorColor()));
			}
			
			
			// Same cancel as in the missing-file case, for badges whose image name is empty.
			Picasso.with(activity).cancelRequest(holder.imageView);
			Bitmap icon = BitmapFactory.decodeResource(activity.getResources(),R.mipmap.userplaceholder_transparent);  
			holder.imageView.setImageBitmap(AppUtils.toCircleBitmap(icon,true,false));       	
        }
        // A new listener is set on every bind and replaces the one from the row's previous
        // position, so a tap acts on the badge now shown.
        convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The title and badge id are written to the static fields FrontEngine.lastSender
				// and FrontEngine.retryCount before the activity starts; the Intent itself carries
				// no extras.
				FrontEngine.lastSender = awards.get(position).getTitle();
				FrontEngine.retryCount = awards.get(position).getBadgeId();
				Intent in = new Intent(activity,PostAwardActivity.class);
				// With FLAG_ACTIVITY_CLEAR_TOP, an existing PostAwardActivity in the task is
				// brought forward and the activities above it are closed instead of a second copy
				// being stacked.
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(in);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);		
				
			}	
		
         });
        return convertView;
    }
}
