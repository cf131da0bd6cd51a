/*
 * Runs one user question through AgentRuntime and mirrors its streamed events into a Compose chat
 * list. Each event becomes an Acp update: tool calls add TOOL rows, tool results fill the matching
 * row, and message chunks grow one ASSISTANT row. When ask returns, the final reply replaces the
 * streamed text, an error becomes an assistant row, and busy is cleared at the end.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.callenia.flomo.agent.acp.Acp
import com.callenia.flomo.agent.bridge.AgentRuntime

private suspend fun runAgentQuestion(
    context: Context,
    q: String,
    items: SnapshotStateList<ChatUiItem>,
    busy: MutableState<Boolean>
) {
    // Holds the assistant row that is receiving chunks, so later chunks append to it instead of
    // adding rows.
    var assistantRow: ChatUiItem? = null
    try {
        val final = AgentRuntime.ask(context, q) { event ->
            val toolIdx = items.count { it.role == ChatUiItem.Role.TOOL }
            // Events that map to no update leave only this lambda, and the stream keeps going.
            val update = Acp.fromLoopEvent(event, id = "t$toolIdx") ?: return@ask
            when (update.kind) {
                Acp.UpdateKind.IGNORED,
                Acp.UpdateKind.THOUGHT,
                Acp.UpdateKind.THOUGHT_CHUNK,
                Acp.UpdateKind.PLAN,
                Acp.UpdateKind.AVAILABLE_COMMANDS,
                Acp.UpdateKind.CONFIG_OPTION,
                Acp.UpdateKind.CURRENT_MODE,
                Acp.UpdateKind.SESSION_INFO_UPDATE,
                Acp.UpdateKind.USAGE_UPDATE,
                Acp.UpdateKind.USER_MESSAGE_CHUNK -> {
                    // 不渲染
                }
                Acp.UpdateKind.TOOL_CALL -> {
                    // A THINKING placeholder is removed once a tool starts.
                    items.removeAll { it.role == ChatUiItem.Role.THINKING }
                    items.add(ChatUiItem(role = ChatUiItem.Role.TOOL,
                        toolName = update.toolName, toolCallId = update.toolCallId))
                }
                Acp.UpdateKind.TOOL_CALL_UPDATE -> {
                    // If no row has this call id, the last unfinished row with the same tool name
                    // is used; if neither matches, the update is dropped.
                    val target = items.lastOrNull { it.role == ChatUiItem.Role.TOOL && it.toolCallId == update.toolCallId }
                        ?: items.lastOrNull { it.role == ChatUiItem.Role.TOOL && it.toolName == update.toolName && it.toolResult == null }
                    if (target != null) {
                        target.toolResult = update.rawContent.take(120)
                        target.toolOk = update.toolStatus != Acp.ToolStatus.FAILED
                    }
                }
                Acp.UpdateKind.AGENT_MESSAGE_CHUNK -> {
                    if (update.text.isNotBlank()) {
                        val currentRow = assistantRow
                        // A new row starts when none exists, the old one was removed from the
                        // list, or busy is already false.
                        if (currentRow == null || currentRow !in items || !busy.value) {
                            ChatUiItem(role = ChatUiItem.Role.ASSISTANT, text = update.text).also {
                                items.add(it); assistantRow = it
                            }
                        } else {
                            currentRow.text += update.text
                        }
                    }
                }
            }
        }
        items.removeAll { it.role == ChatUiItem.Role.THINKING }
        val last = assistantRow
        // A blank final reply keeps the streamed text and adds no row.
        if (last != null && last in items) {
            // 以最终回复覆盖流式拼接的文本
            if (final.isNotBlank()) last.text = final
        } else if (final.isNotBlank()) {
            items.add(ChatUiItem(role = ChatUiItem.Role.ASSISTANT, text = final))
        }
    } catch (e: Exception) {
        items.removeAll { it.role == ChatUiItem.Role.THINKING }
        items.add(ChatUiItem(role = ChatUiItem.Role.ASSISTANT, text = "出错了：${e.message}"))
    } finally {
        // Runs after both success and failure, so busy is cleared either way.
        busy.value = false
    }
}
