/*
 * Draws a page's top bar: a small top gap, then one row with a 48dp back button wired to onBack
 * (left out when showBack is false), the bold title, and a caller-supplied trailing slot.
 */
package com.callenia.flomo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 顶部导航栏：返回按钮 + 标题。
 * content 作为 trailing 区域（可为空，显示为纯导航栏）。
 */
@Composable
fun PageHeader(
    title: String,
    onBack: () -> Unit,
    content: @Composable () -> Unit = {},
    showBack: Boolean = true,
) {
    // Emitted outside the Row, so the gap stacks above the bar only when the caller lays children
    // out vertically, as ScreenScaffold's Column does.
    Spacer(Modifier.height(8.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        if (showBack) IconButton(onClick = onBack, modifier = Modifier.size(48.dp)) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = MaterialTheme.colorScheme.onBackground)
        }
        Spacer(Modifier.width(4.dp))
        Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // Takes all leftover width so content() sits at the trailing edge; with the default empty
        // slot the row is just button and title.
        Spacer(Modifier.weight(1f))
        content()
    }
}
