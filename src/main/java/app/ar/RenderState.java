/*
 * Holds attribute, uniform and program handles plus point data, with no logic; fogPoints is
 * volatile so writes are visible across threads.
 */
package app.ar;

import java.nio.FloatBuffer;

public final class RenderState {

    public int positionAttribute;

    public int intensityAttribute;

    public int mvpUniform;

    public int pointProgram;

    public volatile float[] fogPoints;

    public int pointScaleUniform;

    public FloatBuffer pointBuffer;

    public int pointCount;
}
