/*
 * Handles a preview request by storing the given artifact in the shared preview state, replacing
 * any earlier one.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.MeshArtifactStore

internal class PreviewArtifactAction(private val previewArtifact: MutableState<MeshArtifactStore.Artifact?>) : (MeshArtifactStore.Artifact) -> Unit {
    override fun invoke(it: MeshArtifactStore.Artifact) {
        previewArtifact.value = it
    }
}
