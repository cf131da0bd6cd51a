/*
 * Adds the artifact's id to the selected set without ever removing it, so an id that is already
 * selected stays selected.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.MeshArtifactStore

internal class SelectArtifactAction3(
    private val artifact: MeshArtifactStore.Artifact,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // The set keeps a duplicate id only once.
        selected.value = selected.value + artifact.id
    }
}
