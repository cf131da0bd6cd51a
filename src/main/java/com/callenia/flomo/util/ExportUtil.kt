/*
 * Turns memos into export text, either Markdown with a timestamped header and a count or an
 * indented JSON array, and writes a string to a caller-chosen Uri as UTF-8.
 */
package com.callenia.flomo.util

import com.callenia.flomo.data.Memo

/** 导出:把 memo 序列化成 markdown 文本。 */
fun memosToMarkdown(memos: List<Memo>): String = buildString {
    append("# flomo 导出 · ${java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.CHINA).format(java.util.Date())}\n\n")
    append("共 ${memos.size} 条\n")
    for (memo in memos) {
        // The separator precedes every memo, including the first, so it also divides the count
        // line from the entries.
        append("\n---\n\n")
        append("## ").append(memo.title).append("\n\n")
        if (memo.body.isNotBlank()) append(memo.body).append("\n\n")
        memo.highlight?.let { append("==").append(it).append("==\n\n") }
        if (memo.tags.isNotEmpty()) append(memo.tags.joinToString(" ") { "#$it" }).append("\n")
    }
}

/** json:对象数组,字段对齐 Memo 模型。 */
fun memosToJson(memos: List<Memo>): String = org.json.JSONArray().apply {
    for (m in memos) {
        put(org.json.JSONObject().apply {
            put("title", m.title)
            put("body", m.body)
            // JSONObject.NULL keeps the highlight key present with a JSON null instead of dropping
            // it.
            put("highlight", m.highlight ?: org.json.JSONObject.NULL)
            put("tags", org.json.JSONArray(m.tags))
            put("linksTo", org.json.JSONArray(m.linksTo))
            put("createdAt", m.createdAt)
            put("timeText", m.timeText)
        })
    }
}.toString(2)

/** 把内容文本写进给定的 Uri。返回写入是否成功。 */
fun writeText(context: android.content.Context, uri: android.net.Uri, text: String): Boolean =
    runCatching {
        // A null stream or any thrown exception both yield false.
        context.contentResolver.openOutputStream(uri)?.use {
            it.write(text.toByteArray(Charsets.UTF_8)); true
        } ?: false
    }.getOrDefault(false)
