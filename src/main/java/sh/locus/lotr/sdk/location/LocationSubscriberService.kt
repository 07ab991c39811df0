/*
 * Runs a foreground service that keeps one location subscriber active and drives periodic
 * background work on a worker thread. onCreate posts a default notification, injects dependencies,
 * picks a Google or Skyhook subscriber from the stored client config, and schedules settings
 * logging and user sync on a HandlerThread. onStartCommand re-posts the notification from the
 * intent's params, and only on the first start does it start the subscriber and swap it whenever
 * providerChanges emits. onDestroy stops the subscriber, disposes the subscription, quits the
 * worker and drops pending messages.
 */
package sh.locus.lotr.sdk.location

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC
import app.core.AndroidUtils
import app.core.LotrSdkManagerImpl
import app.core.PreferencesManager
import app.location.GoogleLocationSubscriber
import app.location.LocationPublishers
import app.location.LocationSubscriber
import app.location.SettingsLogger
import app.location.SkyhookLocationSubscriber
import app.logging.LotrSdkLogger
import dagger.Lazy
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import sh.locus.lotr.model.LocationProvider
import sh.locus.lotr.sdk.R
import sh.locus.lotr.sdk.TrackingRequestParams
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.sync.SyncManager

class LocationSubscriberService : Service() {

    @Inject
    internal lateinit var googleSubscriber: Lazy<GoogleLocationSubscriber>

    @Inject
    internal lateinit var skyhookSubscriber: Lazy<SkyhookLocationSubscriber>

    @Inject
    internal lateinit var preferencesManager: PreferencesManager

    @Inject
    internal lateinit var publishers: LocationPublishers

    @Inject
    internal lateinit var syncManager: SyncManager

    @Inject
    internal lateinit var settingsLogger: SettingsLogger

    /**
     * Current subscriber, replaced on an io thread when the provider changes; it stays null if
     * onCreate found no config.
     */
    private var subscriber: LocationSubscriber? = null
    private var disposable: Disposable? = null
    /**
     * started stops repeated onStartCommand calls from subscribing again; cantStart is set when
     * onCreate stopped for lack of config.
     */
    private var started = false
    private var cantStart = false

    /**
     * Message codes for the worker handler; each case in handleWorkerMessage re-posts its own
     * code, which forms a repeating loop.
     */
    internal companion object {
        const val SYNC_WHAT = 7
        const val SETTINGS_WHAT = 6
    }

    private var handlerThread: HandlerThread? = null
    private var handler: Handler? = null

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        // Called first so the service is in the foreground even if it stops itself below; default
        // params are used because no intent is available here.
        startForegroundNotification(null)
        LotrSdkManagerImpl.getInstance(applicationContext).component.inject(this)
        LotrSdkLogger.log("LocationSubscriberService - onCreate")

        val config = preferencesManager.clientAppConfig
        // With no config there is no provider to select, so the service marks itself unstartable
        // and stops.
        if (config == null) {
            cantStart = true
            stopSelf()
            return
        }
        subscriber = selectSubscriber(config.locationSetting.provider)

        // The let block's last expression is the Handler object, so also receives the handler, not
        // the thread.
        HandlerThread("ServiceWorker").let {
            it.start()
            handlerThread = it
            object : Handler(it.looper) {
                override fun handleMessage(msg: Message) {
                    this@LocationSubscriberService.handleWorkerMessage(msg)
                }
            }
        }.also {
            handler = it
            // The first sync runs after 30 s and the first settings log after 60 s; later runs are
            // rescheduled in handleWorkerMessage.
            it.sendMessageDelayed(it.obtainMessage(SETTINGS_WHAT), 60_000)
            it.sendMessageDelayed(it.obtainMessage(SYNC_WHAT), 30_000)
        }
    }

    override fun onStartCommand(
        intent: Intent,
        flags: Int,
        startId: Int
    ): Int {
        val optionalParams: TrackingRequestParams? =
            intent.getParcelableExtra("TRACKING_REQUEST_PARAMS")
        // Each start re-posts the notification, so the intent's params replace the defaults used
        // in onCreate.
        startForegroundNotification(optionalParams)
        if (!cantStart && !started) {
            subscriber?.start()

            // On each provider change the old subscriber is stopped before the new one starts, so
            // only one runs at a time; stream errors are rethrown.
            disposable =
                publishers
                    .providerChanges
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe(
                        {
                            subscriber?.stop()
                            subscriber =
                                selectSubscriber(it)
                                    .apply {
                                        start()
                                    }
                        },
                        { throw it }
                    )
            started = true
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        subscriber?.stop()
        disposable?.dispose()
        handlerThread?.run {
            quit()
        }
        // Removing the pending codes keeps any queued sync or settings message from being handled
        // after destroy.
        handler?.run {
            arrayOf(SETTINGS_WHAT, SYNC_WHAT)
                .forEach(::removeMessages)
        }
        started = false
        LotrSdkLogger.log("LocationSubscriberService - onDestroy")
        super.onDestroy()
    }

    private fun handleWorkerMessage(msg: Message) {
        // With no auth token the message is dropped without being re-posted, which ends that loop
        // until the service is created again.
        if (preferencesManager.authToken == null) return
        when (msg.what) {
            SYNC_WHAT -> {
                // Blocks the worker until the sync emits; for example, a 10 s sync plus the 90 s
                // delay puts the next sync about 100 s after this one started.
                runSyncBlocking()
                handler?.run {
                    sendMessageDelayed(this.obtainMessage(SYNC_WHAT), 90_000L)
                }
                syncManager.scheduleSync()
            }
            SETTINGS_WHAT -> {
                settingsLogger.logSettings()
                handler?.run {
                    sendMessageDelayed(this.obtainMessage(SETTINGS_WHAT), 300_000L)
                }
            }
            else -> {
                // NOOP
            }
        }
    }

    /**
     * Only NetworkAuthDataMissingException is swallowed; any other error from blockingFirst
     * propagates out of handleMessage on the worker thread.
     */
    @SuppressLint("CheckResult")
    private fun runSyncBlocking() {
        syncManager
            .syncCurrentUser().run {
                try {
                    blockingFirst()
                } catch (ex: NetworkAuthDataMissingException) {
                    // do nothing
                }
            }
    }

    /**
     * Any provider other than SKYHOOK falls back to Google; Lazy.get creates a subscriber only
     * when it is first requested.
     */
    private fun selectSubscriber(selection: LocationProvider) = when (selection) {
        LocationProvider.SKYHOOK -> skyhookSubscriber.get()
        else -> googleSubscriber.get()
    }

    private fun startForegroundNotification(
        params: TrackingRequestParams?
    ) {
        val finalParams =
            params
                ?: TrackingRequestParams.Builder().build()
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        val notification =
            NotificationCompat
                .Builder(
                    this,
                    finalParams.notificationChannelId
                )
                .setSmallIcon(R.drawable.system_notification)
                .setContentTitle(getString(finalParams.notificationTitleText))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(false)
                .setVisibility(VISIBILITY_PUBLIC)
                .apply {
                    // Channels exist only from Oreo on; the channel is created with the same id
                    // the builder was given.
                    if (AndroidUtils.isOreoOrLater()) {
                        NotificationChannel(
                            finalParams
                                .notificationChannelId,
                            finalParams
                                .notificationChannelName,
                            NotificationManager
                                .IMPORTANCE_DEFAULT
                        ).also {
                            notificationManager
                                .createNotificationChannel(
                                    it
                                )
                        }
                    }
                }.build()
                .also {
                    // FLAG_ONLY_ALERT_ONCE keeps re-posts from each start silent, and
                    // FLAG_NO_CLEAR keeps the notification from being removed by clear-all.
                    it.flags = it.flags or
                            Notification.FLAG_ONLY_ALERT_ONCE or
                            Notification.FLAG_NO_CLEAR
                }

        // startForeground rejects an id of 0, and reusing one id means each call updates the same
        // notification.
        val id = 314 // Any non-0
        // From Q on, the location foreground-service type is passed explicitly.
        if (AndroidUtils.isQOrLater()) {
            startForeground(
                id,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            )
        } else {
            startForeground(id, notification)
        }
    }
}
