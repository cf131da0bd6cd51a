/*
 * Deletes the captured message from ChatRepository, then shows a short top tip.
 */
package com.callenia.flomo.ui.chat

import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.components.TopTip

class DeleteMsgHandler(
    private val msg: ChatMsg
) : () -> Unit {
    override fun invoke() {
        ChatRepository.deleteMsg(msg.id)
        TopTip.show("已删除")
    }
}
