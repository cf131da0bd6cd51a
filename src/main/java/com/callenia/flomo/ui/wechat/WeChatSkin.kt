/*
 * Picks one of two chat-bubble color sets by how bright the current Material background is, and
 * hands the choice to composables through LocalChatSkin, filled in by WeChatSkinProvider. Avatar
 * tints are separate: a fixed six-color palette indexed by a string's hash.
 */
package com.callenia.flomo.ui.wechat

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/** 取对话气泡配色:深色底与浅色底各一套。 */
@Composable
@ReadOnlyComposable
fun weChatSkin(): ChatSkin {
    // Packs alpha into bits 24–31 above a 24-bit RGB value, e.g. 0xFF with 0x3EB575 gives
    // 0xFF3EB575, fully opaque.
    fun Color2(a: Int, rgb: Int) = Color(((a shl 24) or rgb).toLong())
    // 背景偏深 → 深色配色；其余浅色配色。
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f
    return if (dark) {
        ChatSkin(
            true,
            Color2(0xFF, 0x3EB575),
            Color2(0xFF, 0xECFFF1),
            Color2(0xFF, 0x2C2C2C),
            Color2(0xFF, 0xD9D9D9),
            true,
        )
    } else {
        ChatSkin(
            true,
            Color2(0xFF, 0x95EC69),
            Color2(0xFF, 0x191919),
            Color2(0xFF, 0xFFFFFF),
            Color2(0xFF, 0x191919),
            true,
        )
    }
}

/**
 * Outside a WeChatSkinProvider, readers get a default-constructed ChatSkin.
 */
val LocalChatSkin = staticCompositionLocalOf { ChatSkin() }
@Composable
fun WeChatSkinProvider(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalChatSkin provides weChatSkin(), content = content)
}

/** 头像配色板 */
val AVATAR_PALETTE = listOf(
    Color(0xFFE17076), Color(0xFF7BC862), Color(0xFFE5CA77),
    Color(0xFF6AA9DD), Color(0xFFA695E7), Color(0xFFEE7AAE),
)
/**
 * hashCode can be negative, so the remainder is shifted up by the size and taken again: a hash of
 * -7 gives -1, then 5, so the index always stays within 0..5.
 */
fun avatarTintFor(id: String): Color =
    AVATAR_PALETTE[((id.hashCode() % AVATAR_PALETTE.size) + AVATAR_PALETTE.size) % AVATAR_PALETTE.size]
