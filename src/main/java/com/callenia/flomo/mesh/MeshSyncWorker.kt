/*
 * Runs the periodic background sync through WorkManager. doWork first syncs every configured peer,
 * then, if hubAuto is set and the engine reports RUNNING, also pulls data from the server, adding
 * both counts into one logged total. The schedule function in the companion enqueues or cancels
 * the single unique job that drives doWork.
 */
package com.callenia.flomo.mesh

import android.content.Context
import android.util.Log
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking

/** 周期同步：与配置的 peer 同步，并（hubAuto 且引擎运行中时）从服务器拉取数据。 */
class MeshSyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * A thrown peer sync makes WorkManager retry the run. A failed server pull is only logged, so
     * the run still counts as a success.
     */
    override fun doWork(): Result = try {
        var total = 0
        runBlocking {
            total = SyncClient.syncAllPeers(applicationContext)
            // 已配服务器且引擎运行中：顺手把服务器端数据拉一次
            val cfg = MeshConfig.load(applicationContext)
            // The server pull runs only while the engine status string is exactly RUNNING.
            // Otherwise the run syncs peers alone.
            if (cfg.hubAuto && MeshController.status.value.engine == "RUNNING") {
                try { total += SyncClient.pullKnowledge(applicationContext) } catch (t: Throwable) {
                    Log.w("flomo_mesh", "hub sync fail: ${t.message}")
                }
            }
        }
        Log.i("flomo_mesh", "periodic mesh sync ok pulled=$total")
        Result.success()
    } catch (e: Exception) {
        Log.w("flomo_mesh", "periodic mesh sync fail: ${e.message}")
        Result.retry()
    }

    companion object {
        /** 调度 / 取消周期同步（15 分钟周期，要求联网）。 */
        fun schedule(context: Context, enabled: Boolean) {
            val wm = WorkManager.getInstance(context)
            if (!enabled) {
                // Cancels by the same unique name used to enqueue below, so turning sync off stops
                // the one scheduled job.
                wm.cancelUniqueWork("flomo_mesh_sync")
                return
            }
            val req = PeriodicWorkRequestBuilder<MeshSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // UPDATE keeps an already scheduled job under this name and swaps in the new request,
            // instead of adding a duplicate.
            wm.enqueueUniquePeriodicWork("flomo_mesh_sync", ExistingPeriodicWorkPolicy.UPDATE, req)
        }
    }
}
