/*
 * Masks the drawing of an AI reply's Markdown. While streaming, a fixed bottom fade is drawn. When
 * streaming ends, one tween drives reveal from 0 to 1 and then calls onPlayed, and at 1 the
 * content draws unmasked. The played flag seeds reveal at 1, so replays skip the tween.
 */
package com.callenia.flomo.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/**
 * AI 回复 Markdown 的显现效果：
 * 回复流式生成时，整段内容底部渐隐遮罩常驻；
 * 回复完成后由 reveal 做一次斜向渐变动画收尾，播完回调 onPlayed。
 */
fun Modifier.liveMarkdown(
    streaming: Boolean,
    played: Boolean,
    onPlayed: () -> Unit,
): Modifier = composed {
    // 回放已播过的回复直接全显，不重演动画
    val reveal = remember { Animatable(if (played) 1f else 0f) }
    // Keyed on streaming, so it restarts on each change; if streaming turns true mid-tween, the
    // coroutine is cancelled and onPlayed is skipped.
    LaunchedEffect(streaming) {
        // 由流式转为完成 -> 一次性 reveal（新进入未播过的回复才会走这里,
        // 流式中 streaming=true 整体跳过,不触发演出）
        if (!streaming && !played && reveal.value < 1f) {
            reveal.animateTo(1f, tween(320, easing = LinearOutSlowInEasing))
            // Reached only after animateTo returns, once the full 320 ms tween completes.
            onPlayed()
        }
    }
    Modifier
        // 显隐只在 Offscreen 图层内用 DstIn 做遮罩
        .graphicsLayer {
            // DstIn scales existing pixels by the mask's alpha; the offscreen layer limits that to
            // this content rather than what lies behind it.
            compositingStrategy = CompositingStrategy.Offscreen
        }
        .drawWithContent {
            when {
                streaming -> {
                    drawContent()
                    // 底部渐隐遮罩常驻，渐隐高度取 96dp 与 35% 高度中的较小者
                    val h = size.height
                    // Example: a 200px height gives 70px, below 96dp, so the band covers the
                    // bottom 70px.
                    val band = minOf(96.dp.toPx(), h * 0.35f)
                    if (band > 0f && h > band) {
                        // Alpha runs from 1 at the band top to 0.35 at the bottom edge.
                        drawRect(
                            brush = Brush.verticalGradient(
                                colorStops = arrayOf(0f to Color.Black, 1f to Color.Black.copy(alpha = 0.35f)),
                                startY = h - band,
                                endY = h,
                            ),
                            topLeft = Offset(0f, h - band),
                            size = Size(size.width, band),
                            blendMode = BlendMode.DstIn,
                        )
                    }
                }
                reveal.value < 1f -> {
                    drawContent()
                    // 从左上角出发的斜向渐变遮罩，终点随 reveal 变化
                    val k = 1.25f - reveal.value
                    val end = Offset(size.width * k, size.height * k * 1.2f)
                    drawRect(
                        brush = Brush.linearGradient(
                            colorStops = arrayOf(0f to Color.Black, 1f to Color.Black.copy(alpha = 0f)),
                            start = Offset.Zero,
                            end = end,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                }
                else -> drawContent()
            }
        }
}
