package net.lordarel.palestra863506;

import static net.lordarel.palestra863506.TestSupport.server;
import static net.lordarel.palestra863506.TestSupport.shows;
import static net.lordarel.palestra863506.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import appserver.AppServer;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest {

    private static final String CATEGORIES = "Courses\nTimetable\nTrainers\nContacts";
    private final AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<AppsBuilderApplication.ABResult> results = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server();
    }

    @Test
    public void promoMessageShowsInThePopupUntilOk() throws Exception {
        app.setAppId(activity, 1);
        app.promoPopup(activity, results::add);
        waitUntil(() -> activity.findViewById(R.id.promopopupContainer) != null);

        View popup = activity.findViewById(R.id.promopopupContainer);
        assertEquals(View.VISIBLE, popup.getVisibility());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) popup.findViewById(R.id.content)).getLastLoadDataWithBaseURL();
        assertTrue(page.data.contains("Open day"));
        assertEquals("http://localhost:8863/", page.baseUrl);
        assertTrue(results.isEmpty());

        popup.findViewById(R.id.mbButton).performClick();
        assertEquals(View.INVISIBLE, popup.getVisibility());
        assertEquals(List.of(AppsBuilderApplication.ABResult.SUCCESS), results);
    }

    @Test
    public void noPromoMessageGoesStraightOn() throws Exception {
        app.promoPopup(activity, results::add);
        waitUntil(() -> !results.isEmpty());
        assertEquals(List.of(AppsBuilderApplication.ABResult.SUCCESS), results);
        assertEquals(null, activity.findViewById(R.id.promopopupContainer));
    }

    @Test
    public void facebookSignInRegistersTheTokenAndStoresTheProfile() throws Exception {
        app.facebookLoginClicked(activity, "fb-app", null, results::add);
        assertEquals(List.of(AppsBuilderApplication.ABResult.SUCCESS), results);
        assertTrue(app.getFacebookAuthenticate());
        waitUntil(() -> app.enabledUserProfile(app));
        assertTrue(new JSONObject(app.getUserProfile(app)).has("name"));

        app.onClickLogout(activity);
        assertTrue(Session.getActiveSession().isClosed());
        assertFalse(app.getFacebookAuthenticate());
    }

    @Test
    public void facebookSignInWithoutNetworkSaysSo() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.facebookLoginClicked(activity, "fb-app", null, results::add);
        assertTrue(shows(activity.findViewById(android.R.id.content), "Check your internet connection"));
        assertTrue(results.isEmpty());
    }

    /** Starts the app with the shipped JSON plus one key, up to a form or the categories. */
    private View start(String key, String value) throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject(Utilities.getCacheJsonFile(app)).put(key, new JSONObject(value)));
        View content = Robolectric.buildActivity(AppsBuilderMain.class).setup().get().findViewById(android.R.id.content);
        waitUntil(() -> content.findViewById(R.id.login) != null || shows(content, CATEGORIES));
        return content;
    }

    private static void submit(View content, String email, String password) {
        ((EditText) content.findViewById(R.id.email)).setText(email);
        ((EditText) content.findViewById(R.id.password)).setText(password);
        content.findViewById(R.id.yes).performClick();
    }

    @Test
    public void signInIsAskedUntilTheServerAcceptsItAndAgainAfterLogout() throws Exception {
        View content = start("pageoption", "{\"auth\":{}}");
        View form = content.findViewById(R.id.login);
        assertTrue(form.isShown());
        assertFalse(content.findViewById(R.id.no).isShown());

        submit(content, "demo", "");
        assertTrue(shows(content, "Please insert username and password."));
        submit(content, "demo", "wrong");
        waitUntil(() -> shows(content, "Wrong username or password."));
        assertTrue(form.isShown());

        submit(content, "demo", "demo123");
        waitUntil(() -> shows(content, CATEGORIES));
        assertFalse(form.isShown());
        assertTrue(app.getButtonLogoutEnabled(app));
        assertTrue(app.isButtonMenuLogoutHome(app));
        assertEquals(null, start("pageoption", "{\"auth\":{}}").findViewById(R.id.login));

        app.logout(Robolectric.buildActivity(Activity.class).setup().get(), null);
        assertFalse(app.getButtonLogoutEnabled(app));
        assertTrue(start("pageoption", "{\"auth\":{}}").findViewById(R.id.login).isShown());
    }

    @Test
    public void mailingListTakesOnlyAValidEmail() throws Exception {
        View content = start("mailing_list", "{\"enable\":true,\"message\":\"Join us\",\"message_thx\":\"Thanks!\"}");
        assertTrue(shows(content, "Join us"));

        submit(content, "", "");
        assertTrue(shows(content, "Please insert a valid email."));
        submit(content, "not-an-email", "");
        assertTrue(content.findViewById(R.id.login).isShown());

        submit(content, "anna@example.com", "");
        assertTrue(shows(content, "Thanks!"));
        AppServer server = server();
        waitUntil(() -> server.mailingList.contains("anna@example.com"));
        assertFalse(shows(content, CATEGORIES));
        TestSupport.find(content, "OK").performClick();
        waitUntil(() -> shows(content, CATEGORIES));
    }

    @Test
    public void mailingListNoIsNotAskedAgain() throws Exception {
        String mailingList = "{\"enable\":true,\"message\":\"Join us\"}";
        View content = start("mailing_list", mailingList);
        content.findViewById(R.id.no).performClick();
        waitUntil(() -> shows(content, CATEGORIES));
        assertEquals(null, start("mailing_list", mailingList).findViewById(R.id.login));
    }
}
