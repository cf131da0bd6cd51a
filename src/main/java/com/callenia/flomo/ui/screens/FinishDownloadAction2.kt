/*
 * Ends a download by removing the artifact's id from the downloading set, then incrementing the
 * refresh counter so its observers see a change.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.MeshArtifactStore

internal class FinishDownloadAction2(
    private val artifact: MeshArtifactStore.Artifact,
    private val downloading: MutableState<Set<String>>,
    private val refresh: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        downloading.value = downloading.value - artifact.id
        // Each increment yields a new value, so every finished download counts as a change.
        refresh.value++
    }
}
