/*
 * Background memo sync by SyncPolicy. apply reads the saved policy: in interval mode it queues one
 * unique periodic job every intervalMinutes (WorkManager's floor is 15 min), needing any network
 * or, with wifiOnly, an unmetered one; in the other modes it cancels that job. Each run pulls then
 * pushes through MemoRepo and records the outcome with SyncPolicy.markSync.
 */
package com.callenia.flomo.push

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.data.SyncPolicy
import java.util.concurrent.TimeUnit

/** 按同步策略排定后台周期同步。 */
object SyncScheduler {
    const val WORK = "flomo_memo_sync"

    fun apply(context: Context) {
        val wm = WorkManager.getInstance(context)
        SyncPolicy.load(context)
        if (SyncPolicy.mode != SyncPolicy.MODE_INTERVAL) {
            wm.cancelUniqueWork(WORK)
            return
        }
        val req = PeriodicWorkRequestBuilder<SyncWorker>(SyncPolicy.intervalMinutes.toLong(), TimeUnit.MINUTES)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(if (SyncPolicy.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
                    .build()
            )
            .build()
        // UPDATE keeps the queued job but takes the new interval and constraints.
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.UPDATE, req)
    }

    class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
        override suspend fun doWork(): Result {
            val repo = MemoRepo.get(applicationContext)
            val ok = repo.pullFromCloud() && repo.syncToCloud()
            SyncPolicy.load(applicationContext)
            SyncPolicy.markSync(applicationContext, ok)
            return if (ok) Result.success() else Result.retry()
        }
    }
}
