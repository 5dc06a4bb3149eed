/*
 * Runs as a job that installs the downloaded APK through UpdateDownloader. Any problem becomes an
 * install event posted through UpdateEvents: a missing file is reported as refused, and any other
 * exception as failed.
 */
package app.update;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import app.function.Job;

import java.io.File;

/** Installs the ready APK; posts {@code install/failed} or {@code install/refused} when it can't. */
public final class InstallTask implements Job {

    public final UpdateDownloader updater;

    public InstallTask(UpdateDownloader updater) {
        this.updater = updater;
    }

    @Override
    public final Object execute() {
        try {
            // A null result is turned into a RefusedException so that it shares the refused path
            // below.
            File file = updater.getReadyApk(null);
            if (file != null) {
                updater.installApk(file);
            } else {
                throw new RefusedException("The download is missing or is not a newer Spectre.");
            }
        } catch (RefusedException f) {
            // RefusedException extends IOException, so it has to be caught before the general
            // Exception handler.
            UpdateEvents.INSTANCE.postEvent(MapsKt.mapOf(
                    new Pair("event", "install"),
                    new Pair("status", "refused"),
                    new Pair("message", f.getMessage()))
            );
        } catch (Exception e) {
            // Falls back to the exception's simple class name when it has no message, so the event
            // always carries some text.
            String message = e.getMessage();
            UpdateEvents.INSTANCE.postEvent(MapsKt.mapOf(
                    new Pair("event", "install"),
                    new Pair("status", "failed"),
                    new Pair("message", message != null ? message : e.getClass().getSimpleName()))
            );
        }
        // Outcomes are reported only through events; the job result itself is always Unit.
        return Unit.INSTANCE;
    }
}
