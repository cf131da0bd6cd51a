/*
 * The small pieces a memo card is built from: the card itself (a default container colour, a
 * border only when one is given), the muted time line, a tag chip and the clipped-highlight block.
 * Colours come from the theme, so they follow the picked preset and dark mode.
 */
package com.callenia.flomo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 笔记卡片：backgroundColor 为空用默认容器色；borderColor 非空才描边。 */
@Composable
fun MemoCard(
    modifier: Modifier = Modifier,
    backgroundColor: Color? = null,
    borderColor: Color? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The same shape is used for the clip, the background and the border, so all three share the
    // CARD_CORNER_RADIUS_DP corners.
    val shape = RoundedCornerShape(CARD_CORNER_RADIUS_DP)
    // A 1.5dp border is added only when borderColor is given; otherwise an empty Modifier keeps
    // the chain unchanged.
    val bordered = if (borderColor != null) Modifier.border(BorderStroke(1.5.dp, borderColor), shape) else Modifier
    // Modifier order matters: clip, then background, then border drawn over the background, then
    // the 16dp padding, so content sits inside the border.
    Column(
        modifier = modifier
            .clip(shape)
            .background(backgroundColor ?: MaterialTheme.colorScheme.surfaceContainer, shape)
            .then(bordered)
            .padding(16.dp),
        content = content,
    )
}

/** 卡片顶部的时间行（小号弱色）。 */
@Composable
fun TimeText(text: String) {
    // The time line is 12sp in the muted onSurfaceVariant colour.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}

/** 标签小胶囊：主色字 + 主色浅底。 */
@Composable
fun TagChip(text: String) {
    // Clipping before the background rounds the fill, and the padding after it keeps the text
    // inside the chip.
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.primaryContainer)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = MaterialTheme.colorScheme.primary,
        fontSize = 12.sp,
    )
}

/** 剪藏高亮块：左侧主色竖条 + 浅底正文。 */
@Composable
fun Highlight(text: String, fontSizeSp: Int = 15) {
    // IntrinsicSize.Min gives the row the text's height, which lets the bar's fillMaxHeight match
    // the text instead of growing without limit.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clip(RoundedCornerShape(8.dp))
            .background(MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.6f))
    ) {
        // The 3dp primary-colour bar runs down the left edge.
        Box(Modifier.width(3.dp).fillMaxHeight().background(MaterialTheme.colorScheme.primary))
        Spacer(Modifier.width(10.dp))
        // Line height is 1.6 times the font size; for example, the default 15 gives 24sp.
        Text(
            text,
            modifier = Modifier.padding(vertical = 8.dp).padding(end = 12.dp),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = fontSizeSp.sp,
            lineHeight = (fontSizeSp * 1.6).sp,
        )
    }
}
