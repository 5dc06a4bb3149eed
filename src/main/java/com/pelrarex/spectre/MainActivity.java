/*
 * The Android activity that wires named platform channels to sensing, AR pose, GPS, update and
 * export features. configureChannels builds the shared hubs and registers the handlers under fixed
 * channel names. stopSensing and startPoseSensor tear down or restart the sensor listeners held in
 * fields. onDestroy releases all of these, along with the location listener and the shared AR
 * session. onActivityResult finishes an export by copying a file into the chosen document, and
 * onRequestPermissionsResult answers a waiting callback with the permissions still missing.
 */
package com.pelrarex.spectre;

import app.async.Completion;

import app.drive.ExportRequest;
import app.drive.PermissionRequester;

import app.events.EventHub;

import app.ar.ActivityPoseHolder;

import app.util.IoUtil;

import ar.BaseActivity;

import app.ar.ArSessionHolder;
import app.ar.PoseThrottle;
import app.ar.SensorPoseTracker;

import app.telemetry.BleScanner;
import app.telemetry.MethodChannelHandler;
import app.telemetry.ResultHandler;
import app.telemetry.MagnetometerListener;
import app.telemetry.RttRanger;
import app.telemetry.UpdateHandler;
import app.telemetry.WifiScanner;

import app.telemetry2.LocationHelper;

import app.update.UpdateEvents;
import app.update.UpdateState;

import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;

import com.google.ar.core.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class MainActivity extends BaseActivity {
    /**
     * Channel names are set once in the constructor and used as keys in the method, event and
     * view-factory maps.
     */
    public final String controlChannel;
    public final String poseChannel;
    public final String gpsChannel;
    public final String arViewChannel;
    public final String samplesChannel;
    /**
     * Shared by the pose event channel, the AR view factory and each pose tracker made by
     * startPoseSensor.
     */
    public PoseThrottle poseHub;
    public ResultHandler gpsFeed;

    /**
     * Answered and then cleared when a permission result arrives with permissionRequestCode.
     */
    public Completion permissionCallback;
    /**
     * When non-null, this list is checked instead of the full required set.
     */
    public ArrayList awaitingPermissions;
    /**
     * Only permission results with this code are handled here; results with other codes go just to
     * the superclass.
     */
    public final int permissionRequestCode = 4711;


    /**
     * Stops each sensing source in turn and nulls its field. Calling this again, or before sensing
     * started, does nothing more than clear null fields.
     */
    public final void stopSensing() {
        WifiScanner wifi = wifiScanner;
        // Only a running Wi-Fi scanner is stopped. unregisterReceiver throws
        // IllegalArgumentException for a receiver that is not registered, and that is ignored
        // here.
        if (wifi != null && wifi.running) {
            wifi.running = false;
            wifi.handler.removeCallbacks(wifi.scanRunnable);
            try {
                wifi.context.unregisterReceiver(wifi.receiver);
            } catch (IllegalArgumentException ignored) {}
        }
        wifiScanner = null;
        BleScanner ble = bluetoothScanner;
        // stopScan can throw SecurityException when Bluetooth permission is lacking; the scanner
        // reference is dropped either way.
        if (ble != null && ble.scanning) {
            ble.scanning = false;
            try {
                BluetoothLeScanner scanner = ble.scanner;
                if (scanner != null) {
                    scanner.stopScan(ble.callback);
                }
            } catch (SecurityException ignored) {}
            ble.scanner = null;
        }
        bluetoothScanner = null;
        UpdateHandler poller = cellPoller;
        if (poller != null) {
            poller.running = false;
            // Removing the queued task keeps the handler from running that poll again.
            poller.handler.removeCallbacks(poller.task);
        }
        cellPoller = null;
        MagnetometerListener compass = compassListener;
        if (compass != null && compass.active) {
            compass.active = false;
            SensorManager manager = compass.sensorManager;
            if (manager != null) {
                manager.unregisterListener(compass);
            }
        }
        compassListener = null;
        RttRanger ranger = rttRanger;
        if (ranger != null) {
            ranger.enabled = false;
            // Removes the pending poll task so no further ranging round is run from it.
            ranger.handler.removeCallbacks(ranger.pollTask);
        }
        rttRanger = null;
    }

    public WifiScanner wifiScanner;
    public BleScanner bluetoothScanner;
    public UpdateHandler cellPoller;
    public MagnetometerListener compassListener;
    public RttRanger rttRanger;
    public SensorPoseTracker poseListener;
    /**
     * Always zero, assigned in the static block.
     */
    public static final int initialCount;
    public ExportRequest exportRequest;

    /**
     * Replaces any pose tracker: a running old tracker is unregistered before a new one bound to
     * poseHub is registered. This keeps the old tracker from delivering readings alongside the new
     * one.
     */
    public final void startPoseSensor() {
        SensorPoseTracker current = poseListener;
        if (current != null && current.running) {
            current.running = false;
            SensorManager manager = current.sensorManager;
            if (manager != null) {
                manager.unregisterListener(current);
            }
        }
        SensorPoseTracker poseEmitter = new SensorPoseTracker(this, poseHub);
        // The running flag guards against registering the same tracker twice.
        if (!poseEmitter.running) {
            poseEmitter.running = true;
            SensorManager manager = poseEmitter.sensorManager;
            Sensor motion = poseEmitter.stepSensor;
            if (motion != null && manager != null) {
                // The step sensor uses game rate, while the rotation vector below uses the fastest
                // rate.
                manager.registerListener(poseEmitter, motion, SensorManager.SENSOR_DELAY_GAME);
            }
            Sensor rotation = poseEmitter.rotationVectorSensor;
            if (rotation != null) {
                // Set whenever the sensor exists, even without a manager, and this alone decides
                // whether the acceleration fallback is skipped.
                poseEmitter.rotationActive = true;
                if (manager != null) {
                    manager.registerListener(poseEmitter, rotation, SensorManager.SENSOR_DELAY_FASTEST);
                }
            }
            // the fallback sensor is only used when no rotation sensor is present
            if (!poseEmitter.rotationActive) {
                Sensor fallback = poseEmitter.accelerationSensor;
                if (fallback != null && manager != null) {
                    manager.registerListener(poseEmitter, fallback, SensorManager.SENSOR_DELAY_GAME);
                }
            }
        }
        poseListener = poseEmitter;
    }

    public final String updateChannel;

    public EventHub samplesHub;

    public UpdateState updateState;

    public PermissionRequester driveRequester;


    /**
     * Builds the permission list for this SDK level and returns only the names not yet granted; an
     * empty list means all are granted. On SDK 33, for example, it checks seven names: the four
     * base ones, the two split Bluetooth ones and nearby Wi-Fi.
     */
    public final ArrayList requiredPermissions() {
        ArrayList perms = CollectionsKt.arrayListOf(
                new String[]{"android.permission.ACCESS_FINE_LOCATION",
                        "android.permission.ACCESS_COARSE_LOCATION",
                        "android.permission.READ_PHONE_STATE",
                        "android.permission.CAMERA"});
        int sdk = Build.VERSION.SDK_INT;
        // From SDK 31 Bluetooth access is split into scan and connect permissions; older levels
        // use the legacy pair.
        if (sdk >= 31) {
            perms.add("android.permission.BLUETOOTH_SCAN");
            perms.add("android.permission.BLUETOOTH_CONNECT");
        } else {
            perms.add("android.permission.BLUETOOTH");
            perms.add("android.permission.BLUETOOTH_ADMIN");
        }
        if (sdk >= 33) {
            perms.add("android.permission.NEARBY_WIFI_DEVICES");
        }
        ArrayList missing = new ArrayList();
        for (Object permission : perms) {
            if (IoUtil.permissionState(this, (String) permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    static {
        initialCount = 0;
    }
    public MainActivity() {
        this.controlChannel = "spectre/control";
        this.samplesChannel = "spectre/samples";
        this.poseChannel = "spectre/pose";
        this.gpsChannel = "spectre/gps";
        this.updateChannel = "spectre/update";
        this.arViewChannel = "spectre/ar_view";
    }

    /**
     * The start: makes the parts that the channels share, then registers every channel and the AR
     * view factory.
     */
    @Override
    public final void configureChannels() {
        // poseHub must exist before the AR view factory receives it, so the creation steps run
        // before any registration.
        driveRequester = new PermissionRequester(this);
        exportRequest = new ExportRequest(this);
        samplesHub = new EventHub();
        updateState = new UpdateState(this);
        poseHub = new PoseThrottle();
        EventHub gpsHub = new EventHub();
        // gpsFeed is kept in a field so onDestroy can remove the same listener that is added here.
        gpsFeed = new ResultHandler(1, gpsHub);
        LocationHelper.listeners.add(gpsFeed);
        methodChannels.put(controlChannel, new MethodChannelHandler(this));
        eventChannels.put(samplesChannel, samplesHub);
        eventChannels.put(poseChannel, poseHub);
        // The update channel is the shared UpdateEvents singleton, which InstallReceiver also
        // posts install results to.
        eventChannels.put(updateChannel, UpdateEvents.INSTANCE);
        eventChannels.put(gpsChannel, gpsHub);
        viewFactories.put(arViewChannel, new ActivityPoseHolder(this, poseHub));
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        ExportRequest req = exportRequest;
        // Only request code 4712 is the export result; any other code goes to the superclass.
        if (requestCode != 4712) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        Completion pending = req.completion;
        File source = req.file;
        // The pending completion and file are taken and cleared before any work, so a later result
        // finds nothing pending.
        req.completion = null;
        req.file = null;
        Uri destination = intent != null ? intent.getData() : null;
        // A cancel, a missing destination or a missing source file completes with
        // false.
        if (resultCode != RESULT_OK || destination == null || source == null) {
            if (pending != null) {
                pending.success(Boolean.FALSE);
            }
            return;
        }
        // success stays false unless copyStream returned a count. If openOutputStream returns null
        // nothing is copied, and any exception during open, copy or close is swallowed, so all of
        // these report false.
        boolean success = false;
        Long copied = null;
        try {
            OutputStream out = req.activity.getContentResolver().openOutputStream(destination);
            if (out != null) {
                try {
                    FileInputStream input = new FileInputStream(source);
                    try {
                        copied = IoUtil.copyStream(input, out);
                    } catch (Throwable inputError) {
                        // On a copy failure the input is closed through closeFinally and the error
                        // rethrown; the output is then closed the same way before the outer catch
                        // swallows it.
                        IoUtil.closeFinally(input, inputError);
                        throw inputError;
                    }
                    input.close();
                } catch (Throwable outputError) {
                    IoUtil.closeFinally(out, outputError);
                    throw outputError;
                }
                out.close();
            }
            if (copied != null) {
                success = true;
            }
        } catch (Exception ignored) {}
        if (pending != null) {
            // true is sent only when the copy finished and both streams closed without an
            // exception.
            pending.success(Boolean.valueOf(success));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // If a specific list was awaited, the result comes from driveRequester.missingPermissions on that list.
        // Otherwise every required permission is checked again.
        if (requestCode == permissionRequestCode) {
            ArrayList pending = awaitingPermissions;
            Completion callback = permissionCallback;
            if (callback != null) {
                callback.success(
                        pending != null ? driveRequester.missingPermissions(pending) : requiredPermissions()
                );
            }
            // Both are cleared after answering, so a repeated result with the same code finds no
            // callback and does nothing.
            permissionCallback = null;
            awaitingPermissions = null;
        }
    }

    @Override
    public final void onDestroy() {
        // Location updates and the gps listener are released first, then sensing and the pose
        // tracker, and finally the shared AR session, before the superclass runs.
        LocationHelper.INSTANCE.stopUpdates("preview");
        LocationHelper.listeners.remove(gpsFeed);
        stopSensing();
        SensorPoseTracker tracker = poseListener;
        if (tracker != null && tracker.running) {
            tracker.running = false;
            SensorManager manager = tracker.sensorManager;
            if (manager != null) {
                manager.unregisterListener(tracker);
            }
        }
        poseListener = null;
        try {
            Session session = ArSessionHolder.session;
            if (session != null) {
                session.close();
            }
        } catch (Exception ignored) {}
        // The static session is cleared even if close threw, so later readers of
        // ArSessionHolder.session see null instead of a closed session.
        ArSessionHolder.session = null;
        super.onDestroy();
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The shared AR session is only paused here; it is closed in onDestroy.
        Session session = ArSessionHolder.session;
        if (session != null) {
            session.pause();
        }
    }

}
