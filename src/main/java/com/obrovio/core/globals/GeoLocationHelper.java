package com.obrovio.core.globals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Device location for worker threads: getLocation blocks its caller until a fix arrives or the
 * attempts run out.
 */
public class GeoLocationHelper {

    /** How long each attempt waits for a location update. */
    private static final long ATTEMPT_TIMEOUT_MS = 2000;

    private final LocationManager mLocationManager;

    private GeoLocationHelper(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static GeoLocationHelper getLocationManager(Context context) {
        // Uses the application context, so the helper never holds on to an Activity.
        return new GeoLocationHelper(context.getApplicationContext());
    }

    public static boolean isProviderEnabled(Context context, String provider) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(provider);
    }

    public static void openLocationSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Each attempt takes the newest last known location of the enabled providers, or else waits
     * for one update from them (delivered on the main looper). Must not run on the main thread.
     * Returns null when no attempt gives a fix or the location permission is missing.
     */
    public Location getLocation(int attempts) {
        // With attempts of 0 or less the loop does not run and the result is null. Each wait may
        // last 2 s, so 3 attempts can block for about 6 s.
        try {
            for (int i = 0; i < attempts; i++) {
                // Re-read on each attempt, so a provider enabled in the meantime is used.
                List<String> providers = mLocationManager.getProviders(true);
                Location location = getLastKnownLocation(providers);
                if (location == null)
                    location = waitForUpdate(providers);
                if (location != null)
                    return location;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            // An interrupt ends all attempts and restores the flag for the caller.
            Thread.currentThread().interrupt();
        }
        return null;
    }

    private Location getLastKnownLocation(List<String> providers) {
        Location best = null;
        for (String provider : providers) {
            Location location = mLocationManager.getLastKnownLocation(provider);
            // The newest fix by time wins. There is no age limit, so an old last known fix is
            // still returned.
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }

    private Location waitForUpdate(List<String> providers) throws InterruptedException {
        // With no enabled provider nothing could answer, so the attempt fails without waiting.
        if (providers.isEmpty())
            return null;

        final Location[] result = new Location[1];
        final CountDownLatch latch = new CountDownLatch(1);
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                result[0] = location;
                latch.countDown();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        try {
            for (String provider : providers)
                mLocationManager.requestLocationUpdates(provider, 0, 0, listener, Looper.getMainLooper());
            // The await result is ignored. On timeout, result[0] is still null.
            latch.await(ATTEMPT_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } finally {
            // Removed even on timeout or interrupt, so no updates keep arriving afterwards.
            mLocationManager.removeUpdates(listener);
        }
        return result[0];
    }
}
