package net.lordarel.palestra863506;

import static net.lordarel.palestra863506.TestSupport.server;
import static net.lordarel.palestra863506.TestSupport.shows;
import static net.lordarel.palestra863506.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;

import com.parse.ParseInstallation;
import com.parse.ParseTestReset;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private final AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();

    /** The app as built with the demo resource set to "1". */
    public static class DemoApplication extends TestApplication {
        private Resources demoResources;

        @Override
        public Resources getResources() {
            if (demoResources == null) {
                final Resources resources = super.getResources();
                demoResources = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.demo ? "1" : resources.getString(id);
                    }
                };
            }
            return demoResources;
        }
    }

    @Test
    public void releaseStartSetsUpRegistersAndShowsTheCategories() throws Exception {
        server();
        app.setNoLandscape(true);
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
        View content = main.findViewById(android.R.id.content);
        waitUntil(() -> shows(content, "Courses\nTimetable\nTrainers\nContacts"));

        assertFalse(AppsBuilderApplication.isDemoApp());
        assertFalse(app.noLandscape());
        assertTrue(app.isEnabledBluetoothNotification(app));
        assertEquals(863506, AppsBuilderApplication.getAppId(app));
        assertEquals("http://localhost:8863/", app.getServer());
        assertNotNull(AppsBuilderApplication.mLocationClient);

        // The server's id is stored, and the next start tags the Parse installation with it.
        waitUntil(() -> !AppsBuilderApplication.getAppsBuilderId(app).isEmpty());
        String id = AppsBuilderApplication.getAppsBuilderId(app);
        AppsBuilderApplication.setParseInfo(app, "app", "key");
        ParseTestReset.reset();
        app.onCreate();
        assertTrue(ParseInstallation.getCurrentInstallation().getList("appsbuilderid").contains(id));
    }

    @Test
    public void pushStartSkipsTheSetupAndShowsThePushedText() {
        app.setNoLandscape(true);
        Intent intent = new Intent(app, AppsBuilderMain.class).putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, "Class moved to 7 pm");
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();

        assertTrue(shows(main.findViewById(android.R.id.content), "Class moved to 7 pm"));
        assertTrue(app.noLandscape());
        assertFalse(app.isEnabledBluetoothNotification(app));
    }

    @Test
    public void startWithoutContentSaysSo() throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\":[]}"));
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class).setup().get();
        assertTrue(shows(main.findViewById(android.R.id.content), "There is no content."));
    }

    @Test
    @Config(application = DemoApplication.class)
    public void demoStartKeepsTheChosenServer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<AppsBuilderApplication.ABMode> modes = new ArrayList<>();
        app.init(activity, modes::add);
        assertEquals(List.of(AppsBuilderApplication.ABMode.DEMO), modes);

        app.setServer(activity, "http://localhost:9/");
        assertEquals("http://localhost:9/", app.getServer());
        app.setServer(activity, "");
        assertEquals("http://localhost:8863/", app.getServer());
    }
}
