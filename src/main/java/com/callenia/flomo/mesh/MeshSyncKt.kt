@file:JvmName("MeshSyncKt")

package com.callenia.flomo.mesh

import kotlinx.serialization.json.Json
import java.security.MessageDigest

/** kotlinx.serialization JSON 配置: 容错 + 默认值 */
val meshJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    isLenient = true
}

/**
 * 去重 key: sha256(title + body + createdAt) 前 16 hex.
 */
fun memoHash(title: String, body: String, createdAt: Long): String {
    val bytes = (title + "\n" + body + "\n" + createdAt).toByteArray(Charsets.UTF_8)
    val digest = MessageDigest.getInstance("SHA-256").digest(bytes)
    return digest.joinToString("") { "%02x".format(it) }.take(16)
}
