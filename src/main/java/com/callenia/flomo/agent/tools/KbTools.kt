/*
 * Registers four agent tools that report on, search, rebuild and upgrade the knowledge-base index
 * of the user's memos. Each tool is an anonymous AgentTool that captures the Context passed to
 * register and hands its work to KbRepository. OnnxEmbedder decides whether the on-device model is
 * available. Every tool returns plain text for the agent. Search indexes missing memos before
 * querying, and upgrade rebuilds the index only after the model is confirmed ready.
 */
package com.callenia.flomo.agent.tools

import android.content.Context
import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.agent.kb.OnnxEmbedder
import com.callenia.flomo.data.KbRepository
import org.json.JSONArray
import org.json.JSONObject

/**
 * 知识库向量索引管理工具。
 */
object KbTools {

    fun register(context: Context) {
        ToolRegistry.register(object : AgentTool {
            override val name = "kb.status"
            override val description = "知识库索引状态：memo 总数 / 已向量索引数。"
            override val schema = JSONObject().put("type", "object")
            override suspend fun execute(arguments: JSONObject): String {
                // The status supplies the total, lexical and vector counts used by the hints and
                // the reply below.
                val s = KbRepository.status(context)

                // Explain which embedder path will run and how to unlock more.
                val embedderDesc = if (OnnxEmbedder.isModelReady(context))
                    "端侧 ONNX（bge-small-zh 384 维，离线）"
                else
                    "远程链（未配置可用通道时自动降级为词法-only）"

                // Each hint starts with its own newline, so zero, one or both can follow the
                // embedder line. For example, total 10 and lexical 7 gives a hint that 3 memos are
                // pending.
                val nextStep = buildString {
                    if (s.vector == 0) append("\n提示: kb.upgrade 可下载端侧模型并全量重建，解锁离线语义检索")
                    if (s.lexical < s.total) append("\n提示: ${s.total - s.lexical} 条待索引（kb.search 会先自动增量索引）")
                }

                return "memo 总数: ${s.total}\n词法索引: ${s.lexical}\n向量索引: ${s.vector}\n嵌入器: $embedderDesc$nextStep"
            }
        })
        ToolRegistry.register(object : AgentTool {
            override val name = "kb.search"
            override val description = "按语义检索用户的历史笔记（向量检索，非关键词匹配）。返回相关度最高的 topK 条（标题+摘要+相似度）。"
            override val schema = JSONObject().put("type", "object")
                .put("properties", JSONObject()
                    .put("query", JSONObject().put("type", "string"))
                    .put("topK", JSONObject().put("type", "integer")))
                .put("required", JSONArray(listOf("query")))
            override suspend fun execute(arguments: JSONObject): String {
                // optString yields an empty string when query is absent, so ifBlank rejects a
                // missing, empty or whitespace-only query alike.
                val query = arguments.optString("query").ifBlank { throw IllegalArgumentException("缺少参数 query") }
                // topK defaults to 5 and is clamped, so 0 becomes 1 and 50 becomes 20.
                val topK = arguments.optInt("topK", 5).coerceIn(1, 20)
                // Make sure new memos are indexed before searching.
                KbRepository.indexMissing(context)
                val hits = KbRepository.search(context, query, topK)
                // An explicit message is returned instead of an empty string when nothing matches.
                if (hits.isEmpty()) return "无语义相关的笔记。"
                // Hits are separated by a blank line, and each score is rounded to two decimals,
                // so 0.8734 shows as 0.87.
                return hits.joinToString("\n\n") { h ->
                    "#${h.memoId} ${h.title}（相关度 ${"%.2f".format(h.score)}）\n${h.snippet}"
                }
            }
        })
        ToolRegistry.register(object : AgentTool {
            override val name = "kb.reindex"
            override val description = "全量重建知识库向量索引（清空后重嵌所有笔记，消耗嵌入 API 配额，平时不需要）。"
            override val schema = JSONObject().put("type", "object")
            override suspend fun execute(arguments: JSONObject): String {
                val s = KbRepository.reindexAll(context)
                // The dimension-mismatch count is appended only when it is nonzero.
                return "重建完成：总数 ${s.total}，本次嵌入 ${s.embedded}，失败 ${s.failed}" +
                       if (s.dimMismatch > 0) "，维度失配 ${s.dimMismatch}" else ""
            }
        })

        // One-tap upgrade from lexical fallback to on-device semantic embeddings.
        ToolRegistry.register(object : AgentTool {
            override val name = "kb.upgrade"
            override val description = "升级知识库为离线语义检索：下载端侧嵌入模型（约 24MB，mesh 云盘）并全量重建向量索引。首次使用建议执行一次。"
            override val schema = JSONObject().put("type", "object")
            override suspend fun execute(arguments: JSONObject): String {
                // If the model cannot be ensured, the tool returns early and the existing index is
                // left untouched.
                val ready = OnnxEmbedder.ensureModel(context)
                if (!ready) return "模型下载失败（mesh 云盘不可达？）稍后重试。"

                val s = KbRepository.reindexAll(context)
                // Unlike kb.reindex, this reply omits the dimension-mismatch count.
                return "升级完成：端侧语义检索已启用（384 维）。总数 ${s.total}，本次嵌入 ${s.embedded}，失败 ${s.failed}"
            }
        })
    }
}
