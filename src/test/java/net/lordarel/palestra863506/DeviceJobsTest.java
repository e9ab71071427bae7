package net.lordarel.palestra863506;

import static net.lordarel.palestra863506.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    private final AppsBuilderApplication app = (AppsBuilderApplication) RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private List<String> syncBeacons(String beacons) throws Exception {
        AppsBuilderApplication.setJsonApp(app, new JSONObject("{\"categories\":[{}],\"beacons\":" + beacons + "}"));
        List<AppsBuilderApplication.ABResult> results = new ArrayList<>();
        app.beacons(activity, results::add);
        assertEquals(List.of(AppsBuilderApplication.ABResult.SUCCESS), results);

        List<String> rows = new ArrayList<>();
        DBBeaconsAdapter db = new DBBeaconsAdapter(app).open();
        Cursor c = db.getAllBeacons();
        while (c.moveToNext()) {
            rows.add(c.getInt(c.getColumnIndex("_id")) + " " + c.getInt(c.getColumnIndex("enabled")) + " " + c.getString(c.getColumnIndex("message")));
        }
        c.close();
        db.close();
        return rows;
    }

    @Test
    public void beaconsAreSyncedIntoTheTable() throws Exception {
        assertEquals(List.of("1 1 Welcome", "2 1 Pool"), syncBeacons("[{\"id\":1,\"enabled\":true,\"message\":\"Welcome\"},{\"id\":2,\"enabled\":true,\"message\":\"Pool\"}]"));
        assertEquals(List.of("1 1 Hello", "2 0 Pool"), syncBeacons("[{\"id\":1,\"enabled\":true,\"message\":\"Hello\"}]"));
    }

    @Test
    public void imageLoaderFetchesAndCachesAnImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer images = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        images.createContext("/logo.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        images.start();
        String url = "http://localhost:" + images.getAddress().getPort() + "/logo.png";
        List<Bitmap> loaded = new ArrayList<>();
        try {
            AppsBuilderApplication.getImageLoader(activity).get(url, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (response.getBitmap() != null) {
                        loaded.add(response.getBitmap());
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
            waitUntil(() -> !loaded.isEmpty());
        } finally {
            images.stop(0);
        }
        assertEquals(4, loaded.get(0).getWidth());
        assertTrue(AppsBuilderApplication.getImageLoader(activity).isCached(url, 0, 0));
    }

    @Test
    public void locationClientGivesTheDevicesLastLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.46);
        location.setLongitude(9.19);
        location.setTime(1000);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        Location last = AppsBuilderApplication.getGoogleServicesLocationClient(app).getLastLocation();
        assertEquals(45.46, last.getLatitude(), 0);
        assertEquals(9.19, last.getLongitude(), 0);
    }
}
