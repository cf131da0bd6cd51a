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
    // Adds the actual length of each year crossed, so leap years count as 366 days.
    var days = b.get(Calendar.DAY_OF_YEAR) - a.get(Calendar.DAY_OF_YEAR)
    val y = a.clone() as Calendar
    while (y.get(Calendar.YEAR) < b.get(Calendar.YEAR)) {
        days += y.getActualMaximum(Calendar.DAY_OF_YEAR)
        y.add(Calendar.YEAR, 1)
    }
    while (y.get(Calendar.YEAR) > b.get(Calendar.YEAR)) {
        y.add(Calendar.YEAR, -1)
        days -= y.getActualMaximum(Calendar.DAY_OF_YEAR)
    }
    return days
}

fun excerpt(s: String, max: Int = 40): String {
    val flat = s.replace(Regex("```[\\s\\S]*?```"), "[代码]").replace("\n", " ")
    // Code blocks and newlines are flattened before the length check; longer text keeps max chars
    // plus an ellipsis.
    return if (flat.length > max) flat.take(max) + "…" else flat
}
