/*
 * Shows one knowledge base item on a full screen, with the item taken from FrontEngine rather than
 * from the intent. onCreate first calls ensureSession, which starts Splash in a cleared task and
 * returns false when the profile or session is missing; in that case nothing else is built.
 * Otherwise it reads an optional "type" extra and builds a custom action bar with the item name
 * and the company icon. It then fills the title and content views in the session's colors. The
 * close button and the back key both leave with a slide-down animation, and "type" decides where
 * the close button goes.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.Request;
import com.squareup.picasso.Picasso;

import java.io.File;

public class KnowledgeBasePreviewActivity extends NotificationActivity {

    RelativeLayout mainBackground;
    TextView previewTitle, previewContent;
    /**
     * Read from FrontEngine in onCreate and used at once for getName and getContent, so
     * FrontEngine must already hold the selected item before this activity starts.
     */
    Request knowledgeBaseItem;
    RelativeLayout toolbar;
    TextView title;
    ImageView companyIcon, userImage;
    ImageButton closeButton;
    /**
     * Starts as "" so the equals check in the close listener works even when the intent has no
     * extras.
     */
    String type = "";

    /**
     * Returns true only when both the profile and the session are non-null. Null is never an
     * instance of any type, so each condition comes down to a plain null check. A
     * NullPointerException thrown by any of these calls takes the same Splash path and returns
     * false.
     */
    public boolean ensureSession(Activity activity){
        boolean checkFlag = false;

        try {
            // Check user if expired or not
            if(FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)){
                Intent i = new Intent(activity, Splash.class);

                // Close all views before launching Splash
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

                // Called right after startActivity so the slide-left animation is used for this
                // switch instead of the default one.
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else if(FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)){
                Intent i = new Intent(activity, Splash.class);

                // Close all views before launching Splash
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);

                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                checkFlag = true;
            }
        } catch (NullPointerException npe){npe.printStackTrace();
            Intent i = new Intent(activity, Splash.class);

            // Close all views before launching Splash
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);

            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        return checkFlag;
    }

    /**
     * The back key plays the slide-down animation that matches the close button. Other key events
     * still go on to super, so other key handling is kept.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Acting only on ACTION_UP runs the exit once per press, while the return below still
            // takes in the matching ACTION_DOWN, so super never sees either back event.
            if(event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            }
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the session check fails, no layout is set and no views are looked up; the activity
        // stays blank while Splash takes over.
        if(ensureSession(this)) {
            setContentView(R.layout.knowledge_base_preview);

            // Window.setStatusBarColor exists only from API 21, so older devices keep their
            // default status bar.
            if(Build.VERSION.SDK_INT >= 21){
                Window window = getWindow();
                window.setStatusBarColor(getResources().getColor(R.color.color_black));
            }

            if(getIntent().getExtras() != null){
                type = getIntent().getExtras().getString("type", "");
            }

            // Get selected knowledge base item
            knowledgeBaseItem = FrontEngine.getInstance().getKnowledgeBase();

            appContext = this;

            // Initialize actionbar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);

            View mCustomView = getLayoutInflater().inflate(R.layout.actionbar, null);

            // Force ActionBar to apply full width to Toolbar View
            getSupportActionBar().setCustomView(mCustomView);
            // After setCustomView, the inflated bar's parent is the Toolbar that holds it, so the
            // cast depends on that. Setting its content insets to 0 removes the default start gap.
            Toolbar actionBarToolbar = (Toolbar) mCustomView.getParent();
            actionBarToolbar.setContentInsetsAbsolute(0, 0);

            // Set view references
            toolbar = (RelativeLayout) findViewById(R.id.toolbar);
            title = (TextView) findViewById(R.id.actionbar_title);
            userImage = (ImageView) findViewById(R.id.actionbar_user_image);
            companyIcon = (ImageView) findViewById(R.id.actionbar_icon);
            closeButton = (ImageButton) findViewById(R.id.actionbar_cross);

            // Set default action bar styles
            title.setTypeface(lightFont);
            title.setText(knowledgeBaseItem.getName());
            title.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            // Unlike the session colors used elsewhere, the toolbar gets a fixed header image
            // here.
            toolbar.setBackgroundResource(R.mipmap.header);

            // Load file name from URL
            String file_path = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");

            // Load company icon image and set here
            if(!file_path.equals("")) {
                // The icon is looked up first in the shared media directory, then in the app's
                // private files directory. If neither file exists, the bundled default icon is
                // shown. While Picasso loads, the placeholder shows that same default, and it is
                // also the fallback if the load fails.
                File mediaFile = new File(FrontEngine.mediaDirectory, file_path);
                File privateFile = new File(this.getFilesDir(), file_path);
                if(mediaFile.exists()){
                    Picasso.with(this)
                            .load(mediaFile)
                            .placeholder(R.mipmap.nav_company_icon)
                            .error(R.mipmap.nav_company_icon)
                            .into(companyIcon);
                } else if(privateFile.exists()) {
                    Picasso.with(this)
                            .load(privateFile)
                            .placeholder(R.mipmap.nav_company_icon)
                            .error(R.mipmap.nav_company_icon)
                            .into(companyIcon);
                } else {
                    companyIcon.setImageResource(R.mipmap.nav_company_icon);
                }
            } else {
                // An empty file name skips both lookups, since new File(dir, "") would point at
                // the directory itself.
                companyIcon.setImageResource(R.mipmap.nav_company_icon);
            }

            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When opened from the notification center, the screen records the fragment
                    // name in FrontEngine and starts MainActivity with CLEAR_TOP. That removes any
                    // activities above an existing MainActivity in the task. From anywhere else,
                    // it just backs out.
                    if(type.equals("notification-center")) {
                        FrontEngine.feedsFragmentName = "KnowledgeBaseFragment";

                        Intent i = new Intent(KnowledgeBasePreviewActivity.this, MainActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        startActivity(i);
                    } else {
                        onBackPressed();
                    }
                    // Runs after either branch, so both exits use the same slide-down animation as
                    // the back key.
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            });

            // Set variable references
            mainBackground = (RelativeLayout) findViewById(R.id.knowledgebase_preview_main_bg);
            previewTitle = (TextView) findViewById(R.id.knowledgebase_preview_title);
            previewContent = (TextView) findViewById(R.id.knowledgebase_preview_content);

            // Set alternate fonts
            previewTitle.setTypeface(boldFont);
            previewContent.setTypeface(lightFont);

            // Set default color styles
            previewTitle.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            previewTitle.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            previewContent.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            previewContent.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

            // The item name appears twice: once in the action bar title and again as the preview
            // heading.
            previewTitle.setText(knowledgeBaseItem.getName());
            previewContent.setText(knowledgeBaseItem.getContent());
        }
    }
}
