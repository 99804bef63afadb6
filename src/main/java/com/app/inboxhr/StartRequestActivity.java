/*
 * Builds the screen where an employee fills in a request of the type held in
 * FrontEngine.userSettings and sends it to the request/create route. onCreate shows or hides the
 * date, shift, note and balance rows by the type's flags, inflates one row per FormField into
 * fieldsLayout, and restores earlier input from FrontEngine.pendingPayload and the FrontEngine
 * lastError and lastStatus strings. The range and field pickers are static nested DialogFragments
 * that share state with the activity through static fields: the open methods fill pickedYear,
 * pickedMonth, pickedDay, pickedHour, pickedMinute and minDate before showing a fragment, and the
 * fragment writes the chosen value back into a view. Tapping post validates the input, fills
 * pendingPayload and calls submitRequest, which collects field values and runs PostRequestTask. On
 * success the task puts the created request first in a Gson JSON list kept in requests.ser and
 * returns to MainActivity.
 */
package com.app.inboxhr;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.TimePicker;

import com.app.inboxhr.adapter.CategoryListAdapter;
import com.app.inboxhr.adapter.PickerAdapter;
import com.app.inboxhr.model.FormField;
import com.app.inboxhr.model.LeaveRequest;
import com.app.inboxhr.model.LeaveType;
import com.app.inboxhr.model.MonthDayList;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import app.serial.ObjectFiles;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StartRequestActivity extends NotificationActivity implements
		DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

	// Lets define UI components
	RelativeLayout toolbarLayout;
	ImageView loadingOverlay;
	TextView actionbarTitleView;
	ImageView userImage;
	ImageView companyLogo;
	ImageButton closeButton;
	RelativeLayout mainLayout;
	RelativeLayout footerLayout;
	/**
	 * These views are static so the static nested picker fragments, which hold no reference to the
	 * activity instance, can write chosen dates into them; each onCreate reassigns them to the
	 * views of the current layout.
	 */
	static TextView checkboxMessageView;
	static TextView postView;
	static TextView titleView;
	static TextView dateFromView;
	static TextView dateToView;
	EditText noteField;
	TextView pickerCancelView;
	ListView pickerList;
	PickerAdapter pickerAdapter;
	ImageView leaveIcon;
	ImageView arrowIcon;
	View pickerBar;
	RelativeLayout titleLayout;
	LinearLayout alertLayout;
	LinearLayout fieldsLayout;
	static TextView shiftView;
	ListView categoryList;
	TextView categoryDoneButton;
	TextView categoryCancelButton;
	/**
	 * Shift labels offered in the shift dialog. They are built in onCreate only when the impact
	 * type is partial, which is also the only case where shiftView is visible and can open that
	 * dialog.
	 */
	ArrayList<String> shiftNames;
	CategoryListAdapter categoryAdapter;
	View separatorZero;
	View separatorTwo;
	View separatorThree;
	View separatorFour;
	View separatorSix;
	View separatorSeven;
	View separatorEight;
	RelativeLayout pickerLayout;
	/**
	 * Label of the select row whose picker list is open. Each select row click replaces it, so
	 * item clicks write to the row that was tapped last.
	 */
	TextView pickerTargetView;

	/**
	 * Date and time picker state.
	 * */
	static int pickedMonth;
	/**
	 * Initial year, zero-based month and day for the next date dialog. The open methods set them
	 * and the fragments' onCreateDialog reads them, so they must be set before a fragment is
	 * shown.
	 */
	static int pickedYear;
	String[] months, years;
	/**
	 * Start date read back from a view as year-month-day text; DateRangePickerFragment.onDateSet
	 * passes it to utils.isValidDateRange when a new start is picked.
	 */
	static String pickedDate = "";
	static String pickedTime = "";
	/**
	 * Earliest selectable day for the date dialogs. Both date fragments call minDate.getTime() in
	 * onCreateDialog, so openDateRangePicker or openDateOrTimePicker must have set it before a
	 * date fragment is shown.
	 */
	static Date minDate = null;
	/**
	 * Last picked date as year-month-day without zero padding and last picked time as
	 * hour:minute:00, both built by the fragments' callbacks before conversion.
	 */
	static  String selectedDate = "", selectedTime = "";
	static int pickedDay = 0, pickedHour = 0, pickedMinute = 0;
	/**
	 * Tells the shared DateRangePickerFragment where a pick goes: the value Start Date routes it
	 * to dateFromView, anything else to dateToView.
	 */
	static String pickedDateField = "";

	/**
	 * Local attributes.
	 * */
	boolean isSubmitting = false, canPost = true;
	Dialog categoryDialog;
	/**
	 * The request type chosen before this screen. Its flags decide which rows show and which
	 * payload the post handler builds, so it has to be non-null when onCreate runs.
	 */
	LeaveType requestType;
	/**
	 * Private file holding the cached request list as Gson JSON; PostRequestTask deletes and
	 * rewrites it after each successful create.
	 */
	File requestsFile;
	/**
	 * Static so the focus and select listeners can dismiss whichever date or time dialog is open;
	 * openDateOrTimePicker replaces them on every open.
	 */
	static DialogFragment dateFragment, timeFragment;
	ArrayList<Integer> shiftNumbers = new ArrayList<Integer>();
	/**
	 * Key of the last option chosen in a select picker; submitRequest reads the chosen keys from
	 * the row tags.
	 */
	String selectedOption = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_request);

		months = new String[] { "January", "February", "March", "April", "May",
				"June", "July", "August", "September", "October", "November",
				"December" };
		years = new String[] { "2015", "2016", "2017", "2018", "2019", "2020",
				"2021", "2022", "2023", "2024", "2025", "2026" };

		// appContext is the context later handed to FrontEngine.postRequest inside
		// PostRequestTask.
		appContext = this;
		requestType = FrontEngine.userSettings;
		
		// Lets set up the custom action bar.
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setElevation(0);
		View actionBarView = getLayoutInflater().inflate(R.layout.actionbar,
				null);
		getSupportActionBar().setCustomView(actionBarView);

		// The custom view's parent is the support Toolbar; zeroing its content insets lets the
		// custom header span the full width instead of starting after the default left inset.
		Toolbar parent = (Toolbar) actionBarView.getParent();
		parent.setContentInsetsAbsolute(0, 0);
		
		
		toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
		loadingOverlay = (ImageView) findViewById(R.id.bg_transparent_layer);
		// The empty listener makes the overlay clickable, so while it is visible during a post it
		// absorbs taps meant for the form beneath it.
		loadingOverlay.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {			
			}
		});
		
	
		actionbarTitleView = (TextView) findViewById(R.id.actionbar_title);
		userImage = (ImageView) findViewById(R.id.actionbar_user_image);
		companyLogo = (ImageView) findViewById(R.id.actionbar_icon);
		closeButton = (ImageButton) findViewById(R.id.actionbar_cross);
		actionbarTitleView.setTypeface(lightFont);
		actionbarTitleView.setText("New Request");
		actionbarTitleView.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
		toolbarLayout.setBackgroundResource(R.mipmap.header);
		
		// requests.ser in the app's private files directory, the cache read and rewritten by
		// PostRequestTask.
		requestsFile = new File(getFilesDir(), "requests.ser");
		
		// The logo file name is the last part of the session logo URL after the slash. The copy in
		// FrontEngine.mediaDirectory is preferred, then the one in the files directory, and the
		// bundled icon is used when neither exists.
		String concatenatedName = utils.getLastSplitPart(FrontEngine
				.getInstance().getSession().getLogoUrl(), "/");
		File companyLogoFile = null;
		File file = new File(FrontEngine.mediaDirectory, concatenatedName);
		File file2 = new File(getFilesDir(), concatenatedName);
		if (file.exists()) {
			companyLogoFile = file;
		} else {
			if (file2.exists()) {
				companyLogoFile = file2;
			}
		}

		if (companyLogoFile != null) {
			// Picasso shows the bundled icon while loading and also when the file cannot be
			// loaded.
			Picasso.with(this)
					.load(companyLogoFile)
					.placeholder(R.mipmap.nav_company_icon)
					.error(R.mipmap.nav_company_icon)
					.into(companyLogo);
		} else {
			companyLogo.setImageResource(R.mipmap.nav_company_icon);
		}

		closeButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Closing discards the draft: start and end date texts and timestamps, the note
				// mirror in selectedFilter and pendingPayload are reset, so the next visit starts
				// blank. feedsFragmentName is set to RequestsFragment before MainActivity is
				// brought forward with FLAG_ACTIVITY_CLEAR_TOP, which clears the activities above
				// an existing MainActivity.
				FrontEngine.lastError = "";
				FrontEngine.lastStatus = "";
				FrontEngine.lastMessage = "";
				FrontEngine.lastTitle = "";
				FrontEngine.lastBody = "";
				FrontEngine.selectedFilter = "";
				FrontEngine.pendingPayload = new JSONObject();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
				FrontEngine.feedsFragmentName = "RequestsFragment";
				Intent mainIntent = new Intent(StartRequestActivity.this,
						MainActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.slide_in_top,
						R.anim.slide_out_bottom);
			}
		});

		mainLayout = (RelativeLayout) findViewById(R.id.main_bg);
		footerLayout = (RelativeLayout) findViewById(R.id.new_request_footer_rl);
		checkboxMessageView = (TextView) findViewById(R.id.new_request_checkboxmessage);
		postView = (TextView) findViewById(R.id.new_request_post);
		titleView = (TextView) findViewById(R.id.new_request_title);
		dateFromView = (TextView) findViewById(R.id.new_request_date_from);
		dateToView = (TextView) findViewById(R.id.new_request_date_to);
		shiftView = (TextView) findViewById(R.id.new_request_select_shift);
		alertLayout = (LinearLayout) findViewById(R.id.new_request_alert_ll);
		fieldsLayout = (LinearLayout) findViewById(R.id.new_request_fields_ll);
		noteField = (EditText) findViewById(R.id.new_request_say_something);
		leaveIcon = (ImageView) findViewById(R.id.leave_icon);
		titleLayout = (RelativeLayout) findViewById(R.id.new_request_title_rl);
		arrowIcon = (ImageView) findViewById(R.id.new_request_arrow1);
		separatorTwo = findViewById(R.id.new_request_bar_2);
		separatorZero = findViewById(R.id.new_request_bar_0);
		separatorSeven = findViewById(R.id.new_request_bar_7);
		separatorSix = findViewById(R.id.new_request_bar_6);
		separatorFour = findViewById(R.id.new_request_bar_4);
		separatorThree = findViewById(R.id.new_request_bar_3);
		separatorEight = findViewById(R.id.new_request_bar_8);
		pickerLayout = (RelativeLayout) findViewById(R.id.picker_rl);
		pickerCancelView = (TextView) findViewById(R.id.picker_cancel);
		pickerList = (ListView) findViewById(R.id.picker_listview);
		pickerBar = findViewById(R.id.picker_bar);

		// The select picker panel starts hidden; a select row click, or a select as first field,
		// shows it.
		pickerLayout.setVisibility(View.GONE);

		int iconColor = FrontEngine.getInstance().getSession().getSecondaryColor();
		// SRC_ATOP tints only the opaque pixels of the leave icon with the session secondary
		// color.
		leaveIcon.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_ATOP);

		checkboxMessageView.setTypeface(lightFont);
		postView.setTypeface(boldFont);
		titleView.setTypeface(lightFont);
		noteField.setTypeface(lightFont);
		dateFromView.setTypeface(lightFont);
		dateToView.setTypeface(lightFont);
		shiftView.setTypeface(lightFont);
		pickerCancelView.setTypeface(lightFont);

		pickerCancelView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		postView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
		titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
		noteField.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
		dateFromView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
		dateToView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
		shiftView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
		noteField.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
		checkboxMessageView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
		separatorTwo.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		separatorZero.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		separatorSeven.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		separatorSix.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		separatorFour.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		separatorThree.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		separatorEight.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
		pickerBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

		mainLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
		footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

		// SRC_IN keeps the arrow's shape and replaces its color with the separator color.
		final Drawable arrowDrawable = getResources().getDrawable(R.mipmap.arrow_icon);
		arrowDrawable.setColorFilter(FrontEngine.getInstance().getSession().getSeparatorColor(),
				PorterDuff.Mode.SRC_IN);
		arrowIcon.setBackgroundDrawable(arrowDrawable);

		// Work according to request.
		if (!requestType.isTimeBased()) {
			// Lets assume that submission type is not time based. We will hide the date labels and checkbox.
			checkboxMessageView.setVisibility(View.GONE);
			leaveIcon.setVisibility(View.GONE);
			dateFromView.setVisibility(View.GONE);
			separatorZero.setVisibility(View.GONE);
			dateToView.setVisibility(View.GONE);
			separatorSeven.setVisibility(View.GONE);
		} else {
			if (!requestType.isRange()) {
				// Lets assume that now we are dealing with a single day request. Hide the range fields.
				checkboxMessageView.setVisibility(View.VISIBLE);
				leaveIcon.setVisibility(View.VISIBLE);
				dateToView.setVisibility(View.GONE);
				separatorSeven.setVisibility(View.GONE);
				dateFromView.setVisibility(View.VISIBLE);
				separatorZero.setVisibility(View.VISIBLE);	
			} else {
				// Lets assume that now we are dealing with a multi-day request. Show the range fields as well.
				checkboxMessageView.setVisibility(View.VISIBLE);
				leaveIcon.setVisibility(View.VISIBLE);
				dateFromView.setVisibility(View.VISIBLE);
				separatorZero.setVisibility(View.VISIBLE);
				dateToView.setVisibility(View.VISIBLE);
				separatorSeven.setVisibility(View.VISIBLE);
			}
		}
		
		// Show the shift selector only for partial requests.
		if (requestType.getImpactType().equals("partial")) {
			shiftView.setVisibility(View.VISIBLE);
			separatorEight.setVisibility(View.VISIBLE);
			shiftNames = new ArrayList<String>();
			// getFractions() is parsed as a decimal integer, so a non-numeric value throws
			// NumberFormatException here. Only indexes 0 to 3 add a label: fractions 3 gives 1st
			// to 3rd Shift, fractions 6 still gives only the four labels, and 0 gives an empty
			// list.
			int fractions = Integer.valueOf(requestType.getFractions());
			String shiftName = "";
			
			for (int i = 0; i < fractions; i++) {				
				if (i == 0) {
					shiftName = "1st Shift";
					shiftNames.add(shiftName);
				}			
				if (i == 1) {
					shiftName = "2nd Shift";
					shiftNames.add(shiftName);
				}				
				if (i == 2) {
					shiftName = "3rd Shift";
					shiftNames.add(shiftName);
				}	
				if (i == 3) {
					shiftName = "4th Shift";
					shiftNames.add(shiftName);
				}		
			}		
		} else {
			// Hide shift text view and bottom drawable line.
			shiftView.setVisibility(View.GONE);
			separatorEight.setVisibility(View.GONE);
		}
		
		
		// The start date shown comes from one of two sources: text left in FrontEngine.lastError
		// by an earlier pick or prefill, or else a default computed from getAddDays(). When both
		// are empty, dateFromView keeps its layout text, which the post handler treats as no start
		// date.
		final Calendar cal = Calendar.getInstance();
		if (!FrontEngine.lastError.equals(""))
			dateFromView.setText(FrontEngine.lastError);
		else if (!requestType.getAddDays().equals("")) {
			// Example: getAddDays() of 3 puts the start three days ahead, while 0 or a negative
			// value falls to the else branch and uses tomorrow. Both branches store the same three
			// values: lastMessage gets the raw year-month-day text, lastError the displayed EEE,
			// dd MMM yyyy text, and lastTitle the timestamp the post handler sends as time.from.
			int days = Integer.valueOf(requestType.getAddDays());
			if (days > 0) {
				cal.add(Calendar.DATE, days);
				cal.getTime();
				int currentMonth = cal.get(Calendar.MONTH);
				int currentYear = cal.get(Calendar.YEAR);
				int currentDay = cal.get(Calendar.DAY_OF_MONTH);
				// Calendar months are zero-based, hence the +1, and no part is zero-padded: day 5
				// of month index 2 in year Y becomes Y-3-5.
				String currentDate = currentYear + "-" + (currentMonth + 1)
						+ "-" + currentDay;
				FrontEngine.lastMessage = currentDate;
				dateFromView.setText(utils.convertDate(currentDate, "yyyy-MM-dd",
						"EEE, dd MMM yyyy", false));
				FrontEngine.lastError = utils.convertDate(currentDate,
						"yyyy-MM-dd", "EEE, dd MMM yyyy", false);
				FrontEngine.lastTitle = currentDate + " 00:00:00";
			} else {
				cal.add(Calendar.DATE, 1);
				cal.getTime();
				int currentMonth = cal.get(Calendar.MONTH);
				int currentYear = cal.get(Calendar.YEAR);
				int currentDay = cal.get(Calendar.DAY_OF_MONTH);
				String currentDate = currentYear + "-" + (currentMonth + 1)
						+ "-" + currentDay;
				FrontEngine.lastMessage = currentDate;
				dateFromView.setText(utils.convertDate(currentDate, "yyyy-MM-dd",
						"EEE, dd MMM yyyy", false));
				FrontEngine.lastError = utils.convertDate(currentDate,
						"yyyy-MM-dd", "EEE, dd MMM yyyy", false);
				FrontEngine.lastTitle = currentDate + " 00:00:00";
			}
		}
		// The end date text is restored the same way from FrontEngine.lastStatus, which
		// DateRangePickerFragment sets when an end date is picked.
		if (!FrontEngine.lastStatus.equals(""))
			dateToView.setText(FrontEngine.lastStatus);
		// With isNote false the note is hidden, so the post handler reads an empty note and does
		// not ask for one.
		if (!requestType.isNote()) {
			noteField.setVisibility(View.GONE);
		}

		// Lets check if any form fields are used in the request type.
		if (requestType.getFields().size() > 0) {
			// One row per FormField is inflated into fieldsLayout in the type's order. The index i
			// decides which row gets focus or has its picker opened at once, so only the first
			// field does that.
			for (int i = 0; i < requestType.getFields().size(); i++) {
				final FormField field = requestType.getFields().get(i);
				LayoutInflater vInflater = (LayoutInflater) StartRequestActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				View formField = null;
				// Each case themes its row, restores the value stored under field.getKey() in
				// pendingPayload.fields when there is one, otherwise shows the placeholder, and
				// wires focus or click handling. A JSONException while reading the saved value is
				// only logged, leaving the row with neither restored text nor placeholder.
				switch (field.getType()) {
				// Type 1.
				case "text":
					formField = vInflater.inflate(
							R.layout.request_type_edittext, null);
					View bar = formField
							.findViewById(R.id.request_type_bar);
					EditText field1 = (EditText) formField
							.findViewById(R.id.request_type_field);
					field1.setTypeface(lightFont);
					field1.setTextColor(FrontEngine.getInstance().getSession()
							.getMainTextColor());
					field1.setHintTextColor(FrontEngine.getInstance().getSession()
							.getSecondaryTextColor());
					bar.setBackgroundColor(FrontEngine.getInstance().getSession()
							.getSeparatorColor());
					// Restored text wins over the hint, so values saved in pendingPayload by an
					// earlier submit attempt reappear when the screen is rebuilt.
					try {
						if (FrontEngine.pendingPayload.has("fields")
								&& FrontEngine.pendingPayload.getJSONObject(
										"fields").has(field.getKey())) {
							field1.setText(FrontEngine.pendingPayload
									.getJSONObject("fields").getString(
											field.getKey()));
						} else {
							field1.setHint(field.getPlaceholder());
						}
					} catch (JSONException e1) {	
						e1.printStackTrace();
					}
					// Focusing a text row closes the select panel and any open date or time
					// dialog, so only one input is active at a time.
					field1.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								pickerLayout.setVisibility(View.GONE);
								if (null != dateFragment && dateFragment.isVisible()) {
							        dateFragment.dismiss();
							    }
								if (null != timeFragment && timeFragment.isVisible()) {
							        timeFragment.dismiss();
							    }		
							}
						}
					});
					// Only the first field requests focus; the others clear it, so focus starts on
					// the first row.
					if (i == 0) {
						field1.requestFocus();
					} else {
						field1.clearFocus();
					}
					break;
				// Type 2.
				case "description":
					formField = vInflater.inflate(
							R.layout.request_type_edittext_multiline, null);
					View bar2 = formField
							.findViewById(R.id.request_type_bar);
					EditText field2 = (EditText) formField
							.findViewById(R.id.request_type_field);
					field2.setTypeface(lightFont);
					field2.setTextColor(FrontEngine.getInstance().getSession()
							.getMainTextColor());
					field2.setHintTextColor(FrontEngine.getInstance()
							.getSession().getSecondaryTextColor());
					bar2.setBackgroundColor(FrontEngine.getInstance().getSession()
							.getSeparatorColor());
					// The multiline row hides its underline bar, unlike the single line rows.
					bar2.setVisibility(View.GONE);
					try {
						if (FrontEngine.pendingPayload.has("fields")
								&& FrontEngine.pendingPayload.getJSONObject(
										"fields").has(field.getKey())) {
							field2.setText(FrontEngine.pendingPayload
									.getJSONObject("fields").getString(
											field.getKey()));
						} else {
							field2.setHint(field.getPlaceholder());
						}
					} catch (JSONException e1) {	
						e1.printStackTrace();
					}
					field2.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								pickerLayout.setVisibility(View.GONE);
								if (null != dateFragment && dateFragment.isVisible()) {
							        dateFragment.dismiss();
							    }
								if (null != timeFragment && timeFragment.isVisible()) {
							        timeFragment.dismiss();
							    }		
							}
						}
					});
					if (i == 0) {
						field2.requestFocus();
					} else {
						field2.clearFocus();
					}
					break;
				// Type 3.
				case "keypad|int":
					formField = vInflater.inflate(
							R.layout.request_type_edittext, null);
					View bar3 = formField
							.findViewById(R.id.request_type_bar);
					EditText field3 = (EditText) formField
							.findViewById(R.id.request_type_field);
					field3.setTypeface(lightFont);
					// TYPE_CLASS_NUMBER alone allows digits only, with no sign or decimal point;
					// the float case below adds the decimal flag.
					field3.setInputType(InputType.TYPE_CLASS_NUMBER);
					field3.setTextColor(FrontEngine.getInstance().getSession()
							.getMainTextColor());
					field3.setHintTextColor(FrontEngine.getInstance().getSession()
							.getSecondaryTextColor());
					bar3.setBackgroundColor(FrontEngine.getInstance().getSession()
							.getSeparatorColor());
					try {
						if (FrontEngine.pendingPayload.has("fields")
								&& FrontEngine.pendingPayload.getJSONObject(
										"fields").has(field.getKey())) {
							field3.setText(FrontEngine.pendingPayload
									.getJSONObject("fields").getString(
											field.getKey()));
						} else {
							field3.setHint(field.getPlaceholder());
						}
					} catch (JSONException e1) {			
						e1.printStackTrace();
					}
					field3.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								pickerLayout.setVisibility(View.GONE);
								if (null != dateFragment && dateFragment.isVisible()) {
							        dateFragment.dismiss();
							    }
								if (null != timeFragment && timeFragment.isVisible()) {
							        timeFragment.dismiss();
							    }		
							}
						}
					});
					if (i == 0) {
						field3.requestFocus();
					} else {
						field3.clearFocus();
					}
					break;
				// Type 4.
				case "keypad|float":
					formField = vInflater.inflate(
							R.layout.request_type_edittext, null);
					View bar4 = formField
							.findViewById(R.id.request_type_bar);
					EditText field4 = (EditText) formField
							.findViewById(R.id.request_type_field);
					field4.setTypeface(lightFont);
					field4.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
					field4.setTextColor(FrontEngine.getInstance().getSession()
							.getMainTextColor());
					field4.setHintTextColor(FrontEngine.getInstance().getSession()
							.getSecondaryTextColor());
					bar4.setBackgroundColor(FrontEngine.getInstance().getSession()
							.getSeparatorColor());
					try {
						if (FrontEngine.pendingPayload.has("fields")
								&& FrontEngine.pendingPayload.getJSONObject(
										"fields").has(field.getKey())) {
							field4.setText(FrontEngine.pendingPayload
									.getJSONObject("fields").getString(
											field.getKey()));
						} else {
							field4.setHint(field.getPlaceholder());
						}
					} catch (JSONException e1) {			
						e1.printStackTrace();
					}
					field4.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								pickerLayout.setVisibility(View.GONE);
								if (null != dateFragment && dateFragment.isVisible()) {
							        dateFragment.dismiss();
							    }
								if (null != timeFragment && timeFragment.isVisible()) {
							        timeFragment.dismiss();
							    }		
							}
						}
					});
					if (i == 0) {
						field4.requestFocus();
					} else {
						field4.clearFocus();
					}
					break;
				// Type 5.
				case "date":
					formField = vInflater.inflate(
							R.layout.request_type_textview, null);
					final TextView view1 = (TextView) formField
							.findViewById(R.id.request_type_field);
					View bar5 = formField
							.findViewById(R.id.request_type_bar);
					// Date, time, datetime and select rows use the secondary text color until a
					// value is chosen; the picker callbacks and select item clicks switch it to
					// the main text color.
					view1.setTypeface(lightFont);			
					view1.setTextColor(FrontEngine.getInstance().getSession()
							.getSecondaryTextColor());	
					bar5.setBackgroundColor(FrontEngine.getInstance().getSession()
							.getSeparatorColor());
					try {
						if (FrontEngine.pendingPayload.has("fields")
								&& FrontEngine.pendingPayload.getJSONObject(
										"fields").has(field.getKey())) {
							// Saved dates are yyyy-MM-dd, the form submitRequest stores, and are
							// turned back into the displayed EEE, dd MMM yyyy form. submitRequest
							// and openDateOrTimePicker both compare the row text with the
							// placeholder to tell an unpicked row.
							view1.setText(FrontEngine.pendingPayload
									.getJSONObject("fields").getString(
											field.getKey()));						
							view1.setText(utils.convertDate(view1.getText().toString(),
									"yyyy-MM-dd", "EEE, dd MMM yyyy", false));
						} else {
							view1.setText(field.getPlaceholder());
						}
					} catch (JSONException e1) {			
						e1.printStackTrace();
					}
					// The row itself takes the click and is cast to LinearLayout; its text view is
					// looked up again and handed to openDateOrTimePicker, which chooses the dialog
					// by field type.
					formField.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v) {
							pickerLayout.setVisibility(View.GONE);
							LinearLayout reqFormField = (LinearLayout) v;
							TextView tv = (TextView) reqFormField.findViewById(R.id.request_type_field);
							openDateOrTimePicker(field, tv);
						}
					});
					// A date as first field opens its dialog right away.
					if (i == 0) {
						openDateOrTimePicker(field, view1);
					}
					break;
				// Type 6.
				case "time":
					formField = vInflater.inflate(
							R.layout.request_type_textview, null);
					final TextView view2 = (TextView) formField
							.findViewById(R.id.request_type_field);
					View barr = formField
							.findViewById(R.id.request_type_bar);
					view2.setTypeface(lightFont);			
					view2.setTextColor(FrontEngine.getInstance().getSession()
							.getSecondaryTextColor());	
					barr.setBackgroundColor(FrontEngine.getInstance().getSession()
							.getSeparatorColor());			
					try {
						if (FrontEngine.pendingPayload.has("fields")
								&& FrontEngine.pendingPayload.getJSONObject(
										"fields").has(field.getKey())) {
							view2.setText(FrontEngine.pendingPayload
									.getJSONObject("fields").getString(
											field.getKey()));
							// Saved times are HH:mm:ss and are shown as hh:mm a, the form
							// openDateOrTimePicker and submitRequest parse back.
							view2.setText(utils.convertDate(view2.getText().toString(),
									"HH:mm:ss", "hh:mm a", false));
						} else {
							view2.setText(field.getPlaceholder());
						}
					} catch (JSONException e1) {			
						e1.printStackTrace();
					}
					
					formField.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v) {
							pickerLayout.setVisibility(View.GONE);
							LinearLayout reqFormField = (LinearLayout) v;
							TextView tv = (TextView) reqFormField.findViewById(R.id.request_type_field);			
							openDateOrTimePicker(field, tv);
						}
					});
					if (i == 0) {
						openDateOrTimePicker(field, view2);
					}
					break;
				// Type 7.
				case "datetime":
					formField = vInflater.inflate(
							R.layout.request_type_textview, null);
					final TextView view3 = (TextView) formField
							.findViewById(R.id.request_type_field);
					View bar7 = formField
							.findViewById(R.id.request_type_bar);
					view3.setTypeface(lightFont);			
					view3.setTextColor(FrontEngine.getInstance().getSession()
							.getSecondaryTextColor());	
					bar7.setBackgroundColor(FrontEngine.getInstance().getSession()
							.getSeparatorColor());
					try {
						if (FrontEngine.pendingPayload.has("fields")
								&& FrontEngine.pendingPayload.getJSONObject(
										"fields").has(field.getKey())) {
							// Datetime values are shown as stored, with no format conversion.
							view3.setText(FrontEngine.pendingPayload
									.getJSONObject("fields").getString(
											field.getKey()));
						} else {
							view3.setText(field.getPlaceholder());
						}
					} catch (JSONException e1) {			
						e1.printStackTrace();
					}		
					formField.setOnClickListener(new View.OnClickListener() {	
						@Override
						public void onClick(View v) {
							pickerLayout.setVisibility(View.GONE);
							LinearLayout reqFormField = (LinearLayout) v;
							TextView tv = (TextView) reqFormField.findViewById(R.id.request_type_field);				
							openDateOrTimePicker(field, tv);
						}
					});
					if (i == 0) {
						openDateOrTimePicker(field, view3);
					}
					break;
				// Type 8.
				case "select":
					formField = vInflater.inflate(
							R.layout.request_type_textview, null);
					final TextView view4 = (TextView) formField
							.findViewById(R.id.request_type_field);
					View bar6 = formField
							.findViewById(R.id.request_type_bar);
					view4.setTypeface(lightFont);		
					view4.setTextColor(FrontEngine.getInstance().getSession()
							.getSecondaryTextColor());	
					bar6.setBackgroundColor(FrontEngine.getInstance().getSession()
							.getSeparatorColor());
					try {
						if (FrontEngine.pendingPayload.has("fields")
								&& FrontEngine.pendingPayload.getJSONObject(
										"fields").has(field.getKey())) {
							// A restored select row shows the stored key as its text and keeps the
							// same key as the tag submitRequest sends.
							view4.setText(FrontEngine.pendingPayload
									.getJSONObject("fields").getString(
											field.getKey()));						
							view4.setTag(FrontEngine.pendingPayload
									.getJSONObject("fields").getString(
											field.getKey()));
						} else {
							view4.setText(field.getPlaceholder());
						}
					} catch (JSONException e1) {			
						e1.printStackTrace();
					}
					// Opening the select panel hides the keyboard and closes any date or time
					// dialog, then rebuilds the adapter for this field's values with no item
					// marked, which is the -1.
					formField.setOnClickListener(new View.OnClickListener() {		
						@Override
						public void onClick(View v) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
							if (null != dateFragment && dateFragment.isVisible()) {
						        dateFragment.dismiss();
						    }
							if (null != timeFragment && timeFragment.isVisible()) {
						        timeFragment.dismiss();
						    }	
							pickerLayout.setVisibility(View.VISIBLE);
							LinearLayout reqFormField = (LinearLayout) v;
							pickerTargetView = (TextView) reqFormField.findViewById(R.id.request_type_field);					
							pickerAdapter = new PickerAdapter(
									StartRequestActivity.this,
									field.getValues(), -1);
							pickerAdapter.notifyDataSetChanged();
							pickerList.setAdapter(pickerAdapter);
							// An item click stores the option key as the row's tag and its text as
							// the label, marks the chosen position in the adapter and switches the
							// label to the main text color.
							pickerList
									.setOnItemClickListener(new AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												AdapterView<?> parent,
												final View view,
												int position, long id) {
											selectedOption = field.getValues()
													.get(position).getKey();				
											pickerTargetView.setTag(field.getValues()
													.get(position).getKey());
											pickerTargetView.setText(field
													.getValues().get(position)
													.getText());
											pickerAdapter
													.update(field.getValues(),
															position);
											pickerTargetView
													.setTextColor(FrontEngine
															.getInstance()
															.getSession().getMainTextColor());
										}
									});
						}
					});
					// For a select as first field the panel opens at once and its item clicks
					// write straight to view4, since pickerTargetView is only set by a row click.
					if (i == 0) {
						pickerLayout.setVisibility(View.VISIBLE);
						pickerAdapter = new PickerAdapter(
								StartRequestActivity.this,
								field.getValues(), -1);
						pickerAdapter.notifyDataSetChanged();
						pickerList.setAdapter(pickerAdapter);
						pickerList
								.setOnItemClickListener(new AdapterView.OnItemClickListener() {
									@Override
									public void onItemClick(
											AdapterView<?> parent,
											final View view,
											int position, long id) {
										selectedOption = field.getValues()
												.get(position).getKey();			
										view4.setTag(field.getValues()
												.get(position).getKey());
										view4.setText(field.getValues()
												.get(position).getText());	
										pickerAdapter.update(
												field.getValues(), position);
										view4.setTextColor(FrontEngine
												.getInstance().getSession().getMainTextColor());
									}
								});
					}
					break;

				// Type 9.
				case "checkbox":
					break;
				case "radio":
					break;
				// Type 10.
				case "switch":
					break;

				default:
					break;
				}

				// Lets assign the field data to be reused later in order to
				// build the request payload.
				if (formField != null) {
					// The FormField tag is what submitRequest reads to learn each row's type, key,
					// placeholder and required flag. Checkbox, radio, switch and unknown types
					// leave formField null, so they get no row.
					formField.setTag(field);
					fieldsLayout.addView(formField);
				}
			}
		}

		// Keeps canPost and the post label color in step with the note. Empty text, or text
		// matching ^\s*$ such as two spaces, disables posting and greys the label; anything else
		// enables it. FrontEngine.selectedFilter mirrors the note text and is emptied with it.
		noteField.addTextChangedListener(new TextWatcher() {		
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {	
				if (s.length() > 0) {
					String input = String.valueOf(s);
					if (!input.matches("^\\s*$")) {
						FrontEngine.selectedFilter = String.valueOf(s);
						canPost = true;
						postView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
					} else {						
						FrontEngine.selectedFilter = String.valueOf(s);
						canPost = false;
						postView.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
					}
				} else {
					FrontEngine.selectedFilter = "";
					canPost = false;
					postView.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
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
		postView.setOnEditorActionListener(new OnEditorActionListener() {		
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
						|| actionId == EditorInfo.IME_ACTION_DONE) {
					
				}
				return false;
			}
		});
		// The shift row opens the shift dialog; the label chosen there is the shiftView text the
		// post handler maps to a fraction.
		shiftView.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				showCategoryDialog();
			}
		});
		// pickedDateField is set before openDateRangePicker because the shared
		// DateRangePickerFragment reads it in onDateSet to choose its target view; the end date
		// row does the same with End Date.
		dateFromView.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				pickedDateField = "Start Date";
				openDateRangePicker("Start Date");
			}
		});
		dateToView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				pickedDateField = "End Date";
				openDateRangePicker("End Date");
			}
		});
		// Nothing happens while canPost is false, and without network an alert is shown. Dated
		// types need a start date, detected by the row text no longer being Start Date, and every
		// flagged type needs a note when isNote is set. Each branch adds its parts to
		// pendingPayload and calls submitRequest with 1 for undated, 2 for single day and 3 for
		// range requests.
		postView.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				if (canPost) {
					if (utils.isNetworkConnected(StartRequestActivity.this)) {
						JSONObject time = new JSONObject();
						String from = "", to = "", note = "";
						// A type with none of the three flags goes straight to submitRequest(0),
						// sending only the identifiers and form fields.
						if (requestType.isTimeBased() || requestType.isRange() || requestType.isNote()) {
							from = dateFromView.getText().toString();
							to = dateToView.getText().toString();
							note = noteField.getText().toString();
							
							if (!requestType.isTimeBased()) {
								// Request without dates.
								if (note.equals("") && requestType.isNote()) {
									FrontEngine.getInstance().showAlertDialog(StartRequestActivity.this, "Alert", "Please enter note");
								} else {
									try {
										FrontEngine.pendingPayload.put("note", note);
									} catch (JSONException e) {
										e.printStackTrace();
									}
									submitRequest(1);
								}
							} else {
								if (!requestType.isRange()) {
									// Single day request
									if (from.equals("Start Date")) {
										FrontEngine.getInstance().showAlertDialog(StartRequestActivity.this, "Alert", "Please select start date");								
									} else {
										if (note.equals("") && requestType.isNote()) {
											FrontEngine.getInstance().showAlertDialog(StartRequestActivity.this, "Alert", "Please enter note");
										} else {
											try {
												// If fractions are allowed,
												// then we also send what shift
												// has been chosen.
												if (requestType
														.getImpactType().equals(
																"partial")) {
													String selectedShift = shiftView.getText().toString();
													// Shift labels map to fraction "1" to "4". Any other
													// text, including whatever shiftView shows before a
													// shift is picked, asks the user to pick a shift.
													if (selectedShift.equals("1st Shift")) {
														FrontEngine.pendingPayload.put("fraction", "1");
													} else if (selectedShift.equals("2nd Shift")) {
														FrontEngine.pendingPayload.put("fraction", "2");
													} else if (selectedShift.equals("3rd Shift")){
														JSONObject jSelectedShift = new JSONObject();
														FrontEngine.pendingPayload.put("fraction", "3");
													} else if (selectedShift.equals("4th Shift")) {
														FrontEngine.pendingPayload.put("fraction", "4");
													} else {
														FrontEngine.getInstance().showAlertDialog(StartRequestActivity.this, "Alert", "Please select shift");
														return;
													}
												}									
												// Single-day requests send time.from only, taken
												// from lastTitle, the start timestamp set by the
												// prefill or by DateRangePickerFragment.
												FrontEngine.pendingPayload.put("note", note);
												time.put("from", FrontEngine.lastTitle);
												FrontEngine.pendingPayload.put("time", time);	
												submitRequest(2);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								} else {
									// Multiday request
									if (from.equals("Start Date")) {
										FrontEngine.getInstance().showAlertDialog(StartRequestActivity.this, "Alert", "Please select start date");
									} else {
										if (note.equals("") && requestType.isNote()) {
											FrontEngine.getInstance().showAlertDialog(StartRequestActivity.this, "Alert", "Please enter note");						
										} else {
											try {
												FrontEngine.pendingPayload.put("note", note);												
												time.put("from", FrontEngine.lastTitle);
												// An end date left at End Date makes the range one
												// day long, because time.to repeats the start
												// timestamp; otherwise lastBody, the picked end
												// timestamp, is sent.
												if (to.equals("End Date")) {
													time.put("to", FrontEngine.lastTitle);
												} else {
													time.put("to", FrontEngine.lastBody);
												}													
												FrontEngine.pendingPayload.put("time", time);							
												submitRequest(3);
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}										
									}								
								}
							}
						} else {
							// Generic request
							submitRequest(0);
						}
					} else {
						FrontEngine.getInstance().showAlertDialog(StartRequestActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
					}					
				}
			}			
		});
		pickerCancelView.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				pickerLayout.setVisibility(View.GONE);
			}
		});
		// The leave balance link shows only for time-based types, and its click checks the flag
		// again before opening LeaveBalanceActivity.
		alertLayout.setVisibility(requestType.isTimeBased() ? View.VISIBLE : View.GONE);
		alertLayout.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				if (requestType.isTimeBased()) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
					Intent mainIntent = new Intent(StartRequestActivity.this,
							LeaveBalanceActivity.class);
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);
					overridePendingTransition(R.anim.slide_in_bottom,
							R.anim.slide_out_top);
				}			
			}
		});
		titleView.setText(requestType.getName());
		titleLayout.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Tapping the title returns to the type list, dropping the dates and
				// pendingPayload so the next chosen type starts clean; the SelectRequestActivity
				// instance only supplies its class for the Intent.
				FrontEngine.lastError = "";
				FrontEngine.lastStatus = "";
				FrontEngine.lastMessage = "";
				FrontEngine.lastTitle = "";
				FrontEngine.lastBody = "";
				FrontEngine.pendingPayload = new JSONObject();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
				SelectRequestActivity menu = new SelectRequestActivity();
				Intent mainIntent = new Intent(StartRequestActivity.this,
						menu.getClass());
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_right);
			}
		});
	}
	
	/**
	 * Back clears the same date and note state as the close button but keeps
	 * FrontEngine.pendingPayload, so field values saved there by a submit attempt are restored if
	 * this screen opens again.
	 */
	@Override
    public void onBackPressed() {  
		FrontEngine.lastError = "";
		FrontEngine.lastStatus = "";
		FrontEngine.lastMessage = "";
		FrontEngine.lastTitle = "";
		FrontEngine.lastBody = "";
		FrontEngine.selectedFilter = "";
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
		FrontEngine.feedsFragmentName = "RequestsFragment";
		Intent mainIntent = new Intent(StartRequestActivity.this, MainActivity.class);	
		mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(mainIntent);
		overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
    }
	
	/**
	 * Builds a new dialog on every call, listing shiftNames; picking an item writes its label to
	 * shiftView and closes the dialog, while Cancel closes it with shiftView unchanged.
	 */
	public void showCategoryDialog() {
		categoryDialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar);
		categoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		categoryDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		categoryDialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		// With setCancelable(false), back and taps outside do not close the dialog; only Cancel or
		// a pick does.
		categoryDialog.setCancelable(false);
		categoryDialog.setContentView(R.layout.category_dialog_layout);
		categoryDoneButton = (TextView) categoryDialog
				.findViewById(R.id.dialog_category_done_btn);
		categoryCancelButton = (TextView) categoryDialog
				.findViewById(R.id.dialog_category_cancel_btn);
		categoryList = (ListView) categoryDialog.findViewById(R.id.Cat_ListView);
		categoryCancelButton.setTypeface(mediumFont);
		categoryCancelButton.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
		// Prepare the list of shifts.
		categoryAdapter = new CategoryListAdapter(this, shiftNames);
		categoryAdapter.notifyDataSetChanged();
		categoryList.setAdapter(categoryAdapter);
		categoryDialog.show();
		categoryCancelButton.setOnClickListener(new OnClickListener() {		
			@Override
			public void onClick(View v) {
				categoryDialog.dismiss();
			}
		});
		categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {				
				// Example: picking the second item writes 2nd Shift, which the post handler maps
				// to fraction 2.
				shiftView.setText(shiftNames.get(position));
				categoryDialog.dismiss();
			}
			
		});
	}
	
	/**
	 * Posts the payload off the main thread and reduces the reply to an outcome string for
	 * onPostExecute: success, error for a reply with an error object, errorConnection, or error2
	 * for any other status. The instance fields carry parsed parts such as messages from
	 * doInBackground to onPostExecute.
	 */
	private class PostRequestTask extends
		AsyncTask {
		HashMap<String, String> result;
		String status = "", code = "", body = "", errorConnection = "";
		JSONObject root, response, data;
		JSONArray messages = null;
		MonthDayList requestList;

		@Override
		protected Object doInBackground(Object... params) {
			// params are the route and the JSON payload string, in that order, as submitRequest
			// passes them.
			String route = (String) params[0];
			String payload = (String) params[1];
			String[] headers = new String[] { "Content-Type",
					"application/json", "Authorization",
					FrontEngine.authorization };
			// The returned map's status, code and data entries are read below; data holds the
			// reply body.
			result = FrontEngine.getInstance().postRequest(route, payload,
					headers, appContext);
			status = result.get("status");
			code = result.get("code");
			body = result.get("data");

			try {
				if (status.equals("success")) {
					root = new JSONObject(body);
					// A success reply without an error key must hold response.data, parsed as the
					// created LeaveRequest; a missing data object throws JSONException. messages
					// is optional.
					if (!root.has("error")) {
						response = root.getJSONObject("response");
						if (response.has("messages")) {
							messages = response.getJSONArray("messages");
						}
						data = response.getJSONObject("data");
						LeaveRequest lr = new LeaveRequest(data);
						// Lets write the results to a file.
						if (requestsFile.exists()) {
							try {
								String objectJsonString = (String) ObjectFiles.readObjectFromFile(requestsFile);Gson mapper = new Gson();
								requestList = mapper.fromJson(objectJsonString,
											MonthDayList.class);
							} catch (NotSerializableException e1) {
								e1.printStackTrace();
							} catch (ClassNotFoundException e1) {
								e1.printStackTrace();
							} catch (IOException e1) {
								e1.printStackTrace();
							}
							if (requestList == null) {
								requestList = new MonthDayList(new JSONArray());
							}
							requestsFile.delete();
							requestList.getItems().add(0, lr);							
						} else {
							// With no cache file yet, the list is built from a one-element
							// JSONArray holding the raw data object.
							JSONArray newItems = new JSONArray();
							newItems.put(data);
							requestList = new MonthDayList(newItems);
						}				
						try {
							Gson mapper = new Gson();
							String json = mapper.toJson(requestList);
							ObjectFiles.writeStringToFile(json, requestsFile);	
						} catch (NotSerializableException e1) {
							e1.printStackTrace();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						errorConnection = "success";
					} else {
						// Error replies carry their messages under error.messages; onPostExecute
						// shows the first one.
						response = root.getJSONObject("error");
						messages = response.getJSONArray("messages");
						errorConnection = "error";
					}
				} else {
					if (status.equals("errorConnection")) {
						errorConnection = "errorConnection";
					} else {
						errorConnection = "error2";
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// If a JSONException was thrown above, errorConnection is still empty, so
			// onPostExecute takes its last branch and shows Internal server error.
			return errorConnection;
		}

		@Override
		protected void onPostExecute(Object result) {
			// The overlay is hidden first for every outcome so the form becomes usable again.
			String status = (String) result;
			loadingOverlay.setVisibility(View.GONE);
			// On success the draft dates and payload are cleared. When the server sent messages,
			// the first is shown through this class's showAlertDialog, whose OK returns to
			// MainActivity; otherwise the return happens at once. Each failure branch restores the
			// Submit label and color so the user can try again.
			if (status.equals("success")) {
				postView.setText("Posted");
				postView.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());	
				FrontEngine.lastError = "";
				FrontEngine.lastStatus = "";
				FrontEngine.pendingPayload = new JSONObject();
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(noteField.getWindowToken(), 0);
				if (messages != null && messages.length() > 0) {
					try {
						showAlertDialog(StartRequestActivity.this, "", messages.get(0).toString());
					} catch (JSONException e) {
						e.printStackTrace();
						FrontEngine.feedsFragmentName = "RequestsFragment";
						Intent mainIntent = new Intent(StartRequestActivity.this, MainActivity.class);		
						mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mainIntent);
						overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
					}
				} else {
					FrontEngine.feedsFragmentName = "RequestsFragment";
					Intent mainIntent = new Intent(StartRequestActivity.this, MainActivity.class);		
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(mainIntent);
					overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
				}			 
			} else {
				if (status.equals("errorConnection")) {
					postView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
					postView.setText("Submit");
					FrontEngine.getInstance().showAlertDialog(
							StartRequestActivity.this, "Alert",
							getResources().getString(R.string.alert_network_conn));
				} else if (status.equals("error")) {
					postView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
					postView.setText("Submit");
					try {
						FrontEngine.getInstance().showAlertDialog(
								StartRequestActivity.this, "Alert",
								messages.getString(0));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					postView.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
					postView.setText("Submit");
					FrontEngine.getInstance().showAlertDialog(
							StartRequestActivity.this, "Alert",
							"Internal server error.");
				}
			}
			super.onPostExecute(result);
		}

		/**
		 * Runs on the main thread before doInBackground and shows the overlay that blocks input
		 * during the request.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingOverlay.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Adds employee_id, business_id and type_id and, when the type has form fields, the validated
	 * field values, then starts PostRequestTask on request/create with pendingPayload as its body.
	 * Whatever the post handler already put into pendingPayload, such as note, time or fraction,
	 * is sent along. A type with no form fields is posted without field checks.
	 */
	public void submitRequest(int type) {
		// Keys of the fields accepted so far, compared with getRequiredFields() after each
		// accepted row.
		ArrayList<String> requiredFields = new ArrayList<String>();
		// Collects this attempt's values; it becomes pendingPayload.fields only when the post goes
		// ahead.
		JSONObject pendingFields = new JSONObject();
		if (requestType.getFields().size() > 0) {
			boolean postRequest = false, errorAlert = false;		
			// Children of fieldsLayout are walked in display order, and each carries its FormField
			// as its tag. After the first required field that fails, errorAlert skips the rest, so
			// only one alert shows. postRequest is recomputed after every accepted field, so it
			// ends up true only if getRequiredFields() was fully covered by then. Optional empty text
			// fields are collected as well. If no field goes through the date, text or select
			// branches, for example only checkboxes, postRequest stays false and nothing is sent.
			for (int i = 0; i < fieldsLayout.getChildCount(); i++) {
				LinearLayout linearLayout = (LinearLayout) fieldsLayout
						.getChildAt(i);
				// The cast relies on each row layout's root being a LinearLayout, as the row click
				// handlers in onCreate also assume.
				FormField formField = (FormField) linearLayout.getTag();
				boolean isRequired = formField.isRequired();
				if (!errorAlert) {
					switch (formField.getType()) {
					case "date":
					case "time":
						TextView dateField = (TextView) linearLayout
								.findViewById(R.id.request_type_field);
						String value = dateField.getText().toString();
						// An untouched date or time row still shows its placeholder, which is how
						// a missing required value is detected. The alert is Please plus the
						// lowercased placeholder, so a placeholder of Select Date gives Please
						// select date.
						if (value.equals(formField.getPlaceholder())
								&& isRequired) {
							errorAlert = true;
							FrontEngine.getInstance().showAlertDialog(
									StartRequestActivity.this, "Alert",
									"Please " + formField.getPlaceholder().toLowerCase());
						} else {
							requiredFields.add(formField.getKey());
							// An optional field never picked still shows its placeholder and is
							// left out of the payload.
							if (!value.equals(formField.getPlaceholder())) {
								String dateOutput = "";
								// Displayed values are converted back to the stored forms the
								// restore code expects: yyyy-MM-dd for dates and HH:mm:ss for
								// times.
								if (formField.getType().equals("date")) {
									dateOutput = utils.convertDate(value,
											"EEE, dd MMM yyyy", "yyyy-MM-dd", false);
								} else {
									dateOutput = utils.convertDate(value,
											"hh:mm a", "HH:mm:ss", false);
								}
								try {
									pendingFields.put(formField.getKey(),
											dateOutput);
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
							}
							if (requiredFields.containsAll(requestType
									.getRequiredFields())) {
								postRequest = true;
							} else {
								postRequest = false;
							}
						}
						break;
					case "text":
					case "description":
					case "keypad|int":
					case "keypad|float":
						EditText editText = (EditText) linearLayout
								.findViewById(R.id.request_type_field);
						String text = editText.getText().toString();
						// A text row counts as empty only with no characters at all;
						// whitespace-only text passes.
						if (text.equals("") && isRequired) {
							errorAlert = true;
							FrontEngine.getInstance().showAlertDialog(
									StartRequestActivity.this, "Alert",
									"Please " + formField.getPlaceholder().toLowerCase());
						} else {
							requiredFields.add(formField.getKey());
							try {
								pendingFields.put(formField.getKey(), text);
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							if (requiredFields.containsAll(requestType
									.getRequiredFields())) {
								postRequest = true;
							} else {
								postRequest = false;
							}
						}
						break;
					case "select":
						TextView field2 = (TextView) linearLayout
								.findViewById(R.id.request_type_field);
						String text2 = field2.getText().toString();
						if (text2.equals(formField.getPlaceholder())
								&& isRequired) {
							errorAlert = true;
							FrontEngine.getInstance().showAlertDialog(
									StartRequestActivity.this, "Alert",
									"Please " + formField.getPlaceholder().toLowerCase());
						} else {
							requiredFields.add(formField.getKey());
							try {
								// Each select view carries the key of its own pick, or of its
								// prefilled value, as its tag, not the text shown.
								pendingFields.put(formField.getKey(),
										field2.getTag() != null ? field2.getTag().toString() : "");
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							if (requiredFields.containsAll(requestType
									.getRequiredFields())) {
								postRequest = true;
							} else {
								postRequest = false;
							}
						}
						break;
					case "radio":
					case "checkbox":
					case "switch":
						break;
					}
				}
			}
			// Nothing is sent unless postRequest ended true after the loop.
			if (postRequest) {
				postView.setText("Posting..");
				postView.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
				try {
					FrontEngine.pendingPayload.put("fields", pendingFields);
					FrontEngine.pendingPayload.put("employee_id",
							FrontEngine.getInstance().getProfile()
									.getEmployeeId());
					FrontEngine.pendingPayload.put("business_id",
							requestType.getBusinessId());
					FrontEngine.pendingPayload
							.put("type_id", requestType.getId());
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// The payload is turned into a string here, so later changes to pendingPayload do
				// not alter this post.
				new PostRequestTask().execute("request/create",
						FrontEngine.pendingPayload.toString());
			}
		} else {
			// Types without form fields label the button Sending rather than Posting.. and skip
			// field collection.
			postView.setText("Sending");
			postView.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
			try {
				FrontEngine.pendingPayload.put("employee_id",
						FrontEngine.getInstance().getProfile().getEmployeeId());
				FrontEngine.pendingPayload.put("business_id",
						requestType.getBusinessId());
				FrontEngine.pendingPayload.put("type_id", requestType.getId());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			new PostRequestTask().execute("request/create",
					FrontEngine.pendingPayload.toString());
		}
	}

	/**
	 * Date dialog for the range rows. It has no reference to a target view: it reads pickedYear,
	 * pickedMonth, pickedDay and minDate, and writes through the static dateFromView or dateToView
	 * chosen by pickedDateField.
	 */
	public static class DateRangePickerFragment extends DialogFragment
																	implements DatePickerDialog.OnDateSetListener {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Start at the picked date, no earlier than the minimum date.
			DatePickerDialog fragment = new DatePickerDialog(getActivity(), this, pickedYear, pickedMonth
					, pickedDay);
			fragment.getDatePicker().setMinDate(minDate.getTime());
			return fragment;
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {	
			// The dialog's month is zero-based, so +1 gives the calendar month: month 0, day 9 of
			// year Y becomes Y-1-9.
			selectedDate = year + "-" + (month  + 1) + "-" + day;		
			if (pickedDateField.equals("Start Date")) {
				// A new start stores its timestamp in lastTitle and its display text in lastError.
				// utils.isValidDateRange compares it with pickedDate; when that returns false, the
				// stored end timestamp and text are emptied and the end row goes back to End Date.
				FrontEngine.lastTitle = selectedDate + " 00:00:00";
				FrontEngine.lastError = utils.convertDate(selectedDate, "yyyy-MM-dd", "EEE, dd MMM yyyy", false);
				dateFromView.setText(FrontEngine.lastError);
				if (!utils.isValidDateRange(selectedDate,pickedDate,"Start Date")) {
					FrontEngine.lastStatus = "";
					FrontEngine.lastBody = "";
					dateToView.setText("End Date");
				}		
			} else {
				// An end pick stores its timestamp in lastBody, which the range branch of the post
				// handler sends as time.to, and its display text in lastStatus.
				FrontEngine.lastBody = selectedDate + " 00:00:00";
				FrontEngine.lastStatus = utils.convertDate(selectedDate, "yyyy-MM-dd", "EEE, dd MMM yyyy", false);					
				dateToView.setText(FrontEngine.lastStatus);
			}		
		}
	}
	
	/**
	 * Date dialog for a date form field; the picked date is written into that row's text view in
	 * EEE, dd MMM yyyy form.
	 */
	public static class DatePickerFragment extends DialogFragment
																	implements DatePickerDialog.OnDateSetListener {
		TextView targetView;
		FormField field;
		
		/**
		 * The framework recreates fragments through the no-argument constructor, which leaves
		 * targetView null; onDateSet returns early in that case.
		 */
		public DatePickerFragment() {			
		}
		
		@SuppressLint("ValidFragment")
		public DatePickerFragment(TextView view, FormField field) {
			this.targetView = view;
			this.field = field;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Start at the picked date, no earlier than the minimum date.
			DatePickerDialog fragment = new DatePickerDialog(getActivity(), this, pickedYear, pickedMonth
					, pickedDay);
			fragment.getDatePicker().setMinDate(minDate.getTime());
			return fragment;
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {	
			selectedDate = year + "-" + (month  + 1) + "-" + day;		
			String converted = utils.convertDate(selectedDate, "yyyy-MM-dd", "EEE, dd MMM yyyy", false);
			if (targetView == null) {
				return;
			}
			targetView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			targetView.setText(converted);
		}
	}
	
	/**
	 * Time dialog for a time form field, in 24-hour or 12-hour mode by the device setting; the row
	 * then shows the hh:mm a form.
	 */
	public static class TimePickerFragment extends DialogFragment
																		implements TimePickerDialog.OnTimeSetListener {
		TextView targetView;
		FormField field;
		
		public TimePickerFragment() {			
		}
		
		@SuppressLint("ValidFragment")
		public TimePickerFragment(TextView view, FormField field) {
			this.targetView = view;
			this.field = field;
		}
		
		@Override
    	public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Start at the picked time.
			return new TimePickerDialog(getActivity(), this, pickedHour, pickedMinute,
					DateFormat.is24HourFormat(getActivity()));			
		}
		
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Minutes are not zero-padded: hour 14, minute 5 gives 14:5:00 before conversion.
			selectedTime = hourOfDay + ":" + minute + ":00";
			String converted = utils.convertDate(selectedTime, "HH:mm:ss",
					"hh:mm a", false);
			if (targetView == null) {
				return;
			}
			targetView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
			targetView.setText(converted);
		}
	}
	
	/**
	 * Show alert dialog with "OK" button, which returns to the requests list.
	 * */
	@Override
	public void showAlertDialog(Context context, String header, String message) {
		final Typeface boldFont = Typeface.createFromAsset(context.getAssets(),
				"Univers-Bold.otf");
		final Typeface lightFont = Typeface.createFromAsset(context.getAssets(),
				"Univers-Light.otf");
		final Dialog dialog = new Dialog(context,
				android.R.style.Theme_Light_NoTitleBar);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
				Color.TRANSPARENT));
		dialog.setCancelable(false);
		dialog.setContentView(R.layout.alert_dialog_layout);
		TextView alertTitle = (TextView) dialog
				.findViewById(R.id.dialog_required_signin_text);
		alertTitle.setTypeface(boldFont);
		if (header.equals("")) {
			alertTitle.setVisibility(View.GONE);
		}
		TextView alertMessage = (TextView) dialog
				.findViewById(R.id.dialog_required_signin_send);
		alertMessage.setTypeface(lightFont);
		TextView alertButton = (TextView) dialog
				.findViewById(R.id.dialog_tasbeeh_continue);
		alertButton.setTypeface(lightFont);
		alertTitle.setText(header);
		alertMessage.setText(message);
		alertButton.setText("OK");
		dialog.show();
		alertButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				FrontEngine.feedsFragmentName = "RequestsFragment";
				Intent mainIntent = new Intent(
						StartRequestActivity.this, MainActivity.class);
				mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(mainIntent);
				overridePendingTransition(R.anim.slide_in_top,
						R.anim.slide_out_bottom);
			}
		});
	}
	
	/**
	 * Required by the interfaces the activity implements; the pickers shown here deliver their
	 * results to the nested fragments' own callbacks.
	 */
	@Override
	public void onDateSet(DatePicker view, int year, int month, int day) {}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {}

	/**
	 * Prepares the static picker state from the row's current text and shows the matching fragment
	 * bound to that row. A row still showing its placeholder starts at the current date or time;
	 * otherwise its text is parsed back. The date case sets minDate to now, so earlier days cannot
	 * be chosen for date fields.
	 */
	public void openDateOrTimePicker(FormField field, View targetView) {
		TextView view = (TextView) targetView;
		final Calendar cal = Calendar.getInstance();
		
		switch (field.getType()) {
		case "date":
			minDate = cal.getTime();
			if (view.getText().toString().equals(field.getPlaceholder())) {
				pickedMonth = cal.get(Calendar.MONTH);
				pickedYear = cal.get(Calendar.YEAR);
				pickedDay = cal.get(Calendar.DAY_OF_MONTH);
			} else {
				String currentValue = view.getText().toString();
				String convertedDate = utils.convertDate(currentValue,
						"EEE, dd MMM yyyy", "yyyy-MM-dd", false);
				// The converted yyyy-MM-dd text splits into year, month and day, and the month is
				// made zero-based for the dialog: Y-03-07 gives pickedMonth 2 and pickedDay 7.
				String[] parts = convertedDate.split("-");
				pickedMonth = Integer.parseInt(parts[1]) - 1;
				pickedYear = Integer.parseInt(parts[0]);
				pickedDay = Integer.parseInt(parts[2]);		
				pickedDate = pickedYear + "-" + pickedMonth + "-" + pickedDay;	
			}
			dateFragment = new DatePickerFragment(view, field);
			dateFragment.show(getSupportFragmentManager(), "datePicker");
			break;
		case "time":
			if (view.getText().toString().equals(field.getPlaceholder())) {
				pickedHour = cal.get(Calendar.HOUR_OF_DAY);
				pickedMinute = cal.get(Calendar.MINUTE);
			} else {
				String existingTime = view.getText().toString();
				// The shown hh:mm a text is converted to HH:mm and split, giving the 24-hour
				// starting hour and minute for the dialog.
				String convertedTime = utils.convertDate(existingTime, "hh:mm a", "HH:mm", false);
				String parts[] = convertedTime.split(":");
				int hour = Integer.parseInt(parts[0]);
				int minute = Integer.parseInt(parts[1]);
				pickedHour = Integer.parseInt(parts[0]);
				pickedMinute = Integer.parseInt(parts[1]);
				pickedTime = pickedHour + ":" + pickedMinute + ":" + 0;
			}
			timeFragment = new TimePickerFragment(view, field);
			timeFragment.show(getSupportFragmentManager(), "datePicker");
			break;
		case "datetime":
			break;
		}	
	}
	
	public void openDateRangePicker(String field) {
		// This sets the earliest selectable day. When isAllowPreviousDate() is true it is
		// tomorrow; otherwise it is today plus getAddDays(), or today when that is empty.
		// The End Date branch below may raise this to the day after the start.
		if (requestType.isAllowPreviousDate()) {
			final Calendar cal = Calendar.getInstance();
			cal.add(Calendar.DATE, 1);
			minDate = cal.getTime();
		} else {
			final Calendar cal = Calendar.getInstance();
			if (!requestType.getAddDays().equals("")) {
				cal.add(Calendar.DATE, Integer.valueOf(requestType.getAddDays()));
			}
			minDate = cal.getTime();
		}
		
		// From here the dialog's starting date is chosen; a row that already holds a date is
		// parsed back from its EEE, dd MMM yyyy text.
		final Calendar cal = Calendar.getInstance();	
		if (field.equals("Start Date")) {
			if (dateFromView.getText().toString().equals("Start Date")) {
				pickedMonth = cal.get(Calendar.MONTH);
				pickedYear = cal.get(Calendar.YEAR);
				pickedDay = cal.get(Calendar.DAY_OF_MONTH);
			} else {
				String currentValue = dateFromView.getText().toString();
				String convertedDate = utils.convertDate(currentValue,
						"EEE, dd MMM yyyy", "yyyy-MM-dd", false);
				String[] parts = convertedDate.split("-");
				pickedMonth = Integer.parseInt(parts[1]);
				pickedYear = Integer.parseInt(parts[0]);
				pickedDay = Integer.parseInt(parts[2]);
				pickedDate = pickedYear + "-" + pickedMonth + "-" + pickedDay;
				// The date picker takes a zero-based month.
				pickedMonth = pickedMonth - 1;
			}
		} else {
			// With no end date yet but a start date, minDate is raised to the day after the start
			// and the dialog opens there. Example: a start on the last day of a 30-day month gives
			// day 1 of the next month, as Calendar.add carries into the month.
			if (dateToView.getText().toString().equals("End Date") ) {
				if (!dateFromView.getText().toString().equals("Start Date") ) {
					String currentValue = dateFromView.getText().toString();		
					String convertedDate = utils.convertDate(currentValue,
							"EEE, dd MMM yyyy", "yyyy-MM-dd", false);
					String[] parts = convertedDate.split("-");
					pickedMonth = Integer.parseInt(parts[1]) - 1;
					pickedYear = Integer.parseInt(parts[0]);
					pickedDay = Integer.parseInt(parts[2]);
					cal.set(pickedYear, pickedMonth, pickedDay);
					cal.add(Calendar.DAY_OF_MONTH, 1);
					cal.getTime();
					minDate = cal.getTime();
					pickedMonth = cal.get(Calendar.MONTH);
					pickedYear = cal.get(Calendar.YEAR);
					pickedDay = cal.get(Calendar.DAY_OF_MONTH);
				} else {
					pickedMonth = cal.get(Calendar.MONTH);
					pickedYear = cal.get(Calendar.YEAR);
				}
			} else {
				String currentValue = dateToView.getText().toString();
				String convertedDate = utils.convertDate(currentValue,
						"EEE, dd MMM yyyy", "yyyy-MM-dd", false);
				String[] parts = convertedDate.split("-");
				pickedMonth = Integer.parseInt(parts[1]) - 1;
				pickedYear = Integer.parseInt(parts[0]);
				pickedDay = Integer.parseInt(parts[2]);
			}		
		}
		// A new fragment is created on every call; it reads the static state set above when it
		// builds its dialog.
		DialogFragment newFragment = new DateRangePickerFragment();
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}
	
	/**
	 * Shows the range dialog with whatever picker state and minDate the last open call left.
	 */
	public void showDatePickerDialog(View v) {
		DialogFragment newFragment = new DateRangePickerFragment();
		newFragment.show(getSupportFragmentManager(), "datePicker");
	}
}
