/*
 * Stores this session in deleteFor as the pending deletion and clears menuFor. Nothing is deleted
 * here; only the pending state is set.
 */
package com.callenia.flomo.ui

import androidx.compose.runtime.MutableState
import com.callenia.flomo.ui.chat.ChatSession

// 删除：把会话设进待删除状态，并关闭菜单
internal class ChatDsDeleteActionAlt(
    private val session: ChatSession,
    private val deleteFor: MutableState<ChatSession?>,
    private val menuFor: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        deleteFor.value = session
        menuFor.value = null
    }
}
