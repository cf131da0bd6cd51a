/*
 * The mesh workspace drive (组网云盘): files kept per namespace ("filebridge" for the sandbox
 * workspace inbox, "agentconfig" for admin-uploaded configs) in the account server's
 * agent_cloud_files collection (fields namespace, key, mime, f, ts), the same collection that
 * CloudDriveRepository mirrors into, read with the superuser token. Downloads are cached under
 * filesDir/mesh_artifacts/<namespace>/<key>; probeSandboxes reports which sandbox agent
 * endpoints answer on their port.
 */
package com.callenia.flomo.data

import android.content.Context
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.net.pb.AccountCenter
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

object MeshArtifactStore {

    private const val COLLECTION = "agent_cloud_files"

    data class Artifact(
        val id: String,
        val key: String,
        val namespace: String,
        val size: Long,
        val created: Long,
    )

    /**
     * This client is separate from KbRepository.http, with a shorter 10-second connect timeout.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The server URL is read on every access, so a change in SyncConfig takes effect on the next
     * request. Trimming the trailing slash keeps "$base$path" from producing a double slash.
     */
    private val base get() = SyncConfig.serverUrl.trimEnd('/')

    /**
     * The Authorization header is added only when a superuser token exists for this base.
     * Otherwise the request goes out without it. The builder is returned so callers can set the
     * method.
     */
    private fun request(path: String) = Request.Builder().url("$base$path")
        .apply { AccountCenter.superuserToken(base)?.let { header("Authorization", it) } }

    /**
     * File(x).name keeps only the last path segment of the namespace and the key. For example, the
     * key "../a/b.txt" is cached as "b.txt", so the file stays two levels under mesh_artifacts.
     * Two keys with the same last segment share one cache file.
     */
    private fun cacheFile(ctx: Context, key: String, namespace: String): File =
        File(File(ctx.filesDir, "mesh_artifacts"), "${File(namespace).name}/${File(key).name}")

    /**
     * created comes from the record's "ts" field. A missing size or ts reads as 0.
     */
    private fun JSONObject.toArtifact() = Artifact(
        id = optString("id"),
        key = optString("key"),
        namespace = optString("namespace"),
        size = optLong("size"),
        created = optLong("ts"),
    )

    /** 某命名空间下的云端文件（新的在前）。 */
    suspend fun list(ns: String): List<Artifact> = withContext(Dispatchers.IO) {
        // The namespace is placed inside quotes in the filter expression and then URL-encoded as a
        // whole. Results are sorted by ts, newest first.
        val filter = URLEncoder.encode("(namespace='$ns')", "UTF-8")
        // Only the first page is requested, so at most 200 records are returned.
        http.newCall(request("/api/collections/$COLLECTION/records?filter=$filter&sort=-ts&perPage=200").build())
            .execute().use { r ->
                if (!r.isSuccessful) throw IllegalStateException("list HTTP ${r.code}")
                // A response without items gives an empty list.
                val items = JSONObject(r.body!!.string()).optJSONArray("items")
                (0 until (items?.length() ?: 0)).map { items!!.getJSONObject(it).toArtifact() }
            }
    }

    /** 上传文件到 [ns]；返回存入的 key（默认取文件名）。 */
    suspend fun uploadFile(ctx: Context, file: File, ns: String, name: String? = null): String =
        withContext(Dispatchers.IO) {
            // The stored key defaults to the local file name. The multipart file part always uses
            // the local name, whatever key is chosen.
            val key = name ?: file.name
            // Every upload is labelled application/octet-stream, whatever the file's real type.
            val mime = "application/octet-stream"
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("namespace", ns)
                .addFormDataPart("key", key)
                .addFormDataPart("mime", mime)
                .addFormDataPart("ts", System.currentTimeMillis().toString())
                .addFormDataPart("f", file.name, file.asRequestBody(mime.toMediaType()))
                .build()
            http.newCall(request("/api/collections/$COLLECTION/records").post(body).build()).execute().use { r ->
                if (!r.isSuccessful) throw IllegalStateException("upload HTTP ${r.code}")
            }
            // The returned value is the key, not the server record id, which is what download and
            // deleteRemote need.
            key
        }

    /** 下载到本地缓存；失败返回 null。 */
    suspend fun download(ctx: Context, artifact: Artifact): File? = withContext(Dispatchers.IO) {
        runCatching {
            // The record is fetched first to learn the stored file name under "f". A failed
            // response ends the download with null.
            val rec = http.newCall(request("/api/collections/$COLLECTION/records/${artifact.id}").build())
                .execute().use { r -> if (r.isSuccessful) JSONObject(r.body!!.string()) else null } ?: return@runCatching null
            // "f" can be an object with a filename field or a plain value. For a plain value its
            // string form is used.
            val fn = when (val f = rec.opt("f")) { is JSONObject -> f.optString("filename"); else -> f?.toString() ?: "" }
            if (fn.isBlank()) return@runCatching null
            // Parent directories are created first so the output stream can be opened.
            val dest = cacheFile(ctx, artifact.key, artifact.namespace).apply { parentFile?.mkdirs() }
            http.newCall(request("/api/files/$COLLECTION/${artifact.id}/$fn").build()).execute().use { r ->
                if (!r.isSuccessful) return@runCatching null
                // If the copy fails, the partial file is deleted and the error is rethrown to the
                // outer runCatching. Any exception in the download therefore gives null and leaves
                // no partial file.
                r.body!!.byteStream().use { ins ->
                    runCatching { dest.outputStream().use { ins.copyTo(it) } }.onFailure { dest.delete() }.getOrThrow()
                }
            }
            // An existing cache file at dest is overwritten.
            dest
        }.getOrNull()
    }

    /**
     * This checks only that the cache file exists, not its size or whether the remote copy has
     * changed.
     */
    fun isDownloaded(ctx: Context, key: String, namespace: String): Boolean =
        cacheFile(ctx, key, namespace).exists()

    /** 删除云端记录（连同文件）。 */
    suspend fun deleteRemote(id: String): Boolean = withContext(Dispatchers.IO) {
        // Both a non-2xx response and any exception give false.
        runCatching {
            http.newCall(request("/api/collections/$COLLECTION/records/$id").delete().build()).execute()
                .use { it.isSuccessful }
        }.getOrDefault(false)
    }

    /** 本地已下载的文件。 */
    fun cachedArtifacts(ctx: Context): List<Artifact> =
        File(ctx.filesDir, "mesh_artifacts").listFiles().orEmpty().flatMap { dir ->
            dir.listFiles().orEmpty().map { Artifact("${dir.name}/${it.name}", it.name, dir.name, it.length(), it.lastModified()) }
        }

    /** 在线的沙箱端点（其端口可连通）名称。 */
    suspend fun probeSandboxes(): List<String> = withContext(Dispatchers.IO) {
        // Only endpoints whose name contains "沙箱" are probed. They are probed one after another,
        // so each unreachable endpoint can add up to 1.5 seconds.
        AgentCoreManager.endpoints.value.filter { it.name.contains("沙箱") }.filter { ep ->
            runCatching {
                val u = URI(ep.url)
                val port = if (u.port != -1) u.port else if (u.scheme.equals("https", true) || u.scheme.equals("wss", true)) 443 else 80
                // A successful TCP connect within 1500 ms counts as online. The socket is closed
                // at once, and no protocol exchange takes place.
                Socket().use { it.connect(InetSocketAddress(u.host, port), 1500) }
            }.isSuccess
        }.map { it.name }
    }
}
