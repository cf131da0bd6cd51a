/*
 * Renders a screen that counts memos per local calendar day and shows the last 12 weeks as a grid
 * of tinted squares, alongside cards for streak, total memos and days with memos. Memos arrive as
 * a flow from the repo and are grouped into day keys by dayKey. buildWeeks lays out the grid's
 * epoch-millis cells. levelOf and colorOf turn each day's count into a fill colour. Tapping a
 * square with memos stores a message for the footer and emits a navigation event with that day's
 * key.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.callenia.flomo.data.Memo
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.components.FlomoCard
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.theme.brandGreen
import com.callenia.flomo.ui.theme.heat1
import com.callenia.flomo.ui.theme.heat2
import com.callenia.flomo.ui.theme.heat3
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Day key in yyyy-MM-dd format. */
fun dayKey(millis: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(millis))

/** Heatmap of memo activity over the last 12 weeks, with summary stats. */
@Composable
fun HeatmapScreen(repo: MemoRepo, sink: NavSink) {
    // Starts as an empty list. Recomposes on every emission from the repo, collecting only while
    // the lifecycle is active.
    val memos by repo.allMemos.collectAsStateWithLifecycle(initialValue = emptyList<Memo>())
    // Holds the footer message built by the last tapped square; null until a square is tapped.
    var selectedDay by remember { mutableStateOf<String?>(null) }
    // Streak comes from a suspend call and is reloaded whenever the memo count changes
    var streak by remember { mutableStateOf(0) }
    // Keyed on the count alone, so an edit that leaves the number of memos unchanged does not
    // relaunch it. The card shows 0 until the first call returns.
    LaunchedEffect(memos.size) { streak = repo.streak() }

    // Keys are local-date strings, so countsByDay.size is the number of distinct days with at
    // least one memo, which the third stat card shows.
    val countsByDay = remember(memos) {
        memos.groupBy { dayKey(it.createdAt) }.mapValues { it.value.size }
    }

    // Rebuilt on each recomposition and truncated to local midnight. The weeks grid is remembered
    // without a key, so it keeps the today of its first composition.
    val today = java.util.Calendar.getInstance().apply {
        set(java.util.Calendar.HOUR_OF_DAY, 0); set(java.util.Calendar.MINUTE, 0)
        set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
    }
    // 12 weeks x 7 days of epoch millis; days after today are null
    val weeks = remember { buildWeeks(today) }
    val heatBase = brandGreen
    // Yields the month number followed by 月, used for the headers above week columns.
    val monthFmt = SimpleDateFormat("M月", Locale.CHINA)
    val pickFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
    // Compared with each cell's key to decide which square gets the today border.
    val todayKey = dayKey(today.timeInMillis)

    ScreenScaffold(title = "记录热力", onBack = { sink.on(NavEvent.Back) }) {
        Text("最近 12 周 · 越绿越密集", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.height(6.dp))

        // Summary stats
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            FlomoCard(Modifier.weight(1f)) { StatText("连续记录", "$streak 天", brandGreen) }
            FlomoCard(Modifier.weight(1f)) { StatText("全部卡片", "${memos.size} 条", MaterialTheme.colorScheme.onBackground) }
            FlomoCard(Modifier.weight(1f)) { StatText("记录天数", "${countsByDay.size} 天", MaterialTheme.colorScheme.onBackground) }
        }
        Spacer(Modifier.height(20.dp))

        // Weekday labels + horizontally scrollable week columns
        FlomoCard(Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Seven slots, Monday first, matching the row order from buildWeeks. Only Monday,
                // Wednesday and Friday are labelled; empty strings still occupy a 20dp box so rows
                // line up.
                val dowLabels = listOf("一", "", "三", "", "五", "", "")
                // The 26dp top padding equals the 20dp month-header box plus the 6dp spacer in
                // each week column, aligning labels with the squares.
                Column(
                    modifier = Modifier.padding(top = 26.dp, end = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    dowLabels.forEach { label ->
                        Box(Modifier.size(20.dp), contentAlignment = Alignment.TopStart) {
                            if (label.isNotEmpty()) Text(label, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                Column(modifier = Modifier.horizontalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        weeks.forEachIndexed { wi, week ->
                            val firstLabel = week.firstOrNull()?.let { monthFmt.format(Date(it)) }
                            val prevLabel = weeks.getOrNull(wi - 1)?.firstOrNull()?.let { monthFmt.format(Date(it)) }
                            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                                Box(Modifier.size(20.dp), contentAlignment = Alignment.TopStart) {
                                    // A header appears only where a week's Monday falls in a
                                    // different month from the previous week's Monday, so the
                                    // first column never gets one.
                                    if (wi > 0 && firstLabel != null && firstLabel != prevLabel) {
                                        Text(firstLabel, fontSize = 10.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                }
                                Spacer(Modifier.height(6.dp))
                                Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                                    week.forEach { epoch ->
                                        if (epoch == null) {
                                            // A blank box keeps the column the same height as full
                                            // weeks. return@forEach moves on to the next day
                                            // rather than leaving the loop.
                                            Box(Modifier.size(20.dp))
                                            return@forEach
                                        }
                                        val k = dayKey(epoch)
                                        val count = countsByDay[k] ?: 0
                                        val isToday = k == todayKey
                                        // For example, 4 memos gives level 3 and heat3; days with
                                        // no memos use the surface colour instead of colorOf.
                                        val fill = if (count > 0) colorOf(heatBase, levelOf(count)) else MaterialTheme.colorScheme.surfaceContainerLow
                                        Box(
                                            modifier = Modifier
                                                .size(20.dp)
                                                .background(fill, RoundedCornerShape(4.dp))
                                                .then(if (isToday) Modifier.border(2.dp, brandGreen, RoundedCornerShape(4.dp)) else Modifier)
                                                .clip(RoundedCornerShape(4.dp))
                                                .clickable(enabled = count > 0) {
                                                    selectedDay = "${pickFmt.format(Date(epoch))} 记录了 $count 条 Memo"
                                                    // Passes the same yyyy-MM-dd key used for counting,
                                                    // not the display text.
                                                    sink.on(NavEvent.OpenDate(k))
                                                }
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        Spacer(Modifier.height(12.dp))

        // Legend
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("少", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Swatches run in level order 0 to 4, matching what levelOf and colorOf produce,
            // between the 少 and 多 labels.
            listOf(MaterialTheme.colorScheme.surfaceContainerLow, heat1, heat2, heat3, brandGreen).forEach {
                Box(Modifier.size(16.dp).background(it, RoundedCornerShape(3.dp)))
            }
            Text("多", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }

        Spacer(Modifier.height(14.dp))
        // Falls back to a hint when no square has been tapped; the colour and weight below switch
        // on the same null check.
        val show = selectedDay ?: "点按有记录的方块查看当天笔记"
        Text(
            show, fontSize = 12.sp,
            color = if (selectedDay != null) brandGreen else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = if (selectedDay != null) FontWeight.Medium else FontWeight.Normal
        )
    }
}

/** Maps a day's memo count to a heat level from 0 to 4. */
private fun levelOf(count: Int): Int = when { count <= 0 -> 0; count <= 1 -> 1; count <= 3 -> 2; count <= 5 -> 3; else -> 4 }
/**
 * Only called with a positive count, so level is 1 to 4 here. For example, 7 memos gives level 4,
 * which returns the base colour.
 */
private fun colorOf(base: androidx.compose.ui.graphics.Color, level: Int) = when (level) {
    1 -> heat1; 2 -> heat2; 3 -> heat3; else -> base  // level 4 and above use the base color
}

/**
 * Draws one stat card body: a small muted label over a large bold value in the given colour.
 */
@Composable
fun StatText(label: String, value: String, color: androidx.compose.ui.graphics.Color) {
    Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(4.dp))
        Text(value, fontSize = 26.sp, color = color, fontWeight = FontWeight.Bold)
    }
}

/** 12 weeks of 7 days each, Monday first, ending with the current week; days after today are null. */
fun buildWeeks(today: java.util.Calendar): List<List<Long?>> {
    // Works on a clone so the caller's Calendar is not shifted.
    val c = today.clone() as java.util.Calendar
    // Moves back to this week's Monday. Calendar numbers SUNDAY as 1 and MONDAY as 2, so Monday
    // gives (2+5)%7=0, Wednesday gives (4+5)%7=2, and Sunday gives (1+5)%7=6 days back.
    c.add(java.util.Calendar.DAY_OF_YEAR, -((c.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7))
    val weekStart = c.clone() as java.util.Calendar
    // 77 days is 11 weeks, so 12 weeks starting here end with the current Monday-to-Sunday week.
    weekStart.add(java.util.Calendar.DAY_OF_YEAR, -77)
    val todayMs = today.timeInMillis
    val weeks = ArrayList<List<Long?>>(12)
    for (w in 0 until 12) {
        val row = ArrayList<Long?>(7)
        for (d in 0 until 7) {
            // Each time is read before advancing, giving 84 consecutive local midnights. Days
            // later than today become null; if today is Wednesday, the last row's Thursday to
            // Sunday are null.
            val t = weekStart.timeInMillis
            weekStart.add(java.util.Calendar.DAY_OF_YEAR, 1)
            row.add(if (t > todayMs) null else t)
        }
        weeks.add(row)
    }
    return weeks
}
