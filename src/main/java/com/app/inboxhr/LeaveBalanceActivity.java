package com.app.inboxhr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.LeaveBalanceAdapter;
import com.app.inboxhr.adapter.LeaveStatsPagerAdapter;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.LeaveBalance;
import com.app.inboxhr.model.Profile;
import com.google.gson.Gson;
import app.serial.ObjectFiles;
import com.squareup.picasso.Picasso;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the current user's leave balance from the first of this month to today. The data is
 * fetched in the background and cached in "leave.ser" for offline use.
 */
public class LeaveBalanceActivity extends NotificationActivity implements ViewPager.OnPageChangeListener, Animation.AnimationListener{

    RelativeLayout toolbar;
    TextView title;
    ImageButton closeButton;
    ImageView companyIcon;
    ImageView userImage;
    ListView leaveBalanceList;
    LeaveBalanceAdapter leaveBalanceAdapter;
    View headerView;
    RelativeLayout mainBackground;
    ViewPager leavesPager;
    LeaveStatsPagerAdapter statsPagerAdapter;
    CirclePageIndicator pageIndicator;
    TextView headerHeading;
    TextView headerDetail;
    View headerFooterBar; // row 1 leave balance footer bar
    View detailFooterBar; // row 2 leave balance detail heading footer bar
    TextView leftValue1; // left header column 1 left side value
    TextView rightValue1; // right header column 1 right side value
    TextView leftValue2; // left header column 2 left side value
    TextView rightValue2; // right header column 2 right side value
    TextView leftValue3; // left header column 3 left side value
    TextView rightValue3; // right header column 3 right side value
    TextView leftValue4; // left header column 4 left side value
    TextView rightValue4; // right header column 4 right side value
    View sidebarLeft1; // header column 1 left side separator view
    View sidebarRight1;
    View footer1;
    View sidebarLeft2;
    View sidebarRight2;
    View footer2;
    View sidebarLeft3;
    View sidebarRight3;
    View footer3;
    View sidebarLeft4;
    View sidebarRight4;
    View footer4;
    TextView loadingText;
    ImageView spinner;
    Animation spinnerAnimation;

    /**
     * Builds a new pager adapter on every call. The indicator reads the pager's adapter, so the
     * adapter must be set before setViewPager.
     */
    public void showBalance(LeaveBalance leaveBalance){
        statsPagerAdapter = new LeaveStatsPagerAdapter(this, leaveBalance);
        leavesPager.setAdapter(statsPagerAdapter);
        pageIndicator.setViewPager(leavesPager);
    }

    /**
     * Same rule as the other screens: returns true only when both the user and the session are
     * present. Otherwise it starts Splash in a cleared task and returns false.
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
     * Must run on the UI thread; onPreExecute calls it.
     */
    public void showLoading(){
        loadingText.setText("Loading..");
        loadingText.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        spinner.startAnimation(spinnerAnimation);
    }

    /**
     * The text is GONE but the spinner is only INVISIBLE, so the spinner keeps its space in the
     * layout.
     */
    public void hideLoading(){
        loadingText.setVisibility(View.GONE);
        spinner.clearAnimation();
        spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * These callbacks are empty. They exist only because the class implements the two listener
     * interfaces.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

    @Override
    public void onPageSelected(int position) {}

    @Override
    public void onPageScrollStateChanged(int state) {}

    @Override
    public void onAnimationStart(Animation animation) {}

    @Override
    public void onAnimationEnd(Animation animation) {}

    @Override
    public void onAnimationRepeat(Animation animation) {}

    /**
     * super is never called, so back always returns to StartRequestActivity the same way the close
     * button does, never to the previous screen.
     */
    @Override
    public void onBackPressed() {
        Intent main = new Intent(LeaveBalanceActivity.this, StartRequestActivity.class);
        main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(main);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(ensureSession(this)) {
            setContentView(R.layout.leave_balance_activity);

            // Initialize actionbar
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setCustomView(R.layout.actionbar);
            // setDisplayOptions replaces every earlier flag, so only the custom view is shown.
            getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(FrontEngine.getInstance().getSession().getPrimaryColor()));

            // Setting up view references
            toolbar = (RelativeLayout) findViewById(R.id.toolbar); // Actionbar Toolbar
            title = (TextView) findViewById(R.id.actionbar_title); // Actionbar Title
            userImage = (ImageView) findViewById(R.id.actionbar_user_image); // Actionbar user picture
            companyIcon = (ImageView) findViewById(R.id.actionbar_icon);
            closeButton = (ImageButton) findViewById(R.id.actionbar_cross);

            // Set default action bar styles
            title.setTypeface(lightFont);
            title.setText(FrontEngine.getInstance().getProfile().getFirstName()+"'s Leave Balance");
            title.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            toolbar.setBackgroundColor(FrontEngine.getInstance().getSession().getPrimaryColor());

            // Load file name from URL
            String file_path = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");

            // The media directory is checked first, app-private storage second, and the bundled
            // icon is the fallback.
            File mediaFile = new File(FrontEngine.mediaDirectory, file_path);
            File privateFile = new File(this.getFilesDir(), file_path);

            if(mediaFile.exists()){
                Picasso.with(this)
                        .load(mediaFile)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(companyIcon);
            } else if(privateFile.exists()){
                Picasso.with(this)
                        .load(privateFile)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(companyIcon);
            } else {
                companyIcon.setImageResource(R.mipmap.nav_company_icon);
            }


            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent main = new Intent(LeaveBalanceActivity.this, StartRequestActivity.class);
                    main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(main);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            });

            // Reference spinner display views
            spinnerAnimation = AnimationUtils.loadAnimation(this, R.anim.rotate);
            spinnerAnimation.setAnimationListener(this);

            spinner = (ImageView) findViewById(R.id.spinner);

            // Sizes scale with the density value. For example, density 2 gives a 40 px spinner
            // with a 30 px top margin.
            int spinner_top_margin = density * 15;
            int spinner_size = density * 20;

            RelativeLayout.LayoutParams spinner_lp = new RelativeLayout.LayoutParams(spinner_size, spinner_size);
            spinner_lp.setMargins(0, spinner_top_margin, 0, 0);
            spinner_lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            spinner.setLayoutParams(spinner_lp);

            loadingText = (TextView) findViewById(R.id.no_more_records);
            loadingText.setTypeface(lightFont);

            loadingText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);

            // Reference Listview view from layout
            leaveBalanceList = (ListView) findViewById(R.id.leave_balance_listview);

            mainBackground = (RelativeLayout) findViewById(R.id.main_bg); // Main Layout Background

            // Reference Listview Header Layout
            headerView = getLayoutInflater().inflate(R.layout.leaves_header, null);

            // The pager and indicator belong to the header layout, so they are looked up on
            // headerView rather than the activity.
            leavesPager = (ViewPager) headerView.findViewById(R.id.leaves_viewpager);
            pageIndicator = (CirclePageIndicator) headerView.findViewById(R.id.tour_indicator);

            pageIndicator.setFillColor(FrontEngine.getInstance().getSession().getPrimaryColor());
            pageIndicator.setOnPageChangeListener(this);

            // The header is added before any adapter is set. On older Android versions,
            // addHeaderView after setAdapter throws.
            leaveBalanceList.addHeaderView(headerView); // add Header view

            headerHeading = (TextView) headerView.findViewById(R.id.leave_balance_header_heading); // heading label
            headerFooterBar = headerView.findViewById(R.id.leave_balance_header_footer_bar); // row 1 leave balance footer bar
            headerDetail = (TextView) headerView.findViewById(R.id.leave_balance_header_detail); // row 2 leave balance detail heading label
            detailFooterBar = headerView.findViewById(R.id.leave_balance_header_detail_footer_bar); // row 2 leave balance detail heading footer bar

            headerHeading.setTypeface(lightFont); // heading label typeface
            headerDetail.setTypeface(lightFont); // leave balance header detail heading typeface

            headerHeading.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            headerDetail.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

            headerFooterBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // row 1 leave balance footer bar
            detailFooterBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // row 2 leave balance detail heading footer bar

            // Reference each header column view
            leftValue1 = (TextView) findViewById(R.id.leave_balance_child_left_value); // left header column 1 left side value
            rightValue1 = (TextView) findViewById(R.id.leave_balance_child_right_value); // right header column 1 right side value
            sidebarLeft1 = findViewById(R.id.leave_balance_child_sidebar_left); // header column 1 left side separator view
            sidebarRight1 = findViewById(R.id.leave_balance_child_sidebar_right); // header column 1 right side separator view
            footer1 = findViewById(R.id.leave_balance_child_footer); // header colum 1 footer view

            leftValue2 = (TextView) findViewById(R.id.leave_balance_child_left_value2); // left header column 2 left side value
            rightValue2 = (TextView) findViewById(R.id.leave_balance_child_right_value2); // right header column 2 right side value
            sidebarLeft2 = findViewById(R.id.leave_balance_child_sidebar_left2); // header column 2 left side separator view
            sidebarRight2 = findViewById(R.id.leave_balance_child_sidebar_right2); // header column 2 right side separator view
            footer2 = findViewById(R.id.leave_balance_child_footer2); // header colum 2 footer view

            leftValue3 = (TextView) findViewById(R.id.leave_balance_child_left_value3); // left header column 3 left side value
            rightValue3 = (TextView) findViewById(R.id.leave_balance_child_right_value3); // right header column 3 right side value
            sidebarLeft3 = findViewById(R.id.leave_balance_child_sidebar_left3); // header column 3 left side separator view
            sidebarRight3 = findViewById(R.id.leave_balance_child_sidebar_right3); // header column 3 right side separator view
            footer3 = findViewById(R.id.leave_balance_child_footer3); // header colum 3 footer view

            leftValue4 = (TextView) findViewById(R.id.leave_balance_child_left_value4); // left header column 4 left side value
            rightValue4 = (TextView) findViewById(R.id.leave_balance_child_right_value4); // right header column 4 right side value
            sidebarLeft4 = findViewById(R.id.leave_balance_child_sidebar_left4); // header column 4 left side separator view
            sidebarRight4 = findViewById(R.id.leave_balance_child_sidebar_right4); // header column 4 right side separator view
            footer4 = findViewById(R.id.leave_balance_child_footer4); // header colum 4 footer view

            // set each header column label fonts
            rightValue1.setTypeface(boldFont); // right header column 1 right side value
            leftValue1.setTypeface(lightFont); // left header column 1 left side value
            rightValue2.setTypeface(boldFont); // right header column 2 right side value
            leftValue2.setTypeface(lightFont); // left header column 2 left side value
            rightValue3.setTypeface(boldFont); // right header column 3 right side value
            leftValue3.setTypeface(lightFont); // left header column 3 left side value
            rightValue4.setTypeface(boldFont); // right header column 4 right side value
            leftValue4.setTypeface(lightFont); // left header column 4 left side value

            // set each header column label Text Colors
            rightValue1.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor()); // right side value label column 1
            leftValue1.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor()); // left side value label column 1

            sidebarLeft1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // left separator line column 1
            sidebarRight1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // right separator line column 1
            footer1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // footer line column 1

            rightValue2.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor()); // right side value label column 2
            leftValue2.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor()); // left side value label column 2

            sidebarLeft2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // left separator line column 2
            sidebarRight2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // right separator line column 2
            footer2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // footer line column 2

            rightValue3.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor()); // right side value label column 3
            leftValue3.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor()); // left side value label column 3

            sidebarLeft3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // left separator line column 3
            sidebarRight3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // right separator line column 3
            footer3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // footer line column 3

            rightValue4.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor()); // right side value label column 4
            leftValue4.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor()); // left side value label column 4

            sidebarLeft4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // left separator line column 4
            sidebarRight4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // right separator line column 4
            footer4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor()); // footer line column 4

            // From & To Dates
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is zero-based, hence the +1. Nothing is zero-padded, so month 3, day
            // 5 gives "Y-3-01" to "Y-3-5".
            int currentMonth = calendar.get(Calendar.MONTH) + 1;
            int currentYear = calendar.get(Calendar.YEAR);
            int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
            final String firstOfMonth = currentYear + "-" + currentMonth + "-01";
            final String todayDate = currentYear + "-" + currentMonth + "-" + currentDay;

            // Parameters are joined into the query string as they are, without encoding.
            String url = FrontEngine.apiBaseUrl + "report/employee/leaves?employee_id=" + FrontEngine.getInstance().getProfile().getEmployeeId() + "&from=" +
                    firstOfMonth + "&to=" + todayDate;

            LeaveDataLoader leaveDataLoader = new LeaveDataLoader();
            // THREAD_POOL_EXECUTOR lets this load run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            leaveDataLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);

            mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        }
    }

    /**
     * Fetches the balance on a worker thread and updates the views in onPostExecute. balance and
     * status are fields so both phases can share them.
     */
    private class LeaveDataLoader extends AsyncTask<String, String, String>{

        JSONObject responseJson, errorJson;
        JSONArray errorMessages;
        LeaveBalance balance;
        String status = "";
        String body = "";

        /**
         * Returns "success", "error" (server error object), "errorNoData" (empty response or no
         * cache) or "" when the JSON cannot be parsed.
         */
        protected String fetchLeaveData(String... p) {
            final File file = new File(LeaveBalanceActivity.this.getFilesDir(), "leave.ser");

            // Headers are passed as a flat list of name/value pairs.
            String[] headerNames = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            String url = p[0];
            body = FrontEngine.getInstance().getText(url, headerNames, LeaveBalanceActivity.this);

            // If connection error
            if(body.equals("errorConnection")){
                if(file.exists()){

                    // Read cached leave balance data
                    try {
                        Gson jp = new Gson();
                        String str = (String) ObjectFiles.readObjectFromFile(file);
                        balance = jp.fromJson(str, LeaveBalance.class);
                    } catch (NotSerializableException nse) { nse.printStackTrace();
                    } catch (ClassNotFoundException cnfe) { cnfe.printStackTrace();
                    } catch (IOException ioe) { ioe.printStackTrace();  }

                    // Success is reported only when the cached balance could be read.
                    status = balance != null ? "success" : "errorNoData";
                } else {
                    status = "errorNoData";
                }
            } else {
                // Parse JSON Data
                try {
                    responseJson = new JSONObject(body);

                    // There is error in response data
                    if(responseJson.has("error")){
                        errorJson = responseJson.getJSONObject("error");
                        errorMessages = errorJson.getJSONArray("messages");
                        status = "error";
                    } else {
                        // Parse Response

                        // If response contains some data
                        if(responseJson.length() > 0)
                        {
                            // Parse JSON Data
                            balance = new LeaveBalance(responseJson);

                            // If file already exist then delete
                            if(file.exists()) file.delete();

                            try {
                                // Save leave balance as JSON
                                Gson jp = new Gson();
                                ObjectFiles.writeStringToFile(jp.toJson(balance), file);
                            } catch (NotSerializableException nse) { nse.printStackTrace();
                            } catch (IOException ioe) { ioe.printStackTrace(); }

                            // The balance is replaced by the copy read back from the cache, the
                            // same form the offline path produces.
                            if(file.exists()){
                                // Read cached leave balance data
                                try {
                                    Gson jp = new Gson();
                                    String str = (String) ObjectFiles.readObjectFromFile(file);
                                    balance = jp.fromJson(str, LeaveBalance.class);
                                } catch (NotSerializableException nse) { nse.printStackTrace();
                                } catch (ClassNotFoundException cnfe) { cnfe.printStackTrace();
                                } catch (IOException ioe) { ioe.printStackTrace();  }
                            }

                            status = "success";
                        }
                        else
                        {
                            status = "errorNoData";
                        }
                    }

                } catch (final JSONException e) {
                    // On a parse failure, status keeps its earlier value, "" at first. applyResult
                    // then only hides the spinner.
                    e.printStackTrace();
                }
            }

            return status;
        }

        /**
         * Runs on the UI thread. Views are updated only for "success". Every other status just
         * hides the spinner.
         */
        protected void applyResult(String result) {
            super.onPostExecute(result);
            hideLoading();

            if(result.equals("success")) {
                LeaveBalanceActivity.this.showBalance(balance);

                String firstAvailed, firstAmount, secondAvailed, secondAmount;

                // Needs at least two summaries. An availed value of "0.00" is shown as "0", giving
                // "0/12", while "2.50" gives "2.50/12".
                firstAvailed = !(balance.getSummaries().get(0).getAvailed().equals("0.00")) ? balance.getSummaries().get(0).getAvailed() : "0";
                firstAmount = balance.getSummaries().get(0).getAmount();
                secondAvailed = !(balance.getSummaries().get(1).getAvailed().equals("0.00")) ? balance.getSummaries().get(1).getAvailed() : "0";
                secondAmount = balance.getSummaries().get(1).getAmount();

                rightValue1.setText(firstAvailed + "/" + firstAmount);
                rightValue2.setText(secondAvailed + "/" + secondAmount);
                // Unpaid leaves are shown as one value with no total.
                rightValue3.setText(balance.getUnpaidLeaves());
                rightValue4.setText(balance.getAvailed() + "/" + balance.getAmount());

                // With no details, the list keeps only its header, and the detail heading and its
                // bar are hidden.
                if (balance.getDetails().size() > 0) {

                    leaveBalanceAdapter = new LeaveBalanceAdapter(LeaveBalanceActivity.this, balance.getDetails());
                    leaveBalanceList.setAdapter(leaveBalanceAdapter);
                } else {
                    leaveBalanceList.setAdapter(null);
                    headerDetail.setVisibility(View.GONE);
                    detailFooterBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected String doInBackground(String... p) {
            return fetchLeaveData(p);
        }

        @Override
        protected void onPostExecute(String result) {
            applyResult(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The spinner is shown on the UI thread before the background fetch starts.
            showLoading();
        }
    }
}
