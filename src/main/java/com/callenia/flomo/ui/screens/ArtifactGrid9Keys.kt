/*
 * Looks up an artifact by its grid index and returns the key that the given function produces for
 * it.
 */
package com.callenia.flomo.ui.screens

import com.callenia.flomo.data.MeshArtifactStore

/** Maps a grid index to the key of the artifact at that position. */
private class ArtifactGrid9Keys(
    private val key: (MeshArtifactStore.Artifact) -> Any,
    private val items: List<MeshArtifactStore.Artifact>
) : (Int) -> Any {
    /**
     * The index must be within items, or this throws.
     */
    override fun invoke(index: Int): Any =
        key(items[index])
}
