/*
 * Callers send the full history and tool list through complete for one model turn; ping reuses
 * that same call with no tools.
 */
package com.callenia.flomo.agent.core

/** 模型对话客户端抽象，对引擎隐藏协议差异。 */
interface ModelChat {

    /**
     * 发送一轮对话并拿回模型输出。
     *
     * @param onDelta 可选的增量回调，参数顺序 kind 在前、text 在后；默认为 no-op。
     */
    suspend fun complete(
        messages: List<ChatMessage>,
        tools: List<ToolSpec>,
        config: AgentConfig,
        onDelta: (DeltaKind, String) -> Unit = { _, _ -> },
    ): ChatOutcome

    /** 连通性自测：发一条简短 user 消息，返回模型文本回复。 */
    suspend fun ping(config: AgentConfig): String {
        val out = complete(listOf(ChatMessage(ChatRole.USER, text = "hi")), emptyList(), config)
        // A blank reply still proves the round trip worked, so it gets placeholder text.
        return out.message.text.ifBlank { "(空回复但链路通)" }
    }
}
