/*
 * Pulls knowledge documents from the hub and turns the count, or any failure, into a message for
 * hubMsg.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.callenia.flomo.mesh.SyncClient

/** 从 hub 拉取知识文档，并把结果写入 hubMsg。 */
suspend fun pullHubKnowledge(
    ctx: Context,
    hubMsg: MutableState<String?>,
    hubBusy: MutableState<Boolean>,
) {
    val result = runCatching {
        val n = SyncClient.pullKnowledge(ctx)
        if (n == 0) "已是最新，无需更新" else "已拉取 $n 篇文档"
    }
    hubMsg.value = result.getOrElse { e ->
        Log.w("flomo_mesh", "pullKnowledge fail", e)
        "失败：${e.javaClass.simpleName}: ${e.message}"
    }
    // Cleared after success and failure alike, because runCatching stops exceptions from skipping
    // this line.
    hubBusy.value = false
}
