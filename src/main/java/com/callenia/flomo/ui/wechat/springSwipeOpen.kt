/*
 * Springs a row's swipe offset to the fully open position, using the pointer scope's density to
 * size it in pixels.
 */
package com.callenia.flomo.ui.wechat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

// Slides the row fully open, revealing the 144dp action area.
internal suspend fun springSwipeOpen(swipeX: Animatable<Float, AnimationVector1D>, scope: PointerInputScope) {
    // At density 2.0, 144dp is 288px, so the target is -288.
    val maxSwipe = with(scope) { 144.dp.toPx() }
    swipeX.animateTo(-maxSwipe, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 400f))
}
