/*
 * Wraps a per-session key function as an index lookup; an index outside items throws before key
 * runs.
 */
package com.callenia.flomo.ui

import com.callenia.flomo.ui.chat.ChatSession

// Maps a list index to the key of the item at that index.
internal class ItemKeyAt(
    private val key: (ChatSession) -> Any,
    private val items: List<ChatSession>,
) : (Int) -> Any {
    override fun invoke(idx: Int): Any =
        key(items[idx])
}
