/*
 * Draws a 24-bar recording meter. On each recomposition the incoming level is eased into a
 * remembered value, while an infinite transition bounces an idle value between 0.25 and 0.55. The
 * Canvas reads both values and sizes each bar with a weight that peaks at the middle.
 */
package com.callenia.flomo.ui.components

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.unit.dp
import com.callenia.flomo.ui.theme.brandGreen

/**
 * 录音中的动态波形 —— 24 根绿色圆角竖条，高度随 amplitude (0..100) 抖动，
 * 添加空闲时的微动效让画面永远在动。中间高两端低，像声音波形。
 */
@Composable
fun VoiceWaveform(
    amplitude: Int,
    modifier: Modifier = Modifier
) {
    // 平滑 amplitude：上升快（EMA 0.6）、下降慢（0.18）
    val smoothed = remember { androidx.compose.runtime.mutableFloatStateOf(0f) }
    val target = amplitude.coerceIn(0, 100).toFloat()
    // From 0, level 100 gives 60 and then 84. Dropping to 0 from 84 gives about 68.9, so the bars
    // rise fast and fall slowly. The value advances once per recomposition.
    val k = if (target > smoothed.floatValue) 0.6f else 0.18f
    smoothed.floatValue = smoothed.floatValue * (1f - k) + target * k

    val idle = rememberInfiniteTransition(label = "idle").animateFloat(
        initialValue = 0.25f, targetValue = 0.55f,
        animationSpec = infiniteRepeatable(tween(600), RepeatMode.Reverse),
        label = "idleY"
    )
    val green = brandGreen

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Canvas(modifier = Modifier.width(120.dp).height(28.dp)) {
            val barCount = 24
            val gap = 3.dp.toPx()
            // Each bar gets the width left after 23 gaps, about (120dp − 69dp)/24 ≈ 2.1dp, and
            // this is also the stroke width.
            val w = (size.width - gap * (barCount - 1)) / barCount
            val centerY = size.height / 2
            val mid = barCount / 2.0
            for (i in 0 until barCount) {
                // The weight is 1.0 at index 12 and exp(-2.4) ≈ 0.09 for the first bar.
                val center = kotlin.math.exp(-kotlin.math.abs(i - mid) / 5.0).toFloat()
                val amp = (smoothed.floatValue / 100f) * 14f * center
                val ambient = (idle.value * center) * gap
                // The half-height adds half a gap, up to 14px of level and up to 0.55 gap of idle
                // motion, with a floor of 2dp.
                val h = (gap * 0.5f) + amp + ambient
                val half = h.coerceAtLeast(2.dp.toPx())
                val x = i * (w + gap) + w / 2
                drawLine(
                    color = green,
                    start = Offset(x, centerY - half),
                    end = Offset(x, centerY + half),
                    strokeWidth = w,
                    cap = StrokeCap.Round
                )
            }
        }
    }
}
