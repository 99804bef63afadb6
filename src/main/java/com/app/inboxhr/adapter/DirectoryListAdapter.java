/*
 * Shows Request entries as rows with a name, a folder or file icon and an arrow, and narrows the
 * rows by name when a search runs. The adapter holds two list references: originalItems is the
 * full set that DirectoryFilter searches, and items is what getCount, getItem and getView read.
 * setItems points both at a new list, while a finished filter replaces only items, so every search
 * starts again from the full set. Colours come from the current FrontEngine session, and each row
 * keeps its view holder in the view's tag for recycling.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.Request;

import java.util.ArrayList;

public class DirectoryListAdapter extends BaseAdapter implements Filterable {
    /**
     * items and originalItems start as the same list object and only differ once a filter
     * publishes a new list.
     */
    ArrayList<Request> items, originalItems;
    Activity activity;
    DirectoryViewHolder holder;
    AppUtils formatter;
    FragmentManager fragmentManager;
    private DirectoryFilter filter = new DirectoryFilter();
    Typeface lightTypeface, boldTypeface;
    ArrayList<ArrayList<Integer>> selectedIdGroups;

    public DirectoryListAdapter(Activity activity, ArrayList<Request> items, FragmentManager fragmentManager, ArrayList<ArrayList<Integer>> selectedIdGroups) {
        this.activity = activity;
        this.items = items;
        this.originalItems = items;
        this.formatter = new AppUtils();
        this.fragmentManager = fragmentManager;
        this.selectedIdGroups = selectedIdGroups;
    }

    /**
     * The loop overwrites index on each match, so the result is the last equal position, and 0
     * both for a match at the head and for no match at all.
     */
    public int indexOf(Request object) {
        int index = 0;
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).equals(object)) {
                index = i;
            }
        }
        return index;
    }

    public Request getDirectoryItem(int index) {
        return this.items.get(index);
    }

    /**
     * Resetting originalItems too drops any earlier filter result, so the whole new list shows
     * until the next search.
     */
    public void setItems(ArrayList<Request> itemArray) {
        this.items = itemArray;
        this.originalItems = itemArray;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Filter getFilter() {
        if (filter == null)
            filter = new DirectoryFilter();
        return filter;
    }

    @Override
    public Object getItem(int i) {
        return getDirectoryItem(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an entry's id changes when filtering or setItems
        // moves it.
        return i;
    }

    @Override
    public View getView(int i, View vw, ViewGroup parent) {

        // Only a newly inflated row pays for inflation, loading typefaces from assets and session
        // colouring; a recycled row takes its holder from the tag and gets only the per-entry
        // updates below.
        if(vw == null) {
            holder = new DirectoryViewHolder();

            // Typefaces
            boldTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
            lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");

            int intensityColor = Color.parseColor("#D60035");

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vw = inflater.inflate(R.layout.directory_list_item, null);

            holder.titleView = (TextView) vw.findViewById(R.id.directory_list_title);
            holder.iconView = (ImageView) vw.findViewById(R.id.directory_list_icon_image);
            holder.barView = vw.findViewById(R.id.directory_list_bar);

            holder.titleView.setTypeface(lightTypeface);

            holder.arrowView = (ImageView) vw.findViewById(R.id.directory_award_arrow);

            holder.titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            holder.barView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            holder.iconView.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);

            Drawable arrowDrawable = activity.getResources().getDrawable(R.mipmap.arrow_icon);
            arrowDrawable.setColorFilter(FrontEngine.getInstance().getSession().getSeparatorColor(), PorterDuff.Mode.SRC_IN);
            holder.arrowView.setBackgroundDrawable(arrowDrawable);

            vw.setTag(holder);
        }
        else {
            holder = (DirectoryViewHolder) vw.getTag();
        }

        Request histotyEntry = getDirectoryItem(i);

        holder.titleView.setText(histotyEntry.getName());

        // The row is highlighted when the entry's id is in any group. Each group without the id
        // sets the plain background, and the first group with it sets the secondary colour and
        // stops, so the last colour set wins: with groups [[3],[7]] and id 7 the row is set plain,
        // then secondary. No groups gives plain.
        if(selectedIdGroups.size() > 0) {
            outerloop:
            for (ArrayList<Integer> selectedIds : selectedIdGroups) {
                if (selectedIds.contains(histotyEntry.getId())) {
                    vw.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                    break outerloop;
                } else
                    vw.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            }
        }
        else
            vw.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

        // Both branches set icon, arrow visibility and typeface, because a recycled row still
        // shows whatever its previous entry set.
        if(histotyEntry.getType().equals("folder")) {
            holder.iconView.setImageResource(R.mipmap.directory_icon);
            holder.arrowView.setVisibility(View.VISIBLE);
            holder.titleView.setTypeface(boldTypeface);
        }
        else {
            holder.titleView.setTypeface(lightTypeface);
            holder.iconView.setImageResource(R.mipmap.file_icon);
            holder.arrowView.setVisibility(View.GONE);
        }

        return vw;
    }

    private class DirectoryFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence keyword) {
            // Lower-casing the keyword and each name gives a case-insensitive substring match; an
            // empty keyword keeps every entry.
            keyword = keyword.toString().toLowerCase();
            FilterResults result = new FilterResults();

            // Reading originalItems rather than items applies each keyword to the full list, not
            // to the previous result.
            ArrayList<Request> originalList = originalItems;
            int count = originalList.size();

            ArrayList<Request> filteredArrayList = new ArrayList<Request>(count);

            for (int i = 0; i < count; i++) {
                Request appointment = originalList.get(i);
                if (originalList.get(i).getName().toLowerCase().contains(keyword)) {
                    filteredArrayList.add(originalList.get(i));
                }
            }
            result.values = filteredArrayList;
            result.count = filteredArrayList.size();

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Filter runs this on the UI thread after performFiltering; only items changes, so
            // originalItems stays whole for the next search.
            items = (ArrayList<Request>) results.values;
            notifyDataSetChanged();
        }

    }

    private class DirectoryViewHolder {
        private TextView titleView;
        private ImageView iconView, arrowView;
        private View barView;
    }

}
