/*
 * Forks the session through ChatRepository by its id and shows a top tip confirming the fork. It
 * then clears menuFor so the long-press menu closes.
 */
package com.callenia.flomo.ui

import androidx.compose.runtime.MutableState
import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.chat.ChatSession
import com.callenia.flomo.ui.components.TopTip

// Fork：从当前会话分叉出新会话
internal class ChatDsForkAction(
    private val session: ChatSession,
    private val menuFor: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        ChatRepository.forkSession(session.id)
        TopTip.show("已 Fork 到新会话")
        menuFor.value = null
    }
}
