/*
 * Lists the people attached to the engine's current idea in an expandable list with up to two
 * groups: "interested" from getInterested(), then "going" from getLikes(). Once isSessionValid
 * returns true, onCreate installs the custom action bar, shows the company icon from local
 * storage, builds groups and gives them to IdeaInterestedListAdapter. Leaving by the back key or
 * the close button goes through onBackPressed followed by a top/bottom slide. All groups are
 * expanded after the adapter is attached.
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

import com.app.inboxhr.adapter.IdeaInterestedListAdapter;
import com.app.inboxhr.model.Announcement;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.EmployeeListResponse;
import com.app.inboxhr.model.Profile;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

/**
 * Idea members list screen
 * Displaying members grouped as interested and going
 */

public class IdeaInterestedListActivity extends NotificationActivity {

    RelativeLayout toolbar;
    TextView titleView;
    ImageView iconView, userImageView;
    ImageButton closeButton;
    ExpandableListView memberListView;
    TextView noMoreRecordsView;
    ImageView spinnerView;

    /**
     * Idea from FrontEngine.getIdea(); read once in onCreate and not refreshed afterwards.
     */
    Announcement members;
    /**
     * At most two entries, added only for non-empty lists, in interested-then-going order.
     */
    ArrayList<EmployeeListResponse> groups;
    IdeaInterestedListAdapter memberAdapter;
    IdeaInterestedListActivity activity;


    /**
     * True only when a profile and a session both exist. When either is missing, or reading them
     * throws NullPointerException, Splash starts in a cleared new task with a left/right slide and
     * false is returned, so onCreate skips the layout.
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
     * Returns true for every back key event so the system never handles back itself; navigation
     * happens only on ACTION_UP, so key down does not trigger a second exit.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean flag;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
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
        // The session must exist before the code below reads its colors and icon URL.
        if (isSessionValid(this)) {
            setContentView(R.layout.event_member_fragment);
            activity = this;

            members = FrontEngine.getInstance().getIdea();
            groups = new ArrayList<EmployeeListResponse>();


            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);

            LayoutInflater layoutinflater = getLayoutInflater();
            View v = layoutinflater.inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(v);


            // setCustomView places the inflated view in the support Toolbar; zero insets remove
            // the default start gap.
            Toolbar parent =(Toolbar) v.getParent();
            parent.setContentInsetsAbsolute(0,0);


            // These lookups rely on the custom view being attached just above.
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
            // The media directory is tried before the app's files directory for the icon named by
            // utils.getLastSplitPart. If neither copy exists, the bundled company icon is used,
            // which Picasso also shows as placeholder and error image.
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
            // SRC_ATOP applies the session's secondary text color to the spinner only where the
            // image is opaque.
            spinnerView.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);

            noMoreRecordsView.setTypeface(lightFont);
            noMoreRecordsView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

            // The no-records text is hidden regardless of content; an idea with no interested
            // users and no likes gives an empty group list.
            memberListView.setVisibility(View.VISIBLE);
            noMoreRecordsView.setVisibility(View.GONE);


            // Expects getIdea() to return an idea, since it is used directly. A list becomes a
            // group only when it is non-null and non-empty, so 0 interested and 4 likes give one
            // "going" group at index 0.
            if (members.getInterested() != null && members.getInterested().size() > 0) {

                EmployeeListResponse interested = new EmployeeListResponse();
                interested.setEmployees(members.getInterested());
                interested.setMessage("interested");

                groups.add(interested);


            }



            // Likes are labelled "going", the same group name the event member screen uses.
            if (members.getLikes() != null && members.getLikes().size() > 0) {

                EmployeeListResponse attending = new EmployeeListResponse();
                attending.setEmployees(members.getLikes());
                attending.setMessage("going");

                groups.add(attending);
            }

            // The adapter is created only after both groups are decided, so getGroupCount matches
            // them.
            memberAdapter = new IdeaInterestedListAdapter(activity, groups);
            memberListView.setAdapter(memberAdapter);

            memberListView.setGroupIndicator(null);
            int groupCount = memberAdapter.getGroupCount();
            // i - 1 maps the 1-based loop onto group indices 0 through groupCount - 1; an empty
            // list skips the loop.
            for (int i = 1; i <= groupCount; i++) {
                memberListView.expandGroup(i - 1);
            }



        }
    }

}
