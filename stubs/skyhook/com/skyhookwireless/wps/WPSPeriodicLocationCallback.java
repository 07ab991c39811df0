/*
 * Stand-in for the Skyhook SDK's periodic location callback (see XPS).
 */
package com.skyhookwireless.wps;

public interface WPSPeriodicLocationCallback {
    void done();

    WPSContinuation handleError(WPSReturnCode error);

    WPSContinuation handleWPSPeriodicLocation(WPSLocation location);
}
