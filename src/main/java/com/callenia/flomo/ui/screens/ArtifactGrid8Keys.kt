/*
 * Turns a key function for each artifact into a lookup by index over a fixed list.
 */
package com.callenia.flomo.ui.screens

import com.callenia.flomo.data.MeshArtifactStore

/** Maps a grid index to the key of the artifact at that position. */
internal class ArtifactGrid8Keys(
    private val key: (MeshArtifactStore.Artifact) -> Any,
    private val items: List<MeshArtifactStore.Artifact>
) : (Int) -> Any {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
