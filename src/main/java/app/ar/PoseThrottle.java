/*
 * Rate-limits pose maps: dispatch drops a map when no listener is set or when it arrives less than
 * 50 ms after the last one passed on, and posts every other map as a DispatchTask on a main-looper
 * handler. dispatch reads the listener into a local once, so a clearListener call made later
 * cannot null the listener inside an already posted task.
 */
package app.ar;

import app.telemetry.DispatchTask;

import android.os.Handler;
import android.os.Looper;

import app.events.EventListener;
import app.events.EventSink;

import java.util.Map;

/** Throttles pose updates and delivers them to the listener on the main thread. */
public final class PoseThrottle implements EventSink {
    public final long minIntervalMs;
    public final Handler handler;
    public long lastDispatchMs;
    public EventListener listener;

    public PoseThrottle() {
        this.minIntervalMs = 50L;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final void dispatch(Map map) {
        EventListener eventListener = this.listener;
        if (eventListener == null) return;
        long currentTimeMillis = System.currentTimeMillis();
        // lastDispatchMs starts at 0, so the first map passes; with maps at 1000 ms and 1030 ms,
        // the second is dropped because 30 < 50.
        if (currentTimeMillis - this.lastDispatchMs < this.minIntervalMs) return;
        this.lastDispatchMs = currentTimeMillis;
        DispatchTask dispatchTask = new DispatchTask(eventListener, map, 1);
        this.handler.post(dispatchTask);
    }

    @Override
    public final void setListener(EventListener eventListener) {
        this.listener = eventListener;
    }

    @Override
    public final void clearListener() {
        this.listener = null;
    }
}
