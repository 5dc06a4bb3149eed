// Stand-in for an ARCore session (a device service): opens only where ARCore is available, and
// reports a tracking camera at the origin while resumed (or, while trackingFailure is set, a
// paused camera with that reason).
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;

public final class Session {
    public boolean resumed;
    public Config config;
    public int cameraTextureName;
    public boolean geometryChanged;
    private int rotation = -1, width, height;
    public TrackingFailureReason trackingFailure;

    public Session(Context context) throws UnavailableException {
        if (ArCoreApk.getInstance().checkAvailability(context) != ArCoreApk.Availability.SUPPORTED_INSTALLED) {
            throw new UnavailableException();
        }
    }

    public boolean isDepthModeSupported(Config.DepthMode mode) {
        return mode == Config.DepthMode.DISABLED;
    }

    public void configure(Config config) {
        this.config = config;
    }

    public void resume() throws CameraNotAvailableException {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void close() {
        resumed = false;
    }

    /** A frame reports a geometry change only when these values differ from the last ones. */
    public void setDisplayGeometry(int rotation, int width, int height) {
        geometryChanged |= rotation != this.rotation || width != this.width || height != this.height;
        this.rotation = rotation;
        this.width = width;
        this.height = height;
    }

    public void setCameraTextureName(int textureId) {
        cameraTextureName = textureId;
    }

    public Frame update() throws CameraNotAvailableException {
        if (!resumed) {
            throw new CameraNotAvailableException();
        }
        Camera camera = trackingFailure == null
                ? new Camera(TrackingState.TRACKING, TrackingFailureReason.NONE)
                : new Camera(TrackingState.PAUSED, trackingFailure);
        Frame frame = new Frame(camera, geometryChanged);
        geometryChanged = false;
        return frame;
    }
}
