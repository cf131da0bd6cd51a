/*
 * Moves the swipe offset by each drag delta at once, with no animation.
 */
package com.callenia.flomo.ui.wechat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

// Follows the drag, keeping the offset between fully open (-144dp) and closed (0).
internal suspend fun dragSwipeX(
    swipeX: Animatable<Float, AnimationVector1D>,
    dragAmount: Float,
    scope: PointerInputScope
) {
    val maxSwipe = with(scope) { 144.dp.toPx() }
    // At density 2.0, an offset of -250 plus a drag of -60 gives -310, which is clamped to -288.
    val newVal = (swipeX.value + dragAmount).coerceIn(-maxSwipe, 0f)
    // snapTo cancels any running spring.
    swipeX.snapTo(newVal)
}
