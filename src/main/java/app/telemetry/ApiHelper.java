/*
 * Static wrappers, without state, for platform calls whose classes or constants come from newer
 * Android API levels, so callers reach those APIs only through these methods. The drive recording
 * notification methods share one channel id, "drive", so a builder made here posts to the channel
 * that is created and looked up here.
 */
package app.telemetry;

import ar.AutofillView;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.view.View;

import com.google.ar.core.InstallActivity;
import com.pelrarex.spectre.drive.DriveService;

import java.util.Locale;

/** Platform calls that need newer Android API levels, kept apart from their callers. */
public abstract class ApiHelper {

    public static void noOp() {
    }

    public static void markImportantForAutofill(AutofillView view) {
        view.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    public static void useAllPhys(ScanSettings.Builder builder) {
        // Scans on every PHY the adapter supports instead of only the default 1M PHY.
        builder.setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
    }

    public static void disableLegacyScan(ScanSettings.Builder builder) {
        // With legacy mode off, extended advertisements are reported as well as legacy ones.
        builder.setLegacy(false);
    }

    public static Notification.Builder newRecordingNotification(DriveService service) {
        // The channel id must equal the one in createRecordingChannel and getRecordingChannel, or
        // the notification targets a different channel.
        return new Notification.Builder(service, "drive");
    }

    public static NotificationChannel getRecordingChannel(NotificationManager manager) {
        // The result is null until the channel has been created through the manager.
        return manager.getNotificationChannel("drive");
    }

    public static NotificationChannel createRecordingChannel() {
        // Low importance keeps the ongoing recording notification silent.
        return new NotificationChannel("drive", "Drive recording", NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelDescription(NotificationChannel channel) {
        channel.setDescription("Shown while a drive is being recorded");
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static Locale.LanguageRange newLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }

    public static void placeholder() {
    }

    public static void registerReceiver(InstallActivity activity, EventReceiver receiver, IntentFilter filter) {
        // The exported flag lets broadcasts from other apps reach the receiver; newer platform
        // levels require this choice to be stated explicitly.
        activity.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }

}
