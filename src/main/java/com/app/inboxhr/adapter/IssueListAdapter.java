/*
 * Lists announcements as issue rows, each with a status badge, author and relative time, avatar
 * and optional highlight, and filters them by title. Two list references are kept: items is what
 * the rows show and allItems is the full set. Both start as the same list, and setItems resets
 * both. IssueFilter searches allItems for titles containing the query, ignoring case, and
 * publishResults swaps the matches into items, so each new query starts again from the full set.
 * getView inflates and styles a row only when none is recycled, then rebinds text, badge, avatar
 * and background for the position.
 */
package com.app.inboxhr.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.Announcement;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class IssueListAdapter extends BaseAdapter implements Filterable {

	private ArrayList<Announcement> items = null;
	private ArrayList<Announcement> allItems = null;

	Typeface boldTypeface, lightTypeface;
	Context context;
	IssueViewHolder holder;
	/**
	 * A fresh GradientDrawable is built on every bind; this field only holds the latest one.
	 */
	GradientDrawable badgeBackground;
	String postedTime = "";
	private IssueFilter filter = new IssueFilter();
	AppUtils utils;
	/**
	 * Ids of announcements whose rows get the secondary colour as background instead of the main
	 * background colour.
	 */
	ArrayList<Integer> highlightIds;

	public IssueListAdapter(Context context, ArrayList<Announcement> items, ArrayList<Integer> highlightIds) {
		super();
		this.context = context;
		this.items = items;
		this.allItems = items;
		this.utils = new AppUtils();
		this.highlightIds = highlightIds;

	}

	public int indexOfIssue(Announcement issue) {
		// Scans the whole visible list and keeps the last match, so with duplicates the highest
		// position wins. With no match it returns 0, the same result as a match at the first
		// position.
		int index = 0;
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).equals(issue)) {
				index = i;
			}
		}
		return index;
	}

	public Announcement getIssue(int index) {
		return items.get(index);
	}

	public void setItems(ArrayList<Announcement> items) {
		// Replacing both references drops any filtered view; the next filter pass searches the new
		// list.
		this.items = items;
		this.allItems = items;

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Filter getFilter() {
		// The field is already created with the adapter, so this branch only recreates it if it
		// was set to null.
		if (filter == null) {
			filter = new IssueFilter();
		}
		return filter;
	}

	@Override
	public Object getItem(int index) {
		return getIssue(index);
	}

	@Override
	public long getItemId(int index) {
		// The id is the position in the currently visible list, so it changes as filtering changes
		// that list.
		return index;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int index, View convertView, ViewGroup convertview) {
		// Only new rows are inflated and styled; recycled rows take their holder back from the
		// tag.
		if (convertView == null) {
			holder = new IssueViewHolder();
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.issue_list_item, null);

			holder.title = (TextView) convertView.findViewById(R.id.issue_list_title);
			holder.designation = (TextView) convertView.findViewById(R.id.issue_list_designation);
			holder.count = (TextView) convertView.findViewById(R.id.issue_list_count);
			holder.checkbox = (RelativeLayout) convertView.findViewById(R.id.issue_list_checkbox);
			holder.tick = (ImageView) convertView.findViewById(R.id.issue_list_tick);
			holder.image = (ImageView) convertView.findViewById(R.id.issue_list_image);
			holder.bar = convertView.findViewById(R.id.issue_list_bar);

			boldTypeface = Typeface.createFromAsset(context.getAssets(), "Univers-Bold.otf");
			lightTypeface = Typeface.createFromAsset(context.getAssets(), "Univers-Light.otf");
			holder.title.setTypeface(lightTypeface);
			holder.designation.setTypeface(lightTypeface);
			holder.count.setTypeface(lightTypeface);

			holder.checkbox.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

			holder.tick.setImageResource(R.mipmap.arrow_icon);
			holder.tick.setVisibility(View.VISIBLE);
			// The tick view shows an arrow icon; SRC_IN keeps its shape and fills it with the
			// alternate background colour.
			holder.tick.setColorFilter(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(), android.graphics.PorterDuff.Mode.SRC_IN);

			holder.title.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			holder.designation.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
			// Badge text takes the main background colour and is drawn over the red or
			// secondary-colour badge set below.
			holder.count.setTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			holder.bar.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			convertView.setTag(holder);
		} else {
			holder = (IssueViewHolder) convertView.getTag();
		}
		Announcement ann = getIssue(index);
		holder.title.setText(ann.getTitle());

		postedTime = utils.getTimeAgo(ann.getCreatedAt(), "yyyy-MM-dd HH:mm:ss");
		holder.designation.setText("Posted by " + ann.getBy().getFirstName() + " " + ann.getBy().getLastName() + "\n" + postedTime);

		// Badge by status: Pending shows "P" and Rejected shows "R" on red, Approved shows the
		// message count on the secondary colour, and any other status shows "I" on the secondary
		// colour.
		if (ann.getStatus().equals("Pending") || ann.getStatus().equals("Rejected")) {
			badgeBackground = new GradientDrawable();
			// Eight radii are four corners, each with an x and a y radius; 100 for each rounds the
			// badge into a pill or a circle, depending on its size.
			badgeBackground.setCornerRadii(new float[] { 100, 100, 100, 100, 100, 100, 100, 100 });
			badgeBackground.setColor(context.getResources().getColor(R.color.color_red));
			if(ann.getStatus().equals("Pending")){
				holder.count.setText("P");
			} else {
				holder.count.setText("R");
			}
			

			// setBackground exists only from API 16, so older devices use the deprecated
			// setBackgroundDrawable.
			if (Build.VERSION.SDK_INT < 16) {
				holder.count.setBackgroundDrawable(badgeBackground);
			} else {
				holder.count.setBackground(badgeBackground);
			}
		} else if (ann.getStatus().equals("Approved")) {
			badgeBackground = new GradientDrawable();
			badgeBackground.setCornerRadii(new float[] { 100, 100, 100, 100, 100, 100, 100, 100 });
			badgeBackground.setColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			// Concatenating with "" turns the count into text, which keeps a numeric count out of
			// the setText(int) overload that expects a resource id.
			holder.count.setText("" + ann.getMessageCount());

			if (Build.VERSION.SDK_INT < 16) {
				holder.count.setBackgroundDrawable(badgeBackground);
			} else {
				holder.count.setBackground(badgeBackground);
			}
		} else {
			badgeBackground = new GradientDrawable();
			badgeBackground.setCornerRadii(new float[] { 100, 100, 100, 100, 100, 100, 100, 100 });
			badgeBackground.setColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			holder.count.setText("I");

			if (Build.VERSION.SDK_INT < 16) {
				holder.count.setBackgroundDrawable(badgeBackground);
			} else {
				holder.count.setBackground(badgeBackground);
			}
		}

		String avatarUrl = ann.getBy().getPictureUrl();
		avatarUrl = utils.getLastSplitPart(avatarUrl, "/");

		// Any pending Picasso load for this image view is cancelled before every branch, so a
		// result meant for an earlier position does not land on the new avatar or placeholder.
		Picasso.with(context).cancelRequest(holder.image);
		holder.image.setBackgroundColor(Color.TRANSPARENT);
		if (!avatarUrl.equals("")) {
			File mediaFile = new File(FrontEngine.mediaDirectory, avatarUrl);
			File internalFile = new File(context.getFilesDir(), avatarUrl);

			if (mediaFile.exists()) {
				Picasso.with(context).load(mediaFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.image);
			} else if (internalFile.exists()) {
				Picasso.with(context).load(internalFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.image);
			} else {
				holder.image.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
				holder.image.setImageResource(R.mipmap.userplaceholder_transparent);
			}

		} else {
			holder.image.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			holder.image.setImageResource(R.mipmap.userplaceholder_transparent);
		}
		
		
		// Both branches set the background, because a recycled row may still carry the highlight
		// from its previous position.
		if(highlightIds.contains(ann.getId())){
			convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		} else {
			convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		}

		return convertView;
	}

	private class IssueViewHolder {
		private ImageView image;
		private TextView title;
		private TextView designation;
		private TextView count;
		private ImageView tick;
		private RelativeLayout checkbox;
		private View bar;

	}

	/**
	 * android.widget.Filter runs performFiltering on a worker thread and publishResults on the UI
	 * thread; only publishResults assigns items.
	 */
	private class IssueFilter extends Filter {

		@Override
		protected void publishResults(CharSequence cs, FilterResults filterResults) {
			// Nothing is filtered when there are no items; keep the current list then
			if (filterResults.values != null) {
				items = (ArrayList<Announcement>) filterResults.values;
			}
			notifyDataSetChanged();

		}

		@SuppressWarnings("unchecked")
		@Override
		protected FilterResults performFiltering(CharSequence cs) {
			// Matching is a case-insensitive substring test on titles: the query "Rep" becomes
			// "rep" and keeps "Report" and "Prepare" but not "Leave".
			String filter = cs.toString().toLowerCase();
			FilterResults result = new FilterResults();
			// When allItems is null or empty, result.values stays null and count stays 0.
			if (allItems != null && allItems.size() > 0) {

				ArrayList<Announcement> original = allItems;

				// Matches keep their order from allItems; the list is sized for the case where
				// every item matches.
				final ArrayList<Announcement> nlist = new ArrayList<Announcement>(original.size());
				int count = original.size();
				Announcement ann;
				for (int i = 0; i < count; i++) {
					ann = original.get(i);
					if (original.get(i).getTitle().toLowerCase().contains(filter)) {
						nlist.add(original.get(i));
					}
				}

				result.values = nlist;
				result.count = nlist.size();
			}
			return result;
		}

	}

}
