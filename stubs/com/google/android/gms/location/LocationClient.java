// Stand-in for Google Play services' LocationClient (not served; a device's location): connecting
// calls the connection callback, and the last location is the device's last known one from
// Android's LocationManager. Only the members that the app calls.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {
    private final Context context;
    private final GooglePlayServicesClient.ConnectionCallbacks callbacks;
    private boolean connected;

    /**
     * failedListener is ignored, so nothing reaches it.
     */
    public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
    }

    public void connect() {
        connected = true;
        // Runs onConnected at once inside connect with a null hint, whereas Play services connects
        // asynchronously.
        callbacks.onConnected(null);
    }

    public Location getLastLocation() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
