/*
 * Sorts sessions with larger updatedAt first by swapping the arguments to compareValues; equal
 * values compare as equal.
 */
package com.callenia.flomo.ui

import com.callenia.flomo.ui.chat.ChatSession

// Orders sessions by updatedAt, newest first.
internal class ChatSessionUpdatedAtDescending : Comparator<ChatSession> {
    override fun compare(
        first: ChatSession,
        second: ChatSession,
    ): Int =
        compareValues(second.updatedAt, first.updatedAt)
}
