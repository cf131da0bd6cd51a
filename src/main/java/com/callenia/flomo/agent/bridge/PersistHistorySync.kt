/*
 * Writes the chat history under the "main" key through ChatStore and logs any failure. The caller
 * gets back only success or failure.
 */
package com.callenia.flomo.agent.bridge

import android.content.Context
import android.util.Log
import com.callenia.flomo.agent.core.ChatMessage
import com.callenia.flomo.data.ChatStore

/**
 * 历史持久化：调 [ChatStore.sync] 落盘，向外吐出成功/失败（不返回对象）。
 */
suspend fun persistHistorySync(context: Context, history: List<ChatMessage>): Result<Unit> {
    return runCatching { ChatStore.sync(context, "main", history) }
        .onFailure { Log.e("flomo_chat", "sync failed", it) }
        .map { }
}
