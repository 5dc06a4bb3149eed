package app.events;

import android.os.Handler;
import android.os.Looper;

import app.telemetry.BackgroundTask;
import app.telemetry.DispatchTask;

import java.util.List;
import java.util.Map;

/** An event channel's stream: maps published from any thread reach the listener on the main thread. */
public final class EventHub implements EventSink {
    public final Handler handler = new Handler(Looper.getMainLooper());
    public volatile EventListener listener;

    /** Nothing is sent while no listener is set. */
    public final void publish(Map map) {
        EventListener current = listener;
        if (current != null) {
            handler.post(new DispatchTask(current, map, 0));
        }
    }

    public final void publishAll(List list) {
        EventListener current = listener;
        if (current != null) {
            handler.post(new BackgroundTask(0, list, current));
        }
    }

    @Override
    public final void setListener(EventListener listener) {
        this.listener = listener;
    }

    @Override
    public final void clearListener() {
        this.listener = null;
    }
}
