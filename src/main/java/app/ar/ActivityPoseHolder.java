package app.ar;

import events.EventSource;

import android.app.Activity;

import com.pelrarex.spectre.MainActivity;

/**
 * Keeps the activity, its pose throttle and the EventSource instance together.
 */
public final class ActivityPoseHolder {
    public final Activity activity;
    public final PoseThrottle poseHub;
    public final EventSource source;

    public ActivityPoseHolder(MainActivity activity, PoseThrottle poseHub) {
        this.activity = activity;
        this.poseHub = poseHub;
        this.source = EventSource.INSTANCE;
    }
}
