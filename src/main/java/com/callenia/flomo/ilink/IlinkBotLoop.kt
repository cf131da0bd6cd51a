/*
 * Runs one background loop that polls iLink for new messages, stores the returned cursor, and
 * passes each non-blank message text to AgentRuntime, sending the answer back to its sender. start
 * creates the scope under a lock and launches loop; stop cancels it. Messages are handled one
 * after another inside the loop, so a slow agent answer delays the next poll.
 */
package com.callenia.flomo.ilink

import android.content.Context
import android.util.Log
import com.callenia.flomo.agent.bridge.AgentRuntime
import com.callenia.flomo.agent.core.AgentConfig
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * iLink 入站消息轮询 + 转发管线：
 * getupdates 拉取消息，交给 AgentRuntime.ask，结果经 iLink 回发。
 */
object IlinkBotLoop {

    /**
     * A non-null, active scope means the loop is running; stop cancels it and sets it back to
     * null.
     */
    @JvmField var scope: CoroutineScope? = null

    fun isRunning() = scope?.isActive == true

    fun start(context: Context) {
        val app = context.applicationContext
        synchronized(this) {
            if (isRunning()) return
            // With no saved token the loop is never started.
            if (IlinkSession.token(app).isBlank()) return
            val s = CoroutineScope(SupervisorJob() + Dispatchers.IO + CoroutineName("ilink-bot-loop"))
            scope = s
            s.launch { loop(app) }.invokeOnCompletion {
                synchronized(this) { if (scope === s) { s.cancel(); scope = null } }
            }
        }
    }

    fun stop() = synchronized(this) { scope?.cancel(); scope = null }

    suspend fun loop(context: Context) {
        var backoff = 0
        while (coroutineContext.isActive) {
            try {
                val token = IlinkSession.token(context)
                val base = IlinkSession.baseUrl(context)
                if (token.isBlank()) return
                val r = IlinkClient.getUpdates(token, base, IlinkSession.cursor(context))
                // The cursor is saved before any message is handled, so a failure partway through
                // a batch does not fetch that batch again.
                IlinkSession.saveCursor(context, r.nextCursor)
                for (m in r.messages) if (m.text.isNotBlank()) handle(context, token, base, m)
                backoff = 0
            } catch (c: CancellationException) {
                // Cancellation is rethrown so that stop ends the loop instead of counting as a
                // polling error.
                throw c
            } catch (e: Exception) {
                Log.w("ilink_loop", "轮询异常: ${e.message}")
                // The first failure waits 5 s, the second 15 s, and every later one 60 s. A
                // successful poll resets this to 5 s.
                delay(longArrayOf(5_000, 15_000, 60_000)[backoff.coerceAtMost(2)])
                backoff++
            }
        }
    }

    suspend fun handle(context: Context, token: String, base: String, m: IlinkClient.IlinkMessage) {
        Log.d("ilink_loop", "in: ${m.text.take(60)}")
        if (AgentConfig.attach(context).typingEnabled) {
            withContext(Dispatchers.IO) { IlinkClient.sendTyping(token, base, m.fromUserId) }
        }
        val reply = AgentRuntime.ask(context, m.text)
        withContext(Dispatchers.IO) {
            IlinkClient.sendMessage(token, base, m.fromUserId, m.contextToken, reply)
        }
        Log.d("ilink_loop", "out: ${reply.take(60)}")
    }

    /** 绕过 iLink 通道与 token，直接把一条文本交给 AgentRuntime 处理。 */
    suspend fun injectMock(context: Context, text: String): String =
        AgentRuntime.ask(context, text)
}
