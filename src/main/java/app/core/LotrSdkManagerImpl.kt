/*
 * Keeps one process-wide SDK manager that builds its dependency graph, authenticates a user
 * against the server, stores the returned config and user, and then drives location tracking,
 * file-upload queueing and logout. Initialization posts device info, and can also set the user
 * AVAILABLE in the same request. It fills missing config parts with defaults and sets the
 * authenticated flag, which checkAuthenticated requires before tracking, uploads and counts. The
 * setAuthenticated entry points instead accept context params and config already in preferences,
 * without a server call. Tracking subscribes to three publisher streams and starts a location
 * service, and stopTracking, a successful logout and clearAllData reset that state.
 */
package app.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import androidx.annotation.VisibleForTesting
import androidx.annotation.WorkerThread
import app.sdk.dao.AsyncUpdate
import app.sdk.dao.AsyncUpdateDao
import app.di.DaggerSdkComponent
import app.di.SdkComponent
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import app.location.LocationPublishers
import app.logging.LotrSdkLogger
import app.network.LotrApi
import sh.locus.lotr.model.ClientAppConfig
import sh.locus.lotr.model.DeviceInfo
import sh.locus.lotr.model.LocationPollingParam
import sh.locus.lotr.model.LocationProvider
import sh.locus.lotr.model.LocationSetting
import sh.locus.lotr.model.SdkInitRequest
import sh.locus.lotr.model.SdkInitializationResponse
import sh.locus.lotr.model.SensorPollingParam
import sh.locus.lotr.model.SkyhookTilingSettings
import sh.locus.lotr.model.User
import sh.locus.lotr.model.UserStatus
import sh.locus.lotr.sdk.CredentialsProvider
import sh.locus.lotr.sdk.LocusLocation
import sh.locus.lotr.sdk.LocusLotrSdkState
import sh.locus.lotr.sdk.LogoutStatusListener
import sh.locus.lotr.sdk.LotrSdkManager
import sh.locus.lotr.sdk.LotrSdkReadyCallback
import sh.locus.lotr.sdk.TrackingListener
import sh.locus.lotr.sdk.TrackingRequestParams
import sh.locus.lotr.sdk.AsyncUpdatesManager
import sh.locus.lotr.sdk.auth.AuthParams
import sh.locus.lotr.sdk.db.AsyncUpdatesManagerImpl
import sh.locus.lotr.sdk.exception.AppConfigMissingException
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.location.LocationSubscriberService
import sh.locus.lotr.sdk.network.ContextParams
import sh.locus.lotr.sdk.sync.SyncManager
import sh.locus.lotr.sdk.sync.TaskFileUploadData
import sh.locus.lotr.sdk.sync.TourFileUploadData

/**
 * The constructor is visible for tests; other callers go through getInstance, which caches one
 * instance in the companion.
 */
class LotrSdkManagerImpl @VisibleForTesting constructor(appContext: Context) : LotrSdkManager {
    private val context: Context = appContext
    /**
     * Built once per instance from the passed context; the init block injects the lateinit fields
     * below from it, so those fields must not be read before init finishes.
     */
    val component: SdkComponent = DaggerSdkComponent.builder()
            .setContext(context)
            .build()
    @Inject lateinit var webService: LotrApi
    @Inject lateinit var preferencesManager: PreferencesManager
    @Inject lateinit var publishers: LocationPublishers
    @Inject lateinit var syncManager: SyncManager
    @Inject lateinit var asyncUpdateDao: AsyncUpdateDao
    @Inject lateinit var jsonParser: JsonParser

    /**
     * Set by a successful init response or by setAuthenticatedWithBasicAuth, and cleared by a
     * successful logout and by clearAllData; getState and checkAuthenticated read it.
     */
    private var authenticated = false
    /**
     * True between startTracking and stopTracking; startTracking uses it to drop old subscriptions
     * first, and reloadConfigs restarts the service only when it is set.
     */
    private var tracking = false
    private var listener: TrackingListener? = null

    private var initDisposable: Disposable? = null

    private var locationDisposable: Disposable? = null
    private var errorDisposable: Disposable? = null
    private var uploadDisposable: Disposable? = null
    /**
     * Set by the token-auth entry points; getCredentialsToken asks it for a token.
     */
    private var credentialsProvider: CredentialsProvider? = null

    init {
        // The preferences migration runs before injection, so the injected PreferencesManager reads
        // the migrated store.
        PreferencesMigrator.migrateToEncrypted(context)
        component.inject(this)
    }

    companion object {
        private var instance: LotrSdkManagerImpl? = null

        /**
         * Creates the instance lazily on the first call; later calls return the cached one and
         * ignore their context argument.
         */
        @JvmStatic fun getInstance(context: Context): LotrSdkManagerImpl {
            var sdkManager = instance
            if (sdkManager == null) {
                sdkManager = LotrSdkManagerImpl(context)
                instance = sdkManager
            }
            return sdkManager
        }

        /**
         * Reads the provider through the cached instance, so it throws NullPointerException both
         * when no instance exists yet and when no token provider was ever set.
         */
        suspend fun getCredentialsToken(): String {
            val sdkManager = instance
            sdkManager?.credentialsProvider?.let {
                return it.getToken()
            } ?: throw NullPointerException("Credential provider is null")
        }
    }

    /**
     * Context params carrying fresh device info are saved before the request is sent. On success
     * the callback gets onAuthenticated on the main thread. On any error, including a failed
     * AVAILABLE update when markUserAvailable is set, preferences are cleared and the error is
     * wrapped as BAD_AUTH or SERVER_ERROR, depending on AndroidUtils.isAuthError.
     */
    private fun initialize(authParams: AuthParams, networkContextParams: ContextParams, markUserAvailable: Boolean, lotrSdkReadyCallback: LotrSdkReadyCallback) {
        val deviceInfo = getDeviceInfo()
        networkContextParams.deviceInfo = deviceInfo
        preferencesManager.saveContextParams(networkContextParams)
        initDisposable = requestSdkInit(authParams.clientId, authParams.userId, deviceInfo, markUserAvailable)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map { applyInitResponse(it) }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    {
                        // applyInitResponse only returns true, so every successful response
                        // reaches onAuthenticated.
                        if (it) {
                            lotrSdkReadyCallback.onAuthenticated()
                        }
                    },
                    {
                        preferencesManager.clear()
                        val error: LotrSdkError = if (AndroidUtils.isAuthError(it)) LotrSdkError("Initialization failed due to auth error", LotrSdkError.Code.BAD_AUTH, it) else LotrSdkError("Initialization failed - " + it.message, LotrSdkError.Code.SERVER_ERROR, it)
                        lotrSdkReadyCallback.onError(error)
                    }
                )
    }

    /**
     * With markUserAvailable, the init post and the AVAILABLE status update are combined by
     * zipWith, so the result waits for both and the user returned by the status call replaces the
     * one in the init response. Without it, only the init post is sent.
     */
    private fun requestSdkInit(clientId: String, userId: String, deviceInfo: DeviceInfo, markUserAvailable: Boolean): Observable<SdkInitializationResponse> {
        val sdkInitData: SdkInitRequest = SdkInitRequest().deviceInfo(deviceInfo)
        return if (markUserAvailable) webService.postSdkInitData(clientId, userId, sdkInitData).zipWith(webService.updateUserStatus(clientId, userId, UserStatus().apply { setStatus(UserStatus.StatusEnum.AVAILABLE) }), BiFunction { initialization, user -> initialization.setUser(user); initialization }) else webService.postSdkInitData(clientId, userId, sdkInitData)
    }

    /**
     * Runs on an io thread. A missing config becomes an empty one and defaults fill its gaps, then
     * config and user are persisted before authenticated is set.
     */
    private fun applyInitResponse(sdkInitResponse: SdkInitializationResponse): Boolean {
        val config = sdkInitResponse.getConfig() ?: ClientAppConfig()
        applyConfigDefaults(config)
        preferencesManager.setClientAppConfig(config)
        val user = sdkInitResponse.getUser()
        preferencesManager.saveUser(user)
        authenticated = true
        LotrSdkLogger.log("sdkInitResponse userId- " + user.getUserId() + " status- " + user.getStatus()?.getStatus()?.name)
        return true
    }

    /**
     * Without markUserLoggedOut the chain is just the sync result, and the user's server status is
     * left unchanged.
     */
    private fun buildLogoutObservable(markUserLoggedOut: Boolean, force: Boolean): Observable<Boolean> {
        val syncObservable = syncManager.syncCurrentUser()
        if (!markUserLoggedOut) {
            return syncObservable
        }
        // Without force, the user is marked BUSY_LOGGED_OUT only after every pending update has
        // synced; otherwise the chain emits false and the logout fails. With force the user is
        // marked either way and the sync result is passed on, so logout drops what didn't sync.
        return syncObservable
                .flatMap { allSynced ->
                    if (allSynced || force) {
                        // Throwing inside flatMap turns a missing user into a stream error, which
                        // logout converts to false.
                        val user = preferencesManager.getUser() ?: throw RuntimeException("Can't logout without user")
                        return@flatMap webService.updateUserStatus(user.getClientId(), user.getUserId(), UserStatus().apply { setStatus(UserStatus.StatusEnum.BUSY_LOGGED_OUT) }).map { allSynced }
                    }
                    Observable.just(false)
                }
    }

    /**
     * Removes every queued async update; used by forced logout and by clearAllData.
     */
    private fun deleteAsyncUpdates() {
        asyncUpdateDao.clearAll()
    }

    /**
     * On success, tracking stops and both authenticated and preferences are reset before the
     * listener hears onSuccess. On failure nothing is reset, so the user stays authenticated.
     */
    private fun notifyLogoutStatus(success: Boolean, listener: LogoutStatusListener) {
        if (success) {
            stopTracking()
            authenticated = false
            preferencesManager.clear()
            listener.onSuccess()
        } else {
            listener.onFailure()
        }
    }

    /**
     * The DAO row takes its arguments in the order type, url, key, payload, which differs from
     * this method's parameter order; the insert runs through AndroidUtils.enqueueAction rather
     * than inline.
     */
    private fun enqueueAsyncUpdate(payload: String, type: Int, key: String, url: String) {
        AndroidUtils.enqueueAction {
            asyncUpdateDao.insert(AsyncUpdate(type, url, key, payload))
        }
    }

    /**
     * Params are optional, and without them the intent carries no extra. From Oreo on, a
     * background start must use startForegroundService, which obliges the service to call
     * startForeground soon after.
     */
    private fun startLocationService(params: TrackingRequestParams?) {
        val intent = Intent(context, LocationSubscriberService::class.java)
        if (params != null) {
            intent.putExtra("TRACKING_REQUEST_PARAMS", params)
        }
        if (AndroidUtils.isOreoOrLater()) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    private fun checkAuthenticated() {
        if (!authenticated) {
            throw IllegalStateException("Not Authenticated")
        }
    }

    /**
     * Mutates the config in place and fills only null parts, so values from the server win. The
     * tiling check must come after the location setting is made non-null, because it dereferences
     * that setting.
     */
    private fun applyConfigDefaults(config: ClientAppConfig) {
        if (config.getUserLocationPollingParam() == null) {
            config.setUserLocationPollingParam(applyPollingDefaults(LocationPollingParam()))
        }
        if (config.getSensorPollingParam() == null) {
            config.setSensorPollingParam(SensorPollingParam())
        }
        if (config.getLocationSetting() == null) {
            config.setLocationSetting(LocationSetting().apply { setProvider(LocationProvider.GOOGLE) })
        }
        if (config.getLocationSetting().getSkyhookTilingSettings() == null) {
            config.getLocationSetting().setSkyhookTilingSettings(SkyhookTilingSettings())
        }
    }

    private fun applyPollingDefaults(param: LocationPollingParam): LocationPollingParam {
        return param.leftDistance(Int.MAX_VALUE).maxTimeGap(60).minChange(100)
    }

    /**
     * A new DeviceInfoProvider backed by preferencesManager is created on each call.
     */
    fun getDeviceInfo(): DeviceInfo {
        return DeviceInfoProvider(context, preferencesManager).get()
    }

    fun setDeviceInfo(deviceInfo: DeviceInfo) {
        DeviceInfoProvider(context, preferencesManager).set(deviceInfo)
    }

    /**
     * Relies on stored state instead of calling the server: it throws unless both context params
     * and client config are saved. The given user is saved only when none is stored, so an
     * existing stored user is never replaced. It then marks the manager authenticated and
     * schedules a sync.
     */
    override fun setAuthenticatedWithBasicAuth(user: User?) {
        if (preferencesManager.getContextParams() == null) {
            throw NetworkAuthDataMissingException()
        }
        if (preferencesManager.getClientAppConfig() == null) {
            throw AppConfigMissingException()
        }
        if (user != null && preferencesManager.getUser() == null) {
            preferencesManager.saveUser(user)
        }
        authenticated = true
        syncManager.scheduleSync()
    }

    /**
     * The provider is stored before the checks, so it stays set even if
     * setAuthenticatedWithBasicAuth throws.
     */
    override fun setAuthenticatedWithTokenAuth(credentialsProvider: CredentialsProvider, user: User?) {
        this.credentialsProvider = credentialsProvider
        setAuthenticatedWithBasicAuth(user)
    }

    override fun initializeWithBasicAuth(authParams: AuthParams, markUserAvailable: Boolean, lotrSdkReadyCallback: LotrSdkReadyCallback) {
        // Basic auth puts the authorization header into ContextParams, while the token variant
        // below builds them from the combined user id alone.
        initialize(authParams, ContextParams(authParams.getAuthorizationHeader(), authParams.combinedUserId), markUserAvailable, lotrSdkReadyCallback)
    }

    override fun initializeWithTokenAuth(authParams: AuthParams, credentialsProvider: CredentialsProvider, markUserAvailable: Boolean, lotrSdkReadyCallback: LotrSdkReadyCallback) {
        this.credentialsProvider = credentialsProvider
        initialize(authParams, ContextParams(authParams.combinedUserId), markUserAvailable, lotrSdkReadyCallback)
    }

    /**
     * Requires authentication. A repeat call while tracking disposes the previous three
     * subscriptions before making new ones, so events are not delivered twice, and the new
     * listener replaces the old one for all three streams.
     */
    override fun startTracking(listener: TrackingListener, params: TrackingRequestParams?) {
        checkAuthenticated()
        AndroidUtils.init(context)
        this.listener = listener
        if (tracking) {
            AndroidUtils.disposeAll(locationDisposable, errorDisposable, uploadDisposable)
        }
        locationDisposable = publishers.locationUpdates
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The location is saved before the listener is called. this.listener is read
                    // at emit time, so once stopTracking nulls it, later deliveries are dropped.
                    preferencesManager.saveLocation(it)
                    this.listener?.onLocationUpdated(LocusLocation.fromModel(it))
                },
                {
                    throw it
                })
        errorDisposable = publishers.errors
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    this.listener?.onLocationError(it)
                },
                {
                    throw it
                })
        uploadDisposable = publishers.uploadedLocations
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    this.listener?.onLocationUploaded(LocusLocation.fromModel(it))
                },
                {
                    throw it
                })
        // Set before the service start is requested, so getState reports TRACKING from this point.
        tracking = true
        startLocationService(params)
    }

    /**
     * Also works when not tracking: null disposables are skipped, and stopService on a service
     * that is not running has no effect.
     */
    override fun stopTracking() {
        this.listener = null
        locationDisposable?.dispose()
        errorDisposable?.dispose()
        uploadDisposable?.dispose()
        tracking = false
        context.stopService(Intent(context, LocationSubscriberService::class.java))
    }

    /**
     * Reads stored values only, so it needs neither tracking nor authentication.
     */
    override fun getLastKnownLocation(): LocusLocation? {
        val location = preferencesManager.getLastKnownLocation()
        return if (location != null) LocusLocation.fromModel(location) else null
    }

    override fun getLastUploadedLocation(): LocusLocation? {
        val location = preferencesManager.getLastLocation()
        return if (location != null) LocusLocation.fromModel(location) else null
    }

    @SuppressLint(value = ["CheckResult"])
    override fun logout(force: Boolean, markUserLoggedOut: Boolean, listener: LogoutStatusListener) {
        if (preferencesManager.getContextParams() == null) {
            listener.onSuccess()
            return
        }
        buildLogoutObservable(markUserLoggedOut, force)
                .subscribeOn(Schedulers.io())
                .onErrorReturnItem(false)
                .map { allSynced ->
                    // A forced logout drops the updates that could not be synced
                    if (force && !allSynced) {
                        deleteAsyncUpdates()
                    }
                    return@map allSynced
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { notifyLogoutStatus(if (force) true else it, listener) },
                        { notifyLogoutStatus(force, listener) })
    }

    @SuppressLint(value = ["CheckResult"])
    override fun forceSyncData() {
        // Fire-and-forget: both the result and any error are ignored.
        syncManager.syncCurrentUser()
                .subscribeOn(Schedulers.io())
                .subscribe({}, {})
    }

    /**
     * The tracking flag counts only while authenticated; when not authenticated the state is
     * NOT_INITIALIZED, even if tracking is still set.
     */
    override fun getState(): LocusLotrSdkState {
        return if (!authenticated) {
            LocusLotrSdkState.NOT_INITIALIZED
        } else {
            if (tracking) LocusLotrSdkState.TRACKING else LocusLotrSdkState.AUTHENTICATED
        }
    }

    /**
     * Updates the stored context params in place with the new combined id and header, then saves
     * them back. It requires authentication and existing params.
     */
    override fun updateAuthParams(authParams: AuthParams) {
        checkAuthenticated()
        preferencesManager.getContextParams()?.let {
            it.combinedUserId = authParams.combinedUserId
            it.authKey = authParams.getAuthorizationHeader()
            preferencesManager.saveContextParams(it)
        } ?: throw NetworkAuthDataMissingException()
    }

    /**
     * Each call builds a new updates manager bound to the stored user, and throws if there is
     * none.
     */
    override fun beginAsyncUpdateInsertion(): AsyncUpdatesManager {
        return preferencesManager.getUser()?.let { AsyncUpdatesManagerImpl(asyncUpdateDao, syncManager, jsonParser, it) }
                ?: throw RuntimeException("Can't update without user")
    }

    /**
     * Returns the server URL the file will have. The upload itself is only queued as an async
     * update here.
     */
    override fun addTaskFileUpload(taskId: String, filenameOnServer: String, filename: String): String {
        checkAuthenticated()
        preferencesManager.getUser()?.getClientId()?.let {
            val taskFileUploadData = TaskFileUploadData(it, taskId, filenameOnServer, filename)
            val payload = jsonParser.toJson(taskFileUploadData)
            // Type 4 with entity kind 1 marks a task file. The same key built with
            // AsyncUpdateDao.buildKey(clientId, taskId, 1) is used by
            // getAsyncUpdateCountByTask to count pending updates.
            val url = ApiUrls.taskFileUrl(it, taskId, filenameOnServer)
            enqueueAsyncUpdate(payload, 4, AsyncUpdateDao.buildKey(it, taskId, 1), url)
            return url
        } ?: throw RuntimeException("Can't add task file without user")
    }

    /**
     * Follows the same steps as task files, but uses its own type and entity kind, and builds the
     * key from clientId and tourId.
     */
    override fun addTourFileUpload(tourId: String, filenameOnServer: String, filename: String): String {
        checkAuthenticated()
        preferencesManager.getUser()?.getClientId()?.let {
            val tourFileUploadData = TourFileUploadData(it, tourId, filenameOnServer, filename)
            val payload = jsonParser.toJson(tourFileUploadData)
            val url = ApiUrls.tourFileUrl(it, tourId, filenameOnServer)
            enqueueAsyncUpdate(payload, 10, AsyncUpdateDao.buildKey(it, tourId, 2), url)
            return url
        } ?: throw RuntimeException("Can't add task file without user")
    }

    @WorkerThread
    override fun getAsyncUpdateTotalCount(): Int {
        checkAuthenticated()
        AndroidUtils.assertWorkerThread()
        return asyncUpdateDao.getCount()
    }

    @WorkerThread
    override fun getAsyncUpdateCountByTask(taskId: String): Int {
        checkAuthenticated()
        AndroidUtils.assertWorkerThread()
        preferencesManager.getUser()?.getClientId()?.let {
            return asyncUpdateDao.countByEntityId(AsyncUpdateDao.buildKey(it, taskId, 1))
        } ?: throw RuntimeException("User not found")
    }

    @WorkerThread
    override fun getTaskFileUploadTotalCount(): Int {
        checkAuthenticated()
        AndroidUtils.assertWorkerThread()
        return asyncUpdateDao.countPriority()
    }

    @SuppressLint(value = ["CheckResult"])
    override fun reloadConfigs(params: TrackingRequestParams?) {
        if (preferencesManager.getContextParams() == null) {
            throw NetworkAuthDataMissingException()
        }
        val sdkInitData = SdkInitRequest().deviceInfo(getDeviceInfo())
        preferencesManager.getUser()?.let {
            webService.postSdkInitData(it.getClientId(), it.getUserId(), sdkInitData)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .map {
                        val config = it.getConfig() ?: ClientAppConfig()
                        applyConfigDefaults(config)
                        preferencesManager.setClientAppConfig(config)
                        return@map true
                    }
                    .subscribe(
                            {
                                if (it && tracking) {
                                    context.stopService(Intent(context, LocationSubscriberService::class.java))
                                    startLocationService(params)
                                }
                            },
                            { throwable ->
                                run {
                                    LotrSdkLogger.logError(throwable, "SDK init failed for reloading configs")
                                }
                            }
                    )
        } ?: throw RuntimeException("User required to reload configs")
    }

    /**
     * Deleting updates is queued, while stopping tracking and clearing preferences happen
     * immediately. Unlike logout, nothing is synced or sent to the server.
     */
    override fun clearAllData() {
        AndroidUtils.enqueueAction { deleteAsyncUpdates() }
        stopTracking()
        authenticated = false
        preferencesManager.clear()
    }
}
