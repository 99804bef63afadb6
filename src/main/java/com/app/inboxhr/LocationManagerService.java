/*
 * Reads the device position and publishes it in two ways: it writes latitude and longitude into
 * the FrontEngine singleton, and it sends a broadcast with action "message". onStartCommand uses
 * the GPS provider, or the network provider when GPS has no last known fix. It seeds the values
 * from that fix and registers locationListener, which repeats the same publish steps on every
 * later update. onDestroy unregisters the listener, so updates stop with the service.
 */
package com.app.inboxhr;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

public class LocationManagerService extends Service {

    /**
     * Set only in onStartCommand, so it stays null if the service was never started; onDestroy
     * checks it for that reason before removing updates.
     */
    private LocationManager locationManager = null;
    private Location lastLocation  = null;
    AppUtils utils;
    double latitude;
    double longitude;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        utils = new AppUtils();
        // Either fine or coarse permission is enough to go on; with neither granted the method
        // only returns.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION ) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION ) == PackageManager.PERMISSION_GRANTED ) {
            lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastLocation != null) {
                // Updates are requested only from a provider that already has a last known fix;
                // the arguments ask for at most one update per 60000 ms (1000 * 60) and a minimum
                // move of 10000 meters.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, (1000 * 60), 10000, locationListener);
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
                FrontEngine.getInstance().latitude = latitude;
                FrontEngine.getInstance().longitude = longitude;
                broadcastLocation(latitude, longitude);
            }
            else {
                // Fall back to the network provider when GPS has no last known fix
                lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (lastLocation != null) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, (1000 * 60), 10000, locationListener);
                    latitude = lastLocation.getLatitude();
                    longitude = lastLocation.getLongitude();
                    FrontEngine.getInstance().latitude = latitude;
                    FrontEngine.getInstance().longitude = longitude;
                    broadcastLocation(latitude, longitude);
                }
                else {
                    // With no fix from either provider no listener is registered, so nothing more
                    // is published until the service is started again.
                    Log.d("LocationManagerService:", "no location found");
                }
            }
        }
        // START_NOT_STICKY means that if the system kills the process, the service is not
        // recreated until something starts it again.
        return START_NOT_STICKY;
    }

    LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location)
        {
            // Follows the same publish order as onStartCommand: the fields first, then
            // FrontEngine, then the broadcast.
            lastLocation = location;
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
            FrontEngine.getInstance().latitude = latitude;
            FrontEngine.getInstance().longitude = longitude;
            broadcastLocation(latitude, longitude);
        }

        @Override
        public void onProviderDisabled(String provider)
        {
            Log.d("LocationListener", "Provider disabled:" + provider);
        }


        @Override
        public void onProviderEnabled(String provider)
        {
            Log.d("LocationListener", "Provider enabled:" + provider);
        }


        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            Log.d("LocationListener", "onStatusChanged:" + provider + status);
        }
    };

    void broadcastLocation(double latidtude, double longitude)
    {
        // Receivers of the action "message" read the two doubles from the "Lat" and "Lon" extras.
        Intent intent = new Intent("message");
        intent.putExtra("Lat", latidtude);
        intent.putExtra("Lon", longitude);
        sendBroadcast(intent);
    }

}
