/*
 * Keeps at most one sync server per process. Double-checked locking on a volatile field makes
 * start idempotent. Stop clears the field, so a later start binds again with the current config.
 */
package com.callenia.flomo.mesh

import android.content.Context
import android.util.Log
import fi.iki.elonen.NanoHTTPD

object MeshSyncServerManager {

    @Volatile private var server: MeshSyncServer? = null

    /**
     * 幂等启动. 已起直接返回. 启动失败 (如 port 冲突) 则 log 一笔, 不阻塞主流程.
     */
    fun ensureStarted(ctx: Context) {
        if (server != null) return
        synchronized(this) {
            if (server != null) return
            val cfg = MeshConfig.load(ctx)
            runCatching {
                val srv = MeshSyncServer(ctx.applicationContext, cfg.httpPort)
                // The server field is set only after start succeeds. A failure such as a port
                // conflict leaves it null, so the next call retries.
                srv.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true)
                server = srv
            }.onSuccess {
                Log.i("flomo_mesh", "sync server on :${cfg.httpPort}")
            }.onFailure { e ->
                Log.w("flomo_mesh", "sync server fail: ${e.message}")
            }
        }
    }

    fun stop() {
        synchronized(this) {
            // Errors from stop are ignored, and the field is cleared either way.
            runCatching { server?.stop() }
            server = null
        }
    }
}
