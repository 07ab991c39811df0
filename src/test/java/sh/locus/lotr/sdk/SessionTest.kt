/*
 * Checks the SDK's session lifecycle against a MockWebServer backend. It covers init with user,
 * client and token auth, the error codes for bad credentials and a down server, resuming a stored
 * session, clearing data, updated auth params, config reloads and auth-failure events. JUnit
 * builds a new instance for each test, so every test gets its own BackendStandIn and a
 * TestHost.start that clears the SDK singletons and points the base URL at that backend. The init
 * helper registers the user before the SDK's first request. It then pumps the main looper until
 * the ReadyCallback has either authenticated or received an error, so assertions run only after
 * the callback fired.
 */
package sh.locus.lotr.sdk

import io.reactivex.disposables.Disposable
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import sh.locus.lotr.model.LocationProvider
import sh.locus.lotr.model.User
import sh.locus.lotr.sdk.auth.ClientAuthParams
import sh.locus.lotr.sdk.auth.TokenAuthParams
import sh.locus.lotr.sdk.auth.UserAuthParams
import sh.locus.lotr.sdk.exception.AppConfigMissingException
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.location.LocationSubscriberService
import sh.locus.lotr.sdk.logging.LotrSdkEventType
import sh.locus.lotr.sdk.network.ContextParams
import sh.locus.lotr.stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val backend = BackendStandIn()
    /**
     * TestHost.start reads backend.baseUrl, so this initializer must stay below the backend's.
     */
    private val app = TestHost.start(backend)

    @After
    fun stopBackend() = backend.server.shutdown()

    /**
     * Returns once done holds, which covers success and failure alike, so callers check which one
     * happened. If neither occurs within await's ten seconds, the await assertion fails the test.
     */
    private fun init(register: BackendStandIn.User, init: (ReadyCallback) -> Unit): ReadyCallback {
        backend.register(register)
        return ReadyCallback().also { init(it); TestHost.await { it.done } }
    }

    @Test
    fun userAuthInitStoresConfigAndUserAndMarksTheUserAvailable() {
        // The provider and key go into the config that sdkInitData serves, and the asserts below
        // expect both to land in the stored clientAppConfig.
        val user = BackendStandIn.User("c1", "u1", password = "pw", provider = "SKYHOOK", skyhookKey = "sky-key")
        val callback = init(user) { LocusLotrSdk.init(app, UserAuthParams("c1", "u1", "pw"), it) }

        // onAuthenticated records whether it ran on the main looper, so this expects delivery on
        // the main thread.
        assertTrue(callback.authenticated && callback.onMainThread)
        assertEquals("AVAILABLE", user.status)
        val preferences = TestHost.preferences(app)
        assertEquals(LocationProvider.SKYHOOK, preferences.clientAppConfig.locationSetting.provider)
        assertEquals("sky-key", preferences.clientAppConfig.locationSetting.skyhookKey)
        assertEquals("u1", preferences.user.userId)
        assertEquals(LocusLotrSdkState.AUTHENTICATED, LocusLotrSdk.getSdkState())
    }

    @Test
    fun clientAuthInitWithoutAutoStartLeavesTheStatus() {
        val user = BackendStandIn.User("c1", "u1", password = "client-secret")
        // With false in this position, the assertions below expect no status call at all. The only
        // request should be sdkInitData, which gives requestCount 1.
        val callback = init(user) { LocusLotrSdk.init(app, ClientAuthParams("c1", "u1", "client-secret"), false, it) }

        assertTrue(callback.authenticated)
        assertNull(user.status)
        assertEquals(1, backend.server.requestCount)
        assertEquals("c1", TestHost.preferences(app).user.clientId)
    }

    @Test
    fun wrongPasswordIsBadAuthAndClearsTheStoredParams() {
        val callback = init(BackendStandIn.User("c1", "u1", password = "pw")) { LocusLotrSdk.init(app, UserAuthParams("c1", "u1", "wrong"), it) }

        assertEquals(LotrSdkError.Code.BAD_AUTH, callback.error!!.code)
        // A rejected login is expected to leave no stored context params and to return the SDK to
        // NOT_INITIALIZED.
        assertNull(TestHost.preferences(app).contextParams)
        assertEquals(LocusLotrSdkState.NOT_INITIALIZED, LocusLotrSdk.getSdkState())
    }

    @Test
    fun serverFailureIsServerError() {
        backend.down = true
        val callback = init(BackendStandIn.User("c1", "u1", password = "pw")) { LocusLotrSdk.init(app, UserAuthParams("c1", "u1", "pw"), it) }

        assertEquals(LotrSdkError.Code.SERVER_ERROR, callback.error!!.code)
    }

    @Test
    fun tokenAuthSendsTheProvidersToken() {
        val provider = object : CredentialsProvider {
            override suspend fun getToken(): String {
                // delay(1) makes getToken actually suspend before it returns the token.
                delay(1)
                return "Bearer token-9"
            }
        }
        val callback = init(BackendStandIn.User("c1", "u1", token = "Bearer token-9")) {
            LocusLotrSdk.init(app, TokenAuthParams("c1", "u1"), provider, true, it)
        }

        assertTrue(callback.authenticated)
        assertEquals("Bearer token-9", backend.server.takeRequest().getHeader("Authorization"))
    }

    @Test
    fun setContextResumesAStoredSessionWithoutTheNetwork() {
        // After one real login, start runs again. This drops the SDK singletons but keeps the
        // stored preferences, and the test expects setContext to resume from them.
        TestHost.initUser(app, backend)
        val requests = backend.server.requestCount
        TestHost.start(backend)

        LocusLotrSdk.setContext(app, null)
        assertEquals(LocusLotrSdkState.AUTHENTICATED, LocusLotrSdk.getSdkState())
        // A different credentials provider and user are passed here. The stored user u1 is
        // expected to stay, and the unchanged request count shows neither call touched the
        // network.
        LocusLotrSdk.setContext(app, object : CredentialsProvider {
            override suspend fun getToken() = "token"
        }, User().userId("other"))
        assertEquals("u1", TestHost.preferences(app).user.userId)
        assertEquals(requests, backend.server.requestCount)
    }

    @Test
    fun setContextThrowsWithoutStoredParamsOrConfig() {
        // Expected order of checks: with no stored context params the call fails first on those,
        // and only after params are saved does the missing config fail.
        assertThrows(NetworkAuthDataMissingException::class.java) { LocusLotrSdk.setContext(app, null) }

        TestHost.preferences(app).saveContextParams(ContextParams("Basic x", "c1/u1"))
        assertThrows(AppConfigMissingException::class.java) { LocusLotrSdk.setContext(app, null) }
    }

    @Test
    fun clearAllDataEndsTheSession() {
        TestHost.initUser(app, backend)

        LocusLotrSdk.clearAllData(app)

        assertEquals(LocusLotrSdkState.NOT_INITIALIZED, LocusLotrSdk.getSdkState())
        val preferences = TestHost.preferences(app)
        assertTrue(preferences.contextParams == null && preferences.user == null && preferences.clientAppConfig == null)
    }

    @Test
    fun updatedAuthParamsAreSentWithTheNextRequest() {
        val user = TestHost.initUser(app, backend)
        // The backend now rejects the old password, so only the updated params can authorize the
        // reload.
        user.password = "new-pw"

        LocusLotrSdk.updateAuthParams(UserAuthParams("c1", "u1", "new-pw"))
        LocusLotrSdk.reloadConfigs(null)

        // Skips the two requests initUser made (sdkInitData and status). The third is the
        // reload's. If nothing arrives within 5 s, takeRequest returns null and the !! fails the
        // test.
        repeat(2) { backend.server.takeRequest() }
        assertEquals(UserAuthParams("c1", "u1", "new-pw").getAuthorizationHeader(), backend.server.takeRequest(5, TimeUnit.SECONDS)!!.getHeader("Authorization"))
    }

    @Test
    fun reloadConfigsStoresTheServedConfigAndRestartsTracking() {
        val user = TestHost.initUser(app, backend)
        LocusLotrSdk.startTracking(RecordingListener(), null)
        // Pops the start intent from startTracking, so the await below can only be satisfied by
        // the restart that the reload triggers.
        shadowOf(app).nextStartedService
        // Changes what sdkInitData will serve on the next reload.
        user.config["locationSetting"] = mapOf("provider" to "SKYHOOK", "skyhookKey" to "k2")

        LocusLotrSdk.reloadConfigs(null)

        TestHost.await { shadowOf(app).peekNextStartedService() != null }
        assertEquals(LocationProvider.SKYHOOK, TestHost.preferences(app).clientAppConfig.locationSetting.provider)
        assertEquals("k2", TestHost.preferences(app).clientAppConfig.locationSetting.skyhookKey)
        // The reload is expected to stop the running service as well as start it again.
        assertEquals(LocationSubscriberService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun authFailuresAreSdkEvents() {
        val events = CopyOnWriteArrayList<LotrSdkEventType>()
        // The events may arrive on other threads, hence the concurrent list. The subscription is
        // disposed before the assertion.
        val subscription: Disposable = LocusLotrSdk.getSdkEventsObservable().subscribe { events.add(it.type) }
        val user = BackendStandIn.User("c1", "u1", password = "pw")
        init(user) { LocusLotrSdk.init(app, UserAuthParams("c1", "u1", "wrong"), false, it) }
        // From now on every authorized request gets a 401 carrying an errorCode, which the test
        // expects to surface as PASSWORD_EXPIRED rather than AUTH_FAILURE.
        user.passwordExpired = true
        init(user) { LocusLotrSdk.init(app, UserAuthParams("c1", "u1", "pw"), false, it) }
        subscription.dispose()

        // VERBOSE and ERROR events are filtered out, so only the two auth events remain to be
        // compared in order.
        assertEquals(listOf(LotrSdkEventType.AUTH_FAILURE, LotrSdkEventType.PASSWORD_EXPIRED), events.filter { it != LotrSdkEventType.VERBOSE && it != LotrSdkEventType.ERROR })
    }
}
