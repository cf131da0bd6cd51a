/*
 * Plain immutable memo record in which only highlight may be null.
 */
package com.callenia.flomo.data

/**
 * Defaults let callers omit id, linksTo, deletedAt, imagesUris and cloudKey when building one.
 */
data class MemoEntity(
    val id: Long = 0,
    val title: String,
    val body: String,
    val highlight: String?,
    val tags: String,
    val links: Int,
    val images: Int,
    val timeText: String,
    val createdAt: Long,
    val linksTo: String = "",
    val deletedAt: Long = 0,
    val imagesUris: String = "",
    val cloudKey: String = ""
)
