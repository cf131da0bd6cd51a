/*
 * Top-level composable lambdas supply fixed slot content for the chat screen: toolbar icons, a
 * search hint and icon, a sheet handle bar, and a back-to-latest pill. Because each is a single
 * stored val, every caller receives the same lambda instance. Theme values are read only when a
 * lambda is composed, so the colours follow the active scheme.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.outlined.AddComment
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.ui.theme.LocalFlomoDark

/**
 * The tint is taken from onSurface when the lambda composes, not when the val is created.
 */
internal val menuIconLambda: @Composable () -> Unit = {
    DsMenuIcon(MaterialTheme.colorScheme.onSurface)
}

internal val groupMemberIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Group,
        contentDescription = "群聊成员",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val searchMessageIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Search,
        contentDescription = "搜索消息",
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The padding comes first, so it sits outside the 32x4 dp bar. The 2 dp corner radius is half the
 * 4 dp height, which fully rounds the ends, and clip precedes background so the translucent fill
 * is rounded.
 */
internal val dividerLambda: @Composable () -> Unit = {
    Box(
        modifier = Modifier
            .padding(bottom = 8.dp)
            .width(32.dp).height(4.dp)
            .clip(RoundedCornerShape(2.dp))
            .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
    )
}

/**
 * No colour is set, so the text inherits the enclosing content colour and size applies only to the
 * font.
 */
internal val searchHintLambda: @Composable () -> Unit = {
    Text(
        text = "输入关键词…",
        fontSize = 14.sp,
    )
}

/**
 * A null description marks this icon as decorative for accessibility, and with no tint it uses the
 * ambient content colour.
 */
internal val searchIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.Search,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
    )
}

/**
 * At 23 dp this icon is slightly larger than the 20 dp toolbar icons.
 */
internal val newChatIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Outlined.AddComment,
        contentDescription = "新对话",
        modifier = Modifier.size(23.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val backToLatestLambda: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When LocalFlomoDark is true, a fixed colour replaces inversePrimary, so the arrow
        // ignores the scheme in dark mode.
        Icon(
            imageVector = Icons.Filled.ArrowDownward,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = if (LocalFlomoDark.current) Color(0xFFE6E6E6) else MaterialTheme.colorScheme.inversePrimary,
        )
        Spacer(Modifier.width(4.dp))
        // The label follows the same dark-mode switch, falling back to inverseOnSurface.
        Text(
            text = "回到最新",
            fontSize = 13.sp,
            color = if (LocalFlomoDark.current) Color(0xFFF2F2F2) else MaterialTheme.colorScheme.inverseOnSurface,
        )
    }
}
