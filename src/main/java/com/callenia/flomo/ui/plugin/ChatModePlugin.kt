/*
 * Supplies the chat-mode screens for the UI mode plugin contract. Both the home slot and the
 * agent-chat slot render the shared ChatScreen, and each passes the drawer opener as its back
 * action.
 */
package com.callenia.flomo.ui.plugin

import androidx.compose.runtime.Composable
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.chat.ChatScreen
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.Page

/**
 * Chat 模式插件。
 * - Home = 聊天对话
 * - Agent Chat = 聊天对话（可打开 Mesh 页）
 */
object ChatModePlugin : UiModePlugin {
    override val mode: UiMode = UiMode.CHAT

    @Composable
    override fun HomeContent(
        repo: MemoRepo,
        sink: NavSink,
        pendingTag: String?,
        pendingDate: String?,
        onOpenDrawer: () -> Unit,
    ) {
        ChatScreen(
            onBack = onOpenDrawer,
            sink = sink,
        )
    }

    @Composable
    override fun AgentChatContent(sink: NavSink, onOpenDrawer: () -> Unit) {
        // Only the agent-chat slot wires onOpenSystem, which sends an OpenPage event for the Mesh
        // page through the same sink.
        ChatScreen(
            onBack = onOpenDrawer,
            onOpenSystem = { sink.on(NavEvent.OpenPage(Page.Mesh)) },
            sink = sink,
        )
    }
}
