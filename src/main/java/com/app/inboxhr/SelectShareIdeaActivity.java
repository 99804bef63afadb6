/*
 * Lets the user choose who an idea is shared with: management, their unit, or chosen colleagues.
 * onCreate first checks the session and binds nothing if the check fails; otherwise it styles a
 * custom action bar and three option rows with session colours. The choice is kept under the
 * visibility key of the shared FrontEngine.pendingData object. That key is read on entry to
 * restore an earlier management or unit choice, and it is written by each row's click handler. The
 * colleague row also opens SelectTeamMembersActivity2, and the cross text returns to
 * PostIdeaActivity.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Profile;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONException;

public class SelectShareIdeaActivity extends NotificationActivity {

    RelativeLayout toolbar, managementLayout, unitLayout, colleagueLayout;
    LinearLayout mainBackground;
    ImageView managementIcon, managementArrow, colleagueArrow, unitArrow, unitIcon, colleagueIcon, actionbarUserImage, actionbarIcon;
    TextView actionbarTitle, actionbarCross, managementText, unitText, colleagueText;

    View barZero, barOne, barTwo;

    /**
     * Index of the restored choice: 0 for management, 1 for unit, and -1 when none was stored. It
     * is set only while restoring pendingData, not by the click handlers.
     */
    int selectedVisibility = -1;

    /**
     * Returns true only when both the profile and the session are non-null; a null also fails the
     * instanceof test, so each condition amounts to a non-null check. Otherwise, including when a
     * NullPointerException is caught, it starts Splash and returns false.
     */
    public boolean isSessionValid(Activity actRef) {

        boolean isValid = false;

        try {

            if (FrontEngine.getInstance().getProfile() != null
                    || FrontEngine.getInstance().getProfile() instanceof Profile) {
                if (FrontEngine.getInstance().getSession() != null
                        || FrontEngine.getInstance().getSession() instanceof BrandTheme) {
                    isValid = true;
                } else {
                    Intent intent = new Intent(actRef, Splash.class);
                    // CLEAR_TASK together with NEW_TASK empties the back stack, so Splash becomes
                    // the only screen left.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    overridePendingTransition(R.anim.slide_in_left,
                            R.anim.slide_out_right);
                }
            } else {
                Intent intent = new Intent(actRef, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);

                overridePendingTransition(R.anim.slide_in_left,
                        R.anim.slide_out_right);
            }
        } catch (NullPointerException e) {

            e.printStackTrace();

            Intent intent = new Intent(actRef, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            overridePendingTransition(R.anim.slide_in_left,
                    R.anim.slide_out_right);
        }

        return isValid;
    }

    @Override
    public void onBackPressed() {

        // Unlike the cross button, back simply finishes this screen and leaves pendingData and the
        // selected employees as they are.
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.idea_share_activity);

        // setStatusBarColor exists only from API 21, so older devices keep the theme's status bar
        // colour.
        if (Build.VERSION.SDK_INT >= 21) {

            getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        }

        // When the session check fails, the layout is still set but no view is bound or styled,
        // and Splash has already been started.
        if (isSessionValid(SelectShareIdeaActivity.this)) {

            appContext = this;

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);

            View abView = getLayoutInflater().inflate(R.layout.actionbar_done,
                    null);
            getSupportActionBar().setCustomView(abView);

            // Zeroing the host Toolbar's insets lets the custom bar fill the full width.
            Toolbar parent = (Toolbar) abView.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            toolbar = (RelativeLayout) findViewById(R.id.toolbar);
            actionbarTitle = (TextView) findViewById(R.id.actionbar_title);
            actionbarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
            actionbarIcon = (ImageView) findViewById(R.id.actionbar_icon);
            actionbarCross = (TextView) findViewById(R.id.actionbar_cross);
            actionbarCross.setVisibility(View.VISIBLE);
            actionbarTitle.setTypeface(lightFont);
            actionbarCross.setTextColor(FrontEngine.getInstance().getSession()
                    .getSecondaryColor());
            actionbarCross.setTypeface(lightFont);
            actionbarTitle.setText("Share your idea with");
            actionbarTitle.setTextColor(FrontEngine.getInstance().getSession()
                    .getTextInverseColor());

            toolbar.setBackgroundResource(R.mipmap.header);

            // Icon lookup goes media directory, then app files directory, then the bundled icon;
            // unlike the request screen, the fallback here is not tinted.
            String iconFileName = utils.getLastSplitPart(
                    FrontEngine.getInstance().getSession().getIconUrl(), "/");

            if (!iconFileName.equals("")) {

                File iconFile = new File(FrontEngine.mediaDirectory,
                        iconFileName);
                File localCachedFile = new File(getFilesDir(), iconFileName);

                if (iconFile.exists()) {
                    Picasso.with(this)
                            .load(iconFile)
                            .placeholder(R.mipmap.nav_company_icon)
                            .error(R.mipmap.nav_company_icon)
                            .into(actionbarIcon);
                } else if (localCachedFile.exists()) {
                    Picasso.with(this)
                            .load(localCachedFile)
                            .placeholder(R.mipmap.nav_company_icon)
                            .error(R.mipmap.nav_company_icon)
                            .into(actionbarIcon);
                } else {

                    actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
                }

            } else {
                actionbarIcon.setImageResource(R.mipmap.nav_company_icon);
            }

            // Clears the shared employee selection and pending notification ids before returning
            // to PostIdeaActivity. CLEAR_TOP reuses an existing instance and removes this screen,
            // while the visibility stored in pendingData is kept.
            actionbarCross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    FrontEngine.selectedEmployees.clear();
                    FrontEngine.pendingNotificationIds.clear();

                    Intent intent = new Intent(SelectShareIdeaActivity.this, PostIdeaActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            });

            mainBackground = (LinearLayout) findViewById(R.id.idea_share_main_bg);
            managementLayout = (RelativeLayout) findViewById(R.id.idea_share_management_rl);
            unitLayout = (RelativeLayout) findViewById(R.id.idea_share_unit_rl);
            colleagueLayout = (RelativeLayout) findViewById(R.id.idea_share_colleague_rl);
            managementIcon = (ImageView) findViewById(R.id.idea_share_management_icon);
            unitIcon = (ImageView) findViewById(R.id.idea_share_unit_icon);
            colleagueIcon = (ImageView) findViewById(R.id.idea_share_colleague_icon);
            managementText = (TextView) findViewById(R.id.idea_share_management);
            unitText = (TextView) findViewById(R.id.idea_share_unit);
            colleagueText = (TextView) findViewById(R.id.idea_share_colleague);
            managementArrow = (ImageView) findViewById(R.id.idea_share_management_arrow);
            unitArrow = (ImageView) findViewById(R.id.idea_share_unit_arrow);
            colleagueArrow = (ImageView) findViewById(R.id.idea_share_colleague_arrow);
            barZero = findViewById(R.id.idea_share_bar_0);
            barOne = findViewById(R.id.idea_share_bar_1);
            barTwo = findViewById(R.id.idea_share_bar_2);

            managementText.setTypeface(lightFont);
            unitText.setTypeface(lightFont);
            colleagueText.setTypeface(lightFont);

            managementText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            unitText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            colleagueText.setHintTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

            barZero.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            barOne.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            barTwo.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            managementIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
            unitIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
            colleagueIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
            // The colleague arrow gets the separator colour once and is never changed by the click
            // handlers.
            colleagueArrow.setColorFilter(FrontEngine.getInstance().getSession().getSeparatorColor(), PorterDuff.Mode.SRC_ATOP);

            mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            // Arrows start in the alternate background colour to mark an unselected row; the
            // secondary colour marks the selected one.
            managementArrow.setColorFilter(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
            unitArrow.setColorFilter(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

            // Restores an earlier choice. A stored management or unit value highlights that row's
            // arrow, while custom or any other value leaves both arrows plain. An empty
            // pendingData skips the check, and a JSONException is only printed.
            if (FrontEngine.pendingData.length() > 0) {

                try {
                    if (FrontEngine.pendingData.has("visibility")) {

                        if (FrontEngine.pendingData.get("visibility").equals("management")) {
                            selectedVisibility = 0;

                            managementArrow.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
                        } else if (FrontEngine.pendingData.get("visibility").equals("unit")) {
                            selectedVisibility = 1;

                            unitArrow.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
                        }
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }

            // Highlights the management arrow, resets the unit arrow and overwrites the visibility
            // key, so only the last tap on any row counts.
            managementLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    managementArrow.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);
                    unitArrow.setColorFilter(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

                    try {
                        FrontEngine.pendingData.put("visibility", "management");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Mirror of the management handler with the two arrows swapped and unit stored.
            unitLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    managementArrow.setColorFilter(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                    unitArrow.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_ATOP);

                    try {
                        FrontEngine.pendingData.put("visibility", "unit");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Stores custom and returns both arrows to the unselected colour. It then opens
            // SelectTeamMembersActivity2 with the extra type set to idea, using CLEAR_TOP so an
            // existing instance is reused.
            colleagueLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    managementArrow.setColorFilter(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                    unitArrow.setColorFilter(FrontEngine.getInstance().getSession().getAlternateBackgroundColor(), PorterDuff.Mode.SRC_ATOP);

                    try {
                        FrontEngine.pendingData.put("visibility", "custom");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Intent intent = new Intent(SelectShareIdeaActivity.this, new SelectTeamMembersActivity2().getClass());
                    intent.putExtra("type", "idea");
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);

                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });
        }
    }
}
