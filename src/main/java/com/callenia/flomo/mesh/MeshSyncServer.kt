/*
 * Answers peer HTTP requests from the local memo store. Each request reloads MeshConfig and
 * answers OPTIONS with CORS headers. Methods other than GET and HEAD need a matching token or get
 * 403. The request is then routed by path. The manifest lists live memos with a content hash so
 * peers can compare. Pull returns full memos, deleted ones included, for the requested keys. Memos
 * are read by blocking the calling thread on the repository.
 */
package com.callenia.flomo.mesh

import android.content.Context
import com.callenia.flomo.data.Memo
import com.callenia.flomo.data.MemoRepo
import fi.iki.elonen.NanoHTTPD
import kotlinx.coroutines.runBlocking

/**
 * NanoHTTPD 服务: 起在配置的 httpPort 端口, 暴露给 mesh 里的 peer 拉.
 *
 * 路由:
 *   GET /api/manifest  → 全量手机清单 (cloudKey/hash/title/createdAt)
 *   GET /api/pull?keys=a,b,c → 返回指定 cloudKey 的完整 memo
 *   其余 → 404
 *
 * 暴露原则:
 *   - manifest 只暴露 cloudKey 非空且未删除的 memo; pull 只要求 cloudKey 非空
 *   - GET/HEAD 免认证, 其余请求需带对的 X-Mesh-Token
 *
 * CORS: origin 取自 config.corsOrigin
 */
class MeshSyncServer(
    private val context: Context,
    port: Int
) : NanoHTTPD(port) {

    override fun serve(session: IHTTPSession): Response {
        // The config is re-read on every request, so token and CORS origin changes apply without a
        // restart.
        val config = MeshConfig.load(context)
        // These headers are added to the OPTIONS, 403, manifest and pull responses; the 404 and
        // 500 responses carry none.
        val hdr = mapOf(
            "Access-Control-Allow-Origin" to config.corsOrigin,
            "Access-Control-Allow-Methods" to "GET, POST, OPTIONS",
            "Access-Control-Allow-Headers" to "Content-Type, X-Mesh-Token"
        )
        // OPTIONS 预检
        if (session.method == Method.OPTIONS) {
            val r = newFixedLengthResponse(Response.Status.OK, "text/plain", "")
            hdr.forEach { (k, v) -> r.addHeader(k, v) }
            return r
        }
        // 鉴权: GET/HEAD 免 token;
        // 其余请求必须带对的 X-Mesh-Token
        val isReadOnly = session.method == Method.GET || session.method == Method.HEAD
        if (!isReadOnly) {
            // NanoHTTPD stores header names in lowercase, so the lookup uses the lowercase key.
            val reqToken = session.headers["x-mesh-token"] ?: ""
            if (reqToken != config.apiToken) {
                val r = newFixedLengthResponse(
                    Response.Status.FORBIDDEN,
                    "text/plain",
                    "forbidden: bad X-Mesh-Token"
                )
                hdr.forEach { (k, v) -> r.addHeader(k, v) }
                return r
            }
        }
        // Exceptions from the repository or from serialization become a 500 response whose text
        // carries the exception message.
        return try {
            when (session.uri) {
                "/api/manifest" -> {
                    // Only memos with deletedAt equal to 0 and a non-blank cloudKey are listed. A
                    // memo with deletedAt 5 is left out here but is still returned by pull.
                    val memos = memosLive()
                        .filter { it.deletedAt == 0L && it.cloudKey.isNotBlank() }
                        .map { m ->
                            MeshMemoManifestItem(
                                key = m.cloudKey,
                                hash = memoHash(m.title, m.body, m.createdAt),
                                title = m.title,
                                createdAt = m.createdAt
                            )
                        }
                    val manifest = MeshManifest(
                        device = MeshConfig.load(context).hostname.ifBlank { "unknown" },
                        memos = memos
                    )
                    val json = meshJson.encodeToString(MeshManifest.serializer(), manifest)
                    val r = newFixedLengthResponse(Response.Status.OK, "application/json", json)
                    hdr.forEach { (k, v) -> r.addHeader(k, v) }
                    r
                }

                "/api/pull" -> {
                    // Keys may repeat and hold comma lists. For example, keys=a,b&keys=c and
                    // keys=a both give {a, b, c}. Blanks and duplicates are dropped.
                    val keysParam = session.parameters["keys"] ?: emptyList()
                    val requested = keysParam.flatMap { it.split(",") }
                        .map { it.trim() }
                        .filter { it.isNotBlank() }
                        .toSet()

                    val memos = memosLive()
                        .filter { it.cloudKey.isNotBlank() }
                        .filter { requested.isEmpty() || it.cloudKey in requested }
                        .map { m ->
                            MeshMemoFull(
                                key = m.cloudKey,
                                title = m.title,
                                body = m.body,
                                highlight = m.highlight,
                                tags = m.tags,
                                createdAt = m.createdAt,
                                deletedAt = m.deletedAt
                            )
                        }
                    val resp = MeshPullResponse(
                        device = MeshConfig.load(context).hostname.ifBlank { "unknown" },
                        memos = memos
                    )
                    val json = meshJson.encodeToString(MeshPullResponse.serializer(), resp)
                    val r = newFixedLengthResponse(Response.Status.OK, "application/json", json)
                    hdr.forEach { (k, v) -> r.addHeader(k, v) }
                    r
                }

                else -> newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found")
            }
        } catch (e: Exception) {
            newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "error: ${e.message}")
        }
    }

    /**
     * runBlocking waits for the suspend repository call and holds this thread until the full list
     * is loaded.
     */
    fun memosLive(): List<Memo> = runBlocking {
        MemoRepo.get(context).allOnce()
    }
}
