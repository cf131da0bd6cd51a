/*
 * Pulls memos from other mesh devices over HTTP and stores only the ones missing locally in Room.
 * Each pull has two steps. First it fetches a manifest of keys and compares them with the cloudKey
 * values already stored. Then it requests just the missing keys from /api/pull and inserts each
 * memo returned. pullKnowledge targets the configured hub, pullFrom targets one host:port, and
 * syncAllPeers runs pullFrom over every route peer and sums the counts, all sharing one client and
 * the meshJson decoder.
 */
package com.callenia.flomo.mesh

import android.content.Context
import android.util.Log
import com.callenia.flomo.data.FlomoDatabase
import com.callenia.flomo.data.MemoDao
import com.callenia.flomo.data.MemoEntity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * SyncClient —— Tailnet 内去中心化同步的拉端。
 *
 * 协议 `/api/manifest` + `/api/pull`（`?keys=` 增量）：向对端或知识库枢纽增量拉取，按
 * `MemoEntity.cloudKey` 去重入库，幂等不重复。
 */
object SyncClient {

    /**
     * Shared by every request here; the 5 s connect timeout makes an unreachable peer fail fast
     * instead of stalling a sync loop.
     */
    @JvmField
    val http = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Resolves the DAO on every call; nothing is cached in this object.
     */
    fun daoOf(context: Context): MemoDao = FlomoDatabase.get(context).memoDao()

    /**
     * Returns how many memos were inserted, or 0 when the hub lists nothing new; a non-2xx status
     * throws IllegalStateException carrying the code.
     */
    suspend fun pullKnowledge(context: Context): Int = withContext(Dispatchers.IO) {
        val hubAddr = MeshConfig.load(context).hubAddr

        val manResp = http.newCall(Request.Builder().url("http://$hubAddr/api/manifest").build()).execute()
        if (!manResp.isSuccessful) {
            manResp.close()
            throw IllegalStateException("hub manifest HTTP ${manResp.code}")
        }
        val manifest = meshJson.decodeFromString(
            MeshManifest.serializer(),
            manResp.body!!.string(),
        )
        manResp.close()

        val dao = daoOf(context)
        // 本地已有的 cloudKey，用于只拉取缺少的条目
        val existingKeys = runBlocking { dao.getAllFlow().first() }.map { it.cloudKey }.toSet()
        val needKeys = manifest.memos.filter { it.key !in existingKeys }
        if (needKeys.isEmpty()) return@withContext 0

        val pullResp = http.newCall(
            Request.Builder()
                .url("http://$hubAddr/api/pull?keys=${needKeys.joinToString(",") { it.key }}")
                .build(),
        ).execute()
        if (!pullResp.isSuccessful) {
            pullResp.close()
            throw IllegalStateException("hub pull HTTP ${pullResp.code}")
        }
        val payload = meshJson.decodeFromString(
            MeshPullResponse.serializer(),
            pullResp.body!!.string(),
        )
        pullResp.close()

        var inserted = 0
        runBlocking {
            // Each memo body is cut to 2000 characters and its highlight is null. Tags get a 知识库
            // prefix, so [x,y] becomes "知识库,x,y". A createdAt of 0 or less is replaced by the
            // current time.
            payload.memos.forEach { full ->
                dao.insert(
                    MemoEntity(
                        0L,
                        full.title,
                        // 知识库正文只取前 2000 字符
                        full.body.take(2000),
                        null,
                        (listOf("知识库") + full.tags).joinToString(","),
                        0,
                        0,
                        "来自知识库:${manifest.device}",
                        full.createdAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
                        cloudKey = full.key,
                    ),
                )
                inserted++
            }
        }
        // docs is the full manifest size, not the number requested.
        Log.i("flomo_mesh", "pullKnowledge $hubAddr docs=${manifest.memos.size} inserted=$inserted")
        inserted
    }

    /**
     * 从对端 host:port 拉取 manifest，按 `cloudKey` 去重后增量拉取缺少的条目写入 Room（幂等不重复）。
     * 可点名 [keys]（空=全量）。返回新插入条数。
     */
    suspend fun pullFrom(
        context: Context,
        host: String,
        port: Int = 28890,
        keys: Set<String> = emptySet(),
    ): Int {
        // A non-empty keys set narrows the manifest itself, e.g. {a,b} gives
        // /api/manifest?keys=a,b; an empty set asks for everything.
        val base = "http://$host:$port/api/manifest"
        val url = if (keys.isEmpty()) base else "$base?keys=${keys.joinToString(",")}"
        val manResp = http.newCall(Request.Builder().url(url).build()).execute()
        if (!manResp.isSuccessful) {
            manResp.close()
            throw IllegalStateException("manifest HTTP ${manResp.code}")
        }
        val manifest = meshJson.decodeFromString(MeshManifest.serializer(), manResp.body!!.string())
        manResp.close()

        // 本地已有的 cloudKey，用于只拉取缺少的条目
        val existingKeys = runBlocking { daoOf(context).getAllFlow().first() }.map { it.cloudKey }.toSet()
        val needKeys = manifest.memos.filter { it.key !in existingKeys }.map { it.key }
        if (needKeys.isEmpty()) return 0

        // use closes the response even when the status check throws.
        val payload = http.newCall(
            Request.Builder()
                .url("http://$host:$port/api/pull?keys=${needKeys.joinToString(",")}")
                .build(),
        ).execute().use { r ->
            if (!r.isSuccessful) throw IllegalStateException("pull HTTP ${r.code}")
            meshJson.decodeFromString(MeshPullResponse.serializer(), r.body!!.string())
        }

        var inserted = 0
        runBlocking {
            // Unlike the hub path, the body is kept whole, an empty highlight becomes null, tags
            // get no prefix, and the source label takes the device from the pull response rather
            // than the manifest.
            payload.memos.forEach { full ->
                daoOf(context).insert(
                    MemoEntity(
                        0L,
                        full.title,
                        full.body,
                        full.highlight?.takeIf { it.isNotEmpty() },
                        full.tags.joinToString(","),
                        0,
                        0,
                        "来自 mesh:${payload.device}",
                        full.createdAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
                        cloudKey = full.key,
                    ),
                )
                inserted++
            }
        }
        Log.i("flomo_mesh", "pullFrom $host inserted=$inserted")
        return inserted
    }

    /**
     * 遍历 Tailnet 路由中的对端虚拟 IP（排除本机与空值并去重），逐个 [pullFrom]；
     * 某个对端失败只记录日志并继续下一个。返回总插入条数。
     */
    suspend fun syncAllPeers(context: Context): Int {
        // Drops any CIDR suffix so the comparison with route IPs is on bare addresses.
        val self = MeshController.selfVirtualIp().substringBefore('/')
        var total = 0
        // Reads the current route state once, so peers appearing mid-loop are not visited; blanks
        // and self are removed and duplicates collapsed so each IP is pulled once.
        val peers = MeshController.status.value.state.routes
            .map { it.virtualIp.substringBefore('/') }
            .filter { it.isNotBlank() && it != self }
            .distinct()
        for (ip in peers) {
            // Any exception from one peer is caught and logged, so total only grows by peers that
            // finished.
            runCatching {
                total += pullFrom(context, ip)
            }.exceptionOrNull()?.let { e ->
                // 单个对端失败不影响其他对端
                Log.w("flomo_mesh", "sync $ip fail: ${e.message}")
            }
        }
        return total
    }
}
