/*
 * Gives every lazy-list item a null content type, placing all items in one type.
 */
package com.callenia.flomo.ui.chat

object NullContentType : (Any?) -> Nothing? {
    override fun invoke(o: Any?): Nothing? = null
}
