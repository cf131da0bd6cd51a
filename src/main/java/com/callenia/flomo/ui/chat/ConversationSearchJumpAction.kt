/*
 * A click action that passes the captured message's id to onJumpTo.
 */
package com.callenia.flomo.ui.chat

class ConversationSearchJumpAction(
    private val onJumpTo: (String) -> Unit,
    private val msg: ChatMsg,
) : () -> Unit {
    override fun invoke() {
        onJumpTo(msg.id)
    }
}
