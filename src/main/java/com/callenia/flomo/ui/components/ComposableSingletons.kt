/*
 * Keeps reusable composable lambdas for sheet screens: a placeholder slot body, a share sheet that
 * wraps that slot, and a small close icon.
 */
package com.callenia.flomo.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the sheet components.
object ComposableSingletons {
    /**
     * The text takes its colour and type style from the current MaterialTheme when composed, so it
     * follows theme changes.
     */
    val sheetSlotContent: @Composable (ColumnScope.() -> Unit) = { Text("渠道网格 / 反馈表单 / 语音设置等内容槽", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge) }
    
    /**
     * The trailing lambda's receiver is passed on as this, so the slot body runs in the sheet's
     * ColumnScope. The empty onDismiss means dismissing does nothing here.
     */
    val shareSheetContent: @Composable (() -> Unit) = { FlomoSheetContent("分享到", onDismiss = {}) { sheetSlotContent(this) } }
    
    /**
     * The 18dp close glyph uses the theme's muted colour. Its content description gives screen
     * readers a label.
     */
    internal val closeIcon: @Composable (() -> Unit) = { Icon(imageVector = Icons.Filled.Close, contentDescription = "关闭", modifier = Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }
}
