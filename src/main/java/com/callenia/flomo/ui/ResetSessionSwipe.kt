/*
 * Springs the session row's swipe offset back to 0 with medium-low stiffness, the same motion as
 * closeSessionSwipe.
 */
package com.callenia.flomo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

internal suspend fun resetSessionSwipe(swipeX: Animatable<Float, AnimationVector1D>) {
    swipeX.animateTo(0f, spring(stiffness = Spring.StiffnessMediumLow))
}
