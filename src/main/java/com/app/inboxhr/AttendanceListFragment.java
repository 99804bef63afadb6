/*
 * Shows one employee's attendance summary for a month in a list whose header holds totals, a
 * circular late-days gauge and a Punch In / Punch Out toggle, with previous/next buttons that step
 * the month. onCreateView builds and themes every view from the session colors, wires the
 * listeners and starts an AttendanceLoadTask for the current month; each month step starts another
 * task on the serial executor. The task fetches the report URL in the background, caches the
 * summary as Gson JSON in a file and falls back to that file when the connection fails; then
 * showResult fills the header and builds an AttendanceListAdapter. The month and year fields,
 * attendanceData, adapter and punchType are shared by the click handlers, the task and the toggle
 * methods, and the toggle methods need onCreateView to have created the buttons and drawables
 * first. The ShareDialog is handed to the adapter, and its outcomes reach facebookCallback only
 * because onActivityResult forwards them to callbackManager.
 */
package com.app.inboxhr;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.AttendanceListAdapter;
import com.app.inboxhr.model.AttendanceSummary;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.widget.ShareDialog;
import com.google.gson.Gson;

import app.serial.ObjectFiles;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own AnimationListener for the loading spinner and as the list's OnScrollListener;
 * scroll events are relayed to the inherited scrollListener together with this page's position.
 */
public class AttendanceListFragment extends ScrollFragment implements AnimationListener, OnScrollListener {
    /**
     * Header rows pair a left label with a right value; the shown code sets text only on the
     * right-hand values and totalWorkingText2, all in showResult.
     */
    TextView totalWorkingText, totalWorkingText2, onTimeLeftValue,heading2Text;
    TextView onTimeRightValue, lateLeftValue, lateRightValue, leaveLeftValue;
    TextView leaveRightValue, punchInLeftValue, punchInRightValue,punchOutLeftValue,punchOutRightValue;
    /**
     * Background shapes for the two toggle buttons. They are created in onCreateView after the
     * buttons are found and are restyled on every toggle, so showPunchIn and showPunchOut need
     * onCreateView to have run.
     */
    GradientDrawable punchInDrawable, punchOutDrawable;
    CircularProgressBar circularProgressBar;
    View headingBar, totalWorkingLeftBar, totalWorkingRightBar, totalWorkingFooter, footerBar;
    View onTimeLeftBar, onTimeRightBar, onTimeFooter, lateLeftBar, lateRightBar;
    View lateFooter, leaveLeftBar, leaveRightBar, leaveFooter, punchInLeftBar;
    /**
     * headerView is the inflated summary header, added to the list as its second header, after
     * headerPlaceholder.
     */
    View punchInRightBar, punchInFooter, punchOutLeftBar, punchOutRightBar, punchOutFooter,  headerView;
    RelativeLayout mainBg;
    Button punchInButton, punchOutButton;
    RelativeLayout buttonsLayout;
    ImageView spinner;
    Animation spinnerAnimation;
    TextView noRecordsText,headingText,monthText;
    Typeface lightTypeface,boldTypeface,mediumTypeface;
    /**
     * position comes from the fragment arguments and is passed along with each relayed scroll
     * event.
     */
    private int headerHeight,position;
    /**
     * Set on the background thread by AttendanceLoadTask and read on the UI thread in showResult
     * and the toggle methods; it keeps its previous value when a load fails.
     */
    AttendanceSummary attendanceData;
    AttendanceListAdapter adapter;
    ListView listView;
    ImageView previousButton,nextButton;
    /**
     * These hold the 1-based month and the year of the period shown. They are set from today's
     * date in onCreateView and shifted by one month per button tap. The handlers do not wrap month
     * into 1..12, so stepping back from 1 stores 0 with the same year, and their Calendar
     * arithmetic turns that into December of the previous year.
     */
    int month=1,year=1;

    /**
     * Inflated as the first list header (index 0), ahead of headerView at index 1;
     * onScrollStateChanged2 relies on that order.
     */
    View headerPlaceholder = null;
    View footerView=null;
    AppUtils dateFormatter;
    CallbackManager callbackManager;
    ShareDialog shareDialog;
    /**
     * Selects which punch list the adapter shows: "punchin" or "punchout". It is passed to each
     * new AttendanceListAdapter and reset to "punchin" by showPunchIn.
     */
    String punchType="punchin";

    /**
     * Stores the page index under "position" in the arguments that onCreate reads. A fragment
     * created any other way has no arguments, and getArguments() returns null there.
     */
    public static Fragment newInstance(int position) {
        AttendanceListFragment f = new AttendanceListFragment();
        Bundle b = new Bundle();
        b.putInt("position", position);
        f.setArguments(b);
        return f;
    }
    /**
     * Styles the toggle with Punch In active. Punch In gets the primary fill with a 1px stroke;
     * Punch Out gets the background fill, a 2px primary stroke and primary text. The corner arrays
     * give x/y radii for top-left, top-right, bottom-right and bottom-left, so Punch In rounds its
     * left corners and Punch Out its right ones, and the pair reads as one pill. It also resets
     * punchType and, once an adapter exists, switches it to the in-punch list.
     */
    private void showPunchIn() {
        punchType="punchin";
        punchInDrawable.setColor(FrontEngine.getInstance().getSession().getPrimaryColor());
        punchInDrawable.setCornerRadii(new float[]{10, 10, 0, 0, 0, 0, 10, 10});
        punchInDrawable.setStroke(1, FrontEngine.getInstance().getSession().getPrimaryColor());
        punchInButton.setText("Punch In");
        punchInButton.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        punchOutDrawable.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        punchOutDrawable.setCornerRadii(new float[]{0, 0, 10, 10, 10, 10, 0, 0});
        punchOutDrawable.setStroke(2, FrontEngine.getInstance().getSession().getPrimaryColor());
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            punchOutButton.setBackgroundDrawable(punchOutDrawable);
            punchInButton.setBackgroundDrawable(punchInDrawable);
        } else {
            punchOutButton.setBackground(punchOutDrawable);
            punchInButton.setBackground(punchInDrawable);
        }
        punchOutButton.setText("Punch Out");
        punchOutButton.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
        // adapter is still null during the first showResult, which builds the adapter right after
        // this call; attendanceData must already be loaded whenever the adapter exists.
        if(adapter!=null)
            adapter.updateData("punchin",attendanceData.getPunches());
    }

    /**
     * Mirror of showPunchIn with Punch Out active, except that it neither sets punchType nor
     * changes the button labels; the click listener sets punchType before calling it. The lint
     * suppression covers setBackground, which the SDK check already guards.
     */
    @SuppressLint("NewApi")
    private void showPunchOut() {
        punchInDrawable.setColor( FrontEngine.getInstance().getSession().getMainBackgroundColor());
        punchInDrawable.setCornerRadii(new float[]{10, 10, 0, 0, 0, 0, 10, 10});
        punchInDrawable.setStroke(2,
                FrontEngine.getInstance().getSession().getPrimaryColor());
        punchInButton.setTextColor( FrontEngine.getInstance().getSession().getMainTextColor());
        punchOutDrawable.setColor( FrontEngine.getInstance().getSession().getPrimaryColor());
        punchOutDrawable.setCornerRadii(new float[]{0, 0, 10, 10, 10, 10, 0, 0});
        punchOutDrawable.setStroke(1, FrontEngine.getInstance().getSession().getPrimaryColor());
        punchOutButton.setTextColor( FrontEngine.getInstance().getSession().getMainTextColor());
        if (Build.VERSION.SDK_INT < 16) {
            punchOutButton.setBackgroundDrawable(punchOutDrawable);
            punchInButton.setBackgroundDrawable(punchInDrawable);
        } else {
            punchOutButton.setBackground(punchOutDrawable);
            punchInButton.setBackground(punchInDrawable);
        }
        // Switches the existing adapter to the out-punch list; nothing happens before the first
        // successful load has created one.
        if(adapter!=null)
            adapter.updateData("punchout",attendanceData.getPunchesOut());
    }

    /**
     * Reuses the no-records label as the loading text and starts the rotate animation; hideLoading
     * undoes both.
     */
    public void showLoading() {
        noRecordsText.setText("Loading..");
        noRecordsText.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        spinner.startAnimation(spinnerAnimation);
    }

    /**
     * Override from ScrollFragment that takes a header offset. Item 1 is headerView because
     * headerPlaceholder was added first at index 0. With offset 0 and the list already scrolled
     * past the placeholder, nothing moves; otherwise headerView is placed topPosition pixels from
     * the top. For example, offset 0 with the first visible item at 0 puts the header at the top
     * edge.
     */
    @Override
    public void onScrollStateChanged2(int topPosition) {
        if (topPosition == 0 && listView.getFirstVisiblePosition() >= 1) {

        } else {
            listView.setSelectionFromTop(1, topPosition);

        }
    }

    /**
     * The label is set to GONE so it gives up its layout space, while INVISIBLE keeps the
     * spinner's space reserved.
     */
    public void hideLoading() {
        noRecordsText.setVisibility(View.GONE);
        spinner.clearAnimation();
        spinner.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Forwards results so the ShareDialog registered in onCreateView can report to
     * facebookCallback; callbackManager exists once the view has been created.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationStart(Animation arg0) {
    }

    /**
     * Reads the page index from the arguments set by newInstance and creates the date helper that
     * every month computation uses.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("", "testing onCreate");
        super.onCreate(savedInstanceState);
        position = getArguments().getInt("position");
        dateFormatter = new AppUtils();
    }

    /**
     * Builds the screen in a fixed order: Facebook SDK and share dialog, fonts, spinner, list
     * headers, theme colors, toggle drawables, listeners, and finally the first load for the
     * current month. The drawables, buttons and listView must exist before any listener or task
     * touches them, which is why the task is started last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_attendace_list, container, false);
        // The SDK is initialized before the ShareDialog is created. The dialog is registered with
        // callbackManager so onActivityResult can route share outcomes to facebookCallback.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(callbackManager, facebookCallback);
        boldTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "Univers-Bold.otf");
        lightTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "Univers-Light.otf");
        mediumTypeface = Typeface.createFromAsset(getActivity().getAssets(),
                "Whitney-Medium.otf");

        headerHeight = getActivity().getResources().getDimensionPixelSize(
                R.dimen.header_height);
        // The rotate animation drives the loading spinner; this fragment is its listener, and
        // those callbacks are empty.
        spinnerAnimation = AnimationUtils.loadAnimation(getActivity(),
                R.anim.rotate);
        spinnerAnimation.setAnimationListener(this);
        spinner = (ImageView) rootView.findViewById(R.id.spinner);
        noRecordsText = (TextView) rootView
                .findViewById(R.id.no_more_records);
        noRecordsText.setTypeface(lightTypeface);
        noRecordsText
                .setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

        spinner.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(),
                Mode.SRC_ATOP);

        headerPlaceholder = inflater.inflate(
                R.layout.prayer_detail_header_placeholder,
                (ViewGroup) listView, false);
        footerView = inflater.inflate(
                R.layout.attendance_footer,
                (ViewGroup) listView, false);
        listView = (ListView) rootView
                .findViewById(R.id.attendance_list_listview);
        mainBg = (RelativeLayout) rootView.findViewById(R.id.main_bg);
        // Added before headerView so it sits at index 0 and headerView at index 1, the index
        // onScrollStateChanged2 scrolls to.
        listView.addHeaderView(headerPlaceholder);
        listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        headerView = getActivity().getLayoutInflater().inflate(R.layout.attendance_list_header, null);
        // The gauge lives inside headerView, so it scrolls with the list header.
        circularProgressBar = (CircularProgressBar) headerView.findViewById(R.id.circularprogressbar2);
        circularProgressBar.setTitleColor(FrontEngine.getInstance().getSession().getPrimaryColor());
        circularProgressBar.setSubTitleColor(FrontEngine.getInstance().getSession().getMainTextColor());
        // Fixed colors for the gauge's two arcs, independent of the session theme.
        circularProgressBar.setFrontColor(Color.parseColor("#D60035"));
        circularProgressBar.setBackColor(Color.parseColor("#6DC067"));
        if (FrontEngine.sortOrder > 1280) {
            circularProgressBar.setTitleSize(160);
            circularProgressBar.setSubTitleSize(75);
        } else {
            circularProgressBar.setTitleSize(120);
            circularProgressBar.setSubTitleSize(55);

        }

        // The month label and the previous/next buttons are looked up in rootView, not in the
        // scrolling header.
        monthText = (TextView) rootView.findViewById(R.id.attendance_month);
        previousButton = (ImageView) rootView.findViewById(R.id.attendance_footer_previous);
        nextButton = (ImageView) rootView.findViewById(R.id.attendance_footer_next);
        footerBar = rootView.findViewById(R.id.attendance_footer_bar1);
        headingText = (TextView) headerView.findViewById(R.id.attendance_list_header_heading_text);
        heading2Text = (TextView) headerView.findViewById(R.id.attendance_list_header_heading_2_text);
        totalWorkingText = (TextView) headerView.findViewById(R.id.attendance_list_header_total_working_text);
        totalWorkingText2 = (TextView) headerView.findViewById(R.id.attendance_list_header_total_working_text_2);
        onTimeLeftValue = (TextView) headerView.findViewById(R.id.attendance_list_header_on_time_left_value);
        onTimeRightValue = (TextView) headerView.findViewById(R.id.attendance_list_header_on_time_right_value);
        lateLeftValue = (TextView) headerView.findViewById(R.id.attendance_list_header_late_left_value);
        lateRightValue = (TextView) headerView.findViewById(R.id.attendance_list_header_late_right_value);
        leaveLeftValue = (TextView) headerView.findViewById(R.id.attendance_list_header_leave_left_value);
        leaveRightValue = (TextView) headerView.findViewById(R.id.attendance_list_header_leave_right_value);
        punchInLeftValue = (TextView) headerView.findViewById(R.id.attendance_list_header_punch_in_left_value);
        punchInRightValue = (TextView) headerView.findViewById(R.id.attendance_list_header_punch_in_right_value);
        punchOutLeftValue = (TextView) headerView.findViewById(R.id.attendance_list_header_punch_out_left_value);
        punchOutRightValue = (TextView) headerView.findViewById(R.id.attendance_list_header_punch_out_right_value);
        punchInButton = (Button) headerView.findViewById(R.id.punchin);
        punchOutButton = (Button) headerView.findViewById(R.id.punchout);
        buttonsLayout = (RelativeLayout) headerView.findViewById(R.id.attendance_list_header_button);
        headingBar = headerView.findViewById(R.id.attendance_list_header_heading_bar);
        totalWorkingLeftBar = headerView.findViewById(R.id.attendance_list_header_total_working_side_left_bar);
        totalWorkingRightBar = headerView.findViewById(R.id.attendance_list_header_total_working_side_right_bar);
        totalWorkingFooter = headerView.findViewById(R.id.attendance_list_header_total_working_footer);
        onTimeLeftBar = headerView.findViewById(R.id.attendance_list_header_on_time_left_bar);
        onTimeRightBar = headerView.findViewById(R.id.attendance_list_header_on_time_right_bar);
        onTimeFooter = headerView.findViewById(R.id.attendance_list_header_on_time_footer);
        lateLeftBar = headerView.findViewById(R.id.attendance_list_header_late_left_bar);
        lateRightBar = headerView.findViewById(R.id.attendance_list_header_late_right_bar);
        lateFooter = headerView.findViewById(R.id.attendance_list_header_late_footer);
        leaveLeftBar = headerView.findViewById(R.id.attendance_list_header_leave_left_bar);
        leaveRightBar = headerView.findViewById(R.id.attendance_list_header_leave_right_bar);

        leaveFooter = headerView.findViewById(R.id.attendance_list_header_leave_footer);
        punchInLeftBar = headerView.findViewById(R.id.attendance_list_header_punch_in_left_bar);
        punchInRightBar = headerView.findViewById(R.id.attendance_list_header_punch_in_right_bar);
        punchInFooter = headerView.findViewById(R.id.attendance_list_header_punch_in_footer);
        punchOutLeftBar = headerView.findViewById(R.id.attendance_list_header_punch_out_left_bar);
        punchOutRightBar = headerView.findViewById(R.id.attendance_list_header_punch_out_right_bar);
        punchOutFooter = headerView.findViewById(R.id.attendance_list_header_punch_out_footer);

        // Every header label and both toggle buttons use the light face; only the month title uses
        // bold.
        headingText.setTypeface(lightTypeface);
        heading2Text.setTypeface(lightTypeface);
        totalWorkingText.setTypeface(lightTypeface);
        totalWorkingText2.setTypeface(lightTypeface);
        onTimeLeftValue.setTypeface(lightTypeface);
        onTimeRightValue.setTypeface(lightTypeface);
        lateLeftValue.setTypeface(lightTypeface);
        lateRightValue.setTypeface(lightTypeface);
        leaveLeftValue.setTypeface(lightTypeface);
        leaveRightValue.setTypeface(lightTypeface);
        punchInRightValue.setTypeface(lightTypeface);
        punchInLeftValue.setTypeface(lightTypeface);
        punchOutRightValue.setTypeface(lightTypeface);
        punchOutLeftValue.setTypeface(lightTypeface);
        punchInButton.setTypeface(lightTypeface);
        punchOutButton.setTypeface(lightTypeface);
        monthText.setTypeface(boldTypeface);
        previousButton.setColorFilter(FrontEngine.getInstance().getSession().getMainBackgroundColor(), Mode.SRC_ATOP);
        nextButton.setColorFilter(FrontEngine.getInstance().getSession().getMainBackgroundColor(), Mode.SRC_ATOP);
        previousButton.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        nextButton.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        monthText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());


        // Left labels take the main text color and right values the secondary color, and every
        // separator bar takes the separator color, so the header follows the session theme.
        headingText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
        heading2Text.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
        totalWorkingText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        totalWorkingText2.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        onTimeLeftValue.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        onTimeRightValue.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        lateLeftValue.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        lateRightValue.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        leaveLeftValue.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        leaveRightValue.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        punchInRightValue.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        punchInLeftValue.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        punchOutRightValue.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        punchOutLeftValue.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        footerBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        headingBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        totalWorkingLeftBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        totalWorkingRightBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        totalWorkingFooter.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        onTimeLeftBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        onTimeRightBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        onTimeFooter.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        lateLeftBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        lateRightBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        lateFooter.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        leaveLeftBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        leaveRightBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        leaveFooter.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        punchInLeftBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        punchInRightBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        punchInFooter.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        punchOutLeftBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        punchOutRightBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        punchOutFooter.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        rootView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

        // Created before the listeners and the first load, because showResult calls showPunchIn,
        // which restyles these drawables.
        punchInDrawable = new GradientDrawable();
        punchOutDrawable = new GradientDrawable();

        // Each toggle handler sets punchType, then restyles both buttons and swaps the adapter's
        // list.
        punchInButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                punchType="punchin";
                showPunchIn();
            }
        });
        punchOutButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                punchType="punchout";
                showPunchOut();
            }
        });

        // Steps back one month. Calendar is lenient by default, so MONTH may fall below 0. With
        // month 1, iSelectedMonth is 0 and Calendar.MONTH is set to -1, which resolves to December
        // of year - 1. iYear and iMonth read back the normalized values, which feed the dates, the
        // label and the URL.
        previousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                int iSelectedMonth = (month - 1);
                int iSelectedYear = year;

                // start from the first day so a shorter month does not roll over
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.YEAR, iSelectedYear);
                calendar.set(Calendar.MONTH,
                        iSelectedMonth - 1);
                // getActualMaximum gives the length of the chosen month, so sToDate is its last
                // day, e.g. 28 or 29 for February depending on the year.
                int iDaysInMonth = calendar
                        .getActualMaximum(Calendar.DAY_OF_MONTH);
                int iYear = calendar.get(Calendar.YEAR);
                int iMonth = calendar.get(Calendar.MONTH) + 1;

                // Month and day are concatenated without padding, e.g. month 3 gives "-3-", before
                // reformatDate is applied with identical input and output patterns.
                String sFromDate = iYear + "-" + iMonth + "-" + "01";
                String sToDate = iYear + "-" + iMonth + "-" + iDaysInMonth;
                sFromDate = dateFormatter.reformatDate(sFromDate, "yyyy-MM-dd",
                        "yyyy-MM-dd");
                sToDate = dateFormatter.reformatDate(sToDate, "yyyy-MM-dd",
                        "yyyy-MM-dd");
                // The raw, unwrapped values are stored, so month can leave 1..12 while year stays
                // put; the next tap builds on them, and Calendar still normalizes the result.
                month = iSelectedMonth;
                year = iSelectedYear;
                monthText.setText(dateFormatter.reformatDate(sFromDate, "yyyy-MM-dd",
                    "MMM yyyy"));
                // Uses period=custom with explicit from/to dates spanning the whole month, unlike
                // the first load, which uses period=this_month and ends at today.
                String url = FrontEngine.apiBaseUrl + "report/employee/summary?employee_id="
                + FrontEngine.getInstance().getProfile().getEmployeeId() + "&period=custom&from="
        + sFromDate + "&to="+ sToDate;
                AttendanceLoadTask loadTask = new AttendanceLoadTask();
                // Each tap starts its own task on the serial executor, so tasks run in tap order.
                // The last tap decides what is shown.
                loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{url});
            }
        });

        // Steps forward one month the same way. Month 12 becomes 13, and Calendar.MONTH 12
        // resolves to January of year + 1.
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                int iSelectedMonth = (month + 1);
                int iSelectedYear = year;

                // start from the first day so a shorter month does not roll over
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.YEAR, iSelectedYear);
                calendar.set(Calendar.MONTH,
                        iSelectedMonth - 1);
                int iDaysInMonth = calendar
                        .getActualMaximum(Calendar.DAY_OF_MONTH);
                int iYear = calendar.get(Calendar.YEAR);
                int iMonth = calendar.get(Calendar.MONTH) + 1;

                String sFromDate = iYear + "-" + iMonth + "-" + "01";
                String sToDate = iYear + "-" + iMonth + "-" + iDaysInMonth;
                sFromDate = dateFormatter.reformatDate(sFromDate, "yyyy-MM-dd",
                        "yyyy-MM-dd");
                sToDate = dateFormatter.reformatDate(sToDate, "yyyy-MM-dd",
                        "yyyy-MM-dd");
                month = iSelectedMonth;
                year = iSelectedYear;
                monthText.setText(dateFormatter.reformatDate(sFromDate, "yyyy-MM-dd",
                        "MMM yyyy"));
                String url = FrontEngine.apiBaseUrl + "report/employee/summary?employee_id="
                        + FrontEngine.getInstance().getProfile().getEmployeeId() + "&period=custom&from="
                        + sFromDate + "&to="+ sToDate;
                AttendanceLoadTask loadTask = new AttendanceLoadTask();
                loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{url});
            }
        });


        // Added before any adapter is set in showResult; on older platform versions, ListView
        // accepts header views only before setAdapter.
        listView.addHeaderView(headerView);

        listView.setOnScrollListener(this);

        // The first load covers the first day of the current month through today, not the whole
        // month. It also records month and year so the buttons step from here.
        Calendar calendar = Calendar.getInstance();
        int iSelectedMonth = calendar.get(Calendar.MONTH)+1;
        int iSelectedYear = calendar.get(Calendar.YEAR);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String sFromDate = iSelectedYear + "-" + iSelectedMonth + "-"
                + "01";
        String sToDate = iSelectedYear + "-" + iSelectedMonth + "-"
                + (day);

        month = iSelectedMonth;
        year = iSelectedYear;
        sFromDate = dateFormatter.reformatDate(sFromDate, "yyyy-MM-dd",
                "yyyy-MM-dd");
        sToDate = dateFormatter.reformatDate(sToDate, "yyyy-MM-dd",
                "yyyy-MM-dd");
        monthText.setText(dateFormatter.reformatDate(sFromDate, "yyyy-MM-dd",
                "MMM yyyy"));
        String url = FrontEngine.apiBaseUrl + "report/employee/summary?employee_id="
                + FrontEngine.getInstance().getProfile().getEmployeeId() + "&period=this_month&from="
                + sFromDate + "&to="+ sToDate;
        AttendanceLoadTask loadTask = new AttendanceLoadTask();
        // Started last so that every view and drawable used by showResult already exists.
        loadTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[]{url});
        return rootView;
    }


    /**
     * Relays each scroll to the listener inherited from ScrollFragment, tagged with this page's
     * position; nothing is sent until that listener is set.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

        if (scrollListener != null) {
            scrollListener
                    .onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount, position);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    /**
     * Receives the outcome of shares made through shareDialog, via the forwarding in
     * onActivityResult.
     */
    private FacebookCallback<Sharer.Result> facebookCallback = new FacebookCallback<Sharer.Result>() {

        @Override
        public void onCancel() {
            Log.d("HelloFacebook", "Canceled");
        }

        // Logs the error and shows the SDK's error message in an alert.
        @Override
        public void onError(FacebookException error) {
            Log.d("HelloFacebook", String.format("Error: %s", error.toString()));

            String title = "Error";
            String alertMessage = error.getMessage();
            showDialog(title, alertMessage);
        }

        // Only a result that carries a post id gets the success alert; a share that returns no id
        // is only logged.
        @Override
        public void onSuccess(Sharer.Result result) {
            Log.d("HelloFacebook", "Success!");
            if (result.getPostId() != null) {

                String id = result.getPostId();

                String title = "Success";
                String alertMessage = "Successfully shared.";

                showDialog(title, alertMessage);
            }
        }


        // Alert with a single OK button that has no click action, built on the fragment's current
        // activity.
        private void showDialog(String title, String alertMessage) {
            new AlertDialog.Builder(getActivity()).setTitle(title)
                    .setMessage(alertMessage).setPositiveButton("OK", null)
                    .show();
        }
    };

    /**
     * Raw AsyncTask: doInBackground receives the varargs as Object[] and casts them to String[],
     * so callers must pass a String[] holding the URL. The String status it returns flows through
     * onPostExecute into showResult. An AsyncTask instance runs only once, so these fields start
     * fresh for each load.
     */
    private class AttendanceLoadTask extends AsyncTask {
        JSONObject responseJson;
        String status = "";
        String response = "";
        JSONArray errorMessages;
        JSONObject errorJson;
        /**
         * Captured in onPreExecute on the UI thread, then used from the background thread for the
         * files directory and the request.
         */
        FragmentActivity activity;

        /**
         * Runs on the background thread and returns "success", "error" or "errorNoData", or ""
         * when the response is not valid JSON. Any summary it loads goes into the fragment's
         * attendanceData, not into a task field.
         */
        protected String loadAttendance(String... params) {
            // A single cache file serves all months; each successful load overwrites it, so the
            // offline fallback shows whichever month loaded last.
            File file = new File(activity.getFilesDir(), "attendance.ser");

            // Header names and values alternate: the JSON content type, then the authorization
            // value from FrontEngine.
            String[] headerStrings = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};

            // The code treats the exact response string "errorConnection" as a failed connection;
            // any other string is parsed as JSON.
            response = FrontEngine.getInstance().getText(params[0], headerStrings, activity);

            // When the connection fails, the status is "success" whenever the cache file exists
            // and can be read. If reading it throws, attendanceData keeps its previous value.
            if (response.equals("errorConnection")) {
                // offline: fall back to the cached summary
                if (file.exists()) {
                    Object cachedObject = null;
                    // Stays errorNoData unless the cached JSON parses to a non-null summary.
                    status = "errorNoData";
                    try {
                        cachedObject = ObjectFiles.readObjectFromFile(file);
                    // The online branch stores a Gson JSON string in this file, so the object read
                    // back is cast to String before parsing.
                    String jsonAsString = (String) cachedObject;
                        attendanceData = new Gson().fromJson( jsonAsString, AttendanceSummary.class);
                        if (attendanceData != null)
                            status = "success";
                    } catch (NotSerializableException e) {
                        e.printStackTrace();
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    status = "errorNoData";
                }
            } else {
                try {
                    // Invalid JSON throws into the catch below and leaves status as "", which
                    // showResult handles like any other non-success status.
                    responseJson = new JSONObject(response);

                    // A response with an "error" key goes to the else branch; an empty object
                    // counts as no data.
                    if (!responseJson.has("error")) {
                        if (responseJson.length() > 0) {
                            attendanceData = new AttendanceSummary(responseJson);
                            if (file.exists()) {
                                file.delete();
                            }

                            String serializedObject = null;
                            try {
                                serializedObject = new Gson().toJson( attendanceData);
                            ObjectFiles.writeStringToFile(serializedObject, file);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // Reads the file straight back and replaces attendanceData with the
                            // Gson-parsed copy, so the online path shows the same round-tripped
                            // object the offline path would. If the read fails, the summary built
                            // from the JSON response is kept.
                            if (file.exists()) {
                                Object cachedObjectAgain = null;
                                try {
                                    cachedObjectAgain = ObjectFiles.readObjectFromFile(file);

                                    String jsonAsString = (String) cachedObjectAgain;
                                    attendanceData = new Gson().fromJson( jsonAsString, AttendanceSummary.class);
                                } catch (NotSerializableException e) {
                                    e.printStackTrace();
                                } catch (ClassNotFoundException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // fetch pictures that are not stored locally yet
                            for(AttendanceSummary.PunchRecord record:attendanceData.getPunches()){
                                // Leave records carry a request image, absent records have nothing
                                // to fetch, and every other record may have an in and an out
                                // picture. Each image is downloaded only when
                                // FrontEngine.mediaDirectory has no file named after the URL's
                                // last path segment; for example, a URL ending "/img/a.jpg" is
                                // looked up as "a.jpg".
                                if(record.isLeave()){
                                    if(!record.getRequestImage().equals(""))
                                    {
                                        String[] videoUrl = record.getRequestImage().split("/");
                                        File fileToDownload = new File(FrontEngine.mediaDirectory, videoUrl[videoUrl.length-1].toString());
                                        if(!fileToDownload.exists()){
                                            // downloadFile is called on this background thread,
                                            // once per missing file, before status becomes
                                            // success.
                                            FrontEngine.getInstance().downloadFile(record.getRequestImage());
                                        }
                                    }
                                }
                                else if(record.isAbsent()){

                                }
                                else {
                                    if (!record.getInPicture().equals("")) {
                                        String[] videoUrl = record.getInPicture().split("/");
                                        File fileToDownload = new File(FrontEngine.mediaDirectory, videoUrl[videoUrl.length - 1].toString());
                                        if (!fileToDownload.exists()) {
                                            FrontEngine.getInstance().downloadFile(record.getInPicture());
                                        }
                                    }
                                    // The out picture may be null, so it is null-checked as well
                                    // as compared with "".
                                    if (record.getOutPicture() != null && !record.getOutPicture().equals("")) {
                                        String[] videoUrl = record.getOutPicture().split("/");
                                        File fileToDownload = new File(FrontEngine.mediaDirectory, videoUrl[videoUrl.length - 1].toString());
                                        if (!fileToDownload.exists()) {
                                            FrontEngine.getInstance().downloadFile(record.getOutPicture());
                                        }
                                    }
                                }
                            }
                            status = "success";
                        } else {
                            status = "errorNoData";
                        }
                    } else {
                        // The messages array is kept in errorMessages, but showResult does nothing
                        // for status "error" beyond hiding the loading views.
                        errorJson = responseJson.getJSONObject("error");
                        errorMessages = errorJson.getJSONArray("messages");
                        status = "error";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }


            return status;
        }

        /**
         * Runs on the UI thread via onPostExecute. Every status hides the loading views, but only
         * "success" makes the list visible again, so any failure leaves the list hidden as
         * onPreExecute left it.
         */
        protected void showResult(String status) {
            hideLoading();
            super.onPostExecute(status);
            if (status.equals("success")) {
                listView.setVisibility(View.VISIBLE);
                totalWorkingText2.setText(""+attendanceData.getTotalDays());
                onTimeRightValue.setText(""+attendanceData.getOnTime());
                lateRightValue.setText(""+attendanceData.getLate());
                // Absences and leaves are summed into a double, whose string form would read "0.0"
                // for zero, so zero is rewritten as "0".
                double absent = attendanceData.getTotalAbsent()+attendanceData.getTotalLeaves();
                leaveRightValue.setText(""+absent);
                if(absent==0)
                    leaveRightValue.setText("0");
                // An empty average time is shown as "-".
                punchInRightValue.setText(""+(attendanceData.getAverageIn().equals("")?"-":attendanceData.getAverageIn()));
                punchOutRightValue.setText(""+(attendanceData.getAverageOut().equals("")?"-":attendanceData.getAverageOut()));
                // The gauge value is the late share in percent; for example, 3 late days out of 12
                // gives 300 / 12 = 25.
                int progress = Math.round(attendanceData.getLate()*100/attendanceData.getTotalDays());
                // The gauge animates from 0 to that percent. Title and subtitle are set only when
                // the animation ends, with "Day" for exactly one late day and "Days" otherwise.
                circularProgressBar.animateProgressTo(0, progress, new CircularProgressBar.ProgressAnimationListener() {
                    @Override
                    public void onAnimationStart2() {

                    }

                    @Override
                    public void onAnimationEnd2() {
                        circularProgressBar.setTitle(""+attendanceData.getLate());
                        if(attendanceData.getLate()==1)
                            circularProgressBar.setSubTitle("Day late out of "+attendanceData.getTotalDays());
                        else
                            circularProgressBar.setSubTitle("Days late out of "+attendanceData.getTotalDays());
                        Log.d("", "testing ");
                    }

                    @Override
                    public void onProgressChanged(int progress) {

                    }
                });
                // With punches, the toggle is shown and reset to Punch In, then a fresh adapter is
                // built in punch-in mode; with none, the adapter is cleared and the toggle hidden.
                // On a reload, showPunchIn first updates the previous adapter, which is then
                // replaced.
                if(attendanceData.getPunches().size()>0) {
                    heading2Text.setVisibility(View.VISIBLE);
                    buttonsLayout.setVisibility(View.VISIBLE);
                    showPunchIn();
                    adapter = new AttendanceListAdapter(getActivity(), attendanceData.getPunches(), getFragmentManager(), punchType,shareDialog);
                    listView.setAdapter(adapter);
                }
                else{
                    listView.setAdapter(null);
                    heading2Text.setVisibility(View.GONE);
                    buttonsLayout.setVisibility(View.GONE);
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadAttendance((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            activity = getActivity();
            listView.setVisibility(View.GONE);
            showLoading();
        }
    }
}
