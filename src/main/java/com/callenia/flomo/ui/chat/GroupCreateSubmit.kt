/*
 * Click handler that turns the picked contacts into a new group chat session, records it as a
 * group with those members, opens it, then closes the sheet and navigates back.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.wechat.GroupChatPrefs

internal class GroupCreateSubmit(
    private val selected: MutableState<Set<String>>,
    private val onDismiss: () -> Unit,
    private val sink: NavSink?,
    private val nameState: MutableState<String>,
    private val taskState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
            // The new session becomes the current one, so its id is read after creating it.
            ChatRepository.newChat()
            val nid = ChatRepository.currentId.value
            GroupChatPrefs.mark(nid)
            GroupChatPrefs.setMembers(nid, selected.value.toList())
            ChatRepository.renameSession(nid, nameState.value.trim())
            if (taskState.value.isNotBlank())
                // A blank task adds nothing; otherwise only the first 80 characters go in, so a
                // 200-character task is cut to 80.
                ChatRepository.touchSession(nid, "任务卡: ${taskState.value.take(80)}")
            ChatRepository.openSession(nid)
            TopTip.show("群「${nameState.value.trim()}」已创建（${selected.value.size} 名成员）")
            // The sheet is dismissed before the back event is sent; with a null sink no navigation
            // happens.
            onDismiss()
            sink?.on(NavEvent.Back)
    }
}

/** 建群 sheet 的确定：以值调用 [GroupCreateSubmit]。 */
internal fun createGroupFromSheet(selected: Set<String>, onDismiss: () -> Unit, sink: NavSink?, name: String, description: String) =
    GroupCreateSubmit(mutableStateOf(selected), onDismiss, sink, mutableStateOf(name), mutableStateOf(description)).invoke()
