package app.ar;

import java.nio.FloatBuffer;

public final class RenderState {

    public int programId;

    public int positionLocation;

    public int texCoordLocation;

    public int textureId;

    /**
     * volatile, so a newly assigned array is seen by threads reading the field.
     */
    public volatile float[] transform;

    public int indexCount;

    public FloatBuffer vertexBuffer;

    public int vertexStride;
}
