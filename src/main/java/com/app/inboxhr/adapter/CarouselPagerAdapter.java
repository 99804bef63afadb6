/*
 * Shows one image page per stored path in a ViewPager and opens a full-screen gallery dialog when
 * a page is tapped. Each page takes the last "/" segment of its path as a file name. It looks for
 * that file first in FrontEngine.mediaDirectory and then in the app's files directory, and loads
 * it with Picasso or falls back to the placeholder. Tapping a page reads the page's position from
 * its view id and passes it with the same path list to showDialog. showDialog hosts a
 * GalleryPagerAdapter in the dialog.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class CarouselPagerAdapter extends PagerAdapter {

	// Declare Variables
	Activity activity;

	ArrayList<String> imagePaths;
	
	private ImageView imageView;
	
	/**
	 * Both scale factors are 3/3.5, about 0.857, so every page is shrunk by the same amount
	 * whichever branch instantiateItem takes.
	 */
	private float scaleSmall = 3.0f / 3.5f;
	private float scaleLarge = 3.0f / 3.5f;
	private boolean scaled = false;
	
	View itemView;
	
	Typeface typeface;
	Dialog dialog;
	TextView closeButton;

	GalleryPagerAdapter galleryAdapter;
	ViewPager viewPager;

	public CarouselPagerAdapter(Activity activity, ArrayList<String> imagePaths) {
		this.activity = activity;
		this.imagePaths = imagePaths;
	}
	
	/**
	 * Builds a new Dialog on every call and opens the gallery at `position`; the dialog is not
	 * cancelable, so only the close button dismisses it.
	 */
	public void showDialog(int position, ArrayList<String> postImagePaths) {

		dialog = new Dialog(activity, android.R.style.Theme_Light_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setCancelable(false);

		dialog.setContentView(R.layout.dialog_grid_gallery);

		typeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");

		closeButton = (TextView) dialog.findViewById(R.id.grid_gallery_close);
		closeButton.setVisibility(View.VISIBLE);
		closeButton.setTypeface(typeface);

		viewPager = (ViewPager) dialog.findViewById(R.id.grid_gallery_viewpager);

		// The pager height is FrontEngine.pendingCount minus 60 pixels, centred vertically with
		// 15-pixel margins on each side.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, FrontEngine.pendingCount - 60);
		layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
		layoutParams.setMargins(15, 15, 15, 15);
		viewPager.setLayoutParams(layoutParams);

		galleryAdapter = new GalleryPagerAdapter(activity, postImagePaths);
		galleryAdapter.notifyDataSetChanged();
		viewPager.setAdapter(galleryAdapter);
		viewPager.setCurrentItem(position);

		closeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}

		});

		dialog.show();
    }
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((View) object);
	}

	@Override
	public int getCount() {
		return this.imagePaths.size();
	}
	
	/**
	 * `imageView` and `itemView` are overwritten on each call, so they only refer to the most
	 * recently created page.
	 */
	@Override
	public Object instantiateItem(View container, final int position) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		itemView = inflater.inflate(R.layout.carousel_viewpager_item, null);

		imageView = (ImageView) itemView.findViewById(R.id.rl_viewpager_image);

		AppUtils pathUtil = new AppUtils();
		String filename = pathUtil.getLastSplitPart(imagePaths.get(position), "/");

		File privateMediaDirectory = new File(FrontEngine.mediaDirectory, filename);
		File downloadedMediaDirectory = new File(activity.getFilesDir(), filename);

		// A copy in the media directory wins over one in the app's files directory; if neither
		// exists, the placeholder is shown without Picasso.
		if(privateMediaDirectory.exists()) {
			Picasso.with(activity)
					.load(privateMediaDirectory)
					.placeholder(R.mipmap.company_image_placeholder)
					.error(R.mipmap.company_image_placeholder)
					.into(imageView);
		}
		else if(downloadedMediaDirectory.exists()) {
			Picasso.with(activity)
					.load(downloadedMediaDirectory)
					.placeholder(R.mipmap.company_image_placeholder)
					.error(R.mipmap.company_image_placeholder)
					.into(imageView);
		}
		else {
			// Content no available on disk
			imageView.setImageResource(R.mipmap.company_image_placeholder);
		}
		
		imageView.setTag(position);

		// Scaling only happens when there are at least two images; a single image keeps its
		// natural size.
		if (getCount() > 1) {
			
			if (!scaled) {

				imageView.setScaleX(scaleLarge);
				imageView.setScaleY(scaleLarge);

				scaled = true;

			} else {

				imageView.setScaleX(scaleSmall);
				imageView.setScaleY(scaleSmall);

			}
		}

		((ViewPager) container).addView(itemView, 0);
		
		// The listener reads the position from the view id, which the next statement sets, so the
		// id is in place before any click can arrive.
		itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pos = v.getId();
				showDialog(pos, imagePaths);
			}
		});
		
		itemView.setId(position);

		return itemView;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	/**
	 * Returning null means the pager saves no state for these pages.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}
}
