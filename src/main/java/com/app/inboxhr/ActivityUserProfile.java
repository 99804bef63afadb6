/*
 * Shows the profile held by FrontEngine as a screen with a header (name, designation, round photo
 * and cover) above a list of sections for summary details, an optional bio and awards. onCreate
 * first calls ensureSession, which sends the user to Splash when the profile or session is
 * missing, and builds the action bar, header and list only when that check passes. Theme colours
 * and fonts come from the FrontEngine session and the inherited fonts. loadProfile turns the
 * Profile into type-tagged string maps, grouped one list per section, for the list adapter. The
 * header is added to the list before loadProfile sets the adapter.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.MemberListAdapter3;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.Recognition;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ActivityUserProfile extends NotificationActivity{

    TextView titleView;
    ImageButton closeButton;
    ImageView actionbarIcon, actionbarUserImage;
    RelativeLayout toolbar;

    /**
     * Static, so every instance shares it; loadProfile replaces it on each call, and it then holds
     * only the summary row that also forms the first section.
     */
    public static ArrayList<HashMap<String, String>> rows;
    MemberListAdapter3 adapter;
    RelativeLayout mainBackground, headerBackground;
    ImageView colorBar, spinnerView;
    ListView memberListView;
    View headerView, headerBgColor, separator;
    LinearLayout iconsLayout;
    ImageView memberLogo, memberCover;
    TextView memberName, memberDesignation, noMoreRecordsView;
    Profile user;

    RelativeLayout callIcon, messageIcon, mailIcon;


    /**
     * Builds a list of sections, each a list of string maps whose "type" key tells the adapter the
     * row kind: "0" for the summary (always present), "1" for the bio, "2" for each award. The bio
     * and award sections are added only when non-empty, so the section count ranges from one to
     * three. Every profile getter used here must return a non-null value, or the method throws
     * NullPointerException before any adapter is set.
     */
    public void loadProfile(Profile userProfile) {

        rows = new ArrayList<HashMap<String, String>>();
        ArrayList<HashMap<String, String>> awardRows = new ArrayList<HashMap<String, String>>();
        ArrayList<ArrayList<HashMap<String, String>>> userProfiles = new ArrayList<ArrayList<HashMap<String, String>>>();

        ArrayList<HashMap<String, String>> bioRows = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> row;

        row = new HashMap<String, String>();

        // The stored dates are read with the yyyy-MM-dd pattern; hire date and birthday are then
        // given different output patterns, month and year against day and month.
        String employeeSince = utils.convertDate(userProfile.getHiredOn(), "yyyy-MM-dd", "MMMM, yyyy", false);
        String userBirthday = utils.convertDate(userProfile.getBirthday(), "yyyy-MM-dd", "dd MMMM", false);

        // The hire date has no time part, so midnight is appended to fit the pattern
        // getDurationLabels is given; for example "2015-03-01" becomes "2015-03-01 00:00:00".
        String updated = userProfile.getHiredOn() + " 00:00:00";
        ArrayList<String> periodInWords = utils.getDurationLabels(updated, "yyyy-MM-dd HH:mm:ss");

        // Only the second label is used, so the returned list needs at least two entries or get
        // throws IndexOutOfBoundsException.
        String employmentPeriod = periodInWords.get(1);


        row.put("type", "0");
        row.put("employee_since", employeeSince);
        row.put("dept", userProfile.getDepartment().getName());
        row.put("work", employmentPeriod);

        // Without a concentration only the institute is shown, empty when both are empty.
        // " from " plus the institute is appended only when the institute is non-empty; otherwise
        // only the degree is shown.
        if (userProfile.getEducation().getConcentration().equals("")) {
            row.put("education", userProfile.getEducation().getInstitute());
        } else {
            if (!userProfile.getEducation().getInstitute().equals("")) {
                row.put("education", userProfile.getEducation().getConcentration() + " from " + userProfile.getEducation().getInstitute());
            } else {
                row.put("education", userProfile.getEducation().getConcentration());
            }
        }
        row.put("birthday", userBirthday);
        row.put("marital", userProfile.getMaritalStatus());
        rows.add(row);

        userProfiles.add(rows);

        // The bio section is skipped for an empty string, so no blank bio row is shown.
        if (!userProfile.getBio().equals("")) {
            row = new HashMap<String, String>();

            row.put("type", "1");
            row.put("bio", userProfile.getBio());
            bioRows.add(row);

            userProfiles.add(bioRows);
        }

        if (userProfile.getAwards().size() > 0) {
            // Sorts in place the list getAwards returns, so the order is changed on that list and
            // not on a copy.
            Collections.sort(userProfile.getAwards(), new AwardDateComparator());

            String awardStr;
            // Each award becomes its own type "2" row in one shared award section, in the sorted
            // order.
            for (Recognition award : userProfile.getAwards()) {
                row = new HashMap<String, String>();
                awardStr = utils.convertDate(award.getCreatedAt(), "yyyy-MM-dd", "MMMM dd, yyyy", false);

                row.put("type", "2");
                row.put("award_badge_1_title", award.getBadge().getTitle());
                row.put("award_badge_1_desc", award.getDescription());
                row.put("badge_1", award.getBadge().getImageUrl());
                row.put("award_badge_1_date", awardStr);
                // The sender's first and last name are joined with a single space after "By ".
                row.put("award_badge_1_byperson", "By " + award.getSender().getFirstName() + " " + award.getSender().getLastName());
                awardRows.add(row);
            }
            userProfiles.add(awardRows);

        }
        // A new adapter is made on every call and replaces any earlier one on the list view.
        adapter = new MemberListAdapter3(this, userProfiles);
        memberListView.setAdapter(adapter);
    }

    /**
     * Returns true only when FrontEngine has a non-null profile and a non-null session. Otherwise,
     * and also when a NullPointerException is thrown while checking, it starts Splash with
     * CLEAR_TASK and NEW_TASK, which clears the current task, and returns false. Callers must skip
     * all further setup on false.
     */
    public boolean ensureSession(Activity activity) {
        boolean isOk;
        try {

            // With the first operand true the instanceof test of null is always false, so the
            // branch is taken exactly when the profile is null.
            if (FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
                Intent intent = new Intent(activity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                isOk = false;
            } else if (FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
                Intent intent = new Intent(activity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                isOk = false;
            } else {
                isOk = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent(activity, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            isOk = false;
        }
        return isOk;
    }

    /**
     * Back key presses are consumed on both down and up; only the up event triggers navigation, so
     * one press goes back once and uses the same slide animation as the close button.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            }
            // Returning true on the down event as well keeps the default back handling from also
            // running.
            return true;
        } else return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Nothing below runs when the session check fails, because Splash has already been started
        // in a cleared task.
        if (ensureSession(this)) {
            setContentView(R.layout.member_profile_fragment);


            // setStatusBarColor exists only from API 21, so older devices keep their default
            // status bar.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.setStatusBarColor(getResources().getColor(R.color.color_black));
            }

            // getSupportActionBar must be non-null here, so the activity's theme has to provide an
            // action bar.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);

            final View customBar = getLayoutInflater().inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(customBar);

            // The custom view sits inside the action bar's Toolbar; zeroing its content insets
            // lets the custom bar span the full width.
            Toolbar parent = (Toolbar) customBar.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            // user is set before loadProfile, which receives it at the end of onCreate.
            user = FrontEngine.getInstance().getProfile();


            toolbar = (RelativeLayout) findViewById(R.id.toolbar);
            titleView = (TextView) findViewById(R.id.actionbar_title);
            actionbarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
            actionbarIcon = (ImageView) findViewById(R.id.actionbar_icon);
            closeButton = (ImageButton) findViewById(R.id.actionbar_cross);

            titleView.setTypeface(lightFont);
            titleView.setText(user.getFirstName() + " " + user.getLastName());
            titleView.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

            toolbar.setBackgroundResource(R.mipmap.header);

            // The icon is looked up by file name, first in FrontEngine.mediaDirectory and then in
            // the app's files directory; the default company icon is used when the name is empty
            // or neither file exists.
            String imgUrl = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
            File actualFile;
            if (!imgUrl.equals(""))
            {
                File fileInMedia = new File(FrontEngine.mediaDirectory, imgUrl);
                File fileInFiles = new File(getFilesDir(), imgUrl);

                if (fileInMedia.exists())
                {
                    actualFile = fileInMedia;
                    Picasso.with(this)
                            .load(actualFile)
                            .placeholder(R.mipmap.nav_company_icon)
                            .error(R.mipmap.nav_company_icon)
                            .into(actionbarIcon);
                }
                else if (fileInFiles.exists())
                {
                    actualFile = fileInFiles;
                    Picasso.with(this)
                            .load(actualFile)
                            .placeholder(R.mipmap.nav_company_icon)
                            .error(R.mipmap.nav_company_icon)
                            .into(actionbarIcon);
                }
                else {
                    actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
                }
            }
            else {
                actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
            }

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            });


            // The list and its header views are found only after setContentView and inflation,
            // since findViewById returns null before that.
            memberListView = (ListView) findViewById(R.id.member_listview);
            mainBackground = (RelativeLayout)findViewById(R.id.main_bg);

            noMoreRecordsView = (TextView) findViewById(R.id.no_more_records);
            noMoreRecordsView.setTypeface(lightFont);
            noMoreRecordsView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

            spinnerView = (ImageView) findViewById(R.id.spinner);
            spinnerView.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);

            // The header is inflated without a parent because the list view attaches it later
            // through addHeaderView.
            headerView = getLayoutInflater().inflate(R.layout.member_profile_list_header, null);

            headerBackground = (RelativeLayout) headerView.findViewById(R.id.main_bg_header);
            headerBgColor = headerView.findViewById(R.id.header_bg_color);
            iconsLayout = (LinearLayout) headerView.findViewById(R.id.member_icons_ll);
            colorBar = (ImageView) headerView.findViewById(R.id.color_bar);
            memberLogo = (ImageView) headerView.findViewById(R.id.member_logo);
            // The photo opens the profile with its tabs: details, leave balance and attendance.
            memberLogo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(ActivityUserProfile.this, StickyProfileActivity.class));
                    overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                }
            });
            memberCover = (ImageView) headerView.findViewById(R.id.member_cover);
            memberName = (TextView) headerView.findViewById(R.id.member_name);
            memberDesignation = (TextView) headerView.findViewById(R.id.member_designation);
            separator = headerView.findViewById(R.id.member_seperator);
            // The separator stays INVISIBLE and keeps its space, while the icon row is GONE and
            // takes no space, so the call, message and mail icons are looked up but never shown.
            separator.setVisibility(View.INVISIBLE);
            iconsLayout.setVisibility(View.GONE);
            callIcon = (RelativeLayout) headerView.findViewById(R.id.member_icon_call);
            messageIcon = (RelativeLayout) headerView.findViewById(R.id.member_icon_message);
            mailIcon = (RelativeLayout) headerView.findViewById(R.id.member_icon_mail);

            memberName.setTypeface(boldFont);
            memberDesignation.setTypeface(lightFont);


            memberName.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            memberDesignation.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            separator.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            headerBgColor.setBackgroundColor(FrontEngine.getInstance().getSession().getPrimaryColor());
            colorBar.setBackgroundColor(FrontEngine.getInstance().getSession().getPrimaryColor());

            memberName.setText(user.getFirstName() + " " + user.getLastName());
            memberDesignation.setText(user.getDesignation());

            // The profile picture uses the same media-then-files lookup as the action bar icon.
            // When a file is found, it is decoded on the UI thread into a circular bitmap for the
            // logo, and Picasso loads the same file into the cover with RoundedTransform(40).
            // Otherwise the placeholder resource fills only the logo, with true as the third
            // toCircleBitmap argument.
            String userImgUrl = utils.getLastSplitPart(user.getPictureUrl(), "/");
            if (!userImgUrl.equals("")) {

                File fileInMedia = new File(FrontEngine.mediaDirectory, userImgUrl);
                File fileInFiles = new File(getFilesDir(), userImgUrl);

                Bitmap leBitmap;
                if (fileInMedia.exists()) {

                    leBitmap = BitmapFactory.decodeFile(fileInMedia.getAbsolutePath());
                    memberLogo.setImageBitmap(utils.toCircleBitmap(leBitmap, true, false));
                    Picasso.with(this)
                            .load(fileInMedia)
                            .placeholder(R.mipmap.userplaceholder_transparent_large)
                            .error(R.mipmap.userplaceholder_transparent_large)
                            .transform(new RoundedTransform(40))
                            .into(memberCover);

                } else if (fileInFiles.exists()) {

                    leBitmap = BitmapFactory.decodeFile(fileInFiles.getAbsolutePath());
                    memberLogo.setImageBitmap(utils.toCircleBitmap(leBitmap, true, false));
                    Picasso.with(this)
                            .load(fileInFiles)
                            .placeholder(R.mipmap.userplaceholder_transparent_large)
                            .error(R.mipmap.userplaceholder_transparent_large)
                            .transform(new RoundedTransform(40))
                            .into(memberCover);
                } else {
                    if (Build.VERSION.SDK_INT < 16) {

                    } else {

                    }
                    leBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.userplaceholder_transparent_large);

                    memberLogo.setImageBitmap(utils.toCircleBitmap(leBitmap, true, true));
                }
            } else {
                if (Build.VERSION.SDK_INT < 16) {

                } else {

                }

                Bitmap photoBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.userplaceholder_transparent_large);

                memberLogo.setImageBitmap(utils.toCircleBitmap(photoBitmap, true, true));
            }
            // Sets the cover to 80 percent opacity.
            memberCover.setAlpha(0.8f);

            // The header is added before loadProfile sets the adapter, because older list views
            // reject addHeaderView once an adapter is set.
            memberListView.addHeaderView(headerView);
            loadProfile(user);
        }
    }

    @Override
    protected void onResume() {
        // This runs on every resume, even when onCreate skipped setup after a failed session
        // check, and it requires FrontEngine to return a tracker.
        super.onResume();
        //  This is for Google Analytics
        com.google.android.gms.analytics.Tracker t = FrontEngine.getInstance().getDefaultTracker();
        // The screen name is set before send so the screen view hit is reported as "User Profile".
        t.setScreenName("User Profile");
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

}
