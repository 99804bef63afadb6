/*
 * Shows carousel pages for one list of image paths and opens a full-screen gallery dialog for a
 * second list, clickPaths, when a page is tapped. Each page takes the last "/" segment of its path
 * as a file name. An empty name goes straight to the placeholder. Otherwise the file is looked up
 * first in FrontEngine.mediaDirectory, then in the app's files directory, and loaded with Picasso.
 * The tapped page's position, stored as its view id, becomes the start page of a
 * GalleryPagerAdapter over clickPaths. That is why both lists need matching order and a clickPaths
 * entry for every carousel position.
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
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.ExtendedViewPager;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.Post;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ExtendedCarouselPagerAdapter extends PagerAdapter {

	// Declare Variables
	Activity activity;

	ArrayList<String> imagePaths;

	ArrayList<String> clickPaths;

	boolean shown = false;
	boolean enabled = false;

	private ImageView imageView;

	/**
	 * Both factors are 3/3.5, about 0.857, so every page gets the same shrink whichever scaling
	 * branch runs.
	 */
	private float scaleSmall = 3.0f / 3.5f;
	private float scaleLarge = 3.0f / 3.5f;
	private boolean scaled = false;
	
	View itemView;
	
	Typeface typeface;
	Dialog dialog;
	TextView closeButton;

	GalleryPagerAdapter galleryAdapter;
	ExtendedViewPager galleryPager;

	Post callback;

	public ExtendedCarouselPagerAdapter(Activity activity, ArrayList<String> imagePaths, ArrayList<String> clickPaths,
										boolean enabled, Post callback) {
		this.activity = activity;
		this.imagePaths = imagePaths;
		this.clickPaths = clickPaths;
		this.enabled = enabled;
		this.callback = callback;
	}
	
	/**
	 * Creates a fresh non-cancelable dialog each time; only the close button dismisses it. The
	 * pager must be an ExtendedViewPager, or the cast throws.
	 */
	public void showDialog(int position, final ArrayList<String> postImagePaths) {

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

		galleryPager = (ExtendedViewPager) dialog.findViewById(R.id.grid_gallery_viewpager);

		galleryAdapter = new GalleryPagerAdapter(activity, postImagePaths);
		galleryAdapter.notifyDataSetChanged();
		galleryPager.setAdapter(galleryAdapter);
		// The adapter is set before setCurrentItem, because the pager can only move to a page its
		// adapter already reports.
		galleryPager.setCurrentItem(position);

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
	
	@Override
	public Object instantiateItem(View container, final int position) {
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		itemView = inflater.inflate(R.layout.carousel_viewpager_item, null);

		imageView = (ImageView) itemView.findViewById(R.id.rl_viewpager_image);

		AppUtils pathUtil = new AppUtils();
		String filename = pathUtil.getLastSplitPart(imagePaths.get(position), "/");

		// An empty last segment, for example from a path ending in "/", skips the disk lookup
		// entirely.
		if(filename.equals("")) {
			imageView.setImageResource(R.mipmap.company_image_placeholder);
		}
		else {
			File downloadedMediaDirectory = new File(FrontEngine.mediaDirectory, filename);
			File privateMediaDirectory = new File(activity.getFilesDir(), filename);

			if(downloadedMediaDirectory.exists()) {
				// Setting the downloaded images
				Picasso.with(activity)
						.load(downloadedMediaDirectory)
						.placeholder(R.mipmap.company_image_placeholder)
						.error(R.mipmap.company_image_placeholder)
						.into(imageView);
			}
			else if(privateMediaDirectory.exists()) {
				// Setting the downloaded images
				Picasso.with(activity)
						.load(privateMediaDirectory)
						.placeholder(R.mipmap.company_image_placeholder)
						.error(R.mipmap.company_image_placeholder)
						.into(imageView);
			}
			else {
				// Content no available on disk
				imageView.setImageResource(R.mipmap.company_image_placeholder);
			}
		}


		imageView.setTag(position);

		// With one image the page keeps its natural size; from two upward every page is scaled.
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
		
		// A tap opens the gallery over clickPaths, not imagePaths, at the tapped page's position;
		// a position beyond clickPaths' size would make setCurrentItem clamp to the last gallery
		// page.
		itemView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int pos = v.getId();
				showDialog(pos, clickPaths);
			}
		});
		
		// The view id carries the position that the click listener reads back.
		itemView.setId(position);

		return itemView;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}

	/**
	 * Null means no pager state is saved or restored for these pages.
	 */
	@Override
	public Parcelable saveState() {
		return null;
	}
}
