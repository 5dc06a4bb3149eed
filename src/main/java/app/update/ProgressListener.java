/*
 * Receives a download percentage, stores it in UpdateState.downloadPercent and posts a progress
 * event carrying the same value.
 */
package app.update;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

/** Publishes download progress, given as a percentage. */
public final class ProgressListener implements Function1 {

    @Override
    public final Object invoke(Object percent) {
        // The argument must be a boxed Integer, or this cast throws.
        UpdateState.downloadPercent = (int) percent;
        UpdateEvents.INSTANCE.postEvent(MapsKt.mapOf(
                new Pair("event", "progress"),
                new Pair("percent", percent)));
        return Unit.INSTANCE;
    }
}
