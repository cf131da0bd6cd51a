/*
 * Hold-to-talk for the chat input bar: holdStart begins a recording on press (asking for the
 * microphone first when needed), holdEnd stops it on release and, unless the hold was cancelled
 * by sliding up, appends the transcription (AsrClient) to the input text.
 */
package com.callenia.flomo.ui.chat

import android.Manifest
import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import com.callenia.flomo.agent.core.AsrClient
import com.callenia.flomo.ui.components.TopTip
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun holdStart(
    hasMicPermission: () -> Boolean,
    recordPermission: ManagedActivityResultLauncher<String, Boolean>,
    ctx: Context,
    haptic: HapticFeedback,
    recordStart: MutableState<Long>,
    recordElapsed: MutableState<Long>,
    recordCancelled: MutableState<Boolean>,
    recording: MutableState<Boolean>,
) {
    if (!hasMicPermission()) {
        recordPermission.launch(Manifest.permission.RECORD_AUDIO)
        return
    }
    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
    recordStart.value = System.currentTimeMillis()
    recordElapsed.value = 0L
    recordCancelled.value = false
    recording.value = AsrClient.startRecording(ctx)
    if (!recording.value) TopTip.show("麦克风不可用", false)
}

fun holdEnd(
    ctx: Context,
    haptic: HapticFeedback,
    scope: CoroutineScope,
    recording: MutableState<Boolean>,
    recordStart: MutableState<Long>,
    onTextChange: (String) -> Unit,
    text: String,
    cancelled: Boolean,
) {
    if (!recording.value) return
    recording.value = false
    recordStart.value = 0L
    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    scope.launch {
        val heard = AsrClient.stopAndTranscribe(ctx)
        if (cancelled) return@launch
        if (heard == null) TopTip.show("没有识别到语音", false) else onTextChange(text + heard)
    }
}
