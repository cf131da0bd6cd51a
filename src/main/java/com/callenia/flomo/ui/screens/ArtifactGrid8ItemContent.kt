/*
 * Renders one grid cell. It looks up the artifact by its index and reads its selected and
 * downloading flags from shared state sets. It then passes remembered click and toggle handlers to
 * GridFileCell. These handlers hold the same MutableState objects, so a single cell can change the
 * selection, downloads, refresh and preview for the whole grid.
 */
package com.callenia.flomo.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.callenia.flomo.data.MeshArtifactStore

import kotlinx.coroutines.CoroutineScope

internal class ArtifactGrid8ItemContent(
    private val items: List<MeshArtifactStore.Artifact>,
    private val inSelMode: Boolean,
    private val ctx: Context,
    private val coroutineScope: CoroutineScope,
    private val selected: MutableState<Set<String>>,
    private val downloading: MutableState<Set<String>>,
    private val refresh: MutableState<Int>,
    private val previewArtifact: MutableState<MeshArtifactStore.Artifact?>,
) {
    @Composable
    operator fun invoke(gridScope: LazyGridItemScope, index: Int) {
        val it = items[index]
        val sel = selected.value.contains(it.id)
        val dl = downloading.value.contains(it.id)
        // Rebuilt only when the mode, artifact, context or scope changes. The state holders are
        // fixed fields of this object, so they need no key.
        val action = remember(inSelMode, it, ctx, coroutineScope) {
            ArtifactTapAction(
                inSelMode, it, ctx, coroutineScope,
                selected, downloading, refresh, previewArtifact,
            )
        }
        val selectToggle = remember(it) {
            SelectArtifactAction(it, selected)
        }
        GridFileCell(it, sel, inSelMode, dl, action, selectToggle)
    }
}
