/*
 * Serializable memo summary holding key, hash, title and creation time, but no body.
 */
package com.callenia.flomo.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshMemoManifestItem(
    val key: String,
    val hash: String,
    val title: String,
    val createdAt: Long
)
