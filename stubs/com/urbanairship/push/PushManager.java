// Stand-in for Urban Airship's PushManager (its old API is not served): holds the
// user-notifications flag.
package com.urbanairship.push;

public class PushManager {
    private boolean userNotificationsEnabled;

    /**
     * Kept only in memory; Urban Airship persists it.
     */
    public void setUserNotificationsEnabled(boolean enabled) {
        userNotificationsEnabled = enabled;
    }

    public boolean getUserNotificationsEnabled() {
        return userNotificationsEnabled;
    }
}
