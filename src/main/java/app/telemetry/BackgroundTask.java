/*
 * Runs one of two jobs on the objects passed in, chosen by kind. Kind 0 hands each map in an event
 * list to a listener, in list order. Any other kind appends lines to a LogFileWriter's file. The
 * writer's stream is opened lazily in append mode and stored on the writer for later tasks. Each
 * batch is flushed, and an fsync happens only once flushTimeoutMs has passed since streamOpenedAt,
 * which is then reset.
 */
package app.telemetry;

import app.telemetry2.LogFileWriter;

import kotlin.text.Charsets;

import app.events.EventListener;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class BackgroundTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object payload;

    public BackgroundTask(int kind, Object target, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                ArrayList events = (ArrayList) this.target;
                EventListener listener = (EventListener) this.payload;
                // The size is read once; each item is cast to Map, so an item of another type
                // throws ClassCastException.
                int size = events.size();
                int i = 0;
                while (i < size) {
                    Object event = events.get(i);
                    i++;
                    listener.onEvent((Map) event);
                }
                return;
            }
            default: {
                LogFileWriter logFileWriter = (LogFileWriter) this.target;
                List lines = (List) this.payload;
                try {
                    FileOutputStream fileOutputStream = logFileWriter.stream;
                    if (fileOutputStream == null) {
                        fileOutputStream = new FileOutputStream(logFileWriter.file, true);
                        logFileWriter.stream = fileOutputStream;
                    }
                    StringBuilder sb = new StringBuilder();
                    // Each line gets a trailing newline, so [a, b] writes "a\nb\n"; an empty list
                    // writes no bytes but still flushes.
                    for (String line : (List<String>) lines) {
                        sb.append(line);
                        sb.append('\n');
                    }
                    String text = sb.toString();
                    byte[] bytes = text.getBytes(Charsets.UTF_8);
                    fileOutputStream.write(bytes);
                    fileOutputStream.flush();
                    long currentTimeMillis = System.currentTimeMillis();
                    // Any IOException here, including one from opening the file, is swallowed by
                    // the catch below, so the batch is lost silently.
                    if (currentTimeMillis - logFileWriter.streamOpenedAt > logFileWriter.flushTimeoutMs) {
                        fileOutputStream.getFD().sync();
                        logFileWriter.streamOpenedAt = currentTimeMillis;
                    }
                } catch (Exception e) {
                }
                return;
            }
        }
    }
}
