/*
 * Deletes the target artifacts remotely one at a time, reports how many succeeded, then clears the
 * selection and triggers a refresh.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.MeshArtifactStore
import com.callenia.flomo.ui.components.TopTip

suspend fun deleteArtifactsRemote(
    targets: List<MeshArtifactStore.Artifact>,
    selected: MutableState<Set<String>>,
    refresh: MutableState<Int>,
) {
    var ok = 0
    for (a in targets) {
        val r = MeshArtifactStore.deleteRemote(a.id)
        if (r) ok++
    }
    // With 2 of 3 deleted, this shows 2/3 as a failure.
    TopTip.show("已删除云端 $ok/${targets.size}", ok == targets.size)
    selected.value = emptySet()
    refresh.value++
}
