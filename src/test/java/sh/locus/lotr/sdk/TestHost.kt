package sh.locus.lotr.sdk

import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.core.LotrSdkManagerImpl
import app.core.PreferencesManager
import org.junit.Assert.assertTrue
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
    fun start(backend: BackendStandIn? = null): Application {
        AndroidKeyStoreStandIn.install()
        backend?.let { System.setProperty("lotr.baseUrl", it.baseUrl) }
        LotrSdkManagerImpl::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        LocusLotrSdk::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        return app
    }

    /** Runs the main looper until the condition holds, as the app's main thread would. */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not met in $timeoutMs ms", condition())
    }

    fun preferences(app: Application): PreferencesManager = LotrSdkManagerImpl.getInstance(app).preferencesManager

    /** Registers a user on the stand-in and initializes the SDK as that user. */
    fun initUser(app: Application, backend: BackendStandIn, provider: String = "GOOGLE"): BackendStandIn.User {
        val user = backend.register(BackendStandIn.User("c1", "u1", password = "pw", provider = provider, skyhookKey = "sky-key"))
        val callback = ReadyCallback()
        LocusLotrSdk.init(app, sh.locus.lotr.sdk.auth.UserAuthParams("c1", "u1", "pw"), callback)
        await { callback.done }
        assertTrue(callback.authenticated)
        return user
    }
}

class ReadyCallback : LotrSdkReadyCallback {
    @Volatile var authenticated = false
    @Volatile var onMainThread = false
    @Volatile var error: LotrSdkError? = null
    val done get() = authenticated || error != null

    override fun onAuthenticated() {
        onMainThread = Looper.myLooper() == Looper.getMainLooper()
        authenticated = true
    }

    override fun onError(error: LotrSdkError) {
        this.error = error
    }
}
