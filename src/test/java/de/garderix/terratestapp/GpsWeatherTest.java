/*
 * Checks the GPS button and the weather tile against a local weather server. The server answers
 * for two places; location fixes sent to the location manager lead the home screen to fetch and
 * show the weather, and the tile text and icon are read back. Other tests cover the button without
 * a GPS provider or permission, and a weather URL where nothing listens.
 */
package de.garderix.terratestapp;

import static de.garderix.terratestapp.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;

import de.garderix.terratestapp.host.WeatherMapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

/** J11: GPS button, a location fix fetches the weather for it, the weather tile shows it. */
@RunWith(RobolectricTestRunner.class)
public class GpsWeatherTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private WeatherMapServer server;

    @Before
    public void setUp() throws Exception {
        // The tests read back only each place's description and icon code; icon 10d shows as
        // weather_10d and 01d as weather_01d.
        server = new WeatherMapServer(
                new WeatherMapServer.Place(52.52, 13.40, "light rain", "10d", 12.3, 80),
                new WeatherMapServer.Place(48.14, 11.58, "clear sky", "01d", 21.46, 40));
        // With the GPS provider on and permissions granted, the home screen starts with GPS on.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void gpsFixShowsWeatherOfThatPlace() {
        setWeatherUrl(server.weatherUrl());
        TestSupport.grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.ico_gps_on, gpsIcon(activity));

        // Two clicks turn GPS off and back on; idling the main looper then runs the posted work of
        // turning it on before fixes arrive.
        activity.findViewById(R.id.gpsButton).performClick();
        assertEquals(R.drawable.ico_gps_off, gpsIcon(activity));
        activity.findViewById(R.id.gpsButton).performClick();
        assertEquals(R.drawable.ico_gps_on, gpsIcon(activity));
        shadowOf(Looper.getMainLooper()).idle();

        // This fix lies close to the first place served, so the tile must come to show light rain.
        fix(52.51, 13.38, 1);
        runUntil(() -> "light rain".equals(AppStartTest.tileText(activity, R.id.weatherButtonLinearLayout)));
        assertEquals(R.drawable.weather_10d, weatherIcon(activity));

        // The second fix, near the other place, is stamped at second 20, 19 seconds after the
        // first, so it is not held back as too close in time.
        fix(48.15, 11.57, 20);
        runUntil(() -> "clear sky".equals(AppStartTest.tileText(activity, R.id.weatherButtonLinearLayout)));
        assertEquals(R.drawable.weather_01d, weatherIcon(activity));
    }

    @Test
    public void gpsButtonWithoutProviderOrPermission() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestSupport.grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(R.drawable.ico_gps_off, gpsIcon(activity));

        activity.findViewById(R.id.gpsButton).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.findViewById(R.id.gpsButton).performClick();
        assertEquals(activity.getString(R.string.gps_permission_explanation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unansweredWeatherRequestShowsNotAvailable() throws Exception {
        int closedPort;
        // Binding port 0 takes a free port; closing the socket at once leaves that port with
        // nothing listening, so the weather request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        setWeatherUrl("http://127.0.0.1:" + closedPort + "/data/2.5/weather?");
        TestSupport.grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // No button is clicked: GPS is already on from setUp, so this fix alone triggers the
        // request.
        fix(52.51, 13.38, 1);
        runUntil(() -> "N/A".equals(AppStartTest.tileText(activity, R.id.weatherButtonLinearLayout)));
        // On failure the tile shows N/A with the plain weather icon.
        assertEquals(R.drawable.ico_weather, weatherIcon(activity));
    }

    private void setWeatherUrl(String url) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_weather_service_url", url).commit();
    }

    /** A GPS fix on the host, taken at the given second (fixes closer than the update interval are held back). */
    private void fix(double lat, double lon, int second) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // Elapsed time is in nanoseconds, so second 20 becomes 20,000,000,000.
        location.setElapsedRealtimeNanos(second * 1000000000L);
        shadowOf(locationManager).simulateLocation(location);
    }

    private static int gpsIcon(MainActivity activity) {
        // Returns the drawable resource the button's background was created from.
        return shadowOf(activity.findViewById(R.id.gpsButton).getBackground()).getCreatedFromResId();
    }

    private static int weatherIcon(MainActivity activity) {
        ImageView image = activity.findViewById(R.id.weatherButtonLinearLayout).findViewById(R.id.homeButtonImageView);
        // The weather image is a bitmap drawable, and its bitmap records the resource it was
        // decoded from.
        return shadowOf(((BitmapDrawable) image.getDrawable()).getBitmap()).getCreatedFromResId();
    }
}
