// Stand-in for Google Play services' client callbacks (not served; a device's location).
// Only the members that the app calls.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

    interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);
    }

    /**
     * Declares no onConnectionFailed, unlike Play services.
     */
    interface OnConnectionFailedListener {
    }
}
