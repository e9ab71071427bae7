/*
 * Acts as the app's Android Application object, holding process-wide state and many helpers that
 * read and write one private SharedPreferences file. On each process start, onCreate sets up Parse
 * and Urban Airship push from credentials saved earlier with setParseInfo and setUrbanairshipInfo.
 * An activity then calls init, which resets layout flags, sets the server and demo flag, and
 * reports PUSH, DEMO or RELEASE to a listener. The app's JSON description is cached in a static
 * field, mirrored to preferences, and walked by index paths through its "categories"/"child" tree.
 * Startup steps (mailing list, promo popup, beacon sync, auth) each finish through a callback, and
 * Facebook login status changes return through call().
 */
package net.lordarel.palestra863506;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gms.location.LocationClient;
import com.parse.Parse;
import com.parse.ParseInstallation;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.lordarel.palestra863506.Other.MessageBar;

import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Session.StatusCallback so the instance itself can be passed as the callback in
 * facebookLoginClicked and onClickLogout's session; every status change lands in call().
 */
public class AppsBuilderApplication extends Application implements Session.StatusCallback{

    private static final String TAG = "AppsBuilderApplication";
    public static final int AB_NOTIFICATION_AUDIO = 0;
    public static final int AB_NOTIFICATION_PUSH = 1;
    /**
     * Intent extra key; init treats any non-null value under this key as a push launch and skips
     * normal setup.
     */
    public static final String AB_NOTIFICATION_PUSH_INTENT = "net.lordarel.palestra863506.PUSH_INTENT";
    public static final String AB_SERVICES = "net.lordarel.palestra863506.intent.action.services";
    public static final String AB_SERVER_SERVICES = "com.appsbuilder.intent.action.background_services";
    public static final String AB_BROADCAST = "net.lordarel.palestra863506.intent.action.broadcast";
    public static final String AB_BEACONS_SERVICES = "net.lordarel.palestra863506.intent.action.beacons_services";
    public static final int MENU_LOGOUT = 16777201;
    public static final int MENU_PROFILE = 16777202;
    /**
     * Name of the single preferences file that every getter and setter here uses, so all keys
     * share one namespace, including the timestamp keys created by setNextFeed.
     */
    public static final String AB_SHARED_PREFERENCES = "net.lordarel.palestra863506.AB_SHARED_PREFERENCES";
    /**
     * The three image fields are static and built lazily on first use, so one queue, one memory
     * cache and one loader serve the whole process.
     */
    private static ImageLoader.ImageCache mImageCache;
    private static ImageLoader mImageLoader;
    private static RequestQueue requestImgQueue;
    /**
     * 1024 * 1024 * 4 = 4,194,304, the size handed to BitmapLruImageCache when the shared
     * ImageLoader is created.
     */
    private static final int MEMORY_CACHE = 1024 * 1024 * 4;
    private JSONObject feeds;
    private String server;
    /**
     * Static but written through the instance method setAppId; 0 means unset, and getAppId then
     * falls back to the app_id string resource.
     */
    private static int APP_ID;
    /**
     * Static, so the demo flag set by init is seen through the static isDemoApp by every caller.
     */
    private static boolean demo;
    /**
     * Set to true when facebookLoginClicked starts opening a session.
     */
    public boolean facebookSessionStarted = false;
    /**
     * authCallback and activity are stored by facebookLoginClicked and read later by facebookView,
     * so that method must run before any session status callback arrives.
     */
    private OnABAuthListener authCallback;
    private Activity activity;
    private MediaPlayer player;
    private boolean gpsEnabled;
    /**
     * In-memory copy of the app JSON; getJsonApp fills it from preferences or the cache file when
     * it is null.
     */
    private static JSONObject jsonApp;
    private boolean noLandscape;
    private static WebView advWebView;
    private boolean isLayoutTab;
    private boolean isLayoutFixedMenu;
    private boolean isLayoutTabSlide;
    /**
     * Public and static; getGoogleServicesLocationClient only returns this field, so it stays null
     * unless something assigns it.
     */
    public static LocationClient mLocationClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs once per process before any activity, so push services are configured from
        // credentials saved in an earlier run, not from anything fetched in this one.
        this.registerToExternalPushService(getApplicationContext());
    }



    public void registerToExternalPushService(Context context){

        // getParseInfo returns an empty object when nothing is stored, so has("application_id") is
        // false and the else branch runs.
        JSONObject parse = getParseInfo(context);
        if(parse.has("application_id")){
            Log.i("XXX", "PARSE ENABLED");
            String application_id = parse.optString("application_id");
            String client_key = parse.optString("client_key");
            Parse.initialize(context, application_id, client_key);
            // Tags the Parse installation with the stored appsbuilderid, which is the empty string
            // when setAppsBuilderId was never called.
            ParseInstallation.getCurrentInstallation().add("appsbuilderid", getAppsBuilderId(getApplicationContext()));
            ParseInstallation.getCurrentInstallation().saveInBackground();

            // Hands the Parse installation id to Utilities.setServiceEvent under the label
            // "parse".
            Utilities.setServiceEvent(context, "parse", ParseInstallation.getCurrentInstallation().getInstallationId());

        }else{
            Log.i("XXX", "switch off parse");
            // Parse is still initialized in this branch, with empty strings for both keys.
            Parse.initialize(context, "", "");
        }

        // Reads through this application rather than the passed context; both reach the same
        // preferences file.
        JSONObject urbanairship = getUrbanairshipInfo(this);
        // Urban Airship starts only with a non-empty gcm_sender; because JSONObject.put with a
        // null value removes the key, a null sender saved by setUrbanairshipInfo leaves has()
        // false here.
        if(urbanairship.has("gcm_sender") && !TextUtils.isEmpty(urbanairship.optString("gcm_sender"))){
            Log.i("XXX", "URBAN ENABLED");
            String gcm_sender = urbanairship.optString("gcm_sender");
            String app_key = urbanairship.optString("app_key");
            String app_secret = urbanairship.optString("app_secret");
            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(context);
            options.gcmSender = gcm_sender;
            options.developmentAppKey = app_key;
            options.developmentAppSecret = app_secret;
            // With inProduction false, the development key and secret set just above are the pair
            // Urban Airship uses.
            options.inProduction = false;
            options.additionalGCMSenderIds = new String[]{"YOUR_GCM_SENDER_ID_1", "YOUR_GCM_SENDER_ID_2"};
            UAirship.takeOff(this, options);
            PushManager pushManager = UAirship.shared().getPushManager();
            // Guarded because getPushManager is checked for null before enabling user
            // notifications.
            if (pushManager != null) {
                pushManager.setUserNotificationsEnabled(true);
            }
        }
    }


    /**
     * Reports exactly one ABMode to the listener; a push launch returns at once, so none of the
     * flags, server or GPS settings below are reset on that path.
     */
    public void init(final Activity activity, final AppsBuilderMain.OnABModeListener listener){
        if (activity.getIntent().getStringExtra(AB_NOTIFICATION_PUSH_INTENT) != null) {
            listener.callback(ABMode.PUSH);
        }else{
            // Layout and orientation flags are reset to false on every normal start; later code
            // must set them again after init.
            setAppLayoutTab(false);
            setAppLayoutFixedMenu(false);
            setAppLayoutTabSlide(false);
            setNoLandscape(false);
            // The demo flag must be set before isDemoApp is checked below; a string resource of
            // exactly "1" means demo.
            setAppDemo(getString(R.string.demo).equals("1"));
            // Passing null makes setServer use the baseurl resource and save it under "server".
            setServer(activity, null);
            setGpsEnabled(getString(R.string.gps).equals("1"));
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.initUserLocationRetrieve(activity, this);
            Utilities.registerDevice(activity);
            // Turns the bluetooth notification preference back on each normal start, overwriting
            // any false saved earlier.
            enableBluetoothNotification(getApplicationContext(), true);
            if(isDemoApp()){
                listener.callback(ABMode.DEMO);
            }else {
                // Parsed only in release mode; a non-numeric app_id resource throws
                // NumberFormatException here.
                setAppId(activity, Integer.parseInt(getString(R.string.app_id)));
                listener.callback(ABMode.RELEASE);
            }
        }
    }

    /**
     * True only when the app JSON has a "beacons" array with at least one entry.
     */
    public static boolean hasBeacons(Activity activity){

        boolean res = false;
        if(getJsonApp(activity).has("beacons")){
            JSONArray b = getJsonApp(activity).optJSONArray("beacons");
            if(b.length() > 0){
                res = true;
            }
        }

        return res;
    }

    /**
     * Asks AppsBuilderExtra to set up location retrieval when the field is null, then returns
     * whatever the field holds afterwards.
     */
    public static LocationClient getGoogleServicesLocationClient(Context context){
        if(mLocationClient == null){
            AppsBuilderExtra extra = new AppsBuilderExtra();
            extra.setUserLocationRetrieve(context);
        }
        return mLocationClient;
    }

    /**
     * Writes the static field, so the value is shared by every instance and by isDemoApp.
     */
    private void setAppDemo(boolean demo) {
        this.demo = demo;
    }

    public static boolean isDemoApp() {
        return demo;
    }

    /**
     * Built once; the parent activity matters only on the first call, where the disk cache goes
     * under getCacheDir() in the path formatted from path_cache with the app_id string, plus
     * "/images". start() is needed so the queue's dispatchers run; without it added requests would
     * never be processed.
     */
    public static RequestQueue getRequestImgQueue(Activity parent) {
        if(requestImgQueue == null){
            requestImgQueue = new RequestQueue(new DiskBasedCache(new File(parent.getCacheDir(), String.format(parent.getString(R.string.path_cache), parent.getString(R.string.app_id)) + "/images")), new BasicNetwork(new HurlStack()));
            requestImgQueue.start();
        }
        return requestImgQueue;
    }

    /**
     * Goes through getRequestImgQueue, so the first image request also creates and starts the
     * queue.
     */
    public static void addImageRequest(Activity parent, ImageRequest req){
        getRequestImgQueue(parent).add(req);
    }

    /**
     * The memory cache and loader are created together once and wrap the same queue, so images
     * fetched by the loader and by addImageRequest share one disk cache.
     */
    public static ImageLoader getImageLoader(Activity parent) {
        if(mImageLoader == null){
            mImageCache = new BitmapLruImageCache(MEMORY_CACHE);
            mImageLoader = new ImageLoader(getRequestImgQueue(parent), mImageCache);
        }
        return mImageLoader;
    }

    /**
     * The orientation and layout flags are plain instance fields, reset to false by init on a
     * normal start and lost when the process ends.
     */
    public boolean noLandscape(){
        return this.noLandscape;
    }

    public void setNoLandscape(boolean value){
        this.noLandscape = value;
    }

    private void setGpsEnabled(Boolean enabled){
        this.gpsEnabled = enabled;
    }

    public boolean getGpsEnabled(){
        return this.gpsEnabled;
    }

    /**
     * Each put is committed right away, so both flags are written to disk before the method
     * returns.
     */
    public void setButtonLogout(Context context, boolean show, boolean showHome){
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("auth_buttonMenuLogout", show).commit();
        editor.putBoolean("auth_buttonMenuLogoutHome", showHome).commit();
    }

    /**
     * Defaults to false when the key was never written.
     */
    public boolean getButtonLogoutEnabled(Context context){
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogout", false);
    }

    public boolean isButtonMenuLogoutHome(Context context){
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("auth_buttonMenuLogoutHome", false);
    }

    /**
     * Persisted, unlike the layout flags, so the value outlives the process; init sets it to true
     * on each normal start.
     */
    public void enableBluetoothNotification(Context context, boolean enabled){
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("enabled_bluetooth_notification", enabled).commit();
    }

    public boolean isEnabledBluetoothNotification(Context context){
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("enabled_bluetooth_notification", false);
    }

    public boolean isAppLayoutTab(){
        return this.isLayoutTab;
    }

    public void setAppLayoutFixedMenu(Boolean value){
        this.isLayoutFixedMenu = value;
    }

    public boolean isAppLayoutFixedMenu(){
        return this.isLayoutFixedMenu;
    }

    public void setAppLayoutTab(Boolean value){
        this.isLayoutTab = value;
    }

    public boolean isAppLayoutTabSlide(){
        return this.isLayoutTabSlide;
    }

    public void setAppLayoutTabSlide(Boolean value){
        this.isLayoutTabSlide = value;
    }

    /**
     * Saves the three values as one JSON string under "urbanairship"; any null argument is dropped
     * from that object by JSONObject.put, so getUrbanairshipInfo sees the key as absent.
     */
    public static void setUrbanairshipInfo(Context context, String gcm_sender, String app_key, String app_secret){
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if(gcm_sender == null && app_key == null && app_secret == null){
            editor.remove("urbanairship").commit();
        }
        JSONObject urbanairship = new JSONObject();
        try {
            urbanairship.put("gcm_sender", gcm_sender);
            urbanairship.put("app_key", app_key);
            urbanairship.put("app_secret", app_secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("urbanairship", urbanairship.toString()).commit();
    }

    /**
     * Returns an empty object when nothing is stored; if the stored text fails to parse, the
     * result is null because the variable starts as null.
     */
    public JSONObject getUrbanairshipInfo(Context context){
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject urbanairship = null;
        try {
            urbanairship = new JSONObject(settings.getString("urbanairship", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return urbanairship;
    }

    /**
     * Both null removes the "parse" entry, so the next start initializes Parse with empty keys;
     * one null is dropped from the stored object, e.g. a null client_key stores only
     * application_id.
     */
    public static void setParseInfo(Context context, String application_id, String client_key){
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        if(application_id == null && client_key == null){
            editor.remove("parse").commit();
        }else {
            JSONObject parse = new JSONObject();
            try {
                parse.put("application_id", application_id);
                parse.put("client_key", client_key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            editor.putString("parse", parse.toString()).commit();
        }
    }

    /**
     * Starts from an empty object, so a parse failure still yields {} rather than null.
     */
    public JSONObject getParseInfo(Context context){
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        JSONObject parse = new JSONObject();
        try {
            parse = new JSONObject(settings.getString("parse", "{}"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return parse;
    }

    /**
     * Stores the current time in milliseconds since the epoch, not a duration.
     */
    public void setTimeoutAuthentication(Context context){
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong("auth_timeout", new Date().getTime()).commit();
    }

    /**
     * Returns -1 when no time has been saved yet.
     */
    public long getTimeoutAuthentication(Context context){
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getLong("auth_timeout", -1);
    }

    /**
     * Read-and-clear: returns true only on the first call for this install's preferences and
     * writes false, so two calls in one run give true then false.
     */
    public boolean isFirstStart(Context context){
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        Boolean firstStart = settings.getBoolean("first_start", true);
        if(firstStart){
            settings.edit().putBoolean("first_start", false).commit();
        }
        return firstStart;
    }

    public static void setAppsBuilderId(Context context, String abId) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("appsbuilderid", abId).commit();
    }

    /**
     * Defaults to the empty string when no id was saved.
     */
    public static String getAppsBuilderId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String appsbuilderid = settings.getString("appsbuilderid", "");
        return appsbuilderid;
    }

    /**
     * Writes the static APP_ID, which getAppId then returns instead of parsing the resource.
     */
    public void setAppId(Activity activity, int appid) {
        this.APP_ID = appid;
    }

    /**
     * A null or empty server falls back to the baseurl resource; the result is saved under
     * "server" so getServer can restore it later in demo mode.
     */
    public void setServer(Activity activity, String server) {
        if (server == null || TextUtils.isEmpty(server)) {
            this.server = activity.getString(R.string.baseurl);
        } else {
            this.server = server;
        }

        SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("server", this.server).commit();
    }

    /**
     * In release mode the baseurl resource always wins, replacing any value from setServer. In
     * demo mode the in-memory value is kept, and only when it is null (e.g. a fresh process) is
     * the saved "server" read, with baseurl as default.
     */
    public String getServer() {
        if(!isDemoApp()){
            this.server = getString(R.string.baseurl);
        }else if(this.server == null){
            SharedPreferences settings = this.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            this.server = settings.getString("server", getString(R.string.baseurl));
        }
        return this.server;
    }

    /**
     * Treats 0 as unset and parses the app_id resource once, caching it in the static field.
     */
    public static int getAppId(Context context) {
        if(APP_ID == 0){
            APP_ID = Integer.parseInt(context.getString(R.string.app_id));
        }
        return APP_ID;
    }

    /**
     * Passes a JSONObject between screens through preferences under a key made from the current
     * milliseconds; two calls in the same millisecond get the same key and the second overwrites
     * the first.
     */
    public String setNextFeed(Activity activity, JSONObject feeds) {
        String key = String.valueOf(System.currentTimeMillis());
        try {
            SharedPreferences settings = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            settings.edit().putString(key, feeds.toString()).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * One-shot read: the entry is removed whatever happens. A missing key gives "", which fails to
     * parse, and the method then returns whatever this.feeds held from an earlier call.
     */
    public JSONObject getFeed(Activity activity, String key) {
        SharedPreferences settings = activity.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String sFeeds = settings.getString(key, "");

        // Removed before parsing, so the entry is consumed even when its text is not valid JSON.
        settings.edit().remove(key).commit();

        try {
            this.feeds = new JSONObject(sFeeds);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this.feeds;
    }

    /**
     * A null argument is ignored, leaving both the memory copy and the saved string unchanged.
     */
    public static void setJsonApp(Context context, JSONObject jsonApp){
        if(jsonApp != null) {
            AppsBuilderApplication.jsonApp = jsonApp;
            SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("json", jsonApp.toString()).commit();
        }
    }

    /**
     * Loads in order: memory, the "json" preference, then Utilities.getCacheJsonFile. If parsing
     * fails the field stays null and null is returned.
     */
    public static JSONObject getJsonApp(Context context){
        if(AppsBuilderApplication.jsonApp == null){
            SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
            String sInfos = settings.getString("json", "");
            if(TextUtils.isEmpty(sInfos)) sInfos = Utilities.getCacheJsonFile(context);
            try {
                AppsBuilderApplication.jsonApp = new JSONObject(sInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // getAppId falls back to the resource, so this is normally nonzero and the loaded JSON
            // is written back to preferences, letting the next cold load skip the cache file.
            if(getAppId(context) != 0){
                setJsonApp(context, AppsBuilderApplication.jsonApp);
            }
        }
        return AppsBuilderApplication.jsonApp;
    }

    /**
     * The Facebook and mailing-list flags are plain booleans in the shared preferences file,
     * defaulting to false.
     */
    public void setFacebookPreferences(boolean facebookAuth) {
        SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("facebookAuth", facebookAuth).commit();
    }

    public boolean getFacebookAuthenticate() {
        SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("facebookAuth", false);
    }

    public void setMailingListRegistered(boolean registered){
        SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putBoolean("mailing_list", registered).commit();
    }

    public boolean getMailingListRegistered(){
        SharedPreferences settings = getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return settings.getBoolean("mailing_list", false);
    }

    /**
     * One player is created lazily and shared by all callers for the life of the process.
     */
    public MediaPlayer getMediaPlayer() {
        if (player == null) {
            player = new MediaPlayer();
        }
        return player;
    }

    /**
     * SUCCESS only when json is non-null and "categories" is a non-empty array; a missing key,
     * null json or empty array all give FAILED.
     */
    public ABResult checkForIntegrity(Activity activity, JSONObject json){
        ABResult result = ABResult.FAILED;

        if(json != null && json.has("categories")){
            if(json.optJSONArray("categories").length() > 0){
                result = ABResult.SUCCESS;
            }else{
                result = ABResult.FAILED;
            }
        }else{
            result = ABResult.FAILED;
        }
        return result;
    }

    public void logout(Activity activity, OnAsyncDownloadCompleteListener listener){
        Utilities.logout(activity, listener);
    }

    /**
     * Auth is required when json has pageoption.auth and its "enable" is not false (missing counts
     * as true). Otherwise the listener gets SUCCESS at once on the calling thread.
     */
    public void checkAuthApp(final Activity activity, final View view, final JSONObject json, final OnABAuthListener listener, final boolean isHome){
        JSONObject auth = null;
        boolean enable = false;
        try{
            if(json != null && json.has("pageoption")){
                // If "pageoption" is not an object, optJSONObject returns null and the chained
                // call throws; the catch below leaves auth null, so the app is treated as open.
                auth = json.optJSONObject("pageoption").optJSONObject("auth");
            }
            if(auth != null){
                enable = auth.optBoolean("enable", true);
            }
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        if(auth != null && enable){
            // The check is posted to the activity's UI thread; the listener is answered later by
            // Utilities.checkForAppAuth.
            prepareRunnableMainThread(activity, new Runnable() {
                @Override
                public void run() {
                    Utilities.checkForAppAuth(activity, view, listener, isHome);
                }
            });
        }else{
            listener.onAuthListener(ABResult.SUCCESS);
        }
    }

    /**
     * With a null parent the runnable is dropped, so any callback it would have fired never
     * happens.
     */
    public static void prepareRunnableMainThread(Activity parent, Runnable runnable){
        if(parent != null){
            parent.runOnUiThread(runnable);
        }
    }

    /**
     * Turns both logout buttons off when the app has a pageoption without "auth"; with no
     * pageoption at all, the saved button flags are left as they were.
     */
    public void checkForAuth(final Activity activity){
        final JSONObject jsonApp = AppsBuilderApplication.getJsonApp(activity);
        try{
            JSONObject pageoption = jsonApp.optJSONObject("pageoption");
            if(pageoption != null && !pageoption.has("auth")){
                setButtonLogout(activity, false, false);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows the sign-up prompt only when the mailing list is enabled and the user has not answered
     * before; otherwise it reports SUCCESS at once.
     */
    public void mailingList(final Activity activity, final OnJobCompleteListener callback){
        JSONObject mailingList = Utilities.getMailingListEnabled(activity);
        if(mailingList != null && mailingList.optBoolean("enable", false) && !getMailingListRegistered()){
            final String mailingListMessageThanks = mailingList.optString("message_thx", "");
            final String mailingListMessage = mailingList.optString("message", "");

            // Run when the user confirms. An empty or invalid address, as judged by Commons
            // EmailValidator, shows a RETRY bar whose click does nothing, and the callback is not
            // called on that path.
            final Runnable yesClick = new Runnable() {
                @Override
                public void run() {
                    Utilities.hideSoftwareKeyboard(activity);
                    boolean cancel = false;
                    // Looks up R.id.email through the activity, not through the inflated dialog
                    // view.
                    EditText emailView = (EditText) activity.findViewById(R.id.email);
                    String emailSet = emailView.getText().toString();
                    EmailValidator ev = EmailValidator.getInstance();
                    if (TextUtils.isEmpty(emailSet) || !ev.isValid(emailSet)) {
                        cancel = true;
                    }
                    MessageBar mMessageBar = getAbMessageBar(activity, false);
                    if (cancel) {
                        mMessageBar.show("Please insert a valid email.", "RETRY", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                            }
                        });
                    } else {
                        // Marked registered before the request is sent, and getRemoteFile gets no
                        // listener, so the prompt will not return even if the request fails.
                        setMailingListRegistered(true);
                        activity.findViewById(R.id.login).setVisibility(View.GONE);

                        HashMap<String, String> data = new HashMap<String, String>();
                        String sUrl = getServer() + activity.getString(R.string.mailing_list_register);
                        data.put("email", emailSet);
                        Utilities.getRemoteFile(activity, sUrl, data, null, false);
                        // The job callback fires only when the user taps OK on the thank-you bar.
                        mMessageBar.show(mailingListMessageThanks, "OK", -1, new MessageBar.OnMessageClickListener() {
                            @Override
                            public void onMessageClick() {
                                callback.callback(ABResult.SUCCESS);
                            }
                        });
                    }
                }
            };
            final Runnable noClick = new Runnable() {
                @Override
                public void run() {
                    // Declining also marks the user as registered, so a "no" suppresses the prompt
                    // on later starts.
                    setMailingListRegistered(true);
                    callback.callback(ABResult.SUCCESS);
                }
            };

            // The dialog is built on the UI thread, with the email field cleared, typed for email
            // input and made visible before the yes/no handlers are attached.
            prepareRunnableMainThread(activity, new Runnable() {
                @Override
                public void run() {
                    View view = Utilities.inflateLoginView(activity);
                    Utilities.prepareDialogStyle(activity, view);
                    TextView messageView = (TextView) view.findViewById(R.id.message);
                    EditText emailView = (EditText) view.findViewById(R.id.email);
                    messageView.setText(mailingListMessage);
                    emailView.setHint("email@");
                    emailView.setText("");
                    emailView.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    emailView.setVisibility(View.VISIBLE);
                    Utilities.prepareRunnableAuth(activity, view, yesClick, noClick, false);
                }
            });

        }else{
            callback.callback(ABResult.SUCCESS);
        }
    }

    /**
     * Fetches a promo message from the server URL built from get_promo_popup and the app id. An
     * empty message or any error reports SUCCESS at once; otherwise the listener waits until the
     * user taps OK.
     */
    public void promoPopup(final Activity activity, final OnJobCompleteListener listener){
        Utilities.hideSoftwareKeyboard(activity);
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        String url = app.getServer() + String.format(activity.getString(R.string.get_promo_popup), getAppId(activity));
        Utilities.getRemoteFile(activity, url, null, new OnAsyncDownloadCompleteListener() {
            @Override
            public void onAsyncDownloadComplete(DownloadData response) {
                try{
                    // Any failure here, such as a non-JSON body, is caught below and still reports
                    // SUCCESS so startup carries on.
                    String content = new JSONObject(response._result).optString("message");
                    if(TextUtils.isEmpty(content)) {
                        listener.callback(ABResult.SUCCESS);
                    }else {

                        final ViewGroup container = (ViewGroup) activity.findViewById(android.R.id.content);
                        // Posted to the content view so the inflation and WebView setup run on the
                        // UI thread.
                        container.post(new Runnable() {
                            @Override
                            public void run() {
                                AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                                // inflate with a non-null root attaches the layout and returns
                                // that root, so findViewById searches the whole content view for
                                // the popup container.
                                final View mContainer = activity.getLayoutInflater().inflate(R.layout.promopopup, container).findViewById(R.id.promopopupContainer);
                                mContainer.setVisibility(View.VISIBLE);
                                WebView mWebView = (WebView) mContainer.findViewById(R.id.content);
                                TextView mButton = (TextView) mContainer.findViewById(R.id.mbButton);
                                mButton.setText("OK");
                                mButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        mContainer.setVisibility(View.INVISIBLE);
                                        listener.callback(ABResult.SUCCESS);
                                    }
                                });
                                // The server is used as the base URL, so relative links in the
                                // HTML resolve against it.
                                mWebView.loadDataWithBaseURL(app.getServer(), content, "text/html", "utf-8", null);
                            }
                        });
                    }
                }catch (Exception e){
                    e.printStackTrace();
                    listener.callback(ABResult.SUCCESS);
                }
            }
        }, false);
    }

    /**
     * Each index in position but the last steps into a node's "child" array; the last one picks
     * the node whose "child" is replaced. E.g. [2, 0] sets categories[2].child[0].child. This
     * changes only the in-memory JSON and does not save it.
     */
    public void addContentToTree(Activity activity, ArrayList<Integer> position, JSONArray childCategories) {
        if (position != null && position.size() != 0) {
            try {
                JSONArray categories = getJsonApp(activity).getJSONArray("categories");
                int i;
                for (i = 0; i < position.size() - 1; i++) {
                    categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
                }
                categories.getJSONObject(position.get(i)).put("child", childCategories);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null or empty path returns the whole app JSON; otherwise the path is walked as in
     * addContentToTree, e.g. [1, 3] returns categories[1].child[3]. A missing index or key returns
     * null.
     */
    public static JSONObject getABCategory(Activity activity, ArrayList<Integer> position) {
        JSONObject json = getJsonApp(activity);
        if(position != null && position.size() != 0) {

            try {
                JSONArray categories = json.getJSONArray("categories");
                int i;
                for (i = 0; i < position.size() - 1; i++) {
                    categories = categories.getJSONObject(position.get(i)).getJSONArray("child");
                }
                json = categories.getJSONObject(position.get(i));

            } catch (NullPointerException e){
                e.printStackTrace();
                json = null;
            } catch (JSONException e) {
                e.printStackTrace();
                json = null;
            }
        }
        return json;
    }

    /**
     * Calls init on the shared MessageBar instance every time, so each caller re-applies its own
     * activity and modal flag.
     */
    public MessageBar getAbMessageBar(Activity activity, boolean modal){
        MessageBar message = MessageBar.getInstance(activity);
        message.init(activity, modal);
        return message;
    }

    /**
     * Stores the activity and callback for facebookView, restores a session from the saved state
     * or builds one with appId, and makes it the active session.
     */
    public void facebookLoginClicked(Activity activity, String appId, Bundle savedInstanceState, OnABAuthListener callback) {
        this.activity = activity;
        this.authCallback = callback;

        Session session = null;
        if (session == null) {
            if (savedInstanceState != null) {
                session = Session.restoreSession(activity, null, this, savedInstanceState);
            }
            if (session == null) {
                session = new Session.Builder(activity).setApplicationId(appId).build();
            }
            Session.setActiveSession(session);

            // A session that already loaded a cached token is opened right away.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(activity).setCallback(this));
            }
        }


        // Only a new, failed or closed session is opened here. A new session is opened for read
        // directly; a closed one goes through openActiveSession, which may show the login UI.
        // Without network only a modal message is shown.
        if (session.getState().equals(SessionState.CREATED) || session.getState().equals(SessionState.CLOSED_LOGIN_FAILED) || session.getState().equals(SessionState.CLOSED)) {
            if (Utilities.isNetworkAvailable(activity)) {
                if(!session.isOpened() && !session.isClosed()){
                    facebookSessionStarted = true;
                    session.openForRead(new Session.OpenRequest(activity).setCallback(this));
                }else{
                    Session.openActiveSession(activity, true, this);
                    facebookSessionStarted = true;
                }
            } else {
                AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                app.getAbMessageBar(activity, true).show("Check your internet connection", "OK", -1, null);
            }

        }
    }

    @Override
    public void call(Session session, SessionState state, Exception exception) {
        facebookView(session);
    }

    /**
     * Acts only when the session is open: it saves the Facebook flag, sends the token to the
     * facebook_register URL on a new thread, and answers the auth callback right away without
     * waiting for that request.
     */
    private void facebookView(final Session session) {
        if (session.isOpened()) {
            setFacebookPreferences(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
                    HashMap<String, String> data = new HashMap<String, String>();
                    String url = app.getServer() + String.format(getString(R.string.facebook_register), getAppId(activity));
                    data.put("token", session.getAccessToken());
                    Utilities.getRemoteFile(getApplicationContext(), url, data, new OnAsyncDownloadCompleteListener() {
                        @Override
                        public void onAsyncDownloadComplete(DownloadData response) {

                            String sResponse = response._result;

                            try{
                                JSONObject jResponse = new JSONObject(sResponse);
                                // If the response lacks "user_profile", opt returns null and
                                // toString throws; the empty catch leaves the saved profile
                                // unchanged.
                                app.setUserProfile(getApplicationContext(), jResponse.opt("user_profile").toString());
                            }catch (Exception e){

                            }
                        }}, false);
                }
            }).start();
            authCallback.onAuthListener(AppsBuilderApplication.ABResult.SUCCESS);
        } else if (facebookSessionStarted && session.isClosed()){
        }
    }

    /**
     * Closes the active session and clears its token only if it is not already closed, then clears
     * the saved Facebook flag.
     */
    public void onClickLogout(Activity activity){
        AppsBuilderApplication app = (AppsBuilderApplication) activity.getApplication();
        Session session = Session.getActiveSession();
        if (!session.isClosed()) {
            session.closeAndClearTokenInformation();
            app.setFacebookPreferences(false);
        }
    }

    /**
     * With no beacons it reports SUCCESS at once; otherwise it syncs the beacons table with the
     * app JSON and reports SUCCESS once verifyBluetooth answers, whatever boolean it returns.
     */
    public void beacons(final Activity activity,final OnJobCompleteListener callback){
        if(!hasBeacons(activity)){
            callback.callback(ABResult.SUCCESS);
        }else {
            JSONObject json = getJsonApp(getApplicationContext());
            JSONArray ibeacons = json.optJSONArray("beacons");
            if (ibeacons != null && ibeacons.length() > 0) {
                List<Integer> ids = new ArrayList<Integer>();
                DBBeaconsAdapter dbHelper = new DBBeaconsAdapter(this);
                dbHelper.open();
                // All rows are disabled first, so beacons missing from the JSON stay in the table
                // but disabled, while listed ones take their "enabled" value below.
                dbHelper.disableAllBeacons();

                Cursor c = dbHelper.getAllBeacons();

                while (c.moveToNext()) {
                    // Collects existing row ids so each JSON beacon can be either updated or
                    // inserted.
                    ids.add(c.getInt(c.getColumnIndex("_id")));
                }
                c.close();

                for (int x = 0; x < ibeacons.length(); x++) {
                    JSONObject ibeacon = ibeacons.optJSONObject(x);
                    // optInt is autoboxed to Integer, so this is List.contains(Object), a value
                    // match, not an index check.
                    if (ids.contains(ibeacon.optInt("id"))) {
                        dbHelper.updateBeacon(ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"),
                                ibeacon.optString("uuid"),
                                ibeacon.optInt("major"),
                                ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"),
                                ibeacon.optInt("timeout"));
                    } else {
                        dbHelper.addBeacon(ibeacon.optInt("id"),
                                ibeacon.optBoolean("enabled"),
                                ibeacon.optString("uuid"),
                                ibeacon.optInt("major"),
                                ibeacon.optInt("minor"),
                                ibeacon.optDouble("longitude"),
                                ibeacon.optDouble("latitude"),
                                ibeacon.optString("message"),
                                ibeacon.optString("redirect_url"),
                                ibeacon.optString("distance"),
                                ibeacon.optInt("timeout"));
                    }

                }
                // The database is closed before the bluetooth check, which runs with no open
                // database handle.
                dbHelper.close();
                Utilities.verifyBluetooth(activity, new OnSuccessListener() {
                    @Override
                    public void callback(boolean response) {
                        callback.callback(ABResult.SUCCESS);
                    }
                });

            }
        }
    }

    public void setUserProfile(Context context, String profile) {
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        settings.edit().putString("user_profile", profile).commit();
    }
    /**
     * Returns the empty string when no profile was saved.
     */
    public String getUserProfile(Context context){
        SharedPreferences settings = context.getSharedPreferences(AppsBuilderApplication.AB_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        String profile = settings.getString("user_profile", "");
        return profile;
    }
    /**
     * True when the saved profile text is longer than 3 characters, e.g. "{}" (length 2) counts as
     * no profile.
     */
    public boolean enabledUserProfile(Context context){
        String profile = this.getUserProfile(context);
        if(profile.length() > 3){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Holder for a download result; promoPopup and facebookView parse _result as a JSON body.
     */
    static final class DownloadData {
        public Bundle _args;
        public String _result;
    }

/** METHOD TO COMMUNICATE WITH OTHER ACTIVITIES **/
    public interface OnABAuthListener{
        /**
         * Answered with SUCCESS by checkAuthApp when no auth is needed and by facebookView once a
         * session opens.
         */
        public void onAuthListener(ABResult result);
    }

    public interface OnAsyncDownloadQueueCompleteListener {
        public void onAsyncDownloadComplete(Utilities.FileRequestQueue queue);
    }

    public interface OnAsyncJSONDownloadCompleteListener {
        public void onAsyncDownloadComplete(JSONObject json);
    }

    public interface OnAsyncDownloadCompleteListener {
        /**
         * Passed to Utilities.getRemoteFile, which hands back the filled DownloadData.
         */
        public void onAsyncDownloadComplete(DownloadData response);
    }

   public interface OnJobCompleteListener {
        /**
         * Every startup step in this class (mailingList, promoPopup, beacons) passes only SUCCESS
         * here, even after errors.
         */
        public void callback(ABResult result);
    }

    public interface OnSuccessListener {
        /**
         * beacons ignores the boolean it receives and always reports SUCCESS.
         */
        public void callback(boolean success);
    }

    public interface ABSwipeToRefreshListener{
        public void onRefresh();
    }

    /*** CUSTOM ENUM ***/
    public enum ABResult{
        /**
         * checkForIntegrity is the method here that returns FAILED.
         */
        SUCCESS,
        FAILED
    }

    public enum ABMode{
        /**
         * init reports exactly one of these modes per call.
         */
        DEMO,
        RELEASE,
        PUSH
    }
}
