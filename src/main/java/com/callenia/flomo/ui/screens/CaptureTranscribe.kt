/*
 * Stops the running recording, gets its transcript from AsrClient and appends it to the editor
 * text, then reruns suggestion parsing on the new text and reports the outcome in a tip.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.runtime.MutableState

import com.callenia.flomo.agent.core.AsrClient
import com.callenia.flomo.data.Memo
import com.callenia.flomo.ui.components.TopTip

internal suspend fun transcribeAndAppend(
    context: android.content.Context,
    edit: Memo?,
    transcribing: MutableState<Boolean>,
    text: MutableState<String>,
    autoSaveTick: MutableState<Int>,
    mode: MutableState<String>,
    allMemos: MutableState<List<Memo>>,
    suggestions: MutableState<List<Memo>>,
) {
    val res = AsrClient.stopAndTranscribe(context)
    transcribing.value = false
    if (res != null) {
        val cur = text.value
        text.value =
            if (cur.isBlank()) res else "$cur${if (cur.endsWith("\n")) "" else " "}$res"
        if (edit != null) autoSaveTick.value++
        parseSuggest(mode, allMemos, suggestions, text.value)
        TopTip.show("已转写 ${res.length} 字")
    } else {
        TopTip.show("转写失败（未识别/无网络）", false)
    }
}
