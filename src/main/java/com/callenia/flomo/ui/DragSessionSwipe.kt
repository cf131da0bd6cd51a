/*
 * Follows each drag delta, keeping the swipe offset between -72dp and 0.
 */
package com.callenia.flomo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

internal suspend fun PointerInputScope.dragSessionSwipe(
    swipeX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
) {
    // 随手指跟手；向左最多 72dp。
    val maxSwipePx = 72.dp.toPx()
    // For example, with a 189px limit, -50 plus -200 clamps to -189, and -50 plus 80 clamps to 0.
    val target = (swipeX.value + dragAmount).coerceIn(-maxSwipePx, 0f)
    // snapTo moves without animation, so the row stays with the finger.
    swipeX.snapTo(target)
}
