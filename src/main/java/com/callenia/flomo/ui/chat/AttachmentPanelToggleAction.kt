/*
 * Binds one Uri to the toggle callback, so a click handler needs no arguments.
 */
package com.callenia.flomo.ui.chat

import android.net.Uri

internal class AttachmentPanelToggleAction(
    private val onToggleRecent: (Uri) -> Unit,
    private val uri: Uri
) : () -> Unit {
    override fun invoke() {
        onToggleRecent(uri)
    }
}
