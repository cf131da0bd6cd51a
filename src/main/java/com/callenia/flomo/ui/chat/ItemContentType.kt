/*
 * Adapts a per-item content-type function to an index lookup over items.
 */
package com.callenia.flomo.ui.chat

class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
