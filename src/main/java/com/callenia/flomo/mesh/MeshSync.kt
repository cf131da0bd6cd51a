/*
 * Ties peer sync to the mesh lifecycle. A running mesh starts the HTTP server, schedules the
 * worker from the autoSync setting and fires one immediate sync. A stopped mesh stops the server
 * and turns the worker off.
 */
package com.callenia.flomo.mesh

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 串起"自动拉通": Mesh RUNNING → 服务端 + WorkManager. Mesh 断 → 全收.
 */
object MeshSync {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun onMeshRunning(ctx: Context) {
        MeshSyncServerManager.ensureStarted(ctx)
        MeshSyncWorker.schedule(ctx, MeshConfig.load(ctx).autoSync)
        // 立即触发一次 sync
        scope.launch {
            runCatching { SyncClient.syncAllPeers(ctx.applicationContext) }
        }
    }

    fun onMeshStopped(ctx: Context) {
        MeshSyncServerManager.stop()
        MeshSyncWorker.schedule(ctx, false)
    }
}
