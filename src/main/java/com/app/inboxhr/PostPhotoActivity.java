/*
 * Builds a photo post: the user adds up to five photos, writes text, chooses whether to notify
 * everyone, and sends the post. The draft lives in shared FrontEngine state (bitmapCache,
 * pendingMessage, isActive, pendingUri), because the activity relaunches itself after each added
 * photo and rebuilds its screen from that state in onCreate. A camera photo is taken into a temp
 * file, rotated by its EXIF orientation in onActivityResult, scaled to 1000 px wide by
 * ResizeBitmapTask, and appended to bitmapCache before the relaunch. Posting runs
 * UploadImagesTask, which compresses the bitmaps into FrontEngine byte slots, sends them as one
 * multipart request and collects the returned file names; its onPostExecute then starts
 * CreatePostTask with a JSON body naming those files. The progress bar runs 0–80% during upload,
 * then 90, 95 and 100 as the steps finish. Success, Back and the cross button all clear the shared
 * draft and go to MainActivity or EventActivity, depending on parentPostId.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Profile;
import com.squareup.picasso.Picasso;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostPhotoActivity extends NotificationActivity {

    ImageView iconImage, userImage, postTick;
    RelativeLayout toolbarLayout, mainBgLayout, footerLayout, checkboxLayout, loadingLayout, addButtonLayout;
    TextView titleText, checkboxMessage, postButton, progressText;
    TextView takePhotoText, selectText, selectCancelText;
    ImageButton crossButton;
    EditText sayEditText;
    View separatorBarOne, separatorBarTwo, separatorBarThree, separatorBarFour;
    LinearLayout alertLayout, imagesLayout;
    /**
     * Rebuilt for each camera result in onActivityResult and passed to Bitmap.createBitmap to turn
     * the photo upright.
     */
    Matrix rotationMatrix;

    // Maps an EXIF orientation value to a rotation in degrees
    private static int orientationToDegrees(int orientation) {
        // Only the three pure rotations map to a non-zero angle; for example
        // ORIENTATION_ROTATE_270 gives 270, while NORMAL, UNDEFINED and the flipped or transposed
        // values all give 0, so those photos are not rotated.
        return orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90 : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180 : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
    }

    private ProgressBar progressBar;

    boolean enabled = true;
    /**
     * Gates the Post button. The text watcher sets it, a started upload clears it so repeated taps
     * start nothing, and the failure branches of both tasks set it again.
     */
    boolean hasText = false;
    /**
     * Total multipart size in bytes, set just before the request runs; the upload progress
     * listener divides the bytes sent by it to get a percentage.
     */
    long uploadContentLength = 0;
    /**
     * Read from the "post_parent_id" intent extra in onCreate and sent as "post_parent_id" in the
     * post body. 0 means no parent, and then every exit goes to MainActivity instead of
     * EventActivity.
     */
    int parentPostId = 0;

    /**
     * Replaced with a new Dialog each time showUploadDialog runs; the click listeners dismiss
     * whichever instance is current.
     */
    Dialog uploadDialog;

    /**
     * Returns a new empty file in a "temp" folder under the external storage root.
     * File.createTempFile puts a generated number between prefix and extension, so the call below
     * yields names like "picture" + digits + ".jpg". mkdir makes only the last folder level; if it
     * cannot create it, createTempFile throws IOException.
     */
    public File createTempImageFile(String prefix, String extension) throws IOException {
        File mFolder;
        File mStorageDir = Environment.getExternalStorageDirectory();
        String mPath = null;
        mPath = mStorageDir.getAbsolutePath() + "/temp/";
        mFolder = new File(mPath);
        if (!mFolder.exists()) {
            mFolder.mkdir();
        }
        return File.createTempFile(prefix, extension, mFolder);
    }

    /**
     * Compresses each bitmap to JPEG at quality 70 and stores the bytes in one FrontEngine field
     * by index: 0 imageBytes, 1 thumbnailBytes, 2 videoBytes, 3 attachmentBytes, 4 signatureBytes.
     * UploadImagesTask reads the same fields in the same index order, so the two switches must be
     * changed together. An index of 5 or more would overwrite imageBytes, but the add button stops
     * bitmapCache at five.
     */
    public String saveBitmapsToEngine(ArrayList<Bitmap> b) {
        for (int i = 0; i < b.size(); i++) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            b.get(i).compress(Bitmap.CompressFormat.JPEG, 70, baos);
            byte[] byteArray = baos.toByteArray();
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
     * Returns true when FrontEngine has both a profile and a session. Otherwise it starts Splash
     * with NEW_TASK and CLEAR_TASK, which empties the task's back stack, and returns false;
     * onCreate then skips all of its setup.
     */
    public boolean isSessionValid(Activity currentActivity) {
        try {
            if (FrontEngine.getInstance().getProfile() != null || FrontEngine.getInstance().getProfile() instanceof Profile) {
                if (FrontEngine.getInstance().getSession() != null || FrontEngine.getInstance().getSession() instanceof BrandTheme) {

                    return true;

                } else {

                    Intent backToHome = new Intent(currentActivity, Splash.class);
                    backToHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(backToHome);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                    return false;
                }
            } else {
                Intent backToHome = new Intent(currentActivity, Splash.class);
                backToHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(backToHome);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

                return false;
            }

        } catch (NullPointerException ne) {
            // A NullPointerException anywhere in the checks also counts as no session and sends
            // the user to Splash.
            ne.printStackTrace();
            Intent backToHome = new Intent(currentActivity, Splash.class);
            backToHome.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(backToHome);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);

            return false;
        }
    }

    /**
     * The dialog is not cancelable, so it closes only through one of its three options. All three
     * call dismiss(), so the dialog's window is released once an option is chosen.
     */
    public void showUploadDialog() {
        uploadDialog = new Dialog(PostPhotoActivity.this, android.R.style.Theme_Light_NoTitleBar);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Clearing the blur and using a transparent window background leaves only the layout's own
        // views visible over the activity.
        uploadDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        uploadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Because the dialog is not cancelable, Back and outside taps do nothing while it is open.
        uploadDialog.setCancelable(false);
        uploadDialog.setContentView(R.layout.upload_dialog);
        takePhotoText = (TextView) uploadDialog.findViewById(R.id.upload_dialog_take_photo);
        selectText = (TextView) uploadDialog.findViewById(R.id.upload_dialog_select);
        selectCancelText = (TextView) uploadDialog.findViewById(R.id.upload_dialog_select_cancel);

        takePhotoText.setTypeface(mediumFont);
        selectText.setTypeface(mediumFont);
        selectCancelText.setTypeface(mediumFont);

        takePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first so it is gone when the camera returns to this activity.
                uploadDialog.dismiss();
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                File photo = null;

                try {
                    // The temp file is made only to get a fresh, unique path. Deleting it straight
                    // away leaves that path for the camera app to write the photo to.
                    photo = createTempImageFile("picture", ".jpg");
                    photo.delete();
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the file cannot be made, the method returns and no camera is launched.
                    return;
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    return;
                }

                // Kept in shared FrontEngine state, where onActivityResult reads the same path
                // back to load the captured photo.
                FrontEngine.pendingUri = Uri.fromFile(photo);

                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FrontEngine.pendingUri);
                // 1888 is the request code matched in onActivityResult to handle the camera
                // result.
                startActivityForResult(cameraIntent, 1888);
            }
        });

        selectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadDialog.dismiss();
                uploadDialog.dismiss();

                // Picking from storage happens in SelectPhotoActivity, started with startActivity,
                // so no result comes back to onActivityResult for this option.
                Intent selectIntent = new Intent(PostPhotoActivity.this, SelectPhotoActivity.class);
                selectIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(selectIntent);
                overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });

        selectCancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadDialog.dismiss();
            }
        });

        uploadDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1888:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        ExifInterface ei = new ExifInterface(FrontEngine.pendingUri.getPath());

                        // A photo with no orientation tag reads as ORIENTATION_NORMAL, which maps
                        // to 0 degrees.
                        int originalOrientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                        int rotationAngle = 0;
                        rotationAngle = orientationToDegrees(originalOrientation);

                        rotationMatrix = new Matrix();
                        // For any value orientationToDegrees does not know, the angle is 0, so the
                        // matrix stays identity whether or not preRotate runs.
                        if (originalOrientation != ExifInterface.ORIENTATION_UNDEFINED)
                            rotationMatrix.preRotate(rotationAngle);

                        ContentResolver cr = getContentResolver();
                        // Tells observers of this Uri that its content changed, since the camera
                        // wrote the file outside this app's resolver.
                        cr.notifyChange(FrontEngine.pendingUri, null);
                        Bitmap thePreImage = MediaStore.Images.Media.getBitmap(getContentResolver(), FrontEngine.pendingUri);
                        // Applies the rotation with filtering. For example, a 4000x3000 photo
                        // tagged ROTATE_90 comes back as 3000x4000.
                        thePreImage = Bitmap.createBitmap(thePreImage, 0, 0, thePreImage.getWidth(), thePreImage.getHeight(), rotationMatrix, true);

                        // Scaling runs off the UI thread; the task adds the result to bitmapCache
                        // and relaunches this activity.
                        new ResizeBitmapTask().execute(thePreImage);

                    } catch (IOException io) {
                        io.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        // OutOfMemoryError is an Error, not an Exception, so it needs its own
                        // catch; a very large photo then leaves the draft unchanged.
                        e.printStackTrace();
                    }
                }
                break;

            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    Uri imageUri = data.getData();
                    try {
                        Bitmap image = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Shows the progress overlay, scales the photo on a background thread, then on the UI thread
     * adds it to the draft and restarts this screen so the new thumbnail shows.
     */
    private class ResizeBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            utils.showProgress("show", PostPhotoActivity.this);
        }

        @Override
        protected Bitmap doInBackground(Bitmap... imgage) {
            Bitmap b = imgage[0];
            // Keeps the aspect ratio at a fixed width of 1000. A 3000x4000 photo has a ratio of
            // 0.75, so 1000 / 0.75 gives a height of 1333. A 5000x2 photo gives 1000 / 2500 = 0.4,
            // which truncates to 0, so Math.max raises it to 1 to avoid a zero height. Photos
            // narrower than 1000 px are scaled up.
            int destHeight = Math.max(1, (int) (1000 / ((float) b.getWidth() / b.getHeight())));
            b = Bitmap.createScaledBitmap(b, 1000, destHeight, true);
            return b;
        }

        @Override
        protected void onPostExecute(Bitmap b) {
            super.onPostExecute(b);
            utils.showProgress("dismiss", PostPhotoActivity.this);
            // Appending before the relaunch matters, because the new onCreate draws its thumbnails
            // from bitmapCache.
            FrontEngine.bitmapCache.add(b);
            Intent intent = new Intent(PostPhotoActivity.this, PostPhotoActivity.class);
            // CLEAR_TOP drops any activities above PostPhotoActivity in the stack, so the relaunch
            // comes back to this screen rather than stacking another copy on top.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }
    }

    /**
     * Back discards the draft. Shared text, images, photo paths and positions are cleared, and
     * the notify-all flag isActive returns to true before leaving.
     */
    @Override
    public void onBackPressed() {
        // hiding keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard first so it does not stay open over the next screen.
        imm.hideSoftInputFromWindow(sayEditText.getWindowToken(), 0);

        FrontEngine.pendingMessage = "";
        FrontEngine.bitmapCache.clear();
        FrontEngine.isActive = true;
        FrontEngine.imageUrls.clear();
        FrontEngine.thumbUrls.clear();

        // A post with no parent returns to the feed in MainActivity; a reply goes back to
        // EventActivity. Both set feedsFragmentName the same way.
        if (parentPostId == 0) {
            FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
            Intent updatesIntent = new Intent(this, MainActivity.class);
            updatesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(updatesIntent);
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        } else {
            FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
            Intent eventIntent = new Intent(this, EventActivity.class);
            eventIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(eventIntent);
            overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView has to run before the session check, because the views below are looked
        // up only after that check passes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_photo);

        // setStatusBarColor exists only from Lollipop on, so older devices keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        }

        // If the session check fails, Splash has already been started and none of the views below
        // are set up or wired.
        if (isSessionValid(this)) {

            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);

            ActionBar actionBar = getSupportActionBar();
            LayoutInflater inflator = PostPhotoActivity.this.getLayoutInflater();
            View actionView = inflator.inflate(R.layout.actionbar, null);
            actionBar.setCustomView(actionView);
            // The custom action bar view is placed inside a Toolbar; zero content insets let it
            // span the full width with no left gap.
            Toolbar parent = (Toolbar) actionView.getParent();
            parent.setContentInsetsAbsolute(0, 0);

            // Defaults to 0 when the extra is missing, which treats this as a post with no parent.
            parentPostId = getIntent().getIntExtra("post_parent_id", 0);

            toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
            titleText = (TextView) findViewById(R.id.actionbar_title);
            userImage = (ImageView) findViewById(R.id.actionbar_user_image);
            iconImage = (ImageView) findViewById(R.id.actionbar_icon);
            crossButton = (ImageButton) findViewById(R.id.actionbar_cross);
            titleText.setTypeface(lightFont);

            loadingLayout = (RelativeLayout) findViewById(R.id.loading_rl);

            titleText.setText("Post Photos");
            // Dynamic Theme Settings
            titleText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());

            toolbarLayout.setBackgroundResource(R.mipmap.header);

            // The icon file name is the last "/"-separated part of the session's icon URL; for
            // example "a/b/logo.png" gives "logo.png".
            String finalHeaderIcon = utils.getLastSplitPart(FrontEngine.getInstance().getSession().getIconUrl(), "/");
            File iconFileOne = new File(FrontEngine.mediaDirectory, finalHeaderIcon);
            File iconFileTwo = new File(this.getFilesDir(), finalHeaderIcon);
            // The icon is looked for first in FrontEngine.mediaDirectory, then in the app's
            // private files folder, and otherwise the bundled company icon is used. Picasso shows
            // the same icon as placeholder and on load errors.
            if (iconFileOne.exists()) {
                Picasso.with(this).load(iconFileOne).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(iconImage);
            } else if (iconFileTwo.exists()) {
                Picasso.with(this).load(iconFileTwo).placeholder(R.mipmap.nav_company_icon).error(R.mipmap.nav_company_icon).into(iconImage);
            } else {
                iconImage.setImageResource(R.mipmap.nav_company_icon);
            }

            // The cross discards the draft and leaves exactly as Back does, using the same
            // parentPostId choice of destination.
            crossButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrontEngine.bitmapCache.clear();
                    FrontEngine.pendingMessage = "";
                    // hiding keyboard
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(sayEditText.getWindowToken(), 0);

                    FrontEngine.isActive = true;
                    FrontEngine.bitmapCache.clear();
                    FrontEngine.imageUrls.clear();
                    FrontEngine.thumbUrls.clear();

                    if (parentPostId == 0) {
            FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                        Intent updatesIntent = new Intent(PostPhotoActivity.this, MainActivity.class);
                        updatesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(updatesIntent);
                        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                    } else {
            FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                        Intent eventIntent = new Intent(PostPhotoActivity.this, EventActivity.class);
                        eventIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(eventIntent);
                        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                    }
                }
            });

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // Opens the keyboard on entry so the user can type straight away; Post, Back, cross
            // and the add button each hide it again.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            mainBgLayout = (RelativeLayout) findViewById(R.id.main_bg);
            footerLayout = (RelativeLayout) findViewById(R.id.post_photos_footer_rl);
            checkboxMessage = (TextView) findViewById(R.id.post_photos_checkboxmessage);
            postButton = (TextView) findViewById(R.id.post_photos_post);
            progressText = (TextView) findViewById(R.id.image_progressBar_text);
            progressBar = (ProgressBar) findViewById(R.id.image_progressBar);
            sayEditText = (EditText) findViewById(R.id.post_photo_say_something);
            postTick = (ImageView) findViewById(R.id.post_photos_tick);
            postTick.setVisibility(View.VISIBLE);
            checkboxLayout = (RelativeLayout) findViewById(R.id.post_photos_checkbox);
            alertLayout = (LinearLayout) findViewById(R.id.post_photos_alert_ll);
            imagesLayout = (LinearLayout) findViewById(R.id.post_photos_images_ll);
            addButtonLayout = (RelativeLayout) findViewById(R.id.post_photo_addbutton);
            separatorBarOne = findViewById(R.id.post_photo_bar_1);
            separatorBarTwo = findViewById(R.id.post_photos_bar_2);
            separatorBarFour = findViewById(R.id.post_photos_bar_4);
            separatorBarThree = findViewById(R.id.post_photos_bar_3);

            // The draft text lives in FrontEngine.pendingMessage, so it survives the relaunch that
            // follows each added photo. Restoring it also restores hasText, which enables Post.
            if (FrontEngine.pendingMessage.length() > 0) {
                sayEditText.setText(FrontEngine.pendingMessage);
                hasText = true;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
            } else {
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            }

            // The notify-all flag isActive also lives in FrontEngine, so the tick keeps its state across
            // relaunches.
            if (FrontEngine.isActive) {
                postTick.setVisibility(View.VISIBLE);
            } else {
                postTick.setVisibility(View.GONE);
            }

            // Rebuilds the thumbnail row from the shared bitmaps each time the activity is
            // created.
            if (FrontEngine.bitmapCache.size() > 0) {
                // limit is the smaller of the cache size and 5; for example, 7 cached bitmaps
                // would draw only 5 thumbnails.
                int limit = FrontEngine.bitmapCache.size();
                if (FrontEngine.bitmapCache.size() > 5) {
                    limit = 5;
                } else {
                    limit = FrontEngine.bitmapCache.size();
                }

                for (int n = 0; n < limit; n++) {
                    ImageView mImageView = new ImageView(this);
                    // The tag stores the thumbnail's index in bitmapCache.
                    mImageView.setTag(n);
                    LinearLayout.LayoutParams mLayoutParams = null;

                    // Thumbnail size and left margin are in pixels and step with
                    // FrontEngine.pendingCount: above 2000 gives 150 px with a 25 px margin, above
                    // 1500 gives 120/20, above 800 gives 90/15, and anything else gives 60/12. For
                    // example, 1600 gives 120x120 with a 20 px margin.
                    if (FrontEngine.pendingCount > 2000) {
                        mLayoutParams = new LinearLayout.LayoutParams(150, 150);
                        mLayoutParams.setMargins(25, 0, 0, 0);
                    } else if (FrontEngine.pendingCount > 1500) {
                        mLayoutParams = new LinearLayout.LayoutParams(120, 120);
                        mLayoutParams.setMargins(20, 0, 0, 0);
                    } else if (FrontEngine.pendingCount > 800) {
                        mLayoutParams = new LinearLayout.LayoutParams(90, 90);
                        mLayoutParams.setMargins(15, 0, 0, 0);
                    } else {
                        mLayoutParams = new LinearLayout.LayoutParams(60, 60);
                        mLayoutParams.setMargins(12, 0, 0, 0);
                    }
                    mImageView.setImageBitmap(FrontEngine.bitmapCache.get(n));
                    mImageView.setLayoutParams(mLayoutParams);
                    // CENTER_CROP fills the square and trims the longer side, so the scaled
                    // 1000-wide photos show without letterboxing.
                    mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imagesLayout.addView(mImageView);
                }
            }

            // Set fonts for controls
            checkboxMessage.setTypeface(lightFont);
            postButton.setTypeface(boldFont);
            sayEditText.setTypeface(lightFont);
            progressText.setTypeface(lightFont);

            sayEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // FrontEngine.pendingMessage always mirrors the field. Only text with at least one
                    // non-whitespace character sets hasText and the active color. A
                    // whitespace-only draft is stored but cannot be posted.
                    if (s.length() > 0) {
                        String content = String.valueOf(s);
                        FrontEngine.pendingMessage = content;
                        if (content.matches("^\\s*$")) {
                            FrontEngine.pendingMessage = content;
                            hasText = false;
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                        } else {
                            hasText = true;
                            postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                        }
                    } else {
                        FrontEngine.pendingMessage = "";
                        hasText = false;
                        postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Dynamic Theme Settings
            sayEditText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            sayEditText.setHintTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            progressText.setTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            checkboxMessage.setHintTextColor(FrontEngine.getInstance().getSession().getMainTextColor());

            separatorBarOne.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            separatorBarTwo.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            separatorBarFour.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            separatorBarThree.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());

            postTick.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryTextColor(), PorterDuff.Mode.SRC_ATOP);
            mainBgLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());
            addButtonLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());

            // A rounded rectangle with 5 px corners and a 2 px border in the separator color, used
            // below as the checkbox background.
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor()); // Changes this drawable to use a single color instead of a gradient
            gd.setCornerRadii(new float[]{5, 5, 5, 5, 5, 5, 5, 5});
            gd.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());

            // progress bar
            float[] outerR = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
            RoundRectShape r = new RoundRectShape(outerR, null, null);
            ShapeDrawable shapeDrawable = new ShapeDrawable(r);
            progressBar.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            shapeDrawable.getPaint().setColor(Integer.valueOf(FrontEngine.getInstance().getSession().getMainBackgroundColor()));
            // A ClipDrawable shows only the part of its drawable set by its level, clipped from
            // the left, which ProgressBar drives from the progress value; the unfilled part shows
            // the bar's own background color.
            ClipDrawable progress = new ClipDrawable(shapeDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
            progressBar.setProgressDrawable(progress);

            // setBackground was added in Jelly Bean, so older versions use the deprecated
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                checkboxLayout.setBackgroundDrawable(gd);
            } else {
                checkboxLayout.setBackground(gd);
            }

            Drawable tick = getResources().getDrawable(R.mipmap.check_icon);
            tick.setColorFilter(FrontEngine.getInstance().getSession().getSecondaryColor(), PorterDuff.Mode.SRC_IN);

            postButton.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_DONE) {
                    }
                    return false;
                }
            });

            // Posting needs non-blank text (hasText), a network connection and at least one photo.
            // Without text the tap does nothing; the other two cases show an alert.
            postButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasText) {
                        // hiding keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(sayEditText.getWindowToken(), 0);
                        if (utils.isNetworkConnected(PostPhotoActivity.this)) {
                            if(FrontEngine.bitmapCache.size() > 0) {
                                String test = sayEditText.getText().toString();
                                // Starts the upload step; its onPostExecute starts CreatePostTask
                                // with the post body, which reads the description from sayEditText
                                // again.
                                new UploadImagesTask().execute("post/upload", test);
                                // hasText is cleared at once so more taps cannot start a second
                                // upload while this one runs.
                                hasText = false;
                                postButton.setText("Posting");
                            }else{
                                FrontEngine.getInstance().showAlertDialog(PostPhotoActivity.this, "Alert", "Please select an image to post.");
                            }
                        } else {
                            FrontEngine.getInstance().showAlertDialog(PostPhotoActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
                        }
                    }
                }
            });

            alertLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles the shared notify-all flag isActive. The tick's visibility always mirrors
                    // it, and its value is sent as "notify_all".
                    if (!FrontEngine.isActive) {
                        FrontEngine.isActive = true;
                        postTick.setVisibility(View.VISIBLE);
                    } else {
                        FrontEngine.isActive = false;
                        postTick.setVisibility(View.GONE);
                    }
                }
            });

            // Refuses a sixth photo. This limit matches the five byte slots used by
            // saveBitmapsToEngine and UploadImagesTask and the five thumbnails drawn in onCreate.
            addButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(sayEditText.getWindowToken(), 0);
                    if (FrontEngine.getInstance().bitmapCache.size() >= 5) {
                        FrontEngine.getInstance().showAlertDialog(PostPhotoActivity.this, "Alert", getResources().getString(R.string.five_images_max));
                    } else {
                        showUploadDialog();
                    }

                }
            });
        }
    }

    /**
     * Second step of posting. It sends the JSON post body and, on success, clears the draft and
     * leaves; on failure it restores the Post button so the user can try again. params[1] is the
     * endpoint path and params[2] is the JSON body.
     */
    private class CreatePostTask extends AsyncTask<String, Void, String> {

        String status = "";
        String result = "";
        String code = "";
        String data = "";
        String errorText = "";
        HashMap<String, String> responseMap;
        JSONObject rootObject;
        JSONObject responseObject;
        JSONArray messages;

        @Override
        protected String doInBackground(String... params) {

            String[] headers = {
                    "Content-Type", "application/json",
                    "Authorization", FrontEngine.authorization
            };
            // postRequest returns a map whose "status", "code" and "data" entries are read below.
            // The JSON content type matches the body built in UploadImagesTask.onPostExecute.
            responseMap = FrontEngine.getInstance().postRequest(params[1], params[2], headers, appContext);
            status = responseMap.get("status");
            code = responseMap.get("code");
            data = responseMap.get("data");

            try {
                // "success" here means the request itself worked; the body can still carry an
                // "error" object, which is reported as an error.
                if (status.equals("success")) {
                    rootObject = new JSONObject(data);

                    if (rootObject.has("error")) {
                        responseObject = rootObject.getJSONObject("error");
                        messages = responseObject.getJSONArray("messages");
                        result = "error";
                    } else {
                        responseObject = rootObject.getJSONObject("response");
                        messages = responseObject.getJSONArray("messages");
                        result = "success";
                    }
                } else if (status.equals("errorConnection")) {
                    result = "errorConnection";
                } else {
                    result = "error2";
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            // Returns "success", "error", "errorConnection" or "error2". If the body is not valid
            // JSON, result stays "" and onPostExecute handles it in the general error branch.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("success")) {

                // Update progress bar
                progressBar.setProgress(100);
                progressText.setText("Uploading images " + 100 + "%");

                // Writes "YES" under the key "IS_APP_CLOSED_POSTS" in the shared preferences
                // editor and commits it synchronously.
                prefsEditor.putString("IS_APP_CLOSED_POSTS", "YES").commit();

                postButton.setText("Post");
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());

                // Clears the shared draft as Back does, so the next visit to this screen starts
                // empty with notify-all on.
                FrontEngine.pendingMessage = "";
                FrontEngine.bitmapCache.clear();
                FrontEngine.isActive = true;
                FrontEngine.imageUrls.clear();
                FrontEngine.thumbUrls.clear();

                if (parentPostId == 0) {
            FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                    Intent updatesIntent = new Intent(PostPhotoActivity.this, MainActivity.class);
                    updatesIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(updatesIntent);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                } else {
            FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                    Intent eventIntent = new Intent(PostPhotoActivity.this, EventActivity.class);
                    eventIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(eventIntent);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            } else if (result.equals("errorConnection")) {
                // A connection failure keeps the draft and photos, hides the overlay and makes
                // Post tappable again.
                progressBar.clearAnimation();
                loadingLayout.setVisibility(View.GONE);
                postButton.setText("Post");
                hasText = true;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                FrontEngine.getInstance().showAlertDialog(PostPhotoActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
            } else {
                progressBar.clearAnimation();
                postButton.setText("Post");
                hasText = true;
                postButton.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                loadingLayout.setVisibility(View.GONE);
                try {
                    // Shows the first server message when the response had an "error" object;
                    // otherwise, for example on a non-200 status or bad JSON, messages is null and
                    // the fixed text is shown.
                    FrontEngine.getInstance().showAlertDialog(PostPhotoActivity.this, "Alert", messages != null ? messages.get(0).toString() : "Unable to create the post. Please try again.");
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Update progress bar
            progressBar.setProgress(95);
            progressText.setText("Uploading images " + 95 + "%");
        }
    }

    /**
     * First step of posting. It uploads every cached photo in one multipart request, reporting
     * progress, and on success gathers the stored file names and starts CreatePostTask. params[0]
     * is the endpoint path, appended to FrontEngine.apiBaseUrl.
     */
    private class UploadImagesTask extends AsyncTask<String, Integer, String> {
        String status = "";
        String result = "";
        String code = "";
        String data = "";
        String errorText = "";
        HashMap<String, String> responseMap;
        JSONObject rootObject;
        JSONObject responseObject;
        JSONArray errorMessages;
        JSONArray photos;
        ArrayList<String> photoNames = new ArrayList<String>();

        @Override
        protected String doInBackground(String... params) {
            // Compression runs here on the background thread, filling the FrontEngine byte fields
            // that the parts below read.
            saveBitmapsToEngine(FrontEngine.bitmapCache);
            String[] headers = {
                    "Authorization", FrontEngine.authorization
            };

            responseMap = new HashMap<String, String>();

            if (FrontEngine.getInstance().isNetworkAvailable(PostPhotoActivity.this)) {
                StringBuilder sb = new StringBuilder();
                HttpClient httpClient = new DefaultHttpClient();
                int statusCode = 0;

                HttpPost httpPost = new HttpPost(FrontEngine.apiBaseUrl + params[0]);

                // headers is a flat array of name/value pairs, so the loop steps by two; an
                // odd-length array would throw ArrayIndexOutOfBoundsException.
                int headerLen = headers.length;
                if (headerLen > 0) {
                    for (int i = 0; i < headerLen; i = i + 2) {
                        httpPost.addHeader(headers[i], headers[i + 1]); // even numbers are keys and odd numbers are values
                    }
                }

                ProgressMultipartEntity multipartContent = new ProgressMultipartEntity(new ProgressMultipartEntity.ProgressListener() {
                    @Override
                    public void onProgress(long num) {
                        // Turns bytes sent into a percent of the total. For example, 300000 of
                        // 600000 bytes gives 50. uploadContentLength is set before execute, so it
                        // holds the full size while the transfer runs.
                        publishProgress((int) ((num / (float) uploadContentLength) * 100));
                    }
                });

                // One part per cached bitmap, each named "post-photo[]" with the same file name.
                // The order follows the index slots filled by saveBitmapsToEngine, so the server
                // receives the photos in the order they were added.
                for (int i = 0; i < FrontEngine.bitmapCache.size(); i++) {
                    switch (i) {
                        case 0:
                            multipartContent.addPart("post-photo[]", new ByteArrayBody(FrontEngine.imageBytes, "image/jpg", "file.jpg"));
                            break;
                        case 1:
                            multipartContent.addPart("post-photo[]", new ByteArrayBody(FrontEngine.thumbnailBytes, "image/jpg", "file.jpg"));
                            break;
                        case 2:
                            multipartContent.addPart("post-photo[]", new ByteArrayBody(FrontEngine.videoBytes, "image/jpg", "file.jpg"));
                            break;
                        case 3:
                            multipartContent.addPart("post-photo[]", new ByteArrayBody(FrontEngine.attachmentBytes, "image/jpg", "file.jpg"));
                            break;
                        case 4:
                            multipartContent.addPart("post-photo[]", new ByteArrayBody(FrontEngine.signatureBytes, "image/jpg", "file.jpg"));
                            break;
                        default:
                            multipartContent.addPart("post-photo[]", new ByteArrayBody(FrontEngine.imageBytes, "image/jpg", "file.jpg"));
                            break;
                    }
                }

                // Must be read before the request starts so the progress listener divides by the
                // real total.
                uploadContentLength = multipartContent.getContentLength();
                httpPost.setEntity(multipartContent);

                try {
                    HttpResponse response = httpClient.execute(httpPost);
                    statusCode = response.getStatusLine().getStatusCode();
                    InputStream is = response.getEntity().getContent();
                    BufferedReader br = new BufferedReader(new InputStreamReader(is));
                    String tempStr = null;
                    // The whole response body is read into one string, with line breaks removed,
                    // before the status is checked.
                    while ((tempStr = br.readLine()) != null) {
                        sb.append(tempStr);
                    }

                    // Only HTTP 200 counts as success; any other code keeps the body so its error
                    // JSON can be parsed below.
                    if (statusCode == 200) {
                        responseMap.put("status", "success");
                        responseMap.put("code", String.valueOf(statusCode));
                        responseMap.put("data", sb.toString());
                    } else {
                        responseMap.put("status", "error");
                        responseMap.put("code", String.valueOf(statusCode));
                        responseMap.put("data", sb.toString());
                    }

                } catch (ClientProtocolException ce) {
                    responseMap.put("status", "errorConnection");
                    responseMap.put("code", String.valueOf(statusCode));
                    responseMap.put("data", "");
                } catch (IOException ie) {
                    responseMap.put("status", "errorConnection");
                    responseMap.put("code", String.valueOf(statusCode));
                    responseMap.put("data", "");
                } catch (Exception e) {
                    responseMap.put("status", "errorConnection");
                    responseMap.put("code", String.valueOf(statusCode));
                    responseMap.put("data", "");
                } finally {
                    // Runs on every path, releasing the client's connections whether the request
                    // succeeded or threw.
                    httpClient.getConnectionManager().shutdown();
                }

            } else {
                // With no network, no request is made, and the result matches a failed connection
                // with code 0.
                responseMap.put("status", "errorConnection");
                responseMap.put("code", String.valueOf(0));
                responseMap.put("data", "");
            }

            status = responseMap.get("status");
            code = responseMap.get("code");
            data = responseMap.get("data");

            try {
                if (status.equals("success")) {
                    rootObject = new JSONObject(data);

                    if (rootObject.has("error")) {
                        responseObject = rootObject.getJSONObject("error");
                        errorMessages = responseObject.getJSONArray("messages");
                        result = "error";
                    } else {
                        responseObject = rootObject.getJSONObject("response");
                        // Each entry of response.data must have a "name"; those names are what the
                        // post body later lists under "photos".
                        photos = responseObject.getJSONArray("data");

                        if (photos.length() > 0) {
                            for (int i = 0; i < photos.length(); i++) {
                                JSONObject unitElement = photos.getJSONObject(i);
                                photoNames.add(unitElement.get("name").toString());
                            }
                        }
                        result = "success";
                    }
                } else if (status.equals("errorConnection")) {
                    result = "errorConnection";
                } else {
                    result = "error2";
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }

            // Same result values as CreatePostTask. A JSON error leaves "" and falls to the
            // general error branch.
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (result.equals("success")) {

                // Update progress bar
                progressBar.setProgress(90);
                // The 90% step marks the end of the upload, after the progress updates that were
                // capped at 80.
                progressText.setText("Uploading images " + 90 + "%");

                JSONArray names = new JSONArray();
                for (String s : photoNames) {
                    names.put(s);
                }
                JSONObject postObject = new JSONObject();
                try {
                    // post_type_id and title are sent as fixed values. notify_all takes the shared
                    // toggle, and photos lists the names the server returned for this upload, in
                    // order.
                    postObject.put("post_type_id", "3");
                    postObject.put("title", ".");
                    postObject.put("post_parent_id", parentPostId);
                    postObject.put("description", sayEditText.getText().toString());
                    postObject.put("created_by", FrontEngine.getInstance().getProfile().getUserId());
                    postObject.put("notify_all", FrontEngine.isActive);
                    postObject.put("photos", names);
                } catch (JSONException je) {
                    je.printStackTrace();
                }
                // The first argument is not read by CreatePostTask; the path and JSON body are at
                // indexes 1 and 2.
                new CreatePostTask().execute("post", "post/create", postObject.toString());

            } else if (result.equals("errorConnection")) {
                // On a connection failure the label and hasText are restored and the overlay
                // hidden, but the draft is kept so Post can be tapped again.
                postButton.setText("Post");
                hasText = true;
                progressBar.clearAnimation();
                loadingLayout.setVisibility(View.GONE);
                FrontEngine.getInstance().showAlertDialog(PostPhotoActivity.this, "Alert", getResources().getString(R.string.alert_network_conn));
            } else {
                postButton.setText("Post");
                hasText = true;
                progressBar.clearAnimation();
                loadingLayout.setVisibility(View.GONE);
                try {
                    // Shows the first message from the server's "error" object, or a fixed text
                    // when there is none, for example after a non-200 status.
                    FrontEngine.getInstance().showAlertDialog(PostPhotoActivity.this, "Alert", errorMessages != null ? errorMessages.get(0).toString() : "Unable to upload the images. Please try again.");
                } catch (JSONException je) {
                    je.printStackTrace();
                }
            }

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The overlay stays up through both tasks until a failure branch hides it or a
            // successful post leaves the screen.
            loadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d("", "uploading time log cat : " + values[0]);
            // The value is copied to a final local so the Runnable below can read it.
            final int progress = values[0];
            progressBar.post(new Runnable() {
                public void run() {
                    // upload progress is capped at 80%, the remainder is for creating the post
                    if (progress > 80) {
                        progressBar.setProgress(80);
                        progressText.setText("Uploading images " + 80 + "%");
                    } else {
                        progressBar.setProgress(progress);
                        progressText.setText("Uploading images " + progress + "%");
                    }
                }
            });
        }
    }
}
