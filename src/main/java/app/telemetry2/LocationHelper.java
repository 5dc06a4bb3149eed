package app.telemetry2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import app.util.IoUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Provides location data using Android's LocationManager API.
 * Uses reference counting so multiple consumers can share updates.
 *
 * Updates are requested at 1 Hz across every available provider with no distance filter.
 */
public final class LocationHelper {
    /**
     * Requester names currently wanting updates. Adding the same name twice counts once, so one
     * stopUpdates call releases it.
     */
    public static final HashSet<String> activeRequests = new HashSet<>();
    public static final CopyOnWriteArraySet listeners = new CopyOnWriteArraySet<>();
    public static LocationManager locationManager;
    public static long lastUpdateTime;
    public static final LocationHelper INSTANCE = new LocationHelper();
    /**
     * One listener is shared by every provider, so a single removeUpdates call detaches all
     * registrations.
     */
    public static final LocationUpdateListener locationListener = new LocationUpdateListener();

    /**
     * Queries Android's {@link LocationManager} for the provider names that are present on this
     * device and used for updates.
     *
     * <p>Uses {@link LocationManager#getAllProviders()} only and does not call
     * {@code isProviderEnabled}, so the result describes provider <em>availability</em>, not
     * whether the user has location toggled on right now.
     *
     * <ul>
     *   <li>{@code "gps"} is included whenever it is present.</li>
     *   <li>{@code "fused"} is included when it is present and the platform is API 31+.</li>
     *   <li>{@code "network"} and {@code "passive"} are not included.</li>
     * </ul>
     *
     * <p>The returned list is a new allocation on every call — callers may mutate it freely.
     */
    public static ArrayList<String> getAvailableProviders(LocationManager lm) {
        List<String> all = lm.getAllProviders();
        ArrayList<String> available = new ArrayList<>(2);
        // The result holds at most gps and fused, which is why the initial capacity is two.
        if (all.contains(LocationManager.GPS_PROVIDER)) {
            available.add(LocationManager.GPS_PROVIDER);
        }
        // Fused is offered only on API 31 and above. On older devices only gps can be returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && all.contains(LocationManager.FUSED_PROVIDER)) {
            available.add(LocationManager.FUSED_PROVIDER);
        }
        return available;
    }

    /**
     * Returns the OS-level location status as a stable machine-readable token:
     * {@code "ok"} (system location on, usable provider present),
     * {@code "off"} (system location switched off),
     * {@code "none"} (no usable provider on this device).
     *
     * <p>Wraps {@link #getAvailableProviders}: an empty result means no usable provider,
     * otherwise {@link LocationManager#isLocationEnabled()} (API 28+) or
     * {@link LocationManager#isProviderEnabled(String)} tells "ok" from "off".
     */
    public static String getLocationStatus(Context context) {
        Object service = context.getSystemService(Context.LOCATION_SERVICE);
        // A missing or unexpected service is treated like a device with no usable provider.
        LocationManager lm = service instanceof LocationManager ? (LocationManager) service : null;
        if (lm == null) return "none";
        ArrayList<String> providers = getAvailableProviders(lm);
        if (providers.isEmpty()) return "none";
        boolean systemOn;
        // isLocationEnabled needs API 28. Below that, any listed provider that is enabled counts
        // as system location on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            systemOn = lm.isLocationEnabled();
        } else {
            systemOn = false;
            for (String provider : providers) {
                if (lm.isProviderEnabled(provider)) {
                    systemOn = true;
                    break;
                }
            }
        }
        return systemOn ? "ok" : "off";
    }

    /**
     * Starts location updates for the given requester. Multiple consumers can request updates
     * independently; hardware listeners are only registered on the first request and removed
     * only when the last requester calls {@link #stopUpdates}.
     *
     * <p>Requests at 1 Hz with no distance filter across every provider returned by
     * {@link #getAvailableProviders}.
     *
     * <p>Returns {@code "ok"} on success, {@code "no_permission"} if
     * {@code ACCESS_FINE_LOCATION} hasn't been granted, or {@code "none"} if
     * no matching provider is registered on this device.
     */
    public final synchronized String startUpdates(Context context, String requester) {
        Context appContext = context.getApplicationContext();
        // The permission is checked before the requester set is touched, so a refused caller is
        // never counted.
        if (IoUtil.permissionState(
                appContext,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) != PackageManager.PERMISSION_GRANTED) {
            return "no_permission";
        }
        Object service = appContext.getSystemService(Context.LOCATION_SERVICE);
        LocationManager lm = service instanceof LocationManager ? (LocationManager) service : null;
        if (lm == null) return "none";
        ArrayList<String> providers = getAvailableProviders(lm);
        if (providers.isEmpty()) return "none";
        // Only the first requester registers listeners. Later ones just join the set and get "ok".
        boolean wasEmpty = activeRequests.isEmpty();
        activeRequests.add(requester);
        if (!wasEmpty) return "ok";

        // Stored so stopUpdates removes the listener from the same manager it was registered with.
        LocationHelper.locationManager = lm;
        for (String provider : providers) {
            try {
                // 1 Hz with no distance filter.
                lm.requestLocationUpdates(
                    provider,
                    1000L,
                    0.0F,
                    locationListener,
                    Looper.getMainLooper()
                );
            }
            catch (SecurityException e) {
                // The requester is dropped again, so a later call starts registration from
                // scratch.
                activeRequests.remove(requester);
                return "no_permission";
            }
            // Provider is not available; skip it.
            catch (IllegalArgumentException e) {}
        }
        return "ok";
    }

    /** Stops location updates. The underlying listeners are removed only when the last requester calls this. */
    public final synchronized void stopUpdates(String requester) {
        // Unknown or already stopped requesters are ignored, so extra calls change nothing.
        if (!activeRequests.remove(requester)) return;
        if (activeRequests.isEmpty()) {
            try {
                LocationManager lm = locationManager;
                if (lm != null) {
                    lm.removeUpdates(locationListener);
                }
            }
            catch (SecurityException e) {}
            // Cleared even when removeUpdates throws, so the next first request stores a fresh
            // manager.
            locationManager = null;
        }
    }
}
