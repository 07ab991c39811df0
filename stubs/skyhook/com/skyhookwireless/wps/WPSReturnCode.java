/*
 * Stand-in for the Skyhook SDK's error codes (see XPS): the ones this stand-in reports.
 */
package com.skyhookwireless.wps;

public enum WPSReturnCode {
    WPS_ERROR_UNAUTHORIZED,
    WPS_ERROR_LOCATION_SETTING_DISABLED,
    WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED
}
