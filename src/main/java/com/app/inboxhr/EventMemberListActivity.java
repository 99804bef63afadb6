/*
 * Shows the members of the event attached to the engine's current feed post in an expandable list
 * with up to two groups, "going" then "interested". onCreate first calls isSessionValid. Only when
 * that returns true does it build the custom action bar, load the company icon, fill groups and
 * hand them to EventMemberAdapter. The back key and the close button both leave through
 * onBackPressed with the same top/bottom slide. Every group is expanded once the adapter is set,
 * so all members show without tapping headers.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.EventMemberAdapter;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.ItemListResponse;
import com.app.inboxhr.model.Post;
import com.app.inboxhr.model.Profile;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Event members list screen
 * Displaying members grouped as going and interested
 */

public class EventMemberListActivity extends NotificationActivity {

    RelativeLayout toolbar;
    TextView titleView;
    ImageView iconView, userImageView;
    ImageButton closeButton;
    ExpandableListView memberListView;
    TextView noMoreRecordsView;
    ImageView spinnerView;

    /**
     * Post taken from FrontEngine.getFeed() in onCreate; its event supplies both member lists.
     */
    Post members;
    /**
     * Holds zero, one or two entries, depending on which member lists are non-empty.
     */
    ArrayList<ItemListResponse> groups;
    EventMemberAdapter memberAdapter;
    EventMemberListActivity activity;


    /**
     * Returns true only when the engine has both a profile and a session. In every other case,
     * including a NullPointerException while reading them, it starts Splash with NEW_TASK and
     * CLEAR_TASK so the back stack is replaced, and returns false so onCreate skips all setup.
     */
    public boolean isSessionValid(Activity activity) {
        boolean flag;
        flag = false;
        try {
            if (FrontEngine.getInstance().getProfile() != null || (FrontEngine.getInstance().getProfile()
                    instanceof Profile)) {
                if (FrontEngine.getInstance().getSession() != null || (FrontEngine.getInstance().getSession()
                        instanceof BrandTheme))
                    flag = true;
                else {
                    Intent intent = new Intent(activity, Splash.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            } else {
                Intent intent = new Intent(activity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        } catch (NullPointerException exception) {
            exception.printStackTrace();
            Intent intent = new Intent(activity, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        return flag;
    }
    
    /**
     * Consumes the back key on both press and release so the default handling never runs. Only the
     * release calls onBackPressed, so one press leaves once. Other keys go to the base class.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
                // Called right after onBackPressed so the exit uses the top/bottom slide instead
                // of the default transition.
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            }
            flag = true;
        } else {
            flag = super.dispatchKeyEvent(event);
        }
        return flag;
    }

    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Everything below reads the session's colors and icon URL, so it runs only after the
        // check passes; otherwise no layout is set while Splash starts.
        if (isSessionValid(this)) {
            setContentView(R.layout.event_member_fragment);
            activity = this;

            members = FrontEngine.getInstance().getFeed();
            groups = new ArrayList<ItemListResponse>();

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);

            LayoutInflater layoutinflater = getLayoutInflater();
            View v = layoutinflater.inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(v);


            // After setCustomView the inflated view sits inside the support Toolbar; zeroing its
            // content insets lets the custom layout span the full width.
            Toolbar parent =(Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0,0);


            // These ids belong to the custom action bar view, so the lookups must follow
            // setCustomView.
            toolbar = (RelativeLayout) findViewById(R.id.toolbar);
            titleView = (TextView) findViewById(R.id.actionbar_title);
            userImageView = (ImageView) findViewById(R.id.actionbar_user_image);
            iconView = (ImageView) findViewById(R.id.actionbar_icon);
            closeButton = (ImageButton) findViewById(R.id.actionbar_cross);

            titleView.setTypeface(lightFont);
            titleView.setText("Members");

            toolbar.setBackgroundResource(R.mipmap.header);

            titleView.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            });



            // ActionBar
            String url = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
            // The icon file name is the value utils.getLastSplitPart returns for the session icon
            // URL split on "/". A copy in the media directory is preferred, then one in the app's
            // files directory. With neither present, the bundled company icon is shown; Picasso
            // also uses that icon as placeholder and on load error.
            File cachedImage = new File(FrontEngine.mediaDirectory, url);
            File cmpImage = new File(getFilesDir(), url);
            if (cachedImage.exists()) {
                Picasso.with(this)
                        .load(cachedImage)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(iconView);
            } else if (cmpImage.exists()) {
                Picasso.with(this)
                        .load(cmpImage)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(iconView);
            } else {
                iconView.setImageResource(R.mipmap.nav_company_icon);
            }



            memberListView = (ExpandableListView) findViewById(R.id.team_member_listview);
            noMoreRecordsView = (TextView) findViewById(R.id.no_more_records);
            spinnerView = (ImageView) findViewById(R.id.spinner);
            // SRC_ATOP tints the spinner with the session's secondary text color while keeping its
            // transparency.
            spinnerView.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);

            noMoreRecordsView.setTypeface(lightFont);
            noMoreRecordsView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

            // The list is shown and the no-records text hidden regardless of content; when both
            // member lists are empty the adapter simply gets no groups.
            memberListView.setVisibility(View.VISIBLE);
            noMoreRecordsView.setVisibility(View.GONE);


            // Expects the feed post's event to be set, since getEvent() is called directly. A list
            // becomes a group only when it is non-null with at least one user; for example, 3
            // going and 0 interested users yield a single "going" group.
            if (members.getEvent().getGoingUsers() != null && members.getEvent().getGoingUsers().size() > 0) {

                ItemListResponse attending = new ItemListResponse();
                attending.setItems(members.getEvent().getGoingUsers());
                attending.setMessage("going");

                groups.add(attending);

            }

            if (members.getEvent().getInterestedUsers() != null && members.getEvent().getInterestedUsers().size() > 0) {

                ItemListResponse groupItem = new ItemListResponse();
                groupItem.setItems(members.getEvent().getInterestedUsers());
                groupItem.setMessage("interested");

                groups.add(groupItem);
            }

            // Groups are complete before the adapter is built, so its group count matches exactly
            // the entries added above.
            memberAdapter = new EventMemberAdapter(activity, groups);
            memberListView.setAdapter(memberAdapter);

            memberListView.setGroupIndicator(null);
            int groupCount = memberAdapter.getGroupCount();
            // i runs from 1 to the count and expands i - 1, covering indices 0 through count - 1.
            // With two groups it expands 0 and 1; with none the loop does nothing.
            for (int i = 1; i <= groupCount; i++) {
                memberListView.expandGroup(i - 1);
            }

        }
    }

}
