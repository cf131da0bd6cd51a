/*
 * Lets each UI mode supply its own composable home and agent-chat screens, both given a NavSink
 * for navigation events, and report which UiMode it serves.
 */
package com.callenia.flomo.ui.plugin

import androidx.compose.runtime.Composable
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.nav.NavSink

interface UiModePlugin {
    val mode: UiMode

    @Composable
    fun HomeContent(
        repo: MemoRepo,
        sink: NavSink,
        pendingTag: String?,
        pendingDate: String?,
        onOpenDrawer: () -> Unit,
    )

    @Composable
    fun AgentChatContent(sink: NavSink, onOpenDrawer: () -> Unit)
}
