/*
 * Shows the signed-in employee's leave balance for the current month in a scrolling list with a
 * swipeable stats header. onCreateView styles four fixed summary rows with session colors, adds a
 * placeholder header and a pager header to the list, builds the report URL and starts
 * LeaveBalanceTask. The task fetches the report, or reads the leave.ser cache when the fetch
 * reports a connection error. On success it fills the pager, the four rows and the detail list.
 * Scroll events are forwarded to scrollListener with this fragment's page position.
 */
package com.app.inboxhr;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.LeaveBalanceAdapter;
import com.app.inboxhr.adapter.LeaveStatsPagerAdapter;
import com.app.inboxhr.model.LeaveBalance;
import com.google.gson.Gson;
import app.serial.ObjectFiles;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaveBalanceFragment extends ScrollFragment implements ViewPager.OnPageChangeListener, 
Animation.AnimationListener, AbsListView.OnScrollListener {

	ImageView spinner;
	TextView noRecordsText;
	Animation spinAnimation;

	LeaveStatsPagerAdapter pagerAdapter;
	/**
	 * Page index read from the arguments in onCreate and passed along with every forwarded scroll
	 * event.
	 */
	private int position;
	private int headerHeight;
	/**
	 * This is the only shown place that sets the position argument, which onCreate reads
	 * unconditionally, so instances must come from here.
	 */
	public static Fragment newInstance(int position) {
		LeaveBalanceFragment f = new LeaveBalanceFragment();
		Bundle b = new Bundle();
		b.putInt("position", position);
		f.setArguments(b);

		return f;
	}

	View headerView;
	TextView detailText;
	TextView headingText;
	View headingFooterBar;
	Typeface boldTypeface;
	Typeface lightTypeface;
	ViewPager balancePager;
	View detailFooterBar;
	RelativeLayout mainLayout;
	LeaveBalanceAdapter leaveAdapter;
	ListView listView;

	CirclePageIndicator pageIndicator;

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View rootView = inflater.inflate(
				R.layout.leave_balance_activity, container, false);

		boldTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"Univers-Bold.otf");
		lightTypeface = Typeface.createFromAsset(getActivity().getAssets(),
				"Univers-Light.otf");
		
		Resources resources = getActivity().getResources();

		headerHeight = resources.getDimensionPixelSize(R.dimen.header_height);

		spinAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);
		spinAnimation.setAnimationListener(this);

		spinner = (ImageView) rootView.findViewById(R.id.spinner);
		// Density is truncated to an int, so on a 1.5 density screen scale is 1 and the spinner is
		// 20 by 20 px with a 300 px top margin; on a 3.0 screen it is 60 px with a 900 px margin.
		final int scale = (int) getResources().getDisplayMetrics().density;

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(20 * scale, 
				20 * scale);

		layoutParams.setMargins(0, 300 * scale, 0, 0);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		spinner.setLayoutParams(layoutParams);

		noRecordsText = (TextView) rootView.findViewById(R.id.no_more_records);
		noRecordsText.setTypeface(lightTypeface);

		noRecordsText.setTextColor(FrontEngine.getInstance().getSession()
				.getMainTextColor());
		spinner.setColorFilter(FrontEngine.getInstance().getSession().getMainTextColor(),
				PorterDuff.Mode.SRC_ATOP);


		// Added as the first list header, so the pager header below becomes list position 1, the
		// position onScrollStateChanged2 scrolls to.
		View headerPlaceholder = inflater.inflate(R.layout.prayer_detail_header_placeholder,
				listView, false);

		this.listView = (ListView) rootView.findViewById(R.id.leave_balance_listview);
		this.mainLayout = (RelativeLayout) rootView.findViewById(R.id.main_bg);
		this.listView.addHeaderView(headerPlaceholder);
		listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);

		headerView = getActivity().getLayoutInflater().inflate(R.layout.leaves_header, null);
		balancePager = (ViewPager)headerView.findViewById(R.id.leaves_viewpager);
		pageIndicator = (CirclePageIndicator)headerView.findViewById(R.id.tour_indicator);
		// The indicator, not the pager, gets this fragment as its page listener; showBalance binds
		// the indicator to the pager later.
		pageIndicator.setFillColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		pageIndicator.setOnPageChangeListener(this);

		this.listView.addHeaderView(headerView);

		headingText = (TextView)headerView.findViewById(R.id.leave_balance_header_heading);
		headingFooterBar = headerView.findViewById(R.id.leave_balance_header_footer_bar);
		detailText = (TextView)headerView.findViewById(R.id.leave_balance_header_detail);
		detailFooterBar = headerView.findViewById(R.id.leave_balance_header_detail_footer_bar);

		headingText.setTypeface(lightTypeface);
		detailText.setTypeface(lightTypeface);

		headingText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
		detailText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

		headingFooterBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		detailFooterBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

		// These four rows live in rootView rather than in the list header.
		// LeaveBalanceTask.onPostExecute fills rows 1 and 2 from the first two summaries, row 3
		// from unpaid leaves and row 4 from the overall totals.
		leftValue1 = (TextView)rootView.findViewById(R.id.leave_balance_child_left_value);
		rightValue1 = (TextView)rootView.findViewById(R.id.leave_balance_child_right_value);
		sidebarLeft1 = rootView.findViewById(R.id.leave_balance_child_sidebar_left);
		sidebarRight1 = rootView.findViewById(R.id.leave_balance_child_sidebar_right);
		footer1 = rootView.findViewById(R.id.leave_balance_child_footer);

		leftValue2 = (TextView)rootView.findViewById(R.id.leave_balance_child_left_value2);
		rightValue2 = (TextView)rootView.findViewById(R.id.leave_balance_child_right_value2);
		sidebarLeft2 = rootView.findViewById(R.id.leave_balance_child_sidebar_left2);
		sidebarRight2 = rootView.findViewById(R.id.leave_balance_child_sidebar_right2);
		footer2Bar = rootView.findViewById(R.id.leave_balance_child_footer2);

		leftValue3 = (TextView)rootView.findViewById(R.id.leave_balance_child_left_value3);
		rightValue3 = (TextView)rootView.findViewById(R.id.leave_balance_child_right_value3);
		sidebarLeft3 = rootView.findViewById(R.id.leave_balance_child_sidebar_left3);
		sidebarRight3 = rootView.findViewById(R.id.leave_balance_child_sidebar_right3);
		footer3 = rootView.findViewById(R.id.leave_balance_child_footer3);

		leftValue4 = (TextView)rootView.findViewById(R.id.leave_balance_child_left_value4);
		rightValue4 = (TextView)rootView.findViewById(R.id.leave_balance_child_right_value4);
		sidebarLeft4 = rootView.findViewById(R.id.leave_balance_child_sidebar_left4);
		sidebarRight4 = rootView.findViewById(R.id.leave_balance_child_sidebar_right4);
		footer4 = rootView.findViewById(R.id.leave_balance_child_footer4);

		rightValue1.setTypeface(boldTypeface);
		leftValue1.setTypeface(lightTypeface);

		rightValue2.setTypeface(boldTypeface);
		leftValue2.setTypeface(lightTypeface);

		rightValue3.setTypeface(boldTypeface);
		leftValue3.setTypeface(lightTypeface);

		rightValue4.setTypeface(boldTypeface);
		leftValue4.setTypeface(lightTypeface);

		// Values take the session secondary color and labels the main text color, while each row's
		// sidebars and footer take the separator color.
		rightValue1.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		leftValue1.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

		sidebarLeft1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		sidebarRight1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		footer1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

		rightValue2.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		leftValue2.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

		sidebarLeft2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		sidebarRight2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		footer2Bar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

		rightValue3.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		leftValue3.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

		sidebarLeft3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		sidebarRight3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		footer3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

		rightValue4.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		leftValue4.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

		sidebarLeft4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		sidebarRight4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		footer4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

		Calendar c = Calendar.getInstance();
	    // Calendar.MONTH is zero-based, hence the +1; month and day are not zero-padded, so the
	    // third month produces a from value ending in -3-01.
	    int month = c.get(Calendar.MONTH) + 1;
	    int year = c.get(Calendar.YEAR);
	    int day = c.get(Calendar.DAY_OF_MONTH);
		
		String fromDate = year + "-" + month + "-" + "01";
		String toDate = year + "-" + month + "-" + day;

		// The report range runs from the first of the current month to today, for the profile's
		// employee id.
		String URL = FrontEngine.apiBaseUrl + "report/employee/leaves?employee_id=" + 
				FrontEngine.getInstance().getProfile().getEmployeeId() + "&from=" + fromDate + "&to="
				+ toDate;

		// The thread pool executor keeps this task from queuing behind other tasks on the default
		// serial executor.
		new LeaveBalanceTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, URL);

		mainLayout.setBackgroundColor(FrontEngine.getInstance().getSession()
				.getMainBackgroundColor());
		listView.setOnScrollListener(this);
		return rootView;
	}

	TextView leftValue1;
	TextView rightValue1;
	View footer1;
	View sidebarLeft1;
	View sidebarRight1;

	TextView leftValue2;
	TextView rightValue2;
	View sidebarLeft2;
	View sidebarRight2;
	View footer2Bar;

	TextView leftValue3;
	TextView rightValue3;
	View footer3;
	View sidebarLeft3;
	View sidebarRight3;

	TextView leftValue4;
	TextView rightValue4;
	View footer4;
	View sidebarLeft4;
	View sidebarRight4;

	/**
	 * Status is "success" (fresh data, or a readable cache file when offline), "errorNoData" (no
	 * readable cache offline, or an empty JSON object), "error" (the body has an "error" key), or
	 * "" after a JSONException. Only "success" updates the views.
	 */
	private class LeaveBalanceTask extends AsyncTask<String, String, String> {

		/**
		 * Starts empty and stays empty if JSON parsing throws, which onPostExecute treats as a
		 * non-success.
		 */
		String status = "";
		JSONObject root;
		LeaveBalance balanceData;
		String body = "";
		JSONObject errorBody;
		JSONArray errorMessages;
		/**
		 * Captured when the task is constructed in onCreateView, so doInBackground uses this
		 * reference instead of calling getActivity() on the worker thread.
		 */
		FragmentActivity activity = getActivity();

		@Override
		protected String doInBackground(String... parameters) {

			File leaveFile = new File(activity.getFilesDir(), "leave.ser");

			String[] headerArray = { "Content-Type", "application/json",
					"Authorization", FrontEngine.authorization };
			// getText returns either the response body or the literal errorConnection, which is
			// checked before any JSON parsing.
			body = FrontEngine.getInstance().getText(parameters[0], headerArray, activity);

			if(body.equals("errorConnection")){

				// offline: fall back to the cached copy
				if(leaveFile.exists()){

					try {
						String leaveString = (String)ObjectFiles.readObjectFromFile(leaveFile);
						Gson mapper = new Gson();
						balanceData = mapper.fromJson(leaveString, LeaveBalance.class);
					} catch (NotSerializableException e) {
						e.printStackTrace();
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					// Each exception above is only logged, so this null check is what turns a
					// failed read or parse into errorNoData.
					status = balanceData != null ? "success" : "errorNoData";
				}else{
					status = "errorNoData";
				}
			}else{
				try {
					root = new JSONObject(body);
					if (!root.has("error")) {
						// An empty object such as {} counts as no data and leaves the existing
						// cache untouched.
						if(root.length() > 0){

							balanceData = new LeaveBalance(root);

							// The previous cache file is removed before the new Gson JSON string
							// is written to leave.ser.
							if(leaveFile.exists()){
								leaveFile.delete();
							}
							try {
								Gson mapper = new Gson();
								ObjectFiles.writeStringToFile(mapper.toJson(balanceData), leaveFile);
							} catch (NotSerializableException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							// The object built from the response is replaced by the copy read back
							// from the cache, so the online path goes through the same Gson round
							// trip as the offline one. If the read fails, the object built from
							// root is kept.
							if(leaveFile.exists()){
								try {
									String leaveString = (String)ObjectFiles.readObjectFromFile(leaveFile);
									Gson mapper = new Gson();
									balanceData = mapper.fromJson(leaveString, LeaveBalance.class);
								} catch (NotSerializableException e) {
									e.printStackTrace();
								} catch (ClassNotFoundException e) {
									e.printStackTrace();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							// Success is reported even when the cache write or read failed,
							// because balanceData was already built from the response.
							status = "success";
						}else{
							status = "errorNoData";
						}
					} else {
						// Server errors nest their messages under the error object; they are
						// stored here, but onPostExecute displays nothing for this status.
						errorBody = root.getJSONObject("error");
						errorMessages = errorBody.getJSONArray("messages");
						status = "error";
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return status;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			// The loading indicator is hidden for every result, but only success changes the other
			// views, so after a failure the rows keep their layout defaults.
			hideLoading();

			if(result.equals("success")){

				showBalance(balanceData);

				// Requires at least two summaries. An availed value of exactly 0.00 is shortened
				// to 0, so with amount 12 row 1 reads 0/12; any other value, such as 1.50, is
				// shown as given, giving 1.50/12.
				String availed1 = ((balanceData.getSummaries().get(0)).getAvailed().equals("0.00")? "0" : 
					(balanceData.getSummaries().get(0)).getAvailed());

				String availed2 = ((balanceData.getSummaries().get(1)).getAvailed().equals("0.00")? "0" : 
					(balanceData.getSummaries().get(1)).getAvailed());


				rightValue1.setText(availed1 + "/" + (balanceData.getSummaries().get(0)).getAmount());
				rightValue2.setText(availed2 + "/" + (balanceData.getSummaries().get(1)).getAmount());
				rightValue3.setText(balanceData.getUnpaidLeaves());
				rightValue4.setText(balanceData.getAvailed() + "/" + balanceData.getAmount());

				// With no detail entries the adapter is cleared and the detail heading and its bar
				// are hidden, leaving only the two headers in the list.
				if(balanceData.getDetails().size() > 0){

					leaveAdapter = new LeaveBalanceAdapter(getActivity(), balanceData.getDetails());
					listView.setAdapter(leaveAdapter);
				}else{
					listView.setAdapter(null);
					detailText.setVisibility(View.GONE);
					detailFooterBar.setVisibility(View.GONE);

				}

			}
		}

	}

	/**
	 * Shows the loading text and starts the rotation; LeaveBalanceTask calls it before the fetch
	 * and hideLoading after.
	 */
	public void showLoading(){

		noRecordsText.setText("Loading..");
		noRecordsText.setVisibility(View.VISIBLE);
		spinner.setVisibility(View.VISIBLE);
		spinner.startAnimation(spinAnimation);

	}

	/**
	 * A new pager adapter is built on each call, and the indicator is rebound so its dots match
	 * the new page count.
	 */
	public void showBalance(final LeaveBalance balanceData){

		pagerAdapter = new LeaveStatsPagerAdapter(getActivity(), balanceData);
		balancePager.setAdapter(pagerAdapter);
		pageIndicator.setViewPager(balancePager);


	}

	/**
	 * clearAnimation stops the rotation started by showLoading; INVISIBLE keeps the spinner's
	 * layout space, unlike GONE.
	 */
	public void hideLoading(){

		noRecordsText.setVisibility(View.GONE);
		spinner.clearAnimation();
		spinner.setVisibility(View.INVISIBLE);
	}

	/**
	 * The animation, page and scroll-state callbacks here are required by the implemented
	 * interfaces and do nothing.
	 */
	@Override
	public void onAnimationEnd(Animation arg0) {

	}

	@Override
	public void onAnimationRepeat(Animation arg0) {

	}

	@Override
	public void onAnimationStart(Animation arg0) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("", "testing onCreate");
		super.onCreate(savedInstanceState);
		// Reading the position here, before onCreateView, means it is set before any scroll event
		// can be forwarded.
		position = getArguments().getInt("position");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onScrollStateChanged2(int diff) {
		// Places list item 1, the pager header, diff pixels from the top. With diff 0 the call is
		// skipped once the first visible item is 1 or more, for example 2. With diff -40 it always
		// runs and leaves the header 40 px above the top.
		if (diff != 0 || listView.getFirstVisiblePosition() < 1)
			listView.setSelectionFromTop(1, diff);
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	@Override
	public void onPageSelected(int arg0) {

	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Forwards every scroll together with this fragment's position; scrollListener comes from
		// ScrollFragment and may be unset, hence the null check.
		if (scrollListener != null)
			scrollListener.onScroll2(view, firstVisibleItem, visibleItemCount, totalItemCount, position);
	}


	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {

	}
}
