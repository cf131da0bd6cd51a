/*
 * The mesh screen's "立即同步" from the knowledge hub. SyncClient.pullKnowledge inserts the hub
 * documents missing here; then the hub documents already stored here (rows labelled 来自知识库)
 * whose hub hash differs are fetched again and rewritten in place. The result carries both counts,
 * the time taken and, on failure, the error text.
 */
package com.callenia.flomo.mesh

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import okhttp3.Request

object MeshSyncEngine {

    data class HubSyncResult(
        val success: Boolean,
        val imported: Int = 0,
        val updated: Int = 0,
        val durationMs: Long = 0,
        val error: String = "",
    )

    suspend fun pullFromHub(context: Context): HubSyncResult = withContext(Dispatchers.IO) {
        val t0 = System.currentTimeMillis()
        runCatching {
            val imported = SyncClient.pullKnowledge(context)
            HubSyncResult(true, imported, updateChanged(context), System.currentTimeMillis() - t0)
        }.getOrElse {
            HubSyncResult(false, durationMs = System.currentTimeMillis() - t0, error = it.message ?: it.javaClass.simpleName)
        }
    }

    /** hub 上内容已变的知识库文档：重新拉取并就地更新，返回更新条数。 */
    private suspend fun updateChanged(context: Context): Int {
        val hub = MeshConfig.load(context).hubAddr
        val manifest = get("http://$hub/api/manifest", MeshManifest.serializer())
        val dao = SyncClient.daoOf(context)
        val local = dao.getAllFlow().first()
            .filter { it.cloudKey.isNotBlank() && it.timeText.startsWith("来自知识库") }
            .associateBy { it.cloudKey }
        val changed = manifest.memos.filter { item ->
            local[item.key]?.let { memoHash(it.title, it.body, it.createdAt) != item.hash } == true
        }
        if (changed.isEmpty()) return 0
        val payload = get("http://$hub/api/pull?keys=${changed.joinToString(",") { it.key }}", MeshPullResponse.serializer())
        var updated = 0
        payload.memos.forEach { full ->
            val old = local[full.key] ?: return@forEach
            // Same shaping as pullKnowledge, so an unchanged (only cut) document is not rewritten.
            val row = old.copy(
                title = full.title,
                body = full.body.take(2000),
                tags = (listOf("知识库") + full.tags).joinToString(","),
                createdAt = full.createdAt.takeIf { it > 0 } ?: old.createdAt,
            )
            if (row != old) { dao.update(row); updated++ }
        }
        return updated
    }

    private fun <T> get(url: String, serializer: KSerializer<T>): T =
        SyncClient.http.newCall(Request.Builder().url(url).build()).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("hub HTTP ${r.code}")
            meshJson.decodeFromString(serializer, r.body!!.string())
        }
}
