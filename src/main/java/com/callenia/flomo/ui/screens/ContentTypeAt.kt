/*
 * Adapts an item-based content-type selector to the index-based form lazy lists call; indexes must
 * lie within items.
 */
package com.callenia.flomo.ui.screens

private fun contentTypeAt(
    contentType: (ChatUiItem) -> Any?,
    items: List<ChatUiItem>,
): (Int) -> Any? = { idx ->
    contentType(items[idx])
}

/** Maps an index to the content type of the list item at that index. */
private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
