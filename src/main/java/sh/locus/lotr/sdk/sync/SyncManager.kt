/*
 * Sends locally queued updates to the server and uploads queued task and tour files, either on
 * demand or from a WorkManager job. syncWithLock is the entry point. Under a process-wide
 * one-permit semaphore, it first posts non-file updates in bulk, batch after batch, through
 * syncPendingUpdates. It then uploads each file update through uploadAsyncUpdate and uploadFile.
 * Updates are deleted from the DAO once the server accepts them, or once a missing file is
 * reported, so other failures stay queued for the next run; scheduleSync enqueues SyncWorker as
 * unique network-bound work.
 */
package sh.locus.lotr.sdk.sync

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import app.core.JsonParser
import app.core.PreferencesManager
import app.location.LocationPublishers
import app.logging.LotrSdkLogger
import app.network.LotrApi
import app.sdk.dao.AsyncUpdate
import app.sdk.dao.AsyncUpdateDao
import io.reactivex.Observable
import java.io.File
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import sh.locus.lotr.model.BulkUpdate
import sh.locus.lotr.model.BulkUpdates
import sh.locus.lotr.model.FileUploadResponse
import sh.locus.lotr.model.LocationUpdateRequestWrapper
import sh.locus.lotr.sdk.auth.AuthParams
import sh.locus.lotr.sdk.exception.LotrSdkError
import sh.locus.lotr.sdk.exception.NetworkAuthDataMissingException
import sh.locus.lotr.sdk.logging.LotrSdkEventType
import sh.locus.lotr.sdk.network.ContextParams

@Singleton
class SyncManager @Inject constructor(
  private val appContext: Context,
  private val preferencesManager: PreferencesManager,
  private val asyncUpdateDao: AsyncUpdateDao,
  private val webService: LotrApi,
  private val publishers: LocationPublishers,
  private val jsonParser: JsonParser
) {

  /**
   * Returns true when the file update may be dropped and false when it should stay queued; a parse
   * or type error propagates to syncWithLock, which counts it as a failure.
   */
  private fun uploadAsyncUpdate(asyncUpdate: AsyncUpdate): Boolean {
    // Only task file (4) and tour file (10) updates carry a file to upload
    if (asyncUpdate.type != 4 && asyncUpdate.type != 10) {
      throw RuntimeException("Unexpected async update type")
    }
    val fileUploadData: FileUploadData = if (asyncUpdate.type == 10) {
      jsonParser.objectMapper.readValue(
        asyncUpdate.payload, TourFileUploadData::class.java
      )
    } else {
      jsonParser.objectMapper.readValue(
        asyncUpdate.payload, TaskFileUploadData::class.java
      )
    }

    // A file gone from disk can never be uploaded, so the update is logged, reported on the error
    // stream and deleted rather than retried on every run.
    val file = File(fileUploadData.filename)
    if (!file.exists()) {
      val message = buildMissingFileMessage(fileUploadData)
      LotrSdkLogger.log(message, LotrSdkEventType.ERROR)
      publishers.errors.onNext(
        LotrSdkError(
          RuntimeException(message),
          LotrSdkError.Code.SYNC_ERROR
        )
      )
      asyncUpdateDao.delete(listOf(asyncUpdate))

      return true
    }
    val filePart = MultipartBody.Part.createFormData(
      "file", file.name,
      file.asRequestBody("image/*".toMediaTypeOrNull())
    )

    // Any exception from the request, including one from the blocking wait, is reported on the
    // error stream and yields false, so the update stays queued.
    return try {
      LotrSdkLogger
        .log("Uploading file ${asyncUpdate.entityId} ${fileUploadData.filenameOnServer}")
      val fileUploadResponse: FileUploadResponse = uploadFile(
        asyncUpdate.type, fileUploadData, filePart
      )
      // Only a SUCCESS status counts; any other status returns false without reporting an error.
      fileUploadResponse.status == FileUploadResponse.StatusEnum.SUCCESS
    } catch (e: Exception) {
      publishers.errors.onNext(LotrSdkError(e, LotrSdkError.Code.SYNC_ERROR))
      LotrSdkLogger.log(
        "Failed to upload file ${asyncUpdate.entityId} " +
            fileUploadData.filenameOnServer, LotrSdkEventType.ERROR
      )

      false
    }
  }

  /**
   * Names the task or tour id when the data type is known and falls back to the server file name
   * alone.
   */
  private fun buildMissingFileMessage(fileUploadData: FileUploadData): String {
    return when (fileUploadData) {
      is TaskFileUploadData -> {
        "File missing for task ${fileUploadData.taskId} - ${fileUploadData.filenameOnServer}"
      }
      is TourFileUploadData -> {
        "File missing for tour ${fileUploadData.tourId} - ${fileUploadData.filenameOnServer}"
      }
      else -> {
        "File missing " + fileUploadData.filenameOnServer
      }
    }
  }

  /**
   * Blocks the calling thread until the API call emits its first response; the casts hold because
   * uploadAsyncUpdate parsed the payload into the class matching the same type.
   */
  private fun uploadFile(
    asyncUpdateType: Int,
    fileUploadData: FileUploadData,
    filePart: MultipartBody.Part
  ): FileUploadResponse {
    return when (asyncUpdateType) {
      4 -> {
        fileUploadData as TaskFileUploadData
        webService.uploadTaskFile(
          clientId = fileUploadData.clientId,
          taskId = fileUploadData.taskId,
          fileName = fileUploadData.filenameOnServer,
          file = filePart
        ).blockingFirst()
      }
      10 -> {
        fileUploadData as TourFileUploadData
        webService.uploadTourFile(
          clientId = fileUploadData.clientId,
          tourId = fileUploadData.tourId,
          fileName = fileUploadData.filenameOnServer,
          file = filePart
        ).blockingFirst()
      }
      else -> throw IllegalArgumentException()
    }
  }

  fun syncCurrentUser(): Observable<Boolean> {
    // Missing context params make this throw at call time, before any Observable exists; the sync
    // itself runs only when the returned Observable is subscribed.
    val contextParams: ContextParams = preferencesManager.getContextParams() ?: throw
    NetworkAuthDataMissingException()
    // The combined id is split into client id then user id, the order syncWithLock takes.
    val ids = AuthParams.splitUserId(contextParams.combinedUserId)

    return Observable.fromCallable { syncWithLock(ids[0], ids[1]) }
  }

  /**
   * Delay is in seconds, 120 by default; zero or a negative value enqueues the work with no
   * initial delay.
   */
  fun scheduleSync(delay: Int = 2 * 60) {
    var workRequestBuilder = OneTimeWorkRequest.Builder(SyncWorker::class.java)
    if (delay > 0) {
      workRequestBuilder = workRequestBuilder.setInitialDelay(
        delay.toLong(),
        TimeUnit.SECONDS
      )
    }

    val requiresNetworkConstraints = Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED).build()

    val syncWork =
      workRequestBuilder.setConstraints(requiresNetworkConstraints).build()

    // REPLACE keeps one piece of work under this name: a new call cancels the existing one, so
    // repeated calls push the next run out to the latest delay.
    WorkManager
      .getInstance(appContext)
      .beginUniqueWork(SYNC_WORK_NAME, ExistingWorkPolicy.REPLACE, syncWork)
      .enqueue()
  }

  @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
  fun syncWithLock(clientId: String, userId: String): Boolean {
    // The semaphore is static, so syncs from every caller, the worker included, run one at a time;
    // a caller that cannot get the permit within 30 seconds gets false.
    if (!syncLock.tryAcquire(30, TimeUnit.SECONDS)) {
      return false
    }

    try {
      // Repeats bulk posting until a batch is shorter than the limit, so batches of 100 and then
      // 40 take two passes; a network failure ends the sync with false before any file upload
      // runs.
      do {
        try {
          val allUpdatesRun = syncPendingUpdates(clientId, userId)
          if (allUpdatesRun) {
            break
          }
        } catch (syncNetworkException: SyncNetworkException) {
          return false
        }
      } while (true)

      // File uploads run only after all other updates are posted; each is tried on its own, so one
      // failure does not stop the rest.
      val asyncUpdateList: List<AsyncUpdate> = asyncUpdateDao.getPriorityUpdates()
      var failedUploads = false
      for (asyncUpdate in asyncUpdateList) {
        val uploadSuccess = try {
          uploadAsyncUpdate(asyncUpdate)
        } catch (e: Exception) {
          false
        }

        when {
          uploadSuccess -> asyncUpdateDao.delete(listOf(asyncUpdate))
          !uploadSuccess -> failedUploads = true
        }

        LotrSdkLogger.log("Uploaded file ${asyncUpdate.entityId} - $uploadSuccess")
      }

      // True only when every file update succeeded; the worker uses this to choose between success
      // and retry.
      return !failedUploads
    } finally {
      // Every way out, a throw included, returns the permit.
      syncLock.release()
    }
  }

  @VisibleForTesting
  fun syncPendingUpdates(clientId: String, userId: String): Boolean {
    val asyncUpdateList = asyncUpdateDao.getOtherUpdates()
    if (asyncUpdateList.isEmpty()) {
      return true
    }

    val bulkUpdateListSize: Int = asyncUpdateList.size
    val bulkUpdateList = ArrayList<BulkUpdate>(bulkUpdateListSize)

    for (asyncUpdate in asyncUpdateList) {
      Thread.sleep(1)
      val bulkUpdate: BulkUpdate = asyncUpdate.toBulkUpdate()
      // NUL characters are stripped from the outgoing payload, and a warning is logged.
      if (bulkUpdate.payload.contains("\u0000")) {
        LotrSdkLogger
          .log("Removing null character from payload", LotrSdkEventType.WARNING)
        bulkUpdate.payload = bulkUpdate.payload.replace("\u0000", "")
      }
      bulkUpdateList.add(bulkUpdate)
    }

    val bulkUpdates = BulkUpdates().updates(bulkUpdateList)
    try {
      // A non-null result from blockingGet is the post's failure and is rethrown into the catch
      // below.
      val error = webService.postBulkUpdates(clientId, userId, bulkUpdates).blockingGet()
      if (error != null) {
        throw error
      }

      // Type 5 updates carry location payloads
      val locationUpdates = ArrayList<AsyncUpdate>()
      for (asyncUpdate in asyncUpdateList) {
        if (asyncUpdate.type == 5) {
          locationUpdates.add(asyncUpdate)
        }
      }

      if (locationUpdates.isNotEmpty()) {
        // Only the last location update in list order is parsed; it is published and saved as the
        // last location.
        val updateRequestWrapper = jsonParser.objectMapper.readValue(
          locationUpdates.last().payload,
          LocationUpdateRequestWrapper::class.java
        )

        val uploadedLocation = updateRequestWrapper.location
        publishers.uploadedLocations.onNext(uploadedLocation)
        preferencesManager.saveLastLocation(uploadedLocation)
      }

      // Deletion comes only after the post and location handling succeed; any throwable before
      // this leaves the batch queued and surfaces as SyncNetworkException.
      asyncUpdateDao.delete(asyncUpdateList)
      return asyncUpdateList.size < MAX_UPDATES_TO_UPDATE
    } catch (t: Throwable) {
      LotrSdkLogger.logError(t, "Failed to upload ${asyncUpdateList.size}")

      throw SyncNetworkException()
    }
  }

  companion object {
    /**
     * A batch of 100 or more updates makes syncWithLock fetch again.
     */
    private const val MAX_UPDATES_TO_UPDATE = 100
    private val syncLock = Semaphore(1)
    private const val SYNC_WORK_NAME = "sh.locus.lotr.sdk.sync.SyncWork"
  }

  class SyncNetworkException : Exception("Network error in SyncWork")
}
