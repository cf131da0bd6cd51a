/*
 * Plain immutable memo record in which only highlight may be null.
 */
package com.callenia.flomo.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Defaults let callers omit id, linksTo, deletedAt, imagesUris and cloudKey when building one.
 */
@Entity(tableName = "memos")
data class MemoEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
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

/** Row → UI model: tags/linksTo are comma-joined, image URIs one per line; createdDaysAgo from createdAt. */
fun MemoEntity.toMemo(): Memo = Memo(
    id = id.toInt(),
    title = title,
    body = body,
    highlight = highlight,
    tags = tags.split(",").map { it.trim() }.filter { it.isNotEmpty() },
    links = links,
    createdDaysAgo = ((System.currentTimeMillis() - createdAt) / 86_400_000L).toInt().coerceAtLeast(0),
    timeText = timeText,
    images = images,
    createdAt = createdAt,
    linksTo = linksTo.split(",").mapNotNull { it.trim().toIntOrNull() },
    deletedAt = deletedAt,
    imagesUris = imagesUris.split("\n").filter { it.isNotBlank() },
    cloudKey = cloudKey,
)

/** UI model → row; carries every column, since update rewrites the whole row. */
fun Memo.toEntity(): MemoEntity = MemoEntity(
    id = id.toLong(),
    title = title,
    body = body,
    highlight = highlight,
    tags = tags.joinToString(","),
    links = links,
    images = images,
    timeText = timeText,
    createdAt = createdAt,
    linksTo = linksTo.joinToString(","),
    deletedAt = deletedAt,
    imagesUris = imagesUris.joinToString("\n"),
    cloudKey = cloudKey,
)
