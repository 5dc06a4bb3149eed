/*
 * A Function1 callback whose behaviour is chosen by kind, with target and argument cast to match
 * in invoke. Both branches return Unit, and if the ranger or listener is not set yet, the argument
 * is dropped without error.
 */
package app.telemetry;

import android.net.wifi.rtt.RangingRequest;

import com.pelrarex.spectre.MainActivity;

import app.events.EventHub;
import app.events.EventListener;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

import java.util.List;
import java.util.Map;

/**
 * Callback: kind 0 hands RTT responders to the activity's ranger, capped at the
 * platform's peer limit; any other kind forwards a location fix to the hub's listener.
 */
public final class ResultHandler implements Function1 {

    public final int kind;
    public final Object target;

    public ResultHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke(Object arg) {
        Unit unit = Unit.INSTANCE;
        switch (kind) {
        case 0: {
            MainActivity owner = (MainActivity) target;
            // Raw casts: arg must be a List for kind 0 and a Map otherwise, or a
            // ClassCastException is thrown.
            List list = (List) arg;
            RttRanger ranger = owner.rttRanger;
            if (ranger != null) {
                // take keeps at most getMaxPeers() entries in list order; with a limit of 10, 14
                // responders keep the first 10. The stored list is replaced, not merged, so access
                // points missing from the newest list are no longer ranged.
                ranger.results = CollectionsKt.take(list, RangingRequest.getMaxPeers());
            }
            return unit;
        }
        default: {
            EventHub hub = (EventHub) target;
            Map map = (Map) arg;
            EventListener listener = hub.listener;
            if (listener != null) {
                listener.onEvent(map);
            }
            return unit;
        }
        }
    }

}
