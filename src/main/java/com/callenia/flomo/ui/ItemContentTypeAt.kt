/*
 * Adapts a per-session content-type function to index-based lookup. idx must be a valid index into
 * items, and a null result passes through unchanged.
 */
package com.callenia.flomo.ui

import com.callenia.flomo.ui.chat.ChatSession

// Maps a list index to the content type of the item at that index.
internal class ItemContentTypeAt(
    private val contentType: (ChatSession) -> Any?,
    private val items: List<ChatSession>,
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? =
        contentType(items[idx])
}
