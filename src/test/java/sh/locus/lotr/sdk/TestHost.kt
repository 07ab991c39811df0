package sh.locus.lotr.sdk

import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.core.LotrSdkManagerImpl
import app.core.PreferencesManager
import com.google.android.gms.location.ActivityRecognitionClient
import com.google.android.gms.location.FusedLocationProviderClient
import dalvik.system.CloseGuard
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import org.junit.Assert.assertTrue
import org.mockito.Mockito.RETURNS_MOCKS
import org.mockito.Mockito.mock
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.stubs.AndroidKeyStoreStandIn
import sh.locus.lotr.stubs.BackendStandIn

/**
 * Does what a device and an app's start-up do before the SDK runs, and clears the SDK's static
 * singletons, which outlive a test in one Robolectric sandbox.
 */
object TestHost {
    /**
     * Called from a test's field initializers. It can also be called again mid-test, which resets
     * the singletons while the app's stored preferences survive.
     */
    fun start(backend: BackendStandIn? = null): Application {
        AndroidKeyStoreStandIn.install()
        CloseGuard.setEnabled(false)
        // RETURNS_MOCKS makes unstubbed calls on these clients return mocks instead of null.
        ShadowLocationServices.client = mock(FusedLocationProviderClient::class.java, RETURNS_MOCKS)
        ShadowActivityRecognition.client = mock(ActivityRecognitionClient::class.java, RETURNS_MOCKS)
        backend?.let { System.setProperty("lotr.baseUrl", it.baseUrl) }
        // Both calls assume a static field named instance. Setting it to null makes the next
        // getInstance build fresh state.
        LotrSdkManagerImpl::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        LocusLotrSdk::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().build())
        return app
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // Each round checks the condition, then idles the main looper and sleeps 10 ms so worker
        // threads can progress. After the deadline, one last idle and check decide whether the
        // assertion passes.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not met in $timeoutMs ms", condition())
    }

    /** Runs the block on a worker thread, as the SDK's worker-thread calls require. */
    fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(block)).get()

    fun syncWork(app: Application): List<WorkInfo> =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("sh.locus.lotr.sdk.sync.SyncWork").get()

    fun preferences(app: Application): PreferencesManager = LotrSdkManagerImpl.getInstance(app).preferencesManager

    /** Registers a user on the stand-in and initializes the SDK as that user. */
    fun initUser(app: Application, backend: BackendStandIn, provider: String = "GOOGLE", config: Map<String, Any?> = emptyMap()): BackendStandIn.User {
        val user = backend.register(BackendStandIn.User("c1", "u1", password = "pw", provider = provider, skyhookKey = "sky-key"))
        // putAll replaces whole top-level keys, so passing locationSetting here overrides the
        // provider and Skyhook key set just above.
        user.config.putAll(config)
        val callback = ReadyCallback()
        LocusLotrSdk.init(app, sh.locus.lotr.sdk.auth.UserAuthParams("c1", "u1", "pw"), callback)
        await { callback.done }
        assertTrue(callback.authenticated)
        return user
    }
}

/**
 * The fields are volatile because the SDK writes them from its callback thread while await reads
 * them on the test thread.
 */
class ReadyCallback : LotrSdkReadyCallback {
    @Volatile var authenticated = false
    @Volatile var onMainThread = false
    @Volatile var error: LotrSdkError? = null
    val done get() = authenticated || error != null

    override fun onAuthenticated() {
        // Set before authenticated, so by the time done turns true, onMainThread already holds its
        // value.
        onMainThread = Looper.myLooper() == Looper.getMainLooper()
        authenticated = true
    }

    override fun onError(error: LotrSdkError) {
        this.error = error
    }
}
