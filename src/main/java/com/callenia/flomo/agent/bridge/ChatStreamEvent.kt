/*
 * Defines the events a chat turn streams out: reasoning text, answer fragments, tool calls and
 * their results, questions and authorization requests for the user, artifacts, and the end states
 * Done, Cancelled and Error.
 */
package com.callenia.flomo.agent.bridge

/**
 * 聊天协程内部传递用事件。
 * 与 [com.callenia.flomo.agent.loop.AgentEvent] 一一对应，但 tool 事件细化成 Acting/Observe。
 */
sealed interface ChatStreamEvent {
    data class Thinking(val text: String) : ChatStreamEvent
    data class AnswerDelta(val delta: String) : ChatStreamEvent
    data class Acting(val name: String, val argsJson: String) : ChatStreamEvent
    /**
     * The ok flag is set by the AgentEvent mapping, which treats a tool result as failed only when
     * it starts with "error".
     */
    data class Observe(
        val name: String,
        val result: String,
        val durationMs: Long,
        val ok: Boolean,
    ) : ChatStreamEvent
    data class AskUser(val id: String, val question: String, val options: List<String>) : ChatStreamEvent
    data class Authorize(val id: String, val action: String, val detail: String) : ChatStreamEvent

    /** 文件制品：一组带名称、内容和类型的任务产物。 */
    abstract class Artifact : ChatStreamEvent {
        abstract val items: List<Item>
        abstract class Item {
            abstract val name: String
            abstract val content: String
            abstract val kind: String
        }
    }
    data object Done : ChatStreamEvent
    /** 本轮被取消。 */
    data object Cancelled : ChatStreamEvent
    data class Error(val message: String) : ChatStreamEvent
}
