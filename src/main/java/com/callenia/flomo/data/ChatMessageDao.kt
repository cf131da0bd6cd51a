/*
 * Stores chat messages keyed by session id as suspending calls: insert one message, read or count
 * a session's messages, or clear the whole session.
 */
package com.callenia.flomo.data

interface ChatMessageDao {
    suspend fun bySession(sessionId: String): List<ChatMessageEntity>

    suspend fun clearSession(sessionId: String)

    suspend fun count(sessionId: String): Int

    suspend fun insert(entity: ChatMessageEntity)
}
