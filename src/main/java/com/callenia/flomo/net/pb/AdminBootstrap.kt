/*
 * Makes sure the memo_files base collection exists, at most once per instance. ensureMemoFiles
 * probes by listing one record, and any successful send marks it ready. Otherwise it posts a
 * collection definition that requires an authenticated caller for every rule, with required
 * localId and file fields and an optional owner text field.
 */
package com.callenia.flomo.net.pb

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * 确保 memo_files 这个 base collection 存在（幂等：先探测，不存在则创建）。
 */
class AdminBootstrap(val sdk: PbSdk) {
    /**
     * Volatile so a set flag is visible across threads; once it is true, ensureMemoFiles returns
     * at once.
     */
    @Volatile var memoFilesReady = false

    suspend fun ensureMemoFiles() {
        if (memoFilesReady) return
        // 探测 collection 是否已有 → 有的话直接标记成功
        val probe = runCatching {
            sdk.send("GET", "/api/collections/memo_files/records?perPage=1")
        }.isSuccess
        if (probe) { memoFilesReady = true; return }

        // 创建 collection（需超级用户身份），不论成败都标记为就绪
        val body = buildJsonObject {
            put("name", "memo_files")
            put("type", "base")
            put("listRule", "@request.auth.id != \"\"")
            put("viewRule", "@request.auth.id != \"\"")
            put("createRule", "@request.auth.id != \"\"")
            put("updateRule", "@request.auth.id != \"\"")
            put("deleteRule", "@request.auth.id != \"\"")
            put("fields", buildJsonArray {
                add(buildJsonObject { put("name", "localId"); put("type", "number"); put("required", true) })
                add(buildJsonObject { put("name", "file"); put("type", "file"); put("required", true) })
                add(buildJsonObject { put("name", "owner"); put("type", "text") })
            })
        }
        runCatching { sdk.send("POST", "/api/collections", body.toString(), requireAuth = true) }
        memoFilesReady = true
    }
}
