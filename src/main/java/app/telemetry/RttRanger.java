/*
 * Sets up state for Wi-Fi RTT ranging for an EventHub. The manager is looked up only when the
 * device reports the RTT feature. The main-looper handler, 3000 ms interval, enabled flag and
 * results list (empty at start) can all be reached by the PollingTask built here with kind 1
 * around this object.
 */
package app.telemetry;

import android.content.Context;
import android.net.wifi.rtt.WifiRttManager;
import android.os.Handler;
import android.os.Looper;

import app.events.EventHub;

import kotlin.collections.EmptyList;

import java.util.List;

/**
 * Wi-Fi RTT ranging. The manager is null when the device lacks the Wi-Fi RTT feature.
 */
public final class RttRanger {

    public final Context context;
    public final EventHub hub;
    public final WifiRttManager rttManager;
    public final Handler handler;
    public final long intervalMs = 3000L;
    public boolean enabled;
    public final PollingTask pollTask;
    public List results;

    public RttRanger(Context context, EventHub hub) {
        this.context = context;
        this.hub = hub;
        WifiRttManager mgr = null;
        if (context.getPackageManager().hasSystemFeature("android.hardware.wifi.rtt")) {
            Object obj = context.getSystemService("wifirtt");
            // If the service is absent or of another type, the manager stays null.
            mgr = obj instanceof WifiRttManager ? (WifiRttManager) obj : null;
        }
        this.rttManager = mgr;
        this.handler = new Handler(Looper.getMainLooper());
        this.results = EmptyList.INSTANCE;
        this.pollTask = new PollingTask(1, this);
    }
}
