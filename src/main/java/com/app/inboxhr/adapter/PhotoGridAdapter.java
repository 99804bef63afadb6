/*
 * Shows a grid of local image files, each loaded by Picasso from a file URI and shrunk with
 * ScaleTransformation to fit 200 pixels on its longer side. A path counts as selected when
 * FrontEngine.imageUrls contains it; selected cells show a check overlay on the session's
 * secondary colour. indexOfPath searches FrontEngine.thumbUrls rather than this adapter's own
 * paths. Cell views are inflated once and reused through a holder stored in each view's tag.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.util.ArrayList;

public class PhotoGridAdapter extends BaseAdapter {

	Activity activity;
	AppUtils utils;
	PhotoGridViewHolder holder;
	LayoutInflater inflater;
	ArrayList<String> paths;
	private com.nostra13.universalimageloader.core.DisplayImageOptions imageOptions;

	public PhotoGridAdapter(Activity activity, ArrayList<String> paths) {
		this.utils = new AppUtils();
		this.activity = activity;
		this.paths = paths;
		this.imageOptions = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder()
        .showImageOnLoading(R.mipmap.image_placeholder_thumb)
        .showImageForEmptyUri(R.mipmap.image_placeholder_thumb)
        .showImageOnFail(R.mipmap.image_placeholder_thumb)
        .cacheInMemory().build();
	}

	/**
	 * Returns the last position in FrontEngine.thumbUrls equal to path, and 0 when there is no
	 * match or when the match is at position 0.
	 */
	public int indexOfPath(String path) {
		int index = 0;
		for (int i = 0; i < FrontEngine.thumbUrls.size(); i++) {
			if (FrontEngine.thumbUrls.get(i).equals(path))
				index = i;
		}
		return index;
	}
	
	public String getPath(int index){
		return paths.get(index);
	}
	
	@Override
	public int getCount() {
		return paths.size();
	}

	@Override
	public Object getItem(int position) {
		return getPath(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		if(convertView == null){
			holder = new PhotoGridViewHolder();
			inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
			
			convertView = inflater.inflate(R.layout.photo_grid_item, null);
			holder.photoView = (ImageView) convertView.findViewById(R.id.photo_grid_image);
			holder.checkLayout = (LinearLayout) convertView.findViewById(R.id.select_photo_item_check_ll);
			holder.tickView = (ImageView) convertView.findViewById(R.id.tick);
			holder.checkLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			Drawable d = activity.getResources().getDrawable(R.mipmap.check_icon);
			d.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_IN);
			holder.tickView.setBackgroundDrawable(d);
			convertView.setTag(holder);
		}else{
			holder = (PhotoGridViewHolder) convertView.getTag();
		}
		
		String path = getPath(index);
		Uri uri =  Uri.fromFile(new File(path));
		
		String uriString = String.valueOf(uri);
		
		ImageView mImageView = holder.photoView;
        
		// The area 200*200 = 40000 has a square root of exactly 200, so newWidth is 200 and the
		// resize box matches ScaleTransformation's 200x200.
		double area = 200*200;
		int newWidth = (int)Math.ceil(Math.sqrt(area));

        // skipMemoryCache makes every bind decode the file again instead of reusing a bitmap from
        // Picasso's memory cache.
        Picasso.with(mImageView.getContext()).load(uri)
        .transform(new ScaleTransformation(200, 200))
        .skipMemoryCache()
        .resize(newWidth, newWidth)
        .centerInside()
        .placeholder(activity.getResources().getDrawable(R.mipmap.image_placeholder_thumb))
        .into(mImageView);
		
		// Selection is looked up by the raw path string, so the same file written as a different
		// path string shows as unselected. The tick drawable is rebuilt on every selected bind.
		if (FrontEngine.imageUrls.contains(path)){
			holder.checkLayout.setVisibility(View.VISIBLE);
			convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			Drawable d = activity.getResources().getDrawable(R.mipmap.check_icon);
			d.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_IN);
			holder.tickView.setBackgroundDrawable(d);
		}else{
				convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
				holder.checkLayout.setVisibility(View.GONE);
		}
		
		// The view id is set to the grid position on every bind, so a recycled cell always carries
		// the id of its current position.
		convertView.setId(index);
		return convertView;
	}
	
	private class PhotoGridViewHolder{
		private ImageView photoView;
		private LinearLayout checkLayout;
		private ImageView tickView;
	}
	
	/**
	 * Scales so the longer side equals width, or height for portrait and square images, keeping
	 * the aspect ratio. With 200x200: 800x600 becomes 200x150 and 600x800 becomes 150x200. The
	 * short side is truncated but kept at least 1: 1000x4 gives 200x1.
	 */
	public class ScaleTransformation implements Transformation {
	    int width;
	    int height;
	    public ScaleTransformation(int width, int height) {
	    	this.width = width;
	    	this.height = height;
		}

	    @Override
	    public Bitmap transform(Bitmap source) {
	    	int newHeight = 0, newWidth = 0;
	    	
	    	// Equal sides take the portrait branch, so a 500x500 image becomes height 200 and
	    	// width 200.
	    	if(source.getWidth() > source.getHeight()){
	            // landscape
	    		newWidth = width;
	            double r = (double)source.getHeight() / (double)source.getWidth();
	            newHeight = Math.max(1, (int)((double)newWidth * r));
	            
	    	}else{
	    		 // portrait
	    		newHeight = height;
	            double r = (double)source.getWidth() / (double)source.getHeight();
	            newWidth = Math.max(1, (int)((double)newHeight * r));
	    	}
	            
	    	// Passing false turns off bilinear filtering. When the size already matches,
	    	// createScaledBitmap can return the source itself, and that bitmap must not be
	    	// recycled.
	    	Bitmap scaled = Bitmap.createScaledBitmap(source, newWidth, newHeight, false);
	        if (scaled != source) {
	            // Picasso's Transformation contract requires the source bitmap to be recycled
	            // whenever a different bitmap is returned.
	            source.recycle();
	        }
	        return scaled;
	    }

	    @Override
	    public String key() {
	    	// Picasso uses this key to tell transformed results apart; for this grid it is
	    	// "200x200".
	    	return width + "x" + height;
	    }
	}
}
