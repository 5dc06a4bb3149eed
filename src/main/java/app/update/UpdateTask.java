/*
 * Runs one of three update jobs chosen by kind: checking the remote version, downloading it, or
 * handing a check result to a Completion. A check posts a new kind-2 UpdateTask, wrapped in a
 * TaskRunnable, to the main-thread handler. That task then delivers the result map. A download
 * reports its outcome as an event and then clears the shared busy flag and downloadedVersion.
 */
package app.update;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.MapsKt;
import app.function.Job;
import app.async.Completion;
import app.telemetry2.TaskRunnable;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UpdateTask implements Job {

    /**
     * Only 0 and 1 have their own branches; any other value runs the delivery branch.
     */
    public final int kind;
    /**
     * Holds the UpdateDownloader for kinds 0 and 1, or the result map for kind 2.
     */
    public final Object subject;
    /**
     * Holds a Completion for kinds 0 and 2, or the version string to download for kind 1.
     */
    public final Object extra;

    /**
     * For kind 0, extra must be a Completion; for kind 1, it must be a String. Otherwise the casts
     * in execute throw.
     */
    public UpdateTask(UpdateDownloader updater, Object extra, int kind) {
        this.kind = kind;
        this.subject = updater;
        this.extra = extra;
    }

    public UpdateTask(Completion completion, Map result) {
        this.kind = 2;
        this.subject = result;
        this.extra = completion;
    }

    @Override
    public final Object execute() {
        // Kind: 0 = check for an update; 1 = download it; 2 = deliver a check result.
        switch (kind) {
            case 0: {
                UpdateDownloader updater = (UpdateDownloader) subject;
                Completion completion = (Completion) extra;
                Map result;
                try {
                    String latest = updater.fetchRemoteVersion();
                    AtomicBoolean busy = UpdateState.busy;
                    // Both checks are skipped while a download is busy.
                    boolean fresh = !busy.get() && updater.cleanupCache(latest);
                    boolean ready;
                    if (busy.get()) {
                        ready = false;
                    } else {
                        ready = updater.getReadyApk(latest) != null;
                    }
                    // For example, with no download running and a ready APK, this gives latest set
                    // to the fetched version, partial set to the cleanupCache result, and ready
                    // set to true.
                    result = MapsKt.mapOf(
                            new Pair("latest", latest),
                            new Pair("partial", fresh),
                            new Pair("ready", ready)
                    );
                } catch (Exception e) {
                    // Exceptions that the downloader classes as offline are reported as "offline";
                    // every other exception is reported as "failed".
                    String error = updater.isOfflineError(e) ? "offline" : "failed";
                    // e.getMessage() is null if this throwable has no detail message.
                    String message = e.getMessage();
                    result = MapsKt.mapOf(
                            new Pair("error", error),
                            new Pair("message", message != null ? message : e.getClass().getSimpleName())
                    );
                }
                // Success and error maps alike go back through the main-thread handler as a kind-2
                // task, which passes them to completion.success.
                UpdateEvents.handler.post(new TaskRunnable(2, new UpdateTask(completion, result)));
                break;
            }
            case 1: {
                UpdateDownloader updater = (UpdateDownloader) subject;
                String latest = (String) extra;
                Map result;
                try {
                    // ProgressListener publishes each percentage while downloadWithRetry runs.
                    updater.downloadWithRetry(latest, new ProgressListener());
                    result = MapsKt.mapOf(new Pair("event", "downloaded"));
                } catch (CanceledException canceled) {
                    result = MapsKt.mapOf(new Pair("event", "canceled"));
                } catch (RefusedException refused) {
                    // Both custom exceptions extend IOException, so they are caught before the
                    // general handler; a refusal keeps its own message as given.
                    result = MapsKt.mapOf(
                            new Pair("event", "error"),
                            new Pair("kind", "refused"),
                            new Pair("message", refused.getMessage())
                    );
                } catch (Exception e) {
                    String kind = updater.isOfflineError(e) ? "offline" : "failed";
                    // e.getMessage() is null if this throwable has no detail message.
                    String message = e.getMessage();
                    result = MapsKt.mapOf(
                            new Pair("event", "error"),
                            new Pair("kind", kind),
                            new Pair("message", message != null ? message : e.getClass().getSimpleName())
                    );
                }
                // Reached after the download completes and after every caught exception, so busy
                // is cleared even when the download fails or is canceled.
                UpdateState.downloadedVersion = null;
                UpdateState.busy.set(false);
                // Unlike the check branch, the download result goes out as an event instead of to
                // a Completion.
                UpdateEvents.INSTANCE.postEvent(result);
                break;
            }
            // Covers kind 2 and any other value: subject is passed to the completion unchanged.
            default: {
                ((Completion) extra).success(subject);
            }
        }
        return Unit.INSTANCE;
    }
}
