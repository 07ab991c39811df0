/*
 * Drives fused location updates and activity-transition updates: start registers both, motion
 * states retune the update interval, and stop tears everything down. Fixes arrive in
 * FusedLocationCallback, are converted to the model type and pushed to locationSubject, and each
 * non-empty batch triggers the SKYHOOK fallback check. Problems with permissions, settings,
 * availability or activity recognition are published on publishers.errors instead of being thrown.
 * The stored deviceMotionInfo is the shared state: a request is re-registered only when an
 * incoming state differs from it, and stop resets it to UNSET.
 */
package app.location

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.OnFailureListener
import app.core.AndroidUtils.FeatureFlags
import app.core.JsonParser
import app.core.PreferencesManager
import app.sdk.dao.AsyncUpdateDao
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import javax.inject.Singleton
import app.location.DeviceMotionInfo.MotionState as DeviceMotionState
import app.logging.LotrSdkLogger
import sh.locus.lotr.model.Location
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.LotrSdkError.Code.ACTIVITY_RECOGNITION_FAILURE
import sh.locus.lotr.sdk.exception.LotrSdkError.Code.FUSED_LOCATION_NOT_AVAILABLE
import sh.locus.lotr.sdk.exception.LotrSdkError.Code.FUSED_LOCATION_SETTING_ERROR
import sh.locus.lotr.sdk.exception.LotrSdkError.Code.MISSING_PERMISSIONS
import sh.locus.lotr.sdk.exception.LotrSdkError.Code.RESOLVABLE_API_EXCEPTION
import sh.locus.lotr.sdk.exception.MissingPermissionsException
import sh.locus.lotr.sdk.location.ActivityTransitionReceiver

@Singleton
class GoogleLocationSubscriber @Inject constructor(
    private val fusedLocationProvider: FusedLocationProviderClient,
    appContext: Context,
    preferencesManager: PreferencesManager,
    publishers: LocationPublishers,
    fallbackManager: FallbackManager,
    jsonParser: JsonParser,
    asyncUpdateDao: AsyncUpdateDao,
) : LocationSubscriber(appContext, preferencesManager, publishers, fallbackManager, jsonParser, asyncUpdateDao) {

    /**
     * A single callback instance is reused so that removeLocationUpdates matches whichever
     * registration start or updateLocationRequest made.
     */
    private val locationCallback = FusedLocationCallback()
    /**
     * Built on first use, which only happens when start finds activity recognition allowed.
     */
    private val activityTransitionRequest: ActivityTransitionRequest by lazy { createActivityTransitionRequest() }

    /**
     * Both branches build the same intent with request code 0, so stop receives a matching
     * PendingIntent and can remove the registration made in start. From Android 12 a mutability
     * flag is required, and it must be mutable so Play services can attach the transition result
     * to the broadcast.
     */
    @SuppressLint("UnspecifiedImmutableFlag")
    private val activityPendingIntent: PendingIntent = if (FeatureFlags.isAndroid12OrLater()) {
        val intent = Intent(appContext, ActivityTransitionReceiver::class.java)
        PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    } else {
        val intent = Intent(appContext, ActivityTransitionReceiver::class.java)
        PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    private val failureListener = OnFailureListener { e ->
        publishers.errors.onNext(LotrSdkError(e, ACTIVITY_RECOGNITION_FAILURE))
    }

    private var subscription: Disposable? = null

    /**
     * Both values are multiplied by 1000, so intervalSecs and gpsMaxWaitTime are read as seconds;
     * for example, 5 gives a 5000 ms interval. The max delay lets the provider deliver fixes in
     * batches, which is why onLocationResult loops over a list.
     */
    private fun createLocationRequest(intervalSecs: Int): LocationRequest {
        return LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L * intervalSecs)
            .setMaxUpdateDelayMillis(1000L * gpsMaxWaitTime)
            .build()
    }

    /**
     * Runs only with fine or coarse permission; otherwise checkLocationPermissions publishes an
     * error. Old updates are removed before new ones are requested, so the callback holds a single
     * active request. The new state is stored only on a change, so repeats are skipped. Example:
     * stored STATIONARY, incoming WALKING removes the slow request and requests at
     * quickGpsPollingInterval.
     */
    @SuppressLint("MissingPermission")
    private fun updateLocationRequest(requiredDeviceMotionState: DeviceMotionState) {
        if (!checkLocationPermissions()) {
            return
        }
        if (requiredDeviceMotionState.isDifferentState) {
            fusedLocationProvider.removeLocationUpdates(locationCallback)
            val intervalSecs = requiredDeviceMotionState.interval
            fusedLocationProvider.requestLocationUpdates(createLocationRequest(intervalSecs), locationCallback, appContext.mainLooper)
            LotrSdkLogger.log("GoogleLocationSubscriber - updateLocationRequest intervalSecs = $intervalSecs")
            preferencesManager.deviceMotionInfo = DeviceMotionInfo(requiredDeviceMotionState)
        }
    }

    // True when no motion state is stored yet or the stored one differs.
    private val DeviceMotionState.isDifferentState: Boolean
        get() = preferencesManager.deviceMotionInfo?.let { it.state != this } ?: true

    // A stationary device is polled at the slow interval, anything else at the quick one.
    private val DeviceMotionState.interval: Int
        get() = when (this) {
            DeviceMotionState.STATIONARY -> slowGpsPollingInterval
            else -> quickGpsPollingInterval
        }

    /**
     * The check is asynchronous and only failures are handled: start continues without waiting,
     * and a successful result is ignored. setAlwaysShow asks for the settings prompt to be shown
     * whenever resolution is possible.
     */
    private fun checkLocationSettings() {
        if (FeatureFlags.shouldSkipSettingsCheck()) {
            return
        }
        val locationRequest = LocationRequest.create().setPriority(Priority.PRIORITY_HIGH_ACCURACY)
        val builder = LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest).setAlwaysShow(true)
        val settingsClient = LocationServices.getSettingsClient(appContext)
        settingsClient.checkLocationSettings(builder.build()).addOnFailureListener { e ->
                handleSettingsFailure(e)
            }
    }

    /**
     * Either fine or coarse permission is enough to pass, but the published exception always names
     * the fine permission.
     */
    private fun checkLocationPermissions(): Boolean {
        val hasLocationPermission = ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ActivityCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

        if (!hasLocationPermission) {
            publishers.errors.onNext(
                LotrSdkError(MissingPermissionsException(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)), MISSING_PERMISSIONS)
            )
        }
        return hasLocationPermission
    }

    /**
     * A ResolvableApiException gets its own code and keeps the exception, so a receiver can start
     * its resolution; every other failure is reported as a settings error.
     */
    private fun handleSettingsFailure(e: Exception) {
        if (e is ResolvableApiException) {
            publishers.errors.onNext(LotrSdkError(e, RESOLVABLE_API_EXCEPTION))
        } else {
            publishers.errors.onNext(LotrSdkError(e, FUSED_LOCATION_SETTING_ERROR))
        }
    }

    /**
     * Only ENTER transitions are requested for the six activity types, so exits never produce a
     * broadcast.
     */
    private fun createActivityTransitionRequest(): ActivityTransitionRequest {
        val transitions = mutableListOf<ActivityTransition>()
        listOf(
            DetectedActivity.STILL,
            DetectedActivity.IN_VEHICLE,
            DetectedActivity.ON_BICYCLE,
            DetectedActivity.ON_FOOT,
            DetectedActivity.RUNNING,
            DetectedActivity.WALKING,
        ).forEach { type ->
            transitions.add(
                ActivityTransition.Builder()
                    .setActivityType(type)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build()
            )
        }
        return ActivityTransitionRequest(transitions)
    }

    private fun onDeviceMotionState(state: DeviceMotionState) {
        updateLocationRequest(state)
    }

    /**
     * The motion-state subscription is made before the permission check, so it exists even when
     * start returns early. With coarse permission only, the check passes but no location updates
     * are requested and a fine-permission error is published.
     */
    override fun start() {
        super.start()
        LotrSdkLogger.log("GoogleLocationSubscriber - start")
        // Motion states are handled on the main thread, which is also the looper the fused location
        // callback is registered on. The subscription is made on each start, since stop disposes it.
        subscription = publishers.motionStates
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { deviceMotionState -> onDeviceMotionState(deviceMotionState) },
                { e -> logError(e) }
            )
        if (!checkLocationPermissions()) {
            return
        }
        checkLocationSettings()
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            fusedLocationProvider.requestLocationUpdates(createLocationRequest(quickGpsPollingInterval), locationCallback, appContext.mainLooper)
        } else {
            publishers.errors.onNext(
                LotrSdkError("ACCESS_FINE_LOCATION not granted", MISSING_PERMISSIONS)
            )
        }
        // && binds tighter than ||, so this reads (flag on and ACTIVITY_RECOGNITION granted) or
        // (below Android 10 and the Play services permission granted). Example: on Android 9 with
        // the flag off, the second clause alone can allow the request.
        if (FeatureFlags.isActivityRecognitionEnabled() && ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED ||
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(appContext, GMS_PERMISSION_ACTIVITY_RECOGNITION) == PackageManager.PERMISSION_GRANTED
        ) {
            ActivityRecognition.getClient(appContext)
                .requestActivityTransitionUpdates(activityTransitionRequest, activityPendingIntent)
                .addOnFailureListener(failureListener)
        } else {
            publishers.errors.onNext(
                LotrSdkError("Activity recognition permission not granted", MISSING_PERMISSIONS)
            )
        }
    }

    /**
     * Both registrations are removed unconditionally, even if start returned before making them.
     * Resetting to UNSET makes the first real motion state after the next start count as different
     * and re-register the request. super.stop runs last.
     */
    @SuppressLint("MissingPermission")
    override fun stop() {
        LotrSdkLogger.log("GoogleLocationSubscriber - stop")
        fusedLocationProvider.removeLocationUpdates(locationCallback)
        ActivityRecognition.getClient(appContext)
            .removeActivityTransitionUpdates(activityPendingIntent)
        // The motion-state subscription made in start is disposed here, so no motion state is
        // handled while stopped.
        subscription?.dispose()
        preferencesManager.deviceMotionInfo = DeviceMotionInfo(DeviceMotionState.UNSET)
        super.stop()
    }

    /**
     * Registered with the main looper, so both callbacks run on the main thread.
     */
    inner class FusedLocationCallback : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            super.onLocationResult(locationResult)
            val locations = locationResult.locations
            // An empty batch emits nothing and skips the fallback check.
            if (locations.isEmpty()) {
                return
            }
            // Fixes are emitted in list order, and the fallback check runs once per batch, after
            // all of them.
            for (location in locations) {
                location.markMockProvider()
                locationSubject.onNext(location.asModelLocation)
            }
            fallbackManager.checkSkyhookFallback()
        }

        override fun onLocationAvailability(locationAvailability: LocationAvailability) {
            super.onLocationAvailability(locationAvailability)
            // Only loss of availability is published; regaining it produces no event.
            if (!locationAvailability.isLocationAvailable) {
                publishers.errors.onNext(LotrSdkError("Location not available to fused provider", FUSED_LOCATION_NOT_AVAILABLE))
            }
        }
    }

    private fun logError(e: Throwable) {
        LotrSdkLogger.logError(e)
    }

    // Converts a platform location into the SDK's location model.
    private val android.location.Location.asModelLocation: Location
        get() = Location()
                .lat(latitude)
                .lng(longitude)
                .accuracy(accuracy.toDouble())
                .direction(bearing)
                .provider(provider)
                .speed(speed)
                .timestamp(time)
                .gpsEnabled(isGpsEnabled)

    companion object {
        // Checked only below Android 10, where the platform ACTIVITY_RECOGNITION permission does
        // not exist.
        private const val GMS_PERMISSION_ACTIVITY_RECOGNITION = "com.google.android.gms.permission.ACTIVITY_RECOGNITION"
    }
}
