/*
 * Springs the swipe offset back to 0, which behaves the same as resetSessionSwipe.
 */
package com.callenia.flomo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun closeSessionSwipe(swipeX: Animatable<Float, AnimationVector1D>) {
    // 回弹合上左滑。
    swipeX.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow))
}
