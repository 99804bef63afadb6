/*
 * Turns a list of ReviewLevel groups into an expandable list. Each header shows the level name
 * with its positive and negative review counts, and each child row shows one Review: author name,
 * designation and department, text, a plus or minus triangle, a relative posting time and a photo.
 * The constructor loads the fonts, so headers and rows can be built in any order. Colours are read
 * from the FrontEngine session. Photos are loaded through Picasso from the media directory or the
 * app's files directory. When neither file exists, any pending Picasso request for the view is
 * cancelled and a placeholder is shown.
 */
package com.app.inboxhr.adapter;

import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.Review;
import com.app.inboxhr.model.ReviewLevel;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class LevelReviewAdapter extends BaseExpandableListAdapter {
    Context context;
    ArrayList<ReviewLevel> groups;
    AppUtils utils;
    ReviewGroupHolder groupHolder;
    ReviewChildHolder childHolder;
    Typeface boldFont, lightFont;
    /**
     * Holds the time-ago text of the row bound most recently; it is overwritten on each
     * getChildView call.
     */
    String lastPosted = "";

    public LevelReviewAdapter(Context context, ArrayList<ReviewLevel> groups) {
        this.context = context;
        this.utils = new AppUtils();
        this.groups = groups;
        // Both fonts are created once here and shared by every header and row this adapter
        // inflates.
        this.boldFont = Typeface.createFromAsset(context.getAssets(), "Univers-Bold.otf");
        this.lightFont = Typeface.createFromAsset(context.getAssets(), "Univers-Light.otf");
    }

    public ReviewLevel getGroupItem(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    /**
     * Throws IndexOutOfBoundsException if either position is outside its list.
     */
    public Review getReviewItem(int groupPosition, int childPosition) {
        return this.groups.get(groupPosition).getReviews().get(childPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.getReviewItem(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The position inside the group serves as the id, which is not stable across changes;
        // hasStableIds returns false accordingly.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        childHolder = new ReviewChildHolder();
        Review item = getReviewItem(groupPosition, childPosition);

        // A new row looks up and styles its views once. A recycled row takes its holder from the
        // view tag and skips this setup.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.discussion_detail_list_item, null);

            childHolder.nameView = (TextView) convertView.findViewById(R.id.discussion_detail_item_list_name);
            childHolder.designationView = (TextView) convertView.findViewById(R.id.discussion_detail_item_list_designation);
            childHolder.descView = (TextView) convertView.findViewById(R.id.discussion_detail_item_list_desc);
            childHolder.timeView = (TextView) convertView.findViewById(R.id.discussion_detail_item_list_time);
            childHolder.imageView = (ImageView) convertView.findViewById(R.id.discussion_detail_item_list_dp);
            childHolder.triangleView = (ImageView) convertView.findViewById(R.id.discussion_detail_item_list_traingle);
            childHolder.footerBar = convertView.findViewById(R.id.discussion_detail_item_list_footer_bar);

            childHolder.nameView.setTypeface(boldFont);
            childHolder.designationView.setTypeface(lightFont);
            childHolder.descView.setTypeface(lightFont);
            childHolder.timeView.setTypeface(lightFont);

            childHolder.nameView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            childHolder.designationView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            childHolder.descView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            childHolder.timeView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

            childHolder.footerBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            // The triangle drawable is tinted with the session's secondary colour. SRC_IN keeps
            // the drawable's shape and replaces its colours.
            Drawable icon = context.getResources().getDrawable(R.mipmap.triangle);

            int orangeColor = FrontEngine.getInstance().getSession().getSecondaryColor();
            icon.setColorFilter(orangeColor, PorterDuff.Mode.SRC_IN);
            // The tinted triangle is the background, and each bind sets the plus or minus image on
            // top of it.
            childHolder.triangleView.setBackgroundDrawable(icon);

            convertView.setTag(childHolder);
        } else {
            childHolder = (ReviewChildHolder) convertView.getTag();
        }

        // author holds the whole Review. The person who wrote it comes from its getAuthor().
        Review author = getReviewItem(groupPosition, childPosition);

        childHolder.nameView.setText(author.getAuthor().getFirstName() + " " + author.getAuthor().getLastName());
        childHolder.designationView.setText(author.getAuthor().getEmployeeDesignation() + ", " + author.getAuthor().getDepartment());
        childHolder.descView.setText(author.getText());

        // Only the exact, case-sensitive text "Positive" gets the plus triangle; every other
        // review type, including "positive", gets the minus one. A null type throws
        // NullPointerException.
        if (author.getReviewType().equals("Positive")) {
            childHolder.triangleView.setImageResource(R.mipmap.btn_triangle_plus);
        } else {
            childHolder.triangleView.setImageResource(R.mipmap.btn_triangle_minus);
        }

        // createdAt is parsed with the pattern "yyyy-MM-dd HH:mm:ss", and the relative text is
        // shown after "Posted ".
        lastPosted = utils.getTimeAgo(author.getCreatedAt(), "yyyy-MM-dd HH:mm:ss");
        childHolder.timeView.setText("Posted " + lastPosted);

        String photoName = utils.getLastSplitPart(author.getAuthor().getPictureUrl(), "/");
        // Cleared first so that a recycled row that last showed a placeholder does not keep the
        // separator background behind a real photo.
        childHolder.imageView.setBackgroundColor(Color.TRANSPARENT);
        if (!photoName.equals("")) {

            File imageFile = new File(FrontEngine.mediaDirectory, photoName);
            File innerImageFile = new File(context.getFilesDir(), photoName);

            if (imageFile.exists()) {

                // Picasso loads the file asynchronously into the view, showing the placeholder
                // while loading and if decoding fails. A new load into the same view replaces any
                // earlier request for it.
                Picasso.with(context)
                        .load(imageFile)
                        .placeholder(R.mipmap.userplaceholder_transparent)
                        .error(R.mipmap.userplaceholder_transparent)
                        .into(childHolder.imageView);

            } else if (innerImageFile.exists()) {
                Picasso.with(context)
                        .load(innerImageFile)
                        .placeholder(R.mipmap.userplaceholder_transparent)
                        .error(R.mipmap.userplaceholder_transparent)
                        .into(childHolder.imageView);
            } else {
                // Cancelling matters for recycled rows: otherwise an earlier load for this view
                // could finish later and paint another reviewer's photo over the placeholder.
                Picasso.with(context).cancelRequest(childHolder.imageView);
                childHolder.imageView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                childHolder.imageView.setImageResource(R.mipmap.userplaceholder_transparent);
            }
        } else {
            Picasso.with(context).cancelRequest(childHolder.imageView);
            childHolder.imageView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            childHolder.imageView.setImageResource(R.mipmap.userplaceholder_transparent);
        }

        convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.groups.get(groupPosition).getReviews().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Unlike the other adapters, the group object here is the ReviewLevel itself.
        return this.getGroupItem(groupPosition);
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
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        // A new header inflates and styles its views once. A recycled header reuses the holder
        // from its tag.
        if (convertView == null) {
            groupHolder = new ReviewGroupHolder();
            convertView = inflater.inflate(R.layout.level_review_group_item, null);

            groupHolder.headingView = (TextView) convertView.findViewById(R.id.level_review_group_item_heading);
            groupHolder.posView = (TextView) convertView.findViewById(R.id.level_review_group_item_pos);
            groupHolder.negView = (TextView) convertView.findViewById(R.id.level_review_group_item_neg);
            groupHolder.bar1View = convertView.findViewById(R.id.level_review_group_item_bar1);
            groupHolder.bar2View = convertView.findViewById(R.id.level_review_group_item_bar2);

            groupHolder.headingView.setTypeface(boldFont);
            groupHolder.posView.setTypeface(lightFont);
            groupHolder.negView.setTypeface(lightFont);

            groupHolder.headingView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            groupHolder.posView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            groupHolder.negView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

            groupHolder.bar1View.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            groupHolder.bar2View.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

            convertView.setTag(groupHolder);
        } else
            groupHolder = (ReviewGroupHolder) convertView.getTag();

        ReviewLevel group = getGroupItem(groupPosition);
        // Everything from here runs for new and recycled headers alike, so each header shows the
        // data of its current position.
        groupHolder.headingView.setText(group.getName());

        // Each count is shown as the number followed by a space. For example, 3 positive reviews
        // gives "3 " and 1 gives "1 ".
        if (group.getPositiveReviews() == 1) {
            groupHolder.posView.setText(group.getPositiveReviews() + " ");
        } else {
            groupHolder.posView.setText(group.getPositiveReviews() + " ");
        }
        if (group.getNegativeReviews() == 1) {
            groupHolder.negView.setText(group.getNegativeReviews() + " ");
        } else {
            groupHolder.negView.setText(group.getNegativeReviews() + " ");
        }

        // The parent must be an ExpandableListView or the cast throws. Expanding on every draw
        // keeps all levels open even after a collapse tap.
        ExpandableListView mExpandableListView = (ExpandableListView) parent;
        mExpandableListView.expandGroup(groupPosition);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Review rows report as selectable, so child clicks reach the list's listener.
        return true;
    }

    private class ReviewChildHolder {
        private TextView nameView;
        private TextView designationView;
        private TextView descView;
        private TextView timeView;
        private ImageView imageView;
        private ImageView triangleView;
        private View footerBar;
    }

    private class ReviewGroupHolder {
        private TextView headingView;
        private TextView posView;
        private TextView negView;
        private View bar1View;
        private View bar2View;
    }
}
