/*
 * Filters incoming locations and queues the accepted ones for upload. Values pushed into
 * locationSubject after start() are handled one at a time on the io scheduler by handleLocation.
 * start() first reloads the polling thresholds from the stored ClientAppConfig. A value that
 * passes shouldRecordLocation becomes the new lastLocation and is saved to preferences. Unless it
 * is older than five minutes, it is then serialized with the battery status, inserted as an
 * AsyncUpdate row of type 5, and re-emitted on publishers.locationUpdates. lastLocation is the
 * state every new value is compared against, and it survives restarts through preferences.
 */
package app.location

import android.content.Context
import android.location.LocationManager
import android.os.PowerManager
import app.core.AndroidUtils
import app.core.ApiUrls
import app.core.JsonParser
import app.core.PreferencesManager
import app.logging.LotrSdkLogger
import app.sdk.dao.AsyncUpdate
import app.sdk.dao.AsyncUpdateDao
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import sh.locus.lotr.model.ClientAppConfig
import sh.locus.lotr.model.Location
import sh.locus.lotr.model.LocationPollingParam
import sh.locus.lotr.model.LocationUpdateRequestWrapper

abstract class LocationSubscriber(
        val appContext: Context,
        val preferencesManager: PreferencesManager,
        val publishers: LocationPublishers,
        val fallbackManager: FallbackManager,
        private val jsonParser: JsonParser,
        private val asyncUpdateDao: AsyncUpdateDao
) {

    /**
     * Hot subject with no replay, so values pushed before start() or after stop() reach no handler
     * and are lost.
     */
    val locationSubject: PublishSubject<Location> = PublishSubject.create()
    private val wakeLock: PowerManager.WakeLock
    var clientAppConfig: ClientAppConfig?
        private set
    private val clientId: String
    private val userId: String

    private var locationDisposable: Disposable? = null
    private var lastLocation: Location?
    private var locationPollingParam: LocationPollingParam = LocationPollingParam()
    var quickGpsPollingInterval: Int = 10
        private set
    var slowGpsPollingInterval: Int = 60
        private set
    var gpsMaxWaitTime: Int = 30
        private set
    private var fallbackPollingInterval: Int = 20

    init {
        val powerManager = appContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LocationSubscriber:wakeLockTag")
        this.clientAppConfig = preferencesManager.getClientAppConfig()
        this.lastLocation = preferencesManager.getLastLocation()

        // Construction throws if no user is stored, so the user must be saved before any
        // subscriber is built.
        val user = preferencesManager.getUser()
            ?: throw RuntimeException("Can't initialize location subscriber without user")
        this.clientId = user.clientId
        this.userId = user.userId
    }

    val isGpsEnabled: Boolean
        get() {
            val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

    fun android.location.Location.markMockProvider(){
        // From Android S onward the isMock property is read, and before that isFromMockProvider;
        // either way a mocked reading is relabelled with the provider "mock".
        if (if (AndroidUtils.isAtLeastS()) isMock else isFromMockProvider) {
            provider = "mock"
        }
    }

    /**
     * The config is reloaded before subscribing, so handleLocation always sees current thresholds;
     * it throws if no ClientAppConfig is stored.
     */
    open fun start() {
        reloadConfig()
        locationDisposable = locationSubject
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe(
                { handleLocation(it) },
                { throw it }
            )
    }

    /**
     * Only the subscription is disposed; locationSubject stays usable, so start() can subscribe
     * again.
     */
    open fun stop() {
        locationDisposable?.dispose()
    }

    private fun reloadConfig() {
        clientAppConfig = preferencesManager.getClientAppConfig()
        val config = clientAppConfig ?: throw RuntimeException("Client app config not found")

        locationPollingParam = config.userLocationPollingParam
        val sensorPollingParam = config.sensorPollingParam

        quickGpsPollingInterval = sensorPollingParam.quickGpsPollingInterval
        slowGpsPollingInterval = sensorPollingParam.slowGpsPollingInterval
        gpsMaxWaitTime = sensorPollingParam.gpsMaxWaitTime
    }

    private fun handleLocation(location: Location) {
        // The 10-second timeout lets the lock lapse by itself even if the release below is never
        // reached.
        wakeLock.acquire(10 * 1000L)
        // The fix keeps its own time, so the age check below sees how old it is; only a fix without
        // one is given the time of receipt.
        location.timestamp = location.timestamp ?: System.currentTimeMillis()
        if (shouldRecordLocation(location)) {
            lastLocation = location
            preferencesManager.saveLastLocation(location)

            // An accepted value older than five minutes still becomes lastLocation but is neither
            // queued for upload nor published.
            if (AndroidUtils.isOlderThan(location.timestamp, 5 * 60 * 1000L)) {
                return
            }

            val requestBody = buildRequestBody(appContext, location)

            val url = ApiUrls.userLocationUrl(clientId, userId)
            // Type 5 maps to BulkUpdateType.LOCATION in toBulkUpdateType; with a null entityId the
            // row is never matched by countByEntityId.
            val entity = AsyncUpdate(5, url, null, requestBody)
            asyncUpdateDao.insert(entity)

            publishers.locationUpdates.onNext(location)
        }

        if (wakeLock.isHeld) {
            try {
                wakeLock.release()
            } catch (e: RuntimeException) {
                LotrSdkLogger.logError(e)
            }

        }
    }

    private fun buildRequestBody(appContext: Context, location: Location): String {
        val locationUpdateRequestWrapper = LocationUpdateRequestWrapper()
            .location(location)
            .batteryStatus(AndroidUtils.getBatteryStatus(appContext))
        return jsonParser.toJson(locationUpdateRequestWrapper)
    }

    // Records a location when its accuracy clearly improved, or when enough time has passed and it moved far enough
    private fun shouldRecordLocation(currentLocation: Location): Boolean {
        // The first value, including the first after a restart with nothing saved, is always
        // recorded.
        if (lastLocation == null) {
            return true
        }

        // Once a last location exists, both values must carry accuracy, timestamp, lat and lng, or
        // the !! operators throw NullPointerException.
        val accuracy = currentLocation.accuracy!!
        // Example: last accuracy 20 m, new 13 m; 13 < 14, so the value is recorded at once,
        // whatever the time gap or distance.
        if (accuracy < 0.7f * lastLocation!!.accuracy!!) {
            return true
        }

        val distance = distanceBetween(lastLocation!!, currentLocation)
        val timeMs = currentLocation.timestamp!! - lastLocation!!.timestamp!!

        // Integer division truncates, so 59,999 ms counts as 59 s against the second-based
        // thresholds.
        val timeInSeconds = (timeMs / 1000L).toInt()
        // Example: minTimeGap 30, minChange 100, maxTimeGap 60 and a value 45 s later and 50 m
        // away. It passes the gap check and fails the distance check, and 45 < 60, so it is
        // dropped.
        if (timeInSeconds < locationPollingParam.minTimeGap!!) {
            return false
        }
        if (distance >= locationPollingParam.minChange!!) {
            return true
        }

        return timeInSeconds >= locationPollingParam.maxTimeGap!!
    }

    private fun distanceBetween(start: Location, end: Location): Float {
        val startLocation = start.toAndroidLocation()
        val endLocation = end.toAndroidLocation()
        return startLocation.distanceTo(endLocation)
    }

    private fun Location.toAndroidLocation(): android.location.Location {
        return android.location.Location("").apply {
            latitude = lat!!
            longitude = lng!!
        }
    }
}
