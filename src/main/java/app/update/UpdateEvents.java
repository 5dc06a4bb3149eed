package app.update;

import android.os.Handler;
import android.os.Looper;

import app.telemetry2.TaskRunnable;
import app.events.EventListener;
import app.events.EventSink;

import java.util.Map;

/** Posts update events on the main thread and holds the current event sink. */
public final class UpdateEvents implements EventSink {

    public static EventListener reporter;

    public static final UpdateEvents INSTANCE = new UpdateEvents();

    public static final Handler handler = new Handler(Looper.getMainLooper());

    /** Delivers the event on the main thread. */
    public final void postEvent(final Map result) {
        // Events run on the main looper in the order they are posted from any one thread.
        handler.post(new TaskRunnable(1, result));
    }

    @Override
    public final void setListener(final EventListener reporter) {
        // Only one sink is held at a time. Each call replaces the previous one, and clearListener clears it.
        UpdateEvents.reporter = reporter;
    }

    @Override
    public final void clearListener() {
        reporter = null;
    }
}
