package app.core

import android.content.Context
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.Looper
import androidx.core.content.ContextCompat
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import retrofit2.HttpException
import sh.locus.lotr.sdk.exception.NotAllowedOnMainThreadException

/**
 * Process-wide helpers; init must run before getFreeSpace is used.
 */
object AndroidUtils {
    /**
     * One thread, so enqueued actions run one after another in the order they were enqueued.
     */
    private val actionQueue = Executors.newSingleThreadExecutor()

    /**
     * Read before init, this throws UninitializedPropertyAccessException.
     */
    private lateinit var appContext: Context

    fun init(context: Context) {
        // Keeps the application context, so no Activity is held here.
        appContext = context.applicationContext
    }

    fun isOreoOrLater() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O

    fun isQOrLater() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q

    fun isAtLeastS() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

    /**
     * True when the server answered 401.
     */
    fun isAuthError(throwable: Throwable) = throwable is HttpException && throwable.code() == 401

    /**
     * Runs the action off the caller's thread, after every action enqueued before it.
     */
    fun enqueueAction(action: () -> Unit) {
        // An action that throws does not stop later ones; the executor replaces its thread.
        actionQueue.execute(action)
    }

    fun disposeAll(vararg disposables: Disposable?) {
        // Null entries are skipped.
        disposables.forEach { it?.dispose() }
    }

    fun assertWorkerThread() {
        // Any thread but the main one passes, including threads with their own looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw NotAllowedOnMainThreadException()
        }
    }

    /**
     * Strictly greater: with timestamp 1000 and ageMillis 500, a clock at 1500 gives false and
     * 1501 gives true.
     */
    fun isOlderThan(timestamp: Long, ageMillis: Long) = System.currentTimeMillis() - timestamp > ageMillis

    /**
     * The battery level in percent.
     */
    fun getBatteryStatus(context: Context): Int =
        (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager)
            .getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)

    object FeatureFlags {
        fun isAndroid12OrLater() = isAtLeastS()

        /**
         * The runtime ACTIVITY_RECOGNITION permission exists from Q on.
         */
        fun isActivityRecognitionEnabled() = isQOrLater()

        /**
         * LocationManager.isLocationEnabled exists from P on.
         */
        fun isLocationModeSupported() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P

        // Always false, so the check is never skipped.
        fun shouldSkipSettingsCheck() = false

        fun shouldSkipMobileDataCheck() = false

        fun hasPermission(context: Context, permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        /**
         * Free bytes where the SDK keeps its files; init must have been called.
         */
        fun getFreeSpace(): Long = appContext.filesDir.usableSpace

        fun runInBackground(block: () -> Unit) {
            // Runs on RxJava's io scheduler, with no ordering against actionQueue.
            Schedulers.io().scheduleDirect(block)
        }
    }
}
