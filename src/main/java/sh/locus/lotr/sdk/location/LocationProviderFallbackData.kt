package sh.locus.lotr.sdk.location

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * When the switch to the Google fallback provider happened, in epoch milliseconds; 0 when no
 * fallback is active.
 */
class LocationProviderFallbackData(@JsonProperty("timestamp") val timestamp: Long)
