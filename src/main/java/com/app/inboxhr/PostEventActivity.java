/*
 * Shows the first step of creating an event post: a title field and a description field, styled
 * from the session's brand theme, with a Next button that activates only when both fields hold
 * non-whitespace text. onCreate first checks the session through isSessionValid, and builds the
 * screen only if that check passes; otherwise the Splash screen is started. Two text watchers keep
 * the titleFilled, descriptionFilled and readyToPost flags in step and recolor the button. Next
 * writes the entries into the shared FrontEngine.pendingData and moves on to
 * PostEventAddressActivity, while back and the cross button discard pendingData and return to
 * MainActivity.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Profile;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PostEventActivity extends NotificationActivity {
  
  TextView checkboxMessageView;
  TextView postButton;
  EditText titleEditText;
  EditText descriptionEditText;
  ImageView tickImage;
  RelativeLayout checkboxLayout;
  LinearLayout alertLayout;
  
  /**
   * Four separator bars, all painted with the session separator color in onCreate.
   */
  View accentBar1;
  View accentBar2;
  View accentBar3;
  View accentBar4;
  
  TextView actionBarTitle;
  ImageButton actionBarCross;
  ImageView actionBarIcon;
  ImageView actionBarUserImage;
  RelativeLayout toolbarLayout;
  RelativeLayout mainBackground;
  RelativeLayout footerLayout;
  
  ImageView transparentLayer;
  
  /**
   * Set in onCreate to feeds.ser in the app's private files directory.
   */
  File feedsFile;
  
  /**
   * tickChecked tracks whether the tick inside the checkbox is shown; alertLayout taps flip the
   * flag and the tick's visibility together.
   */
  boolean tickChecked = false;
  /**
   * readyToPost is true only while both titleFilled and descriptionFilled are true, and it gates
   * both Next actions.
   */
  boolean readyToPost = false;
  /**
   * While isLocked is true, the watchers ignore non-empty edits.
   */
  boolean isLocked = false;
  boolean titleFilled = false;
  boolean descriptionFilled = false;
  
  /**
   * Returns true when FrontEngine has both a profile and a session. Each condition passes exactly
   * when its value is non-null, because instanceof is false for null. If the check fails, or
   * getInstance() throws a NullPointerException, the method starts Splash and returns false, so
   * the caller must stop setting up.
   */
  public boolean isSessionValid(Activity currentActivity) {
    boolean valid = false;
    try {
      if(FrontEngine.getInstance().getProfile() != null || FrontEngine.getInstance().getProfile() instanceof Profile) {
        if(FrontEngine.getInstance().getSession() != null || FrontEngine.getInstance().getSession() instanceof BrandTheme) {
          valid = true;
        }
        else {
          Intent i = new Intent(currentActivity, Splash.class);
          // NEW_TASK with CLEAR_TASK removes every activity in the current task, so back cannot
          // return to this screen without a session.
          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
          startActivity(i);
          overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
      }
      else {
        Intent i = new Intent(currentActivity, Splash.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
      }
    }
    catch(NullPointerException ex) {
      ex.printStackTrace();
      Intent i = new Intent(currentActivity, Splash.class);
      i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(i);
      overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
    return valid;
  }
  
  /**
   * Replaces the default back behavior: the draft in pendingData and the bitmap cache are dropped,
   * the activity-feeds fragment name is set, and MainActivity is brought back. Super is not
   * called, so leaving depends on CLEAR_TOP finishing this screen when MainActivity sits below it
   * in the task.
   */
  @Override
  public void onBackPressed() {
    InputMethodManager imm = (InputMethodManager)this.getSystemService(NotificationActivity.INPUT_METHOD_SERVICE);
    // Any view in this window gives the same token, so the title field's token is enough to hide
    // the keyboard.
    imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
    FrontEngine.pendingData = new JSONObject();
    FrontEngine.bitmapCache.clear();
    FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
    Intent i = new Intent(this, MainActivity.class);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(i);
    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.post_announcement);
    // Everything below reads getSession(), so the screen is built only after the session check
    // passes.
    if(isSessionValid(this)) {
      // setStatusBarColor exists only from API 21.
      if (Build.VERSION.SDK_INT >= 21) {
        Window window = getWindow();
        window.setStatusBarColor(getResources().getColor(R.color.color_black));
      }
      
      appContext = this;
      ActionBar actionBar = getSupportActionBar();
      actionBar.setDisplayShowTitleEnabled(false);
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayShowCustomEnabled(true);
      actionBar.setElevation(0.0f);
      View actionBarContainer = getLayoutInflater().inflate(R.layout.actionbar, null);
      // After the custom view is set, zeroing the parent Toolbar's content insets lets the custom
      // bar span the full width. The cast relies on the action bar's container being a Toolbar.
      getSupportActionBar().setCustomView(actionBarContainer);
      ((Toolbar)actionBarContainer.getParent()).setContentInsetsAbsolute(0, 0);
      
      transparentLayer = (ImageView)findViewById(R.id.bg_transparent_layer);
      // The overlay consumes taps with an empty handler, so they don't reach the views behind it.
      transparentLayer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // swallow clicks on the overlay
        }

      });
      
      toolbarLayout = (RelativeLayout)findViewById(R.id.toolbar);
      actionBarTitle = (TextView)findViewById(R.id.actionbar_title);
      actionBarUserImage = (ImageView)findViewById(R.id.actionbar_user_image);
      actionBarIcon = (ImageView)findViewById(R.id.actionbar_icon);
      actionBarCross = (ImageButton)findViewById(R.id.actionbar_cross);
      
      feedsFile = new File(getFilesDir(), "feeds.ser");
      actionBarTitle.setTypeface(lightFont);
      actionBarTitle.setText("Create Event");
      actionBarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
      toolbarLayout.setBackgroundResource(R.mipmap.header);
      // The icon file name is taken from the session icon URL. A copy in
      // FrontEngine.mediaDirectory is preferred over one in the app files directory, and the
      // bundled company icon is used when neither exists or when loading fails.
      String iconPath = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
      File logoFile = new File(FrontEngine.mediaDirectory, iconPath);
      File cacheFile = new File(getFilesDir(), iconPath);
      if(logoFile.exists()) {
        Picasso.with(this)
              .load(logoFile)
              .placeholder(R.mipmap.nav_company_icon)
              .error(R.mipmap.nav_company_icon)
              .into(actionBarIcon);
      }
      else if (cacheFile.exists()) {
        Picasso.with(this)
              .load(cacheFile)
              .placeholder(R.mipmap.nav_company_icon)
              .error(R.mipmap.nav_company_icon)
              .into(actionBarIcon);
      }
      else {
        actionBarIcon.setImageResource(R.mipmap.nav_company_icon);
      }

      // The cross does the same reset and navigation as onBackPressed, but hides the keyboard
      // through the clicked view.
      actionBarCross.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          InputMethodManager imm = (InputMethodManager)getSystemService(NotificationActivity.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
          
          FrontEngine.pendingData = new JSONObject();
          FrontEngine.bitmapCache.clear();
          FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
          Intent i = new Intent(PostEventActivity.this, MainActivity.class);
          i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(i);
          overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        }
        
      });
      
      mainBackground = (RelativeLayout)findViewById(R.id.post_announcement_main_bg);
      footerLayout = (RelativeLayout)findViewById(R.id.post_announcement_footer_rl);
      checkboxMessageView = (TextView)findViewById(R.id.post_announcement_checkboxmessage);
      postButton = (TextView)findViewById(R.id.post_announcement_post);
      titleEditText = (EditText)findViewById(R.id.post_announcement_title);
      descriptionEditText = (EditText)findViewById(R.id.post_announcement_say_something);
      tickImage = (ImageView)findViewById(R.id.post_announcement_tick);
      checkboxLayout = (RelativeLayout)findViewById(R.id.post_announcement_checkbox);
      alertLayout = (LinearLayout)findViewById(R.id.post_announcement_alert_ll);
      accentBar1 = findViewById(R.id.post_announcement_bar_1);
      accentBar2 = findViewById(R.id.post_announcement_bar_2);
      accentBar3 = findViewById(R.id.post_announcement_bar_3);
      accentBar4 = findViewById(R.id.post_announcement_bar_4);

      checkboxMessageView.setTypeface(lightFont);
      postButton.setTypeface(boldFont);
      titleEditText.setTypeface(lightFont);
      descriptionEditText.setTypeface(lightFont);
      
      alertLayout.setVisibility(View.GONE);
      titleEditText.requestFocus();
      // Next starts in the separator color, which is its inactive look; the watchers switch it to
      // the secondary color once both fields are filled.
      postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
      titleEditText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
      titleEditText.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
      descriptionEditText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
      descriptionEditText.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
      checkboxMessageView.setHintTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
      
      accentBar1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
      accentBar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
      accentBar3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
      accentBar4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
      tickImage.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(),
          PorterDuff.Mode.SRC_ATOP);
      mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
      footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
      
      GradientDrawable checkboxBackground = new GradientDrawable();
      checkboxBackground.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
      // The eight values give x and y radii for the four corners, starting top-left, so each
      // corner is rounded by 5 px; the stroke is 2 px wide in the separator color.
      checkboxBackground.setCornerRadii(new float[] { 5, 5, 5, 5, 5, 5, 5,
          5});
      checkboxBackground.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());
      // setBackground arrived in API 16, so older devices use setBackgroundDrawable instead.
      if (Build.VERSION.SDK_INT < 16) {
        checkboxLayout.setBackgroundDrawable(checkboxBackground);
      } else {
        checkboxLayout.setBackground(checkboxBackground);
      }
      
      // The tick starts hidden, matching tickChecked being false.
      tickImage.setVisibility(View.GONE);
      
      titleEditText.addTextChangedListener(new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Empty text, or text matching ^\s*$ (only whitespace), clears titleFilled and
          // readyToPost. Other text sets titleFilled and turns readyToPost on only if the
          // description is already filled. Example: with description "Hall", typing "P" sets both
          // flags and recolors the button; replacing the title with two spaces then resets both
          // flags and greys the button again.
          if (s.length() > 0) {
            // While isLocked is set, non-empty edits leave the flags and the button color as they
            // are; emptying the field still resets them.
            if (isLocked) {
              // do nothing
            } else {
              if (String.valueOf(s).matches("^\\s*$")) {
                readyToPost = false;
                titleFilled = false;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
              } else {
                titleFilled = true;
                if (descriptionFilled){
                  readyToPost = true;
                  postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                }
              }
            }
          } else {
            readyToPost = false;
            titleFilled = false;
            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
          }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}

      });
      
      descriptionEditText.addTextChangedListener(new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
          // Mirrors the title watcher with the two fields' roles swapped. readyToPost therefore
          // becomes true only on the edit that leaves both fields with non-whitespace text.
          if (s.length() > 0) {
            if (isLocked) {
              // do nothing
            } else {
              if (String.valueOf(s).matches("^\\s*$")) {
                readyToPost = false;
                descriptionFilled = false;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
              } else {
                descriptionFilled = true;
                if (titleFilled){
                  readyToPost = true;
                  postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                }
              }
            }
          } else {
            readyToPost = false;
            descriptionFilled = false;
            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
          }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void afterTextChanged(Editable s) {}
        
      }); 
      
      // Restoring runs after both watchers are attached, so each setText fires a watcher and
      // recomputes the flags and the button color. Moving this block above the watchers would
      // leave Next disabled for restored text. A JSONException skips any remaining field.
      if(FrontEngine.pendingData.length() > 0) {
        try {
          if(FrontEngine.pendingData.has("title")) {
            titleEditText.setText(FrontEngine.pendingData.getString("title"));
          }
          if(FrontEngine.pendingData.has("description")) {
            descriptionEditText.setText(FrontEngine.pendingData.getString("description"));
          }
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }
      
      // Handles Enter or IME Done arriving on the button and runs the same steps as a tap.
      // Returning false lets the default handling continue.
      postButton.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
              || (actionId == EditorInfo.IME_ACTION_DONE)){
            // hide virtual keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(NotificationActivity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
            if(readyToPost) {
              String title = titleEditText.getText().toString();
              String description = descriptionEditText.getText().toString();
              // When the launching intent has no postTypeId extra, 4 is used.
              int postTypeId = getIntent().getIntExtra("postTypeId", 4);
              try {
                // put overwrites these keys in the shared pendingData object, so other keys
                // already there survive. A JSONException is only logged, and navigation still
                // happens.
                FrontEngine.pendingData.put("post_type_id", postTypeId);
                FrontEngine.pendingData.put("title", title);
                FrontEngine.pendingData.put("description", description);
                FrontEngine.pendingData.put("created_by", FrontEngine.getInstance().getProfile().getEmployeeId());
              }
              catch (JSONException e) {
                e.printStackTrace();
              }
              Intent i = new Intent(PostEventActivity.this, PostEventAddressActivity.class);
              // CLEAR_TOP matters only if the address screen is already in the task. This screen
              // is not finished, so its fields still hold their text on return.
              i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
              startActivity(i);
              overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
            }
          }
          return false;
        }
        
      });
      
      postButton.setText("Next");
      postButton.setOnClickListener(new View.OnClickListener(){
        
        @Override
        public void onClick(View v) {
          InputMethodManager imm = (InputMethodManager)getSystemService(NotificationActivity.INPUT_METHOD_SERVICE);
          imm.hideSoftInputFromWindow(titleEditText.getWindowToken(), 0);
          // When readyToPost is false, a tap only hides the keyboard.
          if(readyToPost) {
            String title = titleEditText.getText().toString();
            String description = descriptionEditText.getText().toString();
            int postTypeId = getIntent().getIntExtra("postTypeId", 4);
            try {
              FrontEngine.pendingData.put("post_type_id", postTypeId);
              FrontEngine.pendingData.put("title", title);
              FrontEngine.pendingData.put("description", description);
              FrontEngine.pendingData.put("created_by", FrontEngine.getInstance().getProfile().getEmployeeId());
            }
            catch (JSONException e) {
              e.printStackTrace();
            }
            Intent i = new Intent(PostEventActivity.this, PostEventAddressActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
          }
        }
      
      });
      
      alertLayout.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          // Each tap flips tickChecked and shows or hides the tick to match.
          if (!tickChecked) {
            tickChecked = true;
            tickImage.setVisibility(View.VISIBLE);
          } else {
            tickChecked = false;
            tickImage.setVisibility(View.GONE);
          }
        }
      });
      
    }
  }
  
}
