/*
 * Wraps single calls to newer Android platform APIs in static methods, so callers reach them
 * through one class. Each method only forwards its arguments or fixed values to the platform and
 * holds no state.
 */
package app.update;

/**
 * Calls into newer android.* platform APIs, kept in one place.
 */
public abstract class ApiHelper {

    /**
     * The typed overload returns either null or an Intent read from EXTRA_INTENT, handed back as a
     * plain Object.
     */
    public static Object getParcelableIntent(android.content.Intent source) {
        return source.getParcelableExtra(android.content.Intent.EXTRA_INTENT,
                android.content.Intent.class);
    }

    public static android.content.pm.PackageManager.ResolveInfoFlags createResolveFlags() {
        // A value of zero means no resolve flags are set.
        return android.content.pm.PackageManager.ResolveInfoFlags.of(0L);
    }

    public static void disableHandwriting(android.view.View page) {
        page.setAutoHandwritingEnabled(false);
    }

    public static void registerBackCallback(
            android.window.OnBackInvokedDispatcher dispatcher,
            android.window.OnBackInvokedCallback callback
    ) {
        dispatcher.registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }

    public static void setHidden(android.view.SurfaceControl.Builder layer) {
        // Passes false, so the layer built from this builder starts shown rather than hidden.
        layer.setHidden(false);
    }

    public static void awaitFence(android.hardware.SyncFence fence) {
        // Blocks the calling thread with no timeout until the fence signals.
        fence.awaitForever();
    }

    public static void setUsageFlags(android.media.ImageReader.Builder reader) {
        // Marks the reader's buffers for sampling by the GPU.
        reader.setUsage(android.hardware.HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static void setPrivateImageFormat(android.media.ImageReader.Builder reader) {
        // PRIVATE lets the device choose the buffer layout instead of a fixed public format.
        reader.setImageFormat(android.graphics.ImageFormat.PRIVATE);
    }

    public static void setImageQueueSmall(android.media.ImageReader.Builder reader) {
        // At most 4 images can be acquired from the reader at once; the large variant below allows
        // 7.
        reader.setMaxImages(4);
    }

    public static void setImageQueueLarge(android.media.ImageReader.Builder reader) {
        reader.setMaxImages(7);
    }

    public static android.media.ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new android.media.ImageReader.Builder(width, height);
    }

    public static void doNothing() {
    }
}
