/*
 * Acts as the factory for the AR platform view, keeping the activity and pose throttle given at
 * construction and passing both to every ArRenderer it creates, so all such views report poses
 * through one shared throttle.
 */
package app.ar;

import app.events.EventSource;

import android.app.Activity;
import android.content.Context;

import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import com.pelrarex.spectre.MainActivity;

public final class ActivityPoseHolder implements PlatformViewFactory {
    public final Activity activity;
    public final PoseThrottle poseHub;
    public final EventSource source;

    public ActivityPoseHolder(MainActivity activity, PoseThrottle poseHub) {
        this.activity = activity;
        this.poseHub = poseHub;
        // Taken from the EventSource singleton rather than passed in.
        this.source = EventSource.INSTANCE;
    }

    /** Makes the spectre/ar_view platform view. */
    @Override
    public final PlatformView create(Context context, int viewId, Object args) {
        return new ArRenderer(context, activity, poseHub);
    }
}
