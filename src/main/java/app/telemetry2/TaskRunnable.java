package app.telemetry2;

import app.events.EventListener;
import app.function.Job;
import app.update.UpdateEvents;

/** Main-thread step: kind 1 hands an update event to the update channel's listener, kind 2 runs a job. */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final Object payload;

    public TaskRunnable(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final void run() {
        if (kind == 1) {
            EventListener reporter = UpdateEvents.reporter;
            // Events posted while nobody listens are dropped.
            if (reporter != null) {
                reporter.onEvent(payload);
            }
        } else {
            ((Job) payload).execute();
        }
    }
}
