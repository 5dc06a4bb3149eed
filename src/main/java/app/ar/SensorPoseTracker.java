/*
 * Dead-reckons a walking pose from phone sensors and sends it through the shared PoseThrottle.
 * Rotation-vector events set the quaternion and heading. Step-detector events, or
 * linear-acceleration spikes above 1.6 m/s² that come more than 350 ms apart, each move the
 * position 0.72 m along the current heading. Every rotation update and every step publishes an
 * 11-entry map marked tracking and degraded, with y fixed at 0, and the throttle may drop it.
 */
package app.ar;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import kotlin.Pair;
import kotlin.collections.MapsKt;

import com.pelrarex.spectre.MainActivity;

import java.util.Map;

public final class SensorPoseTracker implements SensorEventListener {
    public final SensorManager sensorManager;
    public final PoseThrottle poseHub;
    public final Sensor rotationVectorSensor;
    public final Sensor stepSensor;
    public final Sensor accelerationSensor;
    public final float[] quaternion;
    public boolean running;
    public final double stepLength;
    public double x;
    public double z;
    public double heading;
    public boolean rotationActive;
    public long lastStepMs;

    public SensorPoseTracker(MainActivity activity, PoseThrottle poseHub) {
        this.poseHub = poseHub;
        // The instanceof check leaves the manager null instead of throwing if the service is
        // missing or of another type.
        Object systemService = activity.getSystemService("sensor");
        SensorManager sensorManager = systemService instanceof SensorManager ? (SensorManager) systemService : null;
        this.sensorManager = sensorManager;
        // Each is null when the manager or sensor is absent.
        this.rotationVectorSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) : null;
        this.stepSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR) : null;
        this.accelerationSensor = sensorManager != null ? sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) : null;
        // Stored in w, x, y, z order as getQuaternionFromVector writes it; it stays all zero until
        // the first rotation event.
        this.quaternion = new float[4];
        this.stepLength = 0.72d;
    }

    /** Advances the position by one step along the current heading. */
    public final void onStep() {
        // Heading 0 moves along -z; for example, heading π/2 leaves z nearly unchanged (cos ≈ 0)
        // and adds 0.72 to x.
        this.z -= Math.cos(this.heading) * stepLength;
        this.x += stepLength * Math.sin(this.heading);
        publishPose();
    }

    public final void publishPose() {
        // The quaternion entries are boxed as Float, x, z and heading as Double, and timestamp as
        // Long.
        Pair[] pairs = new Pair[11];
        pairs[0] = new Pair("tracking", Boolean.TRUE);
        pairs[1] = new Pair("degraded", Boolean.TRUE);
        pairs[2] = new Pair("x", this.x);
        pairs[3] = new Pair("y", 0.0d);
        pairs[4] = new Pair("z", this.z);
        pairs[5] = new Pair("qw", this.quaternion[0]);
        pairs[6] = new Pair("qx", this.quaternion[1]);
        pairs[7] = new Pair("qy", this.quaternion[2]);
        pairs[8] = new Pair("qz", this.quaternion[3]);
        pairs[9] = new Pair("heading", this.heading);
        pairs[10] = new Pair("timestamp", System.currentTimeMillis());
        Map map = MapsKt.mapOf(pairs);
        this.poseHub.dispatch(map);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) { }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event != null) {
            int type = event.sensor.getType();
            if (type != Sensor.TYPE_LINEAR_ACCELERATION) {
                if (type == Sensor.TYPE_ROTATION_VECTOR) {
                    SensorManager.getQuaternionFromVector(this.quaternion, event.values);
                    float[] values = new float[9];
                    SensorManager.getRotationMatrixFromVector(values, event.values);
                    float[] outR = new float[3];
                    // The first element of getOrientation's output is the azimuth around the
                    // vertical axis, in radians from -π to π, and becomes the heading.
                    SensorManager.getOrientation(values, outR);
                    this.heading = outR[0];
                    publishPose();
                    return;
                }
                if (type == Sensor.TYPE_STEP_DETECTOR) {
                    onStep();
                    return;
                }
                // Any other sensor type is ignored.
                return;
            }
            // Magnitude of the linear-acceleration vector; for example, values (1, 1, 1) give
            // about 1.73, which is above the 1.6 threshold.
            float accel = (float) Math.sqrt((event.values[2] * event.values[2]) + ((event.values[1] * event.values[1]) + (event.values[0] * event.values[0])));
            long currentTimeMillis = System.currentTimeMillis();
            // The 350 ms gap keeps one jolt from counting as several steps; lastStepMs starts at
            // 0, so the first spike counts.
            if (accel > 1.6f && currentTimeMillis - this.lastStepMs > 350) {
                this.lastStepMs = currentTimeMillis;
                onStep();
            }
        }
    }
}
