package sh.locus.lotr.sdk

import sh.locus.lotr.model.User
import sh.locus.lotr.sdk.auth.AuthParams

/**
 * Both initialize methods report through LotrSdkReadyCallback instead of returning a result.
 */
interface LotrSdkManager {
    fun initializeWithBasicAuth(
        authParams: AuthParams,
        markUserAvailable: Boolean,
        lotrSdkReadyCallback: LotrSdkReadyCallback
    )

    /**
     * The credentials provider is asked for tokens when the token flow needs them.
     */
    fun initializeWithTokenAuth(
        authParams: AuthParams,
        credentialsProvider: CredentialsProvider,
        markUserAvailable: Boolean,
        lotrSdkReadyCallback: LotrSdkReadyCallback
    )

    /**
     * Params are nullable, so tracking can start without explicit request parameters.
     */
    fun startTracking(listener: TrackingListener, params: TrackingRequestParams?)

    fun stopTracking()

    /**
     * Returns null when no location is known yet.
     */
    fun getLastKnownLocation(): LocusLocation?

    fun logout(
        force: Boolean,
        markUserLoggedOut: Boolean,
        listener: LogoutStatusListener
    )

    /**
     * Returns null when nothing has been uploaded yet.
     */
    fun getLastUploadedLocation(): LocusLocation?

    fun forceSyncData()

    fun getState(): LocusLotrSdkState

    /**
     * Updates the auth params of the LotrSdk
     */
    fun updateAuthParams(authParams: AuthParams)

    /**
     * Creates an object to add multiple update entries in a transaction and commit them
     */
    fun beginAsyncUpdateInsertion(): AsyncUpdatesManager

    /**
     * Add a single item to the file upload queue
     */
    fun addTaskFileUpload(taskId: String, filenameOnServer: String, filename: String): String

    /**
     * Add a single item to the file upload queue
     */
    fun addTourFileUpload(tourId: String, filenameOnServer: String, filename: String): String

    /**
     * Counts pending async updates across all tasks; the per-task variant narrows this to one
     * task.
     */
    fun getAsyncUpdateTotalCount(): Int

    fun getAsyncUpdateCountByTask(taskId: String): Int

    fun getTaskFileUploadTotalCount(): Int

    /**
     * Marks the SDK authenticated with an already known user, which may be null.
     */
    fun setAuthenticatedWithBasicAuth(user: User?)

    fun setAuthenticatedWithTokenAuth(credentialsProvider: CredentialsProvider, user: User?)

    /** to reload configs */
    fun reloadConfigs(params: TrackingRequestParams?)
    /**
     * Clears all data the SDK holds.
     */
    fun clearAllData()
}
