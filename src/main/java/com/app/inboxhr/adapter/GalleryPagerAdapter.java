/*
 * Supplies full-screen TouchImageView pages for a gallery dialog, one per image path. Each path's
 * last "/" segment is the file name. It is looked up first in FrontEngine.mediaDirectory, then in
 * the app's files directory, and loaded with Picasso. An empty name or a file missing from both
 * places shows the placeholder. The carousel adapters create this adapter and start it at the
 * tapped position.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.TouchImageView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class GalleryPagerAdapter extends PagerAdapter {

	// Declare Variables
	Activity activity;

	ArrayList<String> imagePaths;
	/**
	 * `photoView` and `itemView` hold only the page created last, since instantiateItem overwrites
	 * them.
	 */
	TouchImageView photoView;
	View itemView;
	
	// ATTRIBUTES
	Matrix matrix = new Matrix();
	Matrix startMatrix = new Matrix();

	int mode = 2;

	String lastPath = "";

	PointF startPoint = new PointF();
	PointF lastPoint = new PointF();
	float currentScale = 1.0f;

	public GalleryPagerAdapter(Activity activity, ArrayList<String> imagePaths) {
		this.imagePaths = imagePaths;
		this.activity = activity;
	}
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getCount() {
		return this.imagePaths.size();
	}
	
	@Override
	public Object instantiateItem(View container, final int position) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		itemView = inflater.inflate(R.layout.photo_grid_gallery_item, null);

		AppUtils pathUtil = new AppUtils();
		photoView = (TouchImageView) itemView.findViewById(R.id.photo_grid_gallery_image);
		String filename = pathUtil.getLastSplitPart(imagePaths.get(position), "/");

		// A path ending in "/" yields an empty name and skips the file checks.
		if(filename.equals("")) {
			photoView.setImageResource(R.mipmap.company_image_placeholder);
		}
		else {
			File downloadedMediaDirectory = new File(FrontEngine.mediaDirectory, filename);
			File privateMediaDirectory = new File(activity.getFilesDir(), filename);

			// The media directory copy takes precedence when the same name exists in both places.
			if(downloadedMediaDirectory.exists()) {
				// Setting the downloaded images
				Picasso.with(activity)
						.load(downloadedMediaDirectory)
						.placeholder(R.mipmap.company_image_placeholder)
						.error(R.mipmap.company_image_placeholder)
						.into(photoView);
			}
			else if(privateMediaDirectory.exists()) {
				// Setting the downloaded images
				Picasso.with(activity)
						.load(privateMediaDirectory)
						.placeholder(R.mipmap.company_image_placeholder)
						.error(R.mipmap.company_image_placeholder)
						.into(photoView);
			}
			else {
				// Content no available on disk
				photoView.setImageResource(R.mipmap.company_image_placeholder);
			}
		}
		
		((ViewPager) container).addView(itemView, 0);
		
		// Setting any click listener makes the page clickable, so taps land here and do nothing.
		itemView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Nothing to do here
			}
		});

		return itemView;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	/**
	 * Returning null means no pager state is kept across recreation.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}
}
