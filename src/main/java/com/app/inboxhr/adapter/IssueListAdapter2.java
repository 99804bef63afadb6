/*
 * Shows Ticket entries as rows with title, poster and age, a coloured status badge, the poster's
 * picture from local storage and a highlight for selected ids, and narrows rows by title when a
 * search runs. originalItems holds the full list that IssueFilter searches and items the list the
 * rows read; setItems resets both, while a finished filter replaces only items. A new row is
 * styled once from the FrontEngine session, and recycled rows find their IssueViewHolder in the
 * view's tag, so getView only rewrites per-ticket text, badge, picture and background.
 */
package com.app.inboxhr.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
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
import com.app.inboxhr.model.Ticket;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class IssueListAdapter2 extends BaseAdapter implements Filterable {
    private ArrayList<Ticket> items, originalItems;
    private IssueFilter filter = new IssueFilter();
    Context context;
    IssueViewHolder holder;
    AppUtils dateFormatter;
    /**
     * formattedDate and badgeDrawable are scratch values overwritten on every getView call;
     * nothing in them carries over between rows.
     */
    String formattedDate = "";
    GradientDrawable badgeDrawable;
    Typeface lightTypeface, boldTypeface;
    /**
     * This list object is read on every bind, so changes to it show on the next redraw of a row.
     */
    ArrayList<Integer> selectedIds;

    public IssueListAdapter2(Context context, ArrayList<Ticket> items, ArrayList<Integer> selectedIds) {
        this.context = context;
        this.items = items;
        this.originalItems = items;
        this.dateFormatter = new AppUtils();
        this.selectedIds = selectedIds;
    }

    /**
     * The loop overwrites index on each match, so the result is the last equal position, and 0
     * both for a match at the head and for no match at all.
     */
    public int indexOf(Ticket object) {
        int index = 0;
        for (int i = 0; i < this.items.size(); i++) {
            if (this.items.get(i).equals(object)) {
                index = i;
            }
        }
        return index;
    }

    public Ticket getIssue(int index) {
        return this.items.get(index);
    }

    /**
     * Resetting originalItems too drops any earlier filter result, so the whole new list shows
     * until the next search.
     */
    public void setItems(ArrayList<Ticket> itemArray) {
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
            filter = new IssueFilter();
        return filter;
    }

    @Override
    public Object getItem(int i) {
        return getIssue(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so a ticket's id changes when filtering or setItems
        // moves it.
        return i;
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public View getView(int i, View vw, ViewGroup parent) {

        // Inflation, typeface loading and fixed colours run only for a new row; tickView always
        // shows the arrow icon tinted with the separator colour, and countView text takes the main
        // background colour to stand out on the badge fill set later.
        if(vw == null) {
            holder = new IssueViewHolder();

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vw = inflater.inflate(R.layout.issue_list_item, null);

            holder.titleView = (TextView) vw.findViewById(R.id.issue_list_title);
            holder.designationView = (TextView) vw.findViewById(R.id.issue_list_designation);
            holder.countView = (TextView) vw.findViewById(R.id.issue_list_count);
            holder.checkboxView = (RelativeLayout) vw.findViewById(R.id.issue_list_checkbox);
            holder.tickView = (ImageView) vw.findViewById(R.id.issue_list_tick);
            holder.imageView = (ImageView) vw.findViewById(R.id.issue_list_image);
            holder.barView = vw.findViewById(R.id.issue_list_bar);

            // Typefaces
            boldTypeface = Typeface.createFromAsset(context.getAssets(), "Univers-Bold.otf");
            lightTypeface = Typeface.createFromAsset(context.getAssets(), "Univers-Light.otf");

            holder.titleView.setTypeface(lightTypeface);
            holder.designationView.setTypeface(lightTypeface);
            holder.countView.setTypeface(lightTypeface);
            holder.checkboxView.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            holder.tickView.setImageResource(R.mipmap.arrow_icon);
            holder.tickView.setVisibility(View.VISIBLE);
            holder.tickView.setColorFilter(FrontEngine.getInstance().getSession().getSeparatorColor(), PorterDuff.Mode.SRC_IN);

            holder.titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            holder.designationView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            holder.countView.setTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            holder.barView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            vw.setTag(holder);
        }
        else {
            holder = (IssueViewHolder) vw.getTag();
        }

        Ticket issue = getIssue(i);

        holder.titleView.setText(issue.getTitle());
        // getTimeAgo receives the creation time with the pattern yyyy-MM-dd HH:mm:ss, and its
        // result forms the second line under the poster's name.
        formattedDate = dateFormatter.getTimeAgo(issue.getCreatedAt(), "yyyy-MM-dd HH:mm:ss");
        holder.designationView.setText("Posted by " + issue.getBy().getFirstName() + " " + issue.getBy().getLastName() + "\n" + formattedDate);

        if(issue.getStatus().equals("pending")) {
            badgeDrawable = new GradientDrawable();
            // The eight radii are x and y pairs for the four corners; 100 on each rounds a small
            // badge fully.
            badgeDrawable.setCornerRadii(new float[]{100, 100, 100, 100, 100, 100, 100, 100});
            badgeDrawable.setColor(context.getResources().getColor(R.color.color_red));
            holder.countView.setText("P");

            // setBackground exists only from API 16 (Jelly Bean), so older devices use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                holder.countView.setBackgroundDrawable(badgeDrawable);
            } else {
                holder.countView.setBackground(badgeDrawable);
            }
        }
        else if(issue.getStatus().equals("fixed")) {
            badgeDrawable = new GradientDrawable();
            badgeDrawable.setCornerRadii(new float[]{100, 100, 100, 100, 100, 100, 100, 100});
            badgeDrawable.setColor(context.getResources().getColor(R.color.color_green));
            holder.countView.setText("F");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                holder.countView.setBackgroundDrawable(badgeDrawable);
            } else {
                holder.countView.setBackground(badgeDrawable);
            }
        }
        else {
            badgeDrawable = new GradientDrawable();
            badgeDrawable.setCornerRadii(new float[]{100, 100, 100, 100, 100, 100, 100, 100});
            badgeDrawable.setColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            holder.countView.setText("I");

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                holder.countView.setBackgroundDrawable(badgeDrawable);
            } else {
                holder.countView.setBackground(badgeDrawable);
            }
        }

        // Check if this file exists in local/internal storages
        String imageName = dateFormatter.getLastSplitPart(issue.getBy().getPictureUrl(), "/");

        // Cancelling first keeps a Picasso load started for this view's previous ticket from
        // landing on the recycled row; the transparent background clears the separator fill a
        // placeholder branch may have left.
        Picasso.with(context).cancelRequest(holder.imageView);
        holder.imageView.setBackgroundColor(Color.TRANSPARENT);
        // The picture is only looked up on disk, first in FrontEngine.mediaDirectory and then in
        // the app's internal files directory, by the name getLastSplitPart returns for the picture
        // URL. With no name or no file the row shows the placeholder on the separator colour and
        // no download starts.
        if(!imageName.equals("")) {
            final File mediaFile = new File(FrontEngine.mediaDirectory,imageName);
            final File internalFile = new File(context.getFilesDir(), imageName);

            if(mediaFile.exists()) {
                Picasso.with(context).load(mediaFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.imageView);
            }
            else if(internalFile.exists()) {
                Picasso.with(context).load(internalFile).placeholder(R.mipmap.userplaceholder_transparent).error(R.mipmap.userplaceholder_transparent).into(holder.imageView);
            }
            else {
                holder.imageView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                holder.imageView.setImageResource(R.mipmap.userplaceholder_transparent);
            }
        }
        else {
            holder.imageView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            holder.imageView.setImageResource(R.mipmap.userplaceholder_transparent);
        }

        // Rows whose ticket id is in selectedIds get the secondary colour; both branches set a
        // colour so a recycled row drops an old highlight.
        if(selectedIds.contains(issue.getId()))
            vw.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        else
            vw.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

        // The badge view's id becomes the row position on each bind, so it tracks the position the
        // row currently shows.
        holder.countView.setId(i);

        return vw;
    }

    private class IssueFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence keyword) {
            // Lower-casing the keyword and each title gives a case-insensitive substring match; an
            // empty keyword keeps every ticket.
            keyword = keyword.toString().toLowerCase();
            FilterResults result = new FilterResults();

            // Reading originalItems rather than items applies each keyword to the full list, not
            // to the previous result.
            ArrayList<Ticket> originalList = originalItems;
            int count = originalList.size();

            ArrayList<Ticket> filteredArrayList = new ArrayList<Ticket>(count);

            for (int i = 0; i < count; i++) {
                Ticket appointment = originalList.get(i);
                if (originalList.get(i).getTitle().toLowerCase().contains(keyword)) {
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
            items = (ArrayList<Ticket>) results.values;
            notifyDataSetChanged();
        }

    }


    /**
     * checkboxView is only given a transparent background when the row is built; the other views
     * are refreshed on each bind.
     */
    private class IssueViewHolder {
        private TextView titleView, designationView, countView;
        private RelativeLayout checkboxView;
        private ImageView imageView, tickView;
        private View barView;
    }

}
