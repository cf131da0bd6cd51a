/*
 * Looks up items[index] and returns whatever the contentType function gives for it, null included.
 */
package com.callenia.flomo.ui.chat

internal class AttachmentStripItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
