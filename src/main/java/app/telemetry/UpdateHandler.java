package app.telemetry;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import app.events.EventHub;

/** Cell tower polling: its PollingTask publishes the visible cells every intervalMs while running. */
public final class UpdateHandler {
    public boolean running;
    public final TelephonyManager telephonyManager;
    public final Handler handler;
    public final PollingTask task;
    public final EventHub hub;
    public final long intervalMs = 5000L;

    public UpdateHandler(Context context, EventHub hub) {
        this.hub = hub;
        Object service = context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when the device has no telephony; polling then never starts.
        this.telephonyManager = service instanceof TelephonyManager ? (TelephonyManager) service : null;
        this.handler = new Handler(Looper.getMainLooper());
        this.task = new PollingTask(0, this);
    }
}
