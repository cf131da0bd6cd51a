package com.callenia.flomo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The sessionId index lets queries filtering by session avoid a full table scan.
 */
@Entity(tableName = "chat_messages", indices = [Index("sessionId")])
data class ChatMessageEntity(
    @PrimaryKey(autoGenerate = true) val rowId: Int = 0,
    val sessionId: String,
    val role: String,
    val text: String,
    @ColumnInfo(defaultValue = "") val toolCallId: String = "",
    @ColumnInfo(defaultValue = "") val toolName: String = "",
    @ColumnInfo(defaultValue = "") val toolCallsJson: String = "",
    @ColumnInfo(defaultValue = "") val imagesJson: String = "",
    val createdAt: Long,
)
