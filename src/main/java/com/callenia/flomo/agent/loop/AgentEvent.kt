package com.callenia.flomo.agent.loop

/**
 * AgentLoop 执行过程中向UI推送的"可观测事件"。
 * 统一在此定义。
 */
sealed interface AgentEvent {
    /** 第N轮prompt开始 */
    data class TurnStart(val turn: Int) : AgentEvent
    /** 模型推理 / 纯文本思考片段 */
    data class Thinking(val text: String) : AgentEvent
    /** 工具调用开始 */
    data class ToolStart(val name: String, val args: String) : AgentEvent
    /** 工具调用结束 */
    data class ToolEnd(val name: String, val result: String, val durationMs: Long = 0) : AgentEvent
    /** 本轮消耗的token用量 */
    data class Usage(val promptTokens: Int, val completionTokens: Int) : AgentEvent
    /** 触发压缩 从N条压到M条 */
    data class Compacted(val from: Int, val to: Int) : AgentEvent
    /** 需要用户授权 */
    data class Authorize(val id: String, val action: String, val detail: String) : AgentEvent
    /** 执行出错 */
    data class Error(val message: String) : AgentEvent
    /** 最终答案文本增量 */
    data class AnswerDelta(val delta: String) : AgentEvent
    /** Agent向用户提问 */
    data class AskUser(val id: String, val question: String, val options: List<String>) : AgentEvent
}
