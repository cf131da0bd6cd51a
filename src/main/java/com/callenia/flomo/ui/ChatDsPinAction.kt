/*
 * Toggles the pin through ChatRepository, shows a matching tip, then closes the menu.
 */
package com.callenia.flomo.ui

import androidx.compose.runtime.MutableState
import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.chat.ChatSession
import com.callenia.flomo.ui.components.TopTip

// 置顶 / 取消置顶
internal class ChatDsPinAction(
    private val session: ChatSession,
    private val menuFor: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        ChatRepository.togglePin(session.id)
        // If pinned is true this shows the unpin tip, and if false the pin tip, which is right
        // only while session still holds its state from before the toggle.
        TopTip.show(if (session.pinned) "已取消置顶" else "已置顶")
        menuFor.value = null
    }
}
