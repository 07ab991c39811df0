/*
 * Stand-in for the Skyhook SDK's XPS client, which isn't served here. It is not a positioning
 * engine: each period it reads the device's position from Android's LocationManager and hands it
 * to the callback, or reports an error when there is none, until the callback says stop or
 * abort() is called. Without a key it reports WPS_ERROR_UNAUTHORIZED instead. It keeps no offline
 * tiles and asks no Skyhook server, so the key is not checked further and the tiling limits are
 * not used.
 */
package com.skyhookwireless.wps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

public class XPS {
    private final Context context;

    private volatile Thread worker;

    private volatile String key;

    public XPS(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setTiling(String tileDirectory, long maxDataSizePerSession, long maxDataSizeTotal,
                          Object tilingListener) {
        // No offline tiles are kept (see the top of this file).
    }

    /**
     * Delivers a location every period milliseconds, at most iterations times (0: no limit).
     *
     * @throws SecurityException without a location permission
     */
    public void getPeriodicLocation(Object authentication, WPSStreetAddressLookup streetAddressLookup,
                                    boolean unused, long period, int iterations,
                                    WPSPeriodicLocationCallback callback) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Location permission not granted");
        }
        abort();
        Thread thread = new Thread(() -> {
            int count = 0;
            while (worker == Thread.currentThread()) {
                WPSContinuation continuation = deliver(callback);
                count++;
                if (continuation == WPSContinuation.WPS_STOP || (iterations > 0 && count >= iterations)) {
                    break;
                }
                try {
                    Thread.sleep(period);
                } catch (InterruptedException e) {
                    break;
                }
            }
            callback.done();
        }, "XPS");
        worker = thread;
        thread.start();
    }

    public void abort() {
        Thread thread = worker;
        worker = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private WPSContinuation deliver(WPSPeriodicLocationCallback callback) {
        if (key == null || key.isEmpty()) {
            return callback.handleError(WPSReturnCode.WPS_ERROR_UNAUTHORIZED);
        }
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isLocationEnabled()) {
            return callback.handleError(WPSReturnCode.WPS_ERROR_LOCATION_SETTING_DISABLED);
        }
        Location newest = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        if (newest == null) {
            return callback.handleError(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED);
        }
        return callback.handleWPSPeriodicLocation(new WPSLocation(newest));
    }
}
