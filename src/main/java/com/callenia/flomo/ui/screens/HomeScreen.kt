/*
 * Shows the home list of memos and its top bar. All memos are collected from the repo and filtered
 * in memory by search text, by one tag and its child tags, by a set of tags that must all be
 * present, and by a calendar day. The result goes into a pull-to-refresh lazy list. Filter and
 * selection state live in remembered Compose variables. The top bar switches between a normal
 * header (back, breadcrumb, search, heat link, tag chips) and a batch-selection header, and
 * MemoItem callbacks write back into the same state. The compact-view flag is saved to
 * SharedPreferences.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.logic.tagCountsTree
import com.callenia.flomo.ui.components.RoundIconButton
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.Page
import com.callenia.flomo.ui.screens.home.FilterChip
import com.callenia.flomo.ui.screens.home.MemoItem
import com.callenia.flomo.ui.theme.RecordRed
import com.callenia.flomo.ui.theme.brandGreen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Turns epoch milliseconds into a zero-padded year-month-day key in the device's default time
 * zone, in the same shape as the day strings that selectedDay is compared with. A new formatter is
 * built on each call, and the filter calls this once per memo whenever a day is selected.
 */
fun dayKeyOf(ts: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(ts))

/** 主页：全部 Memo 或某 Tag/日期/多 Tag 交集 的笔记列表 + 顶部搜索 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    repo: MemoRepo,
    sink: NavSink,
    tag: String? = null,
    day: String? = null,
    onBack: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // Starts as an empty list until the repo flow emits, so counts read 0 on the first frames.
    val memos by repo.allMemos.collectAsStateWithLifecycle(initialValue = emptyList())
    var streak by remember { mutableStateOf(0) }
    // Keyed on the memo count, so the streak is refetched only when a memo is added or removed,
    // not when one is edited.
    LaunchedEffect(memos.size) { streak = repo.streak() }

    // Holds either the sentinel "全部" or a display label "# name". The filter strips the "# "
    // prefix before comparing. Keying on tag resets it whenever the caller passes a different tag.
    var selectedTag by remember(tag) { mutableStateOf(tag?.let { "# $it" } ?: "全部") }
    var searchActive by remember { mutableStateOf(false) }
    // Search text, matched case-insensitively. Closing the search field resets it to empty.
    var q by remember { mutableStateOf("") }

    // 多 Tag 交集筛选
    var selectedTags by remember { mutableStateOf<Set<String>>(emptySet()) }
    // 日历点选的某一天（yyyy-MM-dd）
    var selectedDay by remember(day) { mutableStateOf(day) }
    // 批量选择/多选删除
    val selectModeState = remember { mutableStateOf(false) }
    var selectMode by selectModeState
    // Ids of memos chosen in batch mode. It is reset whenever select mode is left.
    val selectedIdsState = remember { mutableStateOf<Set<Int>>(emptySet()) }
    var selectedIds by selectedIdsState
    // 紧凑视图：记忆到本地
    val prefs = ctx.getSharedPreferences("home_view", Context.MODE_PRIVATE)
    // Read from prefs only on first composition. After that, toggleCompact keeps the state and
    // prefs in step.
    var compact by remember { mutableStateOf(prefs.getBoolean("compact", false)) }
    // Runs on every recomposition, not in an effect, so HomeSelectionState always mirrors the
    // current selectMode.
    HomeSelectionState.selectMode = selectMode

    // Flips the flag and then saves the new value. apply() writes to disk asynchronously.
    fun toggleCompact() {
        compact = !compact
        prefs.edit().putBoolean("compact", compact).apply()
    }

    // Clears the ids together with the mode so that the next long-press starts a fresh selection.
    fun exitSelectMode() {
        selectMode = false
        selectedIds = emptySet()
    }

    // The four conditions are ANDed and recomputed on each recomposition. In the tag clause, "#
    // work" matches the tags "work" and "work/notes" but not "workout", because only an exact
    // match or a "work/" prefix passes. In the multi-tag clause, the set {a, b} keeps only memos
    // that carry both tags.
    val list = memos.filter {
        (q.isBlank() || it.title.contains(q, true) || it.body.contains(q, true) || it.tags.any { t -> t.contains(q, true) }) &&
            (selectedTag == "全部" || it.tags.any { t -> t == selectedTag.removePrefix("# ") || t.startsWith("${selectedTag.removePrefix("# ")}/") }) &&
            (selectedTags.isEmpty() || selectedTags.all { tag -> it.tags.contains(tag) }) &&
            (selectedDay == null || dayKeyOf(it.createdAt) == selectedDay)
    }

    // Built as a lambda so ScreenScaffold can place it. The selectMode check picks which header
    // variant is drawn.
    val topBar: @Composable () -> Unit = {
        if (selectMode) {
            // 批量选择态：取消 / 已选 n 项 / 全选 / 删除
            Column(Modifier.padding(horizontal = 18.dp)) {
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // In select mode, the back arrow leaves selection instead of calling onBack.
                    IconButton(onClick = { exitSelectMode() }, modifier = Modifier.size(44.dp)) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                    Text("已选 ${selectedIds.size} 项", modifier = Modifier.weight(1f), fontSize = 16.sp,
                        fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
                    Text("全选", fontSize = 14.sp, color = brandGreen,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).clickable {
                            // Acts as a toggle against the visible filtered list. With 5 memos
                            // visible and all 5 selected, it clears the selection. With 3 of the 5
                            // selected, it selects all 5.
                            selectedIds = if (selectedIds.size == list.size) emptySet() else list.map { it.id }.toSet()
                        }.padding(horizontal = 8.dp, vertical = 6.dp))
                    Text("删除", fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                        color = if (selectedIds.isEmpty()) MaterialTheme.colorScheme.outline else RecordRed,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp))
                            .clickable(enabled = selectedIds.isNotEmpty()) {
                                // The count is captured before the delete because exitSelectMode
                                // empties selectedIds.
                                val n = selectedIds.size
                                // The tip reports the number captured above, not a number read
                                // back from the repo.
                                repo.deleteMany(selectedIds.toList()); TopTip.show("已移入回收站 $n 项")
                                exitSelectMode()
                            }.padding(horizontal = 10.dp, vertical = 6.dp))
                }
                Spacer(Modifier.height(10.dp))
            }
        } else Column(Modifier.padding(horizontal = 18.dp)) {
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Outside select mode, the back arrow goes to the caller's onBack.
                IconButton(onClick = onBack, modifier = Modifier.size(44.dp)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                Spacer(Modifier.width(8.dp))
                Column(Modifier.weight(1f)) {
                    if (searchActive) {
                        // Replaces the title while active. Its trailing close button hides the
                        // field and clears q, which drops the search filter.
                        OutlinedTextField(
                            value = q, onValueChange = { q = it }, modifier = Modifier.fillMaxWidth().height(52.dp),
                            textStyle = TextStyle(fontSize = 15.sp),
                            placeholder = { Text("搜索") },
                            trailingIcon = {
                                IconButton(onClick = { searchActive = false; q = "" }) { Icon(Icons.Filled.Close, null) }
                            },
                            singleLine = true,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = brandGreen, unfocusedBorderColor = MaterialTheme.colorScheme.outline),
                        )
                    } else if (selectedTag == "全部" && selectedTags.isEmpty() && selectedDay == null) {
                        // Shown only when no tag, tag set or day filter is active. A double tap
                        // opens the Review page. The empty onClick is there because
                        // combinedClickable requires one.
                        Text("全部 Memo", modifier = Modifier.combinedClickable(
                            onDoubleClick = { sink.on(NavEvent.OpenPage(Page.Review)) }, onClick = {}),
                            fontSize = 19.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
                    } else {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Clears the single tag, the tag set and the day together. Search text
                            // is left as it is.
                            Text("‹ 全部",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .clickable {
                                        selectedTag = "全部"; selectedTags = emptySet(); selectedDay = null
                                    }
                                    .padding(horizontal = 4.dp, vertical = 2.dp),
                                fontSize = 17.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            // The breadcrumb has a fixed priority: tag set, then day, then single
                            // tag. With tags {a, b} and a day both set, it shows "# a + # b".
                            val path = when {
                                selectedTags.isNotEmpty() -> selectedTags.joinToString(" + ") { "# $it" }
                                selectedDay != null -> selectedDay!!
                                else -> selectedTag
                            }
                            Text(" / $path", fontSize = 17.sp, fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.onBackground, maxLines = 1)
                        }
                    }
                    // Shows a plain total only when nothing filters the list, search included.
                    // Otherwise it shows visible/total, for example "3/40 条", even when only
                    // search text is set.
                    Text(if (selectedTag == "全部" && selectedTags.isEmpty() && selectedDay == null && q.isBlank()) "${memos.size} 条 · 已连续记录 $streak 天"
                         else "${list.size}/${memos.size} 条 · 已连续记录 $streak 天", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Only opens the search field. Filtering starts as q changes.
                RoundIconButton(icon = Icons.Outlined.Search, description = "搜索", onClick = { searchActive = true })
                RoundIconButton(
                    icon = if (compact) Icons.Filled.Apps else Icons.AutoMirrored.Filled.List,
                    description = "切换展示形式",
                    onClick = { toggleCompact() },
                )
            }
            Spacer(Modifier.height(14.dp))
            // The whole rounded row is the tap target for the Heat page.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                    .clickable { sink.on(NavEvent.OpenPage(Page.Heat)) }
                    .padding(vertical = 9.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("📊 查看记录热力 · 连续 $streak 天", fontSize = 13.sp, color = brandGreen)
            }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The "全部" chip resets only the single-tag filter. The tag set and day stay in
                // force.
                FilterChip("全部", selectedTag == "全部", { selectedTag = "全部" })
                // Shows the first six entries that tagCountsTree returns for all memos, not for
                // the filtered list. The count part of each pair is ignored here.
                tagCountsTree(memos).take(6).forEach { (t, _) ->
                    FilterChip("# $t", selectedTag == "# $t", { selectedTag = "# $t" })
                }
                // The combined chip appears only while selectedTags is non-empty, and tapping it
                // clears the whole set.
                val multi = selectedTags.toList()
                if (multi.isNotEmpty()) {
                    FilterChip(multi.joinToString(" + ") { "# $it" }, true, { selectedTags = emptySet() })
                }
                // Trailing space keeps the last chip from sitting flush against the edge when
                // scrolled to the end.
                Spacer(Modifier.width(16.dp))
            }
            Spacer(Modifier.height(12.dp))
        }
    }

    ScreenScaffold(
        title = "",
        onBack = {},
        showBack = false,
        topPadding = 0.dp,
        topBar = topBar,
        scrollable = false,
    ) {
        // Remembered inside the scaffold content, so the spinner state belongs to this list.
        var refreshing by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // The spinner is shown before the coroutine starts and is turned off after repo.sync()
        // returns. New data then arrives through allMemos.
        PullToRefreshBox(isRefreshing = refreshing, onRefresh = { refreshing = true; scope.launch { repo.sync(); refreshing = false } }, modifier = Modifier.weight(1f)) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(18.dp, 4.dp, 18.dp, 180.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Rows are keyed by memo id, so ids must be unique. A long-press starts select
                // mode with only that memo chosen. A tag tap sets the single-tag filter and clears
                // any tag set, while the day filter stays.
                items(list, key = { it.id }) { memo ->
                    MemoItem(
                        memo = memo,
                        onClick = MemoOpenAction(sink),
                        onDelete = DeleteMemoAction(repo, memo, ctx),
                        compactView = compact,
                        selectMode = selectMode,
                        selected = memo.id in selectedIds,
                        onSelectToggle = SelectToggleAction(memo, selectModeState, selectedIdsState),
                        onTagClick = { t -> selectedTag = "# $t"; selectedTags = emptySet() },
                    )
                }
            }
        }
    }
}
