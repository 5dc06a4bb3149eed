/*
 * Receives platform location fixes and fans each one out. It stamps LocationHelper.lastUpdateTime
 * with the wall clock, copies the fix's fields into a map under short keys, and calls each
 * function in LocationHelper.listeners with that map. The status and provider callbacks do
 * nothing.
 */
package app.telemetry2;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function1;

import java.util.Map;

/** Turns each fix into a map and hands it to every listener of LocationHelper. */
public final class LocationUpdateListener implements LocationListener {
    @Override
    public final void onLocationChanged(Location location) {
        LocationHelper.lastUpdateTime = System.currentTimeMillis();
        // The "time" value is the fix's own timestamp, while lastUpdateTime is when this callback
        // ran.
        Map fix = MapsKt.mapOf(
                new Pair<>("lat", location.getLatitude()),
                new Pair<>("lon", location.getLongitude()),
                new Pair<>("accuracy", location.getAccuracy()),
                new Pair<>("altitude", location.getAltitude()),
                new Pair<>("speed", location.getSpeed()),
                new Pair<>("bearing", location.getBearing()),
                new Pair<>("provider", location.getProvider()),
                new Pair<>("time", location.getTime()));
        // Every listener gets the same map instance; DriveService adds its scanner's fix handler
        // to this list while a drive records.
        for (Object listener : LocationHelper.listeners) {
            ((Function1) listener).invoke(fix);
        }
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
    }

    @Override
    public final void onProviderDisabled(String provider) {
    }
}
