/*
 * Serializable full memo record; when decoding, missing highlight, tags and deletedAt fall back to
 * their defaults.
 */
package com.callenia.flomo.mesh

import kotlinx.serialization.Serializable

@Serializable
data class MeshMemoFull(
    val key: String,
    val title: String,
    val body: String,
    val highlight: String? = null,
    val tags: List<String> = emptyList(),
    val createdAt: Long,
    val deletedAt: Long = 0
)
