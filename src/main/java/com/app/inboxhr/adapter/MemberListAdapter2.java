/*
 * Lists employees as rows with full name, designation and a picture loaded from local files.
 * getView inflates a row once, sets its fonts and theme colours, and keeps the holder in the row
 * tag. Each call then rebinds the name, designation and picture for the given position. A
 * separator-coloured circle bitmap is drawn on the first getView and kept for the adapter's
 * lifetime.
 */
package com.app.inboxhr.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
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
import com.app.inboxhr.model.Employee;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

// Adapter class for ListView which lists members
public class MemberListAdapter2 extends BaseAdapter {

    Typeface boldTypeface;
    Typeface lightTypeface;

    Activity activity;  // Parent Activity instance
    private ArrayList<Employee> members; // Arraylist object for holding data of all the members to display
    MemberViewHolder viewHolder; // ViewHolder instance
    Bitmap circleBitmap = null; // Filled circle in the theme colour, created once
    AppUtils utils;


    // Constructor of the class
    public MemberListAdapter2(Activity activity, ArrayList<Employee> employees) {

        this.activity = activity;
        members = employees;

        utils = new AppUtils();

    }

    /**
     * Draws a 100 by 100 ARGB_8888 bitmap holding a filled, antialiased circle of radius 50
     * centred at (50, 50), so it touches all four edges and leaves the corners transparent. The
     * colour is the session's separator colour at the time of the first call; because the result
     * is cached, later theme changes do not reach it.
     */
    private Bitmap createCircleBitmap() {

        // Creating bitmap of particular size
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);

        // mutable copy to draw on
        Bitmap myBitmap = bitmap.copy(bitmap.getConfig(), true);
        Canvas canvas = new Canvas(myBitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        // draw a filled circle on the canvas
        canvas.drawCircle(50, 50, 50, paint);

        return myBitmap;
    }

    @Override
    public int getCount() {
        return members.size(); // Returning count of members which is the size of Arraylist of employees
    }

    @Override
    public Object getItem(int position) {
        return members.get(position); // Returning particular member whose index was passed
    }

    @Override
    public long getItemId(int position) {
        // Row ids are positions, so they follow the list order rather than identifying an
        // employee.
        return position;
    }

    // Class containing all the view(s) for a single list row
    private class MemberViewHolder {

        private TextView titleText;
        private TextView designationText;

        private ImageView memberImage;
        private ImageView circleImage;

        private View footerBar;

        RelativeLayout checkboxLayout;

    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Fonts and theme colours are set only when a row is inflated; a recycled row keeps them
        // and is only rebound below.
        if(convertView == null) {

            viewHolder = new MemberViewHolder(); // Creating a ViewHolder

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.select_member_list_item, null);

            viewHolder.titleText = (TextView) convertView.findViewById(R.id.select_member_list_title);
            viewHolder.memberImage = (ImageView) convertView.findViewById(R.id.select_member_list_image);
            viewHolder.designationText = (TextView) convertView.findViewById(R.id.select_member_list_designation);
            viewHolder.checkboxLayout = (RelativeLayout) convertView.findViewById(R.id.select_member_list_checkbox);
            viewHolder.circleImage = (ImageView) convertView.findViewById(R.id.discussion_member_list_image_circle);
            viewHolder.footerBar = convertView.findViewById(R.id.select_member_list_bar);

            boldTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
            lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");

            viewHolder.titleText.setTypeface(lightTypeface);
            viewHolder.designationText.setTypeface(lightTypeface);

            viewHolder.titleText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            viewHolder.designationText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            viewHolder.footerBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            convertView.setTag(viewHolder); // Binding ViewHolder to the row

        }else {

            viewHolder = (MemberViewHolder) convertView.getTag(); // Already bound ViewHolder

        }

        // Created lazily on the first row request, so the session colour is read when the list
        // first displays rather than in the constructor.
        if(circleBitmap == null) circleBitmap = createCircleBitmap();

        // Setting all the views for a single item row
        viewHolder.titleText.setText(members.get(position).getFirstName() + " " + members.get(position).getLastName());
        viewHolder.designationText.setText(members.get(position).getDesignation());

        // A recycled row's image view may still have a load pending for the member it showed
        // before. Cancelling it, and clearing the separator-coloured backdrop a fallback may have
        // left, keeps the old state off this member's row.
        Picasso.with(activity).cancelRequest(viewHolder.memberImage);
        viewHolder.memberImage.setBackgroundColor(Color.TRANSPARENT);
        if(members.get(position).getPictureUrl() != null) {

            // The lookup tries FrontEngine.mediaDirectory first, then the app's files directory. A
            // null URL, an empty file name from utils.getLastSplitPart, or no file in either place
            // gives the transparent placeholder on the separator colour. For example, if only the
            // files-directory copy exists, Picasso loads that one.
            String fileName = utils.getLastSplitPart(members.get(position).getPictureUrl(), "/");
            if(!fileName.equals("")) {

                File mediaFileURI = new File(FrontEngine.mediaDirectory, fileName);
                File storageURI = new File(activity.getFilesDir(), fileName);

                if (mediaFileURI.exists()) {
                    Picasso.with(activity)
                            .load(mediaFileURI)
                            .placeholder(R.mipmap.userplaceholder_transparent)
                            .error(R.mipmap.userplaceholder_transparent)
                            .into(viewHolder.memberImage);
                } else if (storageURI.exists()) {
                    Picasso.with(activity)
                            .load(storageURI)
                            .placeholder(R.mipmap.userplaceholder_transparent)
                            .error(R.mipmap.userplaceholder_transparent)
                            .into(viewHolder.memberImage);
                } else {
                    viewHolder.memberImage.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    viewHolder.memberImage.setImageResource(R.mipmap.userplaceholder_transparent);
                }
            }else{
                viewHolder.memberImage.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                viewHolder.memberImage.setImageResource(R.mipmap.userplaceholder_transparent);
            }

        }else{
            viewHolder.memberImage.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            viewHolder.memberImage.setImageResource(R.mipmap.userplaceholder_transparent);
        }

        return convertView;

    }

}
