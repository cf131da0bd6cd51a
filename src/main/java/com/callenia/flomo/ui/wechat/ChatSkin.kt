package com.callenia.flomo.ui.wechat

import androidx.compose.ui.graphics.Color

/**
 * 聊天皮肤：把"气泡怎么上色 / 是否显示头像 / 是否走微信配色"打成一组。
 *
 * - 四个气泡颜色默认 Color.Unspecified。
 * - 默认不显示头像。
 */
data class ChatSkin(
    val wechat: Boolean = false,
    val selfBubble: Color = Color.Unspecified,
    val onSelfBubble: Color = Color.Unspecified,
    val peerBubble: Color = Color.Unspecified,
    val onPeerBubble: Color = Color.Unspecified,
    val showAvatars: Boolean = false,
)
