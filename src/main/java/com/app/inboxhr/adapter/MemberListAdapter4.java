/*
 * Lists Workspace entries with a name, a comma-joined line of project names, a photo and an arrow
 * icon, and can narrow the list with a case-insensitive name search. members is the list the
 * adapter shows and indexes, while filteredMembers keeps the list passed to the constructor.
 * MemberFilter reads from filteredMembers, replaces members with its matches and calls
 * notifyDataSetChanged. getView inflates and styles a row only when no recycled view is given and
 * keeps its views in a MemberViewHolder tag. On every call it rebinds text, colors and the photo,
 * which is looked up in FrontEngine.mediaDirectory, then in the app's files directory, with a
 * placeholder otherwise.
 */
package com.app.inboxhr.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.app.inboxhr.model.Workspace;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class MemberListAdapter4 extends BaseAdapter implements Filterable
{
	Activity activity;
	/**
	 * Shared across getView calls and reassigned on each one, so it only refers to the row being
	 * bound.
	 */
	MemberViewHolder holder;
	Typeface boldFont, lightFont;
    AppUtils helper;
    /**
     * Created when the adapter is built, so the null check in getFilter only matters if this field
     * is later cleared.
     */
    private MemberFilter memberFilter = new MemberFilter();
   
    boolean singleSelect;
    
    /**
     * Both fields start as the same list object; a filter pass replaces only members, so
     * filteredMembers still holds the full list for the next search.
     */
    private ArrayList<Workspace> members, filteredMembers;
        
    private class MemberViewHolder 
    {
        private TextView nameView,designationView;
        private ImageView photoView, tickIcon;
        private RelativeLayout checkboxLayout;
        View bar;
    }
            
    public MemberListAdapter4(Activity activity,ArrayList<Workspace> members, boolean singleSelect) 
    {
        this.activity = activity;
        this.members = members;
        this.filteredMembers = members;
        this.singleSelect = singleSelect;
        this.helper = new AppUtils();
    }
    
    /**
     * Searches the list currently shown, which may be filtered, using equals. It returns the last
     * matching index and 0 when nothing matches, so a result of 0 cannot tell a first-row match
     * from no match.
     */
    public int indexOfMember(Workspace M)
    {
    	int index = 0;
    	for(int i=0;i<members.size();i++)
    	{
    		if(members.get(i).equals(M))
    			index=i;
    	}
    	return index;
    }
    
    /**
     * Indexes members, so after a search the positions refer to the filtered list.
     */
    public Workspace getMember(int index)
    {
    	return members.get(index);
    }

    /**
     * After a search this is the number of matches, not the size of the list given to the
     * constructor.
     */
    @Override
    public int getCount()
    {
        return members.size();
    }
    
    @Override
    public Filter getFilter() 
    {
        if (memberFilter == null) 
        {
        	memberFilter = new MemberFilter();
        }
        return memberFilter;
    }
    
    // matches names against the complete list given to the constructor
    private class MemberFilter extends Filter
    {
        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // Runs on Filter's background thread. Both sides are lower-cased, so a search for
            // "LES" matches a name such as "Sales Team". An empty constraint matches every name
            // and brings back the full list. A null constraint throws NullPointerException at
            // toString.
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();
            ArrayList<Workspace> filteredItems = filteredMembers;
            
            final int count = filteredItems.size();
            final ArrayList<Workspace> nlist = new ArrayList<Workspace>(count);

            for (int i = 0; i < count; i++)
            {
                if (filteredItems.get(i).getName().toLowerCase().contains(constraint)) {
                    nlist.add(filteredItems.get(i));
                }
            }
            
            result.values = nlist;
            result.count = nlist.size();
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) 
        {

            // Runs on the UI thread. Replacing members changes what getCount, getMember and
            // getView return, and notifyDataSetChanged redraws the list from the new contents.
            members = (ArrayList<Workspace>) results.values;
            notifyDataSetChanged();

        }
    }

    @Override
    public Object getItem(int index)
    {
        return getMember(index);
    }
    
    @Override
    public long getItemId(int index)
    {
        return index;
    }

    @SuppressLint("ResourceAsColor")
	@Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // The fonts, separator bar and row background are set only when a row is inflated and stay
        // with the view when it is recycled.
        if (convertView == null) 
        {
        	holder = new MemberViewHolder();
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.select_member_list_item, null);
            
            holder.nameView = (TextView) convertView.findViewById(R.id.select_member_list_title);
            holder.designationView = (TextView) convertView.findViewById(R.id.select_member_list_designation);
            holder.bar = convertView.findViewById(R.id.select_member_list_bar);
            holder.checkboxLayout = (RelativeLayout)convertView.findViewById(R.id.select_member_list_checkbox);
            holder.tickIcon = (ImageView)convertView.findViewById(R.id.select_member_list_tick);
            holder.photoView = (ImageView) convertView.findViewById(R.id.select_member_list_image);
                       
            boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
            lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
            holder.nameView.setTypeface(lightFont);
            holder.designationView.setTypeface(lightFont);
            holder.bar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            convertView.setTag(holder);
        } 
        else 
        {
        	holder = (MemberViewHolder) convertView.getTag();
        }

        Workspace c = getMember(position);
        // The arrow's visibility, image and tint are set again on every bind, so a recycled row
        // always shows the arrow in the main text color.
        holder.tickIcon.setVisibility(View.VISIBLE);
        holder.tickIcon.setImageResource(R.mipmap.arrow_icon);
        
        holder.tickIcon.setColorFilter(FrontEngine.getInstance().getSession().getMainTextColor(),PorterDuff.Mode.SRC_ATOP);
        holder.nameView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        holder.designationView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        holder.nameView.setText(c.getName());
        
        // Joins project names with ", " and no trailing separator. Projects named A, B and C give
        // "A, B, C", one project gives just its name, and none leave the line empty.
        String projectsString = "";
        if(c.getProjects().size() > 0)
        {
        	for(int p=0;p<c.getProjects().size();p++)
        	{
        		projectsString+=c.getProjects().get(p).getName();
        		if(p < c.getProjects().size()-1)
        		{
        			projectsString+=", ";
        		}
        	}
        }
        holder.designationView.setText(projectsString);
        String filename = helper.getLastSplitPart(c.getImageUrl(),"/");
        // Cancels any pending load for this recycled ImageView before a source is chosen, so an
        // image requested for an earlier row cannot arrive over this one.
        Picasso.with(activity).cancelRequest(holder.photoView);
        
        // Both checks test for an empty name. An empty name and a missing file end the same way,
        // with the separator-colored background and the placeholder image.
        if(filename.equals("")||filename.isEmpty())
        {
        	holder.photoView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        	holder.photoView.setImageResource(R.mipmap.userplaceholder_transparent);  
        }
        else
        {
        	// The media directory is tried first, and the files directory only when that file is
        	// absent.
        	File file = new File(FrontEngine.mediaDirectory, filename); 
        	File f1 = new File(activity.getFilesDir(), filename); 
        	if(file.exists())
        	{
        		
        		Picasso.with(activity).load(file)
    			.placeholder(R.mipmap.userplaceholder_transparent)
    			.error(R.mipmap.userplaceholder_transparent)
    			.into(holder.photoView);
        	}
        	else if(f1.exists())
        	{
    			Picasso.with(activity).load(f1)
    			.placeholder(R.mipmap.userplaceholder_transparent)
    			.error(R.mipmap.userplaceholder_transparent)
    			.into(holder.photoView);
    		}
    		else
    		{
    			holder.photoView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            	holder.photoView.setImageResource(R.mipmap.userplaceholder_transparent);
    		}
        }
        
        return convertView;
    }
    
  
}
