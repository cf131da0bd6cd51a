/*
 * Marks the captured message as the pending quote by storing it in shared Compose state.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.runtime.MutableState

class SetPendingQuoteHandler(
    private val msg: ChatMsg,
    private val pendingQuote: MutableState<ChatMsg?>
) : () -> Unit {
    override fun invoke() {
        pendingQuote.value = msg
    }
}
