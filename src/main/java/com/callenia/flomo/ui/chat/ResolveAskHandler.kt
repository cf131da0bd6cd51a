/*
 * Resolves a pending ask in the captured message with the chosen option and shows it briefly.
 */
package com.callenia.flomo.ui.chat

import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.components.TopTip

class ResolveAskHandler(
    private val msg: ChatMsg
) : (String) -> Unit {
    override fun invoke(opt: String) {
        ChatRepository.resolveAsk(msg.id, opt)
        // Only the first 12 characters appear, so a 20-character option is cut to 12.
        TopTip.show("已选择：" + opt.take(12))
    }
}
