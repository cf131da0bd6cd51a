/*
 * Restores chat state from the database on startup. Sessions, their messages and the queue are all
 * read first, then published into ChatRepository's state in one locked step. With no stored
 * sessions it creates a single default session and saves it. Messages are grouped per session and
 * sorted, and any left mid-stream are closed off.
 */
package com.callenia.flomo.data

import android.content.Context
import com.callenia.flomo.ui.chat.ChatSession
import com.callenia.flomo.ui.chat.QueueMsg
import com.callenia.flomo.ui.chat.ToolStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.chatRepositoryInit(context: Context) {
    val db = FlomoDatabase.get(context)
    val sessionEntities = db.chatSessionDao().all()
    // Runs one message query per session, and skips the queries when no sessions exist.
    val messageEntities = if (sessionEntities.isEmpty()) emptyList() else sessionEntities.flatMap { db.chatUiMessageDao().bySession(it.sessionId) }
    val queueEntities = db.chatQueueDao().all()
    // All state is written while holding stateLock, so readers never see sessions without their
    // messages or queue.
    synchronized(ChatRepository.stateLock) {
        with(ChatRepository) {
            if (sessionEntities.isEmpty()) {
                val s = ChatSession("main", "新对话", now(), "", 0)
                _sessions.value = listOf(s)
                _currentId.value = "main"
                // Runs on IO as a separate coroutine, so the save happens after the lock is
                // released and this function returns.
                launch(Dispatchers.IO) { persistSession(s) }
            } else {
                _sessions.value = sessionEntities.map { it.toModel() }
                // The current session is whichever comes first in the order the session DAO
                // returns.
                _currentId.value = _sessions.value.first().id
            }
            // Messages still streaming or with running tools are left over from an earlier run: stop them and mark the tools as interrupted.
            _messages.value = messageEntities.groupBy { it.sessionId }
                .mapValues { (_, rows) -> rows.sortedWith(chatMessageComparator()).map { it.toModel() } }
                .mapValues { (_, msgs) ->
                    msgs.map { msg ->
                        if (!msg.streaming && !msg.reasoningStreaming && msg.tools.none { it.status == ToolStatus.RUNNING }) return@map msg
                        // Only RUNNING tools become ERROR, and any result text they already have
                        // is kept.
                        msg.copy(streaming = false, reasoningStreaming = false, tools = msg.tools.map { if (it.status == ToolStatus.RUNNING) it.copy(status = ToolStatus.ERROR, result = it.result.ifBlank{"已中断"}) else it })
                    }
                }
            _queue.value = queueEntities.map { QueueMsg(it.id, it.text, it.paused) }
            // putAll adds to the existing queue-id-to-session-id map rather than replacing it.
            queueSids.putAll(queueEntities.associate { it.id to it.sessionId })
        }
    }
}
