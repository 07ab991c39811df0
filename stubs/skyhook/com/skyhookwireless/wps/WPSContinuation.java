/*
 * Stand-in for the Skyhook SDK's answer from a callback (see XPS): go on or stop.
 */
package com.skyhookwireless.wps;

public enum WPSContinuation {
    WPS_CONTINUE,
    WPS_STOP
}
