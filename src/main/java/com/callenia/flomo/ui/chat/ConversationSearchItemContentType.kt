/*
 * Turns an item-based content-type function into an index-based one by reading items[index] first.
 */
package com.callenia.flomo.ui.chat

class ConversationSearchItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items.get(index))
    }
}
