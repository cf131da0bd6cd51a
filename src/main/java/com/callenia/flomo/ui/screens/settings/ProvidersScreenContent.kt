/*
 * Composable lambdas stored as values, so callers can pass them straight into the icon, content
 * and button slots of other composables. The two RowScope lambdas are meant for row-shaped slots
 * such as a Button's content.
 */
package com.callenia.flomo.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.callenia.flomo.ui.theme.Spacing

// Composable content shared by ProvidersScreen

internal val addIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Add, contentDescription = "添加模型服务")
}

/**
 * Padded by Spacing.md and drawn in onSurfaceVariant with bodyMedium, so it reads as secondary
 * text.
 */
internal val emptyProvidersHint: @Composable () -> Unit = {
    Text(
        "还没有模型服务。添加一个服务商，填好 API Key 并选择模型，就可以在对话里使用。",
        modifier = Modifier.padding(Spacing.md),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * The icon's contentDescription is null because the Text beside it already labels the button for
 * accessibility.
 */
internal val addServiceButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(20.dp))
    Spacer(Modifier.width(Spacing.xs))
    Text("添加模型服务")
}

/**
 * A RowScope lambda too, so it fits the same kind of button slot with a single text label.
 */
internal val updateButtonContent: @Composable RowScope.() -> Unit = { Text("更新") }
