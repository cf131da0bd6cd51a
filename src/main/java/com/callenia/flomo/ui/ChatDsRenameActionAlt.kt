/*
 * Puts this session into renameFor and clears menuFor, so one call sets the rename target and
 * closes the long-press menu.
 */
package com.callenia.flomo.ui

import androidx.compose.runtime.MutableState
import com.callenia.flomo.ui.chat.ChatSession

// 重命名：把会话设进重命名状态，并关闭菜单
internal class ChatDsRenameActionAlt(
    private val session: ChatSession,
    private val renameFor: MutableState<ChatSession?>,
    private val menuFor: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        renameFor.value = session
        menuFor.value = null
    }
}
