/*
 * Lists LeaveRequest objects as rows showing the requester's name, the leave type's name and icon,
 * a status label with a matching colored circle, and the request date; tapping a row opens
 * RequestDetailActivity. Rows get their fonts and fixed colors only when they are inflated. Each
 * getView call then rebinds the text, status color, icon, click handler and background. The status
 * color is held in the statusColor field from the switch that picks it to the lines that apply it
 * in the same call. Rows whose id is in the caller's selectedIds list get the session's secondary
 * color as their background.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.RequestDetailActivity;
import com.app.inboxhr.model.LeaveRequest;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class RequestListAdapter extends BaseAdapter
{
	Activity activity;
	/**
	 * Shared across getView calls and reassigned on each one, so it only refers to the row being
	 * bound.
	 */
	RequestViewHolder holder;
	Typeface boldFont, lightFont;
	/**
	 * Set for each row by the status switch and read at the end of the same getView call; the
	 * value set when a row is inflated is always replaced by the switch.
	 */
	int statusColor = 0;
    private ArrayList<LeaveRequest> requests;
    AppUtils helper;
    FragmentManager fragmentManager;
    /**
     * The caller's list, read on every bind, so changes to it show after notifyDataSetChanged.
     */
    ArrayList<Integer> selectedIds;
    
    
        
    private class RequestViewHolder 
    {
        private TextView titleView,statusView, fromDateView, requestTypeView,requestDateView;
        private View barView;
        private ImageView iconImage, statusCircle;
        private RelativeLayout mainLayout;
    }
            
    public RequestListAdapter(Activity activity,ArrayList<LeaveRequest> requests, FragmentManager fragmentManager, ArrayList<Integer> selectedIds) 
    {
        this.activity = activity;
        this.requests = requests;
        this.helper = new AppUtils();
        this.fragmentManager = fragmentManager;
        this.selectedIds = selectedIds;
    }
    
    public LeaveRequest getRequest(int pos)
    {
    	return requests.get(pos);
    }

    @Override
    public int getCount()
    {
        return requests.size();
    }
    
    @Override
    public Object getItem(int index)
    {
        return getRequest(index);
    }
    
    @Override
    public long getItemId(int index)
    {
        return index;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // Fonts and fixed colors are set only when a row is inflated; everything that depends on
        // the request is set after this block.
        if (convertView == null) 
        {
        	holder = new RequestViewHolder();
            boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
            lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
            statusColor = Color.parseColor("#D60035");
            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.request_list_item, null);
            
            holder.mainLayout = (RelativeLayout)convertView.findViewById(R.id.main_rl);
            holder.titleView = (TextView) convertView.findViewById(R.id.request_list_title);
            holder.statusView = (TextView) convertView.findViewById(R.id.request_list_status_text);
            holder.fromDateView = (TextView) convertView.findViewById(R.id.request_list_from_date);
            holder.requestTypeView = (TextView) convertView.findViewById(R.id.request_list_request_type);
            holder.requestDateView = (TextView) convertView.findViewById(R.id.request_list_request_date);
            holder.iconImage = (ImageView) convertView.findViewById(R.id.request_list_icon_image);
            holder.statusCircle = (ImageView) convertView.findViewById(R.id.request_list_status_circle); 
            holder.barView = convertView.findViewById(R.id.request_list_bar);
                       
            holder.titleView.setTypeface(boldFont);
            holder.statusView.setTypeface(lightFont);
            holder.fromDateView.setTypeface(lightFont);
            holder.requestTypeView.setTypeface(lightFont);
            holder.requestDateView.setTypeface(lightFont);
            
            // The leave-type icon and the date line both use the session's primary color.
            int iconTextColor =  FrontEngine.getInstance().getSession().getPrimaryColor();
            holder.iconImage.setColorFilter(iconTextColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
            
            holder.titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            holder.fromDateView.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
            holder.requestTypeView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            holder.requestDateView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            holder.barView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            convertView.setTag(holder);
            
        } 
        else 
        {
        	holder = (RequestViewHolder) convertView.getTag();
        }

        LeaveRequest c = requests.get(position);
        // Maps each known status to a label and a color; any other status goes to default and
        // shows as "PENDING". Matching is exact and case-sensitive, so "accepted" also lands in
        // default, and a null status throws NullPointerException from a switch on a String.
        switch(c.getStatus())
        {
        	case "Accepted":
        	{
        		holder.statusView.setText("APPROVED");
        		statusColor = Color.parseColor("#6dc067");
        		break;
        	}
        	case "In-Progress":
        	{
        		holder.statusView.setText("IN PROCESS");
        		statusColor = Color.parseColor("#f78822");
        		break;
        	}
        	case "Pending":
        	{
        		holder.statusView.setText("PENDING");
        		statusColor = Color.parseColor("#b0b2b3");
        		break;
        	}
        	case "Declined":
        	{
        		holder.statusView.setText("REJECTED");
        		statusColor = Color.parseColor("#d60035");
        		break;
        	}
        	case "Received":
        	{
        		holder.statusView.setText("RECEIVED");
        		statusColor = Color.parseColor("#6dc067");
        		break;
        	}
        	default:
        	{
        		holder.statusView.setText("PENDING");
        		statusColor = Color.parseColor("#b0b2b3");
        		break;
        	}
        	
        }
        // Joins the first and last name with one space.
        holder.titleView.setText(c.getRequestedBy().getFirstName()+" "+c.getRequestedBy().getLastName());
        // Every branch that follows hides fromDateView. The branches differ only in the text, if
        // any, they set on it.
        if(c.getLeaveType().getFields().size() > 0)
    	{
        	holder.fromDateView.setText("");
        	holder.fromDateView.setVisibility(View.GONE);
    	}
        if(!c.getLeaveType().isTimeBased())
        {
        	if(c.getLeaveType().isNote())
    		{
    			holder.fromDateView.setVisibility(View.GONE);
    			holder.fromDateView.setText(c.getNoteMessage());
    		}
    		else
    		{
    			holder.fromDateView.setVisibility(View.GONE);
    		}
        	
        }
        else
        {
        	if(!c.getLeaveType().isRange())
        	{
        		if(c.getTimeFrom() != null)
            	{
            		holder.fromDateView.setVisibility(View.GONE);
            		holder.fromDateView.setText(helper.convertDate(c.getTimeFrom(), "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy", false));
            	}
        		else
            	{
            		holder.fromDateView.setVisibility(View.GONE);
            	}
        	}
        	else
        	{
        		if(c.getTimeFrom() != null)
            	{
            		holder.fromDateView.setVisibility(View.GONE);
            		// When the range starts and ends at the same timestamp, only one date is
            		// written; otherwise both are joined with " to ". Each date is converted from
            		// the pattern yyyy-MM-dd HH:mm:ss to EEE, dd MMM yyyy.
            		if(c.getTimeFrom().equals(c.getTimeTo()))
            		{
            			holder.fromDateView.setText(helper.convertDate(c.getTimeFrom(), "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy", false));			
            		}
            		else
            		{
            			holder.fromDateView.setText(helper.convertDate(c.getTimeFrom(), "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy", false)+" to "+helper.convertDate(c.getTimeTo(), "yyyy-MM-dd HH:mm:ss", "EEE, dd MMM yyyy", false));					
            		}
            		
            	}
        		else
            	{
            		holder.fromDateView.setVisibility(View.GONE);
            	}
        		
        	}
        }
        
        holder.requestTypeView.setText(c.getLeaveType().getName());
        // An empty createdAt leaves the date text blank. Any exception from the lookup or
        // conversion is printed and the row still binds.
        holder.requestDateView.setText("");
        try
        {
        // The output pattern dd MMM drops the year and time, so the line reads "Requested on "
        // followed by a day number and a short month name.
        if(!c.getCreatedAt().equals(""))
        	holder.requestDateView.setText("Requested on "+ helper.convertDate(c.getCreatedAt(), "yyyy-MM-dd HH:mm:ss", "dd MMM", false));
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        }
        
        // Cancels any Picasso load still pending for this recycled icon, so an icon requested for
        // an earlier row cannot replace this row's icon.
        Picasso.with(activity).cancelRequest(holder.iconImage);
        // The icon comes from the leave type's image URL, not from the request. Files are looked
        // up in the media directory, then in the app's files directory, and sick_icon is shown for
        // an empty name, a missing file or a failed load.
        String filename = helper.getLastSplitPart(requests.get(position).getLeaveType().getImageUrl(),"/");
    	
        if(!filename.equals(""))
    	{
        	File file = new File(FrontEngine.mediaDirectory, filename); 
        	File f1 = new File(activity.getFilesDir(), filename);
    		if(file.exists())
    		{
    			Picasso.with(activity).load(file).placeholder(R.mipmap.sick_icon)
    			.error(R.mipmap.sick_icon).into(holder.iconImage);
    		}
    		else if(f1.exists())
    		{
    			Picasso.with(activity).load(f1).placeholder(R.mipmap.sick_icon)
    			.error(R.mipmap.sick_icon).into(holder.iconImage);
    		}
    		else
    		{
    			holder.iconImage.setImageResource(R.mipmap.sick_icon);
    		}
    	 }
        else
        {
        	holder.iconImage.setImageResource(R.mipmap.sick_icon);
        }
        
        // Applied after the switch, so the circle and the label always share the row's status
        // color.
        holder.statusCircle.setColorFilter(statusColor, android.graphics.PorterDuff.Mode.SRC_ATOP);
        holder.statusView.setTextColor(statusColor);
        // The listener sits on mainLayout and is replaced on every bind, so a tap opens the
        // request now shown at this position.
        holder.mainLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The chosen request is written to the static FrontEngine.currentRequest field
				// before the activity starts; the Intent carries no extras.
				FrontEngine.currentRequest = requests.get(position);
				Intent in = new Intent(activity,RequestDetailActivity.class);
				in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivity(in);
				activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);		
				
			}	
		
         });
        // Both branches set the background, so a recycled row does not keep the selection color
        // from its previous position. contains compares with equals, so a row matches only when
        // its id equals an Integer in the list.
        if(selectedIds.contains(c.getId()))
        {
        	holder.mainLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        	convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        }
        else
        {
        	holder.mainLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        	convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        }
        
        return convertView;
    }
}
