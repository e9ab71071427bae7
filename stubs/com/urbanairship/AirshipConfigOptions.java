// Stand-in for Urban Airship's AirshipConfigOptions (its old API is not served): the options that
// the app sets before takeOff. Only the members that the app calls.
package com.urbanairship;

import android.content.Context;

public class AirshipConfigOptions {
    public String gcmSender;
    public String developmentAppKey;
    public String developmentAppSecret;
    public boolean inProduction;
    public String[] additionalGCMSenderIds;

    /**
     * Ignores context; Urban Airship reads airshipconfig.properties.
     */
    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        return new AirshipConfigOptions();
    }
}
