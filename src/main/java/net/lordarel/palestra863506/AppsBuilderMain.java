/*
 * Runs the launcher screen, where a single TextView fills the content. The application's init
 * reports through a callback whether the launch came from a push notification, whose text is then
 * shown, or is a normal start. A normal start checks the app JSON, then chains sign-in, mailing
 * list, promo popup and beacons, each step starting the next from its completion callback. At the
 * end the top-level category titles are listed in the same TextView.
 */
package net.lordarel.palestra863506;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The launcher activity. It lets the application pick the launch mode, then runs the start-up
 * chain (content, sign-in, mailing list, promo popup, beacons) and shows the top-level categories.
 */
public class AppsBuilderMain extends Activity {

    /**
     * The activity's only view: it shows the push text, or the category titles once the start-up
     * chain ends.
     */
    private TextView screen;

    public interface OnABModeListener {
        void callback(AppsBuilderApplication.ABMode mode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new TextView(this);
        screen.setPadding(32, 32, 32, 32);
        setContentView(screen);
        final AppsBuilderApplication app = (AppsBuilderApplication) getApplication();
        // The mode arrives through the callback rather than as a return value, so start runs only
        // after init has reported it.
        app.init(this, new OnABModeListener() {
            @Override
            public void callback(AppsBuilderApplication.ABMode mode) {
                if (mode == AppsBuilderApplication.ABMode.PUSH) {
                    screen.setText(getIntent().getStringExtra(AppsBuilderApplication.AB_NOTIFICATION_PUSH_INTENT));
                } else {
                    start(app);
                }
            }
        });
    }

    private void start(final AppsBuilderApplication app) {
        final JSONObject json = AppsBuilderApplication.getJsonApp(this);
        // A FAILED check shows a modal bar and stops here; none of the chain runs, so the screen
        // stays empty.
        if (app.checkForIntegrity(this, json) == AppsBuilderApplication.ABResult.FAILED) {
            app.getAbMessageBar(this, true).show("There is no content.", "OK", -1, null);
            return;
        }
        app.checkForAuth(this);
        app.checkAuthApp(this, screen, json, new AppsBuilderApplication.OnABAuthListener() {
            @Override
            public void onAuthListener(AppsBuilderApplication.ABResult result) {
                if (result == AppsBuilderApplication.ABResult.FAILED) {
                    finish();
                    return;
                }
                // Each step ignores the result it gets and starts the next one, so a failed
                // mailing list or popup still ends with the categories shown; only the order is
                // fixed.
                app.mailingList(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
                    @Override
                    public void callback(AppsBuilderApplication.ABResult result) {
                        app.promoPopup(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
                            @Override
                            public void callback(AppsBuilderApplication.ABResult result) {
                                app.beacons(AppsBuilderMain.this, new AppsBuilderApplication.OnJobCompleteListener() {
                                    @Override
                                    public void callback(AppsBuilderApplication.ABResult result) {
                                        showCategories(json);
                                    }
                                });
                            }
                        });
                    }
                });
            }
        }, true);
    }

    private void showCategories(final JSONObject json) {
        // The last callback may run off the main thread, so the view is changed through
        // runOnUiThread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                StringBuilder titles = new StringBuilder();
                JSONArray categories = json.optJSONArray("categories");
                for (int i = 0; i < categories.length(); i++) {
                    titles.append(categories.optJSONObject(i).optString("title")).append('\n');
                }
                // trim drops the newline after the last title: categories "Gym" and "Pool" give
                // "Gym\nPool".
                screen.setText(titles.toString().trim());
            }
        });
    }
}
