/*
 * Shows chat rooms as list rows with a title, a member summary, the time since the last update,
 * and an icon taken from the update approver's picture. Views, fonts and fixed colours are set
 * only when a row is inflated. Text, icon, background and click listeners are rebound on every
 * call, because a recycled row may show another room. Rooms whose id is in the highlighted list
 * get the session's alternate background. Tapping a row stores the room in
 * FrontEngine.currentDiscussion and opens DiscussionDetailActivity; tapping the member count hands
 * the members through FrontEngine to DiscussionsMembersActivity.
 */
package com.app.inboxhr.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.AppUtils;
import com.app.inboxhr.DiscussionDetailActivity;
import com.app.inboxhr.DiscussionsMembersActivity;
import com.app.inboxhr.FrontEngine;
import com.app.inboxhr.R;
import com.app.inboxhr.model.ChatRoom;
import com.app.inboxhr.model.Employee;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

// Adapter class for ListView which lists discussions
public class DiscussionListAdapter extends BaseAdapter {

    /**
     * Loaded from assets each time a row is inflated, then applied to that row.
     */
    Typeface boldTypeface;
    Typeface lightTypeface;

    Activity activity; // Parent Activity instance
    ArrayList<ChatRoom> discussions; // Arraylist object for holding data of all the discussions to display
    DiscussionViewHolder viewHolder; // ViewHolder instance

    /**
     * Relative time text for the row being bound; it is overwritten on each getView.
     */
    String formattedDate = "";

    AppUtils utils;

    FragmentManager fragmentManager;

    /**
     * Ids of rooms drawn with the alternate background. The caller's list is kept by reference, so
     * ids the caller adds later take effect on the next getView.
     */
    ArrayList<Integer> highlightedIds;

    Bitmap placeholderBitmap = null;


    // Constructor of the class
    public DiscussionListAdapter(Activity activity, ArrayList<ChatRoom> discussionList, FragmentManager fragmentManager, ArrayList<Integer> highlightIds) {
        this.activity = activity;
        discussions = discussionList;

        utils = new AppUtils();

        this.fragmentManager = fragmentManager;

        highlightedIds = highlightIds;
    }

    public ChatRoom getDiscussion(int position){
        return discussions.get(position);
    }

    @Override
    public int getCount() {
        return discussions.size();
    }

    @Override
    public Object getItem(int position) {
        return getDiscussion(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    // Class containing all the view(s) for a single list row
    private class DiscussionViewHolder {

        private TextView titleText;

        private TextView membersText;
        private TextView membersCountText;

        private TextView lastUpdatedText;

        private ImageView iconImage;

        private View barView;

        private RelativeLayout mainLayout;

    }

    @SuppressWarnings("deprecation")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a new row has its views looked up and its fonts and fixed colours set; these do not
        // depend on the room, so a recycled row keeps them.
        if(convertView == null) {

            viewHolder = new DiscussionViewHolder(); // Creating a ViewHolder

            boldTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Bold.otf");
            lightTypeface = Typeface.createFromAsset(activity.getAssets(), "Univers-Light.otf");
            Color.parseColor("#D60035");

            LayoutInflater inflater = (LayoutInflater) activity.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.discussions_list_item, null);

            viewHolder.mainLayout = (RelativeLayout) convertView.findViewById(R.id.main_rl);
            viewHolder.titleText = (TextView) convertView.findViewById(R.id.discussions_list_title);
            viewHolder.membersText = (TextView) convertView.findViewById(R.id.discussions_list_members);
            viewHolder.membersCountText = (TextView) convertView.findViewById(R.id.discussions_list_members_numbers);
            viewHolder.lastUpdatedText = (TextView) convertView.findViewById(R.id.discussions_list_lastupdated_text);
            viewHolder.iconImage = (ImageView) convertView.findViewById(R.id.discussions_list_icon_image);

            viewHolder.barView = convertView.findViewById(R.id.discussions_list_bar);

            viewHolder.titleText.setTypeface(boldTypeface);
            viewHolder.membersText.setTypeface(lightTypeface);
            viewHolder.membersCountText.setTypeface(lightTypeface);
            viewHolder.lastUpdatedText.setTypeface(lightTypeface);

            convertView.setTag(viewHolder); // Binding ViewHolder to the row

            viewHolder.titleText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            viewHolder.membersText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            viewHolder.membersCountText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            viewHolder.lastUpdatedText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

            viewHolder.barView.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

        }else {

            viewHolder = (DiscussionViewHolder) convertView.getTag(); // Already bound ViewHolder

        }

        // Declared final so the click listeners below can capture this row's room.
        final ChatRoom room = getDiscussion(position);

        viewHolder.titleText.setText(room.getTitle());

        // Member line format. One member gives "First Last". Two give "First Last and First Last".
        // Five give "First Last and " plus an underlined "4 others" in the separate count view.
        // Every member must be an Employee, or these reads throw ClassCastException.
        if(room.getMembers().size() > 0) {

            if(room.getMembers().size() == 1){

                viewHolder.membersText.setText(room.getMembers().get(0).getFirstName() + " " + room.getMembers().get(0).getLastName());
                viewHolder.membersCountText.setVisibility(View.GONE);

            }else if(room.getMembers().size() == 2){

                viewHolder.membersText.setText(room.getMembers().get(0).getFirstName() + " " + room.getMembers().get(0).getLastName() + " and " + room.getMembers().get(1).getFirstName() + " " + room.getMembers().get(1).getLastName());
                viewHolder.membersCountText.setVisibility(View.GONE);

            }else if(room.getMembers().size() > 2){

                viewHolder.membersText.setText(room.getMembers().get(0).getFirstName() + " " + room.getMembers().get(0).getLastName() + " and ");

                viewHolder.membersCountText.setVisibility(View.VISIBLE);

                String text = "";

                if(room.getMembers().size() == 3) {
                    text = (room.getMembers().size() - 1) + " others";
                }else{
                    text = (room.getMembers().size() - 1) + " others";
                }

                // The underline covers the whole count text, for example all of "4 others",
                // marking it as the tappable part that opens the member list.
                SpannableString span = new SpannableString(text);
                span.setSpan(new UnderlineSpan(), 0, span.length(), 0);

                viewHolder.membersCountText.setText(span);
            }
        }else{
            // Clearing the text matters for recycled rows, which would otherwise keep the previous
            // room's member line.
            viewHolder.membersText.setText("");
            viewHolder.membersCountText.setVisibility(View.GONE);
        }

        // The room must have a last update with an author, since both are dereferenced here and
        // below. The pattern string is passed to utils.getTimeAgo.
        formattedDate = utils.getTimeAgo(room.getUpdated().getTimestamp(), "yyyy-MM-dd HH:mm:ss");
        viewHolder.lastUpdatedText.setText("Updated " + formattedDate);

        // Any pending icon load from the row's previous room is cancelled, and the background is
        // reset before binding, so a late result from that load cannot replace this room's icon.
        Picasso.with(activity).cancelRequest(viewHolder.iconImage);
        viewHolder.iconImage.setBackgroundResource(R.color.color_primary);

        // icon image, if one is set
        if(room.getUpdated().getApprover().getPictureUrl() != null){

            // Three cases end with the transparent placeholder on the separator colour: an
            // approver with no picture URL, an empty file name, or no file under either
            // FrontEngine.mediaDirectory or the app's files directory.
            String fileName = utils.getLastSplitPart(room.getUpdated().getApprover().getPictureUrl(), "/");

            if(!fileName.equals("")){
                File mediaFileURI = new File(FrontEngine.mediaDirectory, fileName);
                File storageURI = new File(activity.getFilesDir(), fileName);

                if (mediaFileURI.exists()) {

                    Picasso.with(activity)
                            .load(mediaFileURI)
                            .placeholder(R.mipmap.userplaceholder_transparent)
                            .error(R.mipmap.userplaceholder_transparent)
                            .into(viewHolder.iconImage);

                } else if (storageURI.exists()) {

                    Picasso.with(activity)
                            .load(storageURI)
                            .placeholder(R.mipmap.userplaceholder_transparent)
                            .error(R.mipmap.userplaceholder_transparent)
                            .into(viewHolder.iconImage);

                }else{

                    viewHolder.iconImage.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    viewHolder.iconImage.setImageResource(R.mipmap.userplaceholder_transparent);

                }

            }else{
                viewHolder.iconImage.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                viewHolder.iconImage.setImageResource(R.mipmap.userplaceholder_transparent);
            }

        }else{
            viewHolder.iconImage.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            viewHolder.iconImage.setImageResource(R.mipmap.userplaceholder_transparent);
        }

        // Listeners are set again on every call because they capture this row's room; a recycled
        // row's old listener would open the previous room.
        viewHolder.membersCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                v.getId();

                // The members reach the next screen through FrontEngine's attachment list rather
                // than the intent, as a new ArrayList holding the room's members.
                FrontEngine.getInstance().setAttachmentList(new ArrayList<Employee>(room.getMembers()));

                DiscussionsMembersActivity discussionsMembers = new DiscussionsMembersActivity();
                Intent intent = new Intent(activity, discussionsMembers.getClass());
                // FLAG_ACTIVITY_CLEAR_TOP makes an existing instance of the target activity in the
                // task come forward, closing activities above it, instead of stacking another one.
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TYPE", "discussion");
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });

        // Both the inner layout and the row root are coloured in each branch, so a recycled row
        // that was highlighted returns to the main background.
        if(highlightedIds.contains(room.getId())){
            // highlighted discussion
            viewHolder.mainLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
            convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
        }else{
            viewHolder.mainLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            convertView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        }

        viewHolder.mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FrontEngine.getInstance();
                // The room object is handed over through this static field, while the intent
                // carries only its id and title.
                FrontEngine.currentDiscussion = room;

                Intent intent = new Intent(activity, DiscussionDetailActivity.class);
                intent.setFlags(intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("DiscussionId", room.getId());
                intent.putExtra("DiscussionTitle", room.getTitle());
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
        });
        convertView.setId(position);

        return convertView;

    }

}
