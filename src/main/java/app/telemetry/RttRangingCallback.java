/*
 * Turns each successful Wi-Fi RTT ranging result into a nine-entry map and hands the whole batch
 * to the owning RttRanger's hub in a single publishAll call. A failure of the whole ranging
 * request is ignored. Every map in one batch shares the same timestamp, read once when the
 * callback runs.
 */
package app.telemetry;

import android.net.MacAddress;
import android.net.wifi.rtt.RangingResult;
import android.net.wifi.rtt.RangingResultCallback;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class RttRangingCallback extends RangingResultCallback {
    public final RttRanger rttRanger;

    public RttRangingCallback(RttRanger rttRanger) {
        this.rttRanger = rttRanger;
    }

    @Override
    public final void onRangingFailure(int status) { }

    @Override
    public final void onRangingResults(List<RangingResult> results) {
        long now = System.currentTimeMillis();
        ArrayList readings = new ArrayList();
        for (RangingResult result: results) {
            Map entry;
            // Any status but success drops the result.
            if (result.getStatus() != RangingResult.STATUS_SUCCESS) {
                entry = null;
            } else {
                Pair[] pairs = new Pair[9];
                pairs[0] = new Pair("type", "rtt");
                MacAddress mac = result.getMacAddress();
                String macStr;
                // A missing MAC, or one whose string form is null, is recorded as "unknown".
                if (mac == null || (macStr = mac.toString()) == null) {
                    macStr = "unknown";
                }
                pairs[1] = new Pair("id", macStr);
                pairs[2] = new Pair("label", "RTT range");
                // Converts millimetres to metres, so 2345 mm becomes 2.345.
                pairs[3] = new Pair("distance", ((double) result.getDistanceMm()) / 1000.0);
                pairs[4] = new Pair("distanceStdDev", ((double) result.getDistanceStdDevMm()) / 1000.0);
                pairs[5] = new Pair("rssi", result.getRssi());
                pairs[6] = new Pair("attempted", result.getNumAttemptedMeasurements());
                pairs[7] = new Pair("successful", result.getNumSuccessfulMeasurements());
                pairs[8] = new Pair("timestamp", now);
                entry = MapsKt.mapOf(pairs);
            }
            if (entry != null) readings.add(entry);
        }
        // publishAll still runs when every result failed, and then receives an empty list.
        this.rttRanger.hub.publishAll(readings);
    }
}
