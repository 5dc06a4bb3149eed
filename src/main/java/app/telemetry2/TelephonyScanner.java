/*
 * Connects the drive's sources. The constructor makes this scanner feed's listener and hands feed
 * to both the cell poller and the fix handler, so cell maps and location maps reach onEvent on the
 * main thread. start and stop are guarded by enabled; they register or unregister the scan-results
 * receiver, start or cancel the Wi-Fi scan loop, and switch the cell poller's running flag. Each
 * reading becomes one compact JSON record passed to sink.
 */
package app.telemetry2;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.events.EventHub;
import app.events.EventListener;
import app.telemetry.EventReceiver;
import app.telemetry.ResultHandler;
import app.telemetry.UpdateHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The drive's recorder: Wi-Fi scans through EventReceiver kind 1, and cell maps from its poller and
 * location fixes (through fixes, in LocationHelper.listeners) through onEvent, all written to sink.
 */
public final class TelephonyScanner implements EventListener {
    public final Context context;
    public final LogFileWriter sink;
    public final WifiManager wifiManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HashMap<String, Long> seenWifi = new HashMap<>();
    public final ScanRunnable wifiScanRunnable = new ScanRunnable(this);
    public final EventReceiver receiver = new EventReceiver(1, this);
    public final EventHub feed = new EventHub();
    public final UpdateHandler cells;
    public final ResultHandler fixes;
    public final long minScanGapMs = 2000L;
    public boolean enabled;

    public TelephonyScanner(Context context, LogFileWriter sink) {
        this.context = context;
        this.sink = sink;
        Object service = context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        this.wifiManager = service instanceof WifiManager ? (WifiManager) service : null;
        // The listener is set before the poller and the fix handler are built, so their first
        // events already have a receiver.
        feed.setListener(this);
        this.cells = new UpdateHandler(context, feed);
        this.fixes = new ResultHandler(1, feed);
    }

    /** Null (unknown) and a failed query count as not throttled. */
    public final boolean isScanThrottled() {
        // The throttle query exists only from API 30, so older devices report no throttle.
        if (Build.VERSION.SDK_INT < 30 || wifiManager == null) {
            return false;
        }
        try {
            return wifiManager.isScanThrottleEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    public final void start() {
        // A repeated start is ignored, so the receiver is not registered twice.
        if (enabled) {
            return;
        }
        enabled = true;
        context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        handler.post(wifiScanRunnable);
        // Without telephony the cell poller stays off, but Wi-Fi scanning still starts.
        if (cells.telephonyManager != null) {
            cells.running = true;
            cells.handler.post(cells.task);
        }
    }

    public final void stop() {
        if (!enabled) {
            return;
        }
        enabled = false;
        // The enabled guard above means this runs only after a matching registration.
        context.unregisterReceiver(receiver);
        handler.removeCallbacks(wifiScanRunnable);
        cells.running = false;
        cells.handler.removeCallbacks(cells.task);
    }

    /** A "cell" map or a location fix becomes one record; nothing is written while disabled. */
    @Override
    public final void onEvent(Object event) {
        // Events posted to the main thread before stop and delivered after it are discarded here.
        if (!enabled) {
            return;
        }
        Map map = (Map) event;
        // "e" is monotonic time at recording; "w" keeps the source's own wall-clock time.
        long elapsed = SystemClock.elapsedRealtime();
        try {
            JSONObject record;
            // Any map whose type is not "cell" is treated as a location fix.
            if ("cell".equals(map.get("type"))) {
                record = new JSONObject().put("t", "cell").put("e", elapsed).put("w", map.get("timestamp"))
                        .put("id", map.get("id")).put("k", map.get("label")).put("r", map.get("rssi"))
                        .put("reg", map.get("registered"));
            } else {
                record = new JSONObject().put("t", "gps").put("e", elapsed).put("w", map.get("time"))
                        .put("la", map.get("lat")).put("lo", map.get("lon")).put("acc", map.get("accuracy"))
                        .put("alt", map.get("altitude")).put("spd", map.get("speed"))
                        .put("brg", map.get("bearing")).put("p", map.get("provider"));
            }
            // Each reading is its own one-record batch with no scan record, so it leaves newCount
            // untouched.
            sink.writeRecords(Collections.singletonList(record));
        } catch (JSONException e) {
            // Only a NaN or infinite number is refused; that reading is dropped.
        }
    }
}
