/*
 * Builds a full-screen page frame: a column filled with the theme background, with either a custom
 * header or the default PageHeader on top. Beneath the header sits a horizontally padded content
 * column that takes the remaining height. The scrollable flag picks whether that content column
 * also scrolls vertically. Either way the caller's content runs in ColumnScope.
 */
package com.callenia.flomo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 页面通用骨架：统一背景 + 统一 PageHeader 顶栏 + 统一可控制的内容区。
 *
 * @param title 页面标题，显示在 PageHeader
 * @param onBack 返回按钮回调
 * @param scrollable 是否给内容区套一层垂直滚动（默认 true）
 * @param horizontalPadding 内容区左右间距，默认 18dp
 * @param header 自定义 header（有则替换默认 PageHeader）
 * @param headerContent 传给默认 PageHeader 的 trailing 区（trailing / actions / action 同为此区）
 * @param spacing 内容区子项的纵向间距
 * @param showBack 默认 PageHeader 是否显示返回按钮
 * @param topPadding 整页顶部额外留白
 * @param topBar 同 header：自定义顶栏
 * @param content 内容区（已自动填充剩余空间）
 */
@Composable
fun ScreenScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    scrollable: Boolean = true,
    horizontalPadding: Dp = 18.dp,
    header: (@Composable () -> Unit)? = null,
    headerContent: @Composable () -> Unit = {},
    spacing: Dp = 0.dp,
    trailing: @Composable () -> Unit = {},
    actions: @Composable () -> Unit = {},
    action: @Composable () -> Unit = {},
    showBack: Boolean = true,
    topPadding: Dp = 0.dp,
    topBar: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val HPad = horizontalPadding
    val customHeader = header ?: topBar

    Column(
        modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(top = topPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A custom header fully replaces PageHeader, so title, onBack and headerContent then go
        // unused.
        if (customHeader != null) {
            customHeader()
        } else {
            PageHeader(title, onBack, { headerContent(); trailing(); actions(); action() }, showBack)
        }

        // weight(1f) gives the content column exactly the height left under the header, which also
        // bounds the scroll area so it scrolls rather than growing past the screen.
        val innerMod = Modifier.weight(1f).padding(horizontal = HPad, vertical = 0.dp)
        if (scrollable) {
            // rememberScrollState keeps the scroll position across recompositions.
            Column(
                modifier = innerMod.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(spacing),
            ) {
                content()
            }
        } else {
            Column(modifier = innerMod, verticalArrangement = Arrangement.spacedBy(spacing)) {
                content()
            }
        }
    }
}
