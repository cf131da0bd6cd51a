/*
 * Function object that ignores its argument and always returns null.
 */
package com.callenia.flomo.ui.screens

internal object HomeItemsNullKey : (Any?) -> Nothing? {
    override fun invoke(key: Any?): Nothing? = null
}
