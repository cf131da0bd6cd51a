/*
 * Stores queued chat items as suspending calls, with a Flow over all items for observers; entries
 * are upserted, deleted by id, or cleared for a whole session.
 */
package com.callenia.flomo.data

import kotlinx.coroutines.flow.Flow

interface ChatQueueDao {
    suspend fun all(): List<ChatQueueEntity>

    fun allFlow(): Flow<List<ChatQueueEntity>>

    suspend fun clearSession(sessionId: String)

    suspend fun delete(id: String)

    suspend fun upsert(entity: ChatQueueEntity)
}
