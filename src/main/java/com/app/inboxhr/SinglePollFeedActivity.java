/*
 * Shows a single poll post, lets the user pick one option and submit it, then reloads the post to
 * show the outcome. onCreate builds the custom action bar and the author header from the Post held
 * by FrontEngine, then calls populateOptions to build the option rows, either as selectable radios
 * or in answered form. Tapping a row stores its option id and reveals the submit button.
 * Submitting runs SubmitPollTask, and on success that task starts PostViewTask to fetch the post
 * again. PostViewTask replaces pollPost, patches the cached feed file and calls populateOptions
 * again. The progress dialog opened by SubmitPollTask is closed by whichever task ends the chain.
 */
package com.app.inboxhr;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.serial.ObjectFiles;

import com.app.inboxhr.model.PagedOvertimeList;
import com.app.inboxhr.model.Post;
import com.app.inboxhr.model.RatingOption;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinglePollFeedActivity extends NotificationActivity
{

    boolean pollEnabled=false;

    /**
     * Relative "time ago" text built from the post's created-at value in onCreate and shown after
     * "Posted ".
     */
    String postedDate="";
    /**
     * The post being shown. It is read from FrontEngine in onCreate and replaced by PostViewTask
     * after a successful submit, so populateOptions always draws from the latest copy.
     */
    Post pollPost;

    TextView  actionBarTitle;
    RelativeLayout toolbarLayout;

    ImageButton actionBarCross;
    ImageView actionBarIcon;
    ImageView actionBarUserImage;
    private TextView nameView,designationView,timeView, titleView;
    private ImageView profileImage;
    private View sidebarView,footerBar;
    private ImageView circleImage;
    GradientDrawable cornerDrawable;
    int optionCounter=0,retryCount=0,loadState=0;
    /**
     * Set by populateOptions before any row is built. It decides whether every row is drawn as a
     * result or as a selectable radio.
     */
    boolean alreadyAnswered=false;
    View optionBackground;
    LinearLayout optionsLayout;
    RelativeLayout optionLayout;
    Button submitButton;
    /**
     * Scratch references that populateOptions reassigns for each inflated row. They point at the
     * last row built and carry no meaning outside that loop.
     */
    View currentOptionView=null;
    TextView optionTitle,optionPercent;
    ImageView optionRadio,optionTick;
    /**
     * Option id chosen by the last row tap and sent as option_id. It is reset to -1 after a
     * successful reload.
     */
    int selectedOptionId=0;


    /**
     * Goes back to MainActivity with CLEAR_TOP, so an existing MainActivity in the task is reused
     * and the activities above it are dropped. The static fragment name is set before the start,
     * so MainActivity already sees it when it runs.
     */
    @Override
    public void onBackPressed() {
        FrontEngine.feedsFragmentName="ActivityFeedsFragment";

        Intent feedsIntent = new Intent(SinglePollFeedActivity.this, MainActivity.class);
        feedsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(feedsIntent);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        finish();

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		setContentView(R.layout.feeds_card_5_modified);

        appContext=this;

        // setStatusBarColor exists only from API 21, hence the version guard.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.color_black));
        }

        // Every view below dereferences pollPost, so a feed must be stored in FrontEngine before
        // this activity starts.
        pollPost=FrontEngine.getInstance().getFeed();
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setElevation(0);
        // The custom bar is inflated without a parent; after setCustomView its parent is the
        // Toolbar, which the cast below relies on.
        View v = getLayoutInflater().inflate(R.layout.actionbar, null);
        getSupportActionBar().setCustomView(v);

        Toolbar parent = (Toolbar)v.getParent();
        // Zero insets let the custom view span the full toolbar width instead of leaving the
        // default start gap.
        parent.setContentInsetsAbsolute(0, 0);

        toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
        actionBarTitle = (TextView) findViewById(R.id.actionbar_title);
        actionBarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
        actionBarIcon = (ImageView) findViewById(R.id.actionbar_icon);
        actionBarCross = (ImageButton) findViewById(R.id.actionbar_cross);

        actionBarTitle.setTypeface(lightFont);

        // The logo's file name is the last "/" segment of the logo URL. An empty name falls
        // straight to the placeholder tinted with the alternate background colour.
        String imageFile = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getLogoUrl(), "/");

        if (imageFile.equals("")) {

            actionBarIcon.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
            actionBarIcon.setImageResource(R.mipmap.userplaceholder_transparent);

        } else{
            // Looks in the media directory first, then in internal storage. If the file is in
            // neither, the same placeholder as the empty-name case is used.
            File file = new File(FrontEngine.mediaDirectory, imageFile);
            File file1 = new File(
                    SinglePollFeedActivity.this.getFilesDir(), imageFile);

            if (file.exists()) {
            Picasso.with(this).load(file).placeholder(R.mipmap.nav_company_icon)
                    .error(R.mipmap.nav_company_icon).into(actionBarIcon);

            } else if (file1.exists()) {
                Picasso.with(this).load(file1)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon).into(actionBarIcon);

            } else {

                actionBarIcon.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
                actionBarIcon.setImageResource(R.mipmap.userplaceholder_transparent);
            }
        }


        actionBarTitle.setText("Poll");
        actionBarTitle.setVisibility(View.VISIBLE);
        actionBarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
        toolbarLayout.setBackgroundResource(R.mipmap.header);


        actionBarCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The cross reuses the back behaviour, so it also returns to MainActivity and
                // finishes this screen.
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_top,
                        R.anim.slide_out_bottom);

            }
        });

        int colorId=  getResources().getColor(R.color.color_green_splash);

        nameView = (TextView) findViewById(R.id.feeds_card_2_name);
        designationView = (TextView) findViewById(R.id.feeds_card_2_designation);
        timeView = (TextView) findViewById(R.id.feeds_card_2_time);
        titleView = (TextView) findViewById(R.id.feeds_card_2_title);
        profileImage = (ImageView) findViewById(R.id.feeds_card_2_dp);
        sidebarView = findViewById(R.id.feeds_card_2_sidebar);
        footerBar = findViewById(R.id.feeds_card_2_footer_bar);
        circleImage= (ImageView) findViewById(R.id.feeds_card_2_circle);
        optionsLayout= (LinearLayout) findViewById(R.id.feeds_card_2_options_ll);
        submitButton=(Button) findViewById(R.id.feeds_card_2_submit);

        titleView.setTypeface(boldFont);
        titleView.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
        nameView.setTypeface(boldFont);
        designationView.setTypeface(lightFont);
        submitButton.setTypeface(lightFont);
        timeView.setTypeface(lightFont);

        circleImage.setColorFilter(colorId, PorterDuff.Mode.SRC_ATOP);
        // The footer and submit button start hidden; a row tap reveals the submit button.
        footerBar.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);

        designationView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
        sidebarView.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
        nameView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        timeView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

        titleView.setText(pollPost.getTitle());
        // Author name is first and last name joined by one space.
        nameView.setText(pollPost.getBy().getFirstName()+" "+pollPost.getBy().getLastName());
        designationView.setText(pollPost.getBy().getDesignation());
        postedDate= utils.getTimeAgo(pollPost.getCreatedAt(), "yyyy-MM-dd HH:mm:ss");
        timeView.setText("Posted "+postedDate);

        // The author picture uses the same two-directory lookup as the logo. Here the gate is the
        // whole URL being empty, not the extracted file name.
        String userImageFile = utils.getLastSplitPart(pollPost.getBy().getPictureUrl(), "/");


        if(!pollPost.getBy().getPictureUrl().equals(""))

        {
            File file = new File(FrontEngine.mediaDirectory, userImageFile);
            File file1 = new File(
                    SinglePollFeedActivity.this.getFilesDir(), userImageFile);

            if (file.exists()) {
                Picasso.with(this).load(file).placeholder(R.mipmap.userplaceholder_transparent)
                        .error(R.mipmap.userplaceholder_transparent).into(profileImage);

            } else if (file1.exists()) {
                Picasso.with(this).load(file1)
                        .placeholder(R.mipmap.userplaceholder_transparent)
                        .error(R.mipmap.userplaceholder_transparent).into(profileImage);

            } else {


                profileImage.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
                profileImage.setImageResource(R.mipmap.userplaceholder_transparent);
            }
        }else

        {

            profileImage.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
            profileImage.setImageResource(R.mipmap.userplaceholder_transparent);

        }

        // Runs last because it needs optionsLayout, submitButton and the fonts bound above.
        populateOptions();

    }
/**
 * Rebuilds the option rows from pollPost. It is called from onCreate and again after a reload. If
 * the post has no options, no rows are touched and only the invalidate at the end runs.
 */
public void populateOptions()
{
    cornerDrawable = new GradientDrawable();
    cornerDrawable.setCornerRadii(new float[] { 10, 10, 10, 10, 10, 10, 10, 10 });

    if (pollPost.getOptions().size() > 0)
    {
        // Old rows are removed first so a second call after a reload does not append a duplicate
        // set.
        if(optionsLayout.getChildCount()>0)
            optionsLayout.removeAllViews();
        if (pollPost.getOptions().size() > 0) {
            cornerDrawable.setColor(FrontEngine.getInstance().getSession().getPrimaryColor());
        }


        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //see if we were responded
        for(int i=0;i<pollPost.getOptions().size();i++)
        {
            // The condition tests the whole getUserSelectedOptions list for the value 1. If it
            // matches, the first pass sets alreadyAnswered and the break ends the loop; otherwise
            // every pass leaves it false.
            if(pollPost.getUserSelectedOptions().contains(1))
            {
                alreadyAnswered=true;
                break;
            }
            else
                alreadyAnswered=false;

        }

        // Builds one row per option. Each row is inserted at index i, so screen order follows
        // getOptions.
        for(int i=0;i<pollPost.getOptions().size();i++)
        {
            RatingOption ratingOpt = pollPost.getOptions().get(i);
            // Inflated without a parent and added below. The row click handler casts every child
            // of optionsLayout to RelativeLayout, so this layout's root must stay a
            // RelativeLayout.
            currentOptionView=inflater.inflate(R.layout.poll_option_select_item,null);
            optionTitle = (TextView) currentOptionView.findViewById(R.id.poll_option_select_item_title);
            optionPercent = (TextView) currentOptionView.findViewById(R.id.poll_option_select_item_per);
            optionBackground = currentOptionView.findViewById(R.id.poll_option_select_item_bg);
            optionLayout= (RelativeLayout) currentOptionView.findViewById(R.id.poll_option_select_item_rl);
            optionRadio= (ImageView) currentOptionView.findViewById(R.id.poll_option_select_item_radio);
            optionTick= (ImageView) currentOptionView.findViewById(R.id.poll_option_select_item_tick);

            optionLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

            // Percent and tick start hidden; the answered branch below reveals whichever applies.
            optionPercent.setVisibility(View.GONE);
            optionTick.setVisibility(View.GONE);



            optionTitle.setTypeface(lightFont);
            optionTitle.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            optionTitle.setText(ratingOpt.getValue());

            // Answered rows never get a radio, tag or click listener, so once answered the poll
            // can't be changed from this screen.
            if(alreadyAnswered)
            {
                optionRadio.setVisibility(View.GONE);
                // With results visible each row shows its rating as text. For example, a rating of
                // 40 gives "(40%)", and no tick is shown.
                if(pollPost.isResultVisible())
                {
                    optionPercent.setVisibility(View.VISIBLE);
                    optionTick.setVisibility(View.GONE);
                    optionPercent.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                    optionPercent.setText("("+ratingOpt.getRating()+"%)");
                    cornerDrawable.setColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                    if (Build.VERSION.SDK_INT < 16) {
                        optionBackground.setBackgroundDrawable(SinglePollFeedActivity.this.getResources().getDrawable(R.drawable.poll_orange));
                    } else {

                        optionBackground.setBackground(SinglePollFeedActivity.this.getResources().getDrawable(R.drawable.poll_orange));

                    }
                }
                else
                {
                    optionPercent.setVisibility(View.GONE);
                    // With results hidden, a tick marks only the rows whose getUserSelectedOption
                    // is 1.
                    if(ratingOpt.getUserSelectedOption()==1)
                    {
                        optionTick.setVisibility(View.VISIBLE);

                    }
                    else
                    {
                        optionTick.setVisibility(View.GONE);
                    }

                    cornerDrawable.setColor(FrontEngine.getInstance().getSession().getSecondaryColor());

                    // setBackground exists only from API 16, so older devices use the deprecated
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT < 16) {
                        optionBackground.setBackgroundDrawable(SinglePollFeedActivity.this.getResources().getDrawable(R.drawable.poll_orange));
                    } else {
                        optionBackground.setBackground(SinglePollFeedActivity.this.getResources().getDrawable(R.drawable.poll_orange));

                    }
                    optionTick.setBackgroundResource(R.mipmap.check_icon);
                    optionTick.setColorFilter(getResources().getColor(R.color.color_green), PorterDuff.Mode.SRC_ATOP);
                }
            }
            else
            {

                optionPercent.setVisibility(View.GONE);
                optionTick.setVisibility(View.GONE);
                optionRadio.setVisibility(View.VISIBLE);
                // The RatingOption rides on the row's tag so the shared click handler can read the
                // option id from the tapped view.
                currentOptionView.setTag(ratingOpt);
                cornerDrawable.setColor(FrontEngine.getInstance().getSession().getPrimaryColor());
                if (Build.VERSION.SDK_INT < 16) {
                    optionBackground.setBackgroundDrawable(SinglePollFeedActivity.this.getResources().getDrawable(R.drawable.poll_blue));
                } else {

                    optionBackground.setBackground(SinglePollFeedActivity.this.getResources().getDrawable(R.drawable.poll_blue));

                }
                // Gives a single-choice look. Every radio is first tinted with the main background
                // colour, then only the tapped one gets the primary colour.
                currentOptionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // reset every radio to the unselected colour
                    for(int i=0;i<optionsLayout.getChildCount();i++)
                    {
                        // Children are walked by index, so this relies on optionsLayout holding
                        // only these rows.
                        RelativeLayout optionView = (RelativeLayout) optionsLayout.getChildAt(i);
                        ImageView optionRadio= (ImageView) optionView.findViewById(R.id.poll_option_select_item_radio);
                        {
                            optionRadio.setColorFilter(FrontEngine.getInstance().getSession().getMainBackgroundColor(), PorterDuff.Mode.SRC_ATOP);
                        }
                        optionRadio.invalidate();
                    }

                    RatingOption ratingOpt = (RatingOption)v.getTag();
                    // Tapping several rows simply overwrites the id; only the last tap is
                    // submitted.
                    selectedOptionId=ratingOpt.getId();
                    //see which option was selected
                    ImageView optionRadio= (ImageView) v.findViewById(R.id.poll_option_select_item_radio);

                    // The button appears on the first tap and stays visible until a successful
                    // reload hides it.
                    submitButton.setVisibility(View.VISIBLE);

                    optionRadio.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.SRC_ATOP);
                    optionRadio.invalidate();
                    optionsLayout.invalidate();

                }
            });

            }



            optionsLayout.addView(currentOptionView, i);
        }

        // Attached again on every populateOptions call, replacing the earlier listener. The body
        // carries the post, the user and employee ids from the profile, and selectedOptionId.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                Post postObj = pollPost;
                JSONObject jsonObj = new JSONObject();
                try {
                    jsonObj.put("post_id", postObj.getId());
                    jsonObj.put("user_id", FrontEngine.getInstance().getProfile().getUserId());
                    jsonObj.put("employee_id", FrontEngine.getInstance().getProfile().getEmployeeId());
                    jsonObj.put("option_id", selectedOptionId);

                } catch (JSONException je) {
                    // A failed put is only logged, and whatever fields were already added are
                    // still sent.
                    je.printStackTrace();
                }

                SubmitPollTask ST = new SubmitPollTask();
                // Slot 0 is a label that SubmitPollTask only stores, slot 1 is the API path and
                // slot 2 the JSON body.
                String[] postParams = {"poll_result", "post/add-poll-result", jsonObj.toString()};
                ST.execute(postParams);


            }
        });


    }

    // Outside the size check, so it runs even when the post has no options.
    optionsLayout.invalidate();
    }
    @Override
    protected void onResume() {
        super.onResume();

        // Sends a screen-view hit under "Poll View" on every resume, including the first one after
        // onCreate.
        com.google.android.gms.analytics.Tracker t = FrontEngine.getInstance().getDefaultTracker();
        t.setScreenName("Poll View");
        t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }


    /**
     * Fetches the post again after a vote and replaces pollPost with it. It also rewrites the
     * matching entry in the cached feed file so the feed list shows the new state.
     */
    private class PostViewTask extends AsyncTask <String,Void,String>
    {
        /**
         * Stays empty if the response is not valid JSON. onPostExecute then treats that like a
         * connection error.
         */
        String status="";

        public PostViewTask()
        {
        }
        JSONObject response;
        JSONObject errorResponseObject;
        JSONArray errorMessages;
        File file;
        String responseText="";
        PagedOvertimeList savedPosts;
        @Override
        protected String doInBackground(String... params)
        {

            file= new File(SinglePollFeedActivity.this.getFilesDir(), "feeds.ser");

            String[] headers = {"Content-Type", "application/json",
                    "Authorization", FrontEngine.authorization};

            // params[0] is the full post/view URL built by SubmitPollTask.
            responseText= FrontEngine.getInstance().getText(params[0],headers,SinglePollFeedActivity.this);

            try {
                 response = new JSONObject(responseText);

                // A response without an "error" key is taken as the post itself.
                if(!response.has("error"))
                {
                    //parse and assign
                    Post viewedPost=new Post(response);
                    pollPost=viewedPost;

                   //file save
                    if (file.exists()) {
                        try {
                            // The cache holds a serialized String of Gson JSON for a
                            // PagedOvertimeList. Any read or cast failure leaves savedPosts null,
                            // which falls back to an empty list below.
                            Object obFile = ObjectFiles
                                    .readObjectFromFile(file);
                            String sobFile = (String) obFile;

                            savedPosts = new Gson().fromJson(sobFile,
                                    PagedOvertimeList.class);

                        } catch (NotSerializableException e) {
                            e.printStackTrace();
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The old file is deleted and then written again below from savedPosts.
                        file.delete();
                        if (savedPosts == null)
                            savedPosts = new PagedOvertimeList(new JSONArray());

                    } else {

                        savedPosts = new PagedOvertimeList(new JSONArray());
                    }
                    // Only the first item with the same id is replaced. If none matches, the list
                    // is written back unchanged and the post is not added.
                    for(int filter=0;filter<savedPosts.getItems().size();filter++)
                    {
                        if(savedPosts.getItems().get(filter).getId()==pollPost.getId())
                        {
                            savedPosts.getItems().set(filter,viewedPost);
                            break;
                        }
                    }
                    try {

                        ObjectFiles.writeStringToFile(new Gson()
                                .toJson(savedPosts), file);


                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    status="success";

                }
                else
                {
                    // Error bodies carry error.messages, and the first message is later shown in
                    // the alert.
                    errorResponseObject=response.getJSONObject("error");
                    errorMessages=errorResponseObject.getJSONArray("messages");
                    status="error";
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }



            return status;
        }

    /**
     * Closes the progress dialog that SubmitPollTask opened. On success it clears the selection,
     * hides submit and redraws, so the rows now appear in answered form.
     */
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        utils.showProgress("dismiss",SinglePollFeedActivity.this);
        if(result.equals("success")) {
            selectedOptionId=-1;
            submitButton.setVisibility(View.GONE);
            populateOptions();
        }
        else
        {
            // A null errorMessages also covers a JSON parse failure (status ""), which is reported
            // with the generic network alert.
            if(result.equals("errorConnection") || errorMessages == null) {
                FrontEngine.getInstance().showAlertDialog(SinglePollFeedActivity.this,"Alert", getResources().getString(R.string.alert_network_conn));
            }
            else {
                try {
                    FrontEngine.getInstance().showAlertDialog(SinglePollFeedActivity.this,"Alert", errorMessages.get(0).toString());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }//end error handling
    }

    }




/**
 * Posts the chosen option and, on success, hands off to PostViewTask. The progress dialog is
 * opened in onPreExecute and closed here only on failure.
 */
private class SubmitPollTask extends AsyncTask <String,Void,String>
{
    String status="";
    String result="";
    String code="";
    String data="";
    String extra="";
    String requestPath="";
    JSONObject dataJson;
    JSONObject response;
    JSONArray messages;
    HashMap<String,String> responseMap;
    public SubmitPollTask()
    {

    }

    @Override
    protected String doInBackground(String... params)
    {

        // Stored only; the request itself uses slots 1 and 2.
        requestPath=params[0];

        String[] headers = {"Content-Type", "application/json",
                "Authorization", FrontEngine.authorization};
        //publish json
        responseMap= FrontEngine.getInstance().postRequest(params[1], params[2], headers,
                SinglePollFeedActivity.this);

        status=responseMap.get("status");
        code=responseMap.get("code");
        data=responseMap.get("data");

        try {
            // On success, response.messages is read before the error check. If either key is
            // missing, the JSONException leaves result empty, which onPostExecute handles as a
            // connection error because messages is then null.
            if(status.equals("success"))
            {
                dataJson = new JSONObject(data);
                response = dataJson.getJSONObject("response");
                messages = response.getJSONArray("messages");
                if(!dataJson.has("error")) {

                    result="success";
                }
               else
                {
                    result="error";
                }
            }
            else {

                // A connection failure is kept distinct so it always gets the network alert; any
                // other failure becomes "error2".
                if (status.equals("errorConnection"))
                    result = "errorConnection";
                else
                    result="error2";
            } //custom error connection handling

        } catch (JSONException je) {
            je.printStackTrace();
        }

        return result;
    }


    @Override
    protected void onPostExecute(String result) {

        // On success the progress dialog stays open while PostViewTask reloads the post, and that
        // task dismisses it. For example, post id 42 gives apiBaseUrl + "post/view?id=42".
        if(result.equals("success")) {
            // reload the post to show the updated poll
            String postUrl =  FrontEngine.apiBaseUrl + "post/view?id=" + pollPost.getId();
            String url=postUrl;
            //async task
            PostViewTask VT = new PostViewTask();
            // Run on the thread pool rather than the default serial executor.
            VT.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

        }
        else
        {

            // Any failure dismisses the progress here, since no follow-up task will do it.
            if(result.equals("errorConnection") || messages == null) {
                utils.showProgress("dismiss",SinglePollFeedActivity.this);
                FrontEngine.getInstance().showAlertDialog(SinglePollFeedActivity.this,"Alert", getResources().getString(R.string.alert_network_conn));
            }
            else {
                utils.showProgress("dismiss",SinglePollFeedActivity.this);
                try {
                    FrontEngine.getInstance().showAlertDialog(SinglePollFeedActivity.this,"Alert", messages.get(0).toString());
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }
        }//end error handling
        super.onPostExecute(result);

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Shown before the request starts and left open across the reload.
        utils.showProgress("show",SinglePollFeedActivity.this);
    }
}



}
