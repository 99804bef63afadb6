/*
 * Lets an admin record a punch in or punch out for the employee held as FrontEngine's attachment.
 * On start, a date-time picker opens and cannot go past the current time. Each chosen date runs
 * PunchStatusTask, which stores the server's punch_in and punch_out flags in FrontEngine.batchSize
 * and batchOffset; onStatusResult then turns them into punchType and the label of the punch text.
 * Tapping that label runs PunchTask with punchType: success returns to MainActivity, a connection
 * failure writes the punch to a file, and other errors show the server's first message. The busy
 * flag blocks repeat taps while a request runs, and PhotoLoadTask fills the preview image in the
 * background.
 */
package com.app.inboxhr;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.model.Employee;
import com.app.inboxhr.model.Punch;
import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.gson.Gson;
import com.squareup.picasso.Picasso;

import app.serial.ObjectFiles;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfirmationActivity extends NotificationActivity {
    /**
     * Formats the picked date for statusText as abbreviated month, a comma, day and year, then
     * 12-hour time with an AM/PM marker, in the device's default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM, dd yyyy hh:mm aa");

    RelativeLayout toolbarLayout;
    LinearLayout confirmationLayout, typeSelectLayout;
    ImageView actionIcon, previewImage;
    ImageButton actionButton1, actionButton2, homeButton;
    TextView titleText, nameText, statusText, punchInText;
    View separatorView1, separatorView2, separatorView3;

    Context context;
    Employee employee;
    String statusMessage = "";
    /**
     * Set to true when a status or punch request starts and cleared in that request's result
     * handler; the punch tap checks it.
     */
    boolean busy = false;
    /**
     * Shared by both requests, but each request computes it again just before it is sent.
     */
    long interval = 0;

    /**
     * Used by both pickers, the one opened in onCreate and the one opened from the date row;
     * cancelling leaves the date, label and punchType unchanged.
     */
    private SlideDateTimeListener pickerListener = new SlideDateTimeListener() {
        @Override
        public void onDateTimeCancel() { }

        @Override
        public void onDateTimeSet(Date date) {
            // Kept so that reopening the picker from the date row starts at the last chosen date.
            selectedDate = date;
            statusText.setText(dateFormat.format(date));
            punchInText.setText("Loading...");
            busy = true;
            // Only the day part of the picked date goes to the status request, so the time of day
            // chosen in the picker does not change the status result.
            SimpleDateFormat fromDate = new SimpleDateFormat("yyyy-MM-dd");

            JSONObject rootObject = new JSONObject();
            // Measured from a fresh Calendar, as the punch tap does.
            interval = NotificationActivity.utils.getSecondsBetween(Calendar.getInstance().getTimeInMillis(), NotificationActivity.utils.getCurrentTimeMillisInZone());
            try {
                rootObject.put("user_id", FrontEngine.getInstance().getProfile().getUserId());
                rootObject.put("employee_id", employee.getId());
                rootObject.put("date", fromDate.format(date));
                rootObject.put("interval", interval);
            }catch (JSONException ex) { ex.printStackTrace(); }
            // fetchStatus reads these as param[0], the endpoint path, and param[1], the JSON body.
            new ConfirmationActivity.PunchStatusTask().execute(new String[]{"attendance/admin/punch/status", rootObject.toString()});
        }
    };

    /**
     * Stays null until the first date is set through pickerListener.
     */
    Date selectedDate = null;
    /**
     * Captured once in onCreate and used as the maximum date for both pickers, so the upper limit
     * stays at the moment the screen was created.
     */
    Calendar calendar;
    FragmentManager fragmentManager;

    String[] monthNames = {
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};
    /**
     * Holds one of punch_in, punch_out, Notice or reselect. Before any status result arrives it is
     * punch_in and busy is false, so a tap at that point sends a punch_in.
     */
    String punchType = "punch_in";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirmation);
        context = this;
        calendar = Calendar.getInstance();

        fragmentManager = getSupportFragmentManager();

        employee = FrontEngine.getInstance().getAttachment();

        toolbarLayout = (RelativeLayout)findViewById(R.id.toolbar_rl);
        actionIcon = (ImageView)findViewById(R.id.actionbar_icon);
        titleText = (TextView)findViewById(R.id.actionbar_title);
        actionButton1 = (ImageButton)findViewById(R.id.actionbar_btn1);
        actionButton2 = (ImageButton)findViewById(R.id.actionbar_btn2);
        homeButton = (ImageButton)findViewById(R.id.actionbar_btn3);
        titleText.setText("Confirmation");

        previewImage = (ImageView)findViewById(R.id.confirmation_preview_image);
        confirmationLayout = (LinearLayout)findViewById(R.id.confirmation_ll);
        typeSelectLayout = (LinearLayout)findViewById(R.id.confirmation_ll_type_select);
        nameText = (TextView)findViewById(R.id.confimation_name);
        statusText = (TextView)findViewById(R.id.confirmation_text);
        punchInText = (TextView)findViewById(R.id.confirmation_punchin);
        separatorView1 = findViewById(R.id.confirmation_bar1);
        separatorView2 = findViewById(R.id.confirmation_bar2);
        separatorView3 = findViewById(R.id.confirmation_bar5);

        actionButton1.setVisibility(View.GONE);
        actionButton2.setVisibility(View.GONE);

        toolbarLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getPrimaryColor());
        titleText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
        homeButton.setColorFilter(FrontEngine.getInstance().getSession().getTextInverseColor(), android.graphics.PorterDuff.Mode.SRC_ATOP);

        separatorView1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        separatorView2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        separatorView3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        nameText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        statusText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        punchInText.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());

        confirmationLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
        typeSelectLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());

        nameText.setTypeface(lightFont);
        nameText.setText(employee.getFirstName() + " " + employee.getLastName());
        statusText.setTypeface(lightFont);
        punchInText.setTypeface(boldFont);

        // Opened at once with both the initial and the maximum date set to the moment of creation.
        new SlideDateTimePicker.Builder(getSupportFragmentManager())
                .setListener(pickerListener)
                .setInitialDate(calendar.getTime())
                .setMaxDate(calendar.getTime())
                .setTheme(SlideDateTimePicker.HOLO_LIGHT)
                .setIndicatorColor(FrontEngine.getInstance().getSession().getPrimaryColor())
                .build()
                .show();

        // Tapping the date row reopens the picker at selectedDate with the same upper limit.
        confirmationLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(pickerListener)
                        .setInitialDate(selectedDate)
                        .setMaxDate(calendar.getTime())
                        .setTheme(SlideDateTimePicker.HOLO_LIGHT)
                        .setIndicatorColor(FrontEngine.getInstance().getSession().getPrimaryColor())
                        .build()
                        .show();
            }
        });

        int month = calendar.get(Calendar.MONTH);
        int year = calendar.get(Calendar.YEAR);
        int hour = calendar.get(Calendar.HOUR) - 1;
        int minute = calendar.get(Calendar.MINUTE);
        int am = calendar.get(Calendar.AM_PM);

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(ConfirmationActivity.this, MainActivity.class);
                startActivity(in);
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            }
        });
        punchInText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores taps while any request is pending or the date must be picked again.
                if (!busy && !punchType.equals("reselect")) {
                    punchInText.setText("Sending");
                    busy = true;
                    Calendar cal = Calendar.getInstance();
                    // The interval is taken at tap time and not reused from the status request.
                    interval = NotificationActivity.utils.getSecondsBetween(cal.getTimeInMillis(), NotificationActivity.utils.getCurrentTimeMillisInZone());
                    if (!punchType.equals("Notice")) {
                        // The array holds a label and the endpoint path, followed by alternating
                        // key and value strings. submitPunch passes the whole array to
                        // postMultipartRequest and keeps the first entry as type.
                        new ConfirmationActivity.PunchTask().execute(new String[]{"punchin", "attendance/admin/punch", "type", punchType, "interval", String.valueOf(interval), "user_id", FrontEngine.getInstance().getProfile().getUserId(), "employee_id", employee.getId(), "admin_id", FrontEngine.getInstance().getProfile().getUserId(), "is_offline", "0"});
                    }
                }
            }
        });
        new ConfirmationActivity.PhotoLoadTask().execute(new String[0]);

        // The icon file name is the last "/"-separated part of the session icon URL. The media
        // directory is tried first, then the app's files directory, and the bundled icon is used
        // when neither file exists.
        String fileName = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
        File mediaStorageFile = new File(FrontEngine.mediaDirectory, fileName);
        File internalStorageFile = new File(getFilesDir(), fileName);
        if (mediaStorageFile.exists()) {
            Picasso.with(this).load(mediaStorageFile)
                    .placeholder(R.mipmap.nav_company_icon)
                    .error(R.mipmap.nav_company_icon)
                    .into(actionIcon);
        }else if (internalStorageFile.exists()) {
            Picasso.with(this).load(internalStorageFile)
                    .placeholder(R.mipmap.nav_company_icon)
                    .error(R.mipmap.nav_company_icon)
                    .into(actionIcon);
        } else {
            actionIcon.setImageResource(R.mipmap.nav_company_icon);
        }
    }

    /**
     * Raw AsyncTask: doInBackground casts the parameters to String[] and calls fetchStatus off the
     * UI thread, and onPostExecute passes the result string to onStatusResult on the UI thread.
     */
    private class PunchStatusTask extends AsyncTask {
        HashMap<String, String> resultMap;
        String status = "", result = "", code = "", data = "", message = "";
        JSONObject rootObject, responseObject;
        JSONArray messages;

        /**
         * Runs off the UI thread. It returns "success", "error" (an error object inside a success
         * response), "errorConnection", also when the JSON can't be parsed, or "error2" (a failed
         * status with an error body).
         */
        protected String fetchStatus(String... param) {
            // The status request sends a JSON body, so it sets Content-Type along with the
            // Authorization value held by FrontEngine.
            String[] headerValues = new String[]{"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            resultMap = FrontEngine.getInstance().postRequest(param[0], param[1], headerValues, ConfirmationActivity.this);
            status = resultMap.get("status");
            code = resultMap.get("code");
            data = resultMap.get("data");
            try {
                if (status.equals("success")) {
                    rootObject = new JSONObject(data);
                    if (!rootObject.has("error")) {
                        responseObject = rootObject.getJSONObject("response");
                        JSONObject payloadData = responseObject.getJSONObject("data");
                        // Each flag becomes 1 or 0. For example, {"punch_in": true, "punch_out":
                        // false} gives batchSize 1 and batchOffset 0, which onStatusResult shows
                        // as Punch In.
                        int batchSize = payloadData.getBoolean("punch_in") == true ? 1 : 0;
                        int batchOffset = payloadData.getBoolean("punch_out") == true ? 1 : 0;
                        // Stored in static FrontEngine fields and read back in onStatusResult on
                        // the UI thread, so other code that reads them sees the last status
                        // fetched.
                        FrontEngine.batchSize = batchSize;
                        FrontEngine.batchOffset = batchOffset;

                        result = "success";
                    } else {
                        responseObject = rootObject.getJSONObject("error");
                        messages = responseObject.getJSONArray("messages");
                        result = "error";
                    }
                } else if (status.equals("errorConnection")) {
                    result = "errorConnection";
                } else {
                    rootObject = new JSONObject(data);
                    responseObject = rootObject.getJSONObject("error");
                    messages = responseObject.getJSONArray("messages");
                    result = "error2";
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
                result = "errorConnection";
            }
            return result;
        }

        /**
         * Maps the result to punchType and the label. A success with exactly one flag set allows
         * that punch. Any other success, or an "error" or "error2" result, becomes Notice, which
         * starts no punch request. A connection failure becomes reselect, which blocks taps.
         */
        protected void onStatusResult(String result) {
            busy = false;
            if (result.equals("success")) {
                punchInText.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
                // Only the pair (1, 0) means punch in and only (0, 1) means punch out. Both flags
                // true (1, 1) or both false (0, 0) falls through to Notice.
                if (FrontEngine.batchSize == 1 && FrontEngine.batchOffset == 0) {
                    punchType = "punch_in";
                    punchInText.setText("Punch In");
                } else if (FrontEngine.batchSize == 0 && FrontEngine.batchOffset == 1) {
                    punchType = "punch_out";
                    punchInText.setText("Punch Out");
                } else {
                    punchType = "Notice";
                    punchInText.setText(getResources().getString(R.string.alert_punch_done));
                }
            } else if (result.equals("errorConnection")) {
                // Taps stay ignored until the user picks a date again and a status request returns
                // success.
                punchType = "reselect";
                punchInText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                punchInText.setText(getResources().getString(R.string.alert_reselect));
            } else if (result.equals("errorVerified")) {
                punchType = "reselect";
                punchInText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                punchInText.setText(getResources().getString(R.string.alert_reselect));
            } else {
                punchType = "Notice";
                punchInText.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
                punchInText.setText(getResources().getString(R.string.alert_punch_done));
            }
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            return fetchStatus((String[]) arg0);
        }

        @Override
        protected void onPostExecute(Object result) {
            onStatusResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Same AsyncTask pattern as PunchStatusTask: submitPunch runs off the UI thread and
     * handlePunchResult runs on it.
     */
    private class PunchTask extends AsyncTask {
        HashMap<String, String> resultMap;
        String status = "", result = "", code = "", data = "", message = "";
        JSONObject rootObject, responseObject;
        JSONArray messages;
        boolean punchSent = false;
        boolean punchDone = false;

        /**
         * Runs off the UI thread. It returns the same result values as fetchStatus, but "" when the
         * JSON can't be parsed. messages is filled on both success and error responses.
         */
        protected String submitPunch(String... param) {
            // The punch is sent as a multipart request, so only the Authorization header is set
            // here.
            String[] headerValues = new String[]{"Authorization", FrontEngine.authorization};
            String type = param[0];
            // The whole parameter array is passed on, including the label and endpoint path in its
            // first two entries.
            resultMap = FrontEngine.getInstance().postMultipartRequest(param, headerValues, ConfirmationActivity.this);
            status = resultMap.get("status");
            code = resultMap.get("code");
            data = resultMap.get("data");
            try {
                if (status.equals("success")) {
                    rootObject = new JSONObject(data);
                    if (!rootObject.has("error")) {
                        responseObject = rootObject.getJSONObject("response");
                        messages = responseObject.getJSONArray("messages");
                        result = "success";
                    } else {
                        responseObject = rootObject.getJSONObject("error");
                        messages = responseObject.getJSONArray("messages");
                        result = "error";
                    }
                } else if (status.equals("errorConnection")) {
                    result = "errorConnection";
                } else { //served response error
                    rootObject = new JSONObject(data);
                    responseObject = rootObject.getJSONObject("error");
                    messages = responseObject.getJSONArray("messages");
                    result = "error2";
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the UI thread after a punch request and acts on the result string returned by
         * submitPunch.
         */
        protected void handlePunchResult(String result) {

            // Replaces the "Sending" text with the label for the current punchType, whatever the
            // result.
            if (punchType.equals("punch_in")) {
                punchInText.setText("Punch In");
            } else if (punchType.equals("punch_out")) {
                punchInText.setText("Punch Out");
            }

            // Cleared for every result, so after a failure the user can tap to send the punch
            // again.
            busy = false;
            if (result.equals("success")) {
                Intent in = new Intent(ConfirmationActivity.this, MainActivity.class);
                startActivity(in);
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            } else if (result.equals("errorConnection")) {
                // Offline: the punch is kept in a punch_ file, which ManagerService sends once online.
                try {
                    // The stored record uses the current time in the app's zone, not selectedDate,
                    // and marks itself with is_offline "1". Latitude and longitude are read from
                    // FrontEngine at this moment.
                    JSONObject kept = new JSONObject().put("type", ConfirmationActivity.this.punchType).put("user_id", FrontEngine.getInstance().getProfile().getUserId())
                            .put("employee_id", employee.getId()).put("lat", FrontEngine.getInstance().latitude).put("long", FrontEngine.getInstance().longitude)
                            .put("time", NotificationActivity.utils.getCurrentTimeMillisInZone()).put("is_offline", "1");
                    // The file name is punch_ followed by the stored time, so a time of 1000 ms
                    // gives punch_1000. The Punch built from the record is stored as Gson JSON.
                    ObjectFiles.writeStringToFile(new Gson().toJson(new Punch(kept)), new File(getFilesDir(), "punch_" + kept.getLong("time")));
                    // commit writes the flag synchronously, marking that a stored punch file is
                    // waiting.
                    prefsEditor.putBoolean(AppConstants.IS_PUNCH_FILE_KEY, true).commit();
                } catch (Exception ex) { ex.printStackTrace(); }
            } else {
                try {
                    // Only the first server message is shown. messages stays null when the
                    // response could not be parsed far enough to fill it, and then no dialog
                    // appears.
                    if (messages != null) {
                        NotificationActivity.utils.showMessageDialog(messages.get(0).toString(), ConfirmationActivity.this, "Alert");
                    }
                }catch (JSONException ex) { ex.printStackTrace(); }
            }
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            return submitPunch((String[]) arg0);
        }

        @Override
        protected void onPostExecute(Object result) {
            handlePunchResult((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }
    /**
     * Decodes FrontEngine's image data off the UI thread and sets the result on previewImage.
     */
    private class PhotoLoadTask extends AsyncTask {
        String status = "";
        Bitmap photo;

        protected String loadPhoto(String... param) {
            // The status is always success, so showPhoto sets whatever decodeBitmap returns.
            photo = NotificationActivity.utils.decodeBitmap(FrontEngine.getInstance().getImageData());
            status = "success";
            return status;
        }

        protected void showPhoto(String result) {
            if (result.equals("success")) {
                previewImage.setImageBitmap(photo);
            }
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] arg0) {
            return loadPhoto((String[]) arg0);
        }

        @Override
        protected void onPostExecute(Object result) {
            showPhoto((String) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

}
