/*
 * Runs the whole app once on this machine so its screen can be looked at. It starts AppServer on
 * that class's fixed port and data file, pins the device id and optionally replaces the app JSON,
 * then builds AppsBuilderMain with Robolectric and waits. The wait polls the activity's first
 * content view, the TextView that is filled only by the push text or at the end of the start-up
 * chain.
 */
package net.lordarel.palestra863506;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appserver.AppServer;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (README): the app's server stand-in on this machine, then AppsBuilderMain
 * launched under Robolectric, its host, as a device launches it. It prints what the screen shows
 * and saves it as target/screen.png. -Dpush=TEXT launches it from a push notification instead;
 * -Djson=FILE gives it that app JSON in place of the shipped one, as if the app had stored it.
 * Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppsBuilderApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppServer.start(AppServer.PORT, AppServer.DATA_FILE);
        // A fixed ANDROID_ID, so registerDevice sends the same device id on every run.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric-device");
        if (System.getProperty("json") != null) {
            String json = new String(Files.readAllBytes(Paths.get(System.getProperty("json"))), StandardCharsets.UTF_8);
            // Stored before the activity exists, so start reads this JSON instead of the shipped
            // one.
            AppsBuilderApplication.setJsonApp(RuntimeEnvironment.getApplication(), new JSONObject(json));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppsBuilderMain.class);
        if (System.getProperty("push") != null) {
            intent.putExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT, System.getProperty("push"));
        }
        // setup runs onCreate and the rest of the start-up, so the chain begins here.
        AppsBuilderMain main = Robolectric.buildActivity(AppsBuilderMain.class, intent).setup().get();
        // The start-up chain talks to the server on other threads: give it up to 5 s to settle.
        for (int i = 0; i < 50 && ((TextView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).length() == 0; i++) {
            // Idling the main looper runs what the chain posted there, and the sleep gives the
            // download threads time to work. After at most 50 rounds of 100 ms the screen is
            // printed even if it is still empty.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        // A last idle lets posts made just after the text appeared run as well.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        System.out.println("=== The screen of " + main.getTitle() + " shows:");
        View decor = main.getWindow().getDecorView();
        // Only non-empty texts are printed.
        for (TextView text : TestSupport.shownTexts(decor, new ArrayList<TextView>())) {
            if (text.length() > 0) {
                System.out.println(text.getText());
            }
        }
        // The bitmap takes the decor view's laid-out size and is drawn with the NATIVE graphics
        // mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The target directory must already exist; the quality value 100 has no effect on PNG.
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== Saved as target/screen.png");
    }
}
