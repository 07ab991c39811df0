package sh.locus.lotr.sdk;

import app.core.LotrSdkManagerImpl;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import app.logging.LotrSdkLogger;

import io.reactivex.Observable;

import sh.locus.lotr.model.DeviceInfo;
import sh.locus.lotr.model.User;
import sh.locus.lotr.sdk.auth.AuthParams;
import sh.locus.lotr.sdk.auth.ClientAuthParams;
import sh.locus.lotr.sdk.auth.TokenAuthParams;
import sh.locus.lotr.sdk.auth.UserAuthParams;
import sh.locus.lotr.sdk.logging.LotrSdkEvent;

/**
 * Static facade over one LotrSdkManager; most calls require that an init or setContext method has
 * set the instance first.
 */
public final class LocusLotrSdk {

    /**
     * Null until an init or setContext call and again after a successful logout; not guarded for
     * concurrent access.
     */
    private static LotrSdkManager instance;

    private LocusLotrSdk() {
    }

    /**
     * Initialize Lotr Sdk.
     *
     * This should be called before any other Sdk function in order to initialize Sdk.
     * The Sdk is started automatically after initialization.
     *
     * @param context  Context used to initialise Sdk.
     * @param authInfo Authentication properites to authenticate LotrUser when logging in.
     * @param callback Initialization callback.
     */
    public static void init(@NonNull final Context context, @NonNull final UserAuthParams authInfo,
                            @NonNull final LotrSdkReadyCallback callback) {
        // The application context is used so the manager does not hold on to an Activity or other
        // short-lived context.
        instance = LotrSdkManagerImpl.getInstance(context.getApplicationContext());
        // The manager is assigned before initialization runs, so ensureInitialized passes even if
        // authentication later fails.
        instance.initializeWithBasicAuth(authInfo, true, callback);
    }

    /**
     * Initialize Lotr Sdk.
     *
     * @param context  Context used to initialise Sdk.
     * @param authInfo Authentication properites to authenticate LotrUser when logging in.
     * @param autoStart Start running the Sdk after successful initialization.
     * @param callback Initialization callback.
     */
    public static void init(@NonNull final Context context, @NonNull final UserAuthParams authInfo, final boolean autoStart,
                            @NonNull final LotrSdkReadyCallback callback) {
        instance = LotrSdkManagerImpl.getInstance(context.getApplicationContext());
        instance.initializeWithBasicAuth(authInfo, autoStart, callback);
    }

    /**
     * Initialiaze Lotr Sdk.
     *
     * This should be called before any other Sdk function in order to initialize Sdk.
     * The Sdk is started automatically after initialization.
     *
     * @param context  Context used to initialise Sdk.
     * @param authInfo Authentication properites to authenticate Organization.
     * @param callback Initialization callback.
     */
    public static void init(@NonNull final Context context, @NonNull final ClientAuthParams authInfo,
                            @NonNull final LotrSdkReadyCallback callback) {
        instance = LotrSdkManagerImpl.getInstance(context.getApplicationContext());
        instance.initializeWithBasicAuth(authInfo, true, callback);
    }

    /**
     * Initialize Lotr Sdk.
     *
     * @param context  Context used to initialise Sdk.
     * @param authInfo Authentication properites to authenticate Organization.
     * @param autoStart Start running the Sdk after successful initialization.
     * @param callback Initialization callback.
     */
    public static void init(@NonNull final Context context, @NonNull final ClientAuthParams authInfo, final boolean autoStart,
                            @NonNull final LotrSdkReadyCallback callback) {
        instance = LotrSdkManagerImpl.getInstance(context.getApplicationContext());
        instance.initializeWithBasicAuth(authInfo, autoStart, callback);
    }

    /**
     * Initialiaze Lotr Sdk.
     *
     * This should be called before any other Sdk function in order to initialize Sdk.
     *
     * @param context  Context used to initialise Sdk.
     * @param authInfo Authentication properites to authenticate Organization.
     * @param credentialsProvider Authentication properites to authenticate User with token
     *                            authentication method.
     * @param autoStart true to start sdk automatically.
     * @param callback Initialization callback.
     */
    public static void init(@NonNull final Context context, @NonNull final TokenAuthParams authInfo,
                            @NonNull final CredentialsProvider credentialsProvider, final boolean autoStart,
                            @NonNull final LotrSdkReadyCallback callback) {
        // Token auth also needs a CredentialsProvider, which is passed through to the manager.
        instance = LotrSdkManagerImpl.getInstance(context.getApplicationContext());
        instance.initializeWithTokenAuth(authInfo, credentialsProvider, autoStart, callback);
    }


    /**
     * Start/Update location tracking.
     *
     * @param trackingListener TrackingListener listener that will be used to deliever tracking error/success.
     * @param trackingParams   Tracking request parameters, or null.
     */
    public static void startTracking(@NonNull TrackingListener trackingListener, @Nullable TrackingRequestParams trackingParams) {
        // Throws IllegalStateException when no instance exists.
        ensureInitialized();
        instance.startTracking(trackingListener, trackingParams);
    }

    /**
     * Stop tracking.
     */
    public static void stopTracking() {
        ensureInitialized();
        instance.stopTracking();
    }

    /**
     * Returns last device obtained LocusLocation.
     *
     * @return Last known location or null.
     */
    @Nullable
    public static LocusLocation getLastKnownLocation() {
        ensureInitialized();
        return instance.getLastKnownLocation();
    }

    /**
     * Log out with sync.
     *
     * @param immediate      True to immediately try syncing all stored data.
     * @param statusListener Callback for logout status.
     * @see #logout(boolean, boolean, LogoutStatusListener)
     */
    public static void logout(final boolean immediate, @NonNull final LogoutStatusListener statusListener) {
        logout(immediate, true, statusListener);
    }

    /**
     * Lets the caller choose whether stored events are synced as part of logout.
     */
    public static void logout(final boolean immediate, final boolean syncEvents,
                              @NonNull final LogoutStatusListener statusListener) {
        ensureInitialized();
        // The caller's listener is wrapped so the static instance can be cleared before the caller
        // is notified.
        instance.logout(immediate, syncEvents, new LogoutStatusListener() {
            @Override
            public void onSuccess() {
                // when log out is success remove existing instance
                instance = null;
                // The instance is already null here, so facade calls made from inside the callback
                // throw until init is called again.
                statusListener.onSuccess();
            }

            @Override
            public void onFailure() {
                // On failure the instance is kept, so the SDK stays usable.
                statusListener.onFailure();
            }
        });
    }

    /**
     * Returns last synced device obtained location.
     *
     * @return Last uploaded location or null.
     */
    @Nullable
    public static LocusLocation getLastUploadedLocation() {
        ensureInitialized();
        return instance.getLastUploadedLocation();
    }

    /**
     * Force data synchronization.
     */
    public static void forceSyncData() {
        ensureInitialized();
        instance.forceSyncData();
    }

    /**
     * Get LotrSdk state.
     */
    public static LocusLotrSdkState getSdkState() {
        // The only query that works before init; it reports NOT_INITIALIZED instead of throwing.
        if (instance != null) {
            return instance.getState();
        } else {
            return LocusLotrSdkState.NOT_INITIALIZED;
        }
    }

    /**
     * Update credentials
     *
     * @param credentials credentials that used to authenticate
     */
    public static void updateAuthParams(AuthParams credentials) {
        ensureInitialized();
        instance.updateAuthParams(credentials);
    }


    /**
     * Begin inserting of asynchronous updates.
     *
     * @return insert controller
     */
    public static AsyncUpdatesManager beginAsyncUpdateInsertion() {
        ensureInitialized();
        return instance.beginAsyncUpdateInsertion();
    }

    /**
     * Enqueue file upload for specific task.
     *
     * @param taskId           id of the task
     * @param filenameOnServer name the file is uploaded under
     * @param filename         path to the local file that should be uploaded
     * @return URL of the file once uploaded
     */
    public static String addTaskFileUpload(String taskId, String filenameOnServer, String filename) {
        ensureInitialized();
        return instance.addTaskFileUpload(taskId, filenameOnServer, filename);
    }

    /**
     * Enqueue file upload for specific tour.
     *
     * @param tourId           id of the tour
     * @param filenameOnServer name the file is uploaded under
     * @param filename         path to the local file that should be uploaded
     * @return URL of the file once uploaded
     */
    public static String addTourFileUpload(String tourId, String filenameOnServer,
                                           String filename) {
        ensureInitialized();
        return instance.addTourFileUpload(tourId, filenameOnServer, filename);
    }


    /**
     * Get total count of asynchronous updates
     *
     * @return total number of remaining updates
     */
    @WorkerThread
    public static int getAsyncUpdateTotalCount() {
        // Marked as worker-thread work; do not call it from the main thread.
        ensureInitialized();
        return instance.getAsyncUpdateTotalCount();
    }

    /**
     * Get total count of asynchronous updates per task
     *
     * @return total number of remaining updates
     */
    @WorkerThread
    public static int getAsyncUpdateCountByTask(String taskId) {
        ensureInitialized();
        return instance.getAsyncUpdateCountByTask(taskId);
    }


    /**
     * Get total count of asynchronous file uploads.
     *
     * @return total number of uploads waiting to be pushed
     */
    @WorkerThread
    public static int getTaskFileUploadTotalCount() {
        ensureInitialized();
        return instance.getTaskFileUploadTotalCount();
    }


    /**
     * Set context of the application and mark the Sdk as authenticated with basic auth.
     *
     * @param context context which is used to get singleton object
     */
    public static void setContext(Context context, @Nullable User user) {
        // Unlike init, this does not authenticate; it only marks an existing basic-auth session,
        // for example after process restart.
        instance = LotrSdkManagerImpl.getInstance(context.getApplicationContext());
        instance.setAuthenticatedWithBasicAuth(user);
    }

    /**
     * Set context of the application and mark the Sdk as authenticated with token auth.
     *
     * @param context context which is used to get singleton object
     */
    public static void setContext(Context context, CredentialsProvider credentialsProvider, @Nullable User user) {
        // Same as the basic-auth variant, but also registers the CredentialsProvider for token
        // auth.
        instance = LotrSdkManagerImpl.getInstance(context.getApplicationContext());
        instance.setAuthenticatedWithTokenAuth(credentialsProvider, user);
    }

    public static void reloadConfigs(@Nullable TrackingRequestParams params) {
        ensureInitialized();
        instance.reloadConfigs(params);
    }

    /**
     * Uses the singleton directly, so it works without init and leaves the static instance
     * unchanged.
     */
    public static void clearAllData(final Context context) {
        final LotrSdkManagerImpl lotrSdkManager = LotrSdkManagerImpl.getInstance(context.getApplicationContext());
        lotrSdkManager.clearAllData();
    }

    /**
     * Observe LotrSdk events.
     *
     * @return LotrSdk events observable.
     */
    public static Observable<LotrSdkEvent> getSdkEventsObservable() {
        // Events come from the logger, so they can be observed before init.
        return LotrSdkLogger.observeEvents();
    }

    /**
     * @param context context which is used to get singleton object
     * @return current device information about app
     */
    @NonNull
    public static DeviceInfo getDeviceInfo(Context context) {
        // Reads device info from the singleton without requiring init.
        final LotrSdkManagerImpl lotrSdkManager = LotrSdkManagerImpl.getInstance(context.getApplicationContext());
        return lotrSdkManager.getDeviceInfo();
    }

    /**
     * Set device information.
     *
     * @param context    context which is used to get singleton object
     * @param deviceInfo information about device.
     */
    public static void updateDeviceInfo(final Context context, final DeviceInfo deviceInfo) {
        // Sets device info without requiring init.
        final LotrSdkManagerImpl lotrSdkManager = LotrSdkManagerImpl.getInstance(context.getApplicationContext());
        lotrSdkManager.setDeviceInfo(deviceInfo);
    }

    /**
     * Guards the facade methods that need an instance; the message reminds callers to call init
     * first.
     */
    private static void ensureInitialized() {
        if (instance == null) {
            throw new IllegalStateException("init() must be called");
        }
    }
}
