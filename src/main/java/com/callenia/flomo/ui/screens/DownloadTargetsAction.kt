/*
 * Downloads the artifacts in order, keeping each id in the downloading set only while its own
 * download runs.
 */
package com.callenia.flomo.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.MeshArtifactStore
import com.callenia.flomo.ui.components.TopTip

/** 顺序下载一批 Artifact; 结束后提示. */
internal suspend fun downloadTargets(
    targets: List<MeshArtifactStore.Artifact>,
    context: Context,
    downloading: MutableState<Set<String>>,
    refresh: MutableState<Int>,
) {
    targets.forEach {
        downloading.value = downloading.value + it.id
        MeshArtifactStore.download(context, it)
        downloading.value = downloading.value - it.id
    }
    // An empty list still shows a tip and bumps refresh. Three targets give a tip with the count
    // 3.
    TopTip.show(if (targets.isEmpty()) "都已下载" else "已下载 ${targets.size} 个")
    refresh.value++
}
