/*
 * Stores the messages shown in the chat screen, keyed by session id: suspending reads, upserts and
 * deletes, plus a Flow over one session's messages.
 */
package com.callenia.flomo.data

import kotlinx.coroutines.flow.Flow

interface ChatUiMessageDao {
    suspend fun bySession(sessionId: String): List<ChatUiMessageEntity>

    fun bySessionFlow(sessionId: String): Flow<List<ChatUiMessageEntity>>

    suspend fun clearSession(sessionId: String)

    suspend fun delete(msgId: String)

    suspend fun upsert(entity: ChatUiMessageEntity)
}
