/*
 * Looks up items[index] and returns the key function's result for it; an out-of-range index
 * throws.
 */
package com.callenia.flomo.ui.chat

internal class AttachmentStripItemKey(private val key: Function1<Any?, Any>, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
