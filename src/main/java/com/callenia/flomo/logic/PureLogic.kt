/*
 * Pure helpers over Memo lists. They produce flat tag counts and prefix-aggregated tag counts,
 * both ordered by count descending, then by name ascending. A top-n view is built on the flat
 * counts, and a Chinese-locale date line is built for the current day.
 */
package com.callenia.flomo.logic

import com.callenia.flomo.data.Memo
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * 标签计数，按数量降序、再按名字升序（稳定排序）。纯函数。
 */
fun tagCounts(memos: List<Memo>): List<Pair<String, Int>> =
    memos.flatMap { it.tags }
        .groupingBy { it }
        .eachCount()
        .entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .map { it.key to it.value }

/**
 * 树形标签计数：把 `a/b/c` 计入它的每一级前缀 `a`、`a/b`、`a/b/c`。
 * 按数量降序、再按名字升序。纯函数。
 */
fun tagCountsTree(memos: List<Memo>): List<Pair<String, Int>> {
    // Each distinct tag is counted first, so each one is split only once however many memos carry
    // it.
    val counts = HashMap<String, Int>()
    for (tag in memos.flatMap { it.tags }) {
        counts[tag] = (counts[tag] ?: 0) + 1
    }
    val agg = HashMap<String, Int>()
    for ((tag, n) in counts) {
        val segs = tag.split('/')
        var prefix = ""
        for (seg in segs) {
            // A tag "a/b" with count 2 adds 2 to "a" and 2 to "a/b". A sibling "a/c" with count 1
            // then brings "a" to 3.
            prefix = if (prefix.isEmpty()) seg else "$prefix/$seg"
            agg[prefix] = (agg[prefix] ?: 0) + n
        }
    }
    return agg.entries
        .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
        .map { it.key to it.value }
}

/** 前 n 个最常用标签。纯函数。 */
fun topTags(memos: List<Memo>, n: Int): List<String> =
    tagCounts(memos).take(n).map { it.first }

private val cnDateFmt = DateTimeFormatter.ofPattern("yyyy年M月d日", Locale.CHINA)
private val cnWeekFmt = DateTimeFormatter.ofPattern("EEEE", Locale.CHINA)

/** 当日文案，格式为 "yyyy年M月d日 · 星期"。默认系统时区，可注入。 */
fun today(zone: ZoneId = ZoneId.systemDefault()): String {
    // Date and weekday are both formatted from this single instant, so the two halves cannot
    // straddle midnight.
    val now = ZonedDateTime.now(zone)
    return "${cnDateFmt.format(now)} · ${cnWeekFmt.format(now)}"
}
