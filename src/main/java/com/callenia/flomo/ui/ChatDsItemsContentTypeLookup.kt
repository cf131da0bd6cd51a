/*
 * Turns a per-item content-type function into an index-based one. An index outside items throws
 * from the list access.
 */
package com.callenia.flomo.ui

import com.callenia.flomo.ui.chat.ChatSession

// 按下标取条目并算出其 contentType
internal class ChatDsItemsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<ChatSession>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
