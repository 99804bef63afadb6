/*
 * Shows LeaveBalance.LeaveDetail entries, each row giving the leave's date or date range, its name
 * and an icon read from local storage. A new row is styled once with session colours, and later
 * binds reuse the holder stored in the view's tag, so getView only fills in per-entry text and
 * image.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.LeaveBalance;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class LeaveBalanceAdapter extends BaseAdapter {

    Activity activity;
    LeaveBalanceViewHolder holder;
    AppUtils formatter;
    ArrayList<LeaveBalance.LeaveDetail> items;
    Typeface boldTypeface, lightTypeface;

    public LeaveBalanceAdapter(Activity activity, ArrayList<LeaveBalance.LeaveDetail> items) {
        this.activity = activity;
        this.items = items;
        this.formatter = new AppUtils();
    }

    public LeaveBalance.LeaveDetail getEntry(int index) {
        return this.items.get(index);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are requested until a list is present.
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return getEntry(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View vw, ViewGroup parent) {

        // Inflation, typeface loading and colouring of text, sidebars, footer and icon tint run
        // only for a new row; a recycled row keeps them and takes its holder from the tag.
        if(vw == null) {
            holder = new LeaveBalanceViewHolder();

            // Typefaces
            boldTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
            lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");

            int iconColor = FrontEngine.getInstance().getSession().getSecondaryTextColor();

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            vw = inflater.inflate(R.layout.leave_balance_child, null);

            holder.leftValueView = (TextView) vw.findViewById(R.id.leave_balance_child_left_value);
            holder.rightValueView = (TextView) vw.findViewById(R.id.leave_balance_child_right_value);
            holder.leftSidebarView = vw.findViewById(R.id.leave_balance_child_sidebar_left);
            holder.rightSidebarView = vw.findViewById(R.id.leave_balance_child_sidebar_right);
            holder.footerView = vw.findViewById(R.id.leave_balance_child_footer);
            holder.imageView = (ImageView) vw.findViewById(R.id.leave_balance_child_image);

            holder.rightValueView.setTypeface(boldTypeface);
            holder.leftValueView.setTypeface(lightTypeface);

            holder.rightValueView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            holder.leftValueView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            holder.leftSidebarView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            holder.rightSidebarView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            holder.footerView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            holder.imageView.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);

            vw.setTag(holder);
        }
        else {
            holder = (LeaveBalanceViewHolder) vw.getTag();
        }

        LeaveBalance.LeaveDetail detailEntry = getEntry(i);

        // Dates arrive as yyyy-MM-dd HH:mm:ss text and are shown with the dd MMM, yyyy pattern:
        // two-digit day, short month name and four-digit year.
        String startDate = formatter.convertDate(detailEntry.getFrom(), "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy", false);

        // A Half Day entry shows only its start date; every other name shows the start and end
        // joined by " to ". The name match is exact and case-sensitive.
        if(detailEntry.getName().equals("Half Day")) {
            holder.leftValueView.setText(startDate);
        }
        else {
            String endDate = formatter.convertDate(detailEntry.getTo(), "yyyy-MM-dd HH:mm:ss", "dd MMM, yyyy", false);
            holder.leftValueView.setText(startDate + " to " + endDate);
        }

        holder.rightValueView.setText(detailEntry.getName());

        // Check if this file exists in local/internal storages
        String imageName = formatter.getLastSplitPart(detailEntry.getImageUrl(), "/");
        final File mediaFile = new File(FrontEngine.mediaDirectory, imageName);
        final File internalFile = new File(activity.getFilesDir(), imageName);

        if(mediaFile.exists()) {
            Picasso.with(activity).load(mediaFile).placeholder(R.mipmap.sick_icon).error(R.mipmap.sick_icon).into(holder.imageView);
        }
        else if(internalFile.exists()) {
            Picasso.with(activity).load(internalFile).placeholder(R.mipmap.sick_icon).error(R.mipmap.sick_icon).into(holder.imageView);
        }
        else {
            // Picasso loads are asynchronous, so cancelling here keeps an earlier load for this
            // recycled view from replacing the fallback icon when it completes.
            Picasso.with(activity).cancelRequest(holder.imageView);
            holder.imageView.setImageResource(R.mipmap.sick_icon);
        }

        return vw;
    }

    /**
     * Holds the child views looked up once per inflated row, so binds on recycled rows skip
     * findViewById.
     */
    private class LeaveBalanceViewHolder {
        private TextView leftValueView;
        private TextView rightValueView;
        private View leftSidebarView;
        private View rightSidebarView;
        private View footerView;
        private ImageView imageView;
    }

}
