/*
 * Carries a session id in the coroutine context, letting event emitters running under it find that
 * session's sink.
 */
package com.callenia.flomo.agent.loop

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * 按会话隔离ToolEventBridge的sink。把会话id放进协程上下文,事件发射点(emit)按此id取
 * 对应会话的sink。
 */
class SessionKey(val id: String) : AbstractCoroutineContextElement(SessionKey) {
    companion object : CoroutineContext.Key<SessionKey>
}
