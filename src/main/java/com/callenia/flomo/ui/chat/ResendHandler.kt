/*
 * Sends the captured message's text again as a new message.
 */
package com.callenia.flomo.ui.chat

import com.callenia.flomo.data.ChatRepository

class ResendHandler(
    private val msg: ChatMsg
) : () -> Unit {
    override fun invoke() {
        // The second argument is always null here.
        ChatRepository.send(msg.text, null)
    }
}
