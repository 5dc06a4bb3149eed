/*
 * Holds a lock object and lazily creates the shared update downloader. Kind 1 uses a fresh Object
 * as its lock and also creates a four-thread pool with PoolThreadFactory. Any other kind uses a
 * nested kind-1 holder as its lock.
 */
package app.pool;

import android.content.Context;

import app.update.UpdateDownloader;
import app.update.UpdateState;
import app.util.IoUtil;

import java.util.concurrent.Executors;

public final class PoolHolder extends IoUtil {
    public static volatile PoolHolder instance;
    public final Object lock;

    public PoolHolder(int kind) {
        super();
        switch (kind) {
            case 1:
                this.lock = new Object();
                Executors.newFixedThreadPool(4, new PoolThreadFactory());
                return;
            default:
                // any other kind wraps a holder that owns the lock object
                this.lock = new PoolHolder(1);
                return;
        }
    }

    /** The one downloader, made on first use under the executor's lock. */
    public static UpdateDownloader getDownloader(Context context) {
        // Double-checked creation: the unlocked read skips locking once the downloader exists. The
        // second read inside the lock stops two threads from each making a downloader.
        UpdateDownloader downloader = UpdateState.updater;
        if (downloader == null) {
            synchronized (UpdateState.executor.lock) {
                downloader = UpdateState.updater;
                if (downloader == null) {
                    downloader = new UpdateDownloader(context);
                    UpdateState.updater = downloader;
                }
            }
        }
        return downloader;
    }
}
