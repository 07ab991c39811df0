/*
 * Stand-in for the Skyhook SDK's street address option (see XPS); this stand-in looks up none.
 */
package com.skyhookwireless.wps;

public enum WPSStreetAddressLookup {
    WPS_NO_STREET_ADDRESS_LOOKUP
}
