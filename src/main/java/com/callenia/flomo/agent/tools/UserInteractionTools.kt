/*
 * Registers two agent tools that suspend until the user answers: user.ask puts a question with
 * optional choices, and user.confirm asks approval for an irreversible action. Each execution
 * makes a short random id, stores a CompletableDeferred under it in pending, emits an event
 * through ToolEventBridge, and waits. The answering side calls resolve with the same id to
 * complete the wait. If no answer arrives within ten minutes, the tool returns a fixed fallback
 * text instead. register must run before either tool can be found in ToolRegistry.
 */
package com.callenia.flomo.agent.tools

import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.agent.loop.AgentEvent
import com.callenia.flomo.agent.loop.ToolEventBridge
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * 用户交互工具：user.ask（问用户并等待回答）/ user.confirm（授权确认）。
 * 工具执行时挂起等待，通过 resolve 填充答案。
 */
object UserInteractionTools {

    /** askId -> Deferred<answer> */
    val pending = ConcurrentHashMap<String, CompletableDeferred<String>>()

    fun register() {
        ToolRegistry.register(object : AgentTool {
            override val name = "user.ask"
            override val description = "向用户提问并等待回答（需要用户决策/选择时使用）。返回用户的回答文本。"
            override val schema = JSONObject()
                .put("type", "object")
                .put("properties", JSONObject()
                    .put("question", JSONObject().put("type", "string").put("description", "要问用户的问题"))
                    .put("options", JSONObject().put("type", "array").put("items", JSONObject().put("type", "string"))
                        .put("description", "可选项（可省略，省略则用户自由输入）"))
                )
                .put("required", JSONArray(listOf("question")))

            override suspend fun execute(args: JSONObject): String {
                val id = "ask_" + UUID.randomUUID().toString().take(8)
                val q = args.optString("question").ifBlank { "请选择" }
                // Blank entries are dropped, and a missing options array yields an empty list,
                // which leaves the user free to type any answer.
                val opts = args.optJSONArray("options")?.let { arr ->
                    (0 until arr.length()).mapNotNull { i -> arr.optString(i).takeIf { it.isNotBlank() } }
                } ?: emptyList()
                return await(id, AgentEvent.AskUser(id, q, opts), "（用户超时未回答，已跳过）")
            }
        })

        ToolRegistry.register(object : AgentTool {
            override val name = "user.confirm"
            override val description = "执行不可逆操作（删除/覆盖/发送/支付等）前向用户二次确认。返回 '允许' 或 '拒绝'。"
            override val schema = JSONObject()
                .put("type", "object")
                .put("properties", JSONObject()
                    .put("action", JSONObject().put("type", "string").put("description", "操作名，如 memo.delete"))
                    .put("detail", JSONObject().put("type", "string").put("description", "影响面说明（会展示给用户）"))
                )
                .put("required", JSONArray(listOf("action", "detail")))

            override suspend fun execute(args: JSONObject): String {
                val id = "auth_" + UUID.randomUUID().toString().take(8)
                val action = args.optString("action").ifBlank { "执行操作" }
                val detail = args.optString("detail").ifBlank { "该操作不可逆" }
                return await(id, AgentEvent.Authorize(id, action, detail), "（用户超时未确认，已取消操作）")
            }
        })
    }

    suspend fun await(id: String, event: AgentEvent, defaultAnswer: String): String {
        val deferred = CompletableDeferred<String>()
        // The deferred is stored before the event is emitted, so a resolve that comes right after
        // emit still finds its entry.
        pending[id] = deferred
        try {
            ToolEventBridge.emit(event)
            val answer = withTimeoutOrNull(600_000) { // 10 分钟超时
                deferred.await()
            }
            return answer ?: defaultAnswer
        } finally {
            // The entry is removed on the answered, timed-out and cancelled paths. After that, a
            // late resolve for this id finds nothing and returns false.
            pending.remove(id)
        }
    }

    fun resolve(id: String, answer: String): Boolean {
        // Removing before completing means only the first resolve for an id delivers an answer.
        // Any repeat, or an unknown id, returns false.
        val d = pending.remove(id) ?: return false
        d.complete(answer)
        return true
    }
}
