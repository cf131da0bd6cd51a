/*
 * Ignores its argument and returns null for every input, null included.
 */
package com.callenia.flomo.ui

// Content type selector that always yields null.
internal object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
