/*
 * Gathers the app's static helpers, which share one private SharedPreferences file and the app's
 * server. Every network call goes through getRemoteFile, which runs on its own thread and hands
 * back a DownloadData. Callers parse its text with parseAnswer, which turns a failed or malformed
 * answer into an empty JSON object, and they post their UI changes back to the main thread
 * themselves. Sign-in state lives in the preferences: checkForAppAuth writes the user name and the
 * timeout there, and logout removes them. The login form is built by inflateLoginView,
 * prepareDialogStyle and prepareRunnableAuth, called in that order.
 */
package net.lordarel.palestra863506;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import net.lordarel.palestra863506.AppsBuilderApplication.ABResult;
import net.lordarel.palestra863506.AppsBuilderApplication.DownloadData;
import net.lordarel.palestra863506.AppsBuilderApplication.OnABAuthListener;
import net.lordarel.palestra863506.AppsBuilderApplication.OnAsyncDownloadCompleteListener;
import net.lordarel.palestra863506.AppsBuilderApplication.OnSuccessListener;

public class Utilities {

    private static final String TAG = "Utilities";
    private static final String APP_JSON_FILE = "app.json";

    public static class FileRequestQueue {
    }

    /**
     * Every helper reads and writes the file named by AB_SHARED_PREFERENCES, so keys such as
     * services and auth_username are shared across the app.
     */
    private static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * The server's URL of the given string resource, formatted with the app id.
     */
    private static String appUrl(Activity activity, int urlId) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // No separator is added: the formatted pattern follows the server string directly, so any
        // slash between them must come from one of the two.
        return app.getServer() + String.format(activity.getString(urlId), AppsBuilderApplication.getAppId(activity));
    }

    /**
     * Keeps the device's id at a push service, sent with the next device registration.
     */
    public static void setServiceEvent(Context context, String service, String id) {
        try {
            // Reads, changes and writes back a JSON object keyed by service name. A second id for
            // the same service replaces the first, so {"parse":"a"} becomes {"parse":"b"}. If the
            // stored text is not valid JSON, the new id is dropped and only the stack trace is
            // printed.
            JSONObject services = new JSONObject(getSettings(context).getString("services", "{}"));
            services.put(service, id);
            getSettings(context).edit().putString("services", services.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the device and its push service ids to the server, and stores the id it answers.
     */
    public static void registerDevice(final Activity activity) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put("device_id", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
        data.put("platform", "android");
        // The services object is sent as its JSON text in one form field, not as separate fields.
        data.put("services", getSettings(activity).getString("services", "{}"));
        getRemoteFile(activity, appUrl(activity, R.string.register_device), data, new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                // Runs on the download thread. A failed request leaves _result unset, parseAnswer
                // then returns an empty object, and the stored id stays as it was.
                String id = parseAnswer(response._result).optString("appsbuilderid");
                if (!TextUtils.isEmpty(id)) {
                    AppsBuilderApplication.setAppsBuilderId(activity, id);
                }
            }
        }, false);
    }

    /**
     * The app JSON that ships with the app, or "" when there is none.
     */
    public static String getCacheJsonFile(Context context) {
        try {
            // readText closes the asset stream even when reading fails partway; any read error
            // also gives "", not only a missing file.
            return readText(context.getAssets().open(APP_JSON_FILE));
        } catch (IOException e) {
            return "";
        }
    }

    /**
     * Tells the server, then ends the sign-in kept on the device and hides the logout buttons.
     */
    public static void logout(Activity activity, OnAsyncDownloadCompleteListener listener) {
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        HashMap<String, String> data = new HashMap<String, String>();
        // The name is read before the keys are removed below; in the other order the server would
        // get "".
        data.put("username", getSettings(activity).getString("auth_username", ""));
        // The local sign-out happens before the request starts, so the user is signed out even
        // when the server can't be reached.
        getSettings(activity).edit().remove("auth_timeout").remove("auth_username").commit();
        app.setButtonLogout(activity, false, false);
        getRemoteFile(activity, appUrl(activity, R.string.app_logout), data, listener, false);
    }

    /**
     * SUCCESS at once when the user is signed in. Otherwise the form asks for user name and
     * password until the server accepts them (SUCCESS) or the user says no (FAILED).
     */
    public static void checkForAppAuth(final Activity activity, View view, final OnABAuthListener listener, final boolean isHome) {
        final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        // -1 means no sign-in; any other timeout counts as signed in without asking the server.
        if (app.getTimeoutAuthentication(activity) != -1) {
            listener.onAuthListener(ABResult.SUCCESS);
            return;
        }
        final View form = inflateLoginView(activity);
        prepareDialogStyle(activity, form);
        ((TextView) form.findViewById(R.id.message)).setText("Please sign in.");
        final EditText userView = (EditText) form.findViewById(R.id.email);
        final EditText passwordView = (EditText) form.findViewById(R.id.password);
        userView.setHint("username");
        passwordView.setVisibility(View.VISIBLE);

        Runnable yesClick = new Runnable() {
            @Override
            public void run() {
                hideSoftwareKeyboard(activity);
                final String user = userView.getText().toString();
                String password = passwordView.getText().toString();
                // An empty field shows a non-modal bar and keeps the form open without sending a
                // request.
                if (TextUtils.isEmpty(user) || TextUtils.isEmpty(password)) {
                    app.getAbMessageBar(activity, false).show("Please insert username and password.", "RETRY", -1, null);
                    return;
                }
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("username", user);
                data.put("password", password);
                // The login answer arrives on the download thread, so the UI work below is posted
                // to the main thread through prepareRunnableMainThread.
                getRemoteFile(activity, appUrl(activity, R.string.app_login), data, new OnAsyncDownloadCompleteListener() {
                    @Override
                    public void onAsyncDownloadComplete(DownloadData response) {
                        final JSONObject answer = parseAnswer(response._result);
                        AppsBuilderApplication.prepareRunnableMainThread(activity, new Runnable() {
                            @Override
                            public void run() {
                                // Only a result of "success" signs the user in. Anything else,
                                // including the empty object from a failed request, shows the
                                // server's message or, without one, the connection text, and the
                                // form stays up for another try.
                                if ("success".equals(answer.optString("result"))) {
                                    getSettings(activity).edit().putString("auth_username", user).commit();
                                    // The name and timeout written here are what the check above
                                    // and logout read.
                                    app.setTimeoutAuthentication(activity);
                                    app.setButtonLogout(activity, true, isHome);
                                    form.setVisibility(View.GONE);
                                    listener.onAuthListener(ABResult.SUCCESS);
                                } else {
                                    app.getAbMessageBar(activity, false).show(answer.optString("message", "Check your internet connection"), "RETRY", -1, null);
                                }
                            }
                        });
                    }
                }, false);
            }
        };
        // The no button has already hidden the form by the time this runs.
        Runnable noClick = new Runnable() {
            @Override
            public void run() {
                listener.onAuthListener(ABResult.FAILED);
            }
        };
        // isHome is passed as hideNo, so on the home screen a successful sign-in is the only way
        // out of the form.
        prepareRunnableAuth(activity, form, yesClick, noClick, isHome);
    }

    /**
     * The app JSON's "mailing_list" object, or null.
     */
    public static JSONObject getMailingListEnabled(Activity activity) {
        return AppsBuilderApplication.getJsonApp(activity).optJSONObject("mailing_list");
    }

    public static void hideSoftwareKeyboard(Activity activity) {
        // With no focused view there is no window token to pass to the input manager, so nothing
        // is done.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Fetches the URL on a new thread: a POST of data when it is not null, else a GET. The
     * listener, when there is one, gets the response text on that thread, or none when the
     * request failed.
     */
    public static void getRemoteFile(Context context, final String url, final HashMap<String, String> data, final OnAsyncDownloadCompleteListener listener, boolean useCache) {
        // The listener is called on this thread, never on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                DownloadData response = new DownloadData();
                // _args records the URL and every posted field, so the listener can tell which
                // request answered.
                response._args = new Bundle();
                response._args.putString("url", url);
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (data != null) {
                        StringBuilder body = new StringBuilder();
                        for (Map.Entry<String, String> entry : data.entrySet()) {
                            response._args.putString(entry.getKey(), entry.getValue());
                            // Pairs are joined with & in HashMap order, and each side is
                            // URL-encoded: {"username":"a b"} gives username=a+b.
                            body.append(body.length() > 0 ? "&" : "").append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                    .append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                        }
                        // setDoOutput makes the request a POST; with no data the connection stays
                        // a GET.
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        OutputStream out = connection.getOutputStream();
                        out.write(body.toString().getBytes("UTF-8"));
                        out.close();
                    }
                    // Any IOException, including the one getInputStream throws for an HTTP error
                    // status, leaves _result unset, and the listener is still called.
                    response._result = readText(connection.getInputStream());
                } catch (IOException e) {
                    Log.w(TAG, "Download failed: " + url, e);
                }
                // With a null listener the request is sent and its answer discarded.
                if (listener != null) {
                    listener.onAsyncDownloadComplete(response);
                }
            }
        }).start();
    }

    /**
     * Inflates the form into the activity's content, in place of the one shown before.
     */
    public static View inflateLoginView(Activity activity) {
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        View old = content.findViewById(R.id.login);
        if (old != null) {
            content.removeView(old);
        }
        // With attachToRoot false, the inflated view itself is returned with layout params from
        // content; it is then added last, so it draws above the earlier children.
        View view = activity.getLayoutInflater().inflate(R.layout.login, content, false);
        content.addView(view);
        return view;
    }

    /**
     * Shows the form as a dialog: it dims the page and takes the touches behind it.
     */
    public static void prepareDialogStyle(Activity activity, View view) {
        // Black at alpha 0x99, about 60 percent opaque, so the page stays faintly visible.
        view.setBackgroundColor(0x99000000);
        // A clickable view takes the touches, keeping them from the page behind.
        view.setClickable(true);
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
    }

    /**
     * The yes button runs yes; the no button closes the form and runs no. hideNo hides the no
     * button, so the form can't be skipped.
     */
    public static void prepareRunnableAuth(Activity activity, final View view, final Runnable yes, final Runnable no, boolean hideNo) {
        // Listeners are set again on each call, replacing those from an earlier prompt on the same
        // view.
        view.findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                yes.run();
            }
        });
        View noButton = view.findViewById(R.id.no);
        noButton.setVisibility(hideNo ? View.GONE : View.VISIBLE);
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                view.setVisibility(View.GONE);
                no.run();
            }
        });
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Gives false when there is no active network, or when one exists but is not connected.
        return info != null && info.isConnected();
    }

    /**
     * Tells the listener whether the device has Bluetooth and it is on.
     */
    public static void verifyBluetooth(Activity activity, OnSuccessListener listener) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth has no default adapter, which counts as false.
        listener.callback(adapter != null && adapter.isEnabled());
    }

    private static JSONObject parseAnswer(String text) {
        try {
            // Any failure, null text included, gives an empty object, so callers can use opt
            // methods without null checks.
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4 KB blocks until end of stream and decodes UTF-8 only at the end, so a
            // multi-byte character split across two blocks stays intact.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Closed in finally, including when a read throws.
            in.close();
        }
    }
}
