/*
 * Feeds Skyhook XPS fixes into the location stream of the LocationSubscriber base. Construction
 * sets the key, keeps the location setting and sizes the offline tile cache, all before start can
 * run. start requests periodic fixes, and the callback converts each one and pushes it to
 * locationSubject. Repeated errors can hand over to the Google provider through fallbackManager.
 * stop aborts XPS before the base stops.
 */
package app.location

import android.content.Context
import app.core.AndroidUtils
import app.core.JsonParser
import app.core.PreferencesManager
import app.logging.LotrSdkLogger
import app.sdk.dao.AsyncUpdateDao
import com.skyhookwireless.wps.WPSContinuation
import com.skyhookwireless.wps.WPSLocation
import com.skyhookwireless.wps.WPSPeriodicLocationCallback
import com.skyhookwireless.wps.WPSReturnCode
import com.skyhookwireless.wps.WPSStreetAddressLookup
import com.skyhookwireless.wps.XPS
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.min
import sh.locus.lotr.model.Location
import sh.locus.lotr.model.LocationSetting
import sh.locus.lotr.sdk.exception.LotrSdkError

@Singleton
class SkyhookLocationSubscriber @Inject constructor(private val skyhookXps: XPS, appContext: Context,
                                                    preferencesManager: PreferencesManager, publishers: LocationPublishers,
                                                    fallbackManager: FallbackManager, jsonParser: JsonParser,
                                                    asyncUpdateDao: AsyncUpdateDao)
    : LocationSubscriber(appContext, preferencesManager, publishers, fallbackManager, jsonParser, asyncUpdateDao) {

    private lateinit var locationSetting: LocationSetting

    /**
     * Throws when clientAppConfig is null, so locationSetting is set whenever construction
     * succeeds.
     */
    init {
        clientAppConfig?.let {
            skyhookXps.setKey(it.locationSetting.skyhookKey)
            locationSetting = it.locationSetting
            setupTiling()
        } ?: throw RuntimeException("Can't initialize skyhook without config")
    }

    /**
     * Each start creates a new callback, so the error count and last error time begin again from
     * zero.
     */
    inner class PeriodicCallback : WPSPeriodicLocationCallback {

        private var errorCount = 0
        private var lastErrorTime = 0L

        override fun done() {

        }

        override fun handleError(error: WPSReturnCode?): WPSContinuation {
            error?:return WPSContinuation.WPS_CONTINUE
            val curTime = System.currentTimeMillis()
            // An error within 30 seconds of the last counted one is ignored, so a burst of errors
            // counts once.
            if(curTime - lastErrorTime < 30000) return WPSContinuation.WPS_CONTINUE
            errorCount++
            lastErrorTime = curTime
            // TODO: based on type of error return different continuation settings and do different things when errors occur
            if (error == WPSReturnCode.WPS_ERROR_LOCATION_SETTING_DISABLED) {
                // A disabled location setting is counted, but this path always continues, so it
                // never triggers the fallback itself.
                publishers.errors.onNext(LotrSdkError("Location setting disabled", LotrSdkError.Code.SKYHOOK_LOCATION_NOT_AVAILABLE))
                return WPSContinuation.WPS_CONTINUE
            }
            // Eleven counted errors with no fix in between, at least 300 seconds apart in total,
            // switch to Google and stop this request.
            if (errorCount > 10) {
                fallbackManager.switchToGoogleProvider()
                return WPSContinuation.WPS_STOP
            }
            return WPSContinuation.WPS_CONTINUE
        }

        override fun handleWPSPeriodicLocation(location: WPSLocation?): WPSContinuation {
            location?:return WPSContinuation.WPS_CONTINUE
            // Any delivered fix resets the error count.
            errorCount = 0
            locationSubject.onNext(toLocation(location))
            return WPSContinuation.WPS_CONTINUE
        }

    }

    private fun setupTiling() {
        val skyhookTiles = File(appContext.filesDir.absolutePath+"/skyhook/")
        skyhookTiles.mkdir()
        val tilingSize = limitToFreeSpace(tileSize())
        val totalAllowedTileSize = limitToFreeSpace(totalTileSpace())
        skyhookXps.setTiling(skyhookTiles.absolutePath, tilingSize, totalAllowedTileSize, null)
    }

    private fun tileSize(): Long {
        val averageBytesPerTile = 50 * 1024 // 50kB
        // Uses integer division. An edgeLength of 1000 gives 10 tiles per side, so 10*10*51200 =
        // 5120000 bytes. Values under 100 give 0.
        val tiles = locationSetting.skyhookTilingSettings.edgeLength / 100
        return (tiles * tiles * averageBytesPerTile).toLong()
    }

    private fun totalTileSpace(): Long {
        return tileSize() * locationSetting.skyhookTilingSettings.numberOfRegions.toLong()
    }

    private fun limitToFreeSpace(value: Long): Long {
        // Caps the value at a percentage of free space. With 10 percent of 1000000000 free bytes,
        // the cap is 100000000.
        return min(value, AndroidUtils.FeatureFlags.getFreeSpace() * locationSetting.skyhookTilingSettings.percentFreeSpaceLimit.toLong() / 100)
    }

    private fun toLocation(wpsLocation: WPSLocation): Location {
        val location = Location()
        location.lat = wpsLocation.latitude
        location.lng = wpsLocation.longitude
        location.timestamp = wpsLocation.time
        location.direction = wpsLocation.bearing.toFloat()
        location.provider = "skyhook"
        // Dividing by 3.6 converts km/h to m/s. hpe is halved to give the accuracy.
        location.speed = wpsLocation.speed.toFloat() / 3.6f
        location.accuracy = wpsLocation.hpe / 2.0
        location.gpsEnabled = isGpsEnabled
        return location
    }

    override fun start() {
        super.start()
        LotrSdkLogger.log("SkyhookLocationSubscriber - start")
        try {
            // The polling interval is multiplied by 1000 to get milliseconds. A SecurityException
            // is published as a missing-permission error instead of being thrown.
            skyhookXps.getPeriodicLocation(null, WPSStreetAddressLookup.WPS_NO_STREET_ADDRESS_LOOKUP,
                    false, 1000L * quickGpsPollingInterval, 0, PeriodicCallback())
        } catch(ex: SecurityException) {
            publishers.errors.onNext(LotrSdkError(ex, LotrSdkError.Code.MISSING_PERMISSIONS))
        }
    }

    override fun stop() {
        LotrSdkLogger.log("SkyhookLocationSubscriber - stop")
        skyhookXps.abort()
        super.stop()
    }

}
