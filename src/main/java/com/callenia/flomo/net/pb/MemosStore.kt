/*
 * Wraps the memos collection's record endpoints in suspend calls on the shared sdk, and every call
 * requires auth. push serializes a memo, removes the system fields through stripReadOnly and then
 * chooses PATCH or POST. pull, cloudKeyIndex and remoteIdIndex all read through listViaSend, which
 * decodes one GET page by hand. ensureCloudKeyColumn adds the cloudKey column to the collection
 * schema, and patchCloudKey and cloudKeyIndex rely on that column. Both schema and backfill calls
 * swallow any failure.
 */
package com.callenia.flomo.net.pb

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * MemosStore — memos 集合 CRUD。
 *
 * 服务端身份 = PB recordId。
 */
class MemosStore(private val sdk: PbSdk) {

    /**
     * explicitNulls=false and encodeDefaults=false leave null and default-valued properties out of
     * pushed bodies, and ignoreUnknownKeys lets decoding skip server fields that RemoteMemo does
     * not declare.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = false }

    /** push：把本地 memo 上 PB；传 cloudId 走 update，null 走 create，返回 PB recordId。 */
    suspend fun push(memo: RemoteMemo, cloudId: String?): String {
        // id 写 cloudId（create 时为空串），序列化后由 stripReadOnly 去掉
        val bodyJson = stripReadOnly(json.encodeToString(RemoteMemo.serializer(), memo.copy(cloudId ?: "", memo.localId)))
        // A non-null cloudId targets that record with PATCH. Null creates a new record with POST,
        // and the server assigns its id.
        val resp: JsonObject = if (cloudId != null) {
            sdk.send("PATCH", "/api/collections/memos/records/$cloudId", bodyJson, requireAuth = true) as JsonObject
        } else {
            sdk.send("POST", "/api/collections/memos/records", bodyJson, requireAuth = true) as JsonObject
        }
        // The id is taken from the response, not from the input, so a create returns the new
        // record id. A response without id throws PbError.Decode.
        return resp["id"]?.jsonPrimitive?.content ?: throw PbError.Decode("push 响应缺 id")
    }

    /** pullAll：拉全量（分页，perPage=200）。 */
    suspend fun pullAll(): List<RemoteMemo> = pull(PbQuery().perPage(200).sort("localId"), null)

    /**
     * 通用分页拉取：遍历所有页，可选 filter。
     */
    suspend fun pull(base: PbQuery, filter: String?): List<RemoteMemo> {
        val all = mutableListOf<RemoteMemo>()
        var page = 1
        while (true) {
            // Pages are requested from base one at a time, starting at 1, and their items are
            // appended in page order.
            val q = base.page(page)
            if (filter != null) q.filter(filter)
            val res: PbPage<RemoteMemo> = listViaSend(q)
            all += res.items
            // Only hasMore from the decoded page ends the loop, and nothing else caps the number
            // of requests.
            if (!res.hasMore) break
            page++
        }
        return all
    }

    /** listViaSend：拿 JsonObject 后手动解码 items 和分页信息。 */
    suspend fun listViaSend(query: PbQuery): PbPage<RemoteMemo> {
        val qs = query.encode()
        // An empty encoded query leaves the path without "?".
        val path = "/api/collections/memos/records" + if (qs.isEmpty()) "" else "?$qs"
        val resp: JsonObject = sdk.send("GET", path, requireAuth = true) as JsonObject
        // A missing items array is read as an empty page rather than an error.
        val itemsArr = resp["items"]?.jsonArray ?: JsonArray(emptyList())
        val items: List<RemoteMemo> = itemsArr.map { json.decodeFromJsonElement(RemoteMemo.serializer(), it.jsonObject) }
        // Absent paging fields fall back to page 1, perPage 30 and zero totals. totalItems is read
        // as text and parsed, so a non-numeric value also becomes 0.
        return PbPage(
            items = items,
            page = resp["page"]?.jsonPrimitive?.int ?: 1,
            perPage = resp["perPage"]?.jsonPrimitive?.int ?: 30,
            totalItems = resp["totalItems"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L,
            totalPages = resp["totalPages"]?.jsonPrimitive?.int ?: 0,
        )
    }

    /**
     * remoteIdIndex：拉远端 localId→recordId 映射（分页拉全量，perPage=200）。
     * localId<=0 或 id 为空的记录不入索引。
     */
    suspend fun remoteIdIndex(): Map<Long, String> {
        val all = pullAll()
        // Records with a localId of 0 or below, or with a blank id, are dropped. If two records
        // share a localId, associate keeps the last one seen.
        return all
            .filter { it.localId > 0 && it.id.isNotBlank() }
            .associate { it.localId to it.id }
    }

    /**
     * cloudKeyIndex：分页扫全远端 cloudKey→PB recordId。
     * 空键不入索引。
     */
    suspend fun cloudKeyIndex(): Map<String, String> {
        val out = mutableMapOf<String, String>()
        var page = 1
        while (true) {
            val res = listViaSend(PbQuery().perPage(200).sort("cloudKey").page(page))
            for (m in res.items) {
                // Blank keys are skipped. If two records share a key, the one read later
                // overwrites the earlier entry.
                if (m.cloudKey.isNotBlank()) out[m.cloudKey] = m.id
            }
            if (!res.hasMore) break
            page++
        }
        return out
    }

    /**
     * ensureCloudKeyColumn：确保远端 memos 集合有 cloudKey 字段。
     * 已有字段 → 幂等跳过；缺 → PATCH /api/collections/memos 补 cloudKey（text 字段）。
     * 失败不抛。
     */
    suspend fun ensureCloudKeyColumn() {
        try {
            val c = sdk.send("GET", "/api/collections/memos", requireAuth = true) as JsonObject
            // Without a fields array the method returns and sends no PATCH.
            val fields = c["fields"] as? JsonArray ?: return
            val exists = fields.any { (it as? JsonObject)?.get("name")?.jsonPrimitive?.content == "cloudKey" }
            if (exists) return
            // 补 cloudKey 字段（保留原有字段，只追加）
            val newFields = fields + buildJsonObject {
                put("name", JsonPrimitive("cloudKey"))
                put("type", JsonPrimitive("text"))
            }
            val patch = buildJsonObject { put("fields", JsonArray(newFields)) }.toString()
            sdk.send("PATCH", "/api/collections/memos", patch, requireAuth = true)
        } catch (_: Throwable) {
            // 非致命：失败忽略
        }
    }

    /**
     * patchCloudKey：给已存在的远端记录（recordId）回填 cloudKey。失败不抛。
     */
    suspend fun patchCloudKey(cloudId: String, cloudKey: String) {
        try {
            // The body holds only cloudKey, so the record's other fields are not part of the
            // update.
            val body = JsonObject(mapOf("cloudKey" to JsonPrimitive(cloudKey))).toString()
            sdk.send("PATCH", "/api/collections/memos/records/$cloudId", body, requireAuth = true)
        } catch (_: Throwable) {
            // 非致命：回填失败忽略
        }
    }

    /** delete：硬删远端记录。 */
    suspend fun delete(cloudId: String): Any =
        sdk.send("DELETE", "/api/collections/memos/records/$cloudId", requireAuth = true)

    /**
     * stripReadOnly：PATCH/CREATE body 移除 read-only 系统字段（id / updated / created）。
     */
    fun stripReadOnly(bodyJson: String): String {
        // The body must parse to a JSON object, otherwise the cast throws.
        val obj = json.parseToJsonElement(bodyJson) as JsonObject
        val filtered = obj.toMutableMap()
        // Removing an absent key does nothing, so a body without these fields passes through
        // unchanged.
        filtered.remove("id"); filtered.remove("updated"); filtered.remove("created")
        return JsonObject(filtered).toString()
    }
}
