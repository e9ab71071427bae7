/*
 * Sits in Parse's own package and clears three pieces of its static state: the eventually queue,
 * then the core plugins, then the plugins.
 */
package com.parse;

/**
 * Robolectric keeps one class loader for all tests, so Parse's static state outlives each test's
 * Application: this undoes Parse.initialize before the next one.
 */
public class ParseTestReset {
    public static void reset() {
        ParseEventuallyQueue queue = Parse.eventuallyQueue;
        // The field is cleared first, so it is null even if onDestroy throws.
        Parse.eventuallyQueue = null;
        try {
            if (queue != null) {
                queue.onDestroy();
            }
        } catch (RuntimeException e) {
            // The queue of a finished test may already be gone.
        }
        ParseCorePlugins.getInstance().reset();
        ParsePlugins.reset();
    }
}
