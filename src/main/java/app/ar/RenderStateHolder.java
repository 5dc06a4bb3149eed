package app.ar;

/** Holds the shared render state. */
public abstract class RenderStateHolder {
    /**
     * One RenderState, created at class load and shared by every caller.
     */
    public static final RenderState state = new RenderState();
}
