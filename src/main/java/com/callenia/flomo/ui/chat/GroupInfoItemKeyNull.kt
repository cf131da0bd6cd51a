/*
 * Ignores its argument and returns null for every item passed in.
 */
package com.callenia.flomo.ui.chat

// Default content type of the list items: none for every item.
public object GroupInfoItemKeyNull : (Any?) -> Any? {
	override operator fun invoke(item: Any?): Any? = null
}
