/*
 * Defines one Room row in chat_ui_messages per chat message, keyed by msgId and grouped by
 * sessionId; the optional parts default to empty strings, so only the id, session, sender flag,
 * text and time are required.
 */
package com.callenia.flomo.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(tableName = "chat_ui_messages", indices = [Index("sessionId")])
data class ChatUiMessageEntity(
    @PrimaryKey val msgId: String,
    val sessionId: String,
    val isUser: Boolean,
    val text: String,
    val reasoning: String = "",
    val quoteJson: String = "",
    val toolsJson: String = "",
    val artifactsJson: String = "",
    val askOptionsJson: String = "",
    val needAuth: String = "",
    val resolved: String = "",
    val attachmentsJson: String = "",
    val time: Long,
)
