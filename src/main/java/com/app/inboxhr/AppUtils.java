/*
 * Static and instance helpers for an Android app: dp and bitmap conversions, date parsing and
 * formatting, elapsed-time labels, network, storage and camera checks, and simple dialogs. Most
 * date methods go through parseDate, which parses in the zone named by FrontEngine.timeZone's
 * display name, so their results depend on that shared setting. convertDate and reformatDate keep
 * their input, formatters, parsed date and result in instance fields, so a failed parse returns
 * whatever an earlier call on the same instance left there until refresh clears it. showProgress
 * keeps its dialog in a field, so a "show" call must come before any call that dismisses.
 */
package com.app.inboxhr;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class AppUtils {
    /**
     * Pads whole numbers to at least two digits, for example 7 becomes "07" and 12 stays "12".
     */
    private static NumberFormat twoDigitFormat = new DecimalFormat("00");
    /**
     * Input, formatters, parsed date and result of the latest convertDate or reformatDate call;
     * these persist between calls on the same instance.
     */
    String sourceDate;
    String formattedDate = null;
    Date parsedDate;
    SimpleDateFormat parseFormat, outputFormat;
    /**
     * Set by a showProgress "show" call and dismissed by the next call with any other action.
     */
    ProgressDialog progressDialog;


    /*Method to convert dp to pixels*/
    public static float dpToPx(float valueInDp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // densityDpi over 160 gives the scale factor against the 160 dpi baseline, and the 160f
        // literal forces float division; for example 10 dp at 480 dpi gives 10 * 3 = 30 px.
        return valueInDp * (metrics.densityDpi / 160f);
    }

    /*Method to convert bitmap to a circular image*/
    public static Bitmap toCircleBitmap(Bitmap source, boolean border, boolean onlyCorner) {
        Paint shadowPaint = new Paint();
        Bitmap source1;
        // The square side is the shorter edge, so a 300x200 source gives a 200x200 source1;
        // source1 is only used for these dimensions.
        if (source.getWidth() > source.getHeight())
            source1 = Bitmap.createBitmap(source.getHeight(), source.getHeight(), Bitmap.Config.ARGB_8888);
        else
            source1 = Bitmap.createBitmap(source.getWidth(), source.getWidth(), Bitmap.Config.ARGB_8888);
        float r;
        if (source.getWidth() > source.getHeight()) {
            // Integer division before the float assignment, so a side of 201 gives a radius of
            // 100.
            r = source1.getHeight() / 2;
        } else {
            r = source1.getWidth() / 2;
        }
        // A border adds 2 px to each dimension, leaving room for the 2 px stroke drawn later.
        int ww = !border ? source1.getWidth() : source1.getWidth() + 2;
        int hh = !border ? source1.getHeight() : source1.getHeight() + 2;

        Bitmap circleBitmap = Bitmap.createBitmap(ww, hh, Bitmap.Config.ARGB_8888);
        // The shader samples the original bitmap unscaled from its top-left corner, and CLAMP
        // repeats edge pixels wherever the circle reaches past the source.
        Shader sh = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        shadowPaint.setAntiAlias(true);
        shadowPaint.setShader(sh);

        Canvas c = new Canvas(circleBitmap);
        c.drawCircle(circleBitmap.getWidth() / 2, circleBitmap.getHeight() / 2, r, shadowPaint);
        // The shader is cleared so the border is a plain white stroke rather than more image.
        shadowPaint.setShader(null);
        shadowPaint.setStyle(Paint.Style.STROKE);
        shadowPaint.setColor(Color.WHITE);
        if (border) {
            shadowPaint.setStrokeWidth(2);
            // With a stroke width of 2 centred on r - 1, the ring covers radii r - 2 to r and
            // stays inside the circle's edge.
            c.drawCircle(circleBitmap.getWidth() / 2, circleBitmap.getHeight() / 2, r - 1, shadowPaint);
        }

        return circleBitmap;
    }

    /*Method to get key hash of app*/
    public static String getKeyHash(Activity activity) {
        String hashresult = null;
        try {
            String sign = activity.getApplicationContext().getPackageName();
            PackageInfo info = activity.getPackageManager().getPackageInfo(sign, PackageManager.GET_SIGNATURES);
            Log.e("Package Name=", activity.getApplicationContext().getPackageName());

            // Each signature overwrites hashresult, so an app signed with several certificates
            // gets the last one's hash back.
            for (Signature signature : info.signatures) {
                // "SHA" selects SHA-1 in the Java security providers, giving a 20-byte digest.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Flag 0 is Base64.DEFAULT.
                hashresult = new String(Base64.encode(md.digest(), 0));
                Log.e("Key Hash=", hashresult);
            }
        } catch (PackageManager.NameNotFoundException e1) {
            Log.e("Name not found", e1.toString());
        } catch (NoSuchAlgorithmException e) {
            Log.e("No such an algorithm", e.toString());
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }

        // Stays null when any exception is caught or the package reports no signatures.
        return hashresult;
    }

    //Return true if email is valid else return false//
    public static final boolean isValidEmail(CharSequence target) {
        // A null or empty target short-circuits to false before the pattern matcher runs.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    //Method to calulate distance in meters between two points//
    public double calculateDistance(double latNow, double latTarget, double lngNow, double lngTarget) {
        // Haversine formula with a mean Earth radius in kilometres.
        Double radius = 6371.0;
        Double dLat = Math.toRadians(latTarget - latNow);
        Double dLng = Math.toRadians(lngTarget - lngNow);
        Double aForDistance = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(latNow)) * Math.cos(Math.toRadians(latTarget)) *
                        Math.sin(dLng / 2) * Math.sin(dLng / 2);
        // Angular distance in radians between the two points.
        Double cForDistance = 2 * Math.atan2(Math.sqrt(aForDistance), Math.sqrt(1 - aForDistance));
        // Kilometres times 1000 gives metres; for example, points one degree of latitude apart on
        // the same meridian give a c of about 0.01745 and roughly 111,195 m.
        Double distance = radius * cForDistance * 1000;
        Double pow1 = Math.pow(distance, 2);
        // The square root of zero plus distance squared equals the distance itself, since the
        // haversine result is never negative.
        return Math.sqrt(Math.pow(0 - 0, 2) + pow1);
    }

    /*
    * Method to calculate difference of seconds between two dates
    * */
    public long getSecondsBetween(long time1, long time2) {
        // Negative when time2 is earlier than time1; conversion truncates toward zero, so 1500 ms
        // gives 1.
        return TimeUnit.MILLISECONDS.toSeconds(time2 - time1);
    }

    /*
    * Method to calculate difference of days between two dates
    * */
    public long getDaysBetween(String time1, String time2) {
        Date date1 = parseDate(time1, "yyyy-MM-dd");
        Date date2 = parseDate(time2, "yyyy-MM-dd");
        // An unparsable string makes parseDate return null, and this call then throws.
        long time_difference = date2.getTime() - date1.getTime();
        // Integer division by 86,400,000 ms truncates partial days, so 36 hours apart gives 1 and
        // 48 hours gives 2.
        long days_difference = time_difference / (1000 * 60 * 60 * 24);

        return days_difference;
    }

    /*
       * Method to decode byte array into bitmap
       * */
    public Bitmap decodeBitmap(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A mutable result lets callers draw on the returned bitmap; BitmapFactory returns null
        // for bytes it cannot decode.
        options.inMutable = true;

        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /*
    * Method to craete drawable circular
    * */
    public GradientDrawable createCircleDrawable(int bgColor, int borderColor) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bgColor);
        // Eight values are x and y radii for the four corners; 1000 px exceeds half of typical
        // view sizes, so corners clamp into a circle on a square view or a pill on a wide one.
        shape.setCornerRadii(new float[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000});
        shape.setStroke(1, borderColor);

        return shape;
    }

    /*
     * Method to get GMT current time minus given seconds
     * */
    public String getGmtTimeMinusSeconds(int seconds) {
        TimeZone.getTimeZone("UTC");
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Only the formatter's zone decides the printed wall-clock time; the Calendar's GMT zone
        // does not affect format.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        // seconds * 1000 is int arithmetic, so values above 2,147,483 seconds overflow before the
        // subtraction.
        cal.setTimeInMillis(cal.getTimeInMillis() - (seconds * 1000));

        return sdf.format(cal.getTime());
    }


    /*
    * Method to return class name of the current activity or fragment
    * */
    public String getCurrentFragmentName(Context context, FragmentManager fragmentManager) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Reads the class name of the top activity in the most recent task.
        String runningActivity = am.getRunningTasks(1).get(0).topActivity.getClassName();
        // Fragments are inspected only when the activity name contains "MainActivity"; otherwise
        // the activity class name is returned.
        if (runningActivity.contains("MainActivity")) {
            List<Fragment> fragments = fragmentManager.getFragments();
            if (fragments != null) {
                // Starts from the last non-null fragment in the manager's list as a default.
                if (fragments.size() > 0 && fragments.get(fragments.size() - 1) != null) {
                    runningActivity = fragments.get(fragments.size() - 1).getClass().getName();
                }
                // Any visible fragment overrides that default, and when several are visible the
                // last one in list order wins.
                for (Fragment fragment : fragments) {
                    if (fragment != null && fragment.isVisible()) {
                        runningActivity = fragment.getClass().getName();
                    }
                }

            }
        }

        return runningActivity;
    }

    public String formatNow(String dateFormat) {
        Calendar cal = Calendar.getInstance();
        // Uses the device default zone and locale.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(cal.getTime());
    }

    /*
    * Method to convert date from one format to other
    * */
    public String convertDate(String dateStr, String sourceFromat, String targetFormat, boolean isTimeZoneSet) {
        sourceDate = dateStr;
        parseFormat = new SimpleDateFormat(sourceFromat);
        if (isTimeZoneSet) {
            // With the flag set, the source string is read in the FrontEngine zone while
            // outputFormat uses the device default zone, so the printed time shifts by the
            // difference between the two zones.
            parseFormat.setTimeZone(TimeZone.getTimeZone(FrontEngine.timeZone.getDisplayName()));
        }
        try {
            parsedDate = parseFormat.parse(sourceDate);
            outputFormat = new SimpleDateFormat(targetFormat);
            formattedDate = outputFormat.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    /*
    * Method to get current date
    * */
    public Date getTodayDate() {
        Calendar cal = Calendar.getInstance();
        // The trailing space is harmless because parsing with "yyyy-MM-dd" stops after the date
        // and ignores the rest of the string.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd ");
        format.setTimeZone(TimeZone.getTimeZone("Asia"));

        // Reparsing yields midnight of that day in parseDate's zone, so comparisons with other
        // parseDate results work in whole days.
        return parseDate(format.format(cal.getTime()), "yyyy-MM-dd");
    }

    /*
    * Method to show gps disabled dialog
    * */
    public void showGpsDisabledDialog(final Context context, final String type) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("GPS is disabled");
        builder.setMessage("GPS is not enabled. Please go to settings and enabled GPS?");
        // Not cancelable, so back presses and outside taps leave it open; the Settings button is
        // the only way out.
        builder.setCancelable(false);
        builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builder.setCancelable(true);
                // Opens the system location settings screen.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                context.startActivity(intent);

            }
        });
        builder.show();
    }

    /*
    * Method to show or dismiss progress dialog
    * */
    public void showProgress(String action, Context context) {
        // Comparing with the literal first means a null action takes the dismiss branch instead of
        // throwing.
        if ("show".equals(action)) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        } else {
            // Requires a prior "show" on this instance; otherwise progressDialog is null and this
            // throws.
            progressDialog.dismiss();
        }
    }

    /*
    * Method to show call dialog
    * */
    public void showCallDialog(final String phoneNumber, final Context context, String title) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(null)
                .setMessage(phoneNumber)
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builder.setCancelable(true);
                    }
                })
                .setPositiveButton("Call", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        builder.setCancelable(true);
                        // ACTION_CALL places the call directly instead of opening the dialer.
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phoneNumber));
                        // Without the CALL_PHONE grant the tap does nothing and no request is
                        // made.
                        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                            context.startActivity(callIntent);
                        }
                    }
                })
                .show();
    }

    /*
    * Method to check network connectivity
    * */
    public boolean isNetworkConnected(Context context) {
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // Returns true as soon as any network reports CONNECTED; false when the
                    // service, the array or a connected entry is missing.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        connected = true;
                        break;
                    }
                }
            }
        }

        return connected;
    }

    /**
     * Same check as the Context overload; a FragmentActivity argument binds here as the more
     * specific overload.
     */
    public boolean isNetworkConnected(FragmentActivity activity) {
        boolean connected = false;
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        connected = true;
                        break;
                    }
                }
            }
        }

        return connected;
    }

    /*
    * Method to check if date range is valid
    * */
    public boolean isValidDateRange(String startDate, String endDate, String startDateString) {
        boolean isValid = false;
        Date start, end;
        // "current" compares against today's midnight rather than a parsed date.
        if (startDate.equals("current")) {
            start = getTodayDate();
        } else {
            start = parseDate(startDate, "yyyy-MM-dd");
        }
        end = parseDate(endDate, "yyyy-MM-dd");

        long difference = end.getTime() - start.getTime();
        // With the "Start Date" label an end on the same day is valid; any other label needs end
        // strictly after start, so equal dates give true only for "Start Date".
        if (startDateString.equals("Start Date")) {
            if (difference >= 0) {
                isValid = true;
            }
        } else {
            if (difference > 0) {
                isValid = true;
            }
        }

        return isValid;
    }

    /*
    * Method to parse date time into millis
    * */
    public long parseDateTimeToMillis(String time) {
        // kk is the 1 to 24 hour field, matching the pattern getCurrentTimeMillisInZone formats
        // with, so midnight written as hour 24 parses back as hour 0 of that day; parsing uses the
        // device default zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        Date date = null;
        try {
            date = sdf.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A parse failure leaves date null and this line throws NullPointerException.
        long millis = date.getTime();
        return millis;
    }

    /*
    * Method to reformat date
    * */
    public String reformatDate(String dateStr, String sourceFromat, String targetFormat) {
        // Same shared-state flow as convertDate but with both formatters in the device default
        // zone, so the wall-clock time is kept; "14:05" from "HH:mm" to "hh:mm a" gives "02:05 PM"
        // in an English locale.
        sourceDate = dateStr;
        parseFormat = new SimpleDateFormat(sourceFromat);
        try {
            parsedDate = parseFormat.parse(sourceDate);
            outputFormat = new SimpleDateFormat(targetFormat);
            formattedDate = outputFormat.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    /*
    * Method to get current date time
    * */
    public Date getCurrentDateTime() {
        Calendar cal = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatting drops milliseconds; the string is written in the device default zone.
        String sourceDate = sdf.format(cal.getTime());
        // Reparsed in parseDate's zone, so the instant moves by the zone difference: with a device
        // zone of UTC+2 and a parse zone of UTC, the result is two hours later than now.
        Date currentDateTime = parseDate(sourceDate, "yyyy-MM-dd HH:mm:ss");

        return currentDateTime;
    }

    /*
    * Method to parse date from string
    * */
    public Date parseDate(String dateStr, String format) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        // TimeZone.getTimeZone returns GMT for any ID it does not recognise, and that zone then
        // applies to every parse here.
        sdf.setTimeZone(TimeZone.getTimeZone(FrontEngine.timeZone.getDisplayName()));
        Date date = null;
        try {
            date = sdf.parse(dateStr);
        } catch (ParseException e) {
            // Returns null after a failure, so callers that call getTime on the result throw.
            e.printStackTrace();
        }

        return date;
    }

    /*
    * Method to get screen size and store it in FrontEngine
    * */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void updateScreenSize(Activity context) {
        int width = 0;
        int height = 0;
        // getRealSize exists only from API 17; on API 11 to 16 the NoSuchMethodError is caught and
        // both sizes stay 0.
        if (Build.VERSION.SDK_INT >= 11) {
            Point size = new Point();
            try {
                // The real size includes system bar areas, unlike the metrics path below.
                context.getWindowManager().getDefaultDisplay().getRealSize(size);
                width = size.x;
                height = size.y;
            } catch (NoSuchMethodError e) {
                Log.i("error", "it can't work");
            }

        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        // Width is stored in FrontEngine.pendingCount and height in FrontEngine.sortOrder, which
        // later readers depend on.
        FrontEngine.pendingCount = width;
        FrontEngine.sortOrder = height;
    }

    /*
    * Method to set locale
    * */
    public void setLocale(String lang, Context context) {

        // An empty lang leaves locale and configuration unchanged; a null lang throws.
        if (!lang.equalsIgnoreCase("")) {
            Locale myLocale = new Locale(lang);
            // Changes the process-wide default locale as well as this context's resources; views
            // already inflated keep their old strings until recreated.
            Locale.setDefault(myLocale);
            android.content.res.Configuration config = new android.content.res.Configuration();
            config.locale = myLocale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }

    /*
    * Method to show message dialog
    * */
    public void showMessageDialog(String message, Context context, String title) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builder.setCancelable(true);

                    }
                })
                .show();
    }

    /*
    * Method to get how much time ago
    * */
    public String getTimeAgo(String dateTime, String dateFormat) {
        List<String> temp = new ArrayList<String>();
        String timeAgo = "";
        Date date = parseDate(dateTime, dateFormat);
        Date now = new Date();
        // Positive for past times; a future time gives a negative value that falls into the "just
        // now" branch.
        long diff = now.getTime() - date.getTime();
        long diffMinutes = diff / (60 * 1000);
        long diffHours = diff / (60 * 60 * 1000);
        long time = diff / 1000;

        long min = Math.abs(diffMinutes);
        long hrs = Math.abs(diffHours);
        // Traced through the branches: 45 s gives "45 seconds ago", 90 s "a minute ago", 150 s "2
        // minutes ago", 300 minutes "5 hours ago", 1800 minutes "yesterday".
        if (time < 5) {
            timeAgo = "just now";
        } else if (time < 60) {
            timeAgo = time + " seconds ago";
        } else if (time < 60 * 2) {
            timeAgo = "a minute ago";
        } else if (min < 60) {
            timeAgo = min + " minutes ago";
        } else if (min < 60 * 2) {
            timeAgo = "an hour ago";
        } else if (min < 60 * 24) {
            // min / 60 is already integer division, so the floor keeps the truncated value; 150
            // minutes gives 2 hours.
            int hr = Double.valueOf(Math.floor(Double.parseDouble(String.valueOf(min / 60)))).intValue();
            timeAgo = (hr == 1) ? hr + " hour ago" : hr + " hours ago";
        } else if (min < 60 * 24 * 2) {
            timeAgo = "yesterday";
        } else if (min < 60 * 24 * 7) {
            // Whole days by truncation: 4320 minutes gives "3 days ago".
            timeAgo = Double.valueOf(Math.floor(Double.parseDouble(String.valueOf(min / (60 * 24))))).intValue() + " days ago";
        } else if (min < 60 * 24 * 7 * 2) {
            timeAgo = "last week";
        } else if (min < 60 * 24 * 31) {
            // 20 days is 28,800 minutes, and 28,800 / 10,080 gives "2 weeks ago".
            int week = Double.valueOf(Math.floor(Double.parseDouble(String.valueOf(min / (60 * 24 * 7))))).intValue();
            timeAgo = (week == 1) ? week + " week ago" : week + " weeks ago";
        } else if (min < 60 * 24 * 61) {
            timeAgo = "last month";
        } else if (min < 60 * 24 * 365) {
            // Months count as 31 days: 100 days is 144,000 minutes, and 144,000 / 44,640 gives "3
            // months ago".
            int month = Double.valueOf(Math.floor(Double.parseDouble(String.valueOf(min / (60 * 24 * 31))))).intValue();
            timeAgo = (month == 1) ? month + " month ago" : month + " months ago";
        } else if (min < 2L * (60 * 24 * 365) * (60 * 24)) {
            timeAgo = "last Year";
        }

        return timeAgo;
    }

    /*
    * Method to check external storage mounted or not
    * */
    public boolean isExternalStorageMounted() {
        // Read-only media reports a different state, so only read-write mounted storage returns
        // true.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /*
    * Method to get camera count
    * */
    public int getCameraCount() {
        // Counts cameras through the legacy android.hardware.Camera API.
        return Camera.getNumberOfCameras();
    }

    /*
    * Method to get duration labels for the time elapsed since given date
    * */
    public ArrayList<String> getDurationLabels(String dateStr, String dateFormat) {
        ArrayList<String> durationList = new ArrayList<String>();
        Date joiningDate = parseDate(dateStr, dateFormat);
        String availabilityStatus = "Not Available", duration = null;
        Date currentDate = new Date();

        // Date.compareTo returns -1, 0 or 1, so 1 means the date lies in the future and 0 means
        // the same millisecond.
        int dateCompare = joiningDate.compareTo(currentDate);
        if (dateCompare == 0) {
            durationList.add("1 day");
            durationList.add("1 day");
        } else if (dateCompare == 1) {
            durationList.add(availabilityStatus);
            durationList.add(availabilityStatus);
        } else {
            Calendar today = Calendar.getInstance();
            int year = today.get(Calendar.YEAR);
            int month = today.get(Calendar.MONTH) + 1;
            int day = today.get(Calendar.DAY_OF_MONTH);
            // Today at local midnight, so time of day is ignored on both ends.
            DateTime today1 = new DateTime(year, month, day, 0, 0);

            Calendar user = Calendar.getInstance();
            user.clear();
            // The date was parsed in FrontEngine's zone but its fields are read in the device
            // default zone.
            user.setTime(joiningDate);

            int years = user.get(Calendar.YEAR);
            int months = user.get(Calendar.MONTH) + 1;
            int days = user.get(Calendar.DAY_OF_MONTH);
            DateTime birthdate = new DateTime(years, months, days, 0, 0);

            // Splits the span into years, months and days only, without weeks.
            Period period = new Period(birthdate, today1, PeriodType.yearMonthDay());

            int diffYears = period.getYears();
            int diffMonths = period.getMonths();
            // The +1 counts both ends: joined earlier today gives "1 day", joined yesterday gives
            // "2 days".
            int diffDays = period.getDays() + 1;

            if (diffYears > 0) {
                // Fifteen or more days round the month up, and reaching 12 months rolls into a
                // year: 1 year 11 months 20 days becomes "2 years".
                diffMonths = (diffDays >= 15) ? diffMonths + 1 : diffMonths;
                diffYears = (diffMonths == 12) ? diffYears + 1 : diffYears;
                diffMonths = (diffMonths == 12) ? 0 : diffMonths;

                duration = (diffYears > 1) ? diffYears + " years" : diffYears + " year";
                duration = duration + " and " + ((diffMonths > 1) ? diffMonths + " months" : diffMonths + " month");

                // Drops the " and 0 month" tail; 2 years 3 months 4 days stays "2 years and 3
                // months".
                if (diffMonths == 0) {
                    duration = (diffYears > 1) ? diffYears + " years" : diffYears + " year";
                }

            } else if (diffMonths > 0) {
                // Same rounding without a year rollover: 4 months 14 days gives 15 days and "5
                // months", while 11 months 20 days reads "12 months".
                diffMonths = (diffDays >= 15) ? diffMonths + 1 : diffMonths;
                duration = (diffMonths > 1) ? diffMonths + " months" : diffMonths + " month";
            } else {
                duration = (diffDays > 1) ? diffDays + " days" : diffDays + " day";
            }

            // Every branch adds the same label twice, so the list always has two equal entries.
            durationList.add(duration);
            durationList.add(duration);
        }

        return durationList;
    }

    public Bitmap createThemeCircle() {
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        // A fully transparent 150x150 canvas; only the copy is drawn on and returned.
        Bitmap bmp = Bitmap.createBitmap(150, 150, conf);
        Bitmap bmp2 = bmp.copy(bmp.getConfig(), true);

        Canvas c = new Canvas(bmp2);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(FrontEngine.getInstance().getSession().getPrimaryColor());
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // The circle is centred at (50, 50) with radius 50, filling the top-left 100x100 area in
        // the session's primary colour.
        c.drawCircle(50, 50, 50, paint);

        return bmp2;
    }

    public String getLastSplitPart(String url, String splitBy) {
        // split takes a regex, so separators such as "." must be escaped; trailing empty parts are
        // dropped, so "a/b/" split by "/" gives "b".
        String[] splittedUrl = url.split(splitBy);
        int urlLength = splittedUrl.length - 1;
        // When the input is only separators the array is empty and this index is -1, which throws.
        return splittedUrl[urlLength];
    }

    public long getCurrentTimeMillisInZone() {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(FrontEngine.timeZone.getDisplayName()));
        // Formatted here and reparsed by parseDateTimeToMillis with the same pattern in the device
        // default zone, so the result is the current time truncated to whole seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        String strDate = sdf.format(cal.getTime());
        long timeStamp = parseDateTimeToMillis(strDate);

        return timeStamp;
    }

    /*
    * Method to clear the date conversion state kept from earlier calls on this instance
    * */
    public void refresh() {
        // Afterwards a failed convertDate or reformatDate returns null instead of an earlier
        // result.
        sourceDate = null;
        formattedDate = null;
        parsedDate = null;
    }

    public String getCurrentGmtDateTime() {
        TimeZone.getTimeZone("UTC");
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The output is GMT wall-clock time in 24-hour HH form, whatever the device zone.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(cal.getTime());
    }

}
