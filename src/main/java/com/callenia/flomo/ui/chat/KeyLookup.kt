package com.callenia.flomo.ui.chat

/**
 * Maps an index to a stable item key by passing both index and item to key.
 */
class KeyLookup(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
