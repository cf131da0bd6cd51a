/*
 * Gives cards one shared look by painting a rounded background behind a Column that stacks its
 * children from the top-start corner.
 */
package com.callenia.flomo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * 卡片统一壳：默认圆角 [CARD_CORNER_RADIUS_DP]，背景为 surfaceContainer。
 *
 * 调用：`FlomoCard { ... }` 内容由调用方提供（自带 padding 也可以不带）。
 */
val CARD_CORNER_RADIUS_DP: Dp = 20.dp

/**
 * The color and shape parameters default to theme and constant values, but callers can override
 * either one for a single card.
 */
@Composable
fun FlomoCard(
    modifier: Modifier = Modifier,
    color: Color = MaterialTheme.colorScheme.surfaceContainer,
    shape: RoundedCornerShape = RoundedCornerShape(CARD_CORNER_RADIUS_DP),
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background is appended after the caller's modifier, so any padding in that modifier lies
    // outside the painted area. The shape is not applied as a clip, so children drawn past the
    // corners are not cut off.
    Column(
        modifier = modifier.background(color, shape),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}
