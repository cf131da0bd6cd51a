/*
 * Drives hold-to-record from a pointer gesture. Each press calls holdStart, and the handler then
 * follows the first pointer until it lifts. While the finger moves, it sets recordCancelled
 * whenever the finger is more than 48dp above the press point. On release it calls holdEnd with
 * the final cancel decision. The recording MutableState fields are shared with whoever builds this
 * handler, so the UI can react while the finger moves.
 */
package com.callenia.flomo.ui.chat

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * text is a snapshot taken at construction, and holdEnd receives that value.
 */
class ChatInputBarHoldGesture(
    private val hasMicPermission: () -> Boolean,
    private val recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val ctx: Context,
    private val haptic: HapticFeedback,
    private val recordStart: MutableState<Long>,
    private val recordElapsed: MutableState<Long>,
    private val recordCancelled: MutableState<Boolean>,
    private val recording: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val onTextChange: (String) -> Unit,
    private val text: String,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        awaitEachGesture {
            // Passing requireUnconsumed = false means a press already consumed elsewhere still
            // starts a hold.
            val down = awaitFirstDown(requireUnconsumed = false)

            holdStart(hasMicPermission, recordPermission, ctx, haptic, recordStart, recordElapsed, recordCancelled, recording)

            var released = false
            while (!released) {
                val event = awaitPointerEvent()
                // An event with no pointer changes ends the loop without calling holdEnd.
                val change = event.changes.firstOrNull() ?: break
                // Sliding the finger up by more than 48dp marks the recording as cancelled
                val dy = change.position.y - down.position.y
                val threshold = 48.dp.toPx()
                // dy is negative when moving up. For example, with a press at y=500 px and 48dp
                // equal to 96 px, y=390 gives -110 and cancels. Moving back to y=450 gives -50 and
                // un-cancels.
                val willCancel = dy < -threshold
                // The value is written only when it flips, which avoids repeated state writes on
                // every move.
                if (willCancel != recordCancelled.value) {
                    recordCancelled.value = willCancel
                }
                if (change.changedToUp()) {
                    released = true
                    holdEnd(ctx, haptic, scope, recording, recordStart,
                        onTextChange, text, willCancel)
                } else {
                    // Consuming each move keeps other handlers, such as scrolling, from acting on
                    // this drag.
                    change.consume()
                }
            }
        }
    }
}
