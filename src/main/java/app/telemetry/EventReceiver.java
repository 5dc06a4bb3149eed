/*
 * Reacts to broadcasts in one of three ways, chosen by kind. Kind 0 tells a WifiScanner to
 * publish. Kind 1 turns Wi-Fi scan results into JSON records for a TelephonyScanner's sink and
 * reschedules its next scan. Any other kind maps Play install-status broadcasts onto ARCore
 * InstallStatus callbacks. Kind 1 keeps a per-BSSID map of last-seen timestamps, so later
 * broadcasts do not record the same sighting again.
 */
package app.telemetry;

import ar.InstallStatusHandler;
import app.telemetry2.ScanRunnable;
import app.telemetry2.TelephonyScanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.google.ar.core.InstallStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventReceiver extends BroadcastReceiver {
    public final int kind;
    public final Object state;

    public EventReceiver(int kind, Object state) {
        this.kind = kind;
        this.state = state;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            switch (this.kind) {
                case 0:
                    WifiScanner.publishScan((WifiScanner) this.state);
                    return;
                case 1:
                    TelephonyScanner scanner = (TelephonyScanner) this.state;
                    ScanRunnable scanRunnable = scanner.wifiScanRunnable;
                    Handler handler = scanner.handler;
                    // A null intent counts as fresh results; a false resultsUpdated extra means
                    // the list is cached from an earlier scan.
                    boolean updated = intent != null ? intent.getBooleanExtra("resultsUpdated", true) : true;
                    HashMap<String, Long> seenWifi = scanner.seenWifi;
                    List<ScanResult> results = null;
                    // getScanResults can throw SecurityException when location permission is
                    // missing; results then stay null and nothing is written, but the rescheduling
                    // below still runs.
                    try {
                        WifiManager wifiManager = scanner.wifiManager;
                        if (wifiManager != null) {
                            results = wifiManager.getScanResults();
                        }
                    } catch (SecurityException e) {
                    }
                    if (results != null) {
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        long currentTimeMillis = System.currentTimeMillis();
                        // The extra slot leaves room for the scan summary record appended after
                        // the loop.
                        ArrayList records = new ArrayList(results.size() + 1);
                        for (ScanResult result : results) {
                            String bssid = result.BSSID;
                            if (bssid != null) {
                                String ssid = result.SSID;
                                if (ssid == null) {
                                    ssid = "";
                                }
                                // Lowercasing with Locale.ROOT makes the opt-out check
                                // case-insensitive, so "Cafe_NoMap" is skipped.
                                String lowerCase = ssid.toLowerCase(Locale.ROOT);
                                // Skip networks that opted out of location mapping
                                if (!lowerCase.endsWith("_nomap") && !lowerCase.contains("_optout")) {
                                    // ScanResult.timestamp is in microseconds since boot, so
                                    // dividing by 1000 gives elapsed-realtime milliseconds.
                                    long eventMs = result.timestamp / 1000;
                                    Long lastSeen = seenWifi.get(bssid);
                                    // The same BSSID seen with the same timestamp is a sighting
                                    // already recorded and is skipped.
                                    if (lastSeen != null && lastSeen.longValue() == eventMs) {
                                        continue;
                                    }
                                    seenWifi.put(bssid, Long.valueOf(eventMs));
                                    // w turns boot time into wall-clock time; for example, a wall
                                    // time of 1,000,000, an elapsed time of 50,000 and a sighting
                                    // at 48,000 give w = 1,000,000 − 2,000 = 998,000.
                                    JSONObject record = new JSONObject().put("t", "wifi").put("e", eventMs).put("w", currentTimeMillis - (elapsedRealtime - eventMs)).put("b", bssid).put("s", ssid).put("r", result.level).put("f", result.frequency);
                                    String capabilities = result.capabilities;
                                    if (capabilities == null) {
                                        capabilities = "";
                                    }
                                    JSONObject fullRecord = record.put("c", capabilities).put("cw", result.channelWidth);
                                    // getWifiStandard exists only from API level 30.
                                    if (Build.VERSION.SDK_INT >= 30) {
                                        fullRecord.put("st", result.getWifiStandard());
                                    }
                                    records.add(fullRecord);
                                }
                            }
                        }
                        // Clearing past 20000 entries bounds memory; afterwards, the next sighting
                        // of every network is recorded again.
                        if (seenWifi.size() > 20000) {
                            seenWifi.clear();
                        }
                        // n counts every result returned, including those skipped above, and fresh
                        // carries the intent's flag.
                        records.add(new JSONObject().put("t", "scan").put("e", elapsedRealtime).put("w", currentTimeMillis).put("n", results.size()).put("fresh", updated));
                        scanner.sink.writeRecords(records);
                    }
                    // Removing pending callbacks first keeps at most one queued scan, posted
                    // minScanGapMs later.
                    if (!scanner.enabled || scanner.isScanThrottled()) {
                        return;
                    }
                    handler.removeCallbacks(scanRunnable);
                    handler.postDelayed(scanRunnable, scanner.minScanGapMs);
                    return;
                default:
                    InstallStatusHandler installStatusHandler = (InstallStatusHandler) this.state;
                    String action = intent.getAction();
                    BaseBundle extras = intent.getExtras();
                    if ("com.google.android.play.core.install.ACTION_INSTALL_STATUS".equals(action) && extras != null && extras.containsKey("install.status")) {
                        // Codes 1 to 3 all report ACCEPTED, 4 reports COMPLETED and 6 reports
                        // CANCELLED; 5 and any other value are ignored.
                        switch (extras.getInt("install.status")) {
                            case 1:
                            case 2:
                            case 3:
                                installStatusHandler.onInstallStatus(InstallStatus.ACCEPTED);
                                return;
                            case 4:
                                installStatusHandler.onInstallStatus(InstallStatus.COMPLETED);
                                return;
                            case 5:
                            default:
                                return;
                            case 6:
                                installStatusHandler.onInstallStatus(InstallStatus.CANCELLED);
                                return;
                        }
                    }
                    return;
            }
        } catch (JSONException e) {
            // JSON errors are rethrown unchecked, unwrapped
            throw sneakyThrow(e);
        }
    }

    /**
     * At the call site T is inferred as RuntimeException, so the unchecked cast lets a checked
     * exception escape without being declared or wrapped; the return type exists only so callers
     * can write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
