package app.ar;

import java.nio.FloatBuffer;

/** The full-screen quad that ArRenderer draws the camera image on. */
public final class CellPoller {
    public int textureId;
    public FloatBuffer quadCoords;
    public FloatBuffer quadTexCoords;
    /** A triangle strip over the whole screen in normalized device coordinates. */
    public final float[] quadCoordsData = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    public int programId;
    public int positionLocation;
    public int texCoordLocation;
    public int textureLocation;
}
