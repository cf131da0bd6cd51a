/*
 * Decides what a tap on an artifact does. In selection mode it toggles the artifact's id in the
 * selected set. Otherwise it calls openOrDownload and hands it the start, finish and preview
 * actions, which write to the same shared states passed in here.
 */
package com.callenia.flomo.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.MeshArtifactStore

import kotlinx.coroutines.CoroutineScope

internal class ArtifactTapAction(
    private val inSelMode: Boolean,
    private val artifact: MeshArtifactStore.Artifact,
    private val context: Context,
    private val scope: CoroutineScope,
    private val selected: MutableState<Set<String>>,
    private val downloading: MutableState<Set<String>>,
    private val refresh: MutableState<Int>,
    private val previewArtifact: MutableState<MeshArtifactStore.Artifact?>,
) : () -> Unit {
    override fun invoke() {
        if (inSelMode) {
            // Toggle example: with selected {a}, tapping a gives {} and tapping b gives {a, b}.
            selected.value = if (selected.value.contains(artifact.id)) selected.value - artifact.id else selected.value + artifact.id
        } else {
            openOrDownload(
                context, scope, artifact,
                onDownloadStart = StartDownloadAction(artifact, downloading),
                onDownloadEnd = FinishDownloadAction(artifact, downloading, refresh),
                onPreview = PreviewArtifactAction(previewArtifact),
            )
        }
    }
}
