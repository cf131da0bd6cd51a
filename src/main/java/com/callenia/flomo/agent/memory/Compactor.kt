/*
 * Folds the older part of a long conversation into one summary message written by the model. The
 * system messages at the head stay, the recent tail stays, and the cut is placed at a user message
 * so an assistant tool call is never parted from its tool results.
 */
package com.callenia.flomo.agent.memory

import com.callenia.flomo.agent.core.ChatMessage
import com.callenia.flomo.agent.core.ChatRole

/** 上下文压缩器：超过阈值时把旧对话折叠为一条摘要。[summarize] 由模型完成。 */
class Compactor(private val summarize: suspend (List<ChatMessage>) -> String) {

    suspend fun compactIfNeeded(
        history: MutableList<ChatMessage>,
        threshold: Int,
        onCompacted: (before: Int, after: Int) -> Unit,
    ) {
        if (threshold <= 0 || history.size <= threshold) return
        val head = history.takeWhile { it.role == ChatRole.SYSTEM }.size
        // 保留最近一半；切点向前挪到 USER 消息，保证 tool_calls 与其结果不被拆开
        var cut = (history.size - threshold / 2).coerceAtMost(history.size - 1)
        while (cut > head && history[cut].role != ChatRole.USER) cut--
        if (cut <= head + 1) return
        val old = history.subList(head, cut).toList()
        val transcript = old.joinToString("\n") { m ->
            val calls = if (m.toolCalls.isEmpty()) "" else " [调用 " + m.toolCalls.joinToString { "${it.name}(${it.argumentsJson})" } + "]"
            "${m.role.name}${if (m.name.isNotBlank()) "(${m.name})" else ""}: ${m.text.take(800)}$calls"
        }
        val summary = summarize(listOf(
            ChatMessage(ChatRole.SYSTEM, "把下面的对话压缩成简短要点摘要：保留用户目标、已得结论、工具结果中的关键数据和未完成事项。只输出摘要。"),
            ChatMessage(ChatRole.USER, transcript),
        )).ifBlank { transcript.take(2000) }
        val before = history.size
        history.subList(head, cut).clear()
        history.add(head, ChatMessage(ChatRole.SYSTEM, "[此前对话摘要]\n$summary"))
        onCompacted(before, history.size)
    }
}
