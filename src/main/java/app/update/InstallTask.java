package app.update;

import a0.b_2;
import a0.h_2;
import b0.p_2;
import l0.a_2;

import java.io.File;

/** Installs the ready APK; posts {@code install/failed} or {@code install/refused} when it can't. */
public final class InstallTask implements a_2 {

    public final UpdateDownloader updater;

    public InstallTask(UpdateDownloader updater) {
        this.updater = updater;
    }

    @Override
    public final Object b() {
        // RefusedException is caught before Exception, so refusals are posted as "refused" and not
        // as "failed".
        try {
            File file = updater.getReadyApk(null);
            // A missing file is reported as refused, not failed.
            if (file != null) {
                updater.installApk(file);
            } else {
                throw new RefusedException("The download is missing or is not a newer Spectre.");
            }
        } catch (RefusedException f) {
            UpdateEvents.INSTANCE.postEvent(p_2.N(
                    new b_2("event", "install"),
                    new b_2("status", "refused"),
                    new b_2("message", f.getMessage()))
            );
        } catch (Exception e) {
            // Falls back to the class name so the posted message is never null.
            String message = e.getMessage();
            UpdateEvents.INSTANCE.postEvent(p_2.N(
                    new b_2("event", "install"),
                    new b_2("status", "failed"),
                    new b_2("message", message != null ? message : e.getClass().getSimpleName()))
            );
        }
        return h_2.a;
    }
}
