/*
 * Adapts a per-memo content-type function to an index lookup; the index must lie within items.
 */
package com.callenia.flomo.ui.screens

import com.callenia.flomo.data.Memo

internal class ItemContentTypeFunction(
    private val contentType: (Memo) -> Any,
    private val items: List<Memo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
