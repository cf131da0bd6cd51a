package com.callenia.flomo.agent.core

/** 统一对话消息（引擎内部格式）。不同 [ModelChat] 实现把它映射到各自的请求体。 */
data class ChatMessage(
    val role: ChatRole,
    val text: String = "",                 // 消息文本
    val toolCalls: List<ToolCallOut> = emptyList(),   // assistant 发起的工具调用
    val toolCallId: String = "",           // 工具结果消息回填对应 ToolCallOut.id
    val name: String = "",                 // 工具结果消息的工具名
    val images: List<ModelImage> = emptyList(),       // 消息附带的图片（多模态输入）
)
