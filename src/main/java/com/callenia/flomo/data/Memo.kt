/*
 * Holds one note as the UI shows it: title, body, tags, link counts, time text, attachment URIs
 * and cloud key. Only id, title, tags and timeText have no defaults.
 */
package com.callenia.flomo.data

/**
 * UI 侧使用的笔记模型。
 */
data class Memo(
    val id: Int,
    val title: String,
    val body: String = "",
    val highlight: String? = null,
    val tags: List<String>,
    val links: Int = 0,
    val createdDaysAgo: Int = 0,
    val timeText: String,
    val images: Int = 0,
    val createdAt: Long = 0L,
    val linksTo: List<Int> = emptyList(),
    val deletedAt: Long = 0L,
    /** 附件 URI 列表 */
    val imagesUris: List<String> = emptyList(),
    /** 云端 cloudKey */
    val cloudKey: String = ""
) {
    companion object {
        /** 正文长度上限 */
        const val MAX_BODY_LENGTH = 2000
    }
}
