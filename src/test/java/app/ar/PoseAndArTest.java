/*
 * Robolectric tests of the dead-reckoning pose tracker and the AR view, driven through DartSide
 * method calls and the events it records on "spectre/pose". The helpers register shadow sensors,
 * deliver sensor events and advance the main looper's clock, so that posted poses are delivered
 * and time-based throttles elapse. The AR tests build an ArRenderer from the registered view
 * factory with a no-op GL proxy and check the fog point buffers, the tracking state and the
 * session lifecycle.
 */
package app.ar;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.google.ar.core.Session;
import com.google.ar.core.TrackingFailureReason;
import com.pelrarex.spectre.DartSide;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

// app.ar is instrumented so PoseThrottle and the step timer read Robolectric's clock
@Config(instrumentedPackages = "app.ar")
@RunWith(RobolectricTestRunner.class)
public class PoseAndArTest {
    /**
     * A GL10 whose every method does nothing and returns null, so the render callbacks run without
     * a real GL context.
     */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(
            GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
    private DartSide dart;
    private ShadowSensorManager sensors;
    private List<Object> poses;

    @Before
    public void start() {
        // The static AR session and render state outlive a test, so each test starts with them
        // cleared.
        ArSessionHolder.session = null;
        RenderState st = RenderStateHolder.state;
        st.fogPoints = null;
        st.pointBuffer = null;
        st.pointCount = 0;
        // activity contexts that have a display, as on a device (ArRenderer reads activity.display)
        System.setProperty("robolectric.createActivityContexts", "true");
        dart = new DartSide();
        sensors = shadowOf((SensorManager) dart.activity.getSystemService(Context.SENSOR_SERVICE));
        // The list DartSide records pose events into; later assertions read it after the looper
        // idles.
        poses = dart.events.get("spectre/pose");
        // past the first 350 ms, so the acceleration path may count a step
        idle(400);
    }

    @After
    public void release() {
        System.clearProperty("robolectric.createActivityContexts");
        ArSessionHolder.session = null;
    }

    private void idle(long ms) {
        // Runs the main-looper tasks due within ms and advances the clock by ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private Sensor sensor(int type) {
        Sensor s = ShadowSensor.newInstance(type);
        sensors.addSensor(s);
        return s;
    }

    /** Delivers one event to the listeners registered on that sensor, without moving the clock. */
    private void feed(Sensor s, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(s, values).build(), s);
    }

    private void send(Sensor s, float... values) {
        feed(s, values);
        // 100 ms lets posted poses run and is longer than the 50 ms pose throttle.
        idle(100);
    }

    private Map lastPose() {
        return (Map) poses.get(poses.size() - 1);
    }

    @Test
    public void deadReckoningStepsAlongHeadingResetsAndStops() {
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
        Sensor step = sensor(Sensor.TYPE_STEP_DETECTOR);
        assertEquals(true, dart.call("startDeadReckoning", null));
        // The identity rotation faces -z, so each step subtracts 0.72 from z, taking it from 0 to
        // -0.72 to -1.44.
        send(rotation, 0f, 0f, 0f, 1f);
        send(step, 1f);
        assertEquals(-0.72, (double) lastPose().get("z"), 1e-9);
        assertEquals(0.0, (double) lastPose().get("x"), 1e-9);
        send(step, 1f);
        assertEquals(-1.44, (double) lastPose().get("z"), 1e-9);
        // Three poses: one for the rotation event and one for each step.
        assertEquals(3, poses.size());

        assertEquals(true, dart.call("resetOrigin", null));
        send(rotation, 0f, 0f, 0f, 1f);
        // After resetOrigin the next pose is exactly at the origin, hence the zero tolerance.
        assertEquals(0.0, (double) lastPose().get("z"), 0);
        assertEquals(0.0, (double) lastPose().get("x"), 0);

        // Stopping must unregister this same tracker instance and clear the activity's reference
        // to it.
        SensorPoseTracker tracker = dart.activity.poseListener;
        assertTrue(sensors.hasListener(tracker));
        assertEquals(true, dart.call("stopDeadReckoning", null));
        assertFalse(sensors.hasListener(tracker));
        assertNull(dart.activity.poseListener);
    }

    @Test
    public void accelerationStandsInOnlyWithoutRotationVectorAndRestartReplaces() {
        sensor(Sensor.TYPE_STEP_DETECTOR);
        Sensor accel = sensor(Sensor.TYPE_LINEAR_ACCELERATION);
        dart.call("startDeadReckoning", null);
        SensorPoseTracker first = dart.activity.poseListener;
        // With no rotation vector sensor, the tracker listens to linear acceleration instead.
        assertTrue(sensors.hasListener(first, accel));
        // a step is a magnitude above 1.6, at most one per 350 ms
        send(accel, 0f, 1f, 1f);
        // The magnitude is sqrt(2), about 1.41, which is below 1.6, so no step is counted.
        assertTrue(poses.isEmpty());
        // The first reading of magnitude 2 counts a step; the two at the same instant and the one
        // 100 ms later fall inside 350 ms.
        feed(accel, 0f, 0f, 2f);
        feed(accel, 0f, 0f, 2f);
        send(accel, 0f, 0f, 2f);
        send(accel, 0f, 0f, 2f);
        assertEquals(1, poses.size());
        // The clock is now 500 ms past the first step, so the next reading counts a second step at
        // z -1.44.
        idle(300);
        send(accel, 0f, 0f, 2f);
        assertEquals(2, poses.size());
        assertEquals(-1.44, (double) lastPose().get("z"), 1e-9);

        // With a rotation vector sensor present, a restart replaces the tracker and drops
        // acceleration.
        Sensor rotation = sensor(Sensor.TYPE_ROTATION_VECTOR);
        dart.call("startDeadReckoning", null);
        SensorPoseTracker second = dart.activity.poseListener;
        assertNotSame(first, second);
        assertFalse(sensors.hasListener(first));
        assertTrue(sensors.hasListener(second, rotation));
        assertFalse(sensors.hasListener(second, accel));
        // the pose throttle lets one pose through per 50 ms
        feed(rotation, 0f, 0f, 0f, 1f);
        feed(rotation, 0f, 0f, 0f, 1f);
        idle(100);
        // Two rotation events at one instant pass the throttle as a single pose.
        assertEquals(3, poses.size());
    }

    @Test
    public void arAvailabilityFollowsCameraAndArCorePackage() {
        ShadowPackageManager pm = shadowOf(dart.activity.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        // Availability checks for a camera first, then for the ARCore package.
        assertEquals("unsupportedDevice", dart.call("arAvailability", null));
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        assertEquals("needsInstall", dart.call("arAvailability", null));
        installArCore(pm);
        assertEquals("supported", dart.call("arAvailability", null));
    }

    private static void installArCore(ShadowPackageManager pm) {
        PackageInfo arCore = new PackageInfo();
        arCore.packageName = "com.google.ar.core";
        pm.installPackage(arCore);
    }

    private ArRenderer arView() {
        ArRenderer view = (ArRenderer) dart.activity.viewFactories.get("spectre/ar_view")
                .create(dart.activity, 1, null);
        // The surface is created and then sized to 640 by 480 before any frame is drawn.
        view.onSurfaceCreated(GL, new EGLConfig() {});
        view.onSurfaceChanged(GL, 640, 480);
        return view;
    }

    private static Object field(Object o, String name) {
        try {
            // Reads a private field by name; a missing field fails the test.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void frame(ArRenderer view) {
        view.onDrawFrame(GL);
        idle(100);
    }

    @Test
    public void arViewBuildsFogOnceSendsPosesAndFollowsLifecycle() {
        ShadowPackageManager pm = shadowOf(dart.activity.getPackageManager());
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        installArCore(pm);
        ArRenderer view = arView();
        Session session = ArSessionHolder.session;
        assertTrue(session.resumed);
        RenderState st = RenderStateHolder.state;

        // Eight numbers form two points of four values each; the buffer holds all eight floats,
        // and index 6 is the second point's third value, -2.
        assertEquals(true, dart.call("setFogPoints", new double[] {0, 0, -1, 0.5, 1, 0, -2, 1}));
        frame(view);
        assertEquals(2, st.pointCount);
        FloatBuffer built = st.pointBuffer;
        assertEquals(8, built.capacity());
        assertEquals(-2f, built.get(6), 0);
        // The first frame with a tracking session sends one pose, with tracking true and z at 0.
        assertEquals(1, poses.size());
        assertEquals(true, lastPose().get("tracking"));
        assertEquals(0f, (float) lastPose().get("z"), 0);
        frame(view);
        // Unchanged fog points are not rebuilt, so the second frame keeps the same buffer object.
        assertSame(built, st.pointBuffer);

        // a second view on the same session and geometry still maps the camera image
        view.dispose();
        CellPoller quad = (CellPoller) field(view = arView(), "backgroundQuad");
        frame(view);
        // After the first view is disposed, the new view's texture coordinates must still hold 1
        // at index 2.
        assertEquals(1f, quad.quadTexCoords.get(2), 0);

        assertEquals(true, dart.call("clearFog", null));
        // After clearFog, the next frame drops both the buffer and the point count.
        frame(view);
        assertNull(st.pointBuffer);
        assertEquals(0, st.pointCount);

        session.trackingFailure = TrackingFailureReason.INSUFFICIENT_LIGHT;
        // A tracking failure yields a pose with tracking false and the reason's enum name.
        frame(view);
        assertEquals(false, lastPose().get("tracking"));
        assertEquals("INSUFFICIENT_LIGHT", lastPose().get("reason"));

        // Pausing the activity pauses the session; destroying it clears the static session.
        dart.controller.pause();
        assertFalse(session.resumed);
        dart.controller.stop().destroy();
        assertNull(ArSessionHolder.session);
    }

    @Test
    public void arViewWithoutArCoreOpensNoSessionAndSendsNothing() {
        shadowOf(dart.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ArRenderer view = arView();
        // Without the ARCore package no session opens, so frames send no pose and build no fog
        // buffer even when points are set.
        assertNull(ArSessionHolder.session);
        dart.call("setFogPoints", new double[] {0, 0, -1, 0.5});
        frame(view);
        assertTrue(poses.isEmpty());
        assertNull(RenderStateHolder.state.pointBuffer);
    }
}
