/*
 * Static wrappers for newer-API platform calls: image readers whose buffers the GPU can use,
 * insets on the bottom edge only, and promoting the drive recording service to the foreground.
 * Each method makes a single platform call with fixed arguments and keeps no state.
 */
package app.telemetry;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.ImageFormat;
import android.graphics.Insets;
import android.graphics.PixelFormat;
import android.hardware.HardwareBuffer;
import android.media.ImageReader;
import android.view.WindowInsets;

import com.pelrarex.spectre.drive.DriveService;

/** Image reader, window inset and foreground service calls that need newer Android API levels. */
public abstract class MediaHelper {

    /**
     * PRIVATE format leaves the buffer layout to the device, so frames are used through GPU
     * sampling rather than CPU reads; at most 4 images can be acquired at once.
     */
    public static ImageReader createPrivateImageReader(int width, int height) {
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 4,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    /**
     * Same as above, but up to 7 images can be acquired at once.
     */
    public static ImageReader createPrivateStreamReader(int width, int height) {
        return ImageReader.newInstance(width, height, ImageFormat.PRIVATE, 7,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE);
    }

    public static ImageReader createRgbaImageReader(int width, int height) {
        // Buffers flagged for both GPU sampling and color output can be rendered into and then
        // sampled; at most 3 images.
        return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3,
                HardwareBuffer.USAGE_GPU_SAMPLED_IMAGE | HardwareBuffer.USAGE_GPU_COLOR_OUTPUT);
    }

    public static Insets createBottomInsets(int bottomInset) {
        // Left, top and right stay zero; only the bottom carries the inset.
        return Insets.of(0, 0, 0, bottomInset);
    }

    public static WindowInsets.Builder newInsetsBuilder(WindowInsets source) {
        return new WindowInsets.Builder(source);
    }

    public static void noOp() {
    }

    public static void promoteToForeground(DriveService service, Notification notification) {
        // 6001 is the notification id, and posting again with it updates the same notification. On
        // newer platforms the location type must be declared for the service, or the call is
        // rejected.
        service.startForeground(6001, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }
}
