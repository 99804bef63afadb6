/*
 * Shows notifications as rows of HTML-formatted text, a relative time and an image. getView
 * inflates and styles a row only when no recycled view is passed and keeps its views in a
 * NotificationViewHolder tag. On every call it binds the notification at that position:
 * Html.fromHtml parses the text, the creation time becomes a relative phrase with a fixed set of
 * phrases capitalised, and Picasso loads the image from a local file when one exists.
 */
package com.app.inboxhr.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.Notification;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class NotificationListAdapter extends BaseAdapter{
	Activity activity;
	private ArrayList<Notification> items;
	NotificationViewHolder holder;
	AppUtils utils;
	/**
	 * Scratch value for the phrase built during one getView call; it carries no meaning between
	 * calls.
	 */
	String relativeTime = "";
	Typeface boldTypeface;
	Typeface lightTypeface;
	
	public NotificationListAdapter(Activity activity, ArrayList<Notification> items){
		this.activity = activity;
		this.items = items;
		utils = new AppUtils();
	}
	
	public Notification getNotification(int position){
		return this.items.get(position);
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getNotification(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only new rows load typefaces, inflate the layout and set colours; recycled rows take the
		// holder from their tag.
		if (convertView == null) {
			boldTypeface = Typeface.createFromAsset(activity.getAssets(),
					"Univers-Bold.otf");
			lightTypeface = Typeface.createFromAsset(activity.getAssets(),
					"Univers-Light.otf");
			holder = new NotificationViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.notification_list_item,
					null);
			holder.textView = (TextView) convertView
					.findViewById(R.id.notification_text);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.notification_time);

			holder.imageView = (ImageView) convertView
					.findViewById(R.id.notification_dp);

			holder.barView = convertView
					.findViewById(R.id.notification_bar);

			holder.textView.setTypeface(lightTypeface);
			holder.timeView.setTypeface(lightTypeface);

			holder.textView.setTextColor(FrontEngine.getInstance().getSession()
					.getMainTextColor());
			holder.timeView.setTextColor(FrontEngine.getInstance().getSession()
					.getSecondaryTextColor());

			holder.barView.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());

			convertView.setTag(holder);
		} else {
			holder = (NotificationViewHolder) convertView.getTag();
		}
		
		Notification item = getNotification(position);
		holder.textView.setText(Html.fromHtml(item.getText()));

		String dateString = item.getCreatedAt();
		// createdAt is parsed with the pattern "yyyy-MM-dd HH:mm:ss". The returned phrase is
		// compared with seven exact strings, so "yesterday" becomes "Yesterday", and any other
		// phrase is shown unchanged. The match is case-sensitive, so only "last Year" with a
		// capital Y is rewritten.
		relativeTime = utils.getTimeAgo(dateString, "yyyy-MM-dd HH:mm:ss");
		if (relativeTime.equals("an hour ago")){
			relativeTime = "An hour ago";
		}
		if (relativeTime.equals("just now")){
			relativeTime = "Just now";
		}
		if (relativeTime.equals("a minute ago")){
			relativeTime = "A minute ago";
		}
		if (relativeTime.equals("last Year")){
			relativeTime = "Last year";
		}
		if (relativeTime.equals("last week")){
			relativeTime = "Last week";
		}
		if (relativeTime.equals("last month")){
			relativeTime = "Last month";
		}
		if (relativeTime.equals("yesterday")){
			relativeTime = "Yesterday";
		}
		holder.timeView.setText(relativeTime);
		// Cancels any load still pending for this ImageView, so an image requested for the row's
		// previous item can't land on the new one.
		Picasso.with(activity).cancelRequest(holder.imageView);
		// The placeholder is shown in three cases: no URL (main background colour), a URL giving
		// an empty file name, or no matching file (separator colour in both).
		if (item.getImageUrl() != null) {
			String filename = utils.getLastSplitPart(
					item.getImageUrl(), "/");
			if (!filename.equals("")) {
				// The file is looked for first in FrontEngine.mediaDirectory and then in the app's
				// files directory; only local files are loaded.
				File file = new File(FrontEngine.mediaDirectory, filename);
				File file1 = new File(activity.getFilesDir(), filename);
				if (file.exists()) {
					Picasso.with(activity)
							.load(file)
							.placeholder(
									R.mipmap.userplaceholder_transparent)
							.error(
									R.mipmap.userplaceholder_transparent)
							.into(holder.imageView);
				} else if (file1.exists()) {
					Picasso.with(activity)
							.load(file1)
							.placeholder(
									R.mipmap.userplaceholder_transparent)
							.error(
									R.mipmap.userplaceholder_transparent)
							.into(holder.imageView);
				} else {
					holder.imageView
							.setBackgroundColor(FrontEngine
									.getInstance().getSession().getSeparatorColor());
					holder.imageView
							.setImageResource(R.mipmap.userplaceholder_transparent);
				}
			} else {
				holder.imageView
						.setBackgroundColor(FrontEngine
								.getInstance().getSession().getSeparatorColor());
				holder.imageView
						.setImageResource(R.mipmap.userplaceholder_transparent);
			}
		} else {
			holder.imageView
					.setBackgroundColor(FrontEngine.getInstance()
							.getSession().getMainBackgroundColor());
			holder.imageView
					.setImageResource(R.mipmap.userplaceholder_transparent);
		}
		return convertView;
	}
	
	/**
	 * Holds a row's views so getView looks them up only once per inflated row.
	 */
	private class NotificationViewHolder {
		private TextView textView;
		private TextView timeView;
		private ImageView imageView;
		private View barView;
	}

}
