/*
 * Draws a reasoning block as a clickable header row, a one-line live tail while thinking, and a
 * collapsible scrolling body. Whether the body is open is kept in local state: it opens when
 * thinking starts, closes when thinking ends, and the user can toggle it by tapping the header.
 * streamingTail supplies the one-line tail.
 */
package com.callenia.flomo.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Psychology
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 思考块：流式阶段显示紧凑行（扫光文字标签）并展开正文，完成后默认收进
 * 「已深度思考 · Ns」、可点展开原文。
 * 流式结束时自动收起，进入页面时已完成的不展开。 */
@Composable
fun ThinkingFold(reasoning: String, seconds: Int, state: RunState, modifier: Modifier = Modifier) {
    // While thinking, the header still shows even if reasoning is empty. Once finished, a blank
    // reasoning renders nothing at all.
    if (reasoning.isBlank() && state != RunState.Thinking) return
    val streaming = state == RunState.Thinking
    var expanded by remember { mutableStateOf(false) }
    // This is seeded with the state at first composition. A block that is already finished then
    // starts with this false, so the effect below leaves it collapsed.
    var wasStreaming by remember { mutableStateOf(streaming) }
    // Runs on first composition and again each time streaming flips. It opens the body when
    // thinking starts and closes it only on a Thinking→done change. wasStreaming is updated after
    // that check, so the check sees the previous value.
    LaunchedEffect(streaming) {
        if (streaming) expanded = true
        else if (wasStreaming) expanded = false
        wasStreaming = streaming
    }
    val tint = MaterialTheme.colorScheme.onSurfaceVariant
    val tintSoft = tint.copy(alpha = 0.55f)

    // —— 紧凑行 ——
    Row(
        modifier
            .fillMaxWidth()
            .clickable { expanded = !expanded }
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Outlined.Psychology, null, Modifier.size(16.dp), tintSoft)
        if (streaming) {
            SweepText("思考中", tint, tintSoft)
        } else {
            Text("已深度思考", color = tintSoft, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
        // A duration of zero or less hides the "· Ns" suffix. So does a block that is still
        // thinking.
        if (!streaming && seconds > 0) {
            Text("· ${seconds}s", color = tintSoft, fontSize = 14.sp)
        }
        Spacer(Modifier.weight(1f))
        // The chevron rotates from 0° to 90° over 200 ms when the body opens, and back again when
        // it closes.
        val chev by animateFloatAsState(
            targetValue = if (expanded) 90f else 0f,
            animationSpec = tween(200),
            label = "chev",
        )
        Icon(
            Icons.Outlined.ChevronRight,
            if (expanded) "收起思考" else "展开思考",
            Modifier.size(16.dp).rotate(chev).alpha(if (expanded) 1f else 0.4f),
            tintSoft,
        )
    }

    // 当前在想什么：单行截断的尾行，显示在紧凑行下方（缩进 24dp）
    if (streaming) {
        val tail = streamingTail(reasoning)
        // "…" is streamingTail's value for no usable line. In that case the tail row is skipped
        // rather than showing a bare ellipsis.
        if (tail.isNotBlank() && tail != "…") {
            Text(
                tail,
                modifier = Modifier.padding(start = 24.dp, top = 1.dp),
                color = tint,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    // —— 展开正文：同一段连续流（无分段），左侧细竖线 ——
    val visible = expanded && reasoning.isNotBlank()
    AnimatedVisibility(
        visible = visible,
        enter = expandVertically(tween(300)) + fadeIn(tween(300)),
        exit = shrinkVertically(tween(300)) + fadeOut(tween(300)),
    ) {
        Column(Modifier.padding(top = 12.dp)) {
            // IntrinsicSize.Min gives the row its content's height, so the divider's fillMaxHeight
            // matches the text. heightIn caps the row at 240dp, and longer text scrolls inside it.
            Row(
                Modifier
                    .padding(start = 8.dp)
                    .height(IntrinsicSize.Min)
                    .heightIn(max = 240.dp),
            ) {
                Box(Modifier.width(1.dp).fillMaxHeight().background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f)))
                Text(
                    reasoning.trimEnd(),
                    Modifier.padding(start = 14.dp).fillMaxWidth().verticalScroll(rememberScrollState()),
                    color = tint,
                    fontSize = 14.sp,
                )
            }
        }
    }
}

/** 流式时的"当前在想什么"：取最后一个非空白行，去掉首尾空白和行首 markdown 标记；
 * 没有内容时返回 "…"。 */
internal fun streamingTail(text: String): String {
    // Example: "a\n## Plan \n\n" gives "## Plan ", which trims to "## Plan" and then to "Plan".
    // trimStart strips every leading character in the set, so "`x`" becomes "x`".
    val lastLine = text.lines().lastOrNull { it.isNotBlank() }
        ?.trim()
        ?.trimStart('-', '*', '>', '#', '`', ' ')
        ?.trim()
    // A line made only of marker characters, such as "---", strips to empty and also yields "…".
    return lastLine?.takeIf { it.isNotEmpty() } ?: "…"
}
