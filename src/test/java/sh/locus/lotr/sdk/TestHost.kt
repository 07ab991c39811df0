package sh.locus.lotr.sdk

import android.app.Application
import org.robolectric.RuntimeEnvironment
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.core.LotrSdkManagerImpl
import sh.locus.lotr.stubs.AndroidKeyStoreStandIn

/**
 * Does what a device and an app's start-up do before the SDK runs, and clears the SDK's static
 * singletons, which outlive a test in one Robolectric sandbox.
 */
object TestHost {
    fun start(): Application {
        AndroidKeyStoreStandIn.install()
        LotrSdkManagerImpl::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        LocusLotrSdk::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        return app
    }
}
