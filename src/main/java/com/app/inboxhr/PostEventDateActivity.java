/*
 * Lets the user compose an event post from a date and time, a phone text and an image, then sends
 * it to the server. The draft lives in the shared FrontEngine.pendingData JSON, and the image
 * lives in FrontEngine.bitmapCache, so both survive trips to the camera, the photo picker and
 * back; onCreate and onResume read them back into the fields. A picked date, non-blank text and a
 * cached image together set canPost, which the post button checks before it sends anything. When
 * an image is cached, UploadPhotosTask runs first and adds the uploaded names to pendingData, then
 * CreatePostTask sends the draft. CreatePostTask then puts the new post at the front of the cached
 * feed file and returns to MainActivity.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.serial.ObjectFiles;

import com.app.inboxhr.model.PagedOvertimeList;
import com.app.inboxhr.model.Post;
import com.app.inboxhr.model.Profile;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.NotSerializableException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostEventDateActivity extends NotificationActivity {

    /**
     * A click listener with an empty body is set on this layer in onCreate, which makes it
     * clickable, so taps on it are consumed rather than reaching the views underneath.
     */
    ImageView transparentLayer;
    RelativeLayout toolbar;
    /**
     * Gate for both post paths. It is true only once a date is picked, the phone text is non-blank
     * and bitmapCache holds an image. It is cleared as soon as a post starts and set again when
     * the upload or create request fails.
     */
    boolean canPost = false;
    ImageButton actionBarCross;
    TextView actionBarTitle;
    ImageView actionBarUserImage;
    ImageView actionBarIcon;
    RelativeLayout mainBackground;
    RelativeLayout footerLayout;
    TextView postButton;
    TextView titleView;
    TextView addImageText;
    /**
     * Holds the phone text, stored under "event_phone". Its TextWatcher keeps phoneFilled and
     * canPost in step with what is typed.
     */
    TextView contentEdit;
    LinearLayout imagesLayout;
    RelativeLayout addButtonLayout;
    /**
     * Checked by the TextWatcher: while it is true, non-empty text changes leave phoneFilled and
     * canPost alone. Clearing the text still resets both.
     */
    boolean ignoreTextChange = false;
    View dividerBar1;
    View dividerBar2;
    View dividerBar3;
    View dividerBar4;
    View dividerBar5;
    View dividerBar6;
    /**
     * Cached feed list, kept as a Gson JSON string in app-private storage. CreatePostTask rewrites
     * it so the new post sits first.
     */
    File feedsFile;
    /**
     * Set by the date picker and by a restore from pendingData when both event keys are present
     * and non-empty. Nothing in this class sets it back to false.
     */
    boolean dateSelected = false;
    /**
     * True when the phone text has at least one non-whitespace character. It is set from the
     * TextWatcher and after restoring "event_phone".
     */
    boolean phoneFilled = false;
    /**
     * Date part of the picked moment as "yyyy-MM-dd". It is the form sent to the server and parsed
     * back on restore.
     */
    String heldOnDate = "";
    /**
     * Time part in 24-hour "HH:mm:ss". For example, 2:30 PM is kept as "14:30:00".
     */
    String heldAtTime = "";
    /**
     * Upper bound on thumbnails drawn from bitmapCache. With 1, only index 0 is shown, even if the
     * cache holds more.
     */
    int maxImageCount = 1;
    /**
     * Size of the multipart body, set just before the request runs. The progress callback divides
     * bytes sent by it.
     */
    long uploadTotalBytes = 0L;

    /**
     * Turns the EXIF orientation tag into a clockwise rotation in degrees. Every other value,
     * including normal, the flip variants and the undefined tag, gives 0, so the image is left
     * unrotated.
     */
    private static int exifToDegrees(int exifOrientation)  {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }
        return 0;
    }

    /**
     * Makes a uniquely named file under a "temp" folder on external storage, which the camera
     * writes its picture into. mkdir creates only that last folder, and a failure to create it
     * shows up as an IOException from createTempFile.
     */
    public File createTempImageFile(String prefix, String extSuffix) throws IOException {
        File sdDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp/");
        if (!sdDir.exists()) { sdDir.mkdir(); }
        return File.createTempFile(prefix, extSuffix, sdDir);
    }

    TextView takePhotoView ;
    TextView selectPhotoView ;
    TextView cancelSelectView ;
    Matrix rotationMatrix;
    Dialog uploadDialog;

    /**
     * Compresses each bitmap to JPEG at quality 70 and parks the bytes in a FrontEngine static
     * slot chosen by list position: 0 imageBytes, 1 thumbnailBytes, 2 videoBytes, 3
     * attachmentBytes, 4 signatureBytes. Index 5 and above overwrite imageBytes. UploadPhotosTask
     * reads the slots back with the same index mapping. The return value is always "success".
     */
    public String storeBitmaps(ArrayList<Bitmap> images) {
        for (int i = 0; i < images.size(); i++) {
            Bitmap b = images.get(i);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 70, stream);
            byte[] byteArray = stream.toByteArray();
            switch (i) {
                case 0:
                    FrontEngine.imageBytes = byteArray;
                    break;
                case 1:
                    FrontEngine.thumbnailBytes = byteArray;
                    break;
                case 2:
                    FrontEngine.videoBytes = byteArray;
                    break;
                case 3:
                    FrontEngine.attachmentBytes = byteArray;
                    break;
                case 4:
                    FrontEngine.signatureBytes = byteArray;
                    break;
                default:
                    FrontEngine.imageBytes = byteArray;
                    break;
            }
        }
        return "success";
    }

    /**
     * Builds a non-cancelable chooser, so back and outside taps do not close it. Only its three
     * options dismiss it.
     */
    public void showUploadDialog() {

        uploadDialog = new Dialog(this, android.R.style.Theme_Light_NoTitleBar);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        uploadDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        uploadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        uploadDialog.setCancelable(false);

        uploadDialog.setContentView(R.layout.upload_dialog);

        // The views are looked up only after setContentView, because before that the dialog has no
        // layout to search.
        takePhotoView = (TextView) uploadDialog.findViewById(R.id.upload_dialog_take_photo);
        selectPhotoView = (TextView) uploadDialog.findViewById(R.id.upload_dialog_select);
        cancelSelectView = (TextView) uploadDialog.findViewById(R.id.upload_dialog_select_cancel);

        takePhotoView.setTypeface(mediumFont);
        selectPhotoView.setTypeface(mediumFont);
        cancelSelectView.setTypeface(mediumFont);

        uploadDialog.show();


        takePhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadDialog.dismiss();

                // Both choices write the date, time and phone text into pendingData before
                // leaving. onCreate or onResume can then refill the form when this screen shows
                // again.
                String txtInput = contentEdit.getText().toString();

                try{

                    FrontEngine.pendingData.put("event_held_on", heldOnDate);
                    FrontEngine.pendingData.put("event_held_at", heldAtTime);
                    FrontEngine.pendingData.put("event_phone", txtInput);

                }catch (JSONException j){ j.printStackTrace(); }

                // Starts the camera with request code 1888. onActivityResult picks the result up
                // under that code.
                launchCamera();

            }
        });

        selectPhotoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadDialog.dismiss();
                String txtInput = contentEdit.getText().toString();

                try{

                    FrontEngine.pendingData.put("event_held_on", heldOnDate);
                    FrontEngine.pendingData.put("event_held_at", heldAtTime);
                    FrontEngine.pendingData.put("event_phone", txtInput);

                }catch (JSONException j){ j.printStackTrace(); }

                openSelectPhotoActivity();
            }
        });

        cancelSelectView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadDialog.dismiss();
            }
        });

    }

    /**
     * Opens the picker screen. CLEAR_TOP removes any activities above an existing instance of it
     * in the task, so repeated picks do not stack copies.
     */
    public void openSelectPhotoActivity() {
        Intent i = new Intent(this, SelectEventPhotoActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    /**
     * Reserves a temp file name, then deletes the empty file, so only its path is kept. The camera
     * is told to write the full-size photo there through EXTRA_OUTPUT. The path is kept in
     * FrontEngine.pendingUri because onActivityResult reads the EXIF data and the bitmap back from
     * it. If the file cannot be created, an alert is shown and the camera is not started.
     */
    public void launchCamera()
    {
        try {
            Intent takePictureIntent =new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File mFile = null;
            try {
                mFile = createTempImageFile("picture", ".jpg");
                mFile.delete();
            } catch(Exception e){
                e.printStackTrace();
                FrontEngine.getInstance().showAlertDialog(this, "Alert", "Unable to open the camera.");
                return;
            }
            FrontEngine.pendingUri = Uri.fromFile(mFile);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FrontEngine.pendingUri);
            startActivityForResult(takePictureIntent, 1888);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on a raw AsyncTask. The scaling happens on a worker thread, while the progress spinner
     * and thumbnail work happen on the UI thread in onPreExecute and onPostExecute.
     */
    private class ResizeImageTask extends AsyncTask{

        /**
         * Scales to a fixed width of 1000 pixels and keeps the aspect ratio. For example,
         * 4000x3000 gives a ratio of 1.333 and a new height of 750, while 600x800 is enlarged to
         * 1000x1333. The height is at least 1, so a very wide image still gives a valid bitmap.
         */
        protected Bitmap scaleBitmap(Bitmap... params) {

            Bitmap original = params[0];
            int nh = Math.max(1, (int) (1000 / ((float)original.getWidth() / original.getHeight() )));
            Bitmap scaled = Bitmap.createScaledBitmap(original, 1000, nh, true);
            return scaled;

        }

        /**
         * Replaces whatever was cached with this single bitmap, so the cache holds exactly one
         * image afterwards. It then hides the add button and redraws the thumbnail row. Posting is
         * enabled only if a date and phone text are already present.
         */
        protected void showScaledImage(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            NotificationActivity.utils.showProgress("dismiss", PostEventDateActivity.this);
            if (FrontEngine.bitmapCache.size() > 0){
                FrontEngine.bitmapCache.clear();
            }
            FrontEngine.bitmapCache.add(bitmap);
            if (FrontEngine.bitmapCache.size() > 0){

                addButtonLayout.setVisibility(View.GONE);
                imagesLayout.removeAllViews();
                int cacheSize = 0;
                // Draws at most maxImageCount thumbnails. With a cache of 1 and a limit of 1, the
                // loop runs once.
                if (FrontEngine.bitmapCache.size() > maxImageCount){
                    cacheSize = maxImageCount;
                } else{
                    cacheSize = FrontEngine.bitmapCache.size();
                }
                for (int i = 0 ; i < cacheSize ; i++){

                    ImageView thumbnail = new ImageView(PostEventDateActivity.this);
                    thumbnail.setTag(i);
                    LinearLayout.LayoutParams imagesParams = null;
                    // Thumbnail side and left margin, in pixels, step with FrontEngine.sortOrder.
                    // Above 2000 it is 150 with margin 25, above 1500 it is 120 with 20, above 800
                    // it is 90 with 15, and anything else is 60 with 12. For example, 1600 gives
                    // 120x120 with a 20 margin.
                    if(FrontEngine.sortOrder > 2000)
                    {
                        imagesParams = new LinearLayout.LayoutParams(150,150);
                        imagesParams.setMargins(25,0,0,0);
                    }
                    else if(FrontEngine.sortOrder > 1500)
                    {
                        imagesParams = new LinearLayout.LayoutParams(120,120);
                        imagesParams.setMargins(20,0,0,0);
                    }

                    else if(FrontEngine.sortOrder > 800)
                    {
                        imagesParams = new LinearLayout.LayoutParams(90,90);
                        imagesParams.setMargins(15,0,0,0);
                    }
                    else
                    {
                        imagesParams = new LinearLayout.LayoutParams(60,60);
                        imagesParams.setMargins(12,0,0,0);
                    }
                    thumbnail.setImageBitmap(FrontEngine.bitmapCache.get(i));
                    //setting the bitmap here
                    thumbnail.setLayoutParams(imagesParams);
                    // CENTER_CROP fills the square and crops the longer side, so a non-square
                    // photo is not letterboxed.
                    thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imagesLayout.addView(thumbnail);
                    thumbnail.invalidate();
                    addImageText.setText("Change event image");
                    if (dateSelected && phoneFilled) {
                        canPost = true;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                    }

                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return scaleBitmap((Bitmap[])params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            NotificationActivity.utils.showProgress("show", PostEventDateActivity.this);
        }

        @Override
        protected void onPostExecute(Object result) {
            showScaledImage((Bitmap)result);
        }
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Hides the keyboard before leaving, so it does not stay open over the previous screen.
        // Back acts once, on key up, and is not passed on to super.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if(event.getAction() == KeyEvent.ACTION_UP) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(titleView.getWindowToken(), 0);
                PostEventDateActivity.this.onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Handles results by request code. Code 1888 is the camera capture that launchCamera starts;
     * code 1 only decodes the returned Uri into a local bitmap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            case (1) : {
                if (resultCode == Activity.RESULT_OK) {

                    Uri selectedImage = data.getData();
                    Bitmap bitmap = null;
                    try {
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), selectedImage);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
                break;
            }
            case 1888:
                if (resultCode == Activity.RESULT_OK) {
                    // Starts at 1, the EXIF value for normal orientation. If reading the tag
                    // fails, it stays 1 and the rotation step is skipped.
                    int orientation = 1;
                    try {
                        orientation = new ExifInterface(
                                FrontEngine.pendingUri.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                        // For example, an EXIF value of ROTATE_90 becomes 90 here. The bitmap is
                        // then turned 90 degrees so it shows upright. A normal value gives a zero
                        // rotation.
                        int rotate = exifToDegrees(orientation);
                         // The matrix is kept in a field, and createBitmap below reads it. A new
                         // one is built only when the EXIF read succeeds.
                         rotationMatrix = new Matrix();
                        if ((float) orientation != 0) {
                            rotationMatrix.preRotate(rotate);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Notifies content observers of the camera file before it is read back through
                    // the content resolver.
                    getContentResolver().notifyChange(FrontEngine.pendingUri, null);
                    ContentResolver cr = getContentResolver();
                    Bitmap bitmap;
                    try
                    {
                        bitmap = MediaStore.Images.Media.getBitmap(cr, FrontEngine.pendingUri);
                        // Applies the EXIF rotation while copying. The true flag filters the
                        // pixels so a rotated result is smoothed.
                        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), rotationMatrix, true);
                        // Scaling and display continue in ResizeImageTask. Any failure while
                        // decoding or rotating shows an alert instead.
                        new ResizeImageTask().execute(new Bitmap[]{rotatedBitmap});
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        FrontEngine.getInstance().showAlertDialog(PostEventDateActivity.this, "Alert", "Unable to load the captured image.");
                    }
                    break;
                }
        }
    }

    Calendar calendar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The date picker opens on this moment. It is captured once when the screen is created, so
        // later opens do not start at an already chosen date.
        calendar = Calendar.getInstance();
        setContentView(R.layout.post_event_date);
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        }
        appContext =this;

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setElevation(0);
        View view = getLayoutInflater().inflate(R.layout.actionbar, null);
        getSupportActionBar().setCustomView(view);
        // The custom action bar view's parent is a Toolbar. Zeroing its content insets lets the
        // custom view span the full width.
        View parent = (View) view.getParent();
        ((Toolbar) parent).setContentInsetsAbsolute(0, 0);


        transparentLayer = (ImageView)findViewById(R.id.bg_transparent_layer);
        // Same file that CreatePostTask reads and rewrites after a successful post.
        feedsFile = new File(getFilesDir(), "feeds.ser");
        transparentLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        toolbar = (RelativeLayout)findViewById(R.id.toolbar);
        actionBarTitle = (TextView)findViewById(R.id.actionbar_title);
        actionBarUserImage = (ImageView)findViewById(R.id.actionbar_user_image);
        actionBarIcon = (ImageView)findViewById(R.id.actionbar_icon);
        actionBarIcon.setImageResource(R.mipmap.left_arrow_icon);
        actionBarIcon.setScaleType(ImageView.ScaleType.CENTER);
        actionBarCross = (ImageButton)findViewById(R.id.actionbar_cross);

        actionBarTitle.setTypeface(lightFont);
        actionBarTitle.setText("Create " + "Event");
        actionBarTitle.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());


        actionBarTitle.setVisibility(View.VISIBLE);
        toolbar.setBackgroundResource(R.mipmap.header);
        // Discards the draft: it empties pendingData and bitmapCache, then returns to MainActivity
        // with CLEAR_TOP, which removes activities above an existing MainActivity.
        actionBarCross.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                FrontEngine.pendingData = new JSONObject();
                FrontEngine.bitmapCache.clear();
                FrontEngine.feedsFragmentName = "ActivityFeedsFragment";

                Intent i = new Intent(PostEventDateActivity.this , MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
            }
        });

        // Unlike the cross, the back arrow saves the date, time and phone into pendingData before
        // going back, so the draft is kept.
        actionBarIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                String txtInput = contentEdit.getText().toString();

                try{

                    FrontEngine.pendingData.put("event_held_on", heldOnDate);
                    FrontEngine.pendingData.put("event_held_at", heldAtTime);
                    FrontEngine.pendingData.put("event_phone", txtInput);

                }catch (JSONException j){ j.printStackTrace(); }

                PostEventDateActivity.this.onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        mainBackground = (RelativeLayout)findViewById(R.id.post_announcement_main_bg);
        footerLayout = (RelativeLayout)findViewById(R.id.post_announcement_footer_rl);
        postButton = (TextView)findViewById(R.id.post_announcement_post);
        titleView = (TextView) findViewById(R.id.post_announcement_title);
        addImageText = (TextView) findViewById(R.id.post_announcement_add_image_txt);
        contentEdit = (EditText)findViewById(R.id.post_announcement_say_something);

        imagesLayout = (LinearLayout)findViewById(R.id.post_announcement_images_ll);
        addButtonLayout = (RelativeLayout)findViewById(R.id.post_announcement_addbutton);
        dividerBar1 = findViewById(R.id.post_announcement_bar_1);
        dividerBar2 = findViewById(R.id.post_announcement_bar_2);
        dividerBar3 = findViewById(R.id.post_announcement_bar_3);
        dividerBar4 = findViewById(R.id.post_announcement_bar_4);
        dividerBar5 = findViewById(R.id.post_announcement_bar_5);
        dividerBar6 = findViewById(R.id.post_announcement_bar_6);

        postButton.setTypeface(boldFont);
        titleView.setTypeface(lightFont);
        addImageText.setTypeface(lightFont);
        contentEdit.setTypeface(lightFont);

        addButtonLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());

        titleView.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        addImageText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

        titleView.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
        contentEdit.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        contentEdit.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

        dividerBar1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        dividerBar2.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        dividerBar3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        dividerBar4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        dividerBar5.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
        dividerBar6.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());


        mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        gd.setCornerRadii(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 });
        gd.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());

        // Restores a draft left by an earlier visit, for example before opening the camera or the
        // picker. An empty pendingData skips the whole block.
        if (FrontEngine.pendingData.length() > 0) {
            try {

                // Both keys must be present and non-empty, because a half-restored value would
                // leave the title showing a date with no time, or the reverse.
                if (FrontEngine.pendingData.has("event_held_on") && FrontEngine.pendingData.has("event_held_at") && !FrontEngine.pendingData.get("event_held_on").equals("") && !FrontEngine.pendingData.get("event_held_at").equals("")){

                    heldOnDate = FrontEngine.pendingData.get("event_held_on").toString();
                    heldAtTime = FrontEngine.pendingData.get("event_held_at").toString();

                    // Converts the stored forms back into the title's display form: the date from
                    // "yyyy-MM-dd" to "EEE dd, yyyy", and the time from "HH:mm:ss" to "hh:mm aa".
                    // For example, "14:30:00" shows as "02:30 PM".
                    String dDate = utils.convertDate(FrontEngine.pendingData.get("event_held_on").toString(), "yyyy-MM-dd", "EEE dd, yyyy", false);
                    String dTime = utils.convertDate(FrontEngine.pendingData.get("event_held_at").toString(), "HH:mm:ss", "hh:mm aa", true);
                    Log.d("", "held at" + dTime + dDate);
                    String finalDateTime = dDate + " - " + dTime;
                    titleView.setText(finalDateTime);

                    dateSelected = true;
                }
                // phoneFilled follows the restored text, as in the TextWatcher. setText also fires the TextWatcher
                // below.
                if (FrontEngine.pendingData.has("event_phone")){
                    contentEdit.setText(FrontEngine.pendingData.getString("event_phone"));
                    phoneFilled = !contentEdit.getText().toString().matches("^\\s*$");
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Redraws thumbnails from an image cached earlier, using the same size steps as
        // ResizeImageTask, so coming back to this screen keeps the chosen picture visible.
        if(FrontEngine.bitmapCache.size() > 0){

            addButtonLayout.setVisibility(View.GONE);
            imagesLayout.removeAllViews();
            int cacheSize = 0;
            if (FrontEngine.bitmapCache.size() > maxImageCount){
                cacheSize = maxImageCount;
            } else{
                cacheSize = FrontEngine.bitmapCache.size();
            }
            addImageText.setText("Change event image");
            for (int i = 0 ; i < cacheSize ; i++){

                ImageView thumbnail = new ImageView(PostEventDateActivity.this);
                thumbnail.setTag(i);
                LinearLayout.LayoutParams imagesParams = null;
                if(FrontEngine.sortOrder > 2000)
                {
                    imagesParams = new LinearLayout.LayoutParams(150,150);
                    imagesParams.setMargins(25,0,0,0);
                }
                else if(FrontEngine.sortOrder > 1500)
                {
                    imagesParams = new LinearLayout.LayoutParams(120,120);
                    imagesParams.setMargins(20,0,0,0);
                }

                else if(FrontEngine.sortOrder > 800)
                {
                    imagesParams = new LinearLayout.LayoutParams(90,90);
                    imagesParams.setMargins(15,0,0,0);
                }
                else
                {
                    imagesParams = new LinearLayout.LayoutParams(60,60);
                    imagesParams.setMargins(12,0,0,0);
                }
                thumbnail.setImageBitmap(FrontEngine.bitmapCache.get(i));
                //setting the bitmap here
                thumbnail.setLayoutParams(imagesParams);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imagesLayout.addView(thumbnail);

            }

        }

        // Sets the initial state of the post button from the restored values. All three conditions
        // must hold, as everywhere else canPost is set.
        if (phoneFilled && dateSelected && FrontEngine.bitmapCache.size() > 0) {
            canPost = true;
            postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        }
        // Tapping the image row hides the keyboard first, so it does not stay open over the
        // chooser dialog.
        imagesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(contentEdit.getWindowToken(), 0);
                showUploadDialog();
            }
        });

        titleView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens the combined date and time picker. The result arrives in dateTimeListener.
                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(dateTimeListener).setInitialDate(calendar.getTime())
                        .setTheme(2)
                        .setIndicatorColor(FrontEngine.getInstance().getSession().getSecondaryColor())
                        .build()
                        .show();
            }
        });

        contentEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Keeps phoneFilled and canPost in step with the text. Empty text clears both. Text
            // that is only whitespace clears canPost but leaves phoneFilled as it was. Any other
            // text sets phoneFilled and enables posting once a date and an image are present. For
            // example, typing "   " disables the button, and typing "5" enables it only if the
            // other two are set.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                CharSequence input = s;
                if (input.length() > 0 ) {
                    if (!ignoreTextChange) {
                        if (!String.valueOf(input).matches("^\\s*$")) {
                            phoneFilled = true;
                            if (dateSelected && FrontEngine.bitmapCache.size() > 0) {
                                canPost = true;
                                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                            }
                        } else {
                            canPost = false;
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                        }
                    }
                } else {
                    canPost = false;
                    phoneFilled = false;
                    postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                }
            }
        });




        postButton.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Grouped as (key event present and Enter) or Done. A Done action arrives with a
                // null event, and it still triggers the post through the second operand.
                if (event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);

                    if (canPost) {
                        // Cleared before any work starts, so a second tap cannot start a second
                        // post while this one runs. The result handlers set it back on failure.
                        canPost = false;

                        FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                        titleView.getText().toString();
                        String desc = contentEdit.getText().toString();

                        try {

                            FrontEngine.pendingData.put("event_held_on", heldOnDate);
                            FrontEngine.pendingData.put("event_held_at", heldAtTime);
                            FrontEngine.pendingData.put("event_phone", desc);
                            // Sent with every event post: notify_all is true and post_parent_id is
                            // 0.
                            FrontEngine.pendingData.put("notify_all", true);
                            FrontEngine.pendingData.put("post_parent_id", 0);


                        } catch (JSONException j) {
                            j.printStackTrace();
                        }

                        postButton.setText("Posting");
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

                        // With an image, the upload runs first, and its handler chains
                        // CreatePostTask with the returned photo names. Without an image, the
                        // draft is sent straight away.
                        if (FrontEngine.bitmapCache.size() > 0){
                            String action = "post/upload";
                            new UploadPhotosTask().execute(new String[]{action});
                        } else{
                            new CreatePostTask().execute(new String[]{"post", "post/create", FrontEngine.pendingData.toString()});
                        }
                    }

                }
                // Returning false leaves the editor action unconsumed, so default handling still
                // runs after this.
                return false;
            }
        });

        // Same posting sequence as the editor action above, for a plain tap on the post button.
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(titleView.getWindowToken(), 0);

                if (canPost) {
                    canPost = false;

                    FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                    titleView.getText().toString();
                    String desc = contentEdit.getText().toString();

                    try {
                        FrontEngine.pendingData.put("event_held_on", heldOnDate);
                        FrontEngine.pendingData.put("event_held_at", heldAtTime);
                        FrontEngine.pendingData.put("event_phone", desc);
                        FrontEngine.pendingData.put("notify_all", true);
                        FrontEngine.pendingData.put("post_parent_id", 0);


                    } catch (JSONException j) {
                        j.printStackTrace();
                    }

                    postButton.setText("Posting");
                    postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());

                    if (FrontEngine.bitmapCache.size() > 0){
                        String action = "post/upload";
                        new UploadPhotosTask().execute(new String[]{action});
                    } else{
                        new CreatePostTask().execute(new String[]{"post", "post/create", FrontEngine.pendingData.toString()});
                    }
                }

            }
        });


    }

    /**
     * Display form for the title, such as a weekday, day and year, then " - " and a 12-hour time.
     * It uses the default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("EEE dd, yyyy '-' hh:mm aa");
    Date selectedDate = null;
    private SlideDateTimeListener dateTimeListener = new SlideDateTimeListener() {

        @Override
        public void onDateTimeSet(Date date) {

            selectedDate = date;

            String dateString = dateFormat.format(date);
            titleView.setText(dateString);
            dateSelected = true;
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat simpleTimeFormat = new SimpleDateFormat("HH:mm:ss");

            //get the date as a String
            heldOnDate = simpleDateFormat.format(date);
            //get the time as a String
            heldAtTime = simpleTimeFormat.format(date);

            if (phoneFilled && FrontEngine.bitmapCache.size() > 0) {
                canPost = true;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            }
        }

        @Override
        public void onDateTimeCancel() {
        }

    };

    /**
     * Permission results continue the action that was waiting for them: 11 opens the camera, and
     * 22 opens the photo picker. A denial is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 11:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Permission", "Granted");
                    launchCamera();
                }
                else
                {
                    Log.e("Permission", "Denied");
                }
                return;
            }
            case 22:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Permission", "Granted");
                    openSelectPhotoActivity();
                }
                else
                {
                    Log.e("Permission", "Denied");
                }
                return;
            }
        }
    }

    /**
     * Runs after onCreate and each time the screen returns from the camera or the picker, and
     * refills the date and phone from pendingData. Thumbnails are not rebuilt here; onCreate and
     * ResizeImageTask draw them.
     */
    @Override
    protected void onResume(){

        super.onResume();

        if (FrontEngine.pendingData.length() > 0) {
            try {

                if (FrontEngine.pendingData.has("event_held_on") && FrontEngine.pendingData.has("event_held_at") && !FrontEngine.pendingData.get("event_held_on").equals("") && !FrontEngine.pendingData.get("event_held_at").equals("")){

                    heldOnDate = FrontEngine.pendingData.get("event_held_on").toString();
                    heldAtTime = FrontEngine.pendingData.get("event_held_at").toString();

                    String dDate = utils.convertDate(FrontEngine.pendingData.get("event_held_on").toString(), "yyyy-MM-dd", "EEE dd, yyyy", false);
                    String dTime = utils.convertDate(FrontEngine.pendingData.get("event_held_at").toString(), "HH:mm:ss", "hh:mm aa", true);
                    Log.d("", "held at" + dTime + dDate);
                    String finalDateTime = dDate + " - " + dTime;
                    titleView.setText(finalDateTime);

                    dateSelected = true;
                }
                if (FrontEngine.pendingData.has("event_phone")){
                    // setText also runs the TextWatcher. phoneFilled is then recomputed from the
                    // restored text on the next line.
                    contentEdit.setText(FrontEngine.pendingData.getString("event_phone"));
                    phoneFilled = !contentEdit.getText().toString().matches("^\\s*$");
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    //start of createpost task
    private class CreatePostTask extends AsyncTask {

        String status = "";
        String result = "";
        String code = "";
        String data = "";
        JSONObject response;
        JSONArray messages;
        JSONObject data_p;

        PagedOvertimeList pagedlist;
        String message= "";
        HashMap<String, String> resultMap;

        /**
         * Sends the pending JSON to the path in params[1] as the body in params[2], with JSON
         * content type and the auth header. Status "success" with no "error" key in the body
         * returns "success". A server error object returns "error" and keeps its messages for the
         * alert. "errorConnection" passes through, and any other status returns "error2". A
         * JSONException leaves result empty, which the handler treats like an error.
         */
        protected String createPost(String... params) {
            String[] headers = {"Content-Type", "application/json", "Authorization",FrontEngine.authorization};
            resultMap = FrontEngine.getInstance().postRequest(params[1], params[2], headers,appContext);

            status = resultMap.get("status");
            code = resultMap.get("code");
            data = resultMap.get("data");
            try
            {
                if(status.equals("success"))
                {
                    JSONObject root = new JSONObject(data);
                    if(root.has("error")==false)
                    {
                        response = root.getJSONObject("response");
                        messages = response.getJSONArray("messages");
                        data_p= response.getJSONObject("data");
                        // Builds the model from the new post's data. It is then put first in the
                        // cached feed list, so the feed can show it before a refresh.
                        Post item = new Post(data_p);
                        if (feedsFile.exists()){
                            try {
                                // The feed cache holds a Gson JSON string. If reading fails,
                                // pagedlist stays null, and a new list holding only this post is
                                // built below.
                                String jsonString = (String)ObjectFiles.readObjectFromFile(feedsFile);
                                Gson mapper = new Gson();
                                pagedlist = mapper.fromJson(jsonString, PagedOvertimeList.class);
                            } catch (NotSerializableException e) {
                                e.printStackTrace();
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            // The old file is deleted before the rewrite below. A failed read
                            // therefore still ends with a file that holds just the new post.
                            feedsFile.delete();
                            if (pagedlist != null) {
                                pagedlist.getItems().add(0, item);
                            }
                            else {
                                JSONArray newArray = new JSONArray();
                                newArray.put(data_p);
                                pagedlist = new PagedOvertimeList(newArray);
                            }
                        } else{
                            JSONArray newArray = new JSONArray();
                            newArray.put(data_p);
                            pagedlist = new PagedOvertimeList(newArray);
                        }
                        try {
                            ObjectFiles.writeStringToFile(new Gson().toJson(pagedlist), feedsFile);
                        } catch (NotSerializableException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        if (item.getEvent() != null){
                            if (item.getPhotoUrls() != null && item.getPhotoUrls().size() > 0 && !item.getPhotoUrls().get(0).equals("")){
                                // The local cache name is the last path segment of the URL. For
                                // example, "x/y/z.jpg" is stored as "z.jpg" in mediaDirectory. It
                                // is downloaded only when no file with that name exists.
                                String[] parts = item.getPhotoUrls().get(0).split("/");
                                File file = new File(FrontEngine.mediaDirectory, parts[parts.length-1].toString());
                                if (!file.exists()){
                                    FrontEngine.getInstance().downloadFile(item.getPhotoUrls().get(0));
                                }
                            }

                            // Pictures for the event's going and interested users are fetched the
                            // same way. Users with an empty picture URL are skipped.
                            if (item.getEvent().getGoingUsers() != null && item.getEvent().getGoingUsers().size() > 0){
                                for (Profile prof : item.getEvent().getGoingUsers()){
                                    if (!prof.getPictureUrl().equals("")){
                                        String[] parts = prof.getPictureUrl().split("/");
                                        File file = new File(FrontEngine.mediaDirectory, parts[parts.length-1].toString());
                                        if (!file.exists()){
                                            FrontEngine.getInstance().downloadFile(prof.getPictureUrl());
                                        }
                                    }
                                }
                            }

                            if (item.getEvent().getInterestedUsers() != null && item.getEvent().getInterestedUsers().size() > 0){
                                for (Profile prof : item.getEvent().getInterestedUsers()){
                                    if (!prof.getPictureUrl().equals("")){
                                        String[] parts = prof.getPictureUrl().split("/");
                                        File file = new File(FrontEngine.mediaDirectory, parts[parts.length-1].toString());
                                        if (!file.exists()){
                                            FrontEngine.getInstance().downloadFile(prof.getPictureUrl());
                                        }
                                    }
                                }
                            }
                        }



                        result = "success";
                    }
                    else
                    {
                        response = root.getJSONObject("error");
                        messages = response.getJSONArray("messages");
                        result = "error";
                    }
                }
                else if(status.equals("errorConnection")) result = "errorConnection";
                else result = "error2";
            }
            catch (JSONException e) {e.printStackTrace(); }
            return result;


        }

        /**
         * On success, the draft and image cache are cleared and MainActivity is brought forward
         * with CLEAR_TOP. Any failure re-enables posting and restores the button label. It shows
         * either the network alert or the server's first message, falling back to a generic text
         * when none was parsed.
         */
        protected void handlePostResult(String result) {

            if (result.equals("success")) {

                postButton.setText("Post");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());

                FrontEngine.pendingData = new JSONObject();
                FrontEngine.bitmapCache.clear();
                FrontEngine.feedsFragmentName = "ActivityFeedsFragment";

                Intent i = new Intent(PostEventDateActivity.this , MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

            }

            else if (result.equals("errorConnection")) {

                canPost = true;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

                postButton.setText("Post");
                FrontEngine.getInstance().showAlertDialog(PostEventDateActivity.this, "Alert",getResources().getString(R.string.alert_network_conn));
            }
            else
            {
                canPost = true;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());

                postButton.setText("Post");
                try {
                    FrontEngine.getInstance().showAlertDialog(PostEventDateActivity.this, "Alert", messages != null ? messages.get(0).toString() : "Unable to create the event.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            super.onPostExecute(result);
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return createPost((String[])params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            handlePostResult((String)result);
        }
    }


    /**
     * Uploads every cached image as a multipart POST and collects the names the server returns. On
     * success, its result handler starts CreatePostTask.
     */
    private class UploadPhotosTask extends AsyncTask{

        String status = "";
        String result = "";
        String code = "";
        String data = "";
        String extra = "";
        JSONObject response;
        JSONObject root;
        JSONArray photos;
        JSONArray errors;

        ArrayList<String> uploadedNames = new ArrayList<>();

        HashMap<String, String> resultMap;
        protected String uploadPhotos(String... params) {

            // Fills the FrontEngine byte slots that the parts below read. It must run before the
            // parts are added, or they would carry stale or null bytes.
            storeBitmaps(FrontEngine.bitmapCache);
            String[] headers = {"Authorization", FrontEngine.authorization};
            resultMap = new HashMap<>();

            // With no network, the request is skipped and the status is recorded as
            // "errorConnection" with code "0", since the literal 00000 is just 0.
            if (!FrontEngine.getInstance().isNetworkAvailable(PostEventDateActivity.this)) {
                resultMap.put("status", "errorConnection");
                resultMap.put("code", String.valueOf(00000));
                resultMap.put("data", "");
            } else {
                StringBuilder builder = new StringBuilder();
                HttpClient client = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(FrontEngine.apiBaseUrl + params[0]);
                int headersE = headers.length;
                if (headersE > 0) {
                    // The headers array is read as name and value pairs, stepping by 2. The single
                    // Authorization pair gives one header.
                    for (int i = 0; i < headersE; i += 2) {
                        httpPost.addHeader(headers[i], headers[i + 1]);
                    }
                }

                ProgressMultipartEntity reqEntity = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                    @Override
                    public void onProgress(long totalBytes) {
                        // Percent sent, from bytes written over the total. For example, 250000 of
                        // 1000000 gives 25. uploadTotalBytes is assigned before the request
                        // starts, so the divisor is set by the time this runs.
                        publishProgress((int) ((float)totalBytes/uploadTotalBytes * 100));
                    }
                });

                // Each cached image becomes a "post-photo[]" part. Its bytes come from the slot
                // that storeBitmaps filled for the same index, so the order of the parts follows
                // bitmapCache.
                for (int i = 0; i < FrontEngine.bitmapCache.size(); i++) {
                    switch (i) {
                        case 0:
                            reqEntity.addPart("post-photo[]", new ByteArrayBody(FrontEngine.imageBytes, "image/jpg", "file.jpg"));
                            break;
                        case 1:
                            reqEntity.addPart("post-photo[]", new ByteArrayBody(FrontEngine.thumbnailBytes, "image/jpg", "file.jpg"));
                            break;
                        case 2:
                            reqEntity.addPart("post-photo[]", new ByteArrayBody(FrontEngine.videoBytes, "image/jpg", "file.jpg"));
                            break;
                        case 3:
                            reqEntity.addPart("post-photo[]", new ByteArrayBody(FrontEngine.attachmentBytes, "image/jpg", "file.jpg"));
                            break;
                        case 4:
                            reqEntity.addPart("post-photo[]", new ByteArrayBody(FrontEngine.signatureBytes, "image/jpg", "file.jpg"));
                            break;
                        default:
                            reqEntity.addPart("post-photo[]", new ByteArrayBody(FrontEngine.imageBytes, "image/jpg", "file.jpg"));
                            break;

                    }
                }
                // Read after all parts are added, so the total covers the whole body.
                uploadTotalBytes = reqEntity.getContentLength();
                int statusCode = 0;
                httpPost.setEntity(reqEntity);
                try {
                    HttpResponse serverResponse = null;
                    serverResponse = client.execute(httpPost);
                    statusCode = serverResponse.getStatusLine().getStatusCode();
                    HttpEntity entity = serverResponse.getEntity();
                    InputStream content = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                    String s = "";
                    // Joins the body line by line without the line breaks. That is enough for the
                    // JSON parse below.
                    while ((s = reader.readLine()) != null) {
                        builder.append(s);
                    }
                    // Only HTTP 200 counts as success. Any other code is recorded as "error" with
                    // the body kept. An exception is recorded as "errorConnection" with whatever
                    // status code was reached, or 0 if no response arrived.
                    if (statusCode == HttpStatus.SC_OK) {
                        resultMap.put("status", "success");
                        resultMap.put("code", String.valueOf(statusCode));
                        resultMap.put("data", builder.toString());
                    } else {
                        resultMap.put("status", "error");
                        resultMap.put("code", String.valueOf(statusCode));
                        resultMap.put("data", builder.toString());
                    }
                } catch (ClientProtocolException e) {
                    resultMap.put("status", "errorConnection");
                    resultMap.put("code", String.valueOf(statusCode));
                    resultMap.put("data", "");
                } catch (IOException e) {
                    resultMap.put("status", "errorConnection");
                    resultMap.put("code", String.valueOf(statusCode));
                    resultMap.put("data", "");
                } catch (Exception e) {
                    resultMap.put("status", "errorConnection");
                    resultMap.put("code", String.valueOf(statusCode));
                    resultMap.put("data", "");
                }
            }

            status = resultMap.get("status");
            code = resultMap.get("code");
            data = resultMap.get("data");
            try
            {
                if(status.equals("success"))
                {
                    root = new JSONObject(data);
                    if(root.has("error")==false)
                    {
                        response = root.getJSONObject("response");
                        // The server's response.data array holds one object per stored photo. Each
                        // "name" is kept in the same order.
                        photos = response.getJSONArray("data");

                        if (photos.length() > 0){

                            for (int i = 0 ; i < photos.length(); i++){
                                JSONObject photo = photos.getJSONObject(i);
                                uploadedNames.add(photo.get("name").toString());
                            }
                        }

                        result = "success";
                    }
                    else
                    {
                        response = root.getJSONObject("error");
                        errors = response.getJSONArray("messages");
                        result = "error";
                    }
                }
                else if(status.equals("errorConnection")) result = "errorConnection";
                else result = "error2";
            }
            catch (JSONException e) {e.printStackTrace(); }
            return result;
        }

        protected void handleUploadResult(String result) {

            // Adds the uploaded names to pendingData as a "photos" array, then sends the post with
            // them. A successful upload therefore always leads straight into post creation.
            if (result.equals("success")) {
                JSONArray tempPhotoArray = new JSONArray();
                for (String s : uploadedNames){
                    tempPhotoArray.put(s);
                }
                JSONObject photoUpload = new JSONObject();

                try {
                    FrontEngine.pendingData.put("photos", tempPhotoArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new CreatePostTask().execute(new String[]{"post", "post/create", FrontEngine.pendingData.toString()});
            }

            else if (result.equals("errorConnection")) {
                canPost = true;
                postButton.setText("Post");
                FrontEngine.getInstance().showAlertDialog(PostEventDateActivity.this, "Alert",getResources().getString(R.string.alert_network_conn));
            }
            else
            {
                // Re-enables posting and restores the label. It alerts with the server's first
                // error message, or a generic text when none was parsed.
                canPost = true;
                postButton.setText("Post");
                try {
                    FrontEngine.getInstance().showAlertDialog(PostEventDateActivity.this, "Alert", errors != null ? errors.get(0).toString() : "Unable to upload the image.");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            super.onPostExecute(result);
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return uploadPhotos((String[])params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Object result) {
            handleUploadResult((String)result);
        }
    }
}
