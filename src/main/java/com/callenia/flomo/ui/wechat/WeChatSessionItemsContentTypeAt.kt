/*
 * Maps a lazy list index to its item's content type by applying contentType.
 */
package com.callenia.flomo.ui.wechat

internal class WeChatSessionItemsContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
