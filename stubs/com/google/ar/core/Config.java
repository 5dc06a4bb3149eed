// Stand-in for an ARCore session configuration.
package com.google.ar.core;

public final class Config {
    public enum FocusMode { FIXED, AUTO }

    public enum UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    public enum LightEstimationMode { DISABLED, AMBIENT_INTENSITY, ENVIRONMENTAL_HDR }

    public enum PlaneFindingMode { DISABLED, HORIZONTAL, VERTICAL, HORIZONTAL_AND_VERTICAL }

    public enum DepthMode { DISABLED, AUTOMATIC }

    private FocusMode focusMode = FocusMode.FIXED;
    private UpdateMode updateMode = UpdateMode.BLOCKING;
    private LightEstimationMode lightEstimationMode = LightEstimationMode.AMBIENT_INTENSITY;
    private PlaneFindingMode planeFindingMode = PlaneFindingMode.HORIZONTAL;
    private DepthMode depthMode = DepthMode.DISABLED;

    /**
     * The session argument is ignored in this stub, and DepthMode here lacks ARCore's
     * RAW_DEPTH_ONLY value.
     */
    public Config(Session session) {
    }

    public FocusMode getFocusMode() { return focusMode; }

    public void setFocusMode(FocusMode mode) { focusMode = mode; }

    public UpdateMode getUpdateMode() { return updateMode; }

    public void setUpdateMode(UpdateMode mode) { updateMode = mode; }

    public LightEstimationMode getLightEstimationMode() { return lightEstimationMode; }

    public void setLightEstimationMode(LightEstimationMode mode) { lightEstimationMode = mode; }

    public PlaneFindingMode getPlaneFindingMode() { return planeFindingMode; }

    public void setPlaneFindingMode(PlaneFindingMode mode) { planeFindingMode = mode; }

    public DepthMode getDepthMode() { return depthMode; }

    public void setDepthMode(DepthMode mode) { depthMode = mode; }
}
