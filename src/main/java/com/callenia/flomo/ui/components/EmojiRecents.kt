/*
 * Keeps a most-recent-first emoji list in private SharedPreferences as one pipe-joined string.
 * record reloads the stored list, moves the emoji to the front, then saves it asynchronously via
 * apply.
 */
package com.callenia.flomo.ui.components

import android.content.Context

/**
 * 最近使用的表情，最新的在最前，最多保留 [MAX] 个；持久化进 SharedPreferences。
 */
internal object EmojiRecents {
    private const val PREFS = "emoji_panel"
    private const val KEY = "recent_emoji"
    private const val MAX = 24

    fun load(ctx: Context): List<String> {
        val raw = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null) ?: return emptyList()
        return raw.split("|").filter { it.isNotBlank() }.take(MAX)
    }

    /** 把 [emoji] 顶到队首并返回新列表。 */
    fun record(ctx: Context, emoji: String): List<String> {
        // For example, if a|b|c is stored, recording b gives b|a|c, because the old copy is
        // removed before the list is cut to MAX.
        val next = (listOf(emoji) + load(ctx).filter { it != emoji }).take(MAX)
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY, next.joinToString("|")).apply()
        return next
    }
}
