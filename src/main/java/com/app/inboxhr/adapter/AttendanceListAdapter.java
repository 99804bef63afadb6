/*
 * Binds a list of punch records to attendance rows, showing check-in data when mode equals
 * "punchin" and check-out data for any other mode value. getView inflates a row or reuses one
 * through the ViewHolder tag. It then picks the status text, colours and image path from the
 * record's absent, leave and late flags, and loads that image from local storage. Tapping a row
 * image reads the row position back from the image view's id and calls showPreview. showPreview
 * opens a full-screen dialog with the same picture plus close and share buttons that use the
 * supplied ShareDialog. updateData swaps mode and list together and asks the list to redraw.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.TouchImageView;
import com.app.inboxhr.model.AttendanceSummary;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class AttendanceListAdapter extends BaseAdapter {
    /**
     * Backing list that getCount, getItemAt and the image click handler all index into; replace it
     * through updateData so the list view is notified.
     */
    ArrayList<AttendanceSummary.PunchRecord> items;
    AppUtils util;
    Activity activity;
    /**
     * Shared field that each getView call overwrites, so it only refers to the row being bound
     * during that call.
     */
    ViewHolder holder;
	Typeface boldTypeface, lightTypeface;
	FragmentManager fragmentManager ;
    ShareDialog shareDialog;
	int highlightColor = 0;
	/**
	 * Compared with "punchin" by exact string equality in getView and in the click handler; any
	 * other value, including a different letter case, takes the check-out branches.
	 */
	String mode = "punchin";
	/**
	 * The preview dialog and its views are rebuilt on every showPreview call, and the close
	 * listener dismisses whichever dialog this field holds when it is tapped.
	 */
	Dialog previewDialog;
	TouchImageView previewImage;
	TextView closeButton, shareButton;
	
	/**
	 * Keeps the given list reference rather than a copy, so later changes to that list show only
	 * after notifyDataSetChanged or updateData.
	 */
	public AttendanceListAdapter(Activity activity, ArrayList<AttendanceSummary.PunchRecord> items, 
			FragmentManager fragmentManager, String mode,ShareDialog shareDialog ) {
		super();
		this.activity = activity;
		this.items = items;
		this.mode = mode;
		util = new AppUtils();
		this.fragmentManager = fragmentManager;
		this.shareDialog = shareDialog;
	}
	
    public AttendanceSummary.PunchRecord getItemAt(int index) {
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
	 * Caches a row's child views so findViewById runs once per inflated row instead of on every
	 * bind.
	 */
	private class ViewHolder {
		private TextView leftValue, statusValue;
		private ImageView  icon, image, statusCircle;
		private View footer;
		private LinearLayout imageContainer;
	}
	
	/**
	 * Builds and shows the preview dialog for imagePath; setCancelable(false) ignores the back
	 * key, so only the close button dismisses it.
	 */
	public void showPreview(final String imagePath) {
		previewDialog = new Dialog(activity, android.R.style.Theme_Light_NoTitleBar);
        previewDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        previewDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        previewDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        previewDialog.setCancelable(false); 
        previewDialog.setContentView(R.layout.dialog_image_preview);

        lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
        
        closeButton = (TextView) previewDialog.findViewById(R.id.grid_gallery_close);
        shareButton = (TextView) previewDialog.findViewById(R.id.grid_gallery_share);
        
        closeButton.setVisibility(View.VISIBLE);
        closeButton.setTypeface(lightTypeface);
        
        shareButton.setVisibility(View.VISIBLE);
        shareButton.setTypeface(lightTypeface);

        previewImage = (TouchImageView) previewDialog.findViewById(R.id.image_preview);
        
        // Only the last path segment is used: a path ending in "/pics/a.jpg" looks for "a.jpg" in
        // the shared media directory, then in the app's files directory, and shows the placeholder
        // if neither exists.
        String imageName = new AppUtils().getLastSplitPart(imagePath, "/");
		File imageFile = new File(FrontEngine.mediaDirectory, imageName);
		File internalFile = new File(activity.getFilesDir(), imageName);
		
		if (imageFile.exists()) {
			Picasso.with(activity).load(imageFile).placeholder(R.mipmap.company_image_placeholder)
				.error(R.mipmap.company_image_placeholder).into(previewImage);
	    } else if (internalFile.exists()) {
	    	Picasso.with(activity).load(internalFile).placeholder(R.mipmap.company_image_placeholder)
				.error(R.mipmap.company_image_placeholder).into(previewImage);
	    } else {
	    	previewImage.setImageResource(R.mipmap.company_image_placeholder);
	    }
			
        closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				previewDialog.dismiss();
			}
		});
        
        shareButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shares the original imagePath as both link and image URL, not the local file; if
				// link content cannot be shown, the tap does nothing.
				if (ShareDialog.canShow(ShareLinkContent.class)) {
				    ShareLinkContent linkContent = new ShareLinkContent.Builder()
				        .setContentTitle("Ittendance")
				        .setImageUrl(Uri.parse(imagePath))
				        .setContentUrl(Uri.parse(imagePath))              
				        .build();
				    shareDialog.show(linkContent);
				}
			}
		});
        
        previewDialog.show();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// New rows get their fonts and session colours once here; recycled rows keep that styling
		// and only receive per-item values below.
		if(convertView == null){
			holder = new ViewHolder();

			boldTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
			lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
			highlightColor  = Color.parseColor("#D60035");
            
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.attendance_list_child, null);
            
            holder.leftValue = (TextView) convertView.findViewById(R.id.attendance_list_child_left_value);
            holder.statusValue = (TextView) convertView.findViewById(R.id.attendance_list_child_status_value);
            holder.icon = (ImageView) convertView.findViewById(R.id.attendance_list_child_icon);
            holder.image = (ImageView) convertView.findViewById(R.id.attendance_list_child_image);
            holder.statusCircle = (ImageView) convertView.findViewById(R.id.attendance_list_child_status_circle);
            holder.footer = convertView.findViewById(R.id.attendance_list_child_footer);
            holder.imageContainer = (LinearLayout) convertView.findViewById(R.id.attendance_list_child_image_ll);
            
            holder.leftValue.setTypeface(lightTypeface);
            holder.statusValue.setTypeface(lightTypeface);
            
            // Session colours are read when a row is inflated, so rows inflated before a session
            // colour change keep the old tint.
            int primaryColor = FrontEngine.getInstance().getSession().getPrimaryColor(); 
            holder.icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP);
            holder.leftValue.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            holder.statusValue.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
            holder.footer.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
            holder.imageContainer.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            
            convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		AttendanceSummary.PunchRecord item = getItemAt(position);
		String imagePath = "";

		// The check-in branch; the date label uses the "EEE, MMM d" pattern, so a check-in stamped
		// in "yyyy-MM-dd HH:mm:ss" shows as a short weekday, month and day label.
		if (mode.equals("punchin")) {
			holder.leftValue.setText(util.reformatDate(item.getCheckIn(), "yyyy-MM-dd HH:mm:ss", "EEE, MMM d"));
			// Absent wins over leave for the status line, but the image block below checks leave
			// first, so a record flagged both shows "Absent" with the leave request image.
			if (item.isAbsent()) {
				holder.statusValue.setText("Absent");
				holder.statusValue.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
				holder.statusCircle.setColorFilter(
						FrontEngine.getInstance().getSession().getSecondaryColor(),
						PorterDuff.Mode.SRC_ATOP);
			} else {
				if (item.isLeave()) {
					holder.statusValue.setText("Leave");
					holder.statusValue.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
					holder.statusCircle.setColorFilter(
							FrontEngine.getInstance().getSession().getSecondaryColor(),
							PorterDuff.Mode.SRC_ATOP);
				} else {
					// Present rows show the check-in clock time, so a time part of 14:05:00
					// becomes "02:05 PM".
					holder.statusValue.setText(util.reformatDate(item.getCheckIn(), "yyyy-MM-dd HH:mm:ss", "hh:mm a"));
					// This colour is always replaced just below by the late or on-time colour.
					holder.statusValue.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
					
					// Late check-ins turn the text and circle red; on-time ones use the main text
					// colour and a green circle.
					if (item.isLate()) {
						holder.statusValue.setTextColor(Color.parseColor("#D60035"));
						holder.statusCircle.setColorFilter(Color.parseColor("#D60035"), PorterDuff.Mode.SRC_ATOP);
					} else {
						holder.statusValue.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
						holder.statusCircle.setColorFilter(Color.parseColor("#6DC067"), PorterDuff.Mode.SRC_ATOP);
					}
				}
			}
			
			// Leave rows show the request image centred and tinted with the primary colour, absent
			// rows show the signed-in profile picture, and present rows show the check-in photo.
			// Every branch sets the scale type and colour filter because the view may carry
			// another row's settings.
			if (item.isLeave()) {
				imagePath = item.getRequestImage();
				holder.image.setScaleType(ScaleType.CENTER_INSIDE);
				holder.image.setColorFilter(
						FrontEngine.getInstance().getSession().getPrimaryColor(),
						PorterDuff.Mode.SRC_ATOP);
			} else if (item.isAbsent()) {
				imagePath = FrontEngine.getInstance().getProfile().getPictureUrl();
				holder.image.setScaleType(ScaleType.CENTER_CROP);
				holder.image.setColorFilter(null);
			} else {
				imagePath = item.getInPicture();
				holder.image.setScaleType(ScaleType.CENTER_CROP);
				holder.image.setColorFilter(null);
			}
			
			String imgName = util.getLastSplitPart(imagePath, "/");
			File imageFile = new File(FrontEngine.mediaDirectory, imgName);
			File internalFile = new File(activity.getFilesDir(), imgName);
			
			if (imageFile.exists()) {
				Picasso.with(activity).load(imageFile).placeholder(R.mipmap.sick_icon)
					.error(R.mipmap.sick_icon).into(holder.image);
		    } else if (internalFile.exists()) {
		    	Picasso.with(activity).load(internalFile).placeholder(R.mipmap.sick_icon)
					.error(R.mipmap.sick_icon).into(holder.image);
		    } else {
		    	// Cancels any Picasso load still pending for this recycled view, so it cannot
		    	// later overwrite the placeholder.
		    	Picasso.with(activity).cancelRequest(holder.image);
		    	holder.image.setImageResource(R.mipmap.sick_icon);
		    }
		} else {
			// Mirrors the check-in branch with check-out times and the out picture, but has no
			// late check, so every present row gets the green circle.
			holder.leftValue.setText(util.reformatDate(item.getCheckOut(), "yyyy-MM-dd HH:mm:ss", "EEE, MMM d"));
			if (item.isAbsent()) {
				holder.statusValue.setText("Absent");
				holder.statusValue.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
				holder.statusCircle.setColorFilter(
						FrontEngine.getInstance().getSession().getSecondaryColor(),
						PorterDuff.Mode.SRC_ATOP);
			} else {
				if (item.isLeave()) {
					holder.statusValue.setText("Leave");
					holder.statusValue.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
					holder.statusCircle.setColorFilter(
							FrontEngine.getInstance().getSession().getSecondaryColor(),
							PorterDuff.Mode.SRC_ATOP);
				} else {
					holder.statusValue.setText(util.reformatDate(item.getCheckOut(), "yyyy-MM-dd HH:mm:ss", "hh:mm a"));
					holder.statusValue.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
					holder.statusCircle.setColorFilter(Color.parseColor("#6DC067"), PorterDuff.Mode.SRC_ATOP);
				}
			}
			if (item.isLeave()) {
				imagePath = item.getRequestImage();
				holder.image.setScaleType(ScaleType.CENTER_INSIDE);
				holder.image.setColorFilter(
						FrontEngine.getInstance().getSession().getPrimaryColor(),
						PorterDuff.Mode.SRC_ATOP);
			} else if (item.isAbsent()) {
				imagePath = FrontEngine.getInstance().getProfile().getPictureUrl();
				holder.image.setScaleType(ScaleType.CENTER_CROP);
				holder.image.setColorFilter(null);
			} else {
				imagePath = item.getOutPicture();
				holder.image.setScaleType(ScaleType.CENTER_CROP);
				holder.image.setColorFilter(null);
			}
			
			String imgName = util.getLastSplitPart(imagePath, "/");
			File imageFile = new File(FrontEngine.mediaDirectory, imgName);
			File internalFile = new File(activity.getFilesDir(), imgName);
			
			if (imageFile.exists()) {
				Picasso.with(activity).load(imageFile).placeholder(R.mipmap.sick_icon)
					.error(R.mipmap.sick_icon).into(holder.image);
		    } else if (internalFile.exists()) {
		    	Picasso.with(activity).load(internalFile).placeholder(R.mipmap.sick_icon)
					.error(R.mipmap.sick_icon).into(holder.image);
		    } else {
		    	Picasso.with(activity).cancelRequest(holder.image);
		    	holder.image.setImageResource(R.mipmap.sick_icon);
		    }
		}
		
		// The listener is attached on every bind and reads the position from the view id rather
		// than capturing it; leave and absent rows open no preview.
		holder.image.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// the image view's id holds its row position
				int id = view.getId();
				AttendanceSummary.PunchRecord item = getItemAt(id);
				if (!item.isLeave() && !item.isAbsent()) {
					if (mode.equals("punchin")) {
						showPreview(item.getInPicture());
					} else {
						showPreview(item.getOutPicture());
					}
				}
			}
		});
		
		// Stores the row position for the click handler; this replaces the view's layout id, so
		// the view is reached only through the holder afterwards.
		holder.image.setId(position);
		return convertView;
	}
	
	/**
	 * Changes mode and list in one call so the redraw never mixes the new mode with the old
	 * records.
	 */
	public void updateData(String mode, ArrayList<AttendanceSummary.PunchRecord> items) {
		this.mode = mode;
		this.items = items;
		notifyDataSetChanged();
	}
}
