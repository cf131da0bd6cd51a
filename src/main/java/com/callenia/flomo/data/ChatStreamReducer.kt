/*
 * Folds one streaming event into a ChatMsg and returns an updated copy, so callers apply events in
 * arrival order, as in msg = msg.reduce(event). Thinking events set thinkStartMs once. The first
 * answer delta, Done, or the helper settleThinkSeconds turns the elapsed time into whole seconds,
 * rounded up. For example, 1500 ms gives (1500 + 999) / 1000 = 2, and anything under a second
 * becomes 1. Tool runs are appended on Acting and later matched by name on Observe. Done, Error
 * and Cancelled all clear the streaming and thinking flags.
 */
package com.callenia.flomo.data

import com.callenia.flomo.agent.bridge.ChatStreamEvent
import com.callenia.flomo.ui.chat.Artifact
import com.callenia.flomo.ui.chat.ChatMsg
import com.callenia.flomo.ui.chat.ToolRun
import com.callenia.flomo.ui.chat.ToolStatus

/**
 * 流式事件到消息模型的归约。
 */
fun ChatMsg.reduce(e: ChatStreamEvent): ChatMsg = when (e) {
    is ChatStreamEvent.Thinking -> copy(
        reasoning = reasoning + e.text, thinking = true,
        thinkStartMs = if (thinkStartMs == 0L) System.currentTimeMillis() else thinkStartMs,
    )
    is ChatStreamEvent.AnswerDelta -> copy(
        thinking = false,
        thinkSeconds = if (thinkSeconds > 0) thinkSeconds else settleThinkSeconds(this),
        text = text + e.delta, streaming = true,
    )
    is ChatStreamEvent.Acting -> {
        // 调用工具前已输出的文本并入思考内容，正文清空
        val base = if (text.isBlank()) this
                   else copy(reasoning = (reasoning + (if (reasoning.isBlank()) "" else "\n") + text).trim(), text = "")
        // The id uses the tool count before this append, so the first "search" call becomes
        // "tool_0_search" and the next one "tool_1_search". Within this reducer the list only
        // grows, so ids stay distinct inside one message.
        base.copy(thinking = false, tools = base.tools + ToolRun(
            id = "tool_${base.tools.size}_${e.name}", name = e.name,
            status = ToolStatus.RUNNING, argsJson = e.argsJson,
        ))
    }
    is ChatStreamEvent.Observe -> {
        // 优先取同名且仍在运行的最近一次，否则取同名的最近一次
        val idx = tools.indexOfLast { it.name == e.name && it.status == ToolStatus.RUNNING }
            .takeIf { it >= 0 } ?: tools.indexOfLast { it.name == e.name }.takeIf { it >= 0 }
        // For tools [search RUNNING, search SUCCESS, read RUNNING], Observe("search") updates
        // index 0. If no tool has that name, idx is null, no index equals it, and the list comes
        // back unchanged.
        copy(tools = tools.mapIndexed { i, t ->
            if (i == idx) t.copy(status = if (e.ok) ToolStatus.SUCCESS else ToolStatus.ERROR,
                                  result = e.result, durationMs = e.durationMs) else t
        })
    }
    is ChatStreamEvent.AskUser -> copy(
        streaming = true, askOptions = e.options,
        text = (text + (if (text.isBlank()) "" else "\n") + e.question).trim(), resolved = "",
    )
    is ChatStreamEvent.Authorize -> copy(
        streaming = true, needAuth = e.detail,
        text = (text + (if (text.isBlank()) "" else "\n") + e.action).trim(), resolved = "",
    )
    is ChatStreamEvent.Artifact -> copy(
        artifacts = artifacts + e.items.map { Artifact(it.kind, it.name, it.content) },
    )
    // Keeps a duration already settled by an earlier answer delta. If thinking never started,
    // thinkStartMs is 0 and the result is 0.
    ChatStreamEvent.Done -> copy(streaming = false,
        thinking = false, thinkSeconds = if (thinkSeconds > 0) thinkSeconds else settleThinkSeconds(this))
    is ChatStreamEvent.Error -> copy(streaming = false, thinking = false,
        text = (text + (if (text.isBlank()) "" else "\n") + "⚠ ${e.message}").trim())
    // Any tool still RUNNING is closed as ERROR, and it gets a fallback result only when it has
    // none. The placeholder text applies only to a message with no visible text yet.
    ChatStreamEvent.Cancelled -> copy(streaming = false, thinking = false,
        text = text.ifBlank { "（已停止生成）" },
        tools = tools.map { if (it.status == ToolStatus.RUNNING) it.copy(
            status = ToolStatus.ERROR, result = it.result.ifBlank { "已中断" }) else it })
}

// 结束思考时算思考时长（秒），向上取整且至少 1s
private fun settleThinkSeconds(msg: ChatMsg): Int =
    if (msg.thinkStartMs > 0)
        (((System.currentTimeMillis() - msg.thinkStartMs + 999) / 1000).toInt()).coerceAtLeast(1)
    else 0
