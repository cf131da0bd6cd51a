/*
 * Stores chat sessions as suspending calls, with a Flow over all of them for observers. Besides
 * upsert, lookup and delete by id, it renames a session, sets its pinned flag, raises or clears
 * its unread count, and touch records a preview text with a time.
 */
package com.callenia.flomo.data

import kotlinx.coroutines.flow.Flow

interface ChatSessionDao {
    suspend fun all(): List<ChatSessionEntity>

    fun allFlow(): Flow<List<ChatSessionEntity>>

    suspend fun bumpUnread(sessionId: String)

    suspend fun byId(id: String): ChatSessionEntity?

    suspend fun clearUnread(sessionId: String)

    suspend fun delete(sessionId: String)

    suspend fun rename(sessionId: String, newTitle: String)

    suspend fun setPinned(sessionId: String, pinned: Boolean)

    suspend fun touch(sessionId: String, preview: String, updatedAt: Long)

    suspend fun upsert(session: ChatSessionEntity)
}
