/*
 * Provides WeChat mode, whose home is the WeChat-style screen given only the sink and the drawer
 * opener. Agent chat reuses the shared ChatScreen inside the WeChat skin provider.
 */
package com.callenia.flomo.ui.plugin

import androidx.compose.runtime.Composable
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.chat.ChatScreen
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.wechat.WeChatHomeScreen
import com.callenia.flomo.ui.wechat.WeChatSkinProvider

/**
 * WeChat 模式插件。
 * - Home = 微信风格首页
 * - Agent Chat = 聊天对话，用微信风格包裹
 */
object WechatModePlugin : UiModePlugin {
    override val mode: UiMode = UiMode.WECHAT

    @Composable
    override fun HomeContent(
        repo: MemoRepo,
        sink: NavSink,
        pendingTag: String?,
        pendingDate: String?,
        onOpenDrawer: () -> Unit,
    ) {
        WeChatHomeScreen(sink = sink, onOpenDrawer = onOpenDrawer)
    }

    @Composable
    override fun AgentChatContent(sink: NavSink, onOpenDrawer: () -> Unit) {
        // WeChat 模式：用微信风格包裹 agent 对话
        WeChatSkinProvider {
            // Unlike chat mode, no onOpenSystem callback is passed here, so nothing in this slot
            // sends the Mesh OpenPage event.
            ChatScreen(
                onBack = onOpenDrawer,
                sink = sink,
            )
        }
    }
}
