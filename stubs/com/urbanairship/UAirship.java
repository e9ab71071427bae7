// Stand-in for Urban Airship's UAirship (its old API is not served): takeOff keeps the options
// and one PushManager for the process. Only the members that the app calls.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
    private static UAirship shared;
    private final AirshipConfigOptions options;
    private final PushManager pushManager = new PushManager();

    private UAirship(AirshipConfigOptions options) {
        this.options = options;
    }

    public static void takeOff(Application application, AirshipConfigOptions options) {
        // Ignores application and builds a new instance and PushManager on every call.
        shared = new UAirship(options);
    }

    public static UAirship shared() {
        return shared;
    }

    public AirshipConfigOptions getAirshipConfigOptions() {
        return options;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
