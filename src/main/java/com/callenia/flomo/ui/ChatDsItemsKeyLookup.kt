/*
 * Turns a per-item key function into an index-based one. An index outside items throws from the
 * list access.
 */
package com.callenia.flomo.ui

import com.callenia.flomo.ui.chat.ChatSession

// 按下标取条目并算出其 key
internal class ChatDsItemsKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<ChatSession>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
