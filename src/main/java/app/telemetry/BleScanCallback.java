/*
 * Adapts the platform BLE scan callbacks to the owning BleScanner. Each single or batched result
 * is passed to BleScanner.emitScanResult, and a failed scan publishes one "error" event on the
 * owner's hub.
 */
package app.telemetry;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.List;

/** Forwards BLE scan results to its scanner and reports scan failures as "error" events. */
public final class BleScanCallback extends ScanCallback {

    public BleScanCallback(BleScanner owner) {
        super();
        this.owner = owner;
    }

    public final BleScanner owner;

    @Override
    public final void onScanFailed(int errorCode) {
        // The error event has no rssi or address fields, only the raw platform code embedded in
        // its label.
        owner.hub.publish(MapsKt.mapOf(
                new Pair<>("type", "error"),
                new Pair<>("id", "ble"),
                new Pair<>("label", "BLE scan failed (code " + errorCode + ")"),
                new Pair<>("timestamp", System.currentTimeMillis())));
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        if (result != null) {
            BleScanner.emitScanResult(owner, result);
        }
    }

    @Override
    public final void onBatchScanResults(List<ScanResult> results) {
        // A null batch publishes nothing, because iterating it would throw.
        if (results == null) {
            return;
        }
        for (ScanResult sr : results) {
            BleScanner.emitScanResult(owner, sr);
        }
    }
}
