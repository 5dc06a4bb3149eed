package app.update;

import a0.b_2;
import a0.h_2;
import b0.p_2;
import l0.l_2;

/** Publishes download progress, given as a percentage. */
public final class ProgressListener implements l_2 {

    @Override
    public final Object h(Object obj) {
        // Throws unless an Integer is passed. The stored value lets late readers see the last
        // percent.
        UpdateState.downloadPercent = (int) obj;
        UpdateEvents.INSTANCE.postEvent(p_2.N(
                new b_2("event", "progress"),
                new b_2("percent", obj)));
        return h_2.a;
    }
}
