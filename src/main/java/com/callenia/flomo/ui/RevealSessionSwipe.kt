/*
 * Animates the swipe offset to -72dp, which is the same fully open limit that dragSessionSwipe
 * clamps to.
 */
package com.callenia.flomo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

/**
 * Uses PointerInputScope only to convert dp to pixels with its density.
 */
internal suspend fun PointerInputScope.revealSessionSwipe(swipeX: Animatable<Float, AnimationVector1D>) {
    // 向左滑开到 72dp 处。
    swipeX.animateTo(-72.dp.toPx(), spring(stiffness = Spring.StiffnessMediumLow))
}
