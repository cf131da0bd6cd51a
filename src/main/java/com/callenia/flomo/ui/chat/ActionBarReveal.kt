/*
 * Fades in a message's action bar after a short pause, but skips messages that are still
 * streaming.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** 单条消息：等一拍再显示动作栏 */
suspend fun revealActionBar(msg: com.callenia.flomo.ui.chat.ChatMsg, actionBarVisible: Animatable<Float, AnimationVector1D>) {
    // Streaming messages return at once and leave the bar's value as it was.
    if (msg.streaming) return
    delay(100)
    actionBarVisible.animateTo(1f, tween(200))
}
