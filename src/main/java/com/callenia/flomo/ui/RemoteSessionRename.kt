/*
 * Coroutine body that renames one remote session. It sends the trimmed draft through DshWebClient
 * and shows a tip with the outcome. Then it clears the busy flag and the selected remote session
 * whether or not the call succeeded.
 */
package com.callenia.flomo.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.callenia.flomo.agent.acp.DshWebClient
import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.components.TopTip

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Renames a remote session to the trimmed draft and reports the outcome in a tip.
internal class RemoteSessionRename(
    private val ctx: Context,
    private val rs: ChatRepository.RemoteSession,
    private val renameDraft: MutableState<String>,
    private val opBusy: MutableState<Boolean>,
    private val menuRs: MutableState<ChatRepository.RemoteSession?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // runCatching turns any thrown error into a failed Result, so the later steps always run.
        // Outer whitespace is trimmed, so "  Notes " is sent as "Notes".
        // The blocking HTTP calls run on the IO dispatcher, off the caller's (main) thread.
        val result = runCatching { withContext(Dispatchers.IO) { DshWebClient.rename(ctx, rs.id, renameDraft.value.trim()) } }
        val error = result.exceptionOrNull()
        // A failure tip carries at most the first 60 characters of the error message. A success
        // tip shows the returned title field. The second argument marks the tip as a failure.
        TopTip.show(if (error != null) {
            "重命名失败: " + error.message?.take(60)
        } else {
            "已重命名: " + result.getOrThrow().optString("title")
        }, result.isFailure)
        // Both resets happen only after the tip is shown.
        opBusy.value = false
        menuRs.value = null
    }
}
