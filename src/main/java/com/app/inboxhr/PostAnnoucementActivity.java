/*
 * Screen for writing a memo with a title and a description and posting it to the server, either to
 * the main feed or under an event when a nonzero post_parent_id extra is given. onCreate first
 * checks the session, then colors the views from the session theme and adds text watchers that
 * enable Post only while both fields hold non-blank text. Tapping Post, or an Enter/Done editor
 * action on it, builds a JSON body and runs PostTask, which sends it to "post/create", puts the
 * returned post at the front of a locally cached feed file, and hands an outcome string back to
 * the UI thread. The canPost and isPosting flags are shared by the watchers, the click handlers
 * and the task so that a second post can't start while one is in flight.
 */
package com.app.inboxhr;

import app.serial.ObjectFiles;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.PagedOvertimeList;
import com.app.inboxhr.model.Post;
import com.app.inboxhr.model.Profile;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * appContext, utils, lightFont and boldFont are used below but not declared in this class, so they
 * come from NotificationActivity or elsewhere.
 */
public class PostAnnoucementActivity extends NotificationActivity{

    RelativeLayout mainBackground,footerLayout,toolbarLayout,checkboxLayout;
    ImageView transparentLayer,actionBarIcon,actionBarUserImage,tickIcon;
    ImageButton actionBarCross;
    TextView postButton,checkboxMessage,actionBarTitle;
    View bar1,bar2,bar3,bar4;
    LinearLayout alertLayout;
    EditText titleEdit,descriptionEdit;


    /**
     * Starts true to match the tick icon being made visible in onCreate; the alert row toggles
     * both together, and the value is sent as notify_all.
     */
    boolean notifyAll = true;
    /**
     * True only while both titleFilled and descriptionFilled are true and no request is running;
     * every Post handler checks it before sending.
     */
    boolean canPost = false;
    /**
     * Set in PostTask.onPreExecute and cleared in handleResult; while it is true the text watchers
     * leave canPost untouched for non-empty text.
     */
    boolean isPosting = false;
    boolean titleFilled = false;
    boolean descriptionFilled = false;

    /**
     * 0 means a top-level feed post; any other value ties the memo to that event and changes the
     * cache file and the back navigation.
     */
    int postParentId = 0;

    /**
     * Cache of the feed list as Gson JSON that PostTask reads, prepends to and rewrites after a
     * successful post.
     */
    File saveFile;

    /**
     * Returns true only when FrontEngine has both a profile and a session; otherwise it starts
     * Splash and returns false.
     */
    public boolean isSessionValid(Activity activity) {
        boolean isValid = false;
        try {
            // A null profile always makes this condition true, because null is never an instance
            // of Profile.
            if(FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)){
                Intent intent = new Intent(activity, Splash.class);
                // NEW_TASK together with CLEAR_TASK drops the whole back stack, so the user can't
                // return here without logging in again.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            else if(FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)){
                Intent intent = new Intent(activity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            else {

                isValid = true;
            }
        }catch(NullPointerException e){
            e.printStackTrace();
            Intent intent = new Intent(activity, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }

        return isValid;
    }

    @Override
    public void onBackPressed() {
        // Uses titleEdit's window token, which belongs to the same window as the focused field.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);

        // Goes back to whichever screen opened the memo; CLEAR_TOP reuses that activity if it is
        // already in the stack instead of stacking a new one.
        if(postParentId == 0) {
            // Set only on the feed path, before MainActivity is started.
            FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
            Intent intent = new Intent(PostAnnoucementActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else{
            Intent intent = new Intent(PostAnnoucementActivity.this, EventActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // super.onBackPressed is never called, so this activity leaves the screen only through the
        // started intent and this slide animation.
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // When the session check fails nothing below runs, so the layout is never set and every
        // view field stays null.
        if(isSessionValid(PostAnnoucementActivity.this)) {
            setContentView(R.layout.post_announcement);

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                // setStatusBarColor exists only from Lollipop (API 21), hence the version guard.
                getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
            }

            // PostTask passes appContext to postRequest, so it must point at this activity before
            // a post can be sent.
            appContext = this;

            //initialize actionbar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);

            //inflate the custom actionbar layout
            View customNavView = getLayoutInflater().inflate(R.layout.actionbar, null);
            //assign the custom layout to support actionbar
            getSupportActionBar().setCustomView(customNavView);
            // The custom action bar view sits inside the support Toolbar; zero content insets let
            // it span the full width without the default left gap.
            Toolbar parent = (Toolbar) customNavView.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            // The same extra is read again in the editor-action handler; both default to 0 when it
            // is missing.
            postParentId = getIntent().getIntExtra("post_parent_id", 0);

            transparentLayer = (ImageView) findViewById(R.id.bg_transparent_layer);
            // swallows touches while the layer is shown
            transparentLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
            actionBarTitle = (TextView) findViewById(R.id.actionbar_title);
            actionBarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
            actionBarIcon = (ImageView) findViewById(R.id.actionbar_icon);
            actionBarCross = (ImageButton) findViewById(R.id.actionbar_cross);

            if (postParentId != 0) {
                // Example: a parent id of 42 gives "event_42.ser" in the app's files directory, so
                // each event keeps its own cache apart from "feeds.ser".
                saveFile = new File(getFilesDir(), "event_" + postParentId + ".ser");
            } else {
                saveFile = new File(getFilesDir(), "feeds.ser");
            }

            actionBarTitle.setTypeface(lightFont);
            actionBarTitle.setText("Post Memo");
            actionBarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            toolbarLayout.setBackgroundResource(R.mipmap.header);

            // The result of getLastSplitPart on the logo URL is used as a file name; an empty
            // result falls back to the bundled icon.
            String companyIconPath = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getLogoUrl(), "/");
            if(!companyIconPath.equals("")){

                File mediaFile = new File(FrontEngine.mediaDirectory, companyIconPath);
                File privateFile = new File(getFilesDir(), companyIconPath);

                // The copy in FrontEngine.mediaDirectory is preferred over the one in private
                // storage, and Picasso shows the default icon while loading and on a load error.
                if(mediaFile.exists()){
                    Picasso.with(PostAnnoucementActivity.this)
                            .load(mediaFile)
                            .placeholder(R.mipmap.nav_company_icon)
                            .error(R.mipmap.nav_company_icon)
                            .into(actionBarIcon);
                }
                else if(privateFile.exists()){
                    Picasso.with(PostAnnoucementActivity.this)
                            .load(privateFile)
                            .placeholder(R.mipmap.nav_company_icon)
                            .error(R.mipmap.nav_company_icon)
                            .into(actionBarIcon);
                }
                else {
                    actionBarIcon.setImageResource(R.mipmap.nav_company_icon);
                }
            } else {
                actionBarIcon.setImageResource(R.mipmap.nav_company_icon);
            }

            actionBarCross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Same navigation as onBackPressed, so closing with the cross and pressing
                    // back both lead to the same screen.
                    if (postParentId == 0) {
                        FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                        Intent intent = new Intent(PostAnnoucementActivity.this, MainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(PostAnnoucementActivity.this, EventActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            });

            mainBackground = (RelativeLayout) findViewById(R.id.post_announcement_main_bg);
            footerLayout = (RelativeLayout) findViewById(R.id.post_announcement_footer_rl);

            checkboxMessage = (TextView) findViewById(R.id.post_announcement_checkboxmessage);
            postButton = (TextView) findViewById(R.id.post_announcement_post);

            titleEdit = (EditText) findViewById(R.id.post_announcement_title);
            descriptionEdit = (EditText) findViewById(R.id.post_announcement_say_something);
            tickIcon = (ImageView) findViewById(R.id.post_announcement_tick);
            checkboxLayout = (RelativeLayout) findViewById(R.id.post_announcement_checkbox);
            alertLayout = (LinearLayout) findViewById(R.id.post_announcement_alert_ll);

            bar1 = findViewById(R.id.post_announcement_bar_1);
            bar2 = findViewById(R.id.post_announcement_bar_2);
            bar3 = findViewById(R.id.post_announcement_bar_3);
            bar4 = findViewById(R.id.post_announcement_bar_4);

            checkboxMessage.setTypeface(lightFont);
            postButton.setTypeface(boldFont);

            titleEdit.setTypeface(lightFont);
            descriptionEdit.setTypeface(lightFont);

            // The title field gets the initial focus, so typing starts there.
            titleEdit.requestFocus();

            // The separator color is the disabled look for Post; the text watchers switch it to
            // the secondary color once both fields are filled.
            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            titleEdit.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            titleEdit.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            descriptionEdit.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            descriptionEdit.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            checkboxMessage.setHintTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            bar1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            // SRC_ATOP tints only the icon's opaque pixels, so the tick keeps its shape in the
            // primary color.
            tickIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);

            mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            // Eight values give an x and a y radius for each of the four corners, here 5 px each;
            // the stroke below is 2 px wide.
            gradientDrawable.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
            gradientDrawable.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());

            // setBackground was added in API 16, so older devices use the deprecated
            // setBackgroundDrawable.
            if(Build.VERSION.SDK_INT < 16) {
                checkboxLayout.setBackgroundDrawable(gradientDrawable);
            }else{
                checkboxLayout.setBackground(gradientDrawable);
            }

            tickIcon.setVisibility(View.VISIBLE);

            titleEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Empty text always disables Post, even during a request; non-empty text is
                    // judged only while no request is running.
                    if(s.length() > 0){
                        if(!isPosting) {
                            // The pattern matches text made only of whitespace, e.g. "   ", which
                            // counts as empty even though its length is above zero.
                            if (String.valueOf(s).matches("^\\s*$")){
                                canPost = false;
                                titleFilled = false;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                            }
                            else{
                                titleFilled = true;

                                // Post is enabled only when the other field is already filled; the
                                // description watcher mirrors this, so whichever field is
                                // completed second turns Post on.
                                if (descriptionFilled) {
                                    canPost = true;
                                    postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                                }
                            }
                        }
                    }
                    else{
                        canPost = false;
                        titleFilled = false;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    }
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {
                }
                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            descriptionEdit.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    if(s.length() > 0){
                        if(!isPosting) {
                            // Same blank-text rule as the title watcher, with the two flags
                            // swapped.
                            if (String.valueOf(s).matches("^\\s*$")) {
                                canPost = false;
                                descriptionFilled = false;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                            }
                            else {
                                descriptionFilled = true;
                                if (titleFilled) {
                                    canPost = true;
                                    postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                                }
                            }
                        }
                    }
                    else{
                        canPost = false;
                        descriptionFilled = false;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Fires on a hardware Enter key or the IME Done action; returning false lets the
            // default handling run after this one.
            postButton.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
                        FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                        // If the connection check fails, canPost stays true so the user can tap
                        // again once online.
                        if(canPost){
                            if (utils.isNetworkConnected(PostAnnoucementActivity.this)) {

                                String title = titleEdit.getText().toString();
                                String description = descriptionEdit.getText().toString();

                                int postType = getIntent().getIntExtra("postTypeId", 0);
                                // Reads the parent id from the intent again rather than from
                                // postParentId; both come from the same extra.
                                int parentId = getIntent().getIntExtra("post_parent_id", 0);

                                JSONObject postJson = new JSONObject();
                                try {
                                    postJson.put("post_type_id",postType);
                                    postJson.put("post_parent_id",parentId);
                                    postJson.put("title",title);
                                    postJson.put("description",description);
                                    postJson.put("created_by", FrontEngine.getInstance().getProfile().getEmployeeId());
                                    postJson.put("notify_all", notifyAll);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Disabling Post before the task starts means further taps do
                                // nothing until handleResult decides whether to re-enable it.
                                canPost = false;
                                postButton.setText("Posting");
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                                // The request runs off the UI thread; its path and JSON body
                                // travel as the two strings of the parameter array.
                                new PostAnnoucementActivity.PostTask()
                                        .execute(new String[]{"post/create", postJson.toString()});

                            } else {
                                FrontEngine.getInstance().showAlertDialog(PostAnnoucementActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                            }
                        }
                    }
                    return false;
                }
            });

            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(titleEdit.getWindowToken(), 0);
                    FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                    // Same flow as the editor-action handler, but it sends the postParentId field
                    // as the parent id.
                    if(canPost){
                        if (utils.isNetworkConnected(PostAnnoucementActivity.this)) {

                            String title = titleEdit.getText().toString();
                            String description = descriptionEdit.getText().toString();

                            int postType = getIntent().getIntExtra("postTypeId", 0);

                            // A JSONException here is only logged, and the task still runs with
                            // whatever keys were added before it.
                            JSONObject postJson = new JSONObject();
                            try {
                                postJson.put("post_type_id",postType);
                                postJson.put("post_parent_id",postParentId);
                                postJson.put("title",title);
                                postJson.put("description",description);
                                postJson.put("created_by", FrontEngine.getInstance().getProfile().getEmployeeId());
                                postJson.put("notify_all", notifyAll);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            canPost = false;
                            postButton.setText("Posting");
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                            new PostAnnoucementActivity.PostTask()
                                    .execute(new String[]{"post/create", postJson.toString()});

                        } else {
                            FrontEngine.getInstance().showAlertDialog(PostAnnoucementActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                        }
                    }
                }
            });

            alertLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tick icon's visibility always follows the flag, so what the user sees is
                    // what will be sent as notify_all.
                    if(!notifyAll) {
                        notifyAll = true;
                        tickIcon.setVisibility(View.VISIBLE);
                    }else{
                        notifyAll = false;
                        tickIcon.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Raw AsyncTask: parameters and result travel as Object and are cast back to String[] and
     * String in doInBackground and onPostExecute.
     */
    private class PostTask extends AsyncTask{

        /**
         * Parsed parts of the response are kept in fields so that handleResult can later read
         * messages to show the server's error text.
         */
        JSONObject rootJson,responseJson,dataJson;
        JSONArray messages;
        /**
         * result starts as "", and each post uses a fresh task, so a JSON parse failure leaves it
         * empty and handleResult treats that as a generic error.
         */
        String status = "", result = "", code = "",data = "",message = "";
        HashMap<String,String> resultMap;
        PagedOvertimeList feedList;

        /**
         * arguments[0] is the endpoint path and arguments[1] the JSON body. It returns "success",
         * "error", "errorConnection", "error2", or "" on a JSON parse failure.
         */
        protected String requestPost(String... arguments) {
            // Lists the JSON content type and the Authorization value from FrontEngine, each
            // header name followed by its value.
            String[] postParams = {"Content-Type","application/json","Authorization", FrontEngine.authorization};
            // The returned map supplies status, code and data; only status and data are used
            // below.
            resultMap = FrontEngine.getInstance().postRequest(arguments[0],arguments[1],postParams,appContext);
            status = resultMap.get("status");
            code = resultMap.get("code");
            data = resultMap.get("data");
            try {
                // A successful transport status means data is a JSON reply; a top-level "error"
                // key marks a rejection, and otherwise the reply holds response.messages and
                // response.data.
                if(status.equals("success")) {
                    rootJson = new JSONObject(data);
                    if(!rootJson.has("error")) {
                        responseJson = rootJson.getJSONObject("response");
                        messages = responseJson.getJSONArray("messages");
                        dataJson = responseJson.getJSONObject("data");

                        // The new post is built from response.data before the cache is touched, so
                        // the same object can go at the front of the cached list.
                        Post post = new Post(dataJson);

                        if(saveFile.exists()) {
                            try {
                                // The cache holds a Gson JSON string written by writeStringToFile
                                // below and is read back as an object, then cast to String and
                                // parsed into a PagedOvertimeList.
                                String serObj = (String) ObjectFiles.readObjectFromFile(saveFile);
                                feedList = new Gson().fromJson(serObj, PagedOvertimeList.class);
                            } catch (NotSerializableException nse) {
                                nse.printStackTrace();
                            } catch (ClassNotFoundException cnfe) {
                                cnfe.printStackTrace();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            }
                            // The old file is deleted before rewriting. If reading failed,
                            // feedList is still null, so the rewritten cache holds only the new
                            // post.
                            saveFile.delete();
                            if(feedList != null) {
                                // Index 0 puts the newest post first in the cached list.
                                feedList.getItems().add(0,post);
                            }
                            else{
                                JSONArray array = new JSONArray();
                                array.put(dataJson);
                                feedList = new PagedOvertimeList(array);
                            }
                        }
                        else{
                            JSONArray array = new JSONArray();
                            array.put(dataJson);
                            feedList = new PagedOvertimeList(array);//brand new
                        }

                        try {
                            // Write failures are only logged; the post still counts as a success
                            // because the server accepted it.
                            ObjectFiles.writeStringToFile(new Gson().toJson(feedList),saveFile);
                        } catch (NotSerializableException nse) {
                            nse.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }

                        result = "success";
                    }
                    else{
                        // On a rejection the error object's messages are kept, and handleResult
                        // shows the first one.
                        responseJson = rootJson.getJSONObject("error");
                        messages = responseJson.getJSONArray("messages");

                        result = "error";
                    }
                } else if(status.equals("errorConnection")){
                    result = "errorConnection";
                } else {
                    // Any other transport status is reported as "error2", which handleResult
                    // handles in its last branch with the network alert.
                    result = "error2";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the UI thread after the request. It clears the busy state first, and every
         * failure branch re-enables Post only while title and description are both not blank.
         */
        protected void handleResult(String result) {
            isPosting = false;
            transparentLayer.setVisibility(View.GONE);
            // Example: title "Staff meeting" with a description of only spaces gives postable
            // false, so a failed request leaves Post disabled until the description gets real
            // text.
            boolean postable = !titleEdit.getText().toString().matches("^\\s*$") && !descriptionEdit.getText().toString().matches("^\\s*$");
            if(result.equals("success")) {
                postButton.setText("Posted");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                // onBackPressed returns to the feed or the event screen; the animation is then set
                // again here after navigation.
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            }
            else if(result.equals("errorConnection")){
                canPost = postable;
                postButton.setText("Post");
                postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());
                FrontEngine.getInstance().showAlertDialog(PostAnnoucementActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
            }
            else if(result.equals("error")) {
                canPost = postable;
                postButton.setText("Post");
                postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());
                try {
                    // An empty messages array makes get(0) throw, so no dialog is shown in that
                    // case and only the stack trace is logged.
                    FrontEngine.getInstance().showAlertDialog(PostAnnoucementActivity.this,"Alert",messages.get(0).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else{
                canPost = postable;
                postButton.setText("Post");
                postButton.setTextColor(postable ? FrontEngine.getInstance().getSession().getSecondaryColor() : FrontEngine.getInstance().getSession().getSeparatorColor());
                FrontEngine.getInstance().showAlertDialog(PostAnnoucementActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
            }
            // Calls AsyncTask's base onPostExecute directly, since handleResult itself is reached
            // from the override below.
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute was given a String[], which Java passes as the whole varargs array, so this
            // cast succeeds and the file I/O in requestPost runs on the background thread.
            return requestPost((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, which is why handleResult can update views.
            handleResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so the busy flag and touch-blocking
            // layer are in place before the request starts.
            isPosting = true;
            transparentLayer.setVisibility(View.VISIBLE);
        }
    }

}
