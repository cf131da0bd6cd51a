/*
 * Gives every item the same null content type, whatever the argument is.
 */
package com.callenia.flomo.ui

// items 的默认 contentType：恒为 null
internal object ChatDsItemsNullDefault : (Any?) -> Nothing? {
    override fun invoke(session: Any?): Nothing? = null
}
