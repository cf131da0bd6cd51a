/*
 * What AgentRuntime.sendToAgent streams to the agent chat screen: answer text as it grows, an
 * error that ends the turn, and the end of the turn.
 */
package com.callenia.flomo.ui.screens

/** 本地 Agent 一轮回复的流式事件。 */
sealed interface AgentStreamEvent {
    data class Delta(val chunk: String) : AgentStreamEvent
    data class Error(val message: String) : AgentStreamEvent
    data object Done : AgentStreamEvent
}
