/*
 * Fades the placeholder in over 300ms when the text is empty, and hides it instantly once there is
 * any text.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun animatePlaceholderAlpha(text: String, phAlpha: Animatable<Float, AnimationVector1D>) {
    if (text.isEmpty()) phAlpha.animateTo(1f, tween(300)) else phAlpha.snapTo(0f)
}
