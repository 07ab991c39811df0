/*
 * Exercises the offline update queue end to end under Robolectric with WorkManager's test helper.
 * Updates and file uploads are committed through LocusLotrSdk, land in the AsyncUpdate table, and
 * are posted to a backend object whose down flag makes posts fail. Tests poll with TestHost.await
 * until the backend's recorded updates and the queue counts reach expected values, reading counts
 * through TestHost.offMain because the count methods throw on the main thread. Logout, forced sync
 * and the SyncWorker retry path are driven the same way, and each test shuts the backend's server
 * down afterwards.
 */
package sh.locus.lotr.sdk

import android.database.sqlite.SQLiteException
import androidx.work.WorkInfo
import androidx.work.testing.WorkManagerTestInitHelper
import app.core.LotrSdkManagerImpl
import app.sdk.dao.AsyncUpdateDao
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.robolectric.RobolectricTestRunner
import sh.locus.lotr.model.TaskStatusRequest
import sh.locus.lotr.model.UpdateLineItemTransactionRequest
import sh.locus.lotr.model.VisitStatusRequest
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.NotAllowedOnMainThreadException
import sh.locus.lotr.sdk.sync.SyncManager
import sh.locus.lotr.stubs.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class QueueTest {
    /**
     * The backend is built first because TestHost.start takes it. JUnit creates a new test
     * instance for each test, so every test gets a fresh backend and app.
     */
    private val backend = BackendStandIn()
    private val app = TestHost.start(backend)
    /**
     * This is set only by tests that check the status the server holds; reading it before initUser
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var user: BackendStandIn.User

    @After
    fun stopBackend() = backend.server.shutdown()

    /** Three updates, two of them for task t1, queued while the stand-in is down. */
    private fun initAndQueueVisitUpdates() {
        user = TestHost.initUser(app, backend)
        // The backend goes down only after init, so initialisation succeeds but the three posts
        // below fail and stay queued.
        backend.down = true
        // Two of the three updates name task t1, which gives the per-task count test its value of
        // 2 before any file upload is added.
        LocusLotrSdk.beginAsyncUpdateInsertion()
            .addVisitStatusUpdate(VisitStatusUpdateParams("t1", "v1", VisitStatusRequest.StatusEnum.ARRIVED, null))
            .addTaskStatusUpdate(TaskStatusUpdateParams("t1", TaskStatusRequest.StatusEnum.STARTED, null))
            .addVisitStatusUpdate(VisitStatusUpdateParams("t2", "v2", VisitStatusRequest.StatusEnum.COMPLETED, null))
            .commit()
    }

    /**
     * Wrapped in offMain because getAsyncUpdateTotalCount throws NotAllowedOnMainThreadException
     * when called on the main thread.
     */
    private fun count() = TestHost.offMain { LocusLotrSdk.getAsyncUpdateTotalCount() }

    @Test
    fun committedUpdatesArePostedInBulkAndRemoved() {
        TestHost.initUser(app, backend)
        // Six update kinds go in one commit. The assertion below shows they reach the backend in
        // insertion order, each with its own update type and URL.
        LocusLotrSdk.beginAsyncUpdateInsertion()
            .addVisitStatusUpdate(VisitStatusUpdateParams("t1", "v1", VisitStatusRequest.StatusEnum.ARRIVED, mapOf("reason" to "gate")))
            .addVisitTransactionEndUpdate("t1", "v1")
            .addTaskStatusUpdate(TaskStatusUpdateParams("t1", TaskStatusRequest.StatusEnum.COMPLETED, mutableMapOf("signed" to "yes")))
            .addLineItemTransaction(LineItemTransactionParams("t1", "v1", UpdateLineItemTransactionRequest().lineItemId("li-4").quantity(3)))
            .addTourStatusUpdate(TourStatusUpdateParams("r1", "v9", VisitStatusRequest.StatusEnum.STARTED, null))
            .addSlaBreachReasonUpdate(SlaBreachChecklistParams("t1", "v1", mutableMapOf("late" to "traffic")))
            .commit()

        // Both conditions are awaited because posting and deleting happen separately; checking
        // only the backend could pass before the rows are removed.
        TestHost.await { backend.updates.size == 6 && count() == 0 }
        // Every expected URL hangs off this one client base path for client c1.
        val base = "https://tracking.fieldops.example/v1/client/c1"
        assertEquals(
            listOf(
                "VISIT_STATUS $base/task/t1/visit/v1/status",
                "TRANSACTION_END $base/task/t1/visit/v1/transaction-end",
                "TASK_STATUS $base/task/t1/status",
                "LINE_ITEM_TRANSACTION $base/task/t1/visit/v1/lineitemtransaction",
                "TOUR_VISIT_STATUS $base/tour/r1/visit/v9/status",
                "CHECKLIST_UPDATE $base/task/t1/visit/v1/checklist"
            ),
            backend.updates.map { "${it["updateType"]} ${it["url"]}" })
        // Payloads are checked by substring, so JSON field order does not matter. Index 5 is the
        // checklist update, whose payload also carries triggerType SLA_BREACH.
        val payloads = backend.updates.map { it["payload"] as String }
        assertTrue(payloads[0].contains("\"status\":\"ARRIVED\"") && payloads[0].contains("\"reason\":\"gate\""))
        assertTrue(payloads[2].contains("\"signed\":\"yes\""))
        assertTrue(payloads[3].contains("\"lineItemId\":\"li-4\"") && payloads[3].contains("\"quantity\":3"))
        assertTrue(payloads[5].contains("\"triggerType\":\"SLA_BREACH\"") && payloads[5].contains("\"late\":\"traffic\""))
    }

    @Test
    fun updatesThatCantBePostedStayAndASyncIsQueued() {
        initAndQueueVisitUpdates()

        TestHost.await { TestHost.syncWork(app).isNotEmpty() }
        assertEquals(3, count())
        // single() also asserts there is exactly one sync work item. It stays ENQUEUED while all
        // three rows remain.
        assertEquals(WorkInfo.State.ENQUEUED, TestHost.syncWork(app).single().state)
    }

    @Test
    fun countsAreByTaskAndFileUploadsOffTheMainThread() {
        initAndQueueVisitUpdates()
        // The path does not exist, yet the upload is still queued. It raises the total to 4 and
        // the count for task t1 to 3 (two updates plus one upload).
        LocusLotrSdk.addTaskFileUpload("t1", "photo.jpg", "/no/such/file.jpg")

        TestHost.await { count() == 4 }
        assertEquals(3, TestHost.offMain { LocusLotrSdk.getAsyncUpdateCountByTask("t1") })
        assertEquals(1, TestHost.offMain { LocusLotrSdk.getTaskFileUploadTotalCount() })
        // The same three counts throw when called directly on the test thread.
        assertThrows(NotAllowedOnMainThreadException::class.java) { LocusLotrSdk.getAsyncUpdateTotalCount() }
        assertThrows(NotAllowedOnMainThreadException::class.java) { LocusLotrSdk.getAsyncUpdateCountByTask("t1") }
        assertThrows(NotAllowedOnMainThreadException::class.java) { LocusLotrSdk.getTaskFileUploadTotalCount() }
    }

    @Test
    fun forceSyncDataSendsWhatIsQueued() {
        initAndQueueVisitUpdates()
        // The test waits until all three rows are stored before bringing the backend back, so the
        // forced sync has them to send.
        TestHost.await { count() == 3 }
        backend.down = false

        LocusLotrSdk.forceSyncData()

        TestHost.await { backend.updates.size == 3 && count() == 0 }
    }

    @Test
    fun fileUploadsSendTheLocalFileUnderTheServerName() {
        TestHost.initUser(app, backend)
        // Three known bytes are written so the test can compare exactly what the backend receives.
        val file = File(app.filesDir, "local.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }

        // The return value is the server URL built from client, task and server filename, not the
        // local path.
        assertEquals("https://api.fieldops.example/v1/client/c1/task/t1/file/photo.jpg", LocusLotrSdk.addTaskFileUpload("t1", "photo.jpg", file.path))
        assertEquals("https://api.fieldops.example/v1/client/c1/tour/r1/file/route.jpg", LocusLotrSdk.addTourFileUpload("r1", "route.jpg", file.path))
        // A total of 2 shows that getTaskFileUploadTotalCount counts tour uploads as well as task
        // uploads.
        TestHost.await { TestHost.offMain { LocusLotrSdk.getTaskFileUploadTotalCount() } == 2 }
        LocusLotrSdk.forceSyncData()

        TestHost.await { backend.files.size == 2 && TestHost.offMain { LocusLotrSdk.getTaskFileUploadTotalCount() } == 0 }
        // The backend keys each file by kind, id and server name, while the bytes come from the
        // local file.
        assertTrue(byteArrayOf(1, 2, 3).contentEquals(backend.files["task/t1/photo.jpg"]))
        assertTrue(byteArrayOf(1, 2, 3).contentEquals(backend.files["tour/r1/route.jpg"]))
    }

    @Test
    fun aMissingLocalFileIsDroppedWithASyncError() {
        TestHost.initUser(app, backend)
        val listener = RecordingListener()
        LocusLotrSdk.startTracking(listener, null)
        // The file is never created, so the sync cannot read it.
        LocusLotrSdk.addTaskFileUpload("t1", "photo.jpg", File(app.filesDir, "gone.jpg").path)
        TestHost.await { TestHost.offMain { LocusLotrSdk.getTaskFileUploadTotalCount() } == 1 }

        LocusLotrSdk.forceSyncData()

        // The unreadable upload is removed rather than kept: the listener gets one SYNC_ERROR, the
        // count drops to 0 and the backend holds no file.
        TestHost.await { listener.errors.isNotEmpty() }
        assertEquals(LotrSdkError.Code.SYNC_ERROR, listener.errors.single().code)
        assertEquals(0, TestHost.offMain { LocusLotrSdk.getTaskFileUploadTotalCount() })
        assertTrue(backend.files.isEmpty())
    }

    @Test
    fun logoutSyncsMarksTheUserLoggedOutAndClearsTheSession() {
        initAndQueueVisitUpdates()
        TestHost.await { count() == 3 }
        backend.down = false
        val listener = RecordingLogoutListener()

        // With false, logout is not immediate: it syncs first, and the listener gets true only
        // after all three posts land.
        LocusLotrSdk.logout(false, listener)

        TestHost.await { listener.result != null }
        assertEquals(true, listener.result)
        assertEquals(3, backend.updates.size)
        // After success, the server holds BUSY_LOGGED_OUT, the SDK is back to NOT_INITIALIZED and
        // the stored context params are gone.
        assertEquals("BUSY_LOGGED_OUT", user.status)
        assertEquals(LocusLotrSdkState.NOT_INITIALIZED, LocusLotrSdk.getSdkState())
        assertNull(TestHost.preferences(app).contextParams)
    }

    @Test
    fun logoutThatCantSyncFailsUnlessImmediate() {
        initAndQueueVisitUpdates()
        TestHost.await { count() == 3 }
        val listener = RecordingLogoutListener()

        // With the backend still down, this non-immediate logout reports failure and leaves the
        // SDK AUTHENTICATED.
        LocusLotrSdk.logout(false, true, listener)
        TestHost.await { listener.result != null }
        assertEquals(false, listener.result)
        assertEquals(LocusLotrSdkState.AUTHENTICATED, LocusLotrSdk.getSdkState())

        val immediate = RecordingLogoutListener()
        // The immediate logout still reports success, deletes every queued row and clears the
        // context params, while the backend keeps AVAILABLE for the user.
        LocusLotrSdk.logout(true, true, immediate)
        TestHost.await { immediate.result != null }
        assertEquals(true, immediate.result)
        assertEquals(0, TestHost.offMain { LotrSdkManagerImpl.getInstance(app).asyncUpdateDao.getCount() })
        assertEquals("AVAILABLE", user.status)
        assertNull(TestHost.preferences(app).contextParams)
    }

    @Test
    fun immediateLogoutDropsWhatCouldNotSyncAndStillMarksTheUserLoggedOut() {
        user = TestHost.initUser(app, backend)
        // A path that can't be read, so its upload fails while the server answers.
        LocusLotrSdk.addTaskFileUpload("t1", "photo.jpg", File(app.filesDir, "photos").apply { mkdir() }.path)
        TestHost.await { count() == 1 }
        val listener = RecordingLogoutListener()

        // The backend is up here, so although the directory upload fails, the immediate logout
        // still marks the user BUSY_LOGGED_OUT and empties the queue.
        LocusLotrSdk.logout(true, listener)

        TestHost.await { listener.result != null }
        assertEquals(true, listener.result)
        assertEquals("BUSY_LOGGED_OUT", user.status)
        assertEquals(0, TestHost.offMain { LotrSdkManagerImpl.getInstance(app).asyncUpdateDao.getCount() })
    }

    @Test
    fun aSyncThatThrowsLeavesTheNextSyncFreeToRun() {
        TestHost.initUser(app, backend)
        val sdk = LotrSdkManagerImpl.getInstance(app)
        // A mocked DAO whose getOtherUpdates throws makes syncWithLock fail, and the
        // SQLiteException reaches the caller.
        val failingDao = mock(AsyncUpdateDao::class.java)
        `when`(failingDao.getOtherUpdates()).thenThrow(SQLiteException("disk I/O error"))
        // The manager is built with the SDK's real preferences, web service, publishers and
        // parser, so only the DAO differs.
        val failingSync = SyncManager(app, sdk.preferencesManager, failingDao, sdk.webService, sdk.publishers, sdk.jsonParser)
        assertThrows(SQLiteException::class.java) { failingSync.syncWithLock("c1", "u1") }

        // If the failed sync had left its lock held, this update would not be posted and the wait
        // below would time out.
        LocusLotrSdk.beginAsyncUpdateInsertion()
            .addTaskStatusUpdate(TaskStatusUpdateParams("t1", TaskStatusRequest.StatusEnum.STARTED, null))
            .commit()

        TestHost.await { backend.updates.size == 1 }
    }

    @Test
    fun syncWorkerRetriesAFailedSyncAndQueuesTheNextAfterASuccess() {
        initAndQueueVisitUpdates()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Waits for an ENQUEUED sync item, marks its constraints and initial delay as met so the
        // test driver runs it, and returns its id.
        fun runQueuedSync(): java.util.UUID {
            TestHost.await { TestHost.syncWork(app).any { it.state == WorkInfo.State.ENQUEUED } }
            val id = TestHost.syncWork(app).single { it.state == WorkInfo.State.ENQUEUED }.id
            driver.setAllConstraintsMet(id)
            driver.setInitialDelayMet(id)
            return id
        }

        val failed = runQueuedSync()
        // The backend is down, so the run fails and the same item is retried: runAttemptCount
        // becomes 1 and the id is unchanged.
        TestHost.await { TestHost.syncWork(app).single().let { it.runAttemptCount == 1 && it.state == WorkInfo.State.ENQUEUED } }
        assertEquals(failed, TestHost.syncWork(app).single().id)
        assertEquals(3, count())

        backend.down = false
        LocusLotrSdk.setContext(app, null)
        val succeeded = runQueuedSync()
        // After the run succeeds, all three updates are posted and a new ENQUEUED item with a
        // different id appears. A successful run therefore queues a follow-up sync instead of
        // being retried.
        TestHost.await { backend.updates.size == 3 && TestHost.syncWork(app).any { it.id != succeeded && it.state == WorkInfo.State.ENQUEUED } }
        assertEquals(0, count())
    }
}

/**
 * Records every callback in copy-on-write lists, so tests can read them from the test thread while
 * SDK threads append.
 */
class RecordingListener : TrackingListener {
    val updated = java.util.concurrent.CopyOnWriteArrayList<LocusLocation>()
    val uploaded = java.util.concurrent.CopyOnWriteArrayList<LocusLocation>()
    val errors = java.util.concurrent.CopyOnWriteArrayList<LotrSdkError>()
    override fun onLocationUpdated(location: LocusLocation) { updated.add(location) }
    override fun onLocationError(lotrSdkError: LotrSdkError) { errors.add(lotrSdkError) }
    override fun onLocationUploaded(location: LocusLocation) { uploaded.add(location) }
}

/**
 * Volatile so that a result written on an SDK thread is seen by the await loop. It stays null
 * until a callback fires: true for onSuccess, false for onFailure.
 */
class RecordingLogoutListener : LogoutStatusListener {
    @Volatile var result: Boolean? = null
    override fun onSuccess() { result = true }
    override fun onFailure() { result = false }
}
