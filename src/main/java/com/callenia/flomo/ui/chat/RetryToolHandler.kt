/*
 * Asks ChatRepository to retry one tool call within the captured message.
 */
package com.callenia.flomo.ui.chat

import com.callenia.flomo.data.ChatRepository

class RetryToolHandler(
    private val msg: ChatMsg
) : (String) -> Unit {
    override fun invoke(toolId: String) {
        ChatRepository.retryTool(msg.id, toolId)
    }
}
