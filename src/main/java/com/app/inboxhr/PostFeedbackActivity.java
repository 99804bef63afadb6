/*
 * Lets the user write a feedback text and submit it to the server. After a session check, onCreate
 * applies the theme to the views, shows the company icon from a cached file when one exists, and
 * links the post button's colour and the canPost flag to whether the input holds non-blank text. A
 * click sends the text as JSON to feedback/create through SubmitFeedbackTask, which covers the
 * screen with transparentLayer while it runs. On success the task leaves the screen; on any other
 * result it restores the Submit button and shows an alert. The text watcher, the click handler and
 * the task share canPost and isSubmitting.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Profile;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostFeedbackActivity extends NotificationActivity {

    ImageView backButton;
    ImageButton closeButton;
    TextView titleText, postButton;
    EditText titleInput;
    ImageView userImage, transparentLayer;
    RelativeLayout toolbarLayout, footerLayout, mainBackground;
    View accentBar2, accentBar3, accentBar4;

    /**
     * canPost gates Submit. isSubmitting is true from onPreExecute until showResult and stops the
     * text watcher from changing the flags on non-empty edits. hasText follows canPost inside the
     * watcher.
     */
    boolean canPost = false, isSubmitting = false, hasText = false;

    /**
     * Same session test as the other post screens: true only when both profile and session are
     * non-null, otherwise it goes to Splash in a cleared task and returns false.
     */
    public boolean checkSession(Activity activity) {
        boolean ready = false;

        try {
            if (FrontEngine.getInstance().getProfile() != null || FrontEngine.getInstance().getProfile() instanceof Profile) {
                if (FrontEngine.getInstance().getSession() != null || FrontEngine.getInstance().getSession() instanceof BrandTheme) {
                    ready = true;
                } else {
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
        } catch (NullPointerException error) {
            error.printStackTrace();
            Intent intent = new Intent(activity, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        return ready;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_feedback);
        //// set the status bar color
        if (Build.VERSION.SDK_INT >= 21) getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        //// check session
        if (checkSession(this)) {

            appContext = this;
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);
            View view = getLayoutInflater().inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(view);
            Toolbar parent =(Toolbar) view.getParent();
            parent.setContentInsetsAbsolute(0,0);

            transparentLayer = (ImageView) findViewById(R.id.bg_transparent_layer);
            // The empty listener makes the overlay take taps, so while it is shown during a
            // submit, views under it get no input.
            transparentLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
            titleText = (TextView) findViewById(R.id.actionbar_title);
            userImage = (ImageView) findViewById(R.id.actionbar_user_image);
            backButton = (ImageView) findViewById(R.id.actionbar_icon);
            closeButton = (ImageButton) findViewById(R.id.actionbar_cross);

            titleText.setTypeface(lightFont);
            titleText.setText("Post Feedback");
            titleText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            toolbarLayout.setBackgroundResource(R.mipmap.header);
            //// Icon
            String path = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
            File file = new File(FrontEngine.mediaDirectory, path);
            File file2 = new File(getFilesDir(), path);
            if(file.exists()){
                Picasso.with(this).load(file).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(backButton);
            } else if(file2.exists()){
                Picasso.with(this).load(file2).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(backButton);
            } else {
                backButton.setImageResource(R.mipmap.nav_company_icon);
            }
            //// add listeners
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = PostFeedbackActivity.this;
                    InputMethodManager imm =(InputMethodManager) getSystemService(context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    onBackPressed();
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            });

            mainBackground = (RelativeLayout) findViewById(R.id.post_announcement_main_bg);

            footerLayout = (RelativeLayout) findViewById(R.id.post_announcement_footer_rl);
            postButton = (TextView) findViewById(R.id.post_announcement_post);
            titleInput = (EditText) findViewById(R.id.post_announcement_title);
            accentBar2 = findViewById(R.id.post_announcement_bar_2);
            accentBar3 = findViewById(R.id.post_announcement_bar_3);
            accentBar4 = findViewById(R.id.post_announcement_bar_4);

            postButton.setTypeface(boldFont);
            titleInput.setTypeface(lightFont);
            // Focus starts in the input, ready for typing.
            titleInput.requestFocus();
            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            titleInput.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            titleInput.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            accentBar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            accentBar3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            accentBar4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

            GradientDrawable shape = new GradientDrawable();
            shape.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            shape.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
            shape.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());

            ////// on text changed listener
            titleInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
                @Override
                public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                    if (sequence.length() > 0) {
                        if (!isSubmitting) {
                            if (!String.valueOf(sequence).matches("^\\s*$")) {
                                canPost = true;
                                hasText = true;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                            } else {
                                canPost = false;
                                hasText = false;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                            }
                        }

                    } else {
                        canPost = false;
                        hasText = false;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    }
                }
                @Override
                public void afterTextChanged(Editable s) {}
            });


            // Enter or Done on the button hides the keyboard. With a network connection and
            // postable text it returns to the feed in MainActivity; without a connection it shows
            // the network alert.
            postButton.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        Context context = PostFeedbackActivity.this;
                        InputMethodManager imm =(InputMethodManager) getSystemService(context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
                        boolean networkAvailable = utils.isNetworkConnected(PostFeedbackActivity.this);
                        if (networkAvailable) {
                            if (canPost) {
                                String feedbackTitle = titleInput.getText().toString();
                                JSONObject postData = new JSONObject();
                                try {
                                    postData.put("title", feedbackTitle);

                                    postData.put("created_by", FrontEngine.getInstance().getProfile().getEmployeeId());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                                Intent intent = new Intent(PostFeedbackActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                            }
                        }
                        else{
                            //show error.
                            FrontEngine.getInstance().showAlertDialog(PostFeedbackActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                        }
                    }
                    return false;
                }
            });

            // The label starts as Submit; the click handler and showResult change it during and
            // after a request.
            postButton.setText("Submit");
            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = PostFeedbackActivity.this;
                    InputMethodManager imm =(InputMethodManager) getSystemService(context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(titleInput.getWindowToken(), 0);
                    boolean networkAvailable = utils.isNetworkConnected(PostFeedbackActivity.this);
                    if (networkAvailable) {
                        // canPost is cleared at once, so a second tap can't start another request
                        // before onPreExecute sets isSubmitting.
                        if (canPost) {
                            canPost = false;
                            postButton.setText("Posting");
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                            String feedbackTitle = titleInput.getText().toString();
                            JSONObject postData = new JSONObject();
                            try {
                                postData.put("text", feedbackTitle);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // The array holds the endpoint path and the JSON body, read as
                            // params[0] and params[1] in sendRequest.
                            new SubmitFeedbackTask().execute(new String[]{"feedback/create", postData.toString()});
                        }
                    }
                    else{
                        //show error.
                        FrontEngine.getInstance().showAlertDialog(PostFeedbackActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                    }
                }
            });
        }
    }
    /**
     * Background request for one feedback submission. sendRequest runs off the main thread and
     * leaves messages for showResult to read on the main thread.
     */
    private class SubmitFeedbackTask extends AsyncTask {
        JSONObject rootObject;
        JSONObject responseBody;
        JSONArray messages;
        HashMap<String, String> responseMap;
        String status = "", result = "", code = "", data = "", errorText = "";

        /**
         * Runs through doInBackground. postRequest returns a map with status, code and data. A
         * success status whose body has no error key gives success, with messages from
         * response.messages, and an error key gives error, with error.messages. errorConnection is
         * passed through, and any other status gives error2. If data is not valid JSON or an
         * expected key is missing, the JSONException leaves result empty, and showResult handles
         * that like error2.
         */
        protected String sendRequest(String... params) {
            // Headers are name-value pairs in sequence; Authorization comes from the shared
            // FrontEngine.authorization.
            String[] headers = { "Content-Type", "application/json", "Authorization", FrontEngine.authorization };
            responseMap = FrontEngine.getInstance().postRequest(params[0], params[1], headers, appContext);

            status = responseMap.get("status");
            code = responseMap.get("code");
            data = responseMap.get("data");

            try {
                if (status.equals("success")) {
                    rootObject = new JSONObject(data);
                    if (!rootObject.has("error")) {
                        responseBody = rootObject.getJSONObject("response");
                        messages = responseBody.getJSONArray("messages");
                        result = "success";
                    } else {
                        responseBody = rootObject.getJSONObject("error");
                        messages = responseBody.getJSONArray("messages");
                        result = "error";
                    }
                } else if (status.equals("errorConnection")) {
                    result = "errorConnection";
                } else {
                    result = "error2";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }
        /**
         * Runs on the main thread through onPostExecute. Every outcome except success restores
         * the Submit label, and re-enables Submit only while the text is not blank.
         */
        protected void showResult(String result) {
            super.onPostExecute(result);

            isSubmitting = false;

            // The overlay is removed before any branch runs, so the screen takes input again even
            // after a failure.
            transparentLayer.setVisibility(View.GONE);
            // Blank test on the text as it is now. For example, "  " gives false, so after an
            // error Submit stays disabled in the separator colour until real text is typed.
            boolean postable = !titleInput.getText().toString().matches("^\\s*$");

            if (result.equals("success")) {

                postButton.setText("Posted");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                // Success closes the screen, sliding down.
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

            } else if (result.equals("errorConnection")) {
                canPost = postable;
                postButton.setText("Submit");
                postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());
                FrontEngine.getInstance().showAlertDialog(PostFeedbackActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
            } else if (result.equals("error")) {
                canPost = postable;
                postButton.setText("Submit");
                postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());
                try {
                    // Only the first server message is shown; sendRequest filled messages from
                    // error.messages for this case.
                    FrontEngine.getInstance().showAlertDialog(PostFeedbackActivity.this, "Alert", messages.get(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                canPost = postable;
                postButton.setText("Submit");
                postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());
                FrontEngine.getInstance().showAlertDialog(PostFeedbackActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));

            }

        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute was given a String[] as its varargs array, so the cast to String[] holds.
            return sendRequest((String[]) params);
        }
        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground starts; the overlay blocks taps until
            // showResult hides it.
            isSubmitting = true;
            transparentLayer.setVisibility(View.VISIBLE);
        }
    }
}
