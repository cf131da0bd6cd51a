package com.callenia.flomo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 对话会话的持久化 Room 实体。
 *
 * [preview] 是会话的预览文本，[unread] 是未读数，清除时为 0。
 */
@Entity(tableName = "chat_sessions")
data class ChatSessionEntity(
    @PrimaryKey val sessionId: String,
    val title: String,
    val preview: String,
    val updatedAt: Long,
    val createdAt: Long,
    val unread: Int = 0,
    val pinned: Boolean = false,
    @ColumnInfo(defaultValue = "") val acpSessionId: String = "",
)
