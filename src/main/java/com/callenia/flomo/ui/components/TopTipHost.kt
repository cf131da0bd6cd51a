/*
 * Shows TopTip's current tip at the top center, below the status bar. It slides and fades in, then
 * slides out after 2.6 seconds. Reading `TopTip.current` here subscribes the host to changes, and
 * each new timestamp restarts the timer.
 */
@file:JvmName("TopTipKt")

package com.callenia.flomo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** 顶部通知宿主：滑入并淡入，显示 2.6s 后滑出。 */
@Composable
fun TopTipHost() {
    // Nothing is drawn until the first `show` call, because `current` starts out null.
    val current = TopTip.current ?: return
    var visible by remember { mutableStateOf(false) }

    // The effect is keyed on the timestamp, so repeating the same text still restarts it. A newer
    // `show` cancels the pending delay, which keeps the tip visible for 2.6 seconds after the
    // latest call.
    LaunchedEffect(current.at) {
        visible = true
        delay(2_600)
        visible = false
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding(),
        contentAlignment = Alignment.TopCenter,
    ) {
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.padding(top = 20.dp),
            enter = slideInVertically(animationSpec = tween(260)) { -it } + fadeIn(animationSpec = tween(200)),
            exit = slideOutVertically(animationSpec = tween(220)) { -it } + fadeOut(animationSpec = tween(200)),
        ) {
            FlomoToast(text = current.text, ok = current.ok)
        }
    }
}
