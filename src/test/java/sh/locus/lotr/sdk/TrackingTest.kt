/*
 * Tests location tracking from startTracking through LocationSubscriberService. This includes
 * fixes from the Skyhook path and from the mocked fused client, which fixes are kept, listener
 * callbacks, uploads to BackendStandIn, the service's timed sync and settings log, and polling
 * intervals switched by activity transitions. It also covers the Skyhook-to-Google fallback and
 * moving old plain preferences into the encrypted store. Each test logs in with initUser and the
 * provider under test, then calls track. track grants permissions, calls startTracking and builds
 * the service from the intent Robolectric recorded, since Robolectric records that start without
 * running it. Fused location requests and the SDK's callback are read back by capturing calls on
 * the shared mock.
 */
package sh.locus.lotr.sdk

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.ACTIVITY_RECOGNITION
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import app.core.LotrSdkManagerImpl
import app.location.DeviceMotionInfo.MotionState
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionEvent
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.skyhookwireless.wps.WPSContinuation
import com.skyhookwireless.wps.WPSReturnCode
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.atLeastOnce
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import sh.locus.lotr.model.LocationProvider
import sh.locus.lotr.model.VisitStatusRequest
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.location.ActivityTransitionReceiver
import sh.locus.lotr.sdk.location.LocationProviderFallbackData
import sh.locus.lotr.sdk.location.LocationSubscriberService
import sh.locus.lotr.stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class TrackingTest {
    private val backend = BackendStandIn()
    private val app = TestHost.start(backend)
    private val listener = RecordingListener()
    /**
     * This mock is the one TestHost.start just installed, so it must be read after the app
     * initializer.
     */
    private val fused = ShadowLocationServices.client
    private var service: ServiceController<LocationSubscriberService>? = null

    @After
    fun stop() {
        service?.destroy()
        backend.server.shutdown()
    }

    /** startTracking, then what Android does with the intent it sent: start the service. */
    private fun track(vararg permissions: String) {
        shadowOf(app).grantPermissions(*permissions)
        LocusLotrSdk.startTracking(listener, TrackingRequestParams.Builder().setNotificationChannelId("ch-1").setNotificationChannelName("Trips").build())
        // nextStartedService pops the intent startTracking sent, and the service is started with
        // flags 0 and start id 1.
        service = Robolectric.buildService(LocationSubscriberService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** The device's own position, which the XPS stand-in reads. */
    private fun devicePosition(lat: Double, lng: Double) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix(lat, lng, 10f).apply { provider = LocationManager.GPS_PROVIDER })

    /**
     * The time is set to now so the fix is fresh. Tests shift it to check age limits.
     */
    private fun fix(lat: Double, lng: Double, accuracy: Float, mock: Boolean = false) = Location("fused").apply {
        latitude = lat
        longitude = lng
        this.accuracy = accuracy
        time = System.currentTimeMillis()
        isMock = mock
    }

    /**
     * Captures every requestLocationUpdates call in order, which lets tests compare the sequence
     * of intervals.
     */
    private fun requests(): List<LocationRequest> = ArgumentCaptor.forClass(LocationRequest::class.java).also {
        verify(fused, atLeastOnce()).requestLocationUpdates(it.capture(), any(LocationCallback::class.java), any(Looper::class.java))
    }.allValues

    /** A batch of fixes from the fused provider, through the callback the SDK registered. */
    private fun deliver(vararg fixes: Location) {
        val callback = ArgumentCaptor.forClass(LocationCallback::class.java)
        // callback.value is the most recently captured callback, so after a re-registration the
        // batch goes to the newest one.
        verify(fused, atLeastOnce()).requestLocationUpdates(any(LocationRequest::class.java), callback.capture(), any(Looper::class.java))
        callback.value.onLocationResult(LocationResult.create(fixes.toList()))
    }

    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Runs through offMain because the DAO call has to be made off the main thread.
     */
    private fun storedUpdates() = TestHost.offMain { LotrSdkManagerImpl.getInstance(app).asyncUpdateDao.getOtherUpdates() }

    @Test
    fun skyhookFixesAreStoredReportedAndUploadedUntilTrackingStops() {
        // The served config adds a quickGpsPollingInterval of 1 under sensorPollingParam to the
        // Skyhook setup.
        TestHost.initUser(app, backend, "SKYHOOK", mapOf("sensorPollingParam" to mapOf("quickGpsPollingInterval" to 1)))
        devicePosition(52.5200, 13.4000)
        track(ACCESS_FINE_LOCATION)

        TestHost.await { listener.updated.size == 1 }
        assertEquals("skyhook", listener.updated[0].provider)
        assertEquals(LocusLotrSdkState.TRACKING, LocusLotrSdk.getSdkState())
        // The foreground notification is expected to use the channel id from
        // TrackingRequestParams. The channel itself should be registered under the given name.
        val notification = shadowOf(service!!.get()).lastForegroundNotification
        assertEquals("ch-1", notification.channelId)
        assertEquals(app.getString(R.string.title_tracking_notification), notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Trips", app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("ch-1").name)

        devicePosition(52.5227, 13.4050)
        TestHost.await { listener.updated.size == 2 }
        LocusLotrSdk.forceSyncData()
        TestHost.await { listener.uploaded.isNotEmpty() }
        // Both fixes were stored, and the backend gets two LOCATION updates. The listener is
        // expected to report a single uploaded location, the later one.
        assertEquals(52.5227, listener.uploaded.single().latitude, 1e-9)
        val uploads = backend.updates.filter { it["updateType"] == "LOCATION" }
        assertEquals(2, uploads.size)
        assertEquals("https://tracking.fieldops.example/v1/client/c1/user/u1/location", uploads[0]["url"])
        assertTrue((uploads[0]["payload"] as String).contains("\"batteryStatus\""))

        LocusLotrSdk.stopTracking()
        assertEquals(LocusLotrSdkState.AUTHENTICATED, LocusLotrSdk.getSdkState())
        assertEquals(LocationSubscriberService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Destroyed here and set to null so @After does not destroy it a second time.
        service!!.destroy()
        service = null
        devicePosition(52.6000, 13.5000)
        // The sleep and the idle give any poller still left running a chance to report the new
        // position. The count must stay at 2.
        Thread.sleep(1500)
        idle(0)
        assertEquals(2, listener.updated.size)
    }

    @Test
    fun googleFixesAreRelabelledWhenMockAndUploaded() {
        TestHost.initUser(app, backend, "GOOGLE")
        track(ACCESS_FINE_LOCATION)

        // With no motion state yet, the Google path is expected to ask for a 10-second interval.
        assertEquals(10_000L, requests().single().intervalMillis)
        // The fix is marked as a mock, and the SDK is expected to report and upload it with
        // provider "mock".
        deliver(fix(52.52, 13.40, 8f, mock = true))
        TestHost.await { listener.updated.size == 1 }
        assertEquals("mock", listener.updated[0].provider)
        LocusLotrSdk.forceSyncData()
        TestHost.await { listener.uploaded.isNotEmpty() }
        assertTrue((backend.updates.single()["payload"] as String).contains("\"provider\":\"mock\""))
    }

    @Test
    fun missingLocationPermissionIsAnError() {
        TestHost.initUser(app, backend, "SKYHOOK")
        // No permissions are granted, so the listener is expected to get MISSING_PERMISSIONS
        // instead of fixes.
        track()

        TestHost.await { listener.errors.isNotEmpty() }
        assertEquals(LotrSdkError.Code.MISSING_PERMISSIONS, listener.errors[0].code)
    }

    @Test
    fun fixesAreRecordedFirstWhenMoreAccurateOrWhenMoved() {
        TestHost.initUser(app, backend, "GOOGLE")
        track(ACCESS_FINE_LOCATION)

        // Expected outcome: the first fix (20 m), the third (13 m) and the last, about 330 m
        // north, are recorded. The 14 m fix and the 13 m fix moved only about 44 m are dropped.
        deliver(fix(52.5200, 13.4000, 20f), fix(52.5200, 13.4000, 14f), fix(52.5200, 13.4000, 13f),
            fix(52.5204, 13.4000, 13f), fix(52.5230, 13.4000, 13f))

        TestHost.await { listener.updated.size == 3 }
        assertEquals(listOf(20.0, 13.0, 13.0), listener.updated.map { it.accuracy })
        assertEquals(52.5230, listener.updated[2].latitude, 1e-9)
    }

    @Test
    fun timeGapsGateFixesThatAreNoMoreAccurate() {
        // The stored last location is 61 s old. The first fix, same place and accuracy, is
        // expected to be recorded. The second moved about 330 m at equal accuracy right after it
        // and is dropped. The third, at 5 m, is more accurate and passes.
        TestHost.initUser(app, backend, "GOOGLE", mapOf("userLocationPollingParam" to mapOf("minTimeGap" to 30, "minChange" to 100, "maxTimeGap" to 60)))
        TestHost.preferences(app).saveLastLocation(sh.locus.lotr.model.Location().lat(52.52).lng(13.40).accuracy(10.0)
            .timestamp(System.currentTimeMillis() - 61_000))
        track(ACCESS_FINE_LOCATION)

        deliver(fix(52.5200, 13.4000, 10f), fix(52.5230, 13.4000, 10f), fix(52.5230, 13.4000, 5f))

        TestHost.await { listener.updated.size == 2 }
        assertEquals(listOf(10.0, 5.0), listener.updated.map { it.accuracy })
    }

    @Test
    fun lastKnownAndLastUploadedLocations() {
        TestHost.initUser(app, backend, "GOOGLE")
        // Both are null while no fix has been recorded or uploaded.
        assertNull(LocusLotrSdk.getLastKnownLocation())
        assertNull(LocusLotrSdk.getLastUploadedLocation())
        track(ACCESS_FINE_LOCATION)

        deliver(fix(48.8566, 2.3522, 12f))
        TestHost.await { listener.updated.isNotEmpty() }
        assertEquals(48.8566, LocusLotrSdk.getLastKnownLocation()!!.latitude, 1e-9)
        LocusLotrSdk.forceSyncData()
        TestHost.await { listener.uploaded.isNotEmpty() }
        assertEquals(2.3522, LocusLotrSdk.getLastUploadedLocation()!!.longitude, 1e-9)
    }

    @Test
    fun serviceSyncsAfter30sAndLogsSettingsAfter60s() {
        TestHost.initUser(app, backend, "SKYHOOK")
        track(ACCESS_FINE_LOCATION)
        backend.down = true
        // The visit update is queued while the backend is down. The wait holds until it is stored
        // and a SyncWork is scheduled, and the backend is only brought back after that.
        LocusLotrSdk.beginAsyncUpdateInsertion().addVisitStatusUpdate(VisitStatusUpdateParams("t1", "v1", VisitStatusRequest.StatusEnum.STARTED, null)).commit()
        TestHost.await { storedUpdates().size == 1 && TestHost.syncWork(app).isNotEmpty() }
        backend.down = false

        // Finds the service's worker looper by its thread name. Idling it advances only that
        // looper's clock.
        val worker = shadowOf(ShadowLooper.getAllLoopers().single { it.thread.name == "ServiceWorker" })

        // Expected timeline: nothing at 29 s and an upload at 30 s. By 59 s the store is empty. At
        // 60 s an appsettingslog update of type 6 is stored, and it is uploaded within the next
        // minute.
        worker.idleFor(Duration.ofSeconds(29))
        assertTrue(backend.updates.isEmpty())
        worker.idleFor(Duration.ofSeconds(1))
        assertEquals(1, backend.updates.size)
        worker.idleFor(Duration.ofSeconds(29))
        assertTrue(storedUpdates().isEmpty())
        worker.idleFor(Duration.ofSeconds(1))
        assertEquals("https://tracking.fieldops.example/v1/client/c1/user/u1/appsettingslog", storedUpdates().single { it.type == 6 }.url)
        worker.idleFor(Duration.ofSeconds(60))
        assertEquals("APP_SETTINGS_LOG", backend.updates.last()["updateType"])
    }

    @Test
    fun serviceLoopDoesNothingWithoutAuthData() {
        TestHost.initUser(app, backend, "SKYHOOK")
        track(ACCESS_FINE_LOCATION)
        // Clearing preferences removes the auth data. Ten minutes on the worker looper are then
        // expected to store and send nothing.
        TestHost.preferences(app).clear()
        val requests = backend.server.requestCount

        shadowOf(ShadowLooper.getAllLoopers().single { it.thread.name == "ServiceWorker" }).idleFor(Duration.ofMinutes(10))

        assertTrue(storedUpdates().isEmpty())
        assertEquals(requests, backend.server.requestCount)
    }

    /** An activity transition as Play services broadcasts it, until the SDK stores the motion state. */
    private fun transition(activity: Int, expected: MotionState) {
        val intent = Intent(app, ActivityTransitionReceiver::class.java)
        val event = ActivityTransitionEvent(activity, ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos())
        // Writes the result into the intent under the extra key that ActivityTransitionResult
        // reads from, as a Play services broadcast would carry it.
        SafeParcelableSerializer.serializeToIntentExtra(ActivityTransitionResult(listOf(event)), intent, "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT")
        app.sendBroadcast(intent)
        // Waits until the receiver has stored the expected motion state, so callers can rely on it
        // being applied.
        TestHost.await { TestHost.preferences(app).deviceMotionInfo?.state == expected }
    }

    @Test
    fun activityTransitionsSwitchTheGooglePollingInterval() {
        TestHost.initUser(app, backend, "GOOGLE")
        track(ACCESS_FINE_LOCATION)

        transition(DetectedActivity.STILL, MotionState.STATIONARY)
        transition(DetectedActivity.STILL, MotionState.STATIONARY)
        transition(DetectedActivity.WALKING, MotionState.MOVING)

        // The repeated STILL is expected to cause no new request. The sequence is the initial 10
        // s, 60 s for stationary, then 10 s again for walking.
        assertEquals(listOf(10_000L, 60_000L, 10_000L), requests().map { it.intervalMillis })
    }

    @Test
    fun stopUnregistersActivityTransitionsAndARestartFollowsMotionAgain() {
        TestHost.initUser(app, backend, "GOOGLE")
        // Granting ACTIVITY_RECOGNITION lets the SDK register for transitions, and the
        // PendingIntent it passed is captured.
        track(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION)
        val activityClient = ShadowActivityRecognition.client
        val pendingIntent = ArgumentCaptor.forClass(PendingIntent::class.java).also {
            verify(activityClient).requestActivityTransitionUpdates(any(ActivityTransitionRequest::class.java), it.capture())
        }.value

        LocusLotrSdk.stopTracking()
        service!!.destroy()
        // Stopping is expected to unregister with that same PendingIntent.
        verify(activityClient).removeActivityTransitionUpdates(pendingIntent)

        track(ACCESS_FINE_LOCATION, ACTIVITY_RECOGNITION)
        transition(DetectedActivity.STILL, MotionState.STATIONARY)
        // The restart requests 10 s again, and the STILL transition then switches to 60 s. The
        // list also includes the first run's 10 s.
        assertEquals(listOf(10_000L, 10_000L, 60_000L), requests().map { it.intervalMillis })
    }

    @Test
    fun fixesOlderThanFiveMinutesAreNotReported() {
        TestHost.initUser(app, backend, "GOOGLE")
        track(ACCESS_FINE_LOCATION)
        val recent = fix(52.5200, 13.4000, 10f).apply { time -= 1_000 }

        // The first fix is six minutes old and is expected to be dropped. Only the one-second-old
        // fix should be reported and stored.
        deliver(fix(52.5200, 13.4000, 10f).apply { time -= 6 * 60_000 }, recent)

        TestHost.await { listener.updated.isNotEmpty() }
        assertEquals(listOf(recent.time), listener.updated.map { it.timestamp })
        assertEquals(1, storedUpdates().size)
    }

    @Test
    fun skyhookErrorsFallBackToGoogleForAnHour() {
        TestHost.initUser(app, backend, "SKYHOOK", mapOf("sensorPollingParam" to mapOf("quickGpsPollingInterval" to 1)))
        track(ACCESS_FINE_LOCATION)
        // Builds a PeriodicCallback on the running service's Skyhook subscriber. lastErrorTime is
        // reached by reflection so each error can be dated 30 s after the previous one.
        val callback = service!!.get().skyhookSubscriber.get().PeriodicCallback()
        val lastErrorTime = callback.javaClass.getDeclaredField("lastErrorTime").apply { isAccessible = true }

        // The first ten errors are expected to return WPS_CONTINUE. The eleventh returns WPS_STOP,
        // switches the stored provider to GOOGLE and registers fused updates.
        val continuations = (1..11).map {
            lastErrorTime.setLong(callback, System.currentTimeMillis() - 30_000)
            callback.handleError(WPSReturnCode.WPS_ERROR_LOCATION_CANNOT_BE_DETERMINED)
        }

        assertEquals(WPSContinuation.WPS_STOP, continuations.last())
        assertTrue(continuations.dropLast(1).all { it == WPSContinuation.WPS_CONTINUE })
        assertEquals(LocationProvider.GOOGLE, TestHost.preferences(app).clientAppConfig.locationSetting.provider)
        TestHost.await { org.mockito.Mockito.mockingDetails(fused).invocations.any { it.method.name == "requestLocationUpdates" } }

        // The fallback timestamp is set to just over an hour ago (3,600,001 ms). The next fused
        // fix is then expected to restore SKYHOOK, reset the timestamp to 0 and lead to a Skyhook
        // fix being reported.
        TestHost.preferences(app).locationProviderFallbackData = LocationProviderFallbackData(System.currentTimeMillis() - 3_600_001)
        devicePosition(52.5200, 13.4000)
        deliver(fix(52.5200, 13.4000, 10f))

        assertEquals(LocationProvider.SKYHOOK, TestHost.preferences(app).clientAppConfig.locationSetting.provider)
        assertEquals(0L, TestHost.preferences(app).locationProviderFallbackData.timestamp)
        TestHost.await { listener.updated.any { it.provider == "skyhook" } }
    }

    @Test
    fun oldPlainPreferencesMoveIntoTheEncryptedStore() {
        val old = app.getSharedPreferences("locus-lotr-sdk", Context.MODE_PRIVATE)
        // Writes values into the old unencrypted preferences file. Any SDK entry point, here
        // getDeviceInfo, is expected to move them into the encrypted store and empty the old file.
        old.edit().putString("user", """{"clientId":"c1","userId":"u9"}""").putInt("launches", 3).commit()

        LocusLotrSdk.getDeviceInfo(app)

        assertEquals("u9", TestHost.preferences(app).user.userId)
        assertEquals(3, TestHost.preferences(app).allPreferences()["launches"])
        assertTrue(old.all.isEmpty())
    }
}
