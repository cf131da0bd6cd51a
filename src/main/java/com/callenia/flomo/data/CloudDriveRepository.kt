/*
 * Keeps byte blobs per namespace as files under the app's private files directory, indexes each
 * one as a database row whose id is "namespace/key", and mirrors every write to a PocketBase
 * collection. init must run before any other call, because the database and directory accessors
 * dereference the stored application context. put writes the file, upserts a row with an empty
 * remoteUrl, then uploads; after a successful upload the row is upserted again with the remote
 * file URL. Reads are served only from local files. Remote failures are swallowed, so local data
 * stays authoritative.
 */
package com.callenia.flomo.data

import android.content.Context
import com.callenia.flomo.net.pb.AccountCenter
import java.io.File
import java.net.Proxy
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject

/**
 * 云盘仓库：本地 app 私有目录为缓存 + SQLite 索引，PocketBase 备份。
 *
 * - 本地：文件与索引读写都在本地
 * - 远程：写入后上传到 PB（失败保留本地），删除时同时删 PB 记录
 * - namespace 隔离
 */
object CloudDriveRepository {

    private const val PB_COLLECTION = "agent_cloud_files"
    /**
     * Built once on first use; bypasses any system proxy, with a 15 s connect and 30 s read
     * timeout.
     */
    private val http by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .proxy(Proxy.NO_PROXY)
            .build()
    }
    private val json = "application/json".toMediaType()

    private var appCtx: Context? = null
    /**
     * Throws NullPointerException if init has not stored a context yet.
     */
    internal val db: CloudFileDao get() = FlomoDatabase.get(appCtx!!).cloudFileDao()
    internal fun cloudDir(namespace: String): File =
        resolveInside(File(appCtx!!.filesDir, "cloud"), namespace).apply { mkdirs() }

    /**
     * Both paths are canonicalized, so ".." segments in child cannot escape base: with base
     * .../cloud, child "../x" resolves to .../x and the require fails. The separator suffix stops
     * a sibling such as .../cloudy from passing the prefix test. The non-canonical file is
     * returned.
     */
    private fun resolveInside(base: File, child: String): File {
        val f = File(base, child)
        val b = base.canonicalFile
        val c = f.canonicalFile
        require(c == b || c.path.startsWith(b.path + File.separator)) { "path outside base: $child" }
        return f
    }

    fun init(ctx: Context) { appCtx = ctx.applicationContext }

    suspend fun byId(id: String): CloudFileEntity? = withContext(Dispatchers.IO) {
        db.byId(id)
    }

    // ============== 写 ==============

    /** 把字节落本地 + 索引，再上传 PB。 */
    suspend fun put(namespace: String, key: String, bytes: ByteArray, mime: String): CloudFileEntity = withContext(Dispatchers.IO) {
        val sha = sha256(bytes)
        // A key may contain slashes, so parent directories are created; the key is checked against
        // the namespace directory.
        val file = resolveInside(cloudDir(namespace), key).also {
            it.parentFile?.mkdirs(); it.writeBytes(bytes)
        }
        // Because the id joins namespace and key, writing the same pair again overwrites both the
        // file and the row.
        val entity = CloudFileEntity(
            id = "$namespace/$key", namespace = namespace, key = key, mime = mime,
            size = bytes.size.toLong(), sha256 = sha,
            localPath = file.absolutePath, remoteUrl = "",
            createdAt = System.currentTimeMillis(), ttl = null
        )
        db.upsert(entity)
        // 上传 PB（失败静默）
        asyncPushRemote(entity, file)
        entity
    }

    suspend fun putText(namespace: String, key: String, text: String): CloudFileEntity =
        put(namespace, key, text.toByteArray(Charsets.UTF_8), "text/plain")

    /** 读字节 */
    suspend fun get(id: String): ByteArray? = withContext(Dispatchers.IO) {
        // Null when there is no row, or when the row exists but its file is gone.
        val rec = db.byId(id) ?: return@withContext null
        val f = File(rec.localPath)
        if (f.exists()) f.readBytes() else null
    }

    suspend fun getText(id: String): String? = get(id)?.toString(Charsets.UTF_8)

    /** list 按 namespace */
    suspend fun list(namespace: String): List<CloudFileEntity> = withContext(Dispatchers.IO) {
        db.byNamespace(namespace)
    }

    suspend fun delete(id: String) {
        withContext(Dispatchers.IO) {
            // The row is read before deletion so that its namespace and key remain available for
            // the remote lookup.
            val rec = db.byId(id)
            rec?.localPath?.let { File(it).delete() }
            db.delete(id)
            // 删 PB 上的记录
            if (rec != null) deleteRemoteRecord(rec.namespace, rec.key)
        }
    }

    /**
     * return inside runCatching exits this whole function, because runCatching is inline.
     */
    private suspend fun deleteRemoteRecord(namespace: String, key: String) {
        runCatching {
            val auth = pbAuth(); if (auth.isBlank()) return
            // 转义过滤值里的引号，防止改写 filter
            fun q(s: String) = s.replace("\\", "\\\\").replace("'", "\\'")
            val searchUrl = "$pbBase/api/collections/$PB_COLLECTION/records".toHttpUrl().newBuilder()
                .addQueryParameter("filter", "(namespace='${q(namespace)}'&&key='${q(key)}')")
                .build()
            // Each matching record is removed with its own DELETE; a failed delete is ignored and
            // the loop continues.
            http.newCall(Request.Builder().url(searchUrl).header("Authorization", auth).build()).execute().use { r ->
                if (!r.isSuccessful) return
                val items = JSONObject(r.body?.string() ?: "{}").optJSONArray("items") ?: return
                for (i in 0 until items.length()) {
                    val id = items.optJSONObject(i)?.optString("id") ?: continue
                    runCatching { http.newCall(Request.Builder().url("$pbBase/api/collections/$PB_COLLECTION/records/$id").header("Authorization", auth).delete().build()).execute().close() }
                }
            }
        }
    }

    /** 按 namespace 删整组 */
    suspend fun deleteNamespace(namespace: String) {
        withContext(Dispatchers.IO) {
            // Local files and rows are removed, then each matching remote record is deleted.
            val recs = db.byNamespace(namespace)
            recs.forEach { File(it.localPath).delete() }
            db.deleteNamespace(namespace)
            recs.forEach { deleteRemoteRecord(it.namespace, it.key) }
        }
    }

    /** 清理已过期的文件 */
    suspend fun cleanupExpired() {
        withContext(Dispatchers.IO) {
            val exp = System.currentTimeMillis()
            // Each row the DAO reports as expired at the current millisecond time loses its file
            // and its row.
            db.expired(exp).forEach {
                File(it.localPath).delete()
                db.delete(it.id)
            }
        }
    }

    // ============== 远程 PB 同步 ==============

    /** 把字节传到 PB collection `agent_cloud_files`（失败静默，本地仍在） */
    private suspend fun asyncPushRemote(entity: CloudFileEntity, local: File) {
        withContext(Dispatchers.IO) {
            runCatching {
                val auth = pbAuth()
                // Without a token nothing is uploaded, and the row keeps an empty remoteUrl.
                if (auth.isBlank()) return@runCatching
                val body = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("namespace", entity.namespace)
                    .addFormDataPart("key", entity.key)
                    .addFormDataPart("mime", entity.mime)
                    .addFormDataPart("f", local.name, local.asRequestBody(entity.mime.toMediaType()))
                    .build()
                val req = Request.Builder()
                    .url("$pbBase/api/collections/$PB_COLLECTION/records")
                    .header("Authorization", auth).post(body).build()
                http.newCall(req).execute().use { r ->
                    if (r.isSuccessful && db.byId(entity.id) != null) {
                        val rec = JSONObject(r.body?.string() ?: "{}")
                        // The file field is the stored name, or an object holding it as filename.
                        // For example, record id abc with stored filename x.txt gives
                        // $pbBase/api/files/agent_cloud_files/abc/x.txt.
                        val remoteUrl = "$pbBase/api/files/$PB_COLLECTION/${rec.optString("id")}/${rec.optJSONObject("f")?.optString("filename", "") ?: rec.optString("f")}"
                        db.upsert(entity.copy(remoteUrl = remoteUrl))
                    }
                }
            }
        }
    }

    /**
     * Trailing slashes are trimmed so that appended paths never contain a double slash.
     */
    private val pbBase get() = SyncConfig.serverUrl.trimEnd('/')
    private fun pbAuth(): String {
        val sup = AccountCenter.superuserToken(pbBase)
        // A null token becomes "", which callers treat as "skip remote".
        return sup ?: ""
    }

    /**
     * Produces lowercase hex with two digits per byte, 64 characters in total.
     */
    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }
}
