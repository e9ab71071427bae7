package net.lordarel.palestra863506;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import appserver.AppServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The app's server stand-in for the tests, and waiting for the app's background work. */
final class TestSupport {
    private static AppServer server;

    static AppServer server() throws IOException {
        if (server == null) {
            server = AppServer.start(AppServer.PORT, AppServer.DATA_FILE);
        }
        return server;
    }

    /** Runs the main looper, its clock going on with real time, until the condition holds (10 s at most). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The shown TextViews (buttons and fields too) under root, in drawing order. */
    static List<TextView> shownTexts(View root, List<TextView> out) {
        if (root instanceof TextView && root.isShown()) {
            out.add((TextView) root);
        } else if (root instanceof ViewGroup && root.isShown()) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                shownTexts(((ViewGroup) root).getChildAt(i), out);
            }
        }
        return out;
    }

    /** The shown TextView under root with this text, or null. */
    static View find(View root, String text) {
        for (TextView view : shownTexts(root, new ArrayList<TextView>())) {
            if (text.equals(view.getText().toString())) {
                return view;
            }
        }
        return null;
    }

    static boolean shows(View root, String text) {
        return find(root, text) != null;
    }
}
