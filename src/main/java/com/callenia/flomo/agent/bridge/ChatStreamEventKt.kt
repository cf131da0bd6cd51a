@file:JvmName("ChatStreamEventKt")

package com.callenia.flomo.agent.bridge

import com.callenia.flomo.agent.loop.AgentEvent

/** AgentEvent → ChatStreamEvent。TurnStart/Compacted/Usage 不外露（返回 null）。 */
fun AgentEvent.toChatStreamEvent(): ChatStreamEvent? = when (this) {
    is AgentEvent.TurnStart -> null
    is AgentEvent.Thinking -> ChatStreamEvent.Thinking(text)
    is AgentEvent.AnswerDelta -> ChatStreamEvent.AnswerDelta(delta)
    is AgentEvent.ToolStart -> ChatStreamEvent.Acting(name, args)
    is AgentEvent.ToolEnd -> ChatStreamEvent.Observe(name, result, durationMs, !result.startsWith("error"))
    is AgentEvent.AskUser -> ChatStreamEvent.AskUser(id, question, options)
    is AgentEvent.Authorize -> ChatStreamEvent.Authorize(id, action, detail)
    is AgentEvent.Compacted -> null
    is AgentEvent.Usage -> null
    is AgentEvent.Error -> ChatStreamEvent.Error(message)
}
