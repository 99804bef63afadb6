/*
 * Lists employee and team reviews with a name search and per-row highlighting. The shown list is
 * items, which starts as the same list as filteredItems. ObservationFilter searches filteredItems
 * by the reviewed person's or team's name and replaces items with the matches, while updateItems
 * resets both lists. getView builds a row once per inflated view, then binds title, subtitle,
 * review count, highlight and image from the EmployeeReview at that position, depending on whether
 * it was reviewed for an "Employee" or a team.
 */
package com.app.inboxhr.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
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
import com.app.inboxhr.model.EmployeeReview;
import com.app.inboxhr.model.ProjectRef;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class ObservationListAdapter extends BaseAdapter implements Filterable {
	Context context;
	ObservationViewHolder holder;
	/**
	 * The list currently shown: getCount, getItemAt and getView read it, and publishResults
	 * replaces it with the filter's matches.
	 */
	private ArrayList<EmployeeReview> items;
	/**
	 * The search source, reassigned only by the constructor and updateItems, so each search starts
	 * from the full list rather than from the previous matches.
	 */
	private ArrayList<EmployeeReview> filteredItems;
	
	/**
	 * Ids whose rows get the alternate background colour.
	 */
	ArrayList<Integer> highlightedIds;
	AppUtils utils;
	Typeface boldTypeface;
	Typeface lightTypeface;
	String query = "";
	/**
	 * Created with the adapter, so getFilter returns this same instance on every call.
	 */
	private ObservationFilter filter = new ObservationFilter();

	public ObservationListAdapter(Context context,
			ArrayList<EmployeeReview> items, ArrayList<Integer> highlightedIds) {
		this.context = context;
		this.items = items;
		this.filteredItems = items;
		utils = new AppUtils();
		this.highlightedIds = highlightedIds;
	}
	
	/**
	 * Scans the current items and returns the index of the last element equal to item, so item a
	 * in [a, b, a] gives 2. With no match it returns 0, the same as a match at the first position.
	 */
	public int indexOfItem(EmployeeReview item){
		int index = 0;
		for (int i=0; i<this.items.size(); i++){
			if (this.items.get(i).equals(item)){
				index = i;
			}
		}
		return index;
	}

	public EmployeeReview getItemAt(int position) {
		return this.items.get(position);
	}

	/**
	 * Replaces both the shown list and the search source, dropping any active filter, then
	 * redraws.
	 */
	public void updateItems(ArrayList<EmployeeReview> items) {
		this.items = items;
		this.filteredItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new ObservationFilter();
		}
		return filter;
	}
	
	private class ObservationFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Runs on a worker thread. Both the constraint and each name are lowercased, so the
			// match ignores case, and an empty constraint matches every item.
			constraint = constraint.toString().toLowerCase();
			FilterResults result = new FilterResults();
			ArrayList<EmployeeReview> source = filteredItems;
			final int count = source.size();
			final ArrayList<EmployeeReview> nlist = new ArrayList<EmployeeReview>(
					count);
			String filterableString = "";
			for (int i = 0; i < count; i++) {
				EmployeeReview fm = source.get(i);
				// Employee reviews match on "first last" and others on the team name; the query
				// "ann s" matches "Ann Smith".
				if (source.get(i).getReviewedFor().equals("Employee")) {
					filterableString = source.get(i).getReviewed().getToEmployee().getFirstName() + " "
							+ source.get(i).getReviewed().getToEmployee().getLastName();
				} else {
					filterableString = source.get(i).getReviewed().getToTeam()
							.getName();
				}
				if (filterableString.toLowerCase().contains(constraint)) {
					nlist.add(source.get(i));
				}
			}
			result.values = nlist;
			result.count = nlist.size();
			return result;
		}

		@SuppressWarnings({ "unchecked" })
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults result) {
			// Runs on the UI thread; the matches become the shown list, while filteredItems keeps
			// the full one.
			items = (ArrayList<EmployeeReview>) result.values;
			notifyDataSetChanged();
		}
	}

	@Override
	public Object getItem(int position) {
		return getItemAt(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// New row: inflate, find and style the views once and keep them in the holder tag. The
		// tick icon shows an arrow tinted in the separator colour, with SRC_IN keeping the icon's
		// shape but replacing its colours.
		if (convertView == null) {
			holder = new ObservationViewHolder();
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater
					.inflate(R.layout.observation_list_item, null); // Inflate
																	// your xml
																	// list
																	// model
			holder.title = (TextView) convertView
					.findViewById(R.id.observation_list_title);
			holder.designation = (TextView) convertView
					.findViewById(R.id.observation_list_designation);
			holder.reviews = (TextView) convertView
					.findViewById(R.id.observation_list_reviews);
			holder.checkbox = (RelativeLayout) convertView
					.findViewById(R.id.observation_list_checkbox);
			holder.tickIcon = (ImageView) convertView
					.findViewById(R.id.observation_list_tick);
			holder.image = (ImageView) convertView
					.findViewById(R.id.observation_list_image);
			holder.bar = convertView
					.findViewById(R.id.observation_list_bar);

			boldTypeface = Typeface.createFromAsset(context.getAssets(),
					"Univers-Bold.otf");
			lightTypeface = Typeface.createFromAsset(context.getAssets(),
					"Univers-Light.otf");

			holder.title.setTypeface(lightTypeface);
			holder.designation.setTypeface(lightTypeface);
			holder.reviews.setTypeface(lightTypeface);

			holder.checkbox.setBackgroundColor(context.getResources().getColor(
					android.R.color.transparent));
			holder.tickIcon.setImageResource(R.mipmap.arrow_icon);
			holder.tickIcon.setVisibility(View.VISIBLE);

			holder.tickIcon.setColorFilter(FrontEngine.getInstance()
					.getSession().getSeparatorColor(), android.graphics.PorterDuff.Mode.SRC_IN);

			holder.title.setTextColor(FrontEngine.getInstance().getSession()
					.getMainTextColor());
			holder.designation.setTextColor(FrontEngine.getInstance()
					.getSession().getSecondaryTextColor());
			holder.reviews.setTextColor(FrontEngine.getInstance().getSession()
					.getSecondaryColor());

			holder.bar.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());

			convertView.setTag(holder);
		} else {
			holder = (ObservationViewHolder) convertView.getTag();
		}
		// Reset on every call; the branch below sets it from the person's picture URL or the
		// team's image URL.
		String filename = "";
		EmployeeReview item = getItemAt(position);
		if (item.getReviewedFor().equals("Employee")) {
			holder.title.setText(item.getReviewed().getToEmployee()
					.getFirstName() + " " + item.getReviewed().getToEmployee().getLastName());
			holder.designation.setText(item.getReviewed()
					.getToEmployee().getEmployeeDesignation()
					+ ", " + item.getReviewed().getToEmployee().getDepartmentName());
			filename = utils.getLastSplitPart(
					item.getReviewed().getToEmployee().getPictureUrl(), "/");
			// Both branches set a colour because a recycled row may still carry the previous row's
			// highlight. Highlighted rows use the alternate background colour and others the main
			// one, as in the discussion list.
			if(highlightedIds.contains(item.getReviewed().getToEmployee().getId())){
				convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			}else{
				convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			}
		} else {
			holder.title.setText(item.getReviewed().getToTeam().getName());
			// Team rows join the team's project names with ", ", so projects A, B and C give "A,
			// B, C" and a team with no projects gets an empty subtitle.
			StringBuilder sb = new StringBuilder();
			if (item.getReviewed().getToTeam().getProjects().size() > 0) {
				for (int j = 0; j < item.getReviewed().getToTeam().getProjects().size(); j++) {
					sb.append(item.getReviewed().getToTeam().getProjects().get(j).getName());
					if (j < item.getReviewed().getToTeam().getProjects().size() - 1) {
						sb.append(", ");
					}
				}
			}
			holder.designation.setText(sb.toString());
			filename = utils
					.getLastSplitPart(item.getReviewed().getToTeam().getImageUrl(),
							"/");
			// Same highlight rule as employee rows, keyed by the team id.
			if(highlightedIds.contains(item.getReviewed().getToTeam().getId())){
				convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
			}else{
				convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			}
		}
		// A count of one gives "1 review"; any other count, including 0, gives the plural, such as
		// "0 reviews".
		if (item.getReviewCount() == 1) {
			holder.reviews.setText(item.getReviewCount() + " review");
		} else {
			holder.reviews.setText(item.getReviewCount() + " reviews");
		}
		// Cancelling any pending load and clearing the background first keeps a recycled row from
		// showing the previous item's image or a separator colour left by a fallback.
		Picasso.with(context).cancelRequest(holder.image);
		holder.image.setBackgroundColor(Color.TRANSPARENT);
		// A non-empty name is looked up first in FrontEngine.mediaDirectory and then in the app's
		// files directory. With no name or no file, the placeholder is shown over the separator
		// colour.
		if (!filename.equals("")) {
			File file = new File(FrontEngine.mediaDirectory, filename);
			File file1 = new File(context.getFilesDir(), filename);
			if (file.exists()) {
				Picasso.with(context)
						.load(file)
						.placeholder(R.mipmap.userplaceholder_transparent)
						.error(R.mipmap.userplaceholder_transparent)
						.into(holder.image);
			} else if (file1.exists()) {
				Picasso.with(context)
						.load(file1)
						.placeholder(R.mipmap.userplaceholder_transparent)
						.error(R.mipmap.userplaceholder_transparent)
						.into(holder.image);
			} else {
				holder.image.setBackgroundColor(FrontEngine.getInstance()
						.getSession().getSeparatorColor());
				holder.image
						.setImageResource(R.mipmap.userplaceholder_transparent);
			}
		} else {
			holder.image.setBackgroundColor(FrontEngine.getInstance()
					.getSession().getSeparatorColor());
			holder.image.setImageResource(R.mipmap.userplaceholder_transparent);
		}
		return convertView;
	}

	/**
	 * Holds a row's views; checkbox and tickIcon are styled once per inflated row and are not
	 * changed during binding.
	 */
	private class ObservationViewHolder {
		private TextView title;
		private TextView designation;
		private TextView reviews;
		
		private ImageView tickIcon;
		private ImageView image;
		private View bar;
		
		private RelativeLayout checkbox;
	}
}
