package com.callenia.flomo.agent.core

/** 模型发起的工具调用。 */
data class ToolCallOut(
    val id: String,
    val name: String,
    val argumentsJson: String,    // 工具入参 JSON 串
)
