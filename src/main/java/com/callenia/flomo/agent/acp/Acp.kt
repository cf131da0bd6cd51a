/*
 * The ACP message model the client and the chat screens read: the kinds of session/update
 * notifications, tool and permission kinds, one parsed update, and the mapping of local loop
 * events into the same update form.
 */
package com.callenia.flomo.agent.acp

import com.callenia.flomo.agent.loop.AgentEvent
import org.json.JSONArray
import org.json.JSONObject

/** ACP 消息模型：session/update 解析与本地循环事件映射。 */
object Acp {

    /** session/update 的 sessionUpdate 种类。 */
    enum class UpdateKind {
        /**
         * Kinds that parseUpdate assigns from the sessionUpdate string; any string it does not
         * recognise becomes IGNORED instead of being dropped, so callers still receive an update
         * object for it.
         */
        IGNORED, THOUGHT, THOUGHT_CHUNK, PLAN, AVAILABLE_COMMANDS, CONFIG_OPTION, CURRENT_MODE,
        SESSION_INFO_UPDATE, USAGE_UPDATE, USER_MESSAGE_CHUNK, TOOL_CALL, TOOL_CALL_UPDATE, AGENT_MESSAGE_CHUNK
    }

    /** 工具调用状态（线上值 pending / in_progress / completed / failed）。 */
    enum class ToolStatus { PENDING, IN_PROGRESS, COMPLETED, FAILED }

    /** 权限选项种类（线上值 allow_once / allow_always / reject_once / reject_always）。 */
    enum class PermissionKind { ALLOW_ONCE, ALLOW_ALWAYS, REJECT_ONCE, REJECT_ALWAYS }

    /** 一条解析后的更新。 */
    data class SessionUpdate(
        val kind: UpdateKind,
        val text: String = "",
        val toolName: String = "",
        val toolCallId: String = "",
        val rawContent: String = "",
        val toolStatus: ToolStatus = ToolStatus.PENDING,
    )

    /** 解析 params.update；缺 sessionUpdate 时返回 null。 */
    fun parseUpdate(update: JSONObject): SessionUpdate? {
        /**
         * optString gives "" when sessionUpdate is missing, and that case returns null for the
         * whole update. Both "config_option_update" and "config_options_update" map to
         * CONFIG_OPTION.
         */
        val kind = when (update.optString("sessionUpdate")) {
            "" -> return null
            "agent_message_chunk" -> UpdateKind.AGENT_MESSAGE_CHUNK
            "agent_thought_chunk" -> UpdateKind.THOUGHT_CHUNK
            "agent_thought" -> UpdateKind.THOUGHT
            "user_message_chunk" -> UpdateKind.USER_MESSAGE_CHUNK
            "tool_call" -> UpdateKind.TOOL_CALL
            "tool_call_update" -> UpdateKind.TOOL_CALL_UPDATE
            "plan" -> UpdateKind.PLAN
            "available_commands_update" -> UpdateKind.AVAILABLE_COMMANDS
            "config_option_update", "config_options_update" -> UpdateKind.CONFIG_OPTION
            "current_mode_update" -> UpdateKind.CURRENT_MODE
            "session_info_update" -> UpdateKind.SESSION_INFO_UPDATE
            "usage_update" -> UpdateKind.USAGE_UPDATE
            else -> UpdateKind.IGNORED
        }
        /**
         * Status is read for every kind, not only tool kinds. A missing or unknown value falls
         * back to PENDING, so non-tool updates also carry PENDING.
         */
        val status = when (update.optString("status")) {
            "in_progress" -> ToolStatus.IN_PROGRESS
            "completed" -> ToolStatus.COMPLETED
            "failed" -> ToolStatus.FAILED
            else -> ToolStatus.PENDING
        }
        // 工具：rawInput（调用）或 rawOutput（结果），缺省取 content 文本
        val raw = when (kind) {
            // A tool call's payload is its rawInput, and a tool call update's payload is its
            // rawOutput. Every other kind gets null here and falls back to the content text below.
            UpdateKind.TOOL_CALL -> update.opt("rawInput")
            UpdateKind.TOOL_CALL_UPDATE -> update.opt("rawOutput")
            else -> null
        }
        /**
         * The joined content text is computed once and used twice: as the update's text, and as
         * rawContent whenever no raw payload is present.
         */
        val contentText = contentText(update.opt("content"))
        /**
         * A JSON null is treated like a missing key. A string payload is kept as it is; an object
         * or array is serialised, so rawInput {"path":"a"} becomes the text {"path":"a"}.
         */
        val rawContent = when (raw) {
            null, JSONObject.NULL -> contentText
            is String -> raw
            else -> raw.toString()
        }
        /**
         * toolName uses title and falls back to the kind field when title is blank; if both are
         * missing it is "". toolCallId is "" for updates that have none.
         */
        return SessionUpdate(
            kind = kind,
            text = contentText,
            toolName = update.optString("title").ifBlank { update.optString("kind") },
            toolCallId = update.optString("toolCallId"),
            rawContent = rawContent,
            toolStatus = status,
        )
    }

    // content 为 ContentBlock、或 tool 的 [{type:"content", content:{…}}] 列表时，拼出其中的文本
    private fun contentText(c: Any?): String = when (c) {
        is JSONObject -> c.optJSONObject("content")?.let { contentText(it) } ?: c.optString("text")
        is JSONArray -> (0 until c.length()).joinToString("") { contentText(c.opt(it)) }
        else -> ""
    }

    /** 本地循环事件 → 更新形；无对应者返回 null。 */
    fun fromLoopEvent(event: AgentEvent, id: String): SessionUpdate? = when (event) {
        is AgentEvent.AnswerDelta -> SessionUpdate(UpdateKind.AGENT_MESSAGE_CHUNK, text = event.delta)
        is AgentEvent.Thinking -> SessionUpdate(UpdateKind.THOUGHT_CHUNK, text = event.text)
        is AgentEvent.ToolStart -> SessionUpdate(
            UpdateKind.TOOL_CALL, toolName = event.name, toolCallId = id,
            rawContent = event.args, toolStatus = ToolStatus.IN_PROGRESS,
        )
        is AgentEvent.ToolEnd -> SessionUpdate(
            UpdateKind.TOOL_CALL_UPDATE, toolName = event.name, toolCallId = id, rawContent = event.result,
            toolStatus = if (event.result.startsWith("error")) ToolStatus.FAILED else ToolStatus.COMPLETED,
        )
        else -> null
    }
}
