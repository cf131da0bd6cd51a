/*
 * Routes tool events to the sink registered for the current coroutine's SessionKey, or to the
 * global sink otherwise.
 */
package com.callenia.flomo.agent.loop

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext

/**
 * 工具执行事件的进程内桥接。工具执行时往这里推事件。
 * 按会话id索引的sink(sinks),emit按协程上下文的SessionKey取对应会话sink,
 * 取不到再回落全局sink。
 */
object ToolEventBridge {
    @Volatile var sink: ((AgentEvent) -> Unit)? = null
    /** 按会话id的sink表。attach注册/注销,emit经SessionKey取用。 */
    val sinks = ConcurrentHashMap<String, (AgentEvent) -> Unit>()

    /** 注册(或注销)某会话的sink。null=注销该会话条目。 */
    fun attach(sid: String, sink: ((AgentEvent) -> Unit)?) {
        // Attaching again with the same sid replaces the earlier sink.
        if (sink == null) sinks.remove(sid) else sinks[sid] = sink
    }

    suspend fun emit(ev: AgentEvent) {
        // runCatching swallows any exception from the lookup or the sink, so emit never throws to
        // its caller.
        runCatching {
            // 取会话隔离的sink(按协程上下文 SessionKey),无则回落全局sink。
            val id = coroutineContext[SessionKey]?.id
            val s = (if (id != null) sinks[id] else null) ?: sink
            s?.invoke(ev)
        }
    }
}
