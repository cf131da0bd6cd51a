/*
 * Springs a row's swipe offset back to 0, closing it without overshoot.
 */
package com.callenia.flomo.ui.wechat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun springSwipeBack3(swipeX: Animatable<Float, AnimationVector1D>) {
    // Suspends until the spring settles; a later snapTo cancels it.
    swipeX.animateTo(0f, spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 400f))
}
