/*
 * Shows a welcome screen with the heading and message from the profile held by FrontEngine, styled
 * with the session's colours. onCreate runs ensureSession first and builds the screen only when a
 * profile and session exist; otherwise the user goes to Splash. The continue and close buttons
 * both move to MainActivity in a cleared task, with the feeds fragment preselected.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Profile;

public class ActivityWelcomeEmployee  extends NotificationActivity {

    ImageButton closeButton;
    ImageView welcomeImage;
    TextView titleView, welcomeText;
    RelativeLayout toolbar;
    Button continueButton;

    /**
     * Returns true only when FrontEngine has a non-null profile and session. On a null value, or
     * on a NullPointerException thrown while checking, it starts Splash with CLEAR_TASK and
     * NEW_TASK and returns false, so onCreate leaves the layout unset.
     */
    public boolean ensureSession(Activity activity)
    {
        boolean isOk;
        try
        {
            // The instanceof test is always false when the first operand holds, so the branch runs
            // exactly when the profile is null.
            if (FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile))
            {
                Intent intent = new Intent(activity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                isOk = false;
            }
            else if (FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme))
            {
                Intent intent = new Intent(activity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                isOk = false;
            }
            else
            {
                isOk  = true;
            }
        }
        catch(NullPointerException e) {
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


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ensureSession(this))
        {
            setContentView(R.layout.activity_welcome_employee);
            // Sets appContext to this activity only after the session check passes.
            appContext = this;

            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.setStatusBarColor(getResources().getColor(R.color.color_black));
            }

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);

            final View customBar = getLayoutInflater().inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(customBar);

            // The custom bar's parent is the action bar Toolbar; zero insets let the custom view
            // fill the full width.
            Toolbar parent = (Toolbar) customBar.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            toolbar = (RelativeLayout) findViewById(R.id.toolbar);
            titleView = (TextView) findViewById(R.id.actionbar_title);
            closeButton = (ImageButton) findViewById(R.id.actionbar_cross);


            titleView.setTypeface(lightFont);
            // Heading and message come straight from the profile, so they show whatever text the
            // profile holds, empty text included.
            titleView.setText(FrontEngine.getInstance().getProfile().getWelcomeHeading());
            titleView.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

            toolbar.setBackgroundResource(R.mipmap.header);


            welcomeImage = (ImageView) findViewById(R.id.welcome_image);
            welcomeText = (TextView) findViewById(R.id.welcome_text_container);
            continueButton = (Button) findViewById(R.id.welcome_continue_btn);

            welcomeText.setTypeface(lightFont);
            continueButton.setTypeface(boldFont);

            welcomeText.setText(FrontEngine.getInstance().getProfile().getWelcomeMessage());
            welcomeText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());


            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The fragment name is set before MainActivity starts, so it is in place when
                    // MainActivity is created. CLEAR_TASK then removes this screen, and Back
                    // cannot return to it.
                    FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                    Intent intent = new Intent(ActivityWelcomeEmployee.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            });

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Closing works the same as continuing: it does not go back, but opens
                    // MainActivity with the feeds fragment in a cleared task.
                    FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                    Intent intent = new Intent(ActivityWelcomeEmployee.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);



                }
            });
        }
    }
}
