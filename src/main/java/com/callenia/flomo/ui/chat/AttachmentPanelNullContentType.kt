/*
 * Returns null for any item, so all items share one content type.
 */
package com.callenia.flomo.ui.chat

internal object AttachmentPanelNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
