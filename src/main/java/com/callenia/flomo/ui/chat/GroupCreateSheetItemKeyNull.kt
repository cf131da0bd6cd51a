/*
 * Ignores its argument and returns null, whatever item it receives.
 */
package com.callenia.flomo.ui.chat

// Default content type of the list items: none for every item.
public object GroupCreateSheetItemKeyNull : (Any?) -> Any? {
	override operator fun invoke(item: Any?): Any? = null
}
