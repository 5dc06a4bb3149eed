/*
 * Robolectric tests drive the activity's control method channel and check device capabilities, the
 * keep-screen-on window flag, the connected Wi-Fi description, runtime permission requests, and
 * saving and sharing files. Before every test, start builds a fresh DartSide and keeps its
 * activity and that activity's shadow in fields that all helpers share. Tests use dart.call where
 * the handler answers at once. They use send where the answer must wait for a system reply, so
 * they can first see that no answer exists and then feed back a permission or activity result.
 * wifiLink, source and picked stage shadowed network state, a random file and a content URI backed
 * by an in-memory stream.
 */
package app.telemetry;

import static android.app.Activity.*;
import static android.content.Intent.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.PackageInfo;
import android.hardware.*;
import android.net.*;
import android.net.wifi.*;
import app.async.Completion;
import com.pelrarex.spectre.*;
import handlers.MethodCall;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import java.io.*;
import java.net.InetAddress;
import java.nio.file.*;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class DeviceAndFilesTest {
    /**
     * Recreated in start before each test, so no activity state carries from one test to the next.
     */
    DartSide dart;
    MainActivity act;
    ShadowActivity shadow;

    @Before
    public void start() {
        dart = new DartSide();
        act = dart.activity;
        shadow = shadowOf(act);
    }

    /**
     * Calls the channel handler directly with a collecting Completion instead of dart.call, so a
     * test can see that an answer is still missing; a notImplemented answer adds nothing and so
     * looks the same as no answer yet.
     */
    List<Object> send(String method, Object args) {
        var replies = new ArrayList<Object>();
        act.methodChannels.get("spectre/control").onMethodCall(new MethodCall(method, args), new Completion() {
            public void success(Object r) { replies.add(r); }
            public void notImplemented() {}
        });
        // Pumping before returning lets any answer the handler already produced reach the list.
        dart.pump();
        return replies;
    }

    @Test
    public void deviceFactsAndSettings() {
        var pm = shadowOf(act.getPackageManager());
        // Bluetooth LE is reported present and Wi-Fi RTT absent; the installed AR package and the
        // added magnetometer make those two entries true, and gps is expected true without any
        // setup.
        pm.setSystemFeature("android.hardware.bluetooth_le", true);
        pm.setSystemFeature("android.hardware.wifi.rtt", false);
        var arCore = new PackageInfo();
        arCore.packageName = "com.google.ar.core";
        pm.installPackage(arCore);
        shadowOf((SensorManager) act.getSystemService("sensor")).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        var caps = (Map) dart.call("capabilities", null);
        // The map must have exactly 14 keys, so adding or dropping a capability breaks this check.
        assertEquals(14, caps.size());
        assertEquals(List.of(true, false, true, true, true), Arrays.asList(caps.get("ble"), caps.get("wifiRtt"),
                caps.get("magnetometer"), caps.get("ar"), caps.get("gps")));
        assertEquals(act.getCacheDir().getAbsolutePath(), dart.call("cacheDir", null));
        // The call answers true and starts an activity with the developer-settings action, which
        // the next line reads back.
        assertEquals(true, dart.call("openDeveloperSettings", null));
        assertEquals("android.settings.APPLICATION_DEVELOPMENT_SETTINGS", shadow.getNextStartedActivity().getAction());
    }

    /**
     * Every keepScreenOn call answers true whatever its arguments; the returned value is the
     * window's flag bit 128, so 128 means set and 0 means cleared.
     */
    int keepScreenOn(Object args) {
        assertEquals(true, dart.call("keepScreenOn", args));
        return act.getWindow().getAttributes().flags & 128; // FLAG_KEEP_SCREEN_ON
    }

    @Test
    public void keepScreenOnOnlyForTrue() {
        assertEquals(128, keepScreenOn(Map.of("on", true)));
        // Only a Boolean true turns the flag on; the string "true" clears it, just as null
        // arguments do after it was set again.
        assertEquals(0, keepScreenOn(Map.of("on", "true")));
        keepScreenOn(Map.of("on", true));
        assertEquals(0, keepScreenOn(null));
    }

    /** Network 1 is Robolectric's Wi-Fi one (0 is cellular); IPv6 goes first. */
    WifiInfo wifiLink() throws Exception {
        var wifi = new LinkProperties();
        wifi.addLinkAddress(new LinkAddress("fe80::1/64"));
        wifi.addLinkAddress(new LinkAddress("192.168.1.23/24"));
        wifi.addRoute(new RouteInfo(new IpPrefix("::/0"), InetAddress.getByName("fe80::2")));
        wifi.addRoute(new RouteInfo(new IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.1.1")));
        shadowOf((ConnectivityManager) act.getSystemService("connectivity")).setLinkProperties(ShadowNetwork.newInstance(1), wifi);
        var info = ShadowWifiInfo.newInstance();
        var w = shadowOf(info);
        w.setBSSID("aa:bb:cc:dd:ee:ff");
        w.setNetworkId(3);
        w.setRssi(-55);
        // Link speed 0 and tx speed -1 both come back as null in the reply, while rx speed 433 is
        // passed through.
        w.setLinkSpeed(0);
        w.setFrequency(5180);
        info.setTxLinkSpeedMbps(-1);
        info.setRxLinkSpeedMbps(433);
        shadowOf((WifiManager) act.getApplicationContext().getSystemService("wifi")).setConnectionInfo(info);
        return info;
    }

    @Test
    public void connectedWifiDescribesWifiNetwork() throws Exception {
        // The returned WifiInfo is the object registered with the Wi-Fi manager, so setting its
        // SSID here changes what connectedWifi reads.
        shadowOf(wifiLink()).setSSID("Home");
        // The reply is copied into a TreeMap so its keys print in sorted order and the string
        // comparison does not depend on map ordering.
        assertEquals("{bssid=aa:bb:cc:dd:ee:ff, connected=true, frequency=5180, gateway=192.168.1.1, ip=192.168.1.23, "
                + "linkSpeed=null, rssi=-55, rxSpeed=433, ssid=Home, standard=0, txSpeed=null}",
                new TreeMap((Map) dart.call("connectedWifi", null)).toString());
    }

    @Test
    public void connectedWifiHidesPlaceholdersAndNeedsWifi() throws Exception {
        // With the placeholder BSSID and the default unknown SSID, the reply still says connected
        // but carries null for both ssid and bssid.
        shadowOf(wifiLink()).setBSSID("02:00:00:00:00:00"); // SSID left "<unknown ssid>"
        var wifi = (Map) dart.call("connectedWifi", null);
        assertTrue(wifi.get("connected") == Boolean.TRUE && wifi.get("ssid") == null && wifi.get("bssid") == null);
        // Removing network 1 leaves no Wi-Fi network, and the reply then shrinks to
        // connected=false alone.
        shadowOf((ConnectivityManager) act.getSystemService("connectivity")).removeNetwork(ShadowNetwork.newInstance(1));
        assertEquals(Map.of("connected", false), dart.call("connectedWifi", null));
    }

    static final String CAMERA = "android.permission.CAMERA";

    @Test
    public void requestPermissionsAnswersOnSystemReply() {
        // Seven permissions are missing at first, and the request must ask for exactly that list,
        // in that order, with request code 4711.
        var missing = (List) dart.call("missingPermissions", null);
        assertEquals(7, missing.size());
        var replies = send("requestPermissions", null);
        // No answer arrives until the system reply comes back through onRequestPermissionsResult.
        assertTrue(replies.isEmpty());
        var asked = shadow.getLastRequestedPermission();
        assertEquals(List.of(4711, missing), List.of(asked.requestCode, Arrays.asList(asked.requestedPermissions)));
        shadowOf(act.getApplication()).grantPermissions(asked.requestedPermissions);
        shadowOf(act.getApplication()).denyPermissions(CAMERA);
        // The grant results array is all zeros, yet the answer lists CAMERA because it was denied
        // in the shadow; the answer therefore reflects the permissions as checked after the reply,
        // not the array passed in.
        act.onRequestPermissionsResult(4711, asked.requestedPermissions, new int[missing.size()]);
        assertEquals(List.of(List.of(CAMERA)), replies);
    }

    @Test
    public void requestPermissionsAnswersAtOnceIfPendingOrNoneMissing() {
        // This first request stays pending, because no system reply is ever delivered in this
        // test.
        send("requestPermissions", null);
        var asked = shadow.getLastRequestedPermission();
        shadowOf(act.getApplication()).grantPermissions(asked.requestedPermissions);
        // While that request is pending, a new call answers at once with whatever is still
        // missing: an empty list when all are granted, and [CAMERA] after CAMERA is denied.
        assertEquals(List.of(), dart.call("requestPermissions", null));
        shadowOf(act.getApplication()).denyPermissions(CAMERA);
        assertEquals(List.of(CAMERA), dart.call("requestPermissions", null));
        // No second system request was made, since the last requested permission is still the
        // first one.
        assertSame(asked, shadow.getLastRequestedPermission());
    }

    /**
     * The fixed seed 7 makes the file content repeatable; the file goes into the files directory
     * and its path string is returned.
     */
    String source(String name, int size) throws Exception {
        var bytes = new byte[size];
        new Random(7).nextBytes(bytes);
        return Files.write(new File(act.getFilesDir(), name).toPath(), bytes).toString();
    }

    /**
     * Registering the stream makes anything written to this content URI land in saved.
     */
    Uri picked(OutputStream saved) {
        var uri = Uri.parse("content://docs/picked");
        shadowOf(act.getContentResolver()).registerOutputStream(uri, saved);
        return uri;
    }

    @Test
    public void saveFileCopiesToPickedDestination() throws Exception {
        var path = source("drive.jsonl", 20000);
        var replies = send("saveFile", Map.of("path", path, "mime", "application/json"));
        // No answer is given until the document picker returns.
        assertTrue(replies.isEmpty());
        var pick = shadow.getNextStartedActivityForResult();
        // The picker is started with request code 4712, ACTION_CREATE_DOCUMENT, the given mime
        // type and the source file name as the suggested title.
        assertEquals(List.of(4712, ACTION_CREATE_DOCUMENT, "application/json", "drive.jsonl"), List.of(pick.requestCode,
                pick.intent.getAction(), pick.intent.getType(), pick.intent.getStringExtra(EXTRA_TITLE)));
        var saved = new ByteArrayOutputStream();
        shadow.receiveResult(pick.intent, RESULT_OK, new Intent().setData(picked(saved)));
        assertEquals(List.of(true), replies);
        // All 20000 bytes must arrive unchanged at the picked destination.
        assertArrayEquals(Files.readAllBytes(Paths.get(path)), saved.toByteArray());
    }

    @Test
    public void saveFileFalseOnCancelNoDestinationOrNoFile() throws Exception {
        var path = source("a.csv", 10);
        // A path that does not exist answers false at once, and no picker is started.
        assertEquals(false, dart.call("saveFile", Map.of("path", path + ".gone")));
        assertNull(shadow.getNextStartedActivityForResult());
        var cancelled = send("saveFile", Map.of("path", path));
        // Cancelling answers false even though the result intent carries a URI.
        act.onActivityResult(4712, RESULT_CANCELED, new Intent().setData(picked(new ByteArrayOutputStream())));
        var nowhere = send("saveFile", Map.of("path", path));
        // A RESULT_OK with no data intent also answers false.
        act.onActivityResult(4712, RESULT_OK, null);
        assertEquals(List.of(false, false), List.of(cancelled.get(0), nowhere.get(0)));
    }

    @Test
    public void shareFileOpensChooserWithProviderUri() throws Exception {
        assertEquals(true, dart.call("shareFile", Map.of("path", source("scan.csv", 9), "mime", "text/csv")));
        Intent chooser = shadow.getNextStartedActivity(), share = chooser.getParcelableExtra(EXTRA_INTENT);
        assertEquals(ACTION_CHOOSER, chooser.getAction());
        assertEquals(List.of(ACTION_SEND, "text/csv", "content://com.pelrarex.spectre.files/files/scan.csv"),
                List.of(share.getAction(), share.getType(), share.getParcelableExtra(EXTRA_STREAM).toString()));
        // The send intent must grant read access to the URI, or the receiving app could not open
        // the stream.
        assertTrue((share.getFlags() & FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Passing a directory instead of a file answers false and starts no activity.
        assertEquals(false, dart.call("shareFile", Map.of("path", act.getFilesDir().getPath())));
        assertNull(shadow.getNextStartedActivity());
    }
}
