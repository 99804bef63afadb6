/*
 * Shows one team member's profile screen. onCreate checks the session, builds a custom action bar
 * and a list header from the Employee attachment held by FrontEngine, and then starts
 * MemberFetchTask. That task downloads the member's JSON, keeps a per-member cache file and reads
 * that file when there is no connection. It then hands the resulting Profile back on the UI thread
 * to populateDetails, which turns it into grouped row maps for MemberListAdapter3. loadedProfile
 * is filled only after a successful fetch, and the mail action waits for it.
 */
package com.app.inboxhr;

import app.serial.ObjectFiles;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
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
import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.Profile;
import com.app.inboxhr.model.Recognition;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamMemberDetailActivity extends NotificationActivity {

    RelativeLayout toolbar;

    TextView actionBarTitle;
    ImageView actionBarUserImage;
    ImageView actionBarIcon;
    ImageButton actionBarCross;

    LinearLayout iconsLayout;

    RelativeLayout mainBg;

    /**
     * Set in handleResult only when the fetch succeeds; the mail click listener returns without
     * action while it is still null.
     */
    Profile loadedProfile;
    /**
     * Static, so it is shared by every instance of this activity; populateDetails replaces it on
     * each call, and it only ever holds the single basic-info row that forms the first group.
     */
    public static ArrayList<HashMap<String, String>> memberRows;

    ImageView spinner;

    TextView noRecordsText;

    ListView listView;
    View headerView;
    View headerBgColorView;
    View separator;

    TextView nameText;
    TextView designationText;
    ImageView logoImage;
    ImageView coverImage;
    ImageView colorBar;
    RelativeLayout headerBg;
    RelativeLayout callIcon;
    RelativeLayout messageIcon;
    RelativeLayout mailIcon;
    Profile fetchedMember;
    /**
     * Per-member cache in the app files directory, named from the attachment id; an id of 42 gives
     * teammember_42.ser. It is rewritten after each successful fetch and read when the request
     * reports a connection error.
     */
    File cacheFile;

    /**
     * Employee taken from FrontEngine's attachment in onCreate; it supplies the id for the request
     * and cache name, plus the names, picture, designation and phone number used by the header and
     * the contact actions.
     */
    Employee teamMember;
    /**
     * Logged-in profile, used only to compare user ids so the contact icons are hidden on one's
     * own profile.
     */
    Profile currentUser;

    MemberListAdapter3 adapter;

    /**
     * Builds the list model as a list of groups, each a list of string maps whose "type" key picks
     * the row kind. Type "0" is the basic-info row and is always the first group, "1" is the bio
     * row, added only for a non-empty bio, and "2" is one row per award, added only when awards
     * exist. A new MemberListAdapter3 replaces any earlier one, so listView must already be
     * assigned by onCreate.
     */
    public void    populateDetails(Profile member){

        memberRows = new ArrayList();

        ArrayList<HashMap<String, String>> awardRows=new ArrayList<>();

        ArrayList<ArrayList<HashMap<String, String>>> groups=new ArrayList<>();

        ArrayList<HashMap<String, String>> bioRows=new ArrayList<>();

        HashMap<String, String> basicInfoItem = new HashMap<>();

        // Hire date and birthday arrive as yyyy-MM-dd and are reformatted to a month-year and a
        // day-month label for display.
        String employee_since = utils.convertDate(member.getHiredOn(), "yyyy-MM-dd", "MMMM, yyyy", false);
        String birthday = utils.convertDate(member.getBirthday(), "yyyy-MM-dd", "dd MMMM", false);
        // A midnight time is appended so the hire date fits the "yyyy-MM-dd HH:mm:ss" pattern of
        // getDurationLabels, e.g. 2015-03-01 becomes 2015-03-01 00:00:00; the label at index 1 of
        // its result is shown as the work duration.
        String sWorking = member.getHiredOn() + " 00:00:00";
        String workDuration = utils.getDurationLabels(sWorking, "yyyy-MM-dd HH:mm:ss").get(1);

        basicInfoItem.put("type", "0");
        basicInfoItem.put("employee_since", employee_since);
        basicInfoItem.put("dept", member.getDepartment().getName());
        basicInfoItem.put("work", workDuration);
        // Picks the education text: an empty institute shows only the concentration, an empty
        // concentration shows only the institute, and otherwise both are joined, e.g. Finance and
        // State University give "Finance from State University". If both are empty, the first
        // branch stores the empty concentration.
        if(member.getEducation().getInstitute().equals("")){
            basicInfoItem.put("education", member.getEducation().getConcentration());
        }else if(member.getEducation().getConcentration().equals("")){
            basicInfoItem.put("education", member.getEducation().getInstitute());
        }else{
            basicInfoItem.put("education", member.getEducation().getConcentration() + " from " + member.getEducation().getInstitute());
        }

        basicInfoItem.put("birthday", birthday);
        basicInfoItem.put("marital", member.getMaritalStatus());

        memberRows.add(basicInfoItem);

        // The basic-info group is the static memberRows list itself, not a copy.
        groups.add(memberRows);







        if(!member.getBio().equals("")){
            HashMap<String,String> bioItem = new HashMap<>();
            bioItem.put("type","1");
            bioItem.put("bio",member.getBio());
            bioRows.add(bioItem);
            groups.add(bioRows);
        }







        if(member.getAwards().size()>0) {
            // Sorts the list returned by getAwards in place with AwardDateComparator before the
            // rows are built, so the row order follows that comparator.
            Collections.sort(member.getAwards(), new AwardDateComparator());

            for (Recognition award : member.getAwards()) {
                String date = utils.convertDate(award.getCreatedAt(), "yyyy-MM-dd", "MMMM dd, yyyy", false);

                HashMap<String, String> awardItem = new HashMap<>();

                awardItem.put("type", "2");
                awardItem.put("award_badge_1_title", award.getBadge().getTitle());
                awardItem.put("award_badge_1_desc", award.getDescription());
                awardItem.put("badge_1", award.getBadge().getImageUrl());
                awardItem.put("award_badge_1_date", date);
                // Sender line is built as "By " plus first and last name, e.g. "By Ann Lee".
                awardItem.put("award_badge_1_byperson", "By "+award.getSender().getFirstName()+" "+award.getSender().getLastName());
                awardRows.add(awardItem);
            }


            groups.add(awardRows);
        }

        adapter = new MemberListAdapter3(this, groups);
        listView.setAdapter(adapter);
    }


    /**
     * Returns true only when FrontEngine holds both a profile and a session. Otherwise it starts
     * Splash with NEW_TASK and CLEAR_TASK, which empties the task's back stack, and returns false.
     * Callers must skip their setup on false, as onCreate does.
     */
    public boolean isSessionValid(Activity a) {
        boolean result = false;
        try {
            // Because instanceof is false for null, the whole condition holds exactly when
            // getProfile() returns null; the session check below works the same way.
            if (FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
                Intent i = new Intent(a, Splash.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            else if (FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
                Intent i = new Intent(a, Splash.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            else {
                result = true;
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            Intent i = new Intent(a, Splash.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        return result;
    }

    /**
     * Called from the fetch task's onPreExecute on the UI thread; reuses the no-records text as a
     * "Loading..." label next to the spinning image, with rotateAnimation inherited from the base
     * activity.
     */
    public void showLoading() {
        noRecordsText.setText("Loading...");
        noRecordsText.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        spinner.startAnimation(rotateAnimation);
    }

    /**
     * Called first in handleResult, so every outcome of the fetch clears the loading state.
     */
    public void hideLoading() {
        noRecordsText.setVisibility(View.GONE);
        spinner.clearAnimation();
        spinner.setVisibility(View.INVISIBLE);
    }


    /**
     * Does not call super. Instead it marks "TeamMemberFragment" for MainActivity and reopens it
     * with CLEAR_TOP; when MainActivity is already below this activity in the task, that flag
     * finishes this screen.
     */
    @Override
    public void onBackPressed() {

        FrontEngine.feedsFragmentName = "TeamMemberFragment";

        Intent i = new Intent(TeamMemberDetailActivity.this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    /**
     * Everything after the status bar colour depends on isSessionValid, because it reads the
     * profile, session and attachment from FrontEngine; on an invalid session the activity sets up
     * nothing and Splash takes over.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.member_profile_fragment);

        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(getResources().getColor(R.color.color_black));
        }

        if(isSessionValid(this)) {

            android.support.v7.app.ActionBar actionBar = getSupportActionBar();

            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setElevation(0);

            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.actionbar, null);

            getSupportActionBar().setCustomView(view);
            // After setCustomView the inflated view sits inside the support Toolbar, and zeroing
            // its content insets lets the custom bar span the full width.
            Toolbar parent = (Toolbar) view.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            teamMember = FrontEngine.getInstance().getAttachment();
            // cacheFile is derived here from the attachment id, so it must be set before
            // MemberFetchTask runs.
            cacheFile = new File(getFilesDir(), "teammember_" + teamMember.getId() + ".ser");

            currentUser = FrontEngine.getInstance().getProfile();


            toolbar = (RelativeLayout) findViewById(R.id.toolbar);

            actionBarTitle = (TextView) findViewById(R.id.actionbar_title);
            actionBarUserImage = (ImageView) findViewById(R.id.actionbar_user_image);
            actionBarIcon = (ImageView) findViewById(R.id.actionbar_icon);
            actionBarCross = (ImageButton) findViewById(R.id.actionbar_cross);

            actionBarTitle.setTypeface(lightFont);
            actionBarTitle.setText(teamMember.getFirstName() + " " + teamMember.getLastName());
            actionBarTitle.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

            toolbar.setBackgroundResource(R.mipmap.header);

            // Takes the last "/" segment of the brand icon URL as a file name, e.g.
            // .../icons/brand.png gives brand.png. The file is looked for first in
            // FrontEngine.mediaDirectory, then in the files directory, and the bundled company
            // icon is used when neither exists or the name is empty.
            String imageFileName = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");

            if (!imageFileName.equals("")) {

                File internalImage = new File(FrontEngine.mediaDirectory, imageFileName);
                File cachedImage = new File(getFilesDir(), imageFileName);

                if(internalImage.exists()) {
                    Picasso.with(this)
                            .load(internalImage)
                            .placeholder(R.mipmap.nav_company_icon)
                            .error(R.mipmap.nav_company_icon)
                            .into(actionBarIcon);
                }
                else if(cachedImage.exists()) {
                    Picasso.with(this)
                            .load(cachedImage)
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

            // Close button does the same as back: it marks the fragment name and returns to
            // MainActivity with CLEAR_TOP.
            actionBarCross.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FrontEngine.feedsFragmentName = "TeamMemberFragment";

                    Intent i = new Intent(TeamMemberDetailActivity.this, MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            });



            listView = (ListView) findViewById(R.id.member_listview);
            mainBg = (RelativeLayout) findViewById(R.id.main_bg);
            noRecordsText = (TextView) findViewById(R.id.no_more_records);
            noRecordsText.setTypeface(lightFont);
            noRecordsText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

            spinner = (ImageView) findViewById(R.id.spinner);
            spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);

            // The header is inflated separately and added to the list further down, before
            // populateDetails sets an adapter; older Android versions reject addHeaderView after
            // setAdapter.
            headerView = getLayoutInflater().inflate(R.layout.member_profile_list_header, null);
            headerBg = (RelativeLayout) headerView.findViewById(R.id.main_bg_header);
            headerBgColorView = headerView.findViewById(R.id.header_bg_color);
            iconsLayout = (LinearLayout) headerView.findViewById(R.id.member_icons_ll);
             colorBar = (ImageView) headerView.findViewById(R.id.color_bar);
             logoImage = (ImageView) headerView.findViewById(R.id.member_logo);
              coverImage=(ImageView) headerView.findViewById(R.id.member_cover);
             nameText = (TextView) headerView.findViewById(R.id.member_name);
            iconsLayout = (LinearLayout) headerView.findViewById(R.id.member_icons_ll);
             designationText = (TextView) headerView.findViewById(R.id.member_designation);
             separator = headerView.findViewById(R.id.member_seperator);
             callIcon = (RelativeLayout) headerView.findViewById(R.id.member_icon_call);
             messageIcon = (RelativeLayout) headerView.findViewById(R.id.member_icon_message);
             mailIcon = (RelativeLayout) headerView.findViewById(R.id.member_icon_mail);

            nameText.setTypeface(boldFont);
            designationText.setTypeface(lightFont);

            nameText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            designationText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            separator.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            colorBar.setBackgroundColor(FrontEngine.getInstance().getSession().getPrimaryColor());
            headerBgColorView.setBackgroundColor(FrontEngine.getInstance().getSession().getPrimaryColor());

            nameText.setText(teamMember.getFirstName() + " " + teamMember.getLastName());
            designationText.setText(teamMember.getDesignation());

            // Both ids are turned into strings before comparing, so numeric user ids are matched
            // by their text.
            String memId = "" + teamMember.getUserId();
            String usrId = "" + currentUser.getUserId();

            System.out.println("System print GOT and memid: " + memId + " usrid: " + usrId);

            // no call/message/mail icons on the user's own profile
            if(memId.equals(usrId)) {
                iconsLayout.setVisibility(View.GONE);
            }

            // Same two-place lookup as the brand icon, by the last segment of the picture URL. A
            // found file is decoded once into a circular logo bitmap and loaded again through
            // Picasso, with a rounded transform of 40, into the cover image. With no file, only
            // the logo gets the circled placeholder and the cover keeps its layout default.
            String imageUrl = utils.getLastSplitPart(teamMember.getPictureUrl(), "/");

            if (!imageUrl.equals("") && !imageUrl.isEmpty()) {

                File internalImage = new File(FrontEngine.mediaDirectory, imageUrl);
                File cachedImage = new File(getFilesDir(), imageUrl);

                if(internalImage.exists()) {
                    Bitmap circleImage = BitmapFactory.decodeFile(internalImage.getAbsolutePath());
                    logoImage.setImageBitmap(AppUtils.toCircleBitmap(circleImage, true, false));

                    Picasso.with(this)
                            .load(internalImage)
                            .placeholder(R.mipmap.userplaceholder_transparent_large)
                            .error(R.mipmap.userplaceholder_transparent_large)
                            .transform(new RoundedTransform(40))
                            .into(coverImage);
                    
                }
                else if(cachedImage.exists()) {
                    Bitmap circleImage = BitmapFactory.decodeFile(cachedImage.getAbsolutePath());
                    logoImage.setImageBitmap(AppUtils.toCircleBitmap(circleImage, true, false));

                    Picasso.with(this)
                            .load(cachedImage)
                            .placeholder(R.mipmap.userplaceholder_transparent_large)
                            .error(R.mipmap.userplaceholder_transparent_large)
                            .transform(new RoundedTransform(40))
                            .into(coverImage);
                        	
                }
                else {
                    Bitmap circleImage;
                    if (android.os.Build.VERSION.SDK_INT >= 16) {

                    } else {

                    }
                    circleImage = BitmapFactory.decodeResource(getResources(), R.mipmap.userplaceholder_transparent_large);
                    logoImage.setImageBitmap(AppUtils.toCircleBitmap(circleImage, true, false));
                }
            } else {
                Bitmap circleImage;
                if (android.os.Build.VERSION.SDK_INT >= 16) {

                } else {

                }
                circleImage = BitmapFactory.decodeResource(getResources(), R.mipmap.userplaceholder_transparent_large);
                logoImage.setImageBitmap(AppUtils.toCircleBitmap(circleImage, true, false));
            }
            // The cover is drawn at 80% opacity so the header colour view can show through it.
            coverImage.setAlpha(0.8f);
            listView.addHeaderView(headerView);

            // Member detail endpoint keyed by the attachment id; an id of 42 gives apiBaseUrl +
            // "team/member/view?id=42".
            String url = FrontEngine.apiBaseUrl + "team/member/view?id=" + teamMember.getId();

            // Runs on the shared thread pool rather than AsyncTask's default serial executor, so
            // it does not wait behind other queued tasks.
            new MemberFetchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

            callIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils appUtils = new AppUtils();
                    // The call dialog uses the phone number from the Employee attachment, so it
                    // works before the fetch finishes.
                    appUtils.showCallDialog(teamMember.getPhoneNumber(), TeamMemberDetailActivity.this, "Call");
                }
            });

            messageIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    // Opens the default SMS app through an sms: URI built from the attachment's
                    // phone number.
                    sendIntent.setData(Uri.parse("sms:" + teamMember.getPhoneNumber()));
                    startActivity(sendIntent);
                }
            });

            mailIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The email address exists only on the fetched profile, so taps before a
                    // successful fetch are ignored; the address is trimmed before it goes into the
                    // mailto: URI.
                    if (loadedProfile == null) {
                        return;
                    }
                    Intent emailIntent = new Intent(Intent.ACTION_VIEW);
                    emailIntent.setData(Uri.parse("mailto:" + loadedProfile.getEmail().trim()));
                    startActivity(Intent.createChooser(emailIntent, "Choose an Email client"));
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sends a "Team Member Profile" screen view to the analytics tracker on every resume, not
        // just on first creation.
        Tracker _mTracker = FrontEngine.getInstance().getDefaultTracker();
        _mTracker.setScreenName("Team Member Profile");
        _mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Lifecycle: onPreExecute shows loading on the UI thread, doInBackground runs fetchMember on a
     * worker thread, and onPostExecute passes its status to handleResult back on the UI thread.
     * The fields below are written on the worker and read only after that handoff.
     */
    private class MemberFetchTask extends AsyncTask<String, Void, String> {
        /**
         * Status stays empty when the response is not valid JSON; handleResult then matches no
         * case and only hides the loading state.
         */
        String status = "";
        Profile member;
        String responseBody = "";
        JSONObject response;
        JSONObject errorObject;
        JSONArray errorMessages;

        protected String fetchMember(String... request) {

            // Headers are passed as alternating name and value entries: content type, then
            // authorization.
            String[] headers = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};

            responseBody = FrontEngine.getInstance().getText(request[0], headers, appContext);


            // without a connection fall back to the cached copy
            if (responseBody.equals("errorConnection")) {
                if (cacheFile.exists()) {
                    try {
                        String str = (String) ObjectFiles.readObjectFromFile(cacheFile);

                        Gson mapper = new Gson();
                        member = mapper.fromJson(str, Profile.class);
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    status = member != null ? "success" : "errorNoData";
                } else {
                    status = "errorNoData";
                }
            } else {
                try {
                    response = new JSONObject(responseBody);
                    // A response with an "error" key keeps its messages array for handleResult and
                    // reports "error"; an empty object reports errorNoData.
                    if (!response.has("error")) {
                        if (response.length() > 0) {

                            // The parsed profile is written to a fresh cache file as Gson JSON and
                            // then read back, so the displayed member is the same form a later
                            // offline start would load. If writing fails and no file exists, the
                            // directly parsed profile is kept. The status is "success" whatever
                            // happens to the cache.
                            member = new Profile(response);
                            if (cacheFile.exists()) {
                                cacheFile.delete();
                            }
                            try {
                                Gson mapper = new Gson();
                                ObjectFiles.writeStringToFile(mapper.toJson(member), cacheFile);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (cacheFile.exists()) {
                                try {
                                    String str = (String) ObjectFiles.readObjectFromFile(cacheFile);

                                    Gson mapper = new Gson();
                                    member = mapper.fromJson(str, Profile.class);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            status = "success";
                        } else {
                            status = "errorNoData";
                        }
                    } else {
                        errorObject = response.getJSONObject("error");
                        errorMessages = errorObject.getJSONArray("messages");
                        status = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return status;
        }

        /**
         * Runs on the UI thread with the status from fetchMember. For success it renders the
         * member and only then exposes it to the mail action through loadedProfile. For
         * errorNoData it hides the whole list, header included, and shows a no-record message. For
         * "error" it shows the first server message in an alert.
         */
        protected void handleResult(String result) {
            super.onPostExecute(result);

            hideLoading();

            switch (result) {
                case "success":


                    // If the spinner animation is still running after hideLoading, it is cleared
                    // and hidden again before the rows are drawn.
                    if (!rotateAnimation.hasEnded()) {

                        spinner.clearAnimation();
                        spinner.setVisibility(View.INVISIBLE);

                    }

                    populateDetails(member);
                    loadedProfile = member;
                    break;
                case "errorConnection":

                    listView.setVisibility(View.VISIBLE);
                    break;
                case "errorNoData":
                    listView.setVisibility(View.GONE);
                    noRecordsText.setVisibility(View.VISIBLE);
                    noRecordsText.setText("No Record found.");

                    break;
                case "error":
                    try {

                        // Only the first entry of the server's messages array is shown; a
                        // JSONException while reading it is printed and no alert appears.
                        FrontEngine.getInstance().showAlertDialog(TeamMemberDetailActivity.this, "Alert", errorMessages.get(0).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }

        @Override
        protected String doInBackground(String... request) {
            return fetchMember(request);

        }

        @Override
        protected void onPostExecute(String result) {
            handleResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }
    }

}
