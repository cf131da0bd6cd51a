package com.callenia.flomo.agent.core

/** 一轮模型调用的结果：模型返回的消息（文本和/或工具调用）及用量信息。 */
data class ChatOutcome(
    val message: ChatMessage,     // 可能 text 不空、也可能带 toolCalls
    val promptTokens: Int,
    val completionTokens: Int,
    val stopReason: String,
)
