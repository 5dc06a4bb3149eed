/*
 * Collects the drive's record batches. writeRecords counts distinct Wi-Fi networks and cell
 * towers, publishes those counts to DriveService's static status, turns each record into a line
 * and hands the batch to a single-thread executor, so batches reach the file in call order. close
 * shuts that executor down and waits before closing stream.
 */
package app.telemetry2;

import app.telemetry.BackgroundTask;

import com.pelrarex.spectre.drive.DriveService;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The drive's session file: one JSON record a line, appended in order off the main thread. */
public final class LogFileWriter {
    public final File file;
    public FileOutputStream stream;
    public long streamOpenedAt;
    public final long flushTimeoutMs = 5000L;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Distinct "b" values of the Wi-Fi records seen this session; its size becomes
     * DriveService.knownCount.
     */
    public final HashSet<String> networks = new HashSet<>();
    public final HashSet<String> towers = new HashSet<>();

    public LogFileWriter(File file) {
        this.file = file;
    }

    /** Queues the records and updates the drive's counts. */
    public final void writeRecords(List records) {
        ArrayList<String> lines = new ArrayList<>(records.size());
        int wifi = 0;
        boolean scan = false;
        for (Object item : records) {
            JSONObject record = (JSONObject) item;
            String type = record.optString("t");
            if ("wifi".equals(type)) {
                networks.add(record.optString("b"));
                wifi++;
            } else if ("scan".equals(type)) {
                scan = true;
            } else if ("cell".equals(type)) {
                towers.add(record.optString("id"));
            }
            lines.add(record.toString());
        }
        DriveService.knownCount = networks.size();
        DriveService.towerCount = towers.size();
        // newCount changes only for a batch that holds a scan record; it is then the number of
        // Wi-Fi records in that batch, so a scan with 12 wifi records sets it to 12.
        if (scan) {
            DriveService.newCount = wifi;
        }
        executor.execute(new BackgroundTask(1, this, lines));
    }

    /** Writes everything queued, then closes the file. */
    public final void close() {
        executor.shutdown();
        try {
            // The stream is closed only after this wait, so queued batches get up to five seconds
            // to finish.
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException ignored) {
        }
        stream = null;
    }
}
