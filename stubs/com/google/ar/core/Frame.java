// Stand-in for one ARCore camera frame.
package com.google.ar.core;

import java.nio.FloatBuffer;

public final class Frame {
    private final Camera camera;
    private final boolean displayGeometryChanged;

    public Frame(Camera camera, boolean displayGeometryChanged) {
        this.camera = camera;
        this.displayGeometryChanged = displayGeometryChanged;
    }

    public Camera getCamera() {
        return camera;
    }

    public boolean hasDisplayGeometryChanged() {
        return displayGeometryChanged;
    }

    /** Maps normalized device coordinates (-1..1) to texture coordinates (0..1, y down). */
    public void transformCoordinates2d(Coordinates2d from, FloatBuffer input, Coordinates2d to, FloatBuffer output) {
        // Ignores from and to, always mapping device to texture coordinates; ARCore converts
        // between whichever systems are passed.
        input.position(0);
        output.position(0);
        while (input.remaining() >= 2 && output.remaining() >= 2) {
            output.put((input.get() + 1f) / 2f);
            output.put((1f - input.get()) / 2f);
        }
    }
}
