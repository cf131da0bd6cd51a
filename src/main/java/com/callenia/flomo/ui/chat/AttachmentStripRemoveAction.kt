/*
 * Binds one AttachItem to onRemove, giving a no-argument click handler.
 */
package com.callenia.flomo.ui.chat

internal class AttachmentStripRemoveAction(
    private val onRemove: (AttachItem) -> Unit,
    private val item: AttachItem
) : () -> Unit {
    override fun invoke() {
        onRemove(item)
    }
}
