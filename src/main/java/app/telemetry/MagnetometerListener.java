/*
 * Listens for magnetic field sensor events and publishes at most one "mag" event per intervalMs on
 * the EventHub, with the three components, their vector magnitude, accuracy and time. The
 * constructor only resolves the sensor manager and the default magnetometer, and either can be
 * null; registering the listener and the active flag are not handled here.
 */
package app.telemetry;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.events.EventHub;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * Magnetic field readings, throttled to one per interval, published as "mag" events.
 */
public final class MagnetometerListener implements SensorEventListener {

    public boolean active;
    public long lastEmitMs;
    public final EventHub hub;
    public final SensorManager sensorManager;
    public final Sensor sensor;
    public final long intervalMs;

    public MagnetometerListener(Context context, EventHub hub) {
        this.hub = hub;
        Object systemService = context.getSystemService(Context.SENSOR_SERVICE);
        // A missing or unexpected service gives null instead of a ClassCastException, and then
        // sensor is null as well.
        sensorManager = systemService instanceof SensorManager ? (SensorManager) systemService : null;
        sensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) : null;
        intervalMs = 100L;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // lastEmitMs starts at 0, so the first event passes. With the 100 ms interval, an event 60
        // ms after the last publish is dropped and one 100 ms after it is published.
        if (now - lastEmitMs < intervalMs) {
            return;
        }
        // Only published events move the window, so dropped events never push the next publish
        // later.
        lastEmitMs = now;
        float[] v = event.values;
        // The Euclidean length of the field vector, e.g. (30, 40, 0) µT gives 50. Assumes values
        // has at least three entries.
        float magnitude = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        hub.publish(MapsKt.mapOf(
                new Pair<>("type", "mag"),
                new Pair<>("id", "magnetometer"),
                new Pair<>("label", "Magnetic field"),
                new Pair<>("magnitude", magnitude),
                new Pair<>("x", v[0]),
                new Pair<>("y", v[1]),
                new Pair<>("z", v[2]),
                new Pair<>("accuracy", event.accuracy),
                new Pair<>("timestamp", now)));
    }

}
