/*
 * Lists employees for picking, marking with a tick those whose numeric id is in
 * FrontEngine.pendingNotificationIds, and narrows the list by name through a Filter. The
 * constructor points both members (what is shown) and allMembers (what is searched) at the same
 * list. Filtering builds a new list and swaps only members, so getCount, getMember and getView
 * then follow the filtered list while allMembers stays whole. Rows are recycled through a holder
 * in the view tag, and avatars are loaded from local files with Picasso or replaced by a
 * placeholder.
 */
package com.app.inboxhr.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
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
import com.app.inboxhr.model.Employee;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MemberSelectAdapter extends BaseAdapter implements Filterable {

	Activity activity;
	boolean selectable;
	/**
	 * The list currently shown; replaced by each filter result.
	 */
	private ArrayList<Employee> members;
	/**
	 * The full list every search runs against; only assigned in the constructor.
	 */
	private ArrayList<Employee> allMembers;
	/**
	 * Holder of the last bound row; getView overwrites it on each call.
	 */
	MemberViewHolder viewHolder;
	AppUtils pathHelper;

    Typeface lightFont, boldFont;

    private MemberFilter filter = new MemberFilter();

    /**
     * Scans the shown list with equals and returns the last matching index; when no member matches
     * it returns 0, the same value as a match on the first row.
     */
    public int indexOfMember(Employee member) {

        int index = 0;

        for (int i = 0; i < members.size(); i++) {
            if (members.get(i).equals(member))
                index = i;
        }

        return index;

    }

    private class MemberFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Matching is case-insensitive: both the query and "first last" are lowercased, so
            // "smi" keeps "Joanne Smith". An empty query keeps every member, since every string
            // contains the empty string.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Always searches the full list, so narrowing a query and then widening it again
            // brings members back.
            final ArrayList<Employee> list = allMembers;

            int count = list.size();
            // Sized to the full count, the most the result can hold.
            final ArrayList<Employee> nlist = new ArrayList<Employee>(count);

            for (int i = 0; i < count; i++) {
                Employee filterableString = list.get(i);
                if ((allMembers.get(i).getFirstName() + " " + allMembers.get(i).getLastName()).toLowerCase().contains(filterString)) {
                    nlist.add(allMembers.get(i));
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swaps in the filtered list and redraws; allMembers is left as it was.
            members = (ArrayList<Employee>) results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Positions index the shown list, which after filtering can be shorter than the full one.
     */
    public Employee getMember(int pos) {
        return this.members.get(pos);
    }

	public MemberSelectAdapter(Activity activity, ArrayList<Employee> members, boolean selectable) {

		this.activity = activity;
		this.members = members;
        // Both fields hold the same list object until the first filter result replaces members.
        this.allMembers = members;
		this.selectable = selectable;

		pathHelper = new AppUtils();

	}

	@Override
	public int getCount() {
		return this.members.size();
	}

    @Override
    public Filter getFilter() {
        if (filter == null){
            filter = new MemberFilter();
        }
        return filter;
    }

	@Override
	public Object getItem(int pos) {
		return getMember(pos);
	}

	@Override
	public long getItemId(int pos) {
		// Ids are positions within the shown list, so they change after filtering.
		return pos;
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int pos, View view, ViewGroup parent) {

		// Fonts, the rounded checkbox frame and colors are set only when a row is inflated; a
		// recycled row keeps them and only its data is rebound below.
		if (view == null) {

			viewHolder = new MemberViewHolder();
			LayoutInflater vi;
			vi = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.select_member_list_item, null);

			viewHolder.titleView = (TextView) view.findViewById(R.id.select_member_list_title);
			viewHolder.designationView = (TextView) view.findViewById(R.id.select_member_list_designation);
            viewHolder.rowDivider = view.findViewById(R.id.select_member_list_bar);
            viewHolder.checkboxView = (RelativeLayout) view.findViewById(R.id.select_member_list_checkbox);
			viewHolder.tickView = (ImageView) view.findViewById(R.id.select_member_list_tick);
			viewHolder.imageView = (ImageView) view.findViewById(R.id.select_member_list_image);

			boldFont = Typeface.createFromAsset(this.activity.getAssets(), "Univers-Bold.otf");
			lightFont = Typeface.createFromAsset(this.activity.getAssets(), "Univers-Light.otf");

			viewHolder.titleView.setTypeface(lightFont);
            viewHolder.designationView.setTypeface(lightFont);
            // The checkbox frame is filled with the main background color, has all four corners
            // rounded by 5 pixels (eight values: an x and a y radius per corner) and a 2-pixel
            // stroke in the secondary color.
            GradientDrawable draw = new GradientDrawable();
            draw.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            viewHolder.rowDivider.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            draw.setCornerRadii(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 });
            draw.setStroke(2, FrontEngine.getInstance().getSession().getSecondaryColor());
            // View.setBackground exists only from API 16, so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < 16)
                viewHolder.checkboxView.setBackgroundDrawable(draw);
            else
                viewHolder.checkboxView.setBackground(draw);
            view.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
			view.setTag(viewHolder);

		} else {

			viewHolder = (MemberViewHolder) view.getTag();

		}

		final Employee individual = getMember(pos);

		viewHolder.tickView.setVisibility(View.VISIBLE);

        FrontEngine.getInstance();
        // The tick drawable is fetched on every bind and tinted only for picked members.
        Drawable tickDrawable = this.activity.getResources().getDrawable(R.mipmap.check_icon);

		// Members already picked show a tinted tick
		if (FrontEngine.pendingNotificationIds.contains(Integer.parseInt(members.get(pos).getId()))) {

			viewHolder.tickView.setVisibility(View.VISIBLE);
            tickDrawable.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_IN);
			viewHolder.tickView.setBackgroundDrawable(tickDrawable);

            viewHolder.titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            viewHolder.designationView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

		} else {

			// Hiding the tick here keeps a recycled row from showing the tick of the member it
			// displayed before.
			viewHolder.tickView.setVisibility(View.GONE);

            viewHolder.titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            viewHolder.designationView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

		}

		viewHolder.titleView.setText(individual.getFirstName() + " " + individual.getLastName());

        viewHolder.designationView.setText(individual.getDesignation());

		// Local file name taken from the picture URL with getLastSplitPart on "/"; an empty result
		// skips straight to the placeholder.
		String fileName = pathHelper.getLastSplitPart(individual.getPictureUrl(), "/");

		if (!(fileName.equals("")) && !(fileName.isEmpty())) {

			File file = new File(FrontEngine.mediaDirectory, fileName);
			File file1 = new File(this.activity.getFilesDir(), fileName);
			// The media directory is checked first, then the app's files directory; Picasso shows
			// the placeholder while decoding and on error.
			if (file.exists()) {

				Picasso.with(activity)
						.load(file)
						.placeholder(R.mipmap.userplaceholder_transparent)
						.error(R.mipmap.userplaceholder_transparent)
						.into(viewHolder.imageView);

			} else {

				if (file1.exists()) {

					Picasso.with(activity)
							.load(file1)
							.placeholder(R.mipmap.userplaceholder_transparent)
							.error(R.mipmap.userplaceholder_transparent)
							.into(viewHolder.imageView);

				} else {

                    // Cancelling any pending Picasso load for this recycled ImageView keeps an
                    // earlier member's photo from arriving after the placeholder is set.
                    Picasso.with(activity).cancelRequest(viewHolder.imageView);
                    viewHolder.imageView.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
					viewHolder.imageView.setImageResource(R.mipmap.userplaceholder_transparent);
				}

			}

		} else {

            Picasso.with(activity).cancelRequest(viewHolder.imageView);
            viewHolder.imageView.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
			viewHolder.imageView.setImageResource(R.mipmap.userplaceholder_transparent);

		}

		return view;
	}

	/**
	 * Caches one row's views; filled once at inflation and stored in the row's tag.
	 */
	private class MemberViewHolder {

		private TextView titleView;
        private TextView designationView;
        private ImageView tickView;
        private ImageView imageView;
        private RelativeLayout checkboxView;
        View rowDivider;

	}

}
