/*
 * Shows a list of Roster groups as an expandable list and supports search through Filterable. Each
 * header shows the roster heading with its upper-cased first letter in a tinted circle, and each
 * child row shows an Employee's name, designation and photo. groups is the list every view method
 * reads. originalGroups and sourceGroups start as the same list passed to the constructor.
 * MemberFilter builds a new list from sourceGroups, and publishResults swaps that list into groups
 * and redraws. When groups holds a single entry, headers are replaced by the hidegroupview layout.
 * Child rows use fonts that only header inflation loads.
 */
package com.app.inboxhr.adapter;

import android.app.Service;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.Roster;

import java.io.File;
import java.util.ArrayList;

public class TeamMembersAdapter extends BaseExpandableListAdapter implements Filterable {
    FragmentActivity activity;
    FragmentManager fragmentManager;

    /**
     * The list currently on screen. publishResults replaces it after each filter run.
     */
    ArrayList<Roster> groups;
    /**
     * The list restored when the search text is empty.
     */
    ArrayList<Roster> originalGroups;
    /**
     * The list that non-empty searches scan. It stays the constructor's list while groups is
     * swapped, so each query starts from the full set rather than the previous result.
     */
    ArrayList<Roster> sourceGroups;
    AppUtils utils;
    MemberHeaderHolder headerHolder;
    MemberChildHolder childHolder;

    Typeface boldFont, lightFont;
    Bitmap placeholderBitmap = null;

    /**
     * Created with the adapter; getFilter only recreates it if the field has become null.
     */
    private MemberFilter filter = new MemberFilter();

    public TeamMembersAdapter(FragmentActivity activity, ArrayList<Roster> groups, FragmentManager fragmentManager) {
        this.activity = activity;
        this.groups = groups;
        this.originalGroups = groups;
        this.sourceGroups = groups;
        this.fragmentManager = fragmentManager;
        this.utils = new AppUtils();
    }

    public Employee getMember(int groupPosition, int childPosition) {
        return this.groups.get(groupPosition).getMembers().get(childPosition);
    }

    public String getGroupTitle(int groupPosition) {
        return this.groups.get(groupPosition).getHeading();
    }

    /**
     * Scans the displayed groups and returns matches, found with Employee.equals, as a flat list
     * of group and child index pairs in scan order. For example, an employee at child 2 of group 0
     * and child 1 of group 3 gives [0, 2, 3, 1]; no match gives an empty list. After a search, the
     * indexes refer to the single "filtered" group.
     */
    public ArrayList<Integer> findPositions(Employee employee) {
        ArrayList<Integer> memberPosition = new ArrayList<Integer>();

        for (int i = 0; i < this.groups.size(); i++) {
            ArrayList<Employee> members = this.groups.get(i).getMembers();

            for (int j = 0, c = members.size(); j < c; j++) {
                if (members.get(j).equals(employee)) {
                    memberPosition.add(i);
                    memberPosition.add(j);
                }
            }
        }

        return memberPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.getMember(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position inside the group is the id, so ids shift when filtering replaces the list.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        childHolder = new MemberChildHolder();
        String member = getGroupTitle(groupPosition);
        final Employee employee = getMember(groupPosition, childPosition);
        // A new row looks up and styles its views once. A recycled row gets its holder back from
        // the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater)this.activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.team_members_child, null);
            childHolder.headingView = (TextView) convertView.findViewById(R.id.team_member_child_heading);
            childHolder.designationView = (TextView) convertView.findViewById(R.id.team_member_child_designation);
            childHolder.circleView = (ImageView) convertView.findViewById(R.id.team_member_child_circle);

            childHolder.sidebarView = convertView.findViewById(R.id.team_member_child_sidebar);
            childHolder.footerBar = convertView.findViewById(R.id.team_member_child_footer_bar);
            childHolder.arrowView = (ImageView) convertView.findViewById(R.id.select_award_arrow);

            // lightFont is set only when getGroupView inflates a real header, so it is null when
            // the list has a single group.
            childHolder.headingView.setTypeface(lightFont);
            childHolder.designationView.setTypeface(lightFont);

            // The arrow drawable is tinted with the separator colour. SRC_IN keeps the arrow's
            // shape and replaces its colour.
            Drawable icon = activity.getResources().getDrawable(R.mipmap.arrow_icon);
            icon.setColorFilter(FrontEngine.getInstance().getSession().getSeparatorColor(), PorterDuff.Mode.SRC_IN);
            childHolder.arrowView.setBackgroundDrawable(icon);

            childHolder.headingView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            childHolder.designationView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

            childHolder.sidebarView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            childHolder.footerBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            convertView.setTag(childHolder);
        } else
            childHolder = (MemberChildHolder) convertView.getTag();

        // Created at most once per adapter, when the first child row is bound.
        if (placeholderBitmap == null) {
            placeholderBitmap = utils.createThemeCircle();
        }

        childHolder.headingView.setText(employee.getFirstName() + " " + employee.getLastName());
        childHolder.designationView.setText(employee.getDesignation());

        // The last part of the picture URL, split on "/", is used as the local file name.
        String photoName = utils.getLastSplitPart(employee.getPictureUrl(), "/");

        if (!photoName.equals("") && !photoName.isEmpty()) {

            File imageFile = new File(FrontEngine.mediaDirectory, photoName);
            File innerImageFile = new File(activity.getFilesDir(), photoName);

            // The media directory is checked first and the app's files directory second; the first
            // existing file is decoded into the circle view.
            if (imageFile.exists()) {
                Bitmap photoFile = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                childHolder.circleView.setImageBitmap(photoFile);
            } else if (innerImageFile.exists()) {
                Bitmap photoFile = BitmapFactory.decodeFile(innerImageFile.getAbsolutePath());
                childHolder.circleView.setImageBitmap(photoFile);
            } else {

                // setBackground exists only from API level 16, so older devices use
                // setBackgroundDrawable. Both branches set the same circle, built from the main
                // background colour passed twice.
                if (Build.VERSION.SDK_INT < 16) {
                    childHolder.circleView.setBackgroundDrawable(utils.createCircleDrawable(FrontEngine.getInstance().getSession().getMainBackgroundColor(), FrontEngine.getInstance().getSession().getMainBackgroundColor()));
                } else {
                    childHolder.circleView.setBackground(utils.createCircleDrawable(FrontEngine.getInstance().getSession().getMainBackgroundColor(), FrontEngine.getInstance().getSession().getMainBackgroundColor()));
                }

                childHolder.circleView.setImageResource(R.mipmap.userplaceholder_transparent);
                Bitmap photoFile = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.userplaceholder_transparent_large);
            }
        } else {

            if (Build.VERSION.SDK_INT < 16) {
                childHolder.circleView.setBackgroundDrawable(utils.createCircleDrawable(FrontEngine.getInstance().getSession().getMainBackgroundColor(), FrontEngine.getInstance().getSession().getMainBackgroundColor()));
            } else {
                childHolder.circleView.setBackground(utils.createCircleDrawable(FrontEngine.getInstance().getSession().getMainBackgroundColor(), FrontEngine.getInstance().getSession().getMainBackgroundColor()));
            }

            childHolder.circleView.setImageResource(R.mipmap.userplaceholder_transparent);
            Bitmap photoFile = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.userplaceholder_transparent_large);
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.groups.get(groupPosition).getMembers().size();
    }

    /**
     * The same MemberFilter instance is returned each time, so successive searches run through one
     * Filter.
     */
    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new MemberFilter();
        }

        return filter;
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group object is the roster heading string.
        return getGroupTitle(groupPosition);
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
        Log.d("", "testing groupView ");
        // A header is only shown when there is more than one group
        if (groups.size() > 1) {
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            if (convertView == null) {
                headerHolder = new MemberHeaderHolder();
                convertView = inflater.inflate(R.layout.team_members_header, null);

                boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
                lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");

                // The header circle is tinted with the primary colour. SRC_ATOP paints the colour
                // only over the circle's opaque pixels.
                int color = FrontEngine.getInstance().getSession().getPrimaryColor();

                headerHolder.headingView = (TextView) convertView.findViewById(R.id.team_member_header_heading);
                headerHolder.alphabetView = (TextView) convertView.findViewById(R.id.team_member_header_circular_alphabet);
                headerHolder.sidebarView = convertView.findViewById(R.id.team_member_header_sidebar);
                headerHolder.circleView = (ImageView) convertView.findViewById(R.id.team_member_header_circle);

                headerHolder.alphabetView.setTypeface(this.boldFont);
                headerHolder.headingView.setTypeface(this.boldFont);
                headerHolder.circleView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                headerHolder.headingView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
                headerHolder.alphabetView.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
                headerHolder.sidebarView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

                convertView.setTag(headerHolder);
            } else {
                // A recycled view can be a hidegroupview row whose tag holds no
                // MemberHeaderHolder. getTag then returns null, and the branch below inflates a
                // proper header instead.
                headerHolder = (MemberHeaderHolder) convertView.getTag();
            }

            if (headerHolder != null) {
                // The heading is trimmed before its first letter is taken. For example, "  sales "
                // shows "sales" and the letter "S"; an empty heading shows no letter.
                String heading = getGroupTitle(groupPosition).trim();
                headerHolder.headingView.setText(heading);

                String alphaChar = "";

                if (!TextUtils.isEmpty(heading)) {
                    alphaChar = String.valueOf(heading.charAt(0)).toUpperCase();
                }

                headerHolder.alphabetView.setText(alphaChar);

            } else {
                headerHolder = new MemberHeaderHolder();
                convertView = inflater.inflate(R.layout.team_members_header, null);

                boldFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
                lightFont = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");

                int color = FrontEngine.getInstance().getSession().getPrimaryColor();

                headerHolder.headingView = (TextView) convertView.findViewById(R.id.team_member_header_heading);
                headerHolder.alphabetView = (TextView) convertView.findViewById(R.id.team_member_header_circular_alphabet);
                headerHolder.sidebarView = convertView.findViewById(R.id.team_member_header_sidebar);
                headerHolder.circleView = (ImageView) convertView.findViewById(R.id.team_member_header_circle);

                headerHolder.alphabetView.setTypeface(this.boldFont);
                headerHolder.headingView.setTypeface(this.boldFont);
                headerHolder.circleView.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);

                headerHolder.headingView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
                headerHolder.alphabetView.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
                headerHolder.sidebarView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

                convertView.setTag(headerHolder);

                // This path does not trim the heading, so a heading of "  sales" gives a space as
                // its letter.
                String heading = getGroupTitle(groupPosition);
                headerHolder.headingView.setText(heading);

                String cc = "";
                if (!TextUtils.isEmpty(heading)) {
                    char one = heading.charAt(0);
                    cc = String.valueOf(one).toUpperCase();
                }

                headerHolder.alphabetView.setText(cc);
            }

            ExpandableListView mExpandableListView = (ExpandableListView) parent;
            // Each group is expanded as its header is drawn, so rows stay visible even after a
            // collapse tap.
            mExpandableListView.expandGroup(groupPosition);
        } else {
            // With a single group, the hidegroupview layout is inflated on every call and
            // convertView is not reused.
            LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.hidegroupview, null);
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Member rows report as selectable, so child clicks reach the list's listener.
        return true;
    }

    /********* Header Holder Class *********/
    private class MemberHeaderHolder {
        private View sidebarView;
        private TextView headingView;
        private TextView alphabetView;
        private ImageView circleView;
    }

    /********* Child Holder Class *********/
    private class MemberChildHolder {
        TextView headingView;
        TextView designationView;
        ImageView circleView;
        View sidebarView;
        View footerBar;
        ImageView arrowView;
    }

    /**
     * As with any Filter, performFiltering runs on a worker thread, and publishResults then runs
     * on the UI thread with its results.
     */
    private class MemberFilter extends Filter {

        @Override
        protected Filter.FilterResults performFiltering(CharSequence constraint) {
            // The query is lower-cased and compared with the lower-cased "first last" name, so
            // "ann s" matches "Ann Smith". A null constraint throws NullPointerException at
            // toString.
            constraint = constraint.toString().toLowerCase();
            FilterResults result = new FilterResults();

            Log.e("", "testing ItemFilter a");

            // An empty query restores originalGroups with all its rosters and headers.
            if (constraint.toString().equals("")) {
                result.values = originalGroups;
                result.count = originalGroups.size();
            } else {
                ArrayList<Roster> networkList = sourceGroups;
                int count = networkList.size();
                ArrayList<Roster> nlist = new ArrayList<Roster>(count);
                ArrayList<Employee> members = null;

                Roster filt = null;
                ArrayList<Employee> filteredMembers = null;

                filteredMembers = new ArrayList<Employee>();
                // Matches from every group are collected into one "filtered" group
                filt = new Roster("filtered");
                for (int i = 0; i < count; i++) {
                    members = networkList.get(i).getMembers();

                    for (int j = 0, s = members.size(); j < s; j++) {
                        String fullName = members.get(j).getFirstName() + " " + members.get(j).getLastName();
                        if (fullName.toLowerCase().contains(constraint)) {
                            filt.addMember(members.get(j));
                        }
                    }

                }

                // Exactly one group is always added, even when nothing matched, so count is 1 and
                // the list shows an empty "filtered" group.
                nlist.add(filt);

                result.values = nlist;
                result.count = nlist.size();
            }

            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The unchecked cast relies on performFiltering only ever storing an ArrayList of
            // Roster in values. Only groups changes, and notifyDataSetChanged makes the list
            // redraw from it.
            groups = (ArrayList<Roster>) results.values;
            notifyDataSetChanged();
        }

    }
}
