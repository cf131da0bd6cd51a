/*
 * Exposes memo, tag, statistics, sync and configuration operations as named capabilities, each
 * pairing an id, a summary and a parameter schema with a handler that turns a JSONObject of
 * arguments into a JSONObject result. registerAll must run once with a MemoRepo before callers use
 * the registry, since every handler captures that repo and reads or writes through it. Required
 * arguments are read through reqString and reqInt, which throw IllegalArgumentException when a
 * value is missing, and memo results are serialized through memoJson so every operation returns
 * the same memo shape.
 */
package com.callenia.flomo.capability

import com.callenia.flomo.data.Memo
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.data.SyncConfig
import com.callenia.flomo.net.pb.AccountCenter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 卡片域能力集合 —— 把 MemoRepo 的能力**自描述**地注册进 CapabilityRegistry。
 */
object MemoCapabilities {

    /**
     * Capabilities are registered in a fixed order; capability.list builds its manifest when it is
     * called, not when it is registered, so it lists everything registered by that time.
     */
    fun registerAll(repo: MemoRepo) {
        // The tag regex stops at '#', whitespace, an ASCII comma or a full-width comma. For
        // example, "Buy milk #home,#work\nnotes" gives tags home and work, the title "Buy milk
        // #home,#work" (the first line cut to 30 characters) and the body "notes" (the later
        // lines, joined and trimmed).
        CapabilityRegistry.register(
            Capability(
                id = "memo.create",
                summary = "创建一条卡片。text 首行作标题，#标签 自动解析。",
                paramsSchema = CapabilityRegistry.schema(
                    "text" to "卡片内容，支持 #标签", required = listOf("text")
                ),
                handler = { args ->
                    val text = reqString(args, "text")
                    val tags = Regex("#([^#\\s,，]+)").findAll(text).map { it.groupValues[1] }.toList()
                    val title = text.lines().first().take(30)
                    repo.add(
                        Memo(
                            0, title, text.lines().drop(1).joinToString("\n").trim(),
                            null, tags, 0, 0, "刚刚"
                        )
                    )
                    JSONObject().put("ok", true)
                }
            )
        )

        // Results keep the order that allOnce returns. The limit is applied after filtering, so
        // with the default of 10 the handler returns at most the first ten matches.
        CapabilityRegistry.register(
            Capability(
                id = "memo.search",
                summary = "全文搜索卡片（标题/正文/标签）。",
                paramsSchema = CapabilityRegistry.schema(
                    "q" to "关键词", "limit" to "返回条数，默认 10", required = listOf("q")
                ),
                handler = { args ->
                    val q = reqString(args, "q")
                    val all = repo.allOnce()
                    val hits = all.filter {
                        // Matching is case-insensitive substring matching, so q = "Work" also hits
                        // the tag "homework".
                        it.title.contains(q, true) || it.body.contains(q, true) ||
                            it.tags.any { t -> t.contains(q, true) }
                    }.take(args.optInt("limit", 10))
                    JSONObject().put("count", hits.size).put("items", JSONArray(hits.map { memoJson(it) }))
                }
            )
        )

        // A missing or blank tag is turned into null, which switches the filter off. Tag matching
        // here is exact and case-sensitive, unlike memo.search.
        CapabilityRegistry.register(
            Capability(
                id = "memo.list",
                summary = "列出卡片（可按标签过滤），创建时间倒序。",
                paramsSchema = CapabilityRegistry.schema(
                    "tag" to "可选，按标签过滤", "limit" to "返回条数，默认 20"
                ),
                handler = { args ->
                    val tag = args.optString("tag").ifBlank { null }
                    val all = repo.allOnce()
                    val items = all.filter { tag == null || it.tags.any { t -> t == tag } }
                        .sortedByDescending { it.createdAt }
                        .take(args.optInt("limit", 20))
                    JSONObject().put("count", items.size).put("items", JSONArray(items.map { memoJson(it) }))
                }
            )
        )

        // An unknown id throws IllegalArgumentException. The outgoing and backlinks fields are
        // only the sizes of the lists the repo returns.
        CapabilityRegistry.register(
            Capability(
                id = "memo.get",
                summary = "按 id 取单张卡片（含出链/入链计数）。",
                paramsSchema = CapabilityRegistry.schema(
                    "id" to "卡片 id", required = listOf("id")
                ),
                handler = { args ->
                    val id = reqInt(args, "id")
                    val m = repo.byId(id) ?: throw IllegalArgumentException("memo 不存在")
                    memoJson(m).put("outgoing", repo.outgoing(m.id).size).put("backlinks", repo.backlinks(m.id).size)
                }
            )
        )

        // The id in the result is taken from the memo that was looked up, not copied from the raw
        // argument.
        CapabilityRegistry.register(
            Capability(
                id = "memo.delete",
                summary = "软删除卡片（进回收站，App 内可恢复）。",
                paramsSchema = CapabilityRegistry.schema(
                    "id" to "卡片 id", required = listOf("id")
                ),
                handler = { args ->
                    val id = reqInt(args, "id")
                    val m = repo.byId(id) ?: throw IllegalArgumentException("memo 不存在")
                    repo.delete(m)
                    JSONObject().put("ok", true).put("deleted_id", m.id)
                }
            )
        )

        // The map keeps tags in the order they are first seen and does not sort them by count. A
        // tag that appears twice on one memo is counted twice.
        CapabilityRegistry.register(
            Capability(
                id = "tag.list",
                summary = "列出全部标签及计数。",
                paramsSchema = CapabilityRegistry.schema(),
                handler = { _ ->
                    val counts = mutableMapOf<String, Int>()
                    for (m in repo.allOnce()) for (t in m.tags) counts[t] = (counts[t] ?: 0) + 1
                    JSONObject().put(
                        "items", JSONArray(counts.map { (t, n) -> JSONObject().put("tag", t).put("count", n) })
                    )
                }
            )
        )

        // Both figures are computed on each call, and total is the size of allOnce.
        CapabilityRegistry.register(
            Capability(
                id = "stats.summary",
                summary = "统计概览：总卡片数、连续记录天数。",
                paramsSchema = CapabilityRegistry.schema(),
                handler = { _ ->
                    JSONObject().put("total", repo.allOnce().size).put("streak_days", repo.streak())
                }
            )
        )

        // The total is read after both sync steps, so it reflects any memos the pull added.
        CapabilityRegistry.register(
            Capability(
                id = "sync.run",
                summary = "手动触发云端同步（推+拉，PocketBase）。",
                paramsSchema = CapabilityRegistry.schema(),
                handler = { _ ->
                    // 先拉后推；任一步失败都不影响另一步。
                    val failed = withContext(Dispatchers.IO) {
                        // runCatching catches any exception from the pull and keeps the
                        // result, so the push still runs.
                        val pull = runCatching { repo.pullFromCloud() }
                        // A failure in either step makes the response report ok as false.
                        val push = runCatching { repo.syncToCloud() }
                        pull.isFailure || push.isFailure
                    }
                    JSONObject().put("ok", !failed).put("total", repo.allOnce().size)
                }
            )
        )

        // If key names something other than the three entries, cfg.opt returns null and org.json's
        // put drops that key, so the result is an empty object.
        CapabilityRegistry.register(
            Capability(
                id = "config.get",
                summary = "读取配置（server/signedIn/realtime）；账号邮箱与密码一律不返回（v3.59.0：此前已配对的 Agent 可读到管理员邮箱）。",
                paramsSchema = CapabilityRegistry.schema(
                    "key" to "可选，只取某一项：server/signedIn/realtime"
                ),
                handler = { args ->
                    val cfg = JSONObject()
                        .put("server", SyncConfig.serverUrl)
                        .put("signedIn", AccountCenter.state.value.signedIn)
                        .put("realtime", SyncConfig.realtimeEnabled)
                    val key = args.optString("key")
                    if (key.isBlank()) cfg else JSONObject().put(key, cfg.opt(key))
                }
            )
        )

        // ---- 能力自描述：Agent 自省入口 ----
        CapabilityRegistry.register(
            Capability(
                id = "capability.list",
                summary = "列出全部可用能力（Agent 自省入口）。",
                paramsSchema = CapabilityRegistry.schema(),
                handler = { _ -> CapabilityRegistry.manifest() }
            )
        )
    }

    // ---- helpers ----
    fun memoJson(m: Memo): JSONObject = JSONObject()
        .put("id", m.id).put("title", m.title).put("body", m.body)
        .put("tags", JSONArray(m.tags)).put("created_at", m.createdAt)
        .put("time_text", m.timeText)

    /**
     * optString returns an empty string for a missing key, so a missing value and a blank one are
     * both rejected. Non-string values such as numbers are returned as their text.
     */
    fun reqString(a: JSONObject, k: String): String {
        val v = a.optString(k)
        if (v.isBlank()) throw IllegalArgumentException("缺少参数 $k")
        return v
    }

    /**
     * The has check separates a missing key from a bad value. getInt then throws JSONException
     * when the value cannot be converted to an int, while a numeric string such as "5" is
     * accepted.
     */
    fun reqInt(a: JSONObject, k: String): Int {
        if (!a.has(k)) throw IllegalArgumentException("缺少参数 $k")
        return a.getInt(k)
    }
}
