/*
 * Time formatting and message-excerpt helpers for the chat screen.
 */
package com.callenia.flomo.ui.chat

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

// ---------------- 小工具 ----------------
val dayFmt = SimpleDateFormat("yyyy年M月d日", Locale.CHINA)

val hmFmt = SimpleDateFormat("HH:mm", Locale.CHINA)

fun hmTime(ms: Long): String = hmFmt.format(Date(ms))

fun daysAgo(ms: Long): Int {
    val a = Calendar.getInstance().apply { timeInMillis = ms }
    val b = Calendar.getInstance()
    // Counts each year as 365 days, so day 365 of one year to day 1 of the next gives 1-365+365=1.
    return (b.get(Calendar.DAY_OF_YEAR) - a.get(Calendar.DAY_OF_YEAR)) +
        (b.get(Calendar.YEAR) - a.get(Calendar.YEAR)) * 365
}

fun excerpt(s: String, max: Int = 40): String {
    val flat = s.replace(Regex("```[\\s\\S]*?```"), "[代码]").replace("\n", " ")
    // Code blocks and newlines are flattened before the length check; longer text keeps max chars
    // plus an ellipsis.
    return if (flat.length > max) flat.take(max) + "…" else flat
}
