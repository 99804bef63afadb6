/*
 * Shows an editable list of poll option strings, each row with a cross icon that removes its
 * option from the list passed in. Rows are inflated and styled with the session colors only when
 * no recycled view is given, with their views kept in a PollOptionViewHolder tag. Removing an
 * option also recolors a footer TextView supplied by the caller and sets the static
 * FrontEngine.isLoading flag by how many options remain.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;

import java.util.ArrayList;

public class PollOptionAdapter extends BaseAdapter
{
	Activity activity;
	Typeface typeface;
    /**
     * This is the caller's list object, so removals in the click handler change it directly.
     */
    private ArrayList<String> options;
    PollOptionViewHolder holder;
    TextView footerText;
        
    private class PollOptionViewHolder 
    {
        private TextView titleText;
        private ImageView crossIcon;
        private View optionBar;
    }
            
    public PollOptionAdapter(Activity activity,ArrayList<String> options, TextView footerText) 
    {
        this.activity = activity;
        this.options = options;
        this.footerText = footerText;
    }

    @Override
    public int getCount()
    {
        return options.size();
    }
    
    @Override
    public Object getItem(int index)
    {
        return options.get(index);
    }
    
    @Override
    public long getItemId(int index)
    {
        return index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // The typeface and colors are applied only when a row is inflated and stay with the view
        // when it is reused.
        if (convertView == null) 
        {
            holder = new PollOptionViewHolder();
            typeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.poll_option_list_item, null);
            
            holder.titleText = (TextView) convertView.findViewById(R.id.poll_option_item_title);
            holder.crossIcon = (ImageView) convertView.findViewById(R.id.poll_option_item_cross);
            holder.optionBar = convertView.findViewById(R.id.poll_option_item_bar);
            
            holder.optionBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            holder.titleText.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());  
            holder.titleText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            holder.crossIcon.setColorFilter(FrontEngine.getInstance().getSession().getMainTextColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);
            
            holder.titleText.setTypeface(typeface);
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (PollOptionViewHolder) convertView.getTag();
        }
        
        holder.titleText.setText(options.get(position));
        // A new listener is set on every bind. It takes the row index from the clicked view's id,
        // which is set below, and not from position.
        holder.crossIcon.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int id = v.getId();
				// Clicks on the cross do nothing while FrontEngine.isUpdating is true.
				if (!FrontEngine.isUpdating)
				{
					// v.getId() is an int, so this calls List.remove(int) and removes by index,
					// not by value.
					options.remove(id);
					// The count is taken after the removal. With 3 options, removing one leaves 2,
					// so isLoading becomes true and the footer takes the main text color; removing
					// one of 2 leaves 1, which sets false and the separator color.
					if(options.size()>1)
					{
						FrontEngine.isLoading = true;	
						footerText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
					}
					else
					{
						FrontEngine.isLoading = false;
						footerText.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
					}
					
					// Rebinding sets every row's view id again, so the indexes stay in line with
					// the shortened list.
					notifyDataSetChanged();
				}
			}	
		
         });
        // the row position is kept as the view id so the click handler knows which option to remove
        holder.crossIcon.setId(position);
        return convertView;
    }
    
  
}
