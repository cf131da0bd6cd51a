/*
 * Maps a lazy list index to its item's key; bad indexes throw.
 */
package com.callenia.flomo.ui.wechat

internal class WeChatSessionItemsKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
