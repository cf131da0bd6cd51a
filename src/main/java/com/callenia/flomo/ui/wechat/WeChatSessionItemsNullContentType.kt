/*
 * Gives every list item the same null content type.
 */
package com.callenia.flomo.ui.wechat

internal object WeChatSessionItemsNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
