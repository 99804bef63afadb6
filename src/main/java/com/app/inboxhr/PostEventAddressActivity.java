/*
 * Second step of creating an event: the user picks a place in the Places autocomplete box, sees it
 * pinned on a map, and taps Next to store it and go to the date step. The draft event is kept in
 * the shared JSONObject FrontEngine.pendingData. This screen reads it on entry to restore an
 * earlier choice, and writes event_lat, event_lng, event_address and event_place to it before
 * opening PostEventDateActivity. onCreate sets up the place listener and requests the map.
 * onMapReady and onPlaceSelected each set the flag that lets Next go ahead, and the close button
 * throws away the whole draft.
 */
package com.app.inboxhr;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.app.inboxhr.model.BrandTheme;
import com.app.inboxhr.model.Profile;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.json.JSONException;
import org.json.JSONObject;

public class PostEventAddressActivity extends NotificationActivity
        implements OnMapReadyCallback {

    ImageView backButton;
    ImageButton closeButton;
    TextView titleText, placeSelected;
    ImageView userImage, transparentLayer;
    RelativeLayout toolbarLayout, footerLayout, mainBackground;
    View accentBar1, accentBar3, accentBar4, accentBar5;
    SupportPlaceAutocompleteFragment placeFragment;
    /**
     * Null until onMapReady delivers the map; onPlaceSelected checks it before drawing a marker.
     */
    private GoogleMap googleMap = null;
    /**
     * Gate for Next: set once a place is picked or the map becomes ready. While it is false, both
     * the click handler and the editor-action handler do nothing.
     */
    boolean placeSelected2 = false;
    /**
     * Coordinates of the current choice, 0 until onPlaceSelected or onMapReady fills them from the
     * place or from pendingData.
     */
    double latitude = 0, longitude = 0;
    /**
     * Values copied into pendingData when Next is tapped; they stay empty unless a place is picked
     * or restored from the draft.
     */
    String eventDescription = "", eventLocation = "",
            address = "", placeName = "";

    /**
     * Called with the map requested by getMapAsync in onCreate. It stores the map and turns on
     * Next in the secondary colour. If the draft already holds coordinates, it centres the camera
     * on them at zoom 15 and drops a marker there.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        placeSelected2 = true;
        placeSelected.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
        // restore the location chosen earlier for this event
        if (FrontEngine.pendingData.length() > 0 && FrontEngine.pendingData.has("event_lat") && FrontEngine.pendingData.has("event_lng")) {
            // The camera and marker use their own pair. The four reads run in order, so if any
            // getDouble throws, every variable assigned after it keeps its earlier value, which
            // for this pair is 0.
            double latitude2 = 0, longitude2 = 0;
            try {
                latitude = FrontEngine.pendingData.getDouble("event_lat");
                longitude = FrontEngine.pendingData.getDouble("event_lng");
                latitude2 = FrontEngine.pendingData.getDouble("event_lat");
                longitude2 = FrontEngine.pendingData.getDouble("event_lng");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude2, longitude2), 15));
            this.googleMap.addMarker(new MarkerOptions().position(new LatLng(latitude2, longitude2)));
        }
    }

    /**
     * Returns true only when FrontEngine holds both a profile and a session theme. instanceof is
     * false for null, so each test passes exactly when the value is non-null. In any other case,
     * including a NullPointerException while asking, it starts Splash in a fresh task with the
     * back stack cleared and returns false, and onCreate then skips all setup.
     */
    public boolean checkSession(Activity activity) {
        boolean ready = false;
        try {
            if (FrontEngine.getInstance().getProfile() != null || FrontEngine.getInstance().getProfile() instanceof Profile) {
                if (FrontEngine.getInstance().getSession() != null || FrontEngine.getInstance().getSession() instanceof BrandTheme) {
                    ready = true;
                } else {
                    Intent intent = new Intent(activity, Splash.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            } else {
                Intent intent = new Intent(activity, Splash.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        } catch (NullPointerException error) {
            error.printStackTrace();
            Intent intent = new Intent(activity, Splash.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
        return ready;
    }

    /**
     * The back key runs onBackPressed once, on key up, with the slide-right animation, and the
     * event is consumed here.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Passes the result to the autocomplete fragment as well as to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        placeFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_event_address);

        if (checkSession(this)) {

            // setStatusBarColor exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= 21) getWindow().setStatusBarColor(getResources().getColor(R.color.color_black));

            appContext = this;
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setElevation(0);
            // The custom action bar view replaces the title, and its Toolbar's content insets are
            // set to zero so the view spans the full width.
            View view = getLayoutInflater().inflate(R.layout.actionbar, null);
            getSupportActionBar().setCustomView(view);
            Toolbar parent =(Toolbar) view.getParent();
            parent.setContentInsetsAbsolute(0,0);


            transparentLayer = (ImageView) findViewById(R.id.bg_transparent_layer);

            // The empty listener makes the overlay take taps, so views under it don't receive them
            // while it is visible.
            transparentLayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });

            toolbarLayout = (RelativeLayout) findViewById(R.id.toolbar);
            titleText = (TextView) findViewById(R.id.actionbar_title);
            userImage = (ImageView) findViewById(R.id.actionbar_user_image);
            backButton = (ImageView) findViewById(R.id.actionbar_icon);
            backButton.setImageResource(R.mipmap.left_arrow_icon);
            backButton.setScaleType(ImageView.ScaleType.CENTER);
            closeButton = (ImageButton) findViewById(R.id.actionbar_cross);
            titleText.setTypeface(lightFont);
            titleText.setText("Create Event");
            titleText.setTextColor(FrontEngine.getInstance().getSession().getTextInverseColor());
            titleText.setVisibility(View.VISIBLE);
            toolbarLayout.setBackgroundResource(R.mipmap.header);

            // Close abandons the draft. pendingData is replaced by an empty object and the feed
            // fragment is selected before returning to MainActivity; CLEAR_TOP removes the
            // activities above it.
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = PostEventAddressActivity.this;
                    InputMethodManager imm = (InputMethodManager) getSystemService(context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    FrontEngine.pendingData = new JSONObject();
                    FrontEngine.feedsFragmentName = "ActivityFeedsFragment";
                    Intent intent = new Intent(PostEventAddressActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
                }
            });

            // Back leaves pendingData as it is, so coming back to this step restores the saved
            // place.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Context context = PostEventAddressActivity.this;
                    InputMethodManager imm = (InputMethodManager) getSystemService(context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    onBackPressed();
                    overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                }
            });

            // The fragment is looked up before the draft is applied, because setText needs it.
            placeFragment = (SupportPlaceAutocompleteFragment) getSupportFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
            // On returning to this step, the search box and placeName are prefilled from the saved
            // event_place, and address from event_address. The coordinates are restored in onMapReady.
            if (FrontEngine.pendingData.length() > 0) {
                if (FrontEngine.pendingData.has("event_place")) {
                    try {
                        placeName = FrontEngine.pendingData.get("event_place").toString();
                        placeFragment.setText(FrontEngine.pendingData.get("event_place").toString());
                        address = FrontEngine.pendingData.optString("event_address", address);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // onError only logs the status; the user gets no message and the current choice is
            // unchanged.
            placeFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {

                        @Override
                        public void onError(com.google.android.gms.common.api.Status status) {
                            Log.i("", "An error occurred: " + status);

                        }

                        // Copies coordinates, address and name into fields; they reach pendingData
                        // only when Next is tapped.
                        @Override
                        public void onPlaceSelected(Place place) {

                            latitude = place.getLatLng().latitude;
                            longitude = place.getLatLng().longitude;
                            address = place.getAddress().toString();
                            placeName = place.getName().toString();

                            placeSelected2 = true;
                            placeSelected.setTextColor(FrontEngine.getInstance().getSession().getSecondaryColor());
                            // googleMap is null until onMapReady runs; the marker is skipped then.
                            if (googleMap != null) {
                                googleMap.addMarker(new MarkerOptions().position(place.getLatLng()));
                                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 15));
                            }
                        }
            });

            // The map arrives later through onMapReady, which this activity implements.
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);

            mainBackground = (RelativeLayout) findViewById(R.id.post_announcement_main_bg);
            footerLayout = (RelativeLayout) findViewById(R.id.post_announcement_footer_rl);
            placeSelected = (TextView) findViewById(R.id.post_announcement_post);
            accentBar1 = findViewById(R.id.post_announcement_bar_1);
            accentBar3 = findViewById(R.id.post_announcement_bar_3);
            accentBar4 = findViewById(R.id.post_announcement_bar_4);
            accentBar5 = findViewById(R.id.post_announcement_bar_5);

            // Next starts in the separator colour and changes to the secondary colour when
            // placeSelected2 becomes true.
            placeSelected.setTypeface(boldFont);
            placeSelected.setTextColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            accentBar1.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            accentBar3.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            accentBar4.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            accentBar5.setBackgroundColor(FrontEngine.getInstance().getSession().getSeparatorColor());
            mainBackground.setBackgroundColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            footerLayout.setBackgroundColor(FrontEngine.getInstance().getSession().getAlternateBackgroundColor());

            GradientDrawable shape = new GradientDrawable();
            shape.setColor(FrontEngine.getInstance().getSession().getMainBackgroundColor());
            shape.setCornerRadii(new float[]{5,5,5,5,5,5,5,5});
            shape.setStroke(2, FrontEngine.getInstance().getSession().getSeparatorColor());

            placeSelected.setText("Next");

            // Enter or IME Done on Next behaves like a click. Returning false leaves the event
            // unconsumed.
            placeSelected.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        if (placeSelected2) {
                                try {
                                    // Saving before starting the intent lets the date step and any
                                    // later visit to this step read the choice from the draft.
                                    FrontEngine.pendingData.put("event_lat", latitude);
                                    FrontEngine.pendingData.put("event_lng", longitude);
                                    FrontEngine.pendingData.put("event_address", address);
                                    FrontEngine.pendingData.put("event_place", placeName);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                Intent intent = new Intent(PostEventAddressActivity.this, PostEventDateActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                        }
                    }
                    return false;
                }
            });

            // With a place chosen, saves the same four keys and moves forward to the date step
            // with a slide-left transition.
            placeSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (placeSelected2) {
                        try {
                            FrontEngine.pendingData.put("event_lat", latitude);
                            FrontEngine.pendingData.put("event_lng", longitude);
                            FrontEngine.pendingData.put("event_address", address);
                            FrontEngine.pendingData.put("event_place", placeName);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        Intent intent = new Intent(PostEventAddressActivity.this, PostEventDateActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            });
        }
    }
}
