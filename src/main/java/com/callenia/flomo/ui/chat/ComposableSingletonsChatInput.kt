/*
 * Holds the fixed content the chat input reuses: stop and send glyphs, a voice/text toggle icon
 * chosen by a Boolean, and a label for managing model services. Each lambda is created once in a
 * private top-level val and exposed through an internal getter, so every read returns the same
 * instance. Tints are read from MaterialTheme inside the lambdas, so they follow the theme where
 * they are invoked.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

// ChatInput 中复用的静态 composable lambda。
private val stopIconLambda: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // The Box has no size of its own, so it wraps this 12dp glyph and centers it.
        Icon(
            imageVector = Icons.Filled.Stop,
            contentDescription = "停止生成",
            modifier = Modifier.size(12.dp),
            tint = MaterialTheme.colorScheme.onPrimary,
        )
    }
}

private val sendIconLambda: @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // Same onPrimary tint and centering as the stop icon, but drawn at 16dp instead of 12dp.
        Icon(
            imageVector = Icons.Filled.ArrowUpward,
            contentDescription = "发送",
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.onPrimary,
        )
    }
}

// 语音模式下显示键盘图标（切回文本），否则显示语音图标。
private val voiceToggleIconLambda: @Composable (Boolean) -> Unit = { voiceMode ->
    val icon: ImageVector =
        if (voiceMode) Icons.Outlined.Keyboard else Icons.Outlined.GraphicEq
    val label = if (voiceMode) "回到文本输入" else "语音输入"
    val tint = if (voiceMode) {
        // When voiceMode is true the keyboard glyph takes the primary color to mark the active
        // mode; otherwise the voice glyph stays in the muted onSurfaceVariant.
        MaterialTheme.colorScheme.primary
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Icon(
        imageVector = icon,
        contentDescription = label,
        modifier = Modifier.size(16.dp),
        tint = tint,
    )
}

/**
 * The RowScope receiver lets this fit any slot typed RowScope.() -> Unit, although the Text uses
 * no RowScope member.
 */
private val manageModelsTextLambda: @Composable RowScope.() -> Unit = {
    Text("管理模型服务")
}

/**
 * Each getter returns the stored private instance rather than building a new lambda.
 */
internal val `stopIconLambda_flomo_app_release`: @Composable () -> Unit
    get() = stopIconLambda

internal val `sendIconLambda_flomo_app_release`: @Composable () -> Unit
    get() = sendIconLambda

internal val `manageModelsTextLambda_flomo_app_release`: @Composable RowScope.() -> Unit
    get() = manageModelsTextLambda

internal val `voiceToggleIconLambda_flomo_app_release`: @Composable (Boolean) -> Unit
    get() = voiceToggleIconLambda
