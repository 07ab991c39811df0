/*
 * Queues task, visit and tour updates for the current user's client as serialized AsyncUpdate
 * rows, then stores and sends them as one batch. Each add method builds a request body, serializes
 * it with jsonParser and pairs it with a URL from ApiUrls and a key from AsyncUpdateDao.buildKey.
 * It appends the row to pendingUpdates and returns this, so calls can be chained before commit. On
 * a background thread, commit inserts the pending rows and asks SyncManager to sync immediately.
 * If that sync fails or auth data is missing, it schedules a later sync instead.
 */
package sh.locus.lotr.sdk.db

import app.core.AndroidUtils
import app.core.ApiUrls
import app.core.JsonParser
import app.logging.LotrSdkLogger
import app.sdk.dao.AsyncUpdate
import app.sdk.dao.AsyncUpdateDao
import java.util.Collections
import java.util.Date
import sh.locus.lotr.model.ChecklistUpdateRequest
import sh.locus.lotr.model.TaskStatusRequest
import sh.locus.lotr.model.UpdateTransactionEndRequest
import sh.locus.lotr.model.User
import sh.locus.lotr.model.VisitStatusRequest
import sh.locus.lotr.sdk.AsyncUpdatesManager
import sh.locus.lotr.sdk.LineItemTransactionParams
import sh.locus.lotr.sdk.SlaBreachChecklistParams
import sh.locus.lotr.sdk.TaskStatusUpdateParams
import sh.locus.lotr.sdk.TourStatusUpdateParams
import sh.locus.lotr.sdk.VisitStatusUpdateParams
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.logging.LotrSdkEventType
import sh.locus.lotr.sdk.sync.SyncManager

class AsyncUpdatesManagerImpl(
    private val asyncUpdateDao: AsyncUpdateDao,
    private val syncManager: SyncManager,
    private val jsonParser: JsonParser,
    private val user: User
) : AsyncUpdatesManager {

    /**
     * Holds rows in the order the add methods were called, until commit passes them to insertAll.
     */
    private val pendingUpdates = arrayListOf<AsyncUpdate>()

    /**
     * Blocks on the first result of an immediate sync for the current user. A false result
     * schedules a sync with 30 passed. A missing-auth exception schedules one with scheduleSync's
     * default argument. Exceptions of other types are not caught here.
     */
    private fun syncOrScheduleWork() {
        try {
            if (!syncManager.syncCurrentUser().blockingFirst()) {
                LotrSdkLogger.log("Failed to sync after inserting status updates, scheduling work")
                syncManager.scheduleSync(30)
            }
        } catch (exception: NetworkAuthDataMissingException) {
            LotrSdkLogger.log("NetworkAuthDataMissingException after inserting status updates, scheduling work", LotrSdkEventType.WARNING)
            syncManager.scheduleSync()
        }
    }

    /**
     * Posts the status, the checklist values and a trigger time to the visit status URL. Null
     * checklist values become an empty map. The row key is built from the task id, not the visit
     * id, with entityType 1.
     */
    override fun addVisitStatusUpdate(visitStatusUpdateParams: VisitStatusUpdateParams): AsyncUpdatesManager {
        val clientId = user.clientId
        val url = ApiUrls.visitStatusUrl(clientId, taskId = visitStatusUpdateParams.taskId, visitId = visitStatusUpdateParams.visitId)
        // Date() records when the update was added, not when commit runs.
        val visitStatusRequest = VisitStatusRequest()
            .checklistValues(visitStatusUpdateParams.checklistValues ?: Collections.emptyMap())
            .status(visitStatusUpdateParams.status)
            .triggerTime(Date())
        val payload = jsonParser.toJson(visitStatusRequest)
        // The first argument differs for each add method here: 1, 2, 3, 8, 9 and 11.
        val asyncUpdate = AsyncUpdate(
            2,
            url,
            AsyncUpdateDao.buildKey(
                clientId,
                visitStatusUpdateParams.taskId,
                entityType = 1
            ),
            payload
        )
        pendingUpdates.add(asyncUpdate)
        return this
    }

    /**
     * Records the end of a visit transaction. The body carries only the trigger time, and the key
     * uses the task id, as the visit status update does.
     */
    override fun addVisitTransactionEndUpdate(taskId: String, visitId: String): AsyncUpdatesManager {
        val clientId = user.clientId
        val url = ApiUrls.visitTransactionEndUrl(clientId, taskId = taskId, visitId = visitId)
        val updateTransactionEndRequest = UpdateTransactionEndRequest()
            .triggerTime(Date())
        val payload = jsonParser.toJson(updateTransactionEndRequest)
        val asyncUpdate = AsyncUpdate(
            9,
            url,
            AsyncUpdateDao.buildKey(
                clientId,
                taskId,
                entityType = 1
            ),
            payload
        )
        pendingUpdates.add(asyncUpdate)
        return this
    }

    /**
     * Task-level status update, keyed by task id with entityType 1, the same key inputs the visit
     * updates of that task use.
     */
    override fun addTaskStatusUpdate(taskStatusUpdateParams: TaskStatusUpdateParams): AsyncUpdatesManager {
        val clientId = user.clientId
        val url = ApiUrls.taskStatusUrl(clientId, taskId = taskStatusUpdateParams.taskId)
        val taskStatusRequest = TaskStatusRequest()
            .checklistValues(taskStatusUpdateParams.checklistValues ?: Collections.emptyMap())
            .status(taskStatusUpdateParams.status)
            .triggerTime(Date())
        val payload = jsonParser.toJson(taskStatusRequest)
        val asyncUpdate = AsyncUpdate(
            1,
            url,
            AsyncUpdateDao.buildKey(
                clientId,
                entityId = taskStatusUpdateParams.taskId,
                entityType = 1
            ),
            payload
        )
        pendingUpdates.add(asyncUpdate)
        return this
    }

    /**
     * Serializes the caller-built request as is, so, unlike the other add methods, no trigger time
     * is set here.
     */
    override fun addLineItemTransaction(lineItemTransactionParams: LineItemTransactionParams): AsyncUpdatesManager {
        val clientId = user.clientId
        val url = ApiUrls.visitLineItemTransactionUrl(
            clientId,
            taskId = lineItemTransactionParams.taskId,
            visitId = lineItemTransactionParams.visitId
        )
        val payload = jsonParser.toJson(lineItemTransactionParams.updateLineItemTransactionRequest)
        val asyncUpdate = AsyncUpdate(
            3,
            url,
            AsyncUpdateDao.buildKey(
                clientId,
                entityId = lineItemTransactionParams.taskId,
                entityType = 1
            ),
            payload
        )
        pendingUpdates.add(asyncUpdate)
        return this
    }

    /**
     * Tour visit status reuses VisitStatusRequest, sent to the tour visit URL. It is the only
     * update keyed by tour id and the only one with entityType 2.
     */
    override fun addTourStatusUpdate(tourStatusUpdateParams: TourStatusUpdateParams): AsyncUpdatesManager {
        val clientId = user.clientId
        val url = ApiUrls.tourVisitStatusUrl(
            clientId,
            tourId = tourStatusUpdateParams.tourId,
            visitId = tourStatusUpdateParams.visitId
        )
        val tourStatusRequest = VisitStatusRequest()
            .status(tourStatusUpdateParams.status)
            .checklistValues(tourStatusUpdateParams.checklistValues ?: Collections.emptyMap())
            .triggerTime(Date())
        val payload = jsonParser.toJson(tourStatusRequest)
        val asyncUpdate = AsyncUpdate(
            8,
            url,
            AsyncUpdateDao.buildKey(
                clientId,
                entityId = tourStatusUpdateParams.tourId,
                entityType = 2
            ),
            payload
        )
        pendingUpdates.add(asyncUpdate)
        return this
    }

    /**
     * Records SLA-breach checklist answers for a visit, tagging the request with the SLA_BREACH
     * trigger type. Null checklist values become an empty map.
     */
    override fun addSlaBreachReasonUpdate(slaBreachChecklistParams: SlaBreachChecklistParams): AsyncUpdatesManager {
        val clientId = user.clientId
        val url = ApiUrls.visitChecklistUrl(
            clientId,
            taskId = slaBreachChecklistParams.taskId,
            visitId = slaBreachChecklistParams.visitId
        )
        val checklistUpdateRequest = ChecklistUpdateRequest()
            .triggerType(ChecklistUpdateRequest.TriggerTypeEnum.SLA_BREACH)
            .checklistValues(slaBreachChecklistParams.checklistValues ?: emptyMap())
            .triggerTime(Date())
        val payload = jsonParser.toJson(checklistUpdateRequest)
        val asyncUpdate = AsyncUpdate(
            11,
            url,
            AsyncUpdateDao.buildKey(
                clientId,
                entityId = slaBreachChecklistParams.taskId,
                entityType = 1
            ),
            payload
        )
        pendingUpdates.add(asyncUpdate)
        return this
    }

    /**
     * May return before any insert runs. The insert comes first in the background block, so the
     * rows are stored before the sync is attempted.
     */
    override fun commit() {
        AndroidUtils.FeatureFlags.runInBackground {
            asyncUpdateDao.insertAll(pendingUpdates)
            syncOrScheduleWork()
        }
    }
}
