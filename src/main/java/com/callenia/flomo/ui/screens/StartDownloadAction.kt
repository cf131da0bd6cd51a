/*
 * Marks a download as started by adding the artifact's id to the shared downloading set.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.MeshArtifactStore

internal class StartDownloadAction(
    private val artifact: MeshArtifactStore.Artifact,
    private val downloading: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // A new set is assigned rather than mutated, which is what makes the state change
        // observable.
        downloading.value = downloading.value + artifact.id
    }
}
