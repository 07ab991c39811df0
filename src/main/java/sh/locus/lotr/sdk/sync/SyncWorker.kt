/*
 * Runs a sync for the stored user as WorkManager work after injecting its dependencies. It asks
 * WorkManager to retry on failure and schedules the next sync on success, so successful runs
 * chain.
 */
package sh.locus.lotr.sdk.sync

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.core.LotrSdkManagerImpl
import app.core.PreferencesManager
import app.logging.LotrSdkLogger
import javax.inject.Inject
import sh.locus.lotr.model.User

class SyncWorker(context: Context, params: WorkerParameters) :
  Worker(context, params) {

  @Inject
  lateinit var syncManager: SyncManager

  @Inject
  lateinit var preferencesManager: PreferencesManager

  override fun doWork(): Result {
    LotrSdkManagerImpl.getInstance(applicationContext).component.inject(this)
    // With no stored user there is nothing to sync, so the work ends as success without
    // rescheduling.
    val user: User = preferencesManager.getUser() ?: return Result.success()

    return if (!syncManager.syncWithLock(user.clientId, user.userId)) {
      LotrSdkLogger.log("Sync failed, will retry")
      Result.retry()
    } else {
      syncManager.scheduleSync()
      Result.success()
    }
  }
}
