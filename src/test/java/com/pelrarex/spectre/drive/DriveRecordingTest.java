/*
 * Drives the drive recorder end to end through the control channel under Robolectric. The tests
 * grant permissions and feed fake Wi-Fi scans, location fixes and cell info. They then read the
 * session's JSON-lines file back and check record types, status maps, pause, resume and stop.
 * DriveService and LocationHelper statics are reset before each test because they outlive any one
 * DartSide. Each helper that injects data pumps the looper afterwards, and records waits for the
 * writer thread before reading.
 */
package com.pelrarex.spectre.drive;

import static android.Manifest.permission.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import app.async.Completion;
import app.telemetry2.LocationHelper;

import com.pelrarex.spectre.DartSide;

import handlers.MethodCall;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.ShadowScanResult;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DriveRecordingTest {
    Application app = RuntimeEnvironment.getApplication();
    DartSide dart;

    /**
     * Without this, running flags, the session id and registered location listeners would carry
     * over from the previous test.
     */
    @Before
    public void reset() {
        DriveService.running = DriveService.paused = false;
        DriveService.sessionId = DriveService.errorMessage = null;
        LocationHelper.activeRequests.clear();
        LocationHelper.listeners.clear();
        LocationHelper.locationManager = null;
        dart = new DartSide();
    }

    /**
     * Capabilities, level -60 and frequency 2412 are fixed; timestamp is a ScanResult field
     * counted in microseconds.
     */
    static ScanResult ap(String ssid, String bssid, long micros) {
        ScanResult r = ShadowScanResult.newInstance(ssid, bssid, "[WPA2]", -60, 2412);
        r.timestamp = micros;
        return r;
    }

    /**
     * Broadcasting the results action and then pumping lets the app's receiver run and hands any
     * newly started service its command.
     */
    void scan(ScanResult... results) {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(results));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        dart.pump();
    }

    /**
     * Only the latitude varies between fixes; simulateLocation delivers the fix to listeners
     * registered with the shadowed LocationManager.
     */
    void fix(double lat) {
        Location l = new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(2);
        l.setTime(1234);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        dart.pump();
    }

    /**
     * Reads the session file in the directory the app reports through driveDir, with one JSON
     * object per line; after a stop, drive is null and there is no writer to wait for.
     */
    List<JSONObject> records(String session) throws Exception {
        dart.pump();
        if (dart.drive != null) {
            // The writer's single thread has written everything queued once this no-op has run.
            dart.drive.get().writer.executor.submit(() -> { }).get();
        }
        List<JSONObject> out = new ArrayList<>();
        File file = new File((String) dart.call("driveDir", null), session + ".jsonl");
        for (String line : Files.readAllLines(file.toPath())) {
            out.add(new JSONObject(line));
        }
        return out;
    }

    /**
     * For records {t:wifi,b:aa} and {t:scan} this gives "wifi:aa scan"; a record without b adds
     * only its type.
     */
    static String types(List<JSONObject> records) {
        StringBuilder sb = new StringBuilder();
        for (JSONObject r : records) {
            sb.append(r.optString("t")).append(r.has("b") ? ":" + r.optString("b") : "").append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * A null session sends an empty map, so the app sees no sessionId at all.
     */
    Object start(String session) {
        return dart.call("driveStart", session == null ? Map.of() : Map.of("sessionId", session));
    }

    @Test
    public void driveRecordsThroughTheControlChannel() throws Exception {
        // Without a session id the call is refused before permissions are checked; with one but no
        // permissions it is refused and no service starts.
        assertEquals("no_session", start(null));
        assertEquals("no_permission", start("s1"));
        assertFalse(DriveService.running);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, READ_PHONE_STATE);
        // One registered LTE cell with ci 77, expected later as the record id "lte:77".
        CellInfo cell = CellInfoLteBuilder.newBuilder().setRegistered(true)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(77).build()).build();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setAllCellInfo(List.of(cell));

        // A successful start runs the service in the foreground with a notification on the "drive"
        // channel and the location service type.
        assertEquals("ok", start("s1"));
        Service service = dart.drive.get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals("drive", shadowOf(service).getLastForegroundNotification().getChannelId());
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.getForegroundServiceType());
        assertFalse(shadowOf(service).isForegroundStopped());

        // Five results go in. The expected records show bssid aa once, cc once and nothing for the
        // two names containing the NoMap and optout markers. The scan record's n is still 5, the
        // number of results given.
        scan(ap("home", "aa", 5_000_000), ap("Cafe_NoMap", "bb", 5_000_000), ap("x_optout_y", "dd", 5_000_000),
                ap("home", "aa", 5_000_000), ap("work", "cc", 6_000_000));
        fix(48.5);
        List<JSONObject> recs = records("s1");
        assertEquals("cell wifi:aa wifi:cc scan gps", types(recs));
        assertEquals("lte:77", recs.get(0).get("id"));
        assertEquals(5, recs.get(3).getInt("n"));
        assertEquals(48.5, recs.get(4).getDouble("la"), 0);
        // The error key is removed before comparing and then checked to be null on its own.
        Map status = (Map) dart.call("driveStatus", null);
        assertEquals(Map.of("running", true, "paused", false, "sessionId", "s1", "networks", 2,
                "newNetworks", 2, "towers", 1), withoutError(status));
        assertNull(status.get("error"));

        // While paused, a new scan, a fix and six seconds of looper time must add nothing to the
        // five records.
        assertEquals(true, dart.call("drivePause", null));
        scan(ap("new", "ee", 9_000_000));
        fix(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(5, records("s1").size());
        assertEquals(true, ((Map) dart.call("driveStatus", null)).get("paused"));

        // Resuming writes a cell record, the network seen while paused (ee) and a scan; the test
        // expects newNetworks to be 1 here.
        assertEquals(true, dart.call("driveResume", null));
        assertEquals("cell wifi:ee scan", types(records("s1").subList(5, 8)));
        assertEquals(1, ((Map) dart.call("driveStatus", null)).get("newNetworks"));
        // Splitting with limit -1 gives one more piece than the number of "cell" occurrences, so
        // differences between counts equal added cell records.
        int cells = types(records("s1")).split("cell", -1).length;
        dart.call("drivePause", null);
        dart.call("driveResume", null);
        // After a quick pause and resume, twenty seconds of looper time must add exactly five cell
        // records, which the message ties to a single cell loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals("a quick pause and resume leaves one cell loop",
                cells + 5, types(records("s1")).split("cell", -1).length);

        // Stopping leaves the foreground, and the service stops itself, so pump destroys it and
        // clears dart.drive.
        assertEquals(true, dart.call("driveStop", null));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(dart.drive);
        int written = records("s1").size();
        // A scan after stop adds no records, and networks stays at 3 (aa, cc and ee); pausing a
        // stopped recorder returns false.
        scan(ap("later", "ff", 10_000_000));
        assertEquals(written, records("s1").size());
        status = (Map) dart.call("driveStatus", null);
        assertEquals(false, status.get("running"));
        assertEquals(3, status.get("networks"));
        assertEquals(false, dart.call("drivePause", null));
    }

    /**
     * Copies the status map so the reply's map is left untouched.
     */
    static Map withoutError(Map status) {
        Map copy = new java.util.HashMap(status);
        copy.remove("error");
        return copy;
    }

    @Test
    public void nextScanComesMinScanGapAfterResults() throws Exception {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Results are in place before start, so the first scan is written at once.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(List.of(ap("a", "aa", 1)));
        assertEquals("ok", start("gap"));
        assertEquals("wifi:aa scan", types(records("gap")));
        // At 1.9 s there is still no second scan; by 2.1 s there is one, and aa is not written
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertEquals(2, records("gap").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("wifi:aa scan scan", types(records("gap")));
        dart.call("driveStop", null);
    }

    @Test
    public void drivePermissionsListRequiredAndOptional() {
        assertEquals(Map.of("required", List.of(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, NEARBY_WIFI_DEVICES),
                "optional", List.of(READ_PHONE_STATE, POST_NOTIFICATIONS)), dart.call("missingDrivePermissions", null));
        // The reply is not waited for here; it only comes once the permission result is delivered
        // below.
        Object[] reply = new Object[1];
        dart.activity.methodChannels.get("spectre/control").onMethodCall(new MethodCall("requestDrivePermissions", null),
                new Completion() {
                    public void success(Object r) { reply[0] = r; }
                    public void notImplemented() { }
                });
        String[] asked = shadowOf(dart.activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(5, asked.length);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, NEARBY_WIFI_DEVICES);
        // The grant array is all PERMISSION_GRANTED, yet the reply lists ACCESS_COARSE_LOCATION.
        // The reply therefore reflects the actual grant state: it names required permissions still
        // missing and leaves out optional ones.
        dart.activity.onRequestPermissionsResult(4711, asked, new int[5]);
        assertEquals(List.of(ACCESS_COARSE_LOCATION), reply[0]);
    }
}
