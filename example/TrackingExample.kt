/*
 * The README's example: an app's part in using the SDK, with Robolectric standing for the device
 * and the backend stand-in for the server. Run it with: mvn -B -Pexample test
 */
package sh.locus.lotr.example

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sh.locus.lotr.model.VisitStatusRequest
import sh.locus.lotr.sdk.LocusLocation
import sh.locus.lotr.sdk.LocusLotrSdk
import sh.locus.lotr.sdk.LogoutStatusListener
import sh.locus.lotr.sdk.LotrSdkReadyCallback
import sh.locus.lotr.sdk.TrackingListener
import sh.locus.lotr.sdk.VisitStatusUpdateParams
import sh.locus.lotr.sdk.auth.UserAuthParams
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.location.LocationSubscriberService
import sh.locus.lotr.stubs.AndroidKeyStoreStandIn
import sh.locus.lotr.stubs.BackendStandIn

/**
 * Robolectric simulates the application, looper, location manager and services in the JVM, so the
 * whole flow runs as one test.
 */
@RunWith(RobolectricTestRunner::class)
class TrackingExample {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Written by callbacks that may run on other threads and read by awaitCallback, so each access
     * locks on the list itself.
     */
    private val events = mutableListOf<String>()

    /**
     * The last expression is println, so this returns Unit and fits the listener overrides written
     * as expression bodies.
     */
    private fun callback(event: String) = synchronized(events) { events.add(event); println("callback: $event") }

    /** Lets the main thread run, as an app's would, until the SDK has called back. */
    private fun awaitCallback(event: String) {
        // After 15 000 ms the loop gives up without failing, and the test goes on in whatever
        // state the SDK reached.
        val end = System.currentTimeMillis() + 15_000
        // Matches by prefix against every event so far, so an event recorded earlier ends the wait
        // at once, and waiting for onAuthenticated after onError runs the full 15 s.
        while (synchronized(events) { events.none { it.startsWith(event) } } && System.currentTimeMillis() < end) {
            // Runs the tasks already posted to the main looper on this test thread.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Feeds a GPS fix to Robolectric's shadow LocationManager; the caller's time lets the test
     * space fixes apart.
     */
    private fun devicePosition(lat: Double, lng: Double, time: Long) =
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).also {
            it.latitude = lat
            it.longitude = lng
            it.accuracy = 12f
            it.time = time
        })

    @Test
    fun run() {
        val backend = BackendStandIn()
        // Uses the same three credentials as the init call below.
        val user = backend.register(BackendStandIn.User("acme", "driver-7", password = "s3cret", provider = "SKYHOOK", skyhookKey = "example-key"))
        user.config["sensorPollingParam"] = mapOf("quickGpsPollingInterval" to 1)
        System.setProperty("lotr.baseUrl", backend.baseUrl)
        AndroidKeyStoreStandIn.install()
        WorkManager.initialize(app, Configuration.Builder().build())
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)

        LocusLotrSdk.init(app, UserAuthParams("acme", "driver-7", "s3cret"), object : LotrSdkReadyCallback {
            override fun onAuthenticated() = callback("onAuthenticated")
            override fun onError(error: LotrSdkError) = callback("onError ${error.code}")
        })
        awaitCallback("onAuthenticated")

        val start = System.currentTimeMillis()
        devicePosition(52.5200, 13.4000, start)
        LocusLotrSdk.startTracking(object : TrackingListener {
            override fun onLocationUpdated(location: LocusLocation) = callback("onLocationUpdated ${location.latitude}, ${location.longitude}")
            override fun onLocationError(lotrSdkError: LotrSdkError) = callback("onLocationError ${lotrSdkError.code}")
            override fun onLocationUploaded(location: LocusLocation) = callback("onLocationUploaded ${location.latitude}, ${location.longitude}")
        }, null)
        // Android starts the foreground service from the intent startTracking sent.
        val service = Robolectric.buildService(LocationSubscriberService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        // 52.5200 prints as 52.52, so the first fix's text is "onLocationUpdated 52.52, 13.4" and
        // matches this prefix.
        awaitCallback("onLocationUpdated 52.52,")
        // Four minutes (240 000 ms) after the first fix and about 0.0027 degrees further north;
        // its text starts with 52.5227, which the first fix's text does not.
        devicePosition(52.5227, 13.4050, start + 4 * 60_000)
        awaitCallback("onLocationUpdated 52.5227")

        LocusLotrSdk.beginAsyncUpdateInsertion()
            .addVisitStatusUpdate(VisitStatusUpdateParams("task-1", "visit-1", VisitStatusRequest.StatusEnum.ARRIVED, mapOf("gate" to "north")))
            .commit()
        LocusLotrSdk.forceSyncData()
        awaitCallback("onLocationUploaded")

        LocusLotrSdk.logout(false, object : LogoutStatusListener {
            override fun onSuccess() = callback("logout onSuccess")
            override fun onFailure() = callback("logout onFailure")
        })
        // The prefix matches both onSuccess and onFailure, so the test continues either way.
        awaitCallback("logout")
        // Android stops the service that logout's stopTracking asked to stop.
        service.destroy()

        println("stand-in received: " + backend.updates.groupingBy { it["updateType"] }.eachCount())
        println("user status on the stand-in: ${user.status}")
        backend.server.shutdown()
    }
}
