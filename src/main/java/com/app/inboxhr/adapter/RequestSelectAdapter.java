/*
 * Shows the available LeaveType entries as tappable rows, each with a name, an icon loaded from a
 * local file when one is found, and a tinted arrow. Tapping a row stores its LeaveType in
 * FrontEngine.userSettings, hides the keyboard and opens StartRequestActivity. Rows are recycled
 * through a holder in the view tag, with styling done once at inflation and data rebound on every
 * call.
 */
package com.app.inboxhr.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.StartRequestActivity;
import com.app.inboxhr.model.LeaveType;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class RequestSelectAdapter extends BaseAdapter {

	Activity activity;

	private ArrayList<LeaveType> requests;

	/**
	 * Holder of the last bound row, overwritten on each getView call.
	 */
	RequestViewHolder viewHolder;

	Typeface lightFont, boldFont;
	AppUtils pathHelper;

	public RequestSelectAdapter(Activity activity, ArrayList<LeaveType> requests) {

		this.activity = activity;
		this.requests = requests;

		pathHelper = new AppUtils();

	}

	@Override
	public int getCount() {
		return requests.size();
	}

	@Override
	public Object getItem(int pos) {
		return requests.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int pos, View view, ViewGroup parent) {

		if (view == null) {

			viewHolder = new RequestViewHolder();
			LayoutInflater vi;
			vi = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.select_request_list, null);
			viewHolder.titleView = (TextView) view.findViewById(R.id.select_request_title);
			viewHolder.arrowView = (ImageView) view.findViewById(R.id.select_request_arrow);
			viewHolder.imageView = (ImageView) view.findViewById(R.id.select_request_image);
            viewHolder.dividerView = view.findViewById(R.id.select_request_list_bar);

			// Fonts are read from assets for each newly inflated row; only lightFont is applied.
			boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
			lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");

			viewHolder.titleView.setTypeface(lightFont);
            viewHolder.titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

            FrontEngine.getInstance();
			Resources res = activity.getResources();
			int color = FrontEngine.getInstance().getSession().getPrimaryColor();

            // SRC_ATOP tints the icon's opaque pixels with the primary color; the filter is set
            // once per row and stays on whatever image Picasso later loads into the view.
            viewHolder.imageView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

            viewHolder.dividerView.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());


			Drawable arrowDrawable = res.getDrawable(R.mipmap.arrow_icon);
			// SRC_IN keeps the arrow's shape and replaces its color with the secondary color.
			arrowDrawable.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_IN);
			viewHolder.arrowView.setBackgroundDrawable(arrowDrawable);


			view.setTag(viewHolder);

		} else {

			viewHolder = (RequestViewHolder) view.getTag();

		}

		viewHolder.titleView.setText(requests.get(pos).getName());

		String fileName = pathHelper.getLastSplitPart(requests.get(pos).getImageUrl(), "/");

		// Any load still pending for a recycled row is cancelled first, so the previous request's
		// icon cannot replace this one.
		Picasso.with(activity).cancelRequest(viewHolder.imageView);
		// An empty file name, or a file missing from both the media and the files directory, falls
		// back to the sick_icon resource, which is also Picasso's placeholder and error image.
		if (!(fileName.equals(""))) {

			File file = new File(FrontEngine.mediaDirectory, fileName);
			File file1 = new File(this.activity.getFilesDir(), fileName);

			if (file.exists()) {

				Picasso.with(activity)
                        .load(file)
                        .placeholder(R.mipmap.sick_icon)
                        .error(R.mipmap.sick_icon)
                        .into(viewHolder.imageView);

			} else {

				if (file1.exists()) {

					Picasso.with(activity)
							.load(file1)
                            .placeholder(R.mipmap.sick_icon)
                            .error(R.mipmap.sick_icon)
                            .into(viewHolder.imageView);

				} else {

					viewHolder.imageView.setImageResource(R.mipmap.sick_icon);

				}

			}

		} else {
			viewHolder.imageView.setImageResource(R.mipmap.sick_icon);
		}

		// The listener is replaced on every bind, so a recycled row opens the leave type now at
		// its position rather than the one it first showed.
		view.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chosen LeaveType is handed over through the static FrontEngine.userSettings
				// field, not through the Intent.
				FrontEngine.userSettings = requests.get(pos);

				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard using the tapped row's window token before leaving the
				// screen.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

				Intent startRequestIntent = new Intent(activity, StartRequestActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
				// StartRequestActivity in the task instead of stacking another copy on top of
				// them.
				startRequestIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(startRequestIntent);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);

			}
		});

		return view;
	}

	/**
	 * Caches a row's title, icon, arrow and divider views.
	 */
	private class RequestViewHolder {

		private TextView titleView;
		private ImageView arrowView;
        private ImageView imageView;
        private View dividerView;

	}

}
