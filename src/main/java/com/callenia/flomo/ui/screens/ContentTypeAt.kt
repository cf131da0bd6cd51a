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
