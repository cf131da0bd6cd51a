/*
 * Compacts one remote session, shows the outcome as a tip, then clears the busy flag and the menu
 * selection.
 */
package com.callenia.flomo.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callenia.flomo.agent.acp.DshWebClient
import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.components.TopTip
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun compressRemoteSession(
    context: Context,
    session: ChatRepository.RemoteSession,
    opBusy: MutableState<Boolean>,
    menuRs: MutableState<ChatRepository.RemoteSession?>,
) {
    // The blocking HTTP calls run on the IO dispatcher, off the caller's (main) thread.
    val r = runCatching {
        withContext(Dispatchers.IO) { DshWebClient.compact(context, session.id) }
    }
    r.exceptionOrNull()?.let { if (it is CancellationException) throw it }
    // On success, shows at most 60 chars of result.text, or a fixed label if it is absent or
    // blank; on failure, shows the error message, also cut to 60 chars.
    val msg = r.fold(
        onSuccess = { j -> "压缩完成: ${j.optJSONObject("result")?.optString("text")?.take(60)?.ifBlank { "已执行" } ?: "已执行"}" },
        onFailure = { d -> "压缩失败: ${d.message?.take(60)}" },
    )
    TopTip.show(msg, r.isFailure)
    // Both resets run after the tip, whether the call succeeded or failed.
    opBusy.value = false
    menuRs.value = null
}
