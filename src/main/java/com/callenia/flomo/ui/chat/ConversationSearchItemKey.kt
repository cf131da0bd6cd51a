/*
 * Turns an item-based key function into an index-based one by first reading items[index].
 */
package com.callenia.flomo.ui.chat

class ConversationSearchItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items.get(index))
    }
}
