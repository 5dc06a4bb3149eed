/*
 * Turns platform scan results into "ble" event maps published on the shared EventHub. The
 * constructor binds one BleScanCallback to this instance, so results that reach that callback
 * return through emitScanResult with the same hub. The scanner and scanning fields are not set
 * here. Each event carries a name, signal strength, transmit power and connectable flag that
 * depend on the API level, and an address type derived from the MAC address.
 */
package app.telemetry;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Build;

import app.events.EventHub;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import java.util.List;

/**
 * BLE device scanning state; each scan result is published as a "ble" event.
 */
public final class BleScanner {

    public BluetoothLeScanner scanner;
    public boolean scanning;
    public final EventHub hub;
    public final BleScanCallback callback;

    public BleScanner(Context context, EventHub hub) {
        this.hub = hub;
        callback = new BleScanCallback(this);
    }

    /**
     * Static, with the owner passed explicitly so the callback can call it; the device must be
     * non-null, since its address and name are read without a check.
     */
    public static final void emitScanResult(BleScanner owner, ScanResult result) {
        BluetoothDevice device = result.getDevice();
        String name;
        try {
            // Prefer the advertised name, then the device's cached name.
            ScanRecord sr = result.getScanRecord();
            if (sr != null) {
                name = sr.getDeviceName();
                if (name == null) {
                    name = device.getName();
                }
            } else {
                name = device.getName();
            }
        } catch (SecurityException e) {
            name = null;
        }
        // Below API 26 both values are published as null rather than left out, so every ble event
        // has the same keys.
        Integer txPower = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Integer.valueOf(result.getTxPower()) : null;
        Boolean connectable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? Boolean.valueOf(result.isConnectable()) : null;
        // The two top bits of the first address octet tell the kind of random address.
        String addressType = "unknown";
        String address = device.getAddress();
        if (address != null) {
            // "C4:12:34:56:78:9A" splits into six parts, and the first, "C4", is parsed as
            // hexadecimal.
            List<String> parts = StringsKt.split(address, new String[] {":"}, false, 0);
            String firstOctet = parts.isEmpty() ? null : parts.get(0);
            if (firstOctet != null) {
                Integer octet = StringsKt.toIntOrNull(firstOctet, 16);
                if (octet != null) {
                    // Masking with 0xC0 keeps the top two bits: 0x00 maps to random-nonresolvable,
                    // 0x40 to random-resolvable, 0xC0 to random-static and 0x80 to public. For
                    // example 0xC4 & 0xC0 = 0xC0, giving random-static. An unparsable octet leaves
                    // "unknown".
                    int bits = octet.intValue() & 0xc0;
                    addressType = bits != 0 ? bits != 64 ? bits != 192 ? "public" : "random-static"
                            : "random-resolvable"
                            : "random-nonresolvable";
                }
            }
        }
        owner.hub.publish(MapsKt.mapOf(
                new Pair<>("type", "ble"),
                new Pair<>("id", device.getAddress()),
                new Pair<>("label", name != null ? name : "unnamed device"),
                new Pair<>("rssi", result.getRssi()),
                new Pair<>("txPower", txPower),
                new Pair<>("connectable", connectable),
                new Pair<>("addressType", addressType),
                new Pair<>("timestamp", System.currentTimeMillis())));
    }
}
