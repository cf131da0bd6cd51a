/*
 * Renders the chat's tool-call entries as Compose rows: a card for one call, a grouped card for
 * repeated calls of the same tool, and a list of knowledge-base hits. Callers pass raw strings:
 * argument JSON, result text, run state and outcome. Each card works out its display flags from
 * these, and those flags pick the header, the status text, the preview and the body of the
 * expandable panel. The plain helpers at the end turn argument JSON into short summaries and turn
 * search results into `KbHitLine` entries that the cards make clickable. Open/closed state is read
 * from `ToolUiState.resultOpen` by `resultKey`, and `ToolRunCard` writes changes back to it.
 */
package com.callenia.flomo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.ui.chat.ToolRun
import com.callenia.flomo.ui.chat.ToolStatus
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * A getter rather than a stored value, so it is read again on every use in composition and follows
 * theme changes; it is onSurfaceVariant at 60% alpha and serves the lowest-priority text and
 * icons.
 */
private val Subtlest: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
private val Subtle: Color @Composable get() = MaterialTheme.colorScheme.onSurfaceVariant

/**
 * Shows one call as three parts: a header row, a one-line argument summary with a result preview,
 * and an expandable panel. A failure box also appears when the call failed. The flags `running`,
 * `failed` and `retrying` decide which parts appear.
 */
@Composable
fun ToolRunCard(
    name: String,
    argsJson: String,
    state: RunState,
    result: String = "",
    durationMs: Long = 0L,
    outcome: String? = null,
    modifier: Modifier = Modifier,
    resultKey: String? = null,
    onOpenMemoHit: ((Int) -> Unit)? = null,
    onRetry: (() -> Unit)? = null
) {
    // 展开态按 resultKey 记在 ToolUiState 里，重组后保持
    var resultOpen by remember(resultKey) {
        // Keying `remember` on `resultKey` makes a new key read its stored value again. A null key
        // always starts closed, and its state is never saved.
        mutableStateOf(resultKey?.let { ToolUiState.resultOpen[it] } ?: false)
    }
    // Thinking counts as running, so the sweep animation and the seconds counter run in both
    // phases.
    val running = state == RunState.Acting || state == RunState.Thinking
    // Failure is detected only by an exact match on the outcome string. Any other value, including
    // null, counts as not failed.
    val failed = outcome == "失败"
    // Retrying needs a failed outcome and a result equal to the placeholder text exactly. A failed
    // run with any other result text shows as a plain failure.
    val retrying = failed && result == "重试中…"

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable {
                resultOpen = !resultOpen
                // The toggle is written back only when keyed, so a card recreated with the same
                // key reopens in the same state.
                if (resultKey != null) ToolUiState.resultOpen[resultKey] = resultOpen
            }
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Idle cards show the name in the code font. Running or retrying cards switch to the
        // animated `SweepText` label.
        if (!running && !retrying) {
            Text(
                name,
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = CodeFonts.family(),
                maxLines = 1
            )
        } else {
            // Kept with no key, so the count lasts only while this branch stays in composition.
            var elapsed by remember { mutableStateOf(0) }
            // 运行中每秒加一，显示已跑秒数
            LaunchedEffect(resultKey, running) {
                elapsed = 0
                while (running) {
                    delay(1_000)
                    elapsed++
                }
            }
            // The suffix appears only after the first tick. For example, three ticks turn "name"
            // into "name · 3s". While retrying, the retry word replaces the tool name.
            SweepText(
                (if (retrying) "重试中" else name) + (if (elapsed > 0) " · ${elapsed}s" else ""),
                MaterialTheme.colorScheme.onSurface,
                MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f)
            )
        }
        // The retry case is excluded here so that it falls through to the else branch, where
        // `statusWord` returns the retry word.
        if (failed && !retrying) {
            Icon(Icons.Filled.ErrorOutline, contentDescription = null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.error)
            Text("失败", color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
        } else {
            // A positive duration takes priority over the status word. For example, 1500 ms gives
            // 1.5 and shows "1.5s". A zero duration falls back to `statusWord(statusOf(...))`.
            val seconds = durationMs / 1000.0
            Text(
                if (durationMs > 0L) "已执行 · ${String.format("%.1f", seconds)}s"
                else statusWord(statusOf(state, outcome), outcome, retrying),
                color = Subtlest, fontSize = 12.sp
            )
        }
        // The chevron turns from 0° to 180° over 180 ms whenever the panel opens or closes.
        val chev by animateFloatAsState(targetValue = if (resultOpen) 180f else 0f, animationSpec = tween(180), label = "chev")
        Icon(Icons.Filled.ExpandMore, contentDescription = null, modifier = Modifier.size(14.dp).rotate(chev), tint = Subtlest)
    }

    // 写文件类调用显示「路径（N 行）」，其余显示参数值
    val summary = runCatching {
        val obj = JSONObject(argsJson)
        if (obj.has("content") && obj.has("path")) {
            val path = obj.optString("path")
            val lineCount = obj.optString("content").count { it == '\n' } + 1
            "$path（$lineCount 行）"
        } else {
            argValuesOf(argsJson)
        }
    }.getOrDefault(argValuesOf(argsJson))

    Row(
        modifier = Modifier.fillMaxWidth().padding(start = 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // `fill = false` lets the summary shrink to its text without claiming the spare width,
        // which leaves room for the weighted preview.
        Text(
            if (summary.isBlank()) "（无参数）" else summary,
            modifier = Modifier.weight(1f, fill = false),
            color = Subtlest,
            fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // 结果首个非空行（JSON 不显示）
        val preview = remember(name, result) {
            // Takes the first non-blank line, trimmed, and drops it if it starts with "{", so JSON
            // results never appear as a preview. The result is recomputed only when `name` or
            // `result` changes.
            result.lines().firstOrNull { it.isNotBlank() }?.trim()
                ?.takeIf { it.isNotBlank() && !it.startsWith("{") } ?: ""
        }
        // Hidden while running and on failure, because a failed call gets its own error box below.
        if (!running && !failed && preview.isNotBlank()) {
            Text(
                preview,
                modifier = Modifier.weight(1f),
                color = Subtlest,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        }
    }

    // A failed result shows as a two-line error box even while the panel is closed. It stays
    // visible when the panel opens, above the full text.
    if (failed && !retrying && result.isNotBlank()) {
        Text(
            result,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 4.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.error.copy(alpha = 0.12f))
                .padding(horizontal = 10.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.error,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall.copy(lineHeight = 18.sp)
        )
    }

    AnimatedVisibility(
        visible = resultOpen,
        enter = expandAnim(),
        exit = collapseAnim()
    ) {
        // The panel is capped at 300 dp and scrolls beyond that. Failed calls show their full
        // error here, and successful ones show their details.
        Column(modifier = Modifier.padding(top = 4.dp).heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
            if (failed) {
                Text(
                    result,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.error.copy(alpha = 0.1f))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall
                )
                // The retry row is shown only when the caller passes `onRetry`.
                if (onRetry != null) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .clickable { onRetry() }
                            .padding(horizontal = 4.dp, vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Outlined.Refresh, contentDescription = null, modifier = Modifier.size(14.dp), tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(6.dp))
                        Text("重试", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodySmall)
                    }
                }
            } else {
                // Raw argument JSON always comes first. Non-search results follow, cut to 600
                // characters.
                MonoDetail(argsJson)
                if (name != "kb.search" && result.isNotBlank()) {
                    MonoDetail(result.take(600))
                }
                // Search results appear only as clickable hit rows, one per parsed hit, and only
                // when a callback exists. Without one, the panel shows the arguments alone.
                if (name == "kb.search" && onOpenMemoHit != null) {
                    parseKbHits(result).forEach { hit ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .clickable { onOpenMemoHit(hit.memoId) }
                                .padding(horizontal = 4.dp, vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Outlined.Description, contentDescription = null, modifier = Modifier.size(14.dp), tint = Subtlest)
                            Spacer(Modifier.width(6.dp))
                            Text(
                                hit.label,
                                color = MaterialTheme.colorScheme.onSurface,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 同名工具多次调用聚合成一张卡：头行 = 工具名 + ×N + 参数摘要，展开后逐次列出参数与结果。 */
@Composable
fun AggregatedToolCard(
    name: String,
    runs: List<ToolRun>,
    latestResult: String,
    offsetsMs: List<Long>,
    modifier: Modifier = Modifier,
    resultKey: String? = null,
    onOpenMemoHit: ((Int) -> Unit)? = null
) {
    // Starts from the stored state for `resultKey`, like the single-run card.
    var resultOpen by remember(resultKey) {
        mutableStateOf(resultKey?.let { ToolUiState.resultOpen[it] } ?: false)
    }
    // Joins every run's non-blank argument values with "、" and skips runs that yield nothing. When
    // no run has values, the summary becomes the first non-blank line of `latestResult`, cut to 40
    // characters.
    val argsSummary = runs
        .mapNotNull { run -> argValuesOf(run.argsJson).takeIf { it.isNotBlank() } }
        .joinToString("、")
    val summary = if (argsSummary.isBlank()) secondaryOf(latestResult).take(40) else argsSummary

    Row(
        modifier = modifier
            .fillMaxWidth()
            .clickable { resultOpen = !resultOpen }
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(name, color = MaterialTheme.colorScheme.onSurface, fontSize = 13.sp, fontWeight = FontWeight.Medium, fontFamily = CodeFonts.family(), maxLines = 1)
        // The badge counts the runs, for example "×3" for three calls.
        Text("×${runs.size}", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, fontFamily = CodeFonts.family(),
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
                .padding(horizontal = 6.dp, vertical = 2.dp))
        Text(summary, color = Subtlest, fontSize = 13.sp, overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f, fill = false))
        val chev by animateFloatAsState(targetValue = if (resultOpen) 180f else 0f, animationSpec = tween(180), label = "aggchev")
        Icon(Icons.Filled.ExpandMore, contentDescription = null, modifier = Modifier.size(14.dp).rotate(chev), tint = Subtlest)
    }
    AnimatedVisibility(visible = resultOpen, enter = expandAnim(), exit = collapseAnim()) {
        Row(modifier = Modifier.padding(start = 8.dp, top = 4.dp)) {
            // A 1 dp vertical rule on the left marks the expanded list as belonging to the header.
            Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.1f)))
            Column(modifier = Modifier.padding(start = 14.dp).heightIn(max = 300.dp).verticalScroll(rememberScrollState())) {
                // Each run becomes a numbered entry (#1, #2 …) showing its arguments and filtered
                // result.
                runs.forEachIndexed { index, run ->
                    // 知识库搜索的某次调用可点，打开第一条命中
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .combinedClickable(
                                enabled = onOpenMemoHit != null && run.name == "kb.search",
                                onClick = {
                                    if (run.name == "kb.search" && onOpenMemoHit != null) {
                                        // Only search runs are clickable, and only when a callback
                                        // exists. A click opens the first parsed hit and does
                                        // nothing when the result has no hit lines.
                                        parseKbHits(run.result).firstOrNull()?.let { onOpenMemoHit(it.memoId) }
                                    }
                                }
                            )
                            .padding(vertical = 4.dp)
                    ) {
                        // Durations under 50 ms are omitted. For example, 1234 ms becomes " ·
                        // 1.2s".
                        val dur = if (run.durationMs >= 50L) " · ${String.format("%.1fs", run.durationMs / 1000.0)}" else ""
                        Text("#${index + 1}$dur", color = Subtlest, fontSize = 11.sp, fontFamily = CodeFonts.family())
                        DetailLabel("参数")
                        // Turns the two-character escape sequence backslash-n into real line
                        // breaks, so escaped multi-line arguments read as lines.
                        MonoDetail(run.argsJson.replace("\\n", "\n"))
                        // Drops every line containing "\"ok\":true", unescapes newlines and trims.
                        // An entry with nothing left shows no result label, and a longer one is
                        // cut to 400 characters.
                        val raw = run.result.lineSequence()
                            .filterNot { it.contains("\"ok\":true") }
                            .joinToString("\n")
                            .replace("\\n", "\n")
                            .trim()
                        if (raw.isNotEmpty()) {
                            DetailLabel("结果")
                            MonoDetail(raw.take(400))
                        }
                    }
                }
            }
        }
    }
}

/** 文字上叠一道移动渐变（SrcIn 只着色已绘制的字形）。 */
@Composable
fun SweepText(text: String, color: Color, sweepColor: Color) {
    // The phase runs linearly from 0 to 1 over 4 s and then jumps back to 0. This gives `shift` =
    // 1 at phase 0, 0.5 at phase 0.25, and 0 from phase 0.5 on.
    val transition = rememberInfiniteTransition(label = "sweep")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(4_000, easing = LinearEasing)),
        label = "phase"
    )
    // 前半周期扫过，后半周期停住
    val shift = if (phase <= 0.5f) 1f - phase * 2f else 0f
    var textWidth by remember { mutableStateOf(1f) }
    val textWidthPx = textWidth.coerceAtLeast(1f)
    Text(
        text,
        modifier = Modifier
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
            .drawWithContent {
                drawContent()
                // The gradient is three text-widths long, in the base colour except for a middle
                // band that peaks in `sweepColor` at 50%. Its start sits at 2 × width ×
                // (`shift` − 1), so the band crosses the text.
                drawRect(
                    brush = Brush.linearGradient(
                        0.00f to color,
                        0.34f to color,
                        0.50f to sweepColor,
                        0.66f to color,
                        1.00f to color,
                        start = Offset(size.width * 2f * (shift - 1f), 0f),
                        end = Offset(size.width * 2f * (shift - 1f) + size.width * 3f, 0f)
                    ),
                    blendMode = BlendMode.SrcIn
                )
            },
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        maxLines = 1,
        onTextLayout = { textWidth = it.size.width.toFloat() }
    )
}

/**
 * Shows a header with a count badge, then one clickable row per hit. Each row passes the hit's
 * `memoId` to `onOpenMemoHit`.
 */
@Composable
fun KbHitsCard(hits: List<KbHitLine>, onOpenMemoHit: (Int) -> Unit, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f))
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Row(modifier = Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.Description, contentDescription = null, modifier = Modifier.size(14.dp), tint = Subtle)
            Spacer(Modifier.width(8.dp))
            Text("知识库引用", color = Subtle, fontSize = 13.sp)
            Spacer(Modifier.width(8.dp))
            Text(
                hits.size.toString(),
                modifier = Modifier
                    .clip(RoundedCornerShape(6.dp))
                    .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f))
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Subtle,
                fontSize = 11.sp,
                fontFamily = CodeFonts.family()
            )
        }
        hits.forEach { hit ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onOpenMemoHit(hit.memoId) }
                    .padding(horizontal = 4.dp, vertical = 5.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Outlined.Description, contentDescription = null, modifier = Modifier.size(14.dp), tint = Subtlest)
                Spacer(Modifier.width(8.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Row {
                        // The title is the label up to the first full-width "（". With no such
                        // character, the whole label is the title.
                        Text(
                            hit.label.substringBefore("（"),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // Text after the "（" is shown smaller in half-width parentheses. When
                        // there is none, only a single space is drawn.
                        val tail = hit.label.substringAfter("（", "").removeSuffix("）")
                        Text(
                            " " + (if (tail.isBlank()) "" else "($tail)"),
                            color = Subtlest,
                            fontSize = 11.sp,
                            maxLines = 1
                        )
                    }
                    // The snippet is limited to one line and omitted when blank.
                    if (hit.snippet.isNotBlank()) {
                        Text(
                            hit.snippet,
                            color = Subtle,
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }
    }
}

/** 解析知识库搜索结果：「#id 标题」行开始一条命中，其后到下一个 # 行之前的非空行拼成摘要。 */
fun parseKbHits(result: String): List<KbHitLine> {
    val lines = result.lines()
    val hits = ArrayList<KbHitLine>()
    lines.forEachIndexed { index, line ->
        val match = Regex("^#(\\d+)\\s(.+)$").find(line.trimStart())
        if (match != null) {
            val snippet = StringBuilder()
            var j = index + 1
            // The scan stops at any line starting with "#", even one that fails the header pattern
            // such as "# note". Such lines end the snippet without becoming hits.
            while (j < lines.size && !lines[j].trimStart().startsWith("#")) {
                if (lines[j].isNotBlank()) {
                    if (snippet.isNotEmpty()) snippet.append(" ")
                    // Snippet lines are trimmed and joined with single spaces, and blank lines are
                    // skipped. For example, "a", "", " b" becomes "a b".
                    snippet.append(lines[j].trim())
                }
                j++
            }
            // If the digits are too large for Int, `toInt` throws and the exception leaves this
            // function.
            hits.add(KbHitLine(match.groupValues[1].toInt(), match.groupValues[2], snippet.toString()))
        }
    }
    return hits
}

@Composable
private fun DetailLabel(text: String) {
    // A small label heading used before each block of arguments or results in the grouped card.
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
}

@Composable
private fun MonoDetail(text: String) {
    // Detail text in the code font, indented 12 dp, used for argument and result dumps.
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 2.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = CodeFonts.family(),
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Returns the first non-blank line, trimmed, or "" when the text is empty or blank.
 */
private fun secondaryOf(text: String): String =
    text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.takeIf { it.isNotEmpty() } ?: ""

/**
 * Checks in priority order: retrying first, then a failed outcome, then the mapped status.
 */
private fun statusWord(status: ToolStatus, outcome: String?, retrying: Boolean): String {
    if (retrying) return "重试中"
    if (outcome == "失败") return "执行失败"
    return when (status) {
        ToolStatus.RUNNING -> "执行中"
        ToolStatus.ERROR -> "执行失败"
        ToolStatus.SUCCESS -> "已执行"
    }
}

/**
 * A failed outcome wins over the run state. After that, Acting and Thinking map to RUNNING and
 * every other state maps to SUCCESS.
 */
private fun statusOf(state: RunState, outcome: String?): ToolStatus {
    if (outcome == "失败") return ToolStatus.ERROR
    return if (state == RunState.Acting || state == RunState.Thinking) ToolStatus.RUNNING else ToolStatus.SUCCESS
}

/** 参数 JSON 的各个非空值，以「、」连接；解析失败返回空串。 */
fun argValuesOf(argsJson: String): String = runCatching {
    val obj = JSONObject(argsJson)
    obj.keys().asSequence()
        .mapNotNull { key -> obj.opt(key)?.toString()?.takeIf { it.isNotBlank() && it != "null" } }
        .joinToString("、")
}.getOrDefault("")

/**
 * Expansion grows vertically and fades in at the same time, both over 300 ms.
 */
private fun expandAnim(): EnterTransition = expandVertically(tween(300)) + fadeIn(tween(300))

/**
 * Collapse reverses the expansion: it shrinks and fades out over the same 300 ms.
 */
private fun collapseAnim(): ExitTransition = shrinkVertically(tween(300)) + fadeOut(tween(300))
