/*
 * Robolectric tests check GPS preview through the gpsStart, gpsStop, gpsState and
 * openLocationSettings calls, and check how the preview shares LocationHelper's updates with a
 * "drive" holder. LocationHelper keeps static state (listeners, activeRequests) and a singleton
 * INSTANCE. setUp therefore clears the listeners, and releaseTags stops both the "preview" and
 * "drive" tags after each test, so no request carries into the next one. Fixes reach the
 * spectre/gps event list only as simulated GPS locations that fix feeds in and then pumps.
 */
package app.telemetry2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.pelrarex.spectre.DartSide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class GpsPreviewTest {
    private Application app;
    private ShadowLocationManager locations;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The listeners are static and would otherwise keep entries from a previous test's
        // DartSide.
        LocationHelper.listeners.clear();
    }

    @After
    public void releaseTags() {
        LocationHelper.INSTANCE.stopUpdates("preview");
        LocationHelper.INSTANCE.stopUpdates("drive");
    }

    /** One fix a second later than the last, as 1 Hz updates let through. */
    private void fix(DartSide dart, double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        // Wall time and elapsed realtime are taken from the current clocks, so each fix is fresh
        // at the moment it is simulated.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(location);
        dart.pump();
    }

    @Test
    public void gpsStartFeedsTheGpsChannelUntilGpsStop() {
        DartSide dart = new DartSide();
        List<Object> gps = dart.events.get("spectre/gps");
        assertEquals("ok", dart.call("gpsStart", null));
        fix(dart, 52.5, 13.4);
        fix(dart, 48.1, 11.6);
        assertEquals(2, gps.size());
        Map first = (Map) gps.get(0);
        Map second = (Map) gps.get(1);
        assertEquals(52.5, (Double) first.get("lat"), 1e-9);
        assertEquals(13.4, (Double) first.get("lon"), 1e-9);
        assertEquals(48.1, (Double) second.get("lat"), 1e-9);
        assertEquals(11.6, (Double) second.get("lon"), 1e-9);
        assertEquals("gps", second.get("provider"));

        // After gpsStop, a new fix adds nothing and no update listener is left registered.
        assertEquals(true, dart.call("gpsStop", null));
        fix(dart, 1, 2);
        assertEquals(2, gps.size());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void driveUpdatesOutlastThePreviewUntilReleased() {
        DartSide dart = new DartSide();
        List<Object> gps = dart.events.get("spectre/gps");
        assertEquals("ok", dart.call("gpsStart", null));
        assertEquals("ok", LocationHelper.INSTANCE.startUpdates(app, "drive"));
        // The drive tag still holds updates, so even after gpsStop the next fix reaches the gps
        // list.
        assertEquals(true, dart.call("gpsStop", null));
        fix(dart, 10, 20);
        assertEquals(1, gps.size());

        LocationHelper.INSTANCE.stopUpdates("drive");
        fix(dart, 30, 40);
        // Once the drive tag is released too, fixes stop arriving and no active request remains.
        assertEquals(1, gps.size());
        assertTrue(LocationHelper.activeRequests.isEmpty());
    }

    @Test
    public void closingTheActivityReleasesThePreview() {
        DartSide dart = new DartSide();
        assertEquals("ok", dart.call("gpsStart", null));
        // Pausing, stopping and destroying the activity alone must release the preview, with no
        // gpsStop call.
        dart.controller.pause().stop().destroy();
        assertTrue(LocationHelper.activeRequests.isEmpty());
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void gpsStartNeedsFineLocationAndAProvider() {
        DartSide dart = new DartSide();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Without fine location the call answers "no_permission"; with neither GPS nor fused
        // provider it answers "none", and in both cases it registers nothing.
        assertEquals("no_permission", dart.call("gpsStart", null));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locations.removeProvider(LocationManager.GPS_PROVIDER);
        locations.removeProvider(LocationManager.FUSED_PROVIDER);
        assertEquals("none", dart.call("gpsStart", null));
        assertTrue(LocationHelper.activeRequests.isEmpty());
    }

    @Test
    public void gpsStateTellsOkOffAndNone() {
        DartSide dart = new DartSide();
        assertEquals("ok", dart.call("gpsState", null));
        locations.setLocationEnabled(false);
        assertEquals("off", dart.call("gpsState", null));
        locations.removeProvider(LocationManager.GPS_PROVIDER);
        locations.removeProvider(LocationManager.FUSED_PROVIDER);
        // Location is still switched off here, yet "none" is expected, so a missing provider takes
        // precedence over "off".
        assertEquals("none", dart.call("gpsState", null));
    }

    @Test
    public void openLocationSettingsOpensTheScreenOrAnswersFalse() {
        DartSide dart = new DartSide();
        assertEquals(true, dart.call("openLocationSettings", null));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(dart.activity).getNextStartedActivity().getAction());
        // With activity checking on, nothing resolves the settings intent, and the call answers
        // false.
        shadowOf(app).checkActivities(true);
        assertEquals(false, dart.call("openLocationSettings", null));
    }
}
