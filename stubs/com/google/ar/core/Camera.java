// Stand-in for the ARCore camera of a frame: the device at the origin, looking along -z.
package com.google.ar.core;

import android.opengl.Matrix;

public final class Camera {
    private final TrackingState trackingState;
    private final TrackingFailureReason failureReason;

    public Camera(TrackingState trackingState, TrackingFailureReason failureReason) {
        this.trackingState = trackingState;
        this.failureReason = failureReason;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public TrackingFailureReason getTrackingFailureReason() {
        return failureReason;
    }

    /**
     * Pose and view are fixed at identity and the projection uses a fixed 60° view with aspect 1,
     * unlike ARCore, which derives them from tracking and camera intrinsics.
     */
    public Pose getPose() {
        return new Pose(new float[] {0f, 0f, 0f}, new float[] {0f, 0f, 0f, 1f});
    }

    public void getViewMatrix(float[] out, int offset) {
        Matrix.setIdentityM(out, offset);
    }

    public void getProjectionMatrix(float[] out, int offset, float near, float far) {
        Matrix.perspectiveM(out, offset, 60f, 1f, near, far);
    }
}
