/*
 * Room row of the agent cloud drive: one stored blob per namespace and key, with its local file
 * path, its mirrored remote URL and an optional expiry time (ttl).
 */
package com.callenia.flomo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "cloud_files")
data class CloudFileEntity(
    @PrimaryKey val id: String,
    val namespace: String,
    val key: String,
    val mime: String,
    val size: Long,
    val sha256: String,
    @ColumnInfo(defaultValue = "") val localPath: String = "",
    @ColumnInfo(defaultValue = "") val remoteUrl: String = "",
    val createdAt: Long,
    val ttl: Long? = null,
)
