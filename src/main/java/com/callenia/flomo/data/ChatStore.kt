/*
 * Persists agent chat history per session through the database's chat message DAO. Each message
 * becomes an entity in which tool calls and images are stored as JSON array strings, or an empty
 * string when there are none. sync clears a session and then writes the given history again, load
 * reads a session back, and fork copies one session into another. Every public call runs on
 * Dispatchers.IO.
 */
package com.callenia.flomo.data

import android.content.Context
import androidx.room.withTransaction
import com.callenia.flomo.agent.core.ChatMessage
import com.callenia.flomo.agent.core.ChatRole
import com.callenia.flomo.agent.core.ToolCallOut
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Agent 聊天记录的**会话级**持久化。
 *
 * - 每个 session 独立一组消息；[MAIN_SESSION] 为默认会话。
 * - [sync] 整体重写某会话。
 * - [fork] 把一个会话的全部消息复制到另一个会话。
 */
object ChatStore {

    /** 默认会话 id。 */
    const val MAIN_SESSION = "main"

    /**
     * The DAO is looked up again on each call and nothing is cached in this object.
     */
    private fun dao(context: Context): ChatMessageDao = FlomoDatabase.get(context).chatMessageDao()

    /** ChatMessage ↔ ChatMessageEntity 转换。 */
    private fun toEntity(sessionId: String, m: ChatMessage): ChatMessageEntity {
        // Each tool call becomes an object with id, name and arguments keys, which toMessage reads
        // back by the same names.
        val toolCallsJson = if (m.toolCalls.isEmpty()) "" else JSONArray().apply {
            m.toolCalls.forEach { tc ->
                put(JSONObject().put("id", tc.id).put("name", tc.name).put("arguments", tc.argumentsJson))
            }
        }.toString()
        // 用 JSON 数组保存图片列表
        val imagesJson = if (m.images.isEmpty()) "" else JSONArray(m.images).toString()
        // createdAt is taken when the entity is built, so sync and fork stamp rows with the time
        // of writing, not the message's first time.
        return ChatMessageEntity(
            sessionId = sessionId,
            role = m.role.name,
            text = m.text,
            toolCallId = m.toolCallId,
            toolName = m.name,
            toolCallsJson = toolCallsJson,
            imagesJson = imagesJson,
            createdAt = System.currentTimeMillis()
        )
    }

    private fun toMessage(e: ChatMessageEntity): ChatMessage {
        // A blank column means no tool calls, and a missing arguments key becomes "{}".
        val toolCalls = if (e.toolCallsJson.isBlank()) emptyList() else {
            val arr = JSONArray(e.toolCallsJson)
            // 非对象的数组元素会被跳过
            (0 until arr.length()).mapNotNull { i ->
                arr.optJSONObject(i)?.let { o ->
                    ToolCallOut(o.optString("id"), o.optString("name"), o.optString("arguments", "{}"))
                }
            }
        }
        val images = if (e.imagesJson.isBlank()) emptyList() else {
            val arr = JSONArray(e.imagesJson)
            (0 until arr.length()).mapNotNull { arr.optString(it) }
        }
        // ChatRole.valueOf throws if the stored role string is not the name of a ChatRole
        // constant.
        return ChatMessage(
            role = ChatRole.valueOf(e.role),
            text = e.text,
            toolCalls = toolCalls,
            toolCallId = e.toolCallId,
            name = e.toolName,
            images = images
        )
    }

    /** 用 [history] 整体重写 [sessionId] 的记录，持久化当前上下文。 */
    suspend fun sync(context: Context, sessionId: String, history: List<ChatMessage>) = withContext(Dispatchers.IO) {
        val d = dao(context)
        // Clearing first means that repeated syncs of the same history replace the rows instead of
        // duplicating them.
        FlomoDatabase.get(context).withTransaction {
            d.clearSession(sessionId)
            history.forEach { d.insert(toEntity(sessionId, it)) }
        }
    }

    /** 读取 [sessionId] 的持久化消息。 */
    suspend fun load(context: Context, sessionId: String = MAIN_SESSION): List<ChatMessage> = withContext(Dispatchers.IO) {
        dao(context).bySession(sessionId).map { toMessage(it) }
    }

    /** 清空 [sessionId] 的历史记录。 */
    suspend fun clear(context: Context, sessionId: String = MAIN_SESSION): Unit = withContext(Dispatchers.IO) {
        dao(context).clearSession(sessionId)
    }

    /** 把 [fromId] 会话的全部消息复制到 [toId]。 */
    suspend fun fork(context: Context, fromId: String, toId: String) = withContext(Dispatchers.IO) {
        val d = dao(context)
        // Rows are appended to toId without clearing it, so forking into a session that has
        // messages keeps its old ones first.
        d.bySession(fromId).forEach { e ->
            d.insert(toEntity(toId, toMessage(e)))
        }
    }
}
