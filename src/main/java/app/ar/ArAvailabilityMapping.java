/*
 * Fills a table once, at class load, that turns each ArCoreApk.Availability ordinal into a case
 * number from 1 to 4 for switch statements; states not listed keep 0.
 */
package app.ar;

import com.google.ar.core.ArCoreApk;

/** Switch table from ArCoreApk availability ordinals to case numbers. */
public abstract class ArAvailabilityMapping {
    public static final int[] $SwitchMap$com$google$ar$core$ArCoreApk$Availability;

    static {
        int[] cases = new int[ArCoreApk.Availability.values().length];
        // Each entry sits in its own try, so a constant missing from the ARCore library at run
        // time raises NoSuchFieldError that is swallowed, leaving only that slot at 0.
        try {
            cases[ArCoreApk.Availability.SUPPORTED_INSTALLED.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            cases[ArCoreApk.Availability.SUPPORTED_APK_TOO_OLD.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            cases[ArCoreApk.Availability.SUPPORTED_NOT_INSTALLED.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            cases[ArCoreApk.Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$com$google$ar$core$ArCoreApk$Availability = cases;
    }
}
