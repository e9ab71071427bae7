/*
 * Checks AppsBuilderApplication's stored state under Robolectric, always through the same
 * application object and its preferences file. The push test restarts the application several
 * times, calling ParseTestReset first so Parse can be set up again, and reads the services JSON
 * from the preferences. The other tests cover the app JSON and its integrity check, the category
 * tree, one-shot feeds, the fixed server and app id, and the stored flags.
 */
package net.lordarel.palestra863506;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.parse.ParseInstallation;
import com.parse.ParseTestReset;
import com.urbanairship.UAirship;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppContentTest {

    private final AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final SharedPreferences settings = app.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);

    /**
     * Parse state is reset first, so onCreate reads the stored push configs as a new process
     * would.
     */
    private void restart() {
        ParseTestReset.reset();
        app.onCreate();
    }

    private String parseServiceId() throws Exception {
        // Null when no Parse installation id is stored under "parse".
        return new JSONObject(settings.getString("services", "{}")).optString("parse", null);
    }

    @Test
    public void pushServicesStartFromTheStoredConfigs() throws Exception {
        UAirship before = UAirship.shared();
        assertNull(parseServiceId());

        // Without a Parse app id nothing is set up, so no id is stored.
        AppsBuilderApplication.setParseInfo(app, null, "key");
        restart();
        assertNull(parseServiceId());

        AppsBuilderApplication.setParseInfo(app, "app", "key");
        // An empty sender leaves Urban Airship alone: the same UAirship object is still shared
        // after the restart.
        AppsBuilderApplication.setUrbanairshipInfo(app, "", "key", "secret");
        restart();
        assertEquals(ParseInstallation.getCurrentInstallation().getInstallationId(), parseServiceId());
        assertSame(before, UAirship.shared());

        // With a sender, UAirship is set up again with that sender, not in production, and with
        // user notifications on.
        AppsBuilderApplication.setUrbanairshipInfo(app, "sender", "key", "secret");
        restart();
        assertEquals("sender", UAirship.shared().getAirshipConfigOptions().gcmSender);
        assertFalse(UAirship.shared().getAirshipConfigOptions().inProduction);
        assertTrue(UAirship.shared().getPushManager().getUserNotificationsEnabled());

        AppsBuilderApplication.setParseInfo(app, null, null);
        // Null values remove the Parse config instead of storing nulls.
        assertFalse(settings.contains("parse"));
    }

    @Test
    public void appJsonComesFromTheShippedFileAndIsCheckedForContent() throws Exception {
        JSONObject json = AppsBuilderApplication.getJsonApp(app);
        // The shipped app.json has four categories, and reading it also stores its text under
        // "json".
        assertEquals(4, json.getJSONArray("categories").length());
        assertEquals(json.toString(), settings.getString("json", ""));
        assertEquals(AppsBuilderApplication.ABResult.SUCCESS, app.checkForIntegrity(activity, json));

        AppsBuilderApplication.setJsonApp(app, null);
        // A null JSON keeps the one already loaded, so the same object comes back.
        assertSame(json, AppsBuilderApplication.getJsonApp(app));
        // A null JSON, one with no categories array and one with an empty array all fail.
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, null));
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject()));
        assertEquals(AppsBuilderApplication.ABResult.FAILED, app.checkForIntegrity(activity, new JSONObject("{\"categories\":[]}")));
    }

    @Test
    public void categoryTreeFollowsTheIndexPath() throws Exception {
        // Path [2, 0] is the first child of the third top-level category.
        ArrayList<Integer> trainerAnna = new ArrayList<>(Arrays.asList(2, 0));
        // The array is added under that category's "child" key.
        app.addContentToTree(activity, trainerAnna, new JSONArray("[{\"title\":\"Monday\"}]"));

        assertEquals("Monday", AppsBuilderApplication.getABCategory(activity, trainerAnna).getJSONArray("child").getJSONObject(0).getString("title"));
        // The empty path names the root, which is the app JSON itself.
        assertSame(AppsBuilderApplication.getJsonApp(app), AppsBuilderApplication.getABCategory(activity, new ArrayList<Integer>()));
        // An index past the end gives null, and so does a path through category 1, which has no
        // child at index 0.
        assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(9))));
        assertNull(AppsBuilderApplication.getABCategory(activity, new ArrayList<>(Arrays.asList(1, 0))));
    }

    @Test
    public void feedIsReadOnce() throws Exception {
        // The feed is stored under the key that setNextFeed returns.
        String key = app.setNextFeed(activity, new JSONObject("{\"items\":[1,2]}"));
        JSONObject feed = app.getFeed(activity, key);
        assertEquals(2, feed.getJSONArray("items").length());
        // Reading removes the feed from the preferences, yet a second read returns the same
        // object, which is kept in memory.
        assertFalse(settings.contains(key));
        assertSame(feed, app.getFeed(activity, key));
    }

    @Test
    public void releaseAppUsesTheBaseUrlAndTheResourceAppId() {
        // The server given here is ignored, and the app keeps its base URL.
        app.setServer(activity, "http://localhost:9/");
        assertEquals("http://localhost:8863/", app.getServer());
        // The id comes from a resource until setAppId stores another one.
        assertEquals(863506, AppsBuilderApplication.getAppId(app));
        app.setAppId(activity, 1);
        assertEquals(1, AppsBuilderApplication.getAppId(app));
    }

    @Test
    public void mediaPlayerIsShared() {
        assertSame(app.getMediaPlayer(), app.getMediaPlayer());
    }

    @Test
    public void storedFlagsFollowTheirRules() {
        // True only on the first call.
        assertTrue(app.isFirstStart(app));
        assertFalse(app.isFirstStart(app));

        app.setButtonLogout(app, true, false);
        assertTrue(app.getButtonLogoutEnabled(app));
        assertFalse(app.isButtonMenuLogoutHome(app));

        app.setUserProfile(app, "{}");
        // An empty profile object counts as no profile.
        assertFalse(app.enabledUserProfile(app));
        app.setUserProfile(app, "{\"id\":1}");
        assertTrue(app.enabledUserProfile(app));
    }
}
