/*
 * Maps note mode onto the existing note screens. Home forwards its arguments to HomeScreen, and
 * agent chat shows AgentChatScreen.
 */
package com.callenia.flomo.ui.plugin

import androidx.compose.runtime.Composable
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.screens.AgentChatScreen
import com.callenia.flomo.ui.screens.HomeScreen

/**
 * Note 模式插件。
 * - Home = 笔记列表
 * - Agent Chat = AgentChatScreen
 */
object NoteModePlugin : UiModePlugin {
    override val mode: UiMode = UiMode.NOTE

    @Composable
    override fun HomeContent(
        repo: MemoRepo,
        sink: NavSink,
        pendingTag: String?,
        pendingDate: String?,
        onOpenDrawer: () -> Unit,
    ) {
        // Arguments are passed by position, so their order must match HomeScreen's parameter
        // order.
        HomeScreen(repo, sink, pendingTag, pendingDate, onOpenDrawer)
    }

    @Composable
    override fun AgentChatContent(sink: NavSink, onOpenDrawer: () -> Unit) {
        AgentChatScreen(sink)
    }
}
