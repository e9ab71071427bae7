/*
 * Creates the app-wide location client, kept in a static field of AppsBuilderApplication, and
 * starts connecting it only when the app's gps flag is on; this object itself receives the
 * client's connection callbacks.
 */
package net.lordarel.palestra863506;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;

/**
 * Sets up the app's shared location client.
 */
public class AppsBuilderExtra implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {

    private static final String TAG = "AppsBuilderExtra";

    /**
     * Sets the location client up when the app's gps flag is on.
     */
    public void initUserLocationRetrieve(Activity activity, AppsBuilderApplication app) {
        if (app.getGpsEnabled()) {
            setUserLocationRetrieve(activity);
        }
    }

    /**
     * Each call replaces the shared client with a new one and starts it connecting; connect
     * returns at once, and success arrives later in onConnected.
     */
    public void setUserLocationRetrieve(Context context) {
        AppsBuilderApplication.mLocationClient = new LocationClient(context, this, this);
        AppsBuilderApplication.mLocationClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.i(TAG, "Location client connected");
    }
}
