/*
 * Turns a content-type function for each artifact into a lookup by index; an index outside the
 * list throws.
 */
package com.callenia.flomo.ui.screens

import com.callenia.flomo.data.MeshArtifactStore

internal class ArtifactGrid8ContentTypes(
    private val contentType: (MeshArtifactStore.Artifact) -> Any?,
    private val items: List<MeshArtifactStore.Artifact>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
