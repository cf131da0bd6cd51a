/*
 * Renders one chat session row, chosen from items by index.
 */
package com.callenia.flomo.ui.wechat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.chat.ChatSession
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.Page

@Composable
internal fun LazyItemScope.WeChatSessionItemsContent(items: List<ChatSession>, sink: NavSink?, index: Int) {
    val item = items[index]
    // Opening sets the session in ChatRepository, then sends the agent chat page to the sink; with
    // a null sink nothing navigates.
    WeChatSessionItem(
        session = item,
        onOpen = {
            ChatRepository.openSession(item.id)
            sink?.on(NavEvent.OpenPage(Page.AgentChat))
        },
    )
}
