/*
 * Defines the Room row for one queued chat text, keyed by a caller-supplied string id.
 */
package com.callenia.flomo.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "chat_queue")
data class ChatQueueEntity(
    @PrimaryKey val id: String,
    val sessionId: String,
    val text: String,
    val paused: Boolean = false,
    val createdAt: Long,
)
