/*
 * Turns a list of EmployeeListResponse groups into an expandable list. Each group gets a header
 * showing a status label taken from its message, and each employee in that group gets a row with
 * name, designation and photo. getGroupView loads the two fonts into fields that getChildView
 * applies to newly inflated rows, so child rows only get them once a header has been inflated.
 * Every colour comes from the session held by the FrontEngine singleton. Photos are looked up by
 * file name in FrontEngine.mediaDirectory and then in the app's files directory, with a
 * placeholder image as the fallback.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.IdeaInterestedListActivity;
import com.app.inboxhr.R;
import com.app.inboxhr.model.EmployeeInfo;
import com.app.inboxhr.model.EmployeeListResponse;

import java.io.File;
import java.util.ArrayList;

public class IdeaInterestedListAdapter extends BaseExpandableListAdapter {
    Activity activity;

    /**
     * Each entry is one group: its message picks the header label and its employees become the
     * child rows. The list is held by reference, not copied.
     */
    ArrayList<EmployeeListResponse> groups;
    AppUtils utils;
    /**
     * Both holder fields are overwritten on every view call and only point at the row being bound
     * at that moment.
     */
    GroupHolder groupHolder;
    ChildHolder childHolder;

    Typeface boldFont, lightFont;
    Bitmap placeholderBitmap = null;

    /**
     * Fonts are not loaded here; lightFont and boldFont stay null until getGroupView inflates its
     * first header.
     */
    public IdeaInterestedListAdapter(IdeaInterestedListActivity activity, ArrayList<EmployeeListResponse> groups) {
        this.activity = activity;
        this.utils = new AppUtils();
        this.groups = groups;
    }

    /**
     * Goes through ArrayList.get twice, so a position outside either list throws
     * IndexOutOfBoundsException.
     */
    public EmployeeInfo getMember(int groupPosition, int childPosition) {
        return this.groups.get(groupPosition).getEmployees().get(childPosition);
    }

    /**
     * Maps the group message to a heading: "going" gives "LIKE", "interested" gives "INTERESTED",
     * and any other text gives an empty heading. The comparison is exact and case-sensitive, so
     * "Going" also gives "". A null message throws NullPointerException because equals is called
     * on it.
     */
    public String getStatusLabel(int groupPosition) {
        String label = "";

        if (this.groups.get(groupPosition).getMessage().equals("going")) {
            label = "LIKE";
        }else if (this.groups.get(groupPosition).getMessage().equals("interested")) {
            label = "INTERESTED";
        }

        return label;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.getMember(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is the position inside the group, so it changes whenever the list changes;
        // hasStableIds returning false matches this.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        childHolder = new ChildHolder();
        String label = getStatusLabel(groupPosition);

        EmployeeInfo employee = getMember(groupPosition, childPosition);

        // Only a freshly inflated row looks up its views and applies fonts and colours. A recycled
        // row gets the holder back from its tag, so styling is done once per row view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.select_member_list_item, null);
            childHolder.nameView = (TextView) convertView.findViewById(R.id.select_member_list_title);
            childHolder.designationView = (TextView) convertView.findViewById(R.id.select_member_list_designation);
            childHolder.imageView = (ImageView) convertView.findViewById(R.id.select_member_list_image);
            childHolder.checkboxLayout = (RelativeLayout) convertView.findViewById(R.id.select_member_list_checkbox);
            childHolder.tickView = (ImageView) convertView.findViewById(R.id.select_member_list_tick);
            childHolder.barView = convertView.findViewById(R.id.select_member_list_bar);

            // lightFont is the field set by getGroupView. It is null if no header has been
            // inflated yet.
            childHolder.nameView.setTypeface(lightFont);
            childHolder.designationView.setTypeface(lightFont);

            childHolder.nameView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            childHolder.designationView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

            childHolder.barView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor() );

            convertView.setTag(childHolder);

        } else {
            childHolder = (ChildHolder) convertView.getTag();
        }

        // Created at most once per adapter, on the first child row bound.
        if (placeholderBitmap == null) {
            placeholderBitmap = utils.createThemeCircle();
        }

        childHolder.nameView.setText(employee.getFirstName() + " " + employee.getLastName());
        childHolder.designationView.setText(employee.getDesignation());

        // The last part of the picture URL, split on "/", is used as the local file name to look
        // for.
        String photoName = utils.getLastSplitPart(employee.getPictureUrl(), "/");

        if (!photoName.equals("") && !photoName.isEmpty()) {

            // The same file name is checked in two places. The media directory wins when the file
            // is in both, and the app's files directory is only tried if the media copy is
            // missing.
            File imageFile = new File(FrontEngine.mediaDirectory, photoName);
            File innerImageFile = new File(activity.getFilesDir(), photoName);

            if (imageFile.exists()) {
                Bitmap photoFile = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                childHolder.imageView.setImageBitmap(photoFile);
            } else if (innerImageFile.exists()) {
                Bitmap photoFile = BitmapFactory.decodeFile(innerImageFile.getAbsolutePath());
                childHolder.imageView.setImageBitmap(photoFile);
            } else {

                // No local copy was found, so the row shows the transparent placeholder over a
                // separator-coloured background.
                childHolder.imageView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                childHolder.imageView.setImageResource(R.mipmap.userplaceholder_transparent);
            }
        } else {

            childHolder.imageView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            childHolder.imageView.setImageResource(R.mipmap.userplaceholder_transparent);
            Bitmap photoFile = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.userplaceholder_transparent_large);
        }

        // Set on every bind, so a recycled row always takes the current session background.
        convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.groups.get(groupPosition).getEmployees().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is the heading string itself, not the EmployeeListResponse.
        return this.getStatusLabel(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            groupHolder = new GroupHolder();
            convertView = inflater.inflate(R.layout.event_member_header, null);

            // Fonts are loaded from assets each time a new header view is inflated, and the
            // results are stored in the fields that child rows read.
            boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
            lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");

            int color = FrontEngine.getInstance().getSession().getPrimaryColor();

            groupHolder.headingView = (TextView)convertView.findViewById(R.id.event_member_header_heading);
            groupHolder.bar1View = convertView.findViewById(R.id.event_member_header_bar1);
            groupHolder.bar2View = convertView.findViewById(R.id.event_member_header_bar2);

            groupHolder.headingView.setTypeface(boldFont);

            groupHolder.headingView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

            groupHolder.bar1View.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            groupHolder.bar2View.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor() );

            convertView.setTag(groupHolder);
        } else
            groupHolder = (GroupHolder) convertView.getTag();

        // Set outside the inflate branch so that recycled headers show the label of their new
        // position.
        String label = getStatusLabel(groupPosition);
        groupHolder.headingView.setText(label);

        // Assumes the parent is an ExpandableListView; any other parent throws ClassCastException.
        // Expanding the group on every draw keeps each group open, because a collapse redraws the
        // header and expands it again.
        ExpandableListView mExpandableListView = (ExpandableListView)parent;
        mExpandableListView.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows report as selectable, so the list passes child clicks on to its listener.
        return true;
    }

    /********* Group Holder Class *********/
    private class GroupHolder {
        private TextView headingView;
        private View bar1View;
        private View bar2View;
    }

    /********* Child Holder Class *********/
    private class ChildHolder {
        TextView nameView, designationView;
        RelativeLayout checkboxLayout;
        ImageView tickView, imageView;
        View barView;
    }
}
