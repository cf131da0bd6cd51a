/*
 * Declares the agent entry point: run drives one session from prior history and streams
 * AgentEvents to onEvent, while the other methods manage that history.
 */
package com.callenia.flomo.agent.loop

/** 一个Agent的执行入口 */
interface AgentLoop {
    suspend fun run(sessionId: String, history: List<TurnMessage> = emptyList(),
                    onEvent: (AgentEvent) -> Unit = {}): AgentResult
    /** 当前会话历史大小 */
    fun historySize(): Int
    /** 导出供持久化的会话历史 */
    fun historyForPersist(): List<TurnMessage>
    /** 从持久化历史恢复会话 */
    fun restoreHistory(history: List<TurnMessage>)
    /** 清空会话历史(新对话) */
    fun reset()
}
