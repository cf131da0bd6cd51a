/*
 * Runs a throttled manual sync that pulls from the cloud and then pushes. It records the outcome
 * in SyncPolicy, shows a top tip and clears the refreshing flag on every path, including the
 * throttled one.
 */
package com.callenia.flomo.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.data.SyncPolicy
import com.callenia.flomo.ui.components.TopTip

private suspend fun syncMemos(context: Context, repo: MemoRepo, refreshing: MutableState<Boolean>) {
    val now = System.currentTimeMillis()
    // Manual syncs are throttled to one every 30 seconds
    if (now - SyncPolicy.lastSyncAt < 30_000) {
        TopTip.show("刚刚同步过，稍后再试")
        refreshing.value = false
        return
    }
    // If pullFromCloud throws, syncToCloud never runs and the whole attempt counts as a failure.
    val result = runCatching { repo.pullFromCloud(); repo.syncToCloud() }
    SyncPolicy.markSync(context, result.isSuccess)
    TopTip.show(if (result.isSuccess) "已同步" else "同步失败，稍后再试")
    refreshing.value = false
}
