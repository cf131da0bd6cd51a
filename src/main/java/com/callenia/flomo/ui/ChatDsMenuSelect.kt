/*
 * Opens the long-press menu for this session by storing its id in menuFor, which replaces any menu
 * already open.
 */
package com.callenia.flomo.ui

import androidx.compose.runtime.MutableState
import com.callenia.flomo.ui.chat.ChatSession

// 打开该会话的长按菜单（一次只开一个）
internal class ChatDsMenuSelect(
    private val session: ChatSession,
    private val menuFor: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        menuFor.value = session.id
    }
}
