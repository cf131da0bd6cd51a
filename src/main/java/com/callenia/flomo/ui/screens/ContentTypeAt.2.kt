/*
 * Turns an item-based type lookup into an index-based one over a fixed list.
 */
package com.callenia.flomo.ui.screens

/** Maps an index to the content type of the list item at that index. */
private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
