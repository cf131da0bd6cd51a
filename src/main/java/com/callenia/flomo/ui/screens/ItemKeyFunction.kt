/*
 * Adapts a per-memo key function to an index lookup into items; an out-of-range index throws.
 */
package com.callenia.flomo.ui.screens

import com.callenia.flomo.data.Memo

internal class ItemKeyFunction(
    private val key: (Memo) -> Any,
    private val items: List<Memo>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
