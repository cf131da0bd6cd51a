/*
 * Stops speech recording through AsrClient and appends the transcript to the input field, or shows
 * a tip when nothing was recognised.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callenia.flomo.agent.core.AsrClient
import com.callenia.flomo.ui.components.TopTip

private suspend fun transcribeInput(context: Context, input: MutableState<String>) {
    val text = AsrClient.stopAndTranscribe(context)
    if (text != null) {
        // Appends rather than replaces, so typed text stays before the transcript.
        input.value = input.value + text
    } else {
        TopTip.show("未识别到语音", false)
    }
}
