/*
 * Looks up the content type of the artifact at a grid index; an index out of range throws.
 */
package com.callenia.flomo.ui.screens

import com.callenia.flomo.data.MeshArtifactStore

private class ArtifactGrid9ContentTypes(
    private val contentType: (MeshArtifactStore.Artifact) -> Any?,
    private val items: List<MeshArtifactStore.Artifact>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
