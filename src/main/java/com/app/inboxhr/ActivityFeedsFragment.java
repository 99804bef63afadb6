/*
 * Shows the newsfeed: background tasks fetch pages of posts from the post/list endpoint, cache the
 * merged list as JSON in feeds.ser, and fall back to that file when the request answer is
 * "errorConnection" or when the cache is still fresh. The server's pagination object drives
 * infinite scroll. showFeeds copies the next page number into page and sets canLoadMore, and the
 * scroll listener then requests that page and appends it to the cached list. Floating buttons,
 * shown per allowed post type, open posting screens; the camera path rotates and rescales the
 * photo before handing it over through FrontEngine.bitmapCache. A broadcast and a notification
 * file cancel the post notifications and reload the feed, and a post named by a pending
 * notification is opened once the feed has loaded. The loaded list, paging numbers and flags live
 * in fields that are read and written by both the UI thread and the task threads.
 */
package com.app.inboxhr;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.inboxhr.adapter.FeedsAdapter;
import com.app.inboxhr.reflect.TypeToken;
import com.app.inboxhr.model.PagedOvertimeList;
import com.app.inboxhr.model.Post;
import com.app.inboxhr.model.Profile;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.gson.Gson;

import app.serial.ObjectFiles;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.NotSerializableException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment holding the feed list, its loading indicator, the post-type menu and the photo upload
 * flow; it reads and writes shared FrontEngine statics, and reads prefs, prefsEditor, context,
 * utils, typefaces and spinAnimation from BaseFragment.
 */
public class ActivityFeedsFragment extends BaseFragment {

    /**
     * Menu of posting buttons; it is closed on pause, on resume and when the overlay is tapped.
     */
    FloatingActionMenu fabMenu;
    private FloatingActionButton fabAnnouncement;
    private FloatingActionButton fabUpload;
    private FloatingActionButton fabEvent;
    private FloatingActionButton fabAward;
    private FloatingActionButton fabPoll;
    View rootView;
    ImageView overlayView;
    Calendar calendar;
    /**
     * Previous page number from the last pagination object, stored into the cached list's page
     * slot; -1 until a response has been parsed.
     */
    int prevPage = -1;
    /**
     * Current page number from the last pagination object; reset to -1 on refresh and on the posts
     * broadcast.
     */
    int currentPage = -1;
    /**
     * Next page number reported by the server, or by the cache when offline; -1 means there is no
     * further page, which turns infinite scroll off and keeps the footer from being added.
     */
    int nextPage = -1;
    /**
     * Page number put into the next post/list URL; starts at 1, is reset to 1 on refresh or
     * broadcast, and is advanced to nextPage after each successful display.
     */
    int page = 1;
    /**
     * Fixed value sent as the "pagination" query parameter on every list request.
     */
    int pagination = 1;
    /**
     * Index of the last visible row when an infinite-scroll load started; showFeeds selects it
     * again after the list is rebuilt.
     */
    int scrollPosition = 0;
    /**
     * Gate for infinite scroll. It is true only after a successful display while online with a
     * known next page, and it is cleared as soon as a page load starts, so one scroll to the
     * bottom issues one request.
     */
    boolean canLoadMore = false;
    /**
     * True while an infinite-scroll load is in flight; it makes loadFeeds append to the cached
     * list instead of replacing it, and makes showFeeds restore scrollPosition.
     */
    boolean restoreScroll = false;
    Profile userPermissions;
    /**
     * Entries parsed from notificationposts.ser, each map carrying a "nid" key with a notification
     * id as text.
     */
    ArrayList<HashMap<String, String>> notificationPosts;
    private File notificationFile;
    /**
     * Cached feed list as Gson JSON in app-private storage; its presence and age decide whether a
     * load goes to the network.
     */
    File feedsFile;
    /**
     * List currently shown. Its total, pageSize and page slots hold the current, next and previous
     * page numbers, not counts.
     */
    PagedOvertimeList feeds;
    PagedOvertimeList newFeeds;
    FeedsAdapter feedAdapter;
    View footerView = null;
    private SwipeRefreshLayout swipeRefresh;
    ListView feedList;
    /**
     * Set in onDestroy; a LoadFeedsTask that finishes afterwards returns "" so no views are
     * touched.
     */
    boolean destroyed = false;
    /**
     * When true, the next loadFeeds call goes to the network whatever the cache state, and it
     * clears the flag itself.
     */
    boolean forceReload = false;
    /**
     * Set by the broadcast reload to load quietly, without the centre spinner.
     */
    boolean suppressSpinner = false;
    /**
     * Row to select after a normal load, taken in onAttach from the position last opened from the
     * list; -1 means leave the list at the top.
     */
    int pendingScrollPosition = -1;
    TextView uploadTakePhotoText;
    TextView uploadSelectText;
    TextView uploadCancelText;
    Dialog uploadDialog;

    /**
     * Rotation built from the photo's EXIF data and applied in onActivityResult before resizing;
     * identity when the photo is upright.
     */
    Matrix rotationMatrix;
    ImageView spinner;
    TextView noMoreRecordsText;
    /**
     * True between onResume and onStop; the broadcast receiver cancels system notifications only
     * while it is true.
     */
    private boolean resumed = true;

    /**
     * Maps an EXIF orientation tag to clockwise degrees: ROTATE_90 gives 90, ROTATE_180 gives 180,
     * ROTATE_270 gives 270, and every other value, including NORMAL, the flip values and
     * undefined, gives 0.
     */
    private static int getExifRotation(int exifOrientation)
    {
        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { return 90; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {  return 180; }
        else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {  return 270; }

        return 0;
    }

    /**
     * Builds a new dialog on every call and replaces the field. It cannot be cancelled, so only
     * the three actions close it, and each dismisses it before acting.
     */
    public void showUploadDialog(){
        uploadDialog = new Dialog(getActivity(), android.R.style.Theme_Light_NoTitleBar);
        uploadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        uploadDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        uploadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        uploadDialog.setCancelable(false);
        uploadDialog.setContentView(R.layout.upload_dialog);

        uploadTakePhotoText = (TextView) uploadDialog.findViewById(R.id.upload_dialog_take_photo);
        uploadSelectText = (TextView) uploadDialog.findViewById(R.id.upload_dialog_select);
        uploadCancelText = (TextView) uploadDialog.findViewById(R.id.upload_dialog_select_cancel);
        uploadTakePhotoText.setTypeface(boldTypeface);
        uploadSelectText.setTypeface(boldTypeface);
        uploadCancelText.setTypeface(boldTypeface);

        uploadDialog.show();

        uploadTakePhotoText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadDialog.dismiss();
                openCamera();
            }
        });

        uploadSelectText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadDialog.dismiss();
                openGallery();
            }
        });
        uploadCancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadDialog.dismiss();
            }
        });
    }

    /**
     * Opens the in-app photo picker instead of a system intent; CLEAR_TOP reuses an existing
     * picker activity already on the task stack.
     */
    public void openGallery(){
        Intent intent = new Intent(getActivity(), SelectPhotoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
    }

    /**
     * Starts the system camera with request code 1888, which onActivityResult matches, and writes
     * the photo to a file under the external "temp" folder.
     */
    public void openCamera(){
        try{
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The temp folder is created once with mkdir; its parent, the external storage root,
            // has to exist for that to work.
            File externalPath = Environment.getExternalStorageDirectory();
            File folder = new File(externalPath.getAbsolutePath(), "/temp/");
            if (!folder.exists())
                folder.mkdir();

            // createTempFile only picks a unique name such as picture123.jpg. The file is deleted
            // right away so the camera app writes a fresh file at that path.
            File tempFile =  File.createTempFile("picture", ".jpg", folder);
            tempFile.delete();
            // The target URI is kept in a FrontEngine static rather than in this fragment, so
            // onActivityResult can find the photo again.
            FrontEngine.pendingUri = Uri.fromFile(tempFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FrontEngine.pendingUri);
            // Any failure here, such as storage being unavailable, is only logged, and no camera
            // screen appears.
            startActivityForResult(intent, 1888);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows "Loading.." in the same text view that later shows "Nothing here.", and starts the
     * spin animation on the shared spinner image.
     */
    public void showLoading() {
        noMoreRecordsText.setText("Loading..");
        noMoreRecordsText.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        spinner.startAnimation(spinAnimation);
    }

    /**
     * INVISIBLE keeps the spinner's layout space, whereas the error paths in showFeeds use GONE.
     */
    public void hideLoading() {
        noMoreRecordsText.setVisibility(View.GONE);
        spinner.clearAnimation();
        spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Handles the camera result (1888) by straightening and resizing the photo; request code 1
     * only decodes the picked image.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode){
            case 1:
                if(resultCode == getActivity().RESULT_OK){
                    Uri selectedImage = data.getData();
                    try {
                        MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), selectedImage);
                    } catch (FileNotFoundException fileNotFound) {
                        fileNotFound.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            // The camera wrote to FrontEngine.pendingUri, so the intent data is not read here; a
            // cancelled capture does nothing.
            case 1888:
                if(resultCode == getActivity().RESULT_OK){

                    try {
                        // EXIF is read from the file path of the pending URI. If this throws,
                        // rotationMatrix keeps whatever value it held before.
                        ExifInterface exif = new ExifInterface(FrontEngine.pendingUri.getPath());
                            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                        /*Create a new matrix for the rotation*/
                            int rotationAmount = getExifRotation(orientation);
                            // A fresh identity matrix is built for each photo. Example: an EXIF
                            // value of ROTATE_90 gives postRotate(90), so a 4000x3000 capture
                            // becomes 3000x4000.
                            rotationMatrix = new Matrix();
                            if (orientation != 0f) {/* Tell the Matrix to perform the rotation */
                                rotationMatrix.postRotate(rotationAmount);
                            }
                        } catch (IOException  e){
                            e.printStackTrace();
                        }

                    // Notifies content observers of the pending URI that the camera has written to
                    // it, before the image is decoded from that URI.
                    getActivity().getContentResolver().notifyChange(FrontEngine.pendingUri, null);
                    ContentResolver cr = getActivity().getContentResolver();
                    Bitmap bit;
                    try {
                        bit = MediaStore.Images.Media.getBitmap(cr, FrontEngine.pendingUri);
                        // Rotation is applied over the full bitmap with filtering; for an upright
                        // photo the matrix is identity.
                        bit = Bitmap.createBitmap(bit, 0, 0, bit.getWidth(), bit.getHeight(), rotationMatrix, true);
                        // Resizing runs off the UI thread; the task shows a progress dialog while
                        // it works and then opens the post screen.
                        new ResizePhotoTask().execute(new Bitmap[]{bit});
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    catch (OutOfMemoryError e) {
                        // Decoding or rotating a full-size camera image can run out of memory; the
                        // error is caught and logged, and no post screen opens.
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Get previous scroll position
        pendingScrollPosition = FrontEngine.currentPage;
        // Reset for next scroll
        FrontEngine.currentPage = -1;
    }

    /**
     * Binds the views, themes the menu from session colours, shows only the allowed post types,
     * clears pending post notifications, wires refresh and infinite scroll, and starts the first
     * load.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Records in FrontEngine which feed fragment is showing.
        FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
        // context is set here because the load tasks pass it to FrontEngine.getText from their
        // background threads.
        context = getActivity();
        // Profile whose allowed post types decide which buttons are shown below.
        userPermissions = FrontEngine.getInstance().getProfile();
        rootView = inflater.inflate(R.layout.activity_feeds_fragment, container, false);
        ((MainActivity) getActivity()).setToolbarTitle("Newsfeed");
        // Both cache files live in app-private storage under fixed names, so every instance of
        // this fragment shares them.
        feedsFile = new File(getActivity().getFilesDir(), "feeds.ser");
        notificationFile = new File(getActivity().getFilesDir(), "notificationposts.ser");
        feedList = (ListView) rootView.findViewById(R.id.activityfeeds_listview);
        overlayView = (ImageView) rootView.findViewById(R.id.activity_feeds_overlay);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainer);
        // The refresh indicator is placed near the top edge, between offsets 0 and 5.
        swipeRefresh.setProgressViewOffset(false, 0, 5);
        noMoreRecordsText = (TextView) rootView.findViewById(R.id.no_more_records);
        spinner = (ImageView) rootView.findViewById(R.id.spinner);
        // The footer is inflated once and reused. LoadFeedsTask adds it before a load that expects
        // a later page, and showFeeds removes it after setting the adapter.
        footerView = inflater.inflate(R.layout.pagination_footer, feedList, false);
        noMoreRecordsText.setTypeface(lightTypeface);
        noMoreRecordsText.setTextColor(FrontEngine.getInstance().getSession().getMainTextColor());
        spinner.setColorFilter(FrontEngine.getInstance().getSession().getMainTextColor(), PorterDuff.Mode.SRC_ATOP);
        fabMenu = (FloatingActionMenu) rootView.findViewById(R.id.activityfeeds_floating_menu);
        fabAnnouncement = (FloatingActionButton) rootView.findViewById(R.id.fab1);
        fabUpload = (FloatingActionButton) rootView.findViewById(R.id.fab2);
        fabEvent = (FloatingActionButton) rootView.findViewById(R.id.fab3);
        fabAward = (FloatingActionButton) rootView.findViewById(R.id.fab4);
        fabPoll = (FloatingActionButton) rootView.findViewById(R.id.fab5);

        Drawable annIcon = getResources().getDrawable(R.mipmap.activity_chat_icon);
        Drawable uplIcon= getResources().getDrawable(R.mipmap.activity_camera_icon);
        Drawable evtIcon = getResources().getDrawable(R.mipmap.activity_event_icon);
        Drawable awdIcon = getResources().getDrawable(R.mipmap.activity_medal_icon);
        Drawable pllIcon = getResources().getDrawable(R.mipmap.activity_poll_icon);

        // MULTIPLY tints each icon with the session's primary colour.
        annIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        uplIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        evtIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        awdIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.MULTIPLY);
        pllIcon.setColorFilter(FrontEngine.getInstance().getSession().getPrimaryColor(), PorterDuff.Mode.MULTIPLY);

        fabAnnouncement.setImageDrawable(annIcon);
        fabUpload.setImageDrawable(uplIcon);
        fabEvent.setImageDrawable(evtIcon);
        fabAward.setImageDrawable(awdIcon);
        fabPoll.setImageDrawable(pllIcon);

        // Each button uses the secondary colour for both normal and pressed states, so tapping
        // does not change its colour.
        fabAnnouncement.setColorNormal(FrontEngine.getInstance().getSession().getSecondaryColor());
        fabAnnouncement.setColorPressed(FrontEngine.getInstance().getSession().getSecondaryColor());
        fabUpload.setColorNormal(FrontEngine.getInstance().getSession().getSecondaryColor());
        fabUpload.setColorPressed(FrontEngine.getInstance().getSession().getSecondaryColor());
        fabEvent.setColorNormal(FrontEngine.getInstance().getSession().getSecondaryColor());
        fabEvent.setColorPressed(FrontEngine.getInstance().getSession().getSecondaryColor());
        fabAward.setColorNormal(FrontEngine.getInstance().getSession().getSecondaryColor());
        fabAward.setColorPressed(FrontEngine.getInstance().getSession().getSecondaryColor());
        fabPoll.setColorNormal(FrontEngine.getInstance().getSession().getSecondaryColor());
        fabPoll.setColorPressed(FrontEngine.getInstance().getSession().getSecondaryColor());

        fabAnnouncement.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        fabUpload.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        fabEvent.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        fabAward.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        fabPoll.setBackgroundColor(FrontEngine.getInstance().getSession().getSecondaryColor());

        fabAnnouncement.setLabelTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        fabUpload.setLabelTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        fabEvent.setLabelTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        fabAward.setLabelTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        fabPoll.setLabelTextColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        fabMenu.setMenuButtonColorNormal(FrontEngine.getInstance().getSession().getPrimaryColor());
        fabMenu.setMenuButtonColorPressed(FrontEngine.getInstance().getSession().getPrimaryColor());
        // Tapping outside the open menu closes it.
        fabMenu.setClosedOnTouchOutside(true);



        // Post type ids map to buttons as 1 announcement, 2 award, 3 upload, 4 event and 5 poll. A
        // null or empty list hides the whole menu; otherwise only the listed types are shown.
        try{
            // getPostTypesAllowed is called again for each check, so its value is read fresh every
            // time.
            if(userPermissions.getPostTypesAllowed() != null){
                if(userPermissions.getPostTypesAllowed().size() > 0){
                    fabMenu.setVisibility(View.VISIBLE);
                    if(userPermissions.getPostTypesAllowed().contains(1)){
                        fabAnnouncement.setVisibility(View.VISIBLE);
                    } else {
                        fabAnnouncement.setVisibility(View.GONE);
                    }

                    if(userPermissions.getPostTypesAllowed().contains(3)){
                        fabUpload.setVisibility(View.VISIBLE);
                    } else {
                        fabUpload.setVisibility(View.GONE);
                    }

                    if(userPermissions.getPostTypesAllowed().contains(4)){
                        fabEvent.setVisibility(View.VISIBLE);
                    } else {
                        fabEvent.setVisibility(View.GONE);
                    }

                    if(userPermissions.getPostTypesAllowed().contains(2)){
                        fabAward.setVisibility(View.VISIBLE);
                    } else {
                        fabAward.setVisibility(View.GONE);
                    }

                    if(userPermissions.getPostTypesAllowed().contains(5)){
                        fabPoll.setVisibility(View.VISIBLE);
                    } else {
                        fabPoll.setVisibility(View.GONE);
                    }
                } else {
                    fabMenu.setVisibility(View.GONE);
                    fabAnnouncement.setVisibility(View.GONE);
                    fabUpload.setVisibility(View.GONE);
                    fabEvent.setVisibility(View.GONE);
                    fabAward.setVisibility(View.GONE);
                    fabPoll.setVisibility(View.GONE);
                }
            } else {
                fabMenu.setVisibility(View.GONE);
                fabAnnouncement.setVisibility(View.GONE);
                fabUpload.setVisibility(View.GONE);
                fabEvent.setVisibility(View.GONE);
                fabAward.setVisibility(View.GONE);
                fabPoll.setVisibility(View.GONE);
            }
        } catch (NullPointerException npe){
            npe.printStackTrace();
            // A profile that cannot be read ends the host activity, but the rest of onCreateView
            // still runs and returns the view.
            getActivity().finish();
        }


        // Each posting screen gets the postTypeId that matches the id used in the permission
        // checks above.
        fabAnnouncement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PostAnnoucementActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("postTypeId", 1);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });

        // Upload first asks, through showUploadDialog, whether to take a photo or choose one.
        fabUpload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUploadDialog();
            }
        });

        fabEvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PostEventActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("postTypeId", 4);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });

        fabAward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The award flow clears FrontEngine.isSyncing and opens the member selection
                // screen with type "award". The instance is built only to get its class for the
                // intent.
                FrontEngine.isSyncing = false;
                SelectTeamMembersActivity2 oldTeamApiActivity = new SelectTeamMembersActivity2();
                Intent intent = new Intent(getActivity(), oldTeamApiActivity.getClass());
                intent.putExtra("type", "award");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });

        fabPoll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), PostPollQuestionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("postTypeId", 5);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
            }
        });

        // The overlay view closes the menu when it is tapped.
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                fabMenu.close(true);
            }
        });

        // Pull-to-refresh starts again from page 1 and forces a network request. It drops
        // infinite-scroll state, so the result replaces the cached list.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                forceReload = true;
                restoreScroll = false;
                page = 1;
                nextPage = -1;
                currentPage = -1;
                canLoadMore = false;
                // With page reset to 1, the URL ends with "&page=1".
                String loadFeedsUrl = FrontEngine.apiBaseUrl + "post/list?pagination=" + pagination + "&page=" + page;
                suppressSpinner = false;
                new LoadFeedsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{loadFeedsUrl});
            }
        });

        // Leftover post notifications are cleared when the feed opens: every listed id is
        // cancelled, and the file is rewritten as an empty JSON list.
        if(notificationFile.exists()){
            try {
                // The file stores a Java-serialised String holding Gson JSON, so it is read as an
                // object and then parsed into a list of string maps.
                String fileContent = (String) ObjectFiles.readObjectFromFile(notificationFile);
                Type notifsArray = new TypeToken<ArrayList<HashMap<String, String>>>() {
                }.getType();
                notificationPosts = (ArrayList) new Gson().fromJson(fileContent, notifsArray);
            } catch (NotSerializableException nse){
                nse.printStackTrace();
            } catch (ClassNotFoundException cnfe){
                cnfe.printStackTrace();
            } catch (IOException ioe){
                ioe.printStackTrace();
            }

            // The file is deleted before the ids are cancelled and is written again afterwards, so
            // it ends up holding "[]" rather than being missing.
            notificationFile.delete();
            if(notificationPosts.size() > 0){
                for(int i = 0; i < notificationPosts.size(); i++){
                    // Each "nid" value is parsed as an int with Integer.valueOf, and a value that
                    // is not a number throws here.
                    int nid = Integer.valueOf(notificationPosts.get(i).get("nid"));
                    FrontEngine.cancelNotification(getActivity(), nid);
                }
            }

            notificationPosts.clear();
            try {
                ObjectFiles.writeStringToFile(new Gson().toJson(notificationPosts), notificationFile);
            } catch (NotSerializableException nse){
                nse.printStackTrace();
            } catch (IOException ioe){
                ioe.printStackTrace();
            }
        }

        // Infinite scroll: when the last visible row is the last row and a later page exists, the
        // next page is fetched and appended.
        feedList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(canLoadMore){
                    // Example: with firstVisibleItem 15 and 5 visible rows, lastInScreen is 19,
                    // which matches totalItemCount 20, so a load starts.
                    int lastInScreen = firstVisibleItem + visibleItemCount - 1;
                    // nextPage > 1 also holds back a load when the reported next page is 0 or 1.
                    if(canLoadMore && lastInScreen == (totalItemCount - 1) && nextPage != -1 && nextPage > 1){
                        forceReload = true;
                        restoreScroll = true;
                        scrollPosition = lastInScreen;
                        // page was set to nextPage by showFeeds, so this URL asks for the
                        // following page.
                        String newFeedsUrl = FrontEngine.apiBaseUrl + "post/list?pagination=" + pagination + "&page=" + page;
                        suppressSpinner = false;
                        new LoadFeedsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{newFeedsUrl});
                        // Cleared at once, because onScroll keeps firing while the task runs;
                        // showFeeds enables it again after a successful display.
                        canLoadMore = false;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
        });

        // The first load leaves forceReload false, so loadFeeds picks between the network and
        // feeds.ser by its cache rules.
        String loadFeedsUrl = FrontEngine.apiBaseUrl + "post/list?pagination=" + pagination + "&page=" + page;
        suppressSpinner = false;
        new LoadFeedsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{loadFeedsUrl});

        rootView.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
        return rootView;
    }

    /**
     * Loads one page of the feed through loadFeeds on a pool thread and updates the UI in
     * showFeeds; it reads and writes the fragment's paging fields from both threads.
     */
    private class LoadFeedsTask extends AsyncTask {

        JSONArray dataArray;
        JSONArray errorMessages;
        JSONObject feedJson;
        JSONObject errorJson;
        JSONObject paginationJson;
        String resultStatus = "";
        String responseBody = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The centre spinner is skipped during infinite scroll, during a swipe refresh and for
            // quiet broadcast reloads.
            if(!canLoadMore && utils.isNetworkConnected(getActivity()) && !swipeRefresh.isRefreshing() && !suppressSpinner){
                showLoading();
            }

            // The footer is added only when the result may have a later page and this is not a
            // swipe refresh.
            if(utils.isNetworkConnected(getActivity()) && nextPage != -1 && !swipeRefresh.isRefreshing()){
                feedList.addFooterView(footerView);
            }
        }

        protected String loadFeeds(String... params) {
            calendar = Calendar.getInstance();
            // Network request when forced by refresh or scroll. The load time is stored, and
            // IS_APP_CLOSED_POSTS is set to "NO" so a plain reopen can use the cache.
            if(forceReload){
                forceReload = false;
                String[] requestHeaders = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                responseBody = FrontEngine.getInstance().getText(params[0], requestHeaders, context);
                // calendar is taken again at the start of each load, so both the stored timestamp
                // and the age check below use the time of this request.
                FrontEngine.activityFeedLoadTime = calendar.getTimeInMillis();
                prefsEditor.putLong(AppConstants.DATE_LOAD_ACTIVITY_FEED, FrontEngine.activityFeedLoadTime).commit();
                prefsEditor.putString("IS_APP_CLOSED_POSTS", "NO").commit();
            } else if(!feedsFile.exists()){
                String[] requestHeaders = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                responseBody = FrontEngine.getInstance().getText(params[0], requestHeaders, context);
                FrontEngine.activityFeedLoadTime = calendar.getTimeInMillis();
                prefsEditor.putLong(AppConstants.DATE_LOAD_ACTIVITY_FEED, FrontEngine.activityFeedLoadTime).commit();
                prefsEditor.putString("IS_APP_CLOSED_POSTS", "NO").commit();
            } else {
                // Check if app was closed before
                if(prefs.getString("IS_APP_CLOSED_POSTS", "YES").equals("YES")){
                    // A missing IS_APP_CLOSED_POSTS key reads as "YES", so the first load after
                    // the flag is cleared or never set goes to the network.
                    String[] requestHeaders = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                    responseBody = FrontEngine.getInstance().getText(params[0], requestHeaders, context);
                    FrontEngine.activityFeedLoadTime = calendar.getTimeInMillis();
                    prefsEditor.putLong(AppConstants.DATE_LOAD_ACTIVITY_FEED, FrontEngine.activityFeedLoadTime).commit();
                    prefsEditor.putString("IS_APP_CLOSED_POSTS", "NO").commit();
                } else{
                    prefsEditor.putString("IS_APP_CLOSED_POSTS", "NO").commit();
                    // Cache age check against the stored load time. A stored value of 0, when none
                    // was saved, makes the difference large enough that the network is used.
                    FrontEngine.activityFeedLoadTime = prefs.getLong(AppConstants.DATE_LOAD_ACTIVITY_FEED, 0);
                    long lastUpdate = FrontEngine.activityFeedLoadTime;
                    long currentTime = calendar.getTimeInMillis();
                    // Example: if the time since the stored load is more than
                    // FrontEngine.refreshIntervalMillis, the network is used and the stored time
                    // is updated; otherwise the cache is used.
                    if((currentTime - lastUpdate) > FrontEngine.refreshIntervalMillis){
                        String[] requestHeaders = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
                        responseBody = FrontEngine.getInstance().getText(params[0], requestHeaders, context);
                        FrontEngine.activityFeedLoadTime = calendar.getTimeInMillis();
                        prefsEditor.putLong(AppConstants.DATE_LOAD_ACTIVITY_FEED, FrontEngine.activityFeedLoadTime).commit();
                    }else {
                        // "errorConnection" is reused as the signal to read the cache, so a fresh
                        // cache and a failed request both take the path below.
                        responseBody = "errorConnection";
                    }
                }
            }

            // Cache path: the stored list is shown, and its paging is restored from the pageSize
            // slot (next page) and the total slot (current page).
            if(responseBody.equals("errorConnection")){
                if(feedsFile.exists()){
                    try {
                        String fileContent = (String) ObjectFiles.readObjectFromFile(feedsFile);
                        feeds = new Gson().fromJson(fileContent, PagedOvertimeList.class);
                    } catch (NotSerializableException nse){
                        nse.printStackTrace();
                    } catch (ClassNotFoundException cnfe){
                        cnfe.printStackTrace();
                    } catch (IOException ioe){
                        ioe.printStackTrace();
                    }

                    // Example: a cached pageSize of 3 sets nextPage and page to 3, so scrolling to
                    // the end asks for page 3. A pageSize of 0 leaves the paging fields unchanged.
                    if(feeds.getPageSize() > 0){
                        nextPage = feeds.getPageSize();
                        currentPage = feeds.getTotal();
                        page = nextPage;
                    }
                    FrontEngine.getInstance().setFeedList(feeds);
                    resultStatus = "success";
                } else{
                    resultStatus = "errorNoData";
                }

            }else {
                try {
                    // A body without an "error" key must carry a "data" array and a "pagination"
                    // object with int fields prev, current and next; if any is missing, the result
                    // falls to "errorConnection".
                    feedJson = new JSONObject(responseBody);
                    if (!feedJson.has("error")) {
                        dataArray = feedJson.getJSONArray("data");
                        paginationJson = feedJson.getJSONObject("pagination");
                        prevPage = paginationJson.getInt("prev");
                        currentPage = paginationJson.getInt("current");
                        nextPage = paginationJson.getInt("next");

                        if(dataArray.length() > 0){
                            // An infinite-scroll load: the new page is appended to the list read
                            // back from feeds.ser, and its stored paging fields take this page's.
                            // The file must exist and parse here.
                            if(restoreScroll){
                                try {
                                    String fileContent = (String) ObjectFiles.readObjectFromFile(feedsFile);
                                    feeds = new Gson().fromJson(fileContent, PagedOvertimeList.class);
                                } catch (NotSerializableException nse){
                                    nse.printStackTrace();
                                } catch (ClassNotFoundException cnfe){
                                    cnfe.printStackTrace();
                                } catch (IOException ioe){
                                    ioe.printStackTrace();
                                }

                                // The new page's posts follow the cached ones in order, so
                                // scrollPosition still points at the row the user reached.
                                newFeeds = new PagedOvertimeList(dataArray);
                                feeds.getItems().addAll(newFeeds.getItems());
                                // Paging is written into the list as total = current, pageSize =
                                // next and page = prev; the cache branch above reads it back in
                                // that layout.
                                feeds.setTotal(currentPage);
                                feeds.setPageSize(nextPage);
                                feeds.setPage(prevPage);
                                feedsFile.delete();
                            } else{
                                // A first page or refresh replaces the cached list entirely with
                                // this page.
                                feeds = new PagedOvertimeList(dataArray);
                                feeds.setTotal(currentPage);
                                feeds.setPageSize(nextPage);
                                feeds.setPage(prevPage);
                            }
                            // Delete if exists
                            if(feedsFile.exists()){
                                // The cache is rewritten as a whole after each load with data, so
                                // it holds every page appended so far.
                                feedsFile.delete();
                            }

                            try {
                                // New file
                                ObjectFiles.writeStringToFile(new Gson().toJson(feeds), feedsFile);
                            } catch (NotSerializableException nse){
                                nse.printStackTrace();
                            } catch (IOException ioe){
                                ioe.printStackTrace();
                            }

                            // A list with rows is also published to FrontEngine for the item click
                            // handler and for other screens.
                            if(feeds.getItems().size() > 0){
                                FrontEngine.getInstance().setFeedList(feeds);
                                resultStatus = "success";
                            } else {
                                if(feedsFile.exists()){
                                    feedsFile.delete();
                                }
                                resultStatus = "errorNoData";
                            }
                        } else {
                            // An empty page removes the cache, so the next load cannot fall back
                            // to stale posts.
                            if(feedsFile.exists()){
                                feedsFile.delete();
                            }
                            resultStatus = "errorNoData";
                        }
                    } else {
                        // Server errors carry a messages array; showFeeds shows its first entry.
                        errorJson = feedJson.getJSONObject("error");
                        errorMessages = errorJson.getJSONArray("messages");
                        resultStatus = "error";
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    resultStatus = "errorConnection";
                }
            }

            // After onDestroy the result is "" so showFeeds touches no views. A JSONException is
            // reported as "errorConnection".
            if(!destroyed)
                return resultStatus;
            else
                return "";
        }

        /**
         * Applies a load result on the UI thread: "success" shows the list or opens a pending
         * notification post; the other results show an alert or an empty state.
         */
        protected void showFeeds(String result) {
            super.onPostExecute(result);

            // "" means the fragment was destroyed; then nothing is updated, not even the spinner
            // or the refresh indicator.
            if(!result.equals("")){
                // Hides the spinner under the same conditions in which onPreExecute showed it.
                if(!canLoadMore && utils.isNetworkConnected(getActivity()) && !swipeRefresh.isRefreshing() && !suppressSpinner){
                    hideLoading();
                }

                if(swipeRefresh.isRefreshing()){
                    swipeRefresh.setRefreshing(false);
                }

                if (result.equals("success")){
                    // Also stops the spinner when its animation is still running after a load that
                    // hid nothing above.
                    if(!spinAnimation.hasEnded()){
                        spinner.clearAnimation();
                        spinner.setVisibility(View.GONE);
                    }

                    // Missing images are downloaded in the background after each successful load,
                    // and the adapter is refreshed once they are saved.
                    new PrefetchImagesTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
                    // A notification set FrontEngine.hasPendingIdeas and lastRequestId. The post
                    // with that id is opened straight away if it is among the loaded items, and
                    // fetched on its own otherwise.
                    if(FrontEngine.hasPendingIdeas) {
                        FrontEngine.hasPendingIdeas = false;
                        // lastRequestId must parse as an int; it is compared with each post's id.
                        int notifPostId = Integer.valueOf(FrontEngine.lastRequestId);
                        boolean alreadyExists = false;

                        for (int i = 0; i < feeds.getItems().size(); i++) {
                            if(feeds.getItems().get(i).getId() == notifPostId){
                                final Post post = feeds.getItems().get(i);
                                FrontEngine.getInstance().setFeed(post);
                                // The post type string picks the detail screen: Memo or
                                // Announcement, Award, Photo, Event or Poll. Other types open
                                // nothing but still count as found.
                                if (post.getPostType().equals("Memo") || post.getPostType().equals("Announcement")) {
                                    Intent intent = new Intent(getActivity(), SingleMemoFeedActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("post_parent_id", post.getId());
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                } else if (post.getPostType().equals("Award")) {
                                    Intent intent = new Intent(getActivity(), SingleAwardFeedActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("post_parent_id", post.getId());
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                } else if (post.getPostType().equals("Photo")) {
                                    Intent intent = new Intent(getActivity(), SinglePhotoFeedActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("post_parent_id", post.getId());
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                } else if (post.getPostType().equals("Event")) {
                                    Intent intent = new Intent(getActivity(), EventActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("post_parent_id", post.getId());
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                } else if(post.getPostType().equals("Poll")){
                                    Intent intent = new Intent(getActivity(), SinglePollFeedActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("post_parent_id", post.getId());
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                                }
                                alreadyExists = true;
                            }
                        }

                        // If not already in list, get specific post only
                        if(!alreadyExists){
                            // The flag is cleared again before the fetch. If the fetch does not
                            // succeed, FetchPostTask reloads the feed, which then shows the list
                            // because the flag is off.
                            showLoading();
                            FrontEngine.hasPendingIdeas = false;
                            String url = FrontEngine.apiBaseUrl + "post/view?id=" + notifPostId;
                            new FetchPostTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{url});
                        }
                    } else {
                        // Normal display: a new adapter is built over the loaded posts plus the
                        // birthday profiles from FrontEngine.getPoll(), or an empty list when that
                        // is null.
                        FrontEngine.getInstance().setFeedList(feeds);
                        noMoreRecordsText.setVisibility(View.GONE);
                        feedList.setVisibility(View.VISIBLE);

                        if(FrontEngine.getInstance().getPoll() != null){
                            ArrayList<Profile> bdays = FrontEngine.getInstance().getPoll().getItems();
                            feedAdapter = new FeedsAdapter(getActivity(), feeds.getItems(), bdays, getFragmentManager());
                        } else {
                            feedAdapter = new FeedsAdapter(getActivity(), feeds.getItems(), new ArrayList<Profile>(), getFragmentManager());
                        }
                        // setAdapter is what shows the data; removing the footer afterwards undoes
                        // the addFooterView done in onPreExecute.
                        feedAdapter.notifyDataSetChanged();
                        feedList.setAdapter(feedAdapter);
                        if(feedList.getAdapter() != null){
                            feedList.removeFooterView(footerView);
                        }

                        // After an append, the row the user had reached is selected; otherwise the
                        // row from onAttach is, if there is one.
                        if(restoreScroll){
                            restoreScroll = false;
                            feedList.setSelection(scrollPosition);
                        } else {
                            if(pendingScrollPosition != -1){
                                feedList.setSelection(pendingScrollPosition);
                            }
                        }

                        // Infinite scroll is enabled only online with a known next page. Example:
                        // next = 4 sets page to 4, so the next scroll load requests page 4.
                        if(utils.isNetworkConnected(getActivity())){
                            if(nextPage != -1){
                                page = nextPage;
                                canLoadMore = true;
                            } else {
                                canLoadMore = false;
                            }
                        } else {
                            canLoadMore = false;
                        }

                        // Card taps open the photo detail screen for that post whatever its type,
                        // and record the position so onAttach can select it on return.
                        feedAdapter.setItemClickListener(new FeedsAdapter.OnCardClickListener() {
                            @Override
                            public void onCardClick(int pos) {
                                FrontEngine.currentPage = pos;
                                FrontEngine.getInstance().setFeed(feeds.getItems().get(pos));
                                Intent intent = new Intent(getActivity(), SinglePhotoFeedActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("post_parent_id", feeds.getItems().get(pos).getId());
                                startActivity(intent);
                                getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                            }
                        });
                    }

                    // Row taps record the position, skip the birthday row, and open the detail
                    // screen that matches the post type. Posts are read from FrontEngine's list,
                    // which holds the same feeds.
                    feedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            FrontEngine.currentPage = position;

                            ArrayList<Profile> bdays;
                            if(FrontEngine.getInstance().getPoll() != null){
                                bdays = FrontEngine.getInstance().getPoll().getItems();
                            } else {
                                bdays = new ArrayList<Profile>();
                            }

                            // The birthday row is present when SHOW_BIRTHDAY is on and there is at
                            // least one birthday profile; a tap on that row at position 0 does
                            // nothing here.
                            boolean showBdays = prefs.getBoolean("SHOW_BIRTHDAY", true);
                            if(!showBdays || bdays.size() <= 0 || position != 0){
                                // The birthday row takes the first position when shown
                                if(showBdays && bdays.size() > 0){
                                    // Example: with the birthday row shown, tapping list position
                                    // 3 opens post index 2.
                                    position = position - 1;
                                }

                                final Post post = FrontEngine.getInstance().getFeedList().getItems().get(position);
                                FrontEngine.getInstance().setFeed(post);
                                if (post.getPostType().equals("Memo") || post.getPostType().equals("Announcement")) {
                                    Intent intent = new Intent(getActivity(), SingleMemoFeedActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("post_parent_id", post.getId());
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                                } else if (post.getPostType().equals("Award")) {
                                    Intent intent = new Intent(getActivity(), SingleAwardFeedActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("post_parent_id", post.getId());
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                                } else if (post.getPostType().equals("Photo")) {
                                    Intent intent = new Intent(getActivity(), SinglePhotoFeedActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("post_parent_id", post.getId());
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                                } else if (post.getPostType().equals("Event")) {
                                    Intent intent = new Intent(getActivity(), EventActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("post_parent_id", post.getId());
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                                } else if(post.getPostType().equals("Poll")){
                                    Intent intent = new Intent(getActivity(), SinglePollFeedActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("post_parent_id", post.getId());
                                    startActivity(intent);
                                    getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
                                }
                            }
                        }
                    });
                }else if (result.equals("errorConnection")){
                    // Reached when the request failed and no cache exists, or when the response
                    // did not parse.
                    FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", getResources().getString(R.string.alert_network_conn));
                    spinner.setVisibility(View.GONE);
                    noMoreRecordsText.setVisibility(View.GONE);
                    feedList.setVisibility(View.VISIBLE);
                }else if (result.equals("errorNoData")){
                    // With SHOW_BIRTHDAY on, or the stored date not today, and at least one birthday
                    // profile, a list holding only the birthday row is shown; otherwise "Nothing
                    // here." replaces the list.
                    spinner.setVisibility(View.INVISIBLE);

                    // Check if there is birthday
                    boolean showBday = prefs.getBoolean("SHOW_BIRTHDAY", true);
                    // The stored DAY, MONTH and YEAR are compared with today's Date fields
                    // (getDate, getMonth, getYear); -1 means none was stored.
                    int bmDay = prefs.getInt("DAY", -1);
                    int bmMonth = prefs.getInt("MONTH", -1);
                    int bmYear = prefs.getInt("YEAR", -1);
                    Date today = utils.getCurrentDateTime();
                    if(showBday || bmDay != today.getDate() || bmMonth != today.getMonth() || bmYear != today.getYear()){
                        if(FrontEngine.getInstance().getPoll() != null){
                            ArrayList<Profile> bdays = FrontEngine.getInstance().getPoll().getItems();

                            if(bdays.size() > 0){
                                noMoreRecordsText.setVisibility(View.GONE);
                                feedList.setVisibility(View.VISIBLE);

                                feedAdapter = new FeedsAdapter(getActivity(), new ArrayList<Post>(), bdays, getFragmentManager());
                                feedAdapter.notifyDataSetChanged();
                                feedList.setAdapter(feedAdapter);
                                if(feedList.getAdapter() != null){
                                    feedList.removeFooterView(footerView);
                                }
                            } else {
                                feedList.setVisibility(View.GONE);
                                noMoreRecordsText.setVisibility(View.VISIBLE);
                                noMoreRecordsText.setText("Nothing here.");
                            }
                        } else {
                            feedList.setVisibility(View.GONE);
                            noMoreRecordsText.setVisibility(View.VISIBLE);
                            noMoreRecordsText.setText("Nothing here.");
                        }
                    } else{
                        feedList.setVisibility(View.GONE);
                        noMoreRecordsText.setVisibility(View.VISIBLE);
                        noMoreRecordsText.setText("Nothing here.");
                    }
                }else if (result.equals("error")){
                    // Only the first server message is shown.
                    try {
                        FrontEngine.getInstance().showAlertDialog(getActivity(), "Alert", errorMessages.get(0).toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadFeeds((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showFeeds((String) result);
        }
    }

    /**
     * Fetches one post by id for a notification whose post is not in the loaded feed, and opens
     * its detail screen.
     */
    private class FetchPostTask extends AsyncTask {

        JSONObject postJson;
        JSONObject errorJson;
        JSONArray errorMessages;
        Post post;
        String resultStatus = "";
        String responseBody = "";

        /**
         * Result is "success", "error" or "errorConnection"; a response that does not parse leaves
         * resultStatus as "".
         */
        protected String fetchPost(String... params) {
            String[] requestHeaders = {"Content-Type", "application/json", "Authorization", FrontEngine.authorization};
            responseBody = FrontEngine.getInstance().getText(params[0], requestHeaders, context);

            // FrontEngine.getText reports a failed request with the text "errorConnection".
            if(responseBody.equals("errorConnection")){
                resultStatus = "errorConnection";
            } else{
                try{
                    postJson = new JSONObject(responseBody);
                    if(!postJson.has("error")){
                        post = new Post(postJson);
                        resultStatus = "success";
                    } else {
                        errorJson = postJson.getJSONObject("error");
                        errorMessages = errorJson.getJSONArray("messages");
                        resultStatus = "error";
                    }
                } catch(JSONException je){
                    // After a parse failure the status stays "", and openPostScreen treats that
                    // like any other failure.
                    je.printStackTrace();
                }
            }

            return resultStatus;
        }

        /**
         * Hides the loading text shown before the fetch, then opens the post by type with a
         * right-slide animation; on any other result it reloads the feed.
         */
        protected void openPostScreen(String result){
            super.onPostExecute(result);
            hideLoading();
            if(result.equals("success")){
                final Post post = this.post;
                FrontEngine.getInstance().setFeed(post);
                if (post.getPostType().equals("Memo") || post.getPostType().equals("Announcement")) {
                    Intent intent = new Intent(getActivity(), SingleMemoFeedActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("post_parent_id", post.getId());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else if (post.getPostType().equals("Award")) {
                    Intent intent = new Intent(getActivity(), SingleAwardFeedActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("post_parent_id", post.getId());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else if (post.getPostType().equals("Photo")) {
                    Intent intent = new Intent(getActivity(), SinglePhotoFeedActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("post_parent_id", post.getId());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else if (post.getPostType().equals("Event")) {
                    Intent intent = new Intent(getActivity(), EventActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("post_parent_id", post.getId());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } else if(post.getPostType().equals("Poll")){
                    Intent intent = new Intent(getActivity(), SinglePollFeedActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("post_parent_id", post.getId());
                    startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }
            } else {
                // The reload uses the current page value and does not force the network, so the
                // cache rules in loadFeeds apply.
                String loadFeedsUrl = FrontEngine.apiBaseUrl + "post/list?pagination=" + pagination + "&page=" + page;
                suppressSpinner = false;
                new LoadFeedsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{loadFeedsUrl});
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPost((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            openPostScreen((String) result);
        }
    }

    /**
     * Downloads the images that feed rows need and that are not yet in FrontEngine.mediaDirectory,
     * then refreshes the adapter so rows can show them.
     */
    private class PrefetchImagesTask extends AsyncTask {

        String notificationsPrefetched = "";
        String prefetchedNotif = "";

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadMissingImages((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            afterPrefetch ((String)result);
        }

        /**
         * Covers event attendees (going and interested), the author, the badge, tagged users, and
         * each photo in both its full and SD versions. Each download runs one after another on
         * this task's thread.
         */
        protected String downloadMissingImages(String... params) {
            // feeds is the fragment field, so this iterates whatever list the last load stored
            // there.
            if (feeds != null){
                if(feeds.getItems().size() > 0 ){
                    // Prefetch all profile pictures
                    for(Post post: feeds.getItems()){
                        String imageUrl = "";

                        // for attendees
                        if (post.getEvent() != null) {
                            if (post.getEvent().getGoingUsers() != null && post.getEvent().getGoingUsers().size() > 0) {
                                for (Profile invitedUser : post.getEvent().getGoingUsers()) {
                                    imageUrl = invitedUser.getPictureUrl();
                                    if (!imageUrl.equals("")) {
                                        // Files are keyed only by the last URL segment. Example:
                                        // "a/b/avatar.jpg" checks for avatar.jpg, so two URLs
                                        // ending in the same name share one file.
                                        String[] segments = imageUrl.split("/");
                                        File imageFile = new File(FrontEngine.mediaDirectory, segments[segments.length - 1].toString());
                                        if (!imageFile.exists()) {
                                            FrontEngine.getInstance().downloadFile(imageUrl);
                                        }
                                    }
                                }
                            }

                            if (post.getEvent().getInterestedUsers() != null && post.getEvent().getInterestedUsers().size() > 0) {
                                for (Profile invitedUser : post.getEvent().getInterestedUsers()) {
                                    imageUrl = invitedUser.getPictureUrl();
                                    if (!imageUrl.equals("")) {
                                        String[] segments = imageUrl.split("/");
                                        File imageFile = new File(FrontEngine.mediaDirectory, segments[segments.length - 1].toString());
                                        if (!imageFile.exists()) {
                                            FrontEngine.getInstance().downloadFile(imageUrl);
                                        }
                                    }
                                }
                            }
                        }

                        // For user
                        imageUrl = post.getBy().getPictureUrl();
                        // getBy() and its picture URL must be non-null; an empty URL means the
                        // author has no picture and is skipped.
                        if(!imageUrl.equals("")){
                            String[] segments = imageUrl.split("/");
                            File imageFile = new File(FrontEngine.mediaDirectory, segments[segments.length - 1].toString());
                            if(!imageFile.exists()){
                                FrontEngine.getInstance().downloadFile(imageUrl);
                            }
                        }

                        // For badge
                        if(post.getBadge() != null){
                            imageUrl = post.getBadge().getImageUrl();
                            if(!imageUrl.equals("")){
                                String[] segments = imageUrl.split("/");
                                File imageFile = new File(FrontEngine.mediaDirectory, segments[segments.length - 1].toString());
                                if(!imageFile.exists()){
                                    FrontEngine.getInstance().downloadFile(imageUrl);
                                }
                            }
                        }

                        // For tagged users
                        if(post.getTagged() != null && post.getTagged().size() > 0){
                            for(Post.TaggedUser tagged: post.getTagged()){
                                imageUrl = tagged.getPictureUrl();
                                if(!imageUrl.equals("")){
                                    String[] segments = imageUrl.split("/");
                                    File imageFile = new File(FrontEngine.mediaDirectory, segments[segments.length - 1].toString());
                                    if(!imageFile.exists()){
                                        FrontEngine.getInstance().downloadFile(imageUrl);
                                    }
                                }
                            }
                        }

                        // Prefetch all photos - both hd and sd
                        if(post.getPhotoUrls() != null){
                            if(post.getPhotoUrls().size() > 0){
                                for(int j=0; j<post.getPhotoUrls().size(); j++){
                                    String photoUrl = post.getPhotoUrls().get(j);
                                    // SD URLs are read at the same index as the full-size URLs, so
                                    // the SD list needs at least as many entries; a pair is
                                    // skipped when either URL is empty.
                                    String photoSdUrl = post.getPhotoSdUrls().get(j);
                                    if(!photoUrl.equals("") && !photoSdUrl.equals("")){
                                        String[] segments = photoUrl.split("/");
                                        File photoFile = new File(FrontEngine.mediaDirectory, segments[segments.length - 1].toString());
                                        if(!photoFile.exists()){
                                            FrontEngine.getInstance().downloadFile(photoUrl);
                                        }

                                        segments = photoSdUrl.split("/");
                                        photoFile = new File(FrontEngine.mediaDirectory, segments[segments.length - 1].toString());
                                        if(!photoFile.exists()){
                                            FrontEngine.getInstance().downloadFile(photoSdUrl);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result string only marks completion; afterPrefetch ignores it.
            return notificationsPrefetched;
        }

        /**
         * The adapter may still be null if no list has been displayed yet, in which case nothing
         * is refreshed.
         */
        protected void afterPrefetch(String result) {
            super.onPostExecute(result);

            if (feedAdapter != null) {
                feedAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Scales the straightened camera photo on a pool thread, then hands it to the photo posting
     * screen.
     */
    private class ResizePhotoTask extends AsyncTask{

        /**
         * Runs resizeBitmap on the bitmap passed to execute.
         */
        @Override
        protected Bitmap doInBackground(Object[] objects) {
            Bitmap photoBitmap = resizeBitmap((Bitmap[]) objects);
            return photoBitmap;
        }

        /**
         * Width is fixed at 1000 and height follows the aspect ratio, so smaller photos are scaled
         * up. Example: 4000x3000 gives a ratio of 1.333 and a 1000x750 result; 3000x4000 gives
         * 1000x1333.
         */
        protected Bitmap resizeBitmap(Bitmap... params){
            // Scale to a width of 1000 keeping the aspect ratio
            Bitmap sourceImage = params[0];
            float aspectRatio = sourceImage.getWidth() /
                    (float) sourceImage.getHeight();
            int width = 1000;
            // Math.max keeps the height at least 1. Example: a 100000x50 image has a ratio of
            // 2000, so 1000/2000 = 0.5 truncates to 0 and is raised to 1.
            int height = Math.max(1, (int) (width / aspectRatio));
            Bitmap targetImage = Bitmap.createScaledBitmap(
                    sourceImage, width, height, true);

            return targetImage;
        }

        @Override
        protected void onPreExecute() {
            // The progress dialog stays up until openPhotoPost dismisses it.
            super.onPreExecute();
            utils.showProgress("show", getActivity());
        }

        @Override
        protected void onPostExecute(Object o) {
            openPhotoPost((Bitmap)o);
        }

        /**
         * The scaled bitmap reaches PostPhotoActivity through FrontEngine.bitmapCache, not through
         * the intent.
         */
        protected void openPhotoPost(Bitmap result){
            super.onPostExecute(result);
            utils.showProgress("dismiss", getActivity());
            FrontEngine.bitmapCache.add(result);
            Intent intent = new Intent(getActivity(), PostPhotoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top);
        }

    }

    /**
     * Marks the fragment destroyed so running loads skip the UI, and unregisters the broadcast
     * receiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        // unregisterReceiver throws when the receiver is not registered, for example if onResume
        // never ran; that exception is swallowed.
        try {
            getActivity().unregisterReceiver(displayMessageReceiver);
        } catch(Exception e){
            // ignore
        }
    }

    /**
     * The menu is closed so it is not left open when the user returns.
     */
    @Override
    public void onPause(){
        super.onPause();
        fabMenu.close(true);
    }

    /**
     * Codes 11 and 22 repeat the camera or gallery action once the permission is granted; a denial
     * is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        switch (requestCode){
            case 11:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Permission", "Granted");
                    openCamera();
                } else {
                    Log.e("Permission", "Denied");
                }
                break;
            case 22:
                if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("Permission", "Granted");
                    openGallery();
                } else {
                    Log.e("Permission", "Denied");
                }
                break;
        }
    }

    /**
     * Sets the resumed flag, closes the menu, registers for feed broadcasts and reports the
     * "Newsfeed" screen view.
     */
    @Override
    public void onResume(){
        super.onResume();
        resumed = true;
        utils.getCurrentFragmentName(getActivity(), getFragmentManager());
        fabMenu.close(true);
        // The receiver listens for the app's DISPLAY_MESSAGE action while the fragment is resumed,
        // and is unregistered in onDestroy.
        getActivity().registerReceiver(displayMessageReceiver, new IntentFilter("com.app.inboxhr.DISPLAY_MESSAGE"));
        // Send Analytics details
        com.google.android.gms.analytics.Tracker analyticsTracker = FrontEngine.getInstance().getDefaultTracker();
        analyticsTracker.setScreenName("Newsfeed");
        analyticsTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Clearing resumed stops the receiver from cancelling notifications while the screen is not
     * visible.
     */
    @Override
    public void onStop(){
        super.onStop();
        resumed = false;
    }

    /**
     * Reloads the feed when a display-message broadcast for posts arrives
     * */
    private final BroadcastReceiver displayMessageReceiver = new BroadcastReceiver() {
        // Only broadcasts whose "message_int" equals REQUEST_CODE_1201 are handled; any other
        // value or a missing key (read as 0) is ignored.
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null ) {
                Bundle extras = intent.getExtras();
                // getExtras() must be non-null here for getInt to be called.
                int messageNum = extras.getInt("message_int", 0);
                if (messageNum == AppConstants.REQUEST_CODE_1201) {
                    // Check if notificationPosts file exists
                    if (notificationFile.exists()) {
                        try {
                            String fileContent = (String) ObjectFiles.readObjectFromFile(notificationFile);
                            Type notifsArray = new TypeToken<ArrayList<HashMap<String, String>>>() {
                            }.getType();
                            notificationPosts = (ArrayList) new Gson().fromJson(fileContent, notifsArray);
                        } catch (NotSerializableException nse) {
                            nse.printStackTrace();
                        } catch (ClassNotFoundException cnfe) {
                            cnfe.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }

                        // Delete and create new
                        notificationFile.delete();
                        // Cancel all notification IDs
                        if (notificationPosts.size() > 0) {
                            for (int i = 0; i < notificationPosts.size(); i++) {
                                int nid = Integer.valueOf(notificationPosts.get(i).get("nid"));
                                // Notifications are cancelled only while the screen is showing,
                                // but the file is emptied either way, so ids that arrive while it
                                // is stopped are dropped without being cancelled.
                                if(resumed){
                                    FrontEngine.cancelNotification(getActivity(), nid);
                                }
                            }
                        }

                        // As in onCreateView, the file is left holding an empty JSON list.
                        notificationPosts.clear();
                        try {
                            ObjectFiles.writeStringToFile(new Gson().toJson(notificationPosts), notificationFile);
                        } catch (NotSerializableException nse) {
                            nse.printStackTrace();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }

                    // Resets paging to page 1 and drops infinite-scroll state, so the result
                    // replaces the cached list.
                    restoreScroll = false;
                    page = 1;
                    nextPage = -1;
                    currentPage = -1;
                    canLoadMore = false;
                    String loadFeedsUrl = FrontEngine.apiBaseUrl + "post/list?pagination=" + pagination + "&page=" + page;
                    // The reload is quiet, with no centre spinner. forceReload is not set, so
                    // whether the network is used follows the cache rules in loadFeeds.
                    suppressSpinner = true;
                    new LoadFeedsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{loadFeedsUrl});
                }
            }
        }
    };
}
