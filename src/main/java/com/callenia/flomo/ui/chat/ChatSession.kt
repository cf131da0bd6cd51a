/*
 * Immutable summary of one chat session, tied to its ACP session through acpSessionId.
 */
package com.callenia.flomo.ui.chat

data class ChatSession(
    val id: String,
    val title: String,
    val updatedAt: Long,
    val preview: String,
    val unread: Int = 0,
    val pinned: Boolean = false,
    val acpSessionId: String = "",   // ACP 侧 sessionId
)
