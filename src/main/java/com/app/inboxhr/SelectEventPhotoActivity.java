/*
 * Lets the user pick one photo for an event, either from a grid of on-device images or through the
 * system file chooser, and hands the picked image on to the next screen. Paths are read once from
 * the MediaStore into FrontEngine.videoUrls and added to FrontEngine.thumbUrls in pages of 300 as
 * the grid scrolls. Each page load rebuilds the PhotoGridAdapter over the whole list. Taps toggle
 * paths in FrontEngine.imageUrls. Post decodes, rotates and caches the picks in
 * FrontEngine.bitmapCache before opening nextScreenIntent(). These FrontEngine collections are
 * shared static state, so both exits to MainActivity clear them.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.adapter.PhotoGridAdapter;
import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Profile;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Every background task below reads and writes these fields, and FrontEngine's static lists,
 * without locking.
 */
public class SelectEventPhotoActivity extends NotificationActivity {
    RelativeLayout toolbar;
    TextView titleText, postText, checkBoxMessage;
    ImageView userImage, iconImage;
    ImageButton closeButton;
    ExpandableHeightGridView gridView;
    PhotoGridAdapter adapter;
    /**
     * Number of paths found by the first page load; the pager compares nextOffset against it.
     */
    int totalImageCount = 0, pendingCount = 0;
    /**
     * hasMorePages is true only while a full page was just added and another load may start; the
     * scroll listener clears it so one scroll burst starts a single load.
     */
    boolean hasMorePages = false, loadingMore = false;
    int firstIndex = -1;
    int lastIndex = -1;
    /**
     * Index into the newest-first order where the next page begins, or -1 once the last partial
     * page has been added.
     */
    int nextOffset = 0;
    int pageNumber = 1, pageCount = 1;
    int lastVisibleIndex = 0;
    View footerView = null;
    /**
     * selectedPhotoCount counts grid picks against maxSelectedCount; with a maximum of 1, a second
     * pick is refused until the first is untapped.
     */
    int selectedPhotoCount = 0, maxSelectedCount = 1;
    RelativeLayout footerLayout;
    View bar2View, bar4View, bar3View;
    TextView noMoreRecords;

    /**
     * Everything after the session check is skipped when isSessionValid has already redirected to
     * Splash, so views stay unbound on that path.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_photo);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));
        }

        if (isSessionValid(this)) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);

            getSupportActionBar().setElevation(0);


            View view = getLayoutInflater().inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(view);

            // The Toolbar only becomes the custom view's parent after setCustomView, and zero
            // insets let the custom bar span the full width.
            Toolbar parent = (Toolbar)view.getParent();
            parent.setContentInsetsAbsolute(0,0);

            toolbar = (RelativeLayout) findViewById(R.id.toolbar);

            titleText = (TextView) findViewById(R.id.actionbar_title);
            userImage = (ImageView) findViewById(R.id.actionbar_user_image);
            iconImage = (ImageView) findViewById(R.id.actionbar_icon);
            closeButton = (ImageButton) findViewById(R.id.actionbar_cross);


            userImage.setImageResource(R.mipmap.gallery);
            userImage.setVisibility(View.VISIBLE);
            titleText.setTypeface(lightFont);
            titleText.setText("Select Photo");
            titleText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            toolbar.setBackgroundResource(R.mipmap.header);
            final String iconUrl = FrontEngine.getInstance().getSession().getIconUrl();
            // The icon is looked for first in the shared media directory, then in the app's files
            // directory, under the name utils.getLastSplitPart takes from the icon URL; with
            // neither present, the bundled icon is shown without a network load.
            String filename = utils.getLastSplitPart(iconUrl, "/");
            File file = new File(FrontEngine.mediaDirectory, filename);
            File picFile = new File(this.getFilesDir(), filename);
            if (file.exists()) {
                Picasso.with(this)
                        .load(file)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(iconImage);
            } else if (picFile.exists()) {
                Picasso.with(this)
                        .load(picFile)
                        .placeholder(R.mipmap.nav_company_icon)
                        .error(R.mipmap.nav_company_icon)
                        .into(iconImage);
            }else{
                iconImage.setImageResource(R.mipmap.nav_company_icon);
            }
            // Request code 1 is the only case onActivityResult handles, so this value must match
            // it.
            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    pickImage(1);
                }
            });

            // Resets the shared post state, drops every pick and cached bitmap, then returns to
            // the MainActivity already on the stack instead of stacking a new one.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(gridView.getWindowToken(), 0);
                    FrontEngine.pendingMessage = "";
                    FrontEngine.isActive = true;
                    FrontEngine.pendingData = new JSONObject();

                    FrontEngine.bitmapCache.clear();
                    FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                    FrontEngine.imageUrls.clear();
                    FrontEngine.thumbUrls.clear();


                    Intent intent = new Intent(SelectEventPhotoActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);

                }
            });

            //clear bitmap cache, get photos from device, load gridview
            if (FrontEngine.bitmapCache.size() > 0) {
                FrontEngine.bitmapCache.clear();
                FrontEngine.imageUrls.clear();
            }
            // After the clear above, the cache is empty in either branch, so the selection count
            // always starts at zero.
            selectedPhotoCount = FrontEngine.bitmapCache.size();

            gridView = (ExpandableHeightGridView) findViewById(R.id.select_photo_gridview);

            footerView = getLayoutInflater().inflate(R.layout.pagination_footer, gridView, false);
            noMoreRecords = (TextView) findViewById(R.id.no_more_records);
            noMoreRecords.setTypeface(lightFont);
            noMoreRecords.setTextColor(FrontEngine.getInstance().getSession().getSecondaryTextColor());
            noMoreRecords.setVisibility(View.GONE);

            checkBoxMessage = (TextView) findViewById(R.id.select_photo_checkboxmessage);
            postText = (TextView) findViewById(R.id.select_photo_post);
            footerLayout = (RelativeLayout) findViewById(R.id.select_photo_footer_rl);
            bar2View = findViewById(R.id.select_photo_bar_2);
            bar4View = findViewById(R.id.select_photo_bar_4);
            bar3View = findViewById(R.id.select_photo_bar_3);

            postText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    InputMethodManager inputManager = (InputMethodManager)
                            getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputManager.hideSoftInputFromWindow(gridView.getWindowToken(), 0);
                    // No arguments are passed because the task reads the selection from
                    // FrontEngine.imageUrls.
                    new ExifRotateTask().execute(new String[0]);

                }
            });

            gridView.setExpanded(true);
            // The listener only starts more loads; the initial page comes from the task started
            // below.
            gridView.setOnScrollListener(new PhotoScrollListener());

            checkBoxMessage.setTypeface(lightFont);
            postText.setTypeface(boldFont);

            postText.setTextColor(FrontEngine.getInstance().getSession().getPrimaryColor());
            checkBoxMessage.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
            bar2View.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar4View.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            bar3View.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

            // Both lists are emptied before the first load, which refills videoUrls and appends
            // pages to thumbUrls.
            FrontEngine.videoUrls.clear();
            FrontEngine.thumbUrls.clear();

            // Offset "0" makes the task query the MediaStore and reset totalImageCount before
            // building the first page.
            new LoadPhotoPageTask().execute(new String[]{"0"});

            // Computed right after the task starts; it reads imageUrls, which the page load never
            // changes.
            String message = "No photo selected";
            if (FrontEngine.imageUrls.size() > 1) {
                message = String.valueOf(FrontEngine.imageUrls.size()) + " photos selected";
            } else if (FrontEngine.imageUrls.size() == 1) {
                message = String.valueOf(FrontEngine.imageUrls.size()) + " photo selected";
            }
            checkBoxMessage.setText(message);
                 }
    }

    /**
     * Maps a path from the thumbnail table to the full image file's path. The first query finds
     * the IMAGE_ID of a thumbnail whose DATA ends with the given path. The second query reads the
     * image's DATA by that id. It returns null for a null path, a null first cursor or no match.
     * Each loop keeps the value of the last row read.
     */
    String resolveMediaPath(String originalPath) {
        String absolutePath = null;
        Cursor cursor;
        if (originalPath != null) {
            String[] projection = {MediaStore.Images.Media.DATA};
            // The leading % makes LIKE match any stored path that ends with originalPath.
            String[] selection = {"%" + originalPath}; // this gives us the image id
            cursor = getContentResolver().query(
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Thumbnails.IMAGE_ID},
                    MediaStore.Images.Thumbnails.DATA + " LIKE ?", selection, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
                // this is returning only data for the last media file
                cursor.moveToFirst();
                // -1 marks "no thumbnail row matched" and keeps the second query from running.
                long imageId = -1;
                while (!cursor.isAfterLast()) {
                    imageId = Long.parseLong(cursor.getString(columnIndex));
                    cursor.moveToNext();
                }
                cursor.close();
                if (imageId != -1) {
                    selection = new String[]{String.valueOf(imageId)};
                    cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
                            MediaStore.Images.ImageColumns._ID + " = ?", selection, null);
                    columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA); // this is returning
                    // the correct
                    // absolute path, but
                    // only for the last
                    // media file
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        absolutePath = cursor.getString(columnIndex);
                        cursor.moveToNext();
                    }
                    cursor.close();
                }
            }
        }
        return absolutePath;
    }

    /**
     * The screen that receives the picked photos in FrontEngine.bitmapCache: the event's date step
     * here, the photo post in SelectPhotoActivity.
     */
    Intent nextScreenIntent() {
        return new Intent(this, PostEventDateActivity.class);
    }

    /**
     * Opens the system chooser for any image type; the pick returns through onActivityResult with
     * requestCode equal to resultCode here.
     */
    public void pickImage(int resultCode) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select file to upload "),
                resultCode);
    }

    /**
     * Lists the DATA column of every row in the external thumbnail table, in cursor order, so the
     * entries are thumbnail file paths; resolveMediaPath turns one back into the original image
     * path. A null cursor yields an empty list.
     */
    public static ArrayList<String> getAllImagePaths(Activity activity) {
        Uri uri;
        Cursor cursor;
        int column_index_data;
        ArrayList<String> listOfAllImages = new ArrayList<String>();
        String absolutePathOfImage = null;
        uri = MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;

        String[] projection = {MediaStore.Images.Media.DATA};

        cursor = activity.getContentResolver().query(uri, projection, null,
                null, null);
        if (cursor == null) {
            return listOfAllImages;
        }

        column_index_data = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        while (cursor.moveToNext()) {
            absolutePathOfImage = cursor.getString(column_index_data);

            listOfAllImages.add(absolutePathOfImage);
        }
        cursor.close();
        return listOfAllImages;
    }


    /**
     * Starts the next 300-item page while the user is still about ten items short of the end of
     * the items already listed.
     */
    public final class PhotoScrollListener implements AbsListView.OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if(hasMorePages) {
                // Example: after the first page nextOffset is 300, so a load starts once
                // firstVisibleItem passes 290; lastVisible and lastItem are only recorded, not
                // used in the test.
                int lastVisible = firstVisibleItem + visibleItemCount - 1;
                int lastItem = totalItemCount - 1;
                // When scroll down
                if(hasMorePages && firstVisibleItem > nextOffset - 10 && nextOffset != -1) {
                    loadingMore = true;
                    lastVisibleIndex = lastVisible;
                    new LoadPhotoPageTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{String.valueOf(nextOffset)});
                    // Cleared right after starting the task; loadPhotoPage sets it back to true
                    // only if it added another full page.
                    hasMorePages = false;
                }
            }
        }
    }

    /**
     * Returns the smaller of the rounded height and width ratios, so neither side drops far below
     * the request. Example: a 4000x3000 image with 200x200 requested gives ratios 20 and 15 and
     * returns 15. BitmapFactory may then round the factor down to a power of two, here 8, which
     * gives about 500x375. Images already within the request return 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height/ (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Choose the smallest ratio as inSampleSize value, this will guarantee
            // a final image with both dimensions larger than or equal to the
            // requested height and width.
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Decodes the file in two passes: the bounds pass fills outWidth and outHeight without
     * allocating pixels, then the real decode uses the computed sample size. It returns null if
     * the decode fails or runs out of memory, which the caller treats as "skip this image".
     */
    public static Bitmap decodeSampledBitmap(String pathName, int reqWidth, int reqHeight) {
        Bitmap bmp = null;
        try {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(pathName, options);
            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            bmp = BitmapFactory.decodeFile(pathName, options);
        }catch(OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bmp;
    }

    /**
     * Only the three plain rotation tags map to degrees; normal, flipped, transposed or unknown
     * values all give 0, so such images stay unrotated.
     */
    private static int exifToDegrees(int exifOrientation) {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            return 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            return 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            return 270;
        }
        return 0;
    }

    /**
     * Runs loadPhotoPage off the UI thread with a progress indicator, then rebuilds the grid on
     * the UI thread.
     */
    private class LoadPhotoPageTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            utils.showProgress("show", SelectEventPhotoActivity.this);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadPhotoPage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showPhotoGrid((String)o);

        }

        /**
         * Appends up to 300 paths to thumbUrls, read from the end of videoUrls so the grid lists
         * the newest rows first. Example with 750 paths: offset 0 adds items 749..450 and sets
         * nextOffset to 300. Offset 300 adds 449..150 and sets it to 600. The remaining 150 are
         * less than a page, so they are all added and nextOffset becomes -1. With exactly 300
         * paths, a full page is followed by an empty final call.
         */
        protected String loadPhotoPage(String... params) {

            // Only the first call queries the MediaStore; later pages reuse the list and count it
            // stored.
            if(params[0].equals("0")) {
                FrontEngine.videoUrls = getAllImagePaths(SelectEventPhotoActivity.this);
                totalImageCount = FrontEngine.videoUrls.size();
            }

            int requiredPageSize = 300;
            int remainder = totalImageCount - nextOffset;
            // The short-page branch starts from the nextOffset field, which matches params[0]
            // whenever the scroll listener passed the current offset.
            if(remainder < requiredPageSize) {
                String fileName;
                int i = nextOffset;
                while(i < totalImageCount) {
                    fileName = FrontEngine.videoUrls.get(FrontEngine.videoUrls.size() - i - 1);
                    FrontEngine.thumbUrls.add(fileName);
                    i ++;
                }
                nextOffset = -1;
            } else {
                // The full-page branch trusts the passed offset and overwrites the field with it
                // before reading.
                nextOffset = Integer.parseInt(params[0]);
                int j = nextOffset + requiredPageSize;
                int index = nextOffset;
                while(index < j) {
                    String fileName = FrontEngine.videoUrls.get(FrontEngine.videoUrls.size() - index - 1);
                    FrontEngine.thumbUrls.add(fileName);
                    index ++;
                }
                nextOffset = nextOffset + requiredPageSize;
                hasMorePages = true;
            }

            return "success";
        }

        /**
         * Hides the progress indicator and, on "success", the only value loadPhotoPage returns,
         * sets a new adapter over the whole of thumbUrls. A page added while scrolling therefore
         * redraws the grid from its first row.
         */
        protected void showPhotoGrid(String response) {
            super.onPostExecute(response);
            utils.showProgress("hide", SelectEventPhotoActivity.this);
            if(response.equals("success")) {
                adapter = new PhotoGridAdapter(SelectEventPhotoActivity.this, FrontEngine.thumbUrls);
                adapter.notifyDataSetChanged();
                gridView.setAdapter(adapter);
                if(loadingMore) {
                    loadingMore = false;
                }
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // pos indexes FrontEngine.thumbUrls, the list the adapter was built on,
                        // for both the selection test and the add or remove.
                        int pos = adapter.indexOfPath(adapter.getPath(position));
                        LinearLayout checkLayout = (LinearLayout) view.findViewById(R.id.select_photo_item_check_ll);
                        ImageView tick = (ImageView) view.findViewById(R.id.tick);
                        checkLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                        Drawable mDrawable = getResources().getDrawable(R.mipmap.check_icon);
                        mDrawable.setColorFilter(FrontEngine.getInstance().getSession().getTextInverseColor(), PorterDuff.Mode.SRC_IN);
                        tick.setBackgroundDrawable(mDrawable);

                        // A path already in imageUrls is treated as an untap. Otherwise it counts
                        // as a new pick only while below maxSelectedCount.
                        if(!FrontEngine.imageUrls.contains(FrontEngine.thumbUrls.get(pos))) {
                            if(selectedPhotoCount < maxSelectedCount) {
                                // The cache is dropped on every accepted pick, so bitmaps built
                                // for an earlier choice never reach the next screen.
                                FrontEngine.bitmapCache.clear();
                                String absolutePath = resolveMediaPath(FrontEngine.thumbUrls.get(pos));

                                // A path whose full image cannot be found through resolveMediaPath
                                // is refused, and imageUrls is left unchanged, so Post never
                                // receives a path it cannot resolve.
                                if (absolutePath != null) {
                                    view.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                                    checkLayout.setVisibility(View.VISIBLE);
                                    FrontEngine.imageUrls.add((FrontEngine.thumbUrls.get(pos)));
                                    selectedPhotoCount++;
                                } else {
                                    FrontEngine.getInstance().showAlertDialog(SelectEventPhotoActivity.this, "Alert", "Selected image is not available, Please select another image.");
                                }
                            } else {
                                //Show alert for allow only single image.
                                FrontEngine.getInstance().showAlertDialog(SelectEventPhotoActivity.this, "Alert", getResources().getString(maxSelectedCount == 1 ? R.string.only_image_max : R.string.five_images_max));
                            }

                        } else {
                            // Untapping restores the normal background, hides the tick layout and
                            // frees a slot for another pick.
                            view.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
                            checkLayout.setVisibility(View.GONE);
                            FrontEngine.imageUrls.remove(FrontEngine.thumbUrls.get(pos));
                            selectedPhotoCount --;
                        }

                        String message = "No photo selected";
                        if (FrontEngine.imageUrls.size() > 1) {
                            message = String.valueOf(FrontEngine.imageUrls.size()) + " photos selected";
                        } else if (FrontEngine.imageUrls.size() == 1) {
                            message = String.valueOf(FrontEngine.imageUrls.size()) + " photo selected";
                        }
                        checkBoxMessage.setText(message);
                    }
                });
            }
        }
    }

    /**
     * Turns each selected path into a small, upright bitmap in FrontEngine.bitmapCache, then opens
     * the next screen only after all of them are processed.
     */
    private class ExifRotateTask extends AsyncTask {
        Matrix m;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            utils.showProgress("show", SelectEventPhotoActivity.this);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadExifRotatedImages((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            openEventDate((String)o);

        }

        /**
         * Images that fail to decode, or whose EXIF cannot be read, are skipped. The cache can
         * then hold fewer bitmaps than imageUrls has paths, yet "success" is still returned.
         */
        protected String loadExifRotatedImages(String... params) {

            for(int i = 0; i < FrontEngine.imageUrls.size(); i ++) {
                {
                    try {
                        String fullPath = resolveMediaPath(FrontEngine.imageUrls.get(i));
                        // Decoded near 200x200 to keep memory low; calculateInSampleSize never
                        // decodes below that size on both sides.
                        Bitmap bitmap = decodeSampledBitmap(fullPath, 200, 200);
                        if (bitmap == null) {
                            continue;
                        }
                        ExifInterface exif = new ExifInterface(fullPath);
                        // A missing orientation tag defaults to 1, the EXIF value for normal,
                        // which exifToDegrees turns into 0 so the bitmap is used as decoded.
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
                        int rotate = exifToDegrees(orientation);
                        float rotation = rotate;
                        m = new Matrix();
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // Rotation builds a new bitmap with filtering; for 90 or 270 degrees the
                        // width and height swap in the result.
                        if(rotate != 0) {
                            m.preRotate(rotation);
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, m, true);
                        }
                        FrontEngine.bitmapCache.add(bitmap);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch(OutOfMemoryError e) {
                        e.printStackTrace();
                    }
                }
            }
            return "success";
        }

        /**
         * Runs on the UI thread after every image has been processed, so the cache is filled
         * before the next screen starts.
         */
        protected void openEventDate(String response) {
            super.onPostExecute(response);
            utils.showProgress("hide", SelectEventPhotoActivity.this);

            Intent intent = nextScreenIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    /**
     * Scales an image returned by the system chooser to 1000 pixels wide, adds it to the cache and
     * opens the next screen; no progress indicator is shown.
     */
    private class ScalePhotoTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return scaleAndAddBitmap((Bitmap[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            openPostPhoto((String)o);

        }

        /**
         * Height keeps the aspect ratio. Example: a 4000x3000 image has a ratio of about 1.33 and
         * becomes 1000x750, while a 3000x4000 one has a ratio of 0.75 and becomes 1000x1333.
         * Images narrower than 1000 pixels are scaled up.
         */
        protected String scaleAndAddBitmap(Bitmap... params) {
            Bitmap image = params[0];
            try {
                Float ratio = Float.valueOf(image.getWidth()) / Float.valueOf(image.getHeight());
                int width = 1000;
                // The floor of 1 covers very wide images. Example: a 5000x1 image gives 1000/5000
                // = 0.2, which truncates to 0, and createScaledBitmap rejects a zero height.
                int height = Math.max(1, (int) (width / ratio));
                final Bitmap bmp = Bitmap.createScaledBitmap(image, width, height, true);
                FrontEngine.bitmapCache.add(bmp); //gets the user selected Image
            } catch(Exception e) {
                e.printStackTrace();
            } catch(OutOfMemoryError e) {
                e.printStackTrace();
            }
            // Returned even after a caught failure, so the next screen opens with the cache
            // unchanged.
            return "success";
        }

        protected void openPostPhoto(String response) {
            super.onPostExecute(response);
            Intent intent = nextScreenIntent();
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Returns false, and sends the user to Splash in a fresh task, when the profile or the brand
     * theme session is null, or when reading them throws a NullPointerException. onCreate skips
     * all setup in that case.
     */
    public boolean isSessionValid(Activity currentActivity) {
        boolean isValid;
        Intent intent;
        try {
            // A null value is never an instance of any type, so the second test is true whenever
            // the first one is; the null check alone decides the branch.
            if(FrontEngine.getInstance().getProfile() == null && !(FrontEngine.getInstance().getProfile() instanceof Profile)) {
                isValid = false;
                intent = new Intent(currentActivity, Splash.class); // current userid null
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else if(FrontEngine.getInstance().getSession() == null && !(FrontEngine.getInstance().getSession() instanceof BrandTheme)) {
                isValid = false;
                intent = new Intent(currentActivity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            } else {
                isValid = true;
            }
        } catch(NullPointerException e) {
            // The same redirect as the null cases runs here, so any failure while reading the
            // session also ends on Splash.
            e.printStackTrace();
            isValid = false;
            intent = new Intent(currentActivity, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        return isValid;
    }

    /**
     * Only request code 1 from pickImage is handled, and only when the user confirmed a pick;
     * cancelled or other requests do nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // The whole image is loaded on the UI thread at full size; only the scaling
                    // runs in the background task.
                    Uri uri = data.getData();
                    try {
                        // A decode failure reported as FileNotFoundException or IOException is
                        // logged, no task starts, and the user stays on this screen.
                        Bitmap bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        new ScalePhotoTask().execute(new Bitmap[]{bitmap});
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    /**
     * Unlike the close button, back leaves FrontEngine.pendingData as it was and clears only the
     * message, the selection lists and the bitmap cache before returning to the existing
     * MainActivity.
     */
    @Override
    public void onBackPressed() {
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        inputManager.hideSoftInputFromWindow(gridView.getWindowToken(), 0);

        // These resets must run before MainActivity resumes, because it reads the same static
        // FrontEngine fields.
        FrontEngine.pendingMessage = "";
        FrontEngine.isActive = true;
        FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
        FrontEngine.imageUrls.clear();
        FrontEngine.thumbUrls.clear();
        FrontEngine.bitmapCache.clear();

        Intent intent = new Intent(SelectEventPhotoActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);


    }
}
