/*
 * A started, unbound service whose intent actions control one recording. START opens a session
 * file, builds the scanner and joins location updates. PAUSE and RESUME stop and restart the
 * scanner. STOP or destruction tears everything down in reverse order. Status is kept in static
 * volatile fields that any thread can read.
 */
package com.pelrarex.spectre.drive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.telemetry.ApiHelper;
import app.telemetry.MediaHelper;
import app.telemetry2.LocationHelper;
import app.telemetry2.LogFileWriter;
import app.telemetry2.TelephonyScanner;

import java.io.File;

/**
 * Foreground drive recording into files/drive/<session>.jsonl. The static fields are the status
 * that driveStatus reports.
 */
public final class DriveService extends Service {
    public static volatile boolean running;
    public static volatile boolean paused;
    public static volatile String sessionId;
    public static volatile int knownCount;
    public static volatile int newCount;
    public static volatile int towerCount;
    public static volatile String errorMessage;

    public TelephonyScanner scanner;
    public LogFileWriter writer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent yields a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if ("com.example.spectre.drive.START".equals(action)) {
            start(intent.getStringExtra("session"));
        } else if ("com.example.spectre.drive.STOP".equals(action)) {
            stopRecording();
            stopSelf();
        } else if ("com.example.spectre.drive.PAUSE".equals(action) && running) {
            paused = true;
            scanner.stop();
        } else if ("com.example.spectre.drive.RESUME".equals(action) && running) {
            paused = false;
            scanner.start();
        }
        return START_NOT_STICKY;
    }

    private void start(String session) {
        // A second START while recording is ignored, keeping the current session and its file.
        if (running) {
            return;
        }
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (ApiHelper.getRecordingChannel(manager) == null) {
            NotificationChannel channel = ApiHelper.createRecordingChannel();
            ApiHelper.setChannelDescription(channel);
            manager.createNotificationChannel(channel);
        }
        Notification notification = ApiHelper.newRecordingNotification(this)
                .setContentTitle("Recording drive")
                .setContentText(session)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .build();
        MediaHelper.promoteToForeground(this, notification);
        File dir = new File(getFilesDir(), "drive");
        dir.mkdirs();
        writer = new LogFileWriter(new File(dir, session + ".jsonl"));
        scanner = new TelephonyScanner(this, writer);
        // The counters are reset before running is set, so a reader that sees running true does
        // not see the last session's counts.
        sessionId = session;
        knownCount = 0;
        newCount = 0;
        towerCount = 0;
        errorMessage = null;
        paused = false;
        running = true;
        scanner.start();
        // The scanner's fix handler joins the shared listener list after the scanner starts and is
        // removed before the scanner stops.
        LocationHelper.listeners.add(scanner.fixes);
        String gps = LocationHelper.INSTANCE.startUpdates(this, "drive");
        // A failure to start GPS does not stop recording; it is only reported through
        // errorMessage.
        if (!"ok".equals(gps)) {
            errorMessage = "gps: " + gps;
        }
    }

    private void stopRecording() {
        if (!running) {
            return;
        }
        // running drops first, so a second STOP or an onDestroy after STOP does nothing.
        running = false;
        paused = false;
        LocationHelper.INSTANCE.stopUpdates("drive");
        LocationHelper.listeners.remove(scanner.fixes);
        scanner.stop();
        // The writer closes after the scanner stops, so onEvent writes nothing once the executor
        // has shut down.
        writer.close();
        stopForeground(STOP_FOREGROUND_REMOVE);
    }

    @Override
    public void onDestroy() {
        stopRecording();
        super.onDestroy();
    }
}
