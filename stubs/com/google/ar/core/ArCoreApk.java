// Stand-in for ARCore's availability check (a device service): answers from the device's state.
package com.google.ar.core;

import android.content.Context;
import android.content.pm.PackageManager;

public final class ArCoreApk {
    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public enum Availability {
        UNKNOWN_ERROR, UNKNOWN_CHECKING, UNKNOWN_TIMED_OUT, UNSUPPORTED_DEVICE_NOT_CAPABLE,
        SUPPORTED_NOT_INSTALLED, SUPPORTED_APK_TOO_OLD, SUPPORTED_INSTALLED
    }

    public enum UserMessageType { APPLICATION, FEATURE, USER_ALREADY_INFORMED }

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    /**
     * Answers at once from the camera feature and the ARCore package; it never gives
     * UNKNOWN_CHECKING or SUPPORTED_APK_TOO_OLD, which ARCore can return.
     */
    public Availability checkAvailability(Context context) {
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            return Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
        }
        try {
            pm.getPackageInfo("com.google.ar.core", 0);
            return Availability.SUPPORTED_INSTALLED;
        } catch (PackageManager.NameNotFoundException e) {
            return Availability.SUPPORTED_NOT_INSTALLED;
        }
    }
}
