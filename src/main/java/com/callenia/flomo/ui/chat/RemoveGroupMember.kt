/*
 * Click handler that drops one contact from a group's stored member list, shows a tip naming them,
 * then passes the screen state to reloadGroupInfoPage.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.AgentContactEntity
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.wechat.GroupChatPrefs

import kotlinx.coroutines.CoroutineScope

internal class RemoveGroupMember(
    private val groupId: String,
    private val c: AgentContactEntity,
    private val scope: CoroutineScope,
    private val members: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Removing an id that is absent writes back the same members unchanged.
        GroupChatPrefs.setMembers(groupId, (GroupChatPrefs.members(groupId) - c.id).toList())
        TopTip.show("已移除 ${c.name}")
        reloadGroupInfoPage(scope, members, groupId)
    }
}
