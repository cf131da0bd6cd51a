/*
 * Declares the agent entry point: run adds one user message (with optional images) to the
 * session history and streams AgentEvents to onEvent, while the other methods manage that history.
 */
package com.callenia.flomo.agent.loop

import com.callenia.flomo.agent.core.ChatMessage

/** 一个Agent的执行入口 */
interface AgentLoop {
    suspend fun run(userText: String, dataUris: List<String> = emptyList(),
                    onEvent: (AgentEvent) -> Unit = {}): String
    /** 当前会话历史大小 */
    fun historySize(): Int
    /** 导出供持久化的会话历史 */
    fun historyForPersist(): List<ChatMessage>
    /** 从持久化历史恢复会话 */
    fun restoreHistory(history: List<ChatMessage>)
    /** 清空会话历史(新对话) */
    fun reset()
}
