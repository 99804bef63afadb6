/*
 * Adapts a list of Resource records into list rows: folders get bold type, a folder icon and a
 * visible arrow, and other entries get light type and a file icon. Filtering keeps the full list
 * in allItems and swaps items for the subset whose names contain the constraint, ignoring case.
 * getCount, getItem and getView all read items, so they see only that subset once publishResults
 * has run. Session colours from FrontEngine are applied once, when a row view is first inflated;
 * text, font and icon are bound on every getView call.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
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
import com.app.inboxhr.model.Resource;

import java.util.ArrayList;

public class DirectoryAdapter extends BaseAdapter implements Filterable {
	
	Activity activity;
	ArrayList<Resource> items;
	ArrayList<Resource> allItems;
	DirectoryViewHolder holder;
	FragmentManager fragmentManager;
	AppUtils utils;
	Typeface boldFont, lightFont;
	private DirectoryFilter filter = new DirectoryFilter();
	
	public DirectoryAdapter(Activity activity, ArrayList<Resource> items, FragmentManager frag) {
		this.activity = activity;
		this.items = items;
		// Both fields start as the same list reference. Filtering replaces only items with a new
		// list, so each later filter still searches the full list given here or to setItems.
		this.allItems = items;
		this.utils = new AppUtils();
		this.fragmentManager = frag;
	}
	
	/**
	 * Scans the currently filtered items with Resource.equals and keeps the last matching
	 * position. It returns 0 both when nothing matches and when the match is at position 0.
	 */
	public int indexOfItem(Resource res){
		int index = 0;
		for (int i = 0; i < items.size(); i++) {
			if(items.get(i).equals(res))
				index = i;
		}
		return index;
	}
	
	public Resource getDirectoryItem(int index){
		return items.get(index);
	}
	
	/**
	 * Resets the filter state too: items and allItems point at the new list again, so any
	 * narrowing from an earlier filter is dropped.
	 */
	public void setItems(ArrayList<Resource> items){
		this.items = items;
		this.allItems = items;
		
	}

	@Override
	public int getCount() {
		return items.size();
	}
	
	
    /**
    *
    * filter content of list by item name
    */
	
   @Override
   public Filter getFilter() {
       if(filter == null)
           filter = new DirectoryFilter();

       return filter;
   }


	@Override
	public Object getItem(int position) {
		return getDirectoryItem(position);
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
		
		// A null convertView means a new row must be inflated and styled. Otherwise the cached
		// holder from the view's tag is reused, along with the styling already on that view.
		if(convertView == null){
			holder = new DirectoryViewHolder();
			// Load fonts from assets
        	boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
        	lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
        	Color.parseColor("#D60035");
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.directory_list_item, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.directory_list_title);
			holder.iconView = (ImageView) convertView.findViewById(R.id.directory_list_icon_image);
			holder.bar = convertView.findViewById(R.id.directory_list_bar);
			holder.arrowView = (ImageView) convertView.findViewById(R.id.directory_award_arrow);
			
			
			holder.nameView.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
			holder.bar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			holder.iconView.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
			Drawable d = activity.getResources().getDrawable(R.mipmap.arrow_icon);
			d.setColorFilter(FrontEngine.getInstance().getSession().getSeparatorColor(), PorterDuff.Mode.SRC_IN);
			holder.arrowView.setBackgroundDrawable(d);
			
			// The holder is stored in the view's tag so that a recycled row skips the findViewById
			// lookups.
			convertView.setTag(holder);
		}else {
			holder = (DirectoryViewHolder) convertView.getTag();
		}
		
		final Resource directory = getDirectoryItem(index);
		holder.nameView.setText(directory.getName());
		// A null type throws NullPointerException here. Both branches set the typeface, the icon
		// and the arrow visibility, so a recycled row never keeps these from the item it showed
		// before.
		if(getDirectoryItem(index).getType().equals("folder")){
				holder.nameView.setTypeface(boldFont);
				holder.iconView.setImageResource(R.mipmap.directory_icon);
				holder.arrowView.setVisibility(View.VISIBLE);
		}else{
			holder.arrowView.setVisibility(View.GONE);
				holder.nameView.setTypeface(lightFont);
				holder.iconView.setImageResource(R.mipmap.file_icon);
		}
		return convertView;
	}
	
	
	
	private class DirectoryViewHolder{
		private TextView nameView;
		private ImageView iconView;
		private ImageView arrowView;
		private View bar;
	}
	
	private class DirectoryFilter extends Filter
    {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // A null constraint throws NullPointerException on toString. An empty constraint
            // matches every name, because contains("") is always true.
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            // Reading allItems rather than items makes each search start from the full list
            // instead of the previous result. For example, "pay" matches both "Payroll.pdf" and
            // "Holiday Pay".
            final ArrayList<Resource> list = allItems;
            

            int count = list.size();
            final ArrayList<Resource> nlist = new ArrayList<Resource>(count);


            for (int i=0; i<count; i++) {
                    final Resource resource =  list.get(i);
                    if(list.get(i).getName().toLowerCase().contains(constraint))
                        nlist.add(list.get(i));
            }
            result.values = nlist;
            result.count = nlist.size();

            return result;
    }

    @SuppressWarnings("unchecked")
	@Override
    protected void publishResults(CharSequence constraint, FilterResults results) {

            // Filter delivers results here on the UI thread. Only items is replaced; allItems is
            // left untouched for the next search.
            items = (ArrayList<Resource>) results.values; // has the filtered values
            notifyDataSetChanged();  // notifies the data with new filtered values

    }
}
}
