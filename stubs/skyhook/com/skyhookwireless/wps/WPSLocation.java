/*
 * Stand-in for the Skyhook SDK's location result (see XPS): made from an Android Location, speed in
 * km/h and hpe, the horizontal positioning error, in metres.
 */
package com.skyhookwireless.wps;

import android.location.Location;

public class WPSLocation {
    private final Location location;

    WPSLocation(Location location) {
        this.location = location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public long getTime() {
        return location.getTime();
    }

    public double getBearing() {
        return location.getBearing();
    }

    public double getSpeed() {
        return location.getSpeed() * 3.6;
    }

    public int getHPE() {
        return Math.round(location.getAccuracy());
    }
}
