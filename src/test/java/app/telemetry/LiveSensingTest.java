/*
 * Robolectric tests cover the live sampling begun by the "start" call. Wi-Fi scan results, BLE
 * scan callbacks, cell polling, magnetometer events and Wi-Fi RTT ranges are each published as
 * maps on the spectre/samples event list, and a "type" key tells them apart. setUp grants the
 * location, phone-state and BLE-scan permissions before building DartSide. tearDown calls stop and
 * resets DriveService's static running and paused flags, because statics outlive a single test.
 * Time advances only when idle runs the main looper, so each source's periodic work can be checked
 * at exact intervals.
 */
package app.telemetry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.MacAddress;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.rtt.RangingRequest;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoTdscdma;
import android.telephony.TelephonyManager;

import com.pelrarex.spectre.DartSide;
import com.pelrarex.spectre.drive.DriveService;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class LiveSensingTest {
    Application app = RuntimeEnvironment.getApplication();
    DartSide dart;
    List<Object> got;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.READ_PHONE_STATE", "android.permission.BLUETOOTH_SCAN");
        dart = new DartSide();
        // This is the DartSide's own event list, so tests clear it to count only the events that
        // arrive afterwards.
        got = dart.events.get("spectre/samples");
    }

    @After
    public void tearDown() {
        dart.call("stop", null);
        DriveService.running = false;
        DriveService.paused = false;
    }

    /**
     * Keeps events of one type in arrival order.
     */
    List<Map> of(String type) {
        List<Map> maps = new ArrayList<>();
        for (Object e : got) if (type.equals(((Map) e).get("type"))) maps.add((Map) e);
        return maps;
    }

    /**
     * Advances the main looper's clock, running every task that falls due within the span.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static ScanResult ap(int n, String ssid, boolean mc) {
        // The BSSID ends in n written as two hex digits; the last flag marks the AP as an RTT
        // responder, which the ranging test needs.
        ScanResult r = ShadowScanResult.newInstance(ssid, String.format("aa:bb:cc:dd:ee:%02x", n), "", -50, 2412, mc);
        // Scan timestamps are in microseconds since boot, so subtracting 5,000,000 places the
        // result 5 s back, and heardAt is expected to equal timestamp minus 5000 ms.
        r.timestamp = SystemClock.elapsedRealtime() * 1000 - 5_000_000; // heard 5 s ago
        return r;
    }

    void feedCells(CellInfo... cells) {
        shadowOf(dart.activity.getSystemService(TelephonyManager.class)).setAllCellInfo(Arrays.asList(cells));
    }

    static CellInfo lte(int ci) {
        return CellInfoLteBuilder.newBuilder().setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(ci).build()).build();
    }

    void feedWifi(ScanResult... results) {
        shadowOf((WifiManager) app.getSystemService(WifiManager.class)).setScanResults(Arrays.asList(results));
    }

    @Test
    public void wifiScansPublishEachResultEveryEightSeconds() {
        feedWifi(ap(1, "home", false), ap(2, "", false));
        dart.call("start", null);
        // the loop's first pass publishes, and its scan brings a SCAN_RESULTS broadcast that does too
        List<Map> wifi = of("wifi");
        // Two APs, each published once by the loop and once by the broadcast, give 4 events.
        assertEquals(4, wifi.size());
        assertEquals("aa:bb:cc:dd:ee:01", wifi.get(0).get("id"));
        assertEquals("home", wifi.get(0).get("label"));
        // An empty SSID is published with the label "<hidden>".
        assertEquals("<hidden>", wifi.get(1).get("label"));
        assertEquals((Long) wifi.get(0).get("timestamp") - 5000, wifi.get(0).get("heardAt"));
        got.clear();
        idle(7900);
        // At 7900 ms the next pass is not yet due; the extra 100 ms reaches 8000 ms and again
        // gives 2 results times 2 publications.
        assertTrue(got.isEmpty());
        idle(100);
        assertEquals(4, of("wifi").size());
    }

    @Test
    public void noScanIsRequestedWhileADriveRunsUnpaused() {
        feedWifi(ap(1, "home", false));
        // With a drive running and not paused, the loop publishes but requests no scan.
        DriveService.running = true;
        dart.call("start", null);
        // the latest results are still published, but no scan (and so no broadcast) follows
        assertEquals(1, of("wifi").size());
        DriveService.paused = true;
        got.clear();
        idle(8000);
        // Once the drive is paused, the 8 s pass scans again, so the single AP is published both
        // by the loop and by the broadcast.
        assertEquals(2, of("wifi").size());
    }

    @Test
    public void bleResultsCarryAddressTypeAndFailuresBecomeErrors() {
        BluetoothAdapter adapter = dart.activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        dart.call("start", null);
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        // The four addresses differ in their leading byte (C4, 40, 00, 80), and each one is
        // expected to map to a different address type.
        String[] addresses = {"C4:00:00:00:00:01", "40:00:00:00:00:02", "00:00:00:00:00:03", "80:00:00:00:00:04"};
        for (String address : addresses) {
            callback.onScanResult(1, new android.bluetooth.le.ScanResult(adapter.getRemoteDevice(address), null, -60, 0));
        }
        // A scan failure becomes an "error" event whose label carries the failure code.
        callback.onScanFailed(2);
        dart.pump();
        List<Map> ble = of("ble");
        assertEquals(4, ble.size());
        assertEquals("C4:00:00:00:00:01", ble.get(0).get("id"));
        String[] types = {"random-static", "random-resolvable", "random-nonresolvable", "public"};
        for (int i = 0; i < 4; i++) assertEquals(types[i], ble.get(i).get("addressType"));
        assertEquals("BLE scan failed (code 2)", of("error").get(0).get("label"));
    }

    @Test
    public void cellsArePolledEveryIntervalSkippingUnknownTypes() {
        // The TD-SCDMA cell has no expected id form and is skipped, so only the LTE and GSM cells
        // are published.
        feedCells(lte(4242), ReflectionHelpers.callConstructor(CellInfoTdscdma.class),
                CellInfoGsmBuilder.newBuilder().setCellIdentity(CellIdentityGsmBuilder.newBuilder().setCid(77).build()).build());
        dart.call("start", null);
        List<Map> cells = of("cell");
        assertEquals(2, cells.size());
        assertEquals("lte:4242", cells.get(0).get("id"));
        assertEquals("gsm:77", cells.get(1).get("id"));
        // Cells from one poll share a single timestamp.
        assertEquals(cells.get(0).get("timestamp"), cells.get(1).get("timestamp"));
        got.clear();
        idle(dart.activity.cellPoller.intervalMs);
        assertEquals(2, of("cell").size());
    }

    @Test
    @Config(instrumentedPackages = "app.telemetry")
    public void magnetometerGivesMagnitudeAtMostEvery100ms() {
        SensorManager sensors = dart.activity.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        dart.call("start", null);
        // instrumenting the package puts the throttle's clock on Robolectric's
        for (int i = 0; i < 3; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)).setValues(new float[] {30, 40, 0}).build());
            // Events arrive at 0, 10 and 120 ms; the one at 10 ms is dropped because it is under
            // 100 ms after the last one published, which leaves 2.
            idle(i == 0 ? 10 : 110);
        }
        List<Map> mag = of("mag");
        assertEquals(2, mag.size());
        assertEquals(50f, mag.get(0).get("magnitude"));
    }

    @Test
    public void rttRangesRespondersCappedAndDropsFailedResults() {
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.wifi.rtt", true);
        // Two responders more than the ranging request allows are fed in.
        ScanResult[] aps = new ScanResult[RangingRequest.getMaxPeers() + 2];
        for (int i = 0; i < aps.length; i++) aps[i] = ap(i, "ap" + i, true);
        feedWifi(aps);
        dart.call("start", null);
        RttRanger ranger = dart.activity.rttRanger;
        // After start the ranger holds exactly the maximum number of peers.
        assertEquals(RangingRequest.getMaxPeers(), ranger.results.size());
        // Status 0 (success) at 2500 mm is expected back as 2.5 m, while the result with status 1
        // is dropped.
        shadowOf(ranger.rttManager).setRangeResults(Arrays.asList(
                new RangingResultBuilder(0, MacAddress.fromString("aa:bb:cc:dd:ee:00"), 0, 2500).build(),
                new RangingResultBuilder(1, MacAddress.fromString("aa:bb:cc:dd:ee:01"), 0, 900).build()));
        got.clear();
        idle(ranger.intervalMs);
        List<Map> rtt = of("rtt");
        assertEquals(1, rtt.size());
        assertEquals("aa:bb:cc:dd:ee:00", rtt.get(0).get("id"));
        assertEquals(2.5, rtt.get(0).get("distance"));
    }

    @Test
    public void stopRemovesEverySourceAndMayRepeat() {
        feedWifi(ap(1, "home", false));
        feedCells(lte(1));
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.wifi.rtt", true);
        SensorManager sensors = dart.activity.getSystemService(SensorManager.class);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        BluetoothAdapter adapter = dart.activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        dart.call("start", null);
        // The activity's compass listener must be registered before stop, so the later
        // empty-listener check proves stop removed it.
        assertTrue(shadowOf(sensors).hasListener(dart.activity.compassListener));
        assertFalse(of("cell").isEmpty());
        assertEquals(Boolean.TRUE, dart.call("stop", null));
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // A next scheduled task time of zero means that no periodic task is left on the main
        // looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        got.clear();
        // A Wi-Fi broadcast after stop must publish nothing, so the broadcast receiver is gone
        // too.
        app.sendBroadcast(new android.content.Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        idle(60_000);
        assertTrue(got.isEmpty());
        // Calling stop a second time still answers true.
        assertEquals(Boolean.TRUE, dart.call("stop", null));
    }
}
