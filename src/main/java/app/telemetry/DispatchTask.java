/*
 * Calls the listener's onEvent with the stored map when run; both kind branches do the same thing.
 */
package app.telemetry;

import app.events.EventListener;

import java.util.Map;

public final class DispatchTask implements Runnable {
    public final EventListener sink;
    public final Object map;
    public final int kind;

    public DispatchTask(EventListener sink, Map map, int kind) {
        this.kind = kind;
        this.sink = sink;
        this.map = map;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.sink.onEvent(this.map);
                return;
            default:
                this.sink.onEvent(this.map);
                return;
        }
    }
}
