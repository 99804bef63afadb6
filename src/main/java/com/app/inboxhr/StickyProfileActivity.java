/*
 * Shows the signed-in user's profile screen: a header with name, designation, avatar and cover
 * picture sits above a tabbed ViewPager whose pages report their list scrolling back to this
 * activity. onCreate first checks that FrontEngine holds a profile and a session, and otherwise
 * restarts at Splash. It then styles the action bar and header from the session colors, loads
 * images from the media directory with the app files directory as fallback, and wires the pager to
 * the tab strip. onScroll2 slides the header up as the current page's list scrolls, and
 * onPageSelected tells a newly selected page how much of the header is still visible.
 */
package com.app.inboxhr;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.ProfileTabsAdapter;
import com.app.inboxhr.astuetz.PagerSlidingTabStrip;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.notboringactionbar.KenBurnsSupportView;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.picasso.Picasso;

import java.io.File;

public class StickyProfileActivity extends NotificationActivity implements ViewPager.OnPageChangeListener,
        ScrollListener {

    private PagerSlidingTabStrip tabStrip;
    private ViewPager profilePager;
    private ProfileTabsAdapter pagerAdapter;
    String tag = "ProfileActivity";
    FrameLayout.LayoutParams headerLayoutParams;
    private View header;
    private KenBurnsSupportView headerPicture;
    /**
     * Pixel sizes read from dimension resources in onCreate; all of them are 0 until then.
     */
    private int minHeaderHeight;
    private int headerHeight;
    /**
     * Most negative translation the header may take, so at least the action bar height of it stays
     * fixed on screen.
     */
    private int maxScrollOffset;
    /**
     * Zero means the action bar size has not been resolved yet; see getActionBarHeight.
     */
    private int cachedActionBarHeight;
    private TypedValue typedValue = new TypedValue();
    TextView actionBarTitle,memberName,memberDesignation;
    ImageView actionBarUserImage,actionBarIcon;
    ImageButton closeButton;
    ImageView memberLogo,memberCover,colorBar;
    RelativeLayout mainBgHeader;
    RelativeLayout toolbar;
    Profile userProfile;
    /**
     * Overwritten in onCreate with FrontEngine.totalCount before the pager is positioned.
     */
    int currentPage = 1;
    /**
     * Estimates how far a list has scrolled, assuming every row is as tall as the top visible
     * child and that rows past position 0 sit below a header-tall block. Example: headerHeight
     * 300, first visible position 2, top -40, row height 100 gives 300 + 40 + 200 = 540. An empty
     * list gives 0.
     */
    public int computeScrollY(AbsListView listView) {
        View topChild = listView.getChildAt(0);
        return topChild == null ? 0 : (listView.getFirstVisiblePosition() >= 1 ? headerHeight : 0) - topChild.getTop() + listView.getFirstVisiblePosition() * topChild.getHeight();
    }

    @Override
    public void onScroll2(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount, int position) {
        // Only the visible page moves the header, so lists on off-screen pages kept alive by the
        // pager cannot shift it. Example: scroll 540 with maxScrollOffset -144 gives max(-540,
        // -144) = -144, so the header stops there.
        if( this.profilePager.getCurrentItem() == position)
            ViewHelper.setTranslationY(this.header, Math.max(-this.computeScrollY(view), maxScrollOffset));
    }

    @Override
    public void onScrollStateChanged2(int h) {
    }

    // Sends the user back to the splash screen when no user or session is loaded.
    public boolean ensureLoggedIn(Activity activity) {
        boolean loggedIn = false;
        try {
            // Holds only when getProfile() returns null, because null is never an instance of any
            // type.
            if (FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
                Intent intent = new Intent(activity, Splash.class);
                // Clearing the task makes Splash the only activity left, so Back cannot return to
                // this screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else if (FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
                Intent intent = new Intent(activity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                loggedIn = true;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Intent intent = new Intent(activity, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        // True only when both a profile and a session were found.
        return loggedIn;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_sticky_profile);

        // The layout is set even when not logged in, but no view is wired then because Splash is
        // already starting.
        if (ensureLoggedIn(this)) {
            this.minHeaderHeight = this.getResources().getDimensionPixelSize(R.dimen.min_header_height_1);
            this.headerHeight = this.getResources().getDimensionPixelSize(R.dimen.header_height_1);
            // Needs the resolved action bar height. Example: min header 200px with a 56px action
            // bar gives -144, so the header can slide up at most 144px.
            this.maxScrollOffset = -minHeaderHeight + getActionBarHeight();
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            // Hides the default title and home views so only the inflated custom action bar layout
            // is shown.
            getSupportActionBar().setDisplayShowCustomEnabled(true);

            getSupportActionBar().setElevation(0);
            getSupportActionBar().setCustomView(R.layout.actionbar);
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(FrontEngine.getInstance().getSession().getPrimaryColor()));
            userProfile = FrontEngine.getInstance().getProfile();
            toolbar = (RelativeLayout) findViewById(R.id.toolbar);
            actionBarTitle = (TextView) findViewById(R.id.actionbar_title);
            actionBarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);

            actionBarIcon =(ImageView) findViewById(R.id.actionbar_icon);
            closeButton = (ImageButton) findViewById(R.id.actionbar_cross);
            actionBarUserImage.setVisibility(View.GONE);
            actionBarUserImage.setImageResource(R.mipmap.icon_settings);
            actionBarUserImage.setVisibility(View.GONE);


            actionBarTitle.setTypeface(lightFont);
            actionBarTitle.setText(this.userProfile.getFirstName()+" "+this.userProfile.getLastName());
            actionBarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

            toolbar.setBackgroundColor(FrontEngine.getInstance().getSession().getPrimaryColor());

            // Fixes the header at headerHeight; these params are applied after the header views
            // are filled in.
            this.headerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, this.headerHeight);
            this.header= findViewById(R.id.header);

            headerPicture = (KenBurnsSupportView)findViewById(R.id.header_picture);

            mainBgHeader = (RelativeLayout)header.findViewById(R.id.main_bg_header);
            memberLogo = (ImageView)header.findViewById(R.id.member_logo);
            memberCover = (ImageView)header.findViewById(R.id.member_cover);
            colorBar = (ImageView)header.findViewById(R.id.color_bar);
            memberName = (TextView) header.findViewById(R.id.member_name);
            memberDesignation = (TextView)header.findViewById(R.id.member_designation);

            memberName.setTypeface(boldFont);
            memberDesignation.setTypeface(lightFont);

            memberName.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            memberDesignation.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            colorBar.setBackgroundColor(FrontEngine.getInstance().getSession().getPrimaryColor());


            memberName.setText(this.userProfile.getFirstName()+" "+this.userProfile.getLastName());
            memberDesignation.setText(userProfile.getDesignation());


            // The icon's file name is the last "/"-separated part of the session icon URL, looked
            // up first in the media directory, then in the app files directory, and otherwise
            // replaced by a bundled icon.
            String rawIconFileName = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(),"/");
            File iconFile = new File(FrontEngine.mediaDirectory, rawIconFileName);
            File iconBackupFile = new File(this.getFilesDir(),rawIconFileName);

            if(iconFile.exists())
                Picasso.with(this)
                        .load(iconFile)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(actionBarIcon);
            else if(iconBackupFile.exists())
                Picasso.with(this)
                        .load(iconBackupFile)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(actionBarIcon);
            else
                actionBarIcon.setImageResource(R.mipmap.nav_company_icon);

            // The profile picture's file name is found the same way; when a file is found it feeds
            // both the circular avatar and the cover image.
            String rawFileName = utils.getLastSplitPart(this.userProfile.getPictureUrl(), "/") ;
            File imageFile = new File(FrontEngine.mediaDirectory, rawFileName);
            File backupFile = new File(this.getFilesDir(),rawFileName);
            if(imageFile.exists()){
                // BitmapFactory.decodeFile returns null when the file cannot be decoded.
                Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                this.memberLogo.setImageBitmap(utils.toCircleBitmap(myBitmap,true,false));
                Picasso.with(this)
                        .load(imageFile)
                        .placeholder(R.mipmap.company_image_placeholder)
                        .error(R.mipmap.company_image_placeholder)
                        .into(memberCover);

            }
            else if(backupFile.exists()){
                Bitmap myBitmap = BitmapFactory.decodeFile(backupFile.getAbsolutePath());
                this.memberLogo.setImageBitmap(utils.toCircleBitmap(myBitmap,true,false));
                Picasso.with(this)
                        .load(backupFile)
                        .placeholder(R.mipmap.company_image_placeholder)
                        .error(R.mipmap.company_image_placeholder)
                        .into(memberCover);
            }else{
                // setBackground exists only from API 16, so older devices use
                // setBackgroundDrawable.
                if (android.os.Build.VERSION.SDK_INT < 16) {
                    this.memberLogo.setBackgroundDrawable(utils.createCircleDrawable(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(),FrontEngine.getInstance().getSession().getAlternateBackgroundColor()));
                } else {
                    this.memberLogo.setBackground(utils.createCircleDrawable(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(),FrontEngine.getInstance().getSession().getAlternateBackgroundColor()));
                }
                // With no stored picture, the avatar shows a bundled placeholder on a circle drawn
                // in the session's alternate background color.
                Bitmap myBitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.userplaceholder_transparent_large);
                this.memberLogo.setImageBitmap(utils.toCircleBitmap(myBitmap,true,false));


            }
            this.header.setLayoutParams(this.headerLayoutParams);


            this.tabStrip = (PagerSlidingTabStrip) this.findViewById(R.id.sticky_profile_tabs);
            this.profilePager = (ViewPager) this.findViewById(R.id.sticky_profile_pager);
            // Keeps up to three pages on each side of the current one alive, so their lists keep
            // their scroll positions.
            this.profilePager.setOffscreenPageLimit(3);
            this.pagerAdapter = new ProfileTabsAdapter(this.getSupportFragmentManager());
            pagerAdapter.setPhotoAdapter(this);
            this.pagerAdapter.notifyDataSetChanged();
            this.profilePager.setAdapter(this.pagerAdapter);

            // The starting tab comes from FrontEngine.totalCount, and FrontEngine.isInitialized is
            // set only after the pager is positioned.
            currentPage = FrontEngine.totalCount;
            this.profilePager.setCurrentItem(currentPage);
            FrontEngine.isInitialized = true;

            this.tabStrip.attachViewPager(this.profilePager, this.tag);
            // Page changes reach this activity through the tab strip's listener instead of being
            // registered on the pager directly.
            this.tabStrip.setOnPageChangeListener(this);



            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes back, then overrides the transition with a slide animation.
                    StickyProfileActivity.this.onBackPressed();
                    StickyProfileActivity.this.overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            });

            actionBarUserImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public int getActionBarHeight() {

        // A cached value of 0 counts as unresolved, so a size that resolves to 0 is looked up
        // again on every call.
        if (this.cachedActionBarHeight != 0) {
            return this.cachedActionBarHeight;
        }

        // Above Honeycomb the platform attribute is used; on Honeycomb and below the app's own
        // actionBarSize attribute is resolved instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            getTheme().resolveAttribute(android.R.attr.actionBarSize, this.typedValue, true);

        } else {
            getTheme().resolveAttribute(R.attr.actionBarSize, this.typedValue, true);
        }
        // Converts the theme dimension to pixels for this screen, e.g. 56dp at density 2.0 gives
        // 112px.
        this.cachedActionBarHeight = TypedValue.complexToDimensionPixelSize(this.typedValue.data, this.getResources().getDisplayMetrics());

        return this.cachedActionBarHeight;
    }

    @Override
    public void onPageScrollStateChanged(int i) {
        Log.d("","testing");
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {
        Log.d("", "testing");
    }

    @Override
    public void onPageSelected(int i) {
        // Every page held by the adapter must implement ScrollListener, or this fails.
        ScrollListener scrollListener = this.pagerAdapter.getPages().valueAt(i);
        // Passes how much of the header is still visible: its height plus its non-positive
        // translation. Example: 300 + (-144) = 156.
        scrollListener.onScrollStateChanged2((int) (this.header.getHeight() + ViewHelper.getTranslationY(this.header)));
    }
}
