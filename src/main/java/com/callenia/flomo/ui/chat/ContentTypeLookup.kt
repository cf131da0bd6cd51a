/*
 * Picks a content type per chat message so lazy-list items reuse only matching layouts.
 */
package com.callenia.flomo.ui.chat

class ContentTypeLookup(
    private val items: List<ChatMsg>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        val msg = items[i]
        return when {
            // User is tested first, so a streaming user message still reports "user".
            msg.isUser -> "user"
            msg.streaming -> "streaming"
            else -> "ai"
        }
    }
}
