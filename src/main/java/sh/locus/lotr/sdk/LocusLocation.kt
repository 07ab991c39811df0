/*
 * Holds one location fix as plain values and converts it in three ways. fromModel builds it from
 * the API model Location, toAndroidLocation builds an android.location.Location, and
 * toIndentedString gives a multi-line text form.
 */
package sh.locus.lotr.sdk

import android.location.Location
import java.util.Date

data class LocusLocation(
    val latitude: Double,
    val longitude: Double,
    val accuracy: Double,
    val provider: String,
    val timestamp: Long,
    val speed: Float,
    val direction: Float,
    val gpsEnabled: Boolean,
) {
    /**
     * Location(provider) sets the provider name, and the remaining fields are assigned afterwards.
     * gpsEnabled has no field here and is not copied.
     */
    fun toAndroidLocation(): Location {
        val location = Location(provider)
        location.apply {
            latitude = this@LocusLocation.latitude
            longitude = this@LocusLocation.longitude
            // Location keeps accuracy as a Float, so the Double is narrowed and may lose
            // precision.
            accuracy = this@LocusLocation.accuracy.toFloat()
            time = this@LocusLocation.timestamp
            speed = this@LocusLocation.speed
            bearing = this@LocusLocation.direction
        }
        return location
    }

    /**
     * The timestamp is printed through java.util.Date, which reads it as milliseconds since the
     * epoch and formats it in the default time zone.
     */
    fun toIndentedString(): String {
        return "latitude: $latitude\n" +
                "lng: $longitude\n" +
                "accuracy: $accuracy\n" +
                "provider: $provider\n" +
                "timestamp: ${Date(timestamp)}\n" +
                "speed: $speed\n" +
                "direction: $direction\n" +
                "gpsEnabled: $gpsEnabled"
    }

    companion object LocationFactory{
        /**
         * Converts the model location field by field.
         */
        fun fromModel(location: sh.locus.lotr.model.Location): LocusLocation {
            return LocusLocation(
                latitude = location.lat,
                longitude = location.lng,
                accuracy = location.accuracy,
                provider = location.provider,
                timestamp = location.timestamp,
                speed = location.speed,
                direction = location.direction,
                gpsEnabled = location.gpsEnabled
            )
        }
    }
}
