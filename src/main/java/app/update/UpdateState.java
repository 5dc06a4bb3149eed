package app.update;

import android.content.Context;
import android.content.SharedPreferences;

import app.pool.PoolHolder;

import com.pelrarex.spectre.MainActivity;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shared update state.
 */
public final class UpdateState {

    public static final PoolHolder executor = new PoolHolder(2);

    /** Set while a download is in progress. */
    public static final AtomicBoolean busy = new AtomicBoolean(false);

    public final SharedPreferences prefs;
    public final Context appContext;

    /** Reset to null when a download finishes. */
    public static volatile String downloadedVersion = null;

    /** Last download progress percent. */
    public static volatile int downloadPercent;

    /**
     * Volatile so that a write on one thread is seen by the others.
     */
    public static volatile UpdateDownloader updater;

    public UpdateState(MainActivity context) {
        // Only the application context is kept, so this object does not hold the activity.
        this.appContext = context.getApplicationContext();
        // MODE_PRIVATE keeps these preferences private to the app.
        prefs = appContext.getSharedPreferences("spectre_update", Context.MODE_PRIVATE);
    }
}
