/*
 * Shows one memo at a time for review, drawn from MemoRepo in one of three modes, and renders it
 * as a card with copy, redraw and capture actions. Five remembered state values drive everything:
 * mode, tagFilter and refreshKey are inputs, while current and miss are outputs written only by
 * the LaunchedEffect. Any change to an input re-runs the effect, which draws a new memo and sets
 * miss when nothing matches. The body then shows either a mode-specific empty message or the card.
 * The redraw button changes refreshKey to force a new draw, and the capture button sends a
 * NavEvent through sink.
 */
package com.callenia.flomo.ui.screens

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.data.Memo
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.logic.today
import com.callenia.flomo.ui.components.FlomoCard
import com.callenia.flomo.ui.components.Highlight
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.components.TagChip
import com.callenia.flomo.ui.nav.CaptureSheet
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.theme.brandGreen
import com.callenia.flomo.util.copyMemoMarkdown

@Composable
fun ReviewScreen(repo: MemoRepo, sink: NavSink) {
    val ctx = LocalContext.current
    // Starts in RANDOM mode; tapping a mode chip reassigns this, which is one of the effect keys
    // and so triggers a new draw.
    var mode by remember { mutableStateOf(ReviewMode.RANDOM) }
    // Defaults to the first of the four fixed tags below. The value is kept when leaving TAG mode,
    // so switching back to TAG restores the last chosen tag.
    var tagFilter by remember { mutableStateOf("反思") }
    // Used only as an effect key and never read for its value. Going from 0 to 1 forces a new draw
    // even when mode and tag are unchanged.
    var refreshKey by remember { mutableIntStateOf(0) }
    // Stays null until the first draw finishes. Until then miss is also false, so the content
    // column renders nothing.
    var current by remember { mutableStateOf<Memo?>(null) }
    // Kept separate from current being null so the first frame shows a blank area instead of the
    // empty message.
    var miss by remember { mutableStateOf(false) }

    // 模式、标签或刷新计数变化时重新抽取一张卡片
    LaunchedEffect(mode, tagFilter, refreshKey) {
        // Cleared before drawing so an earlier empty result does not linger. The previous memo
        // stays in current until the assignment below completes.
        miss = false
        // The when covers every ReviewMode value, so each mode maps to exactly one repo query. TAG
        // passes the tagFilter value it captured when this run started.
        current = when (mode) {
            ReviewMode.RANDOM -> repo.random()
            ReviewMode.TAG -> repo.randomByTag(tagFilter)
            ReviewMode.ANNIVERSARY -> repo.randomAnniversary()
        }
        // A null draw is the only path that sets miss; any non-null memo leaves it false.
        if (current == null) miss = true
    }

    ScreenScaffold(title = "每日回顾", onBack = { sink.on(NavEvent.Back) }) {
        // 模式切换标签
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips follow the declaration order of ReviewMode.entries and show each entry's
            // label.
            ReviewMode.entries.forEach { m ->
                val sel = m == mode
                // The selected chip uses brandGreen with white semibold text; the others use the
                // surface colour, so only the current mode stands out.
                Box(
                    Modifier
                        .background(
                            if (sel) brandGreen else MaterialTheme.colorScheme.surfaceContainerLow,
                            RoundedCornerShape(14.dp),
                        )
                        .clickable { mode = m }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        m.label,
                        color = if (sel) Color.White else MaterialTheme.colorScheme.onBackground,
                        fontSize = 12.sp,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
                    )
                }
            }
        }
        // 标签切换(仅标签模式)
        if (mode == ReviewMode.TAG) {
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // These tags are a fixed list and are not checked against the repo. A tag with no
                // memos leads to a null draw and the TAG empty message.
                listOf("反思", "读书", "灵感", "工作").forEach { tg ->
                    val sel = tg == tagFilter
                    Text(
                        "# $tg",
                        color = if (sel) brandGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
                        modifier = Modifier.clickable { tagFilter = tg },
                    )
                }
            }
        }

        Column(
            Modifier
                .fillMaxWidth()
                .padding(vertical = 18.dp),
        ) {
            // miss wins over any memo still held in current, so the empty message replaces the
            // card as soon as a draw returns null.
            if (miss) {
                Text(
                    text = when (mode) {
                        ReviewMode.TAG -> "# $tagFilter 下还没有卡片，去记录第一条吧"
                        ReviewMode.RANDOM -> "先去记录第一张卡片吧"
                        ReviewMode.ANNIVERSARY -> "一年前的今天，你还没有留下卡片"
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 15.sp,
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // If current is null while miss is false, as before the first draw, this block
                // renders nothing.
                current?.let { m ->
                    // 每日卡片
                    Text(
                        text = today(),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.height(20.dp))

                    FlomoCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(24.dp),
                    ) {
                        Column {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // In ANNIVERSARY mode a fixed label replaces m.timeText. In every
                                // other mode the memo's own time text is shown.
                                Text(
                                    text = if (mode == ReviewMode.ANNIVERSARY) "一年前的今天" else m.timeText,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 12.sp,
                                    fontWeight = FontWeight.Medium,
                                    modifier = Modifier.weight(1f),
                                )
                                // 复制 Markdown 到剪贴板
                                Text(
                                    "复制",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 11.sp,
                                    modifier = Modifier.clickable {
                                        // Receives the context and the memo shown in this card.
                                        // The toast below is shown right after the call whatever
                                        // it does.
                                        copyMemoMarkdown(ctx, m)
                                        Toast.makeText(ctx, "已复制 Markdown", Toast.LENGTH_SHORT).show()
                                    },
                                )
                            }
                            Spacer(Modifier.height(14.dp))
                            Text(
                                text = m.title,
                                color = MaterialTheme.colorScheme.onSurface,
                                fontSize = 18.sp,
                                lineHeight = 30.sp,
                            )
                            // Memos with an empty body skip both the spacer and the text, so the
                            // title sits directly above the highlight or the tags.
                            if (m.body.isNotEmpty()) {
                                Spacer(Modifier.height(10.dp))
                                Text(
                                    text = m.body,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = 18.sp,
                                    lineHeight = 30.sp,
                                )
                            }
                            // The highlight block and its spacer appear only when m.highlight is
                            // not null.
                            m.highlight?.let {
                                Spacer(Modifier.height(10.dp))
                                Highlight(text = it, fontSizeSp = 17)
                            }
                            Spacer(Modifier.height(14.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                // A memo with no tags still gets the preceding 14dp spacer and an
                                // empty row.
                                m.tags.forEach { tg ->
                                    TagChip("# $tg")
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(20.dp))

                    // 操作按钮
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Each tap increments refreshKey, which re-runs the draw in the current
                        // mode. Only the label changes by mode: RANDOM gets one wording, TAG and
                        // ANNIVERSARY share another.
                        OutlinedButton(
                            onClick = { refreshKey++ },
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp),
                            shape = RoundedCornerShape(22.dp),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                        ) {
                            Text(
                                if (mode == ReviewMode.RANDOM) "下一个" else "换一张",
                                fontSize = 14.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                        // Reads current at click time rather than the captured m, and does nothing
                        // if current is null. Otherwise the memo is wrapped in CaptureSheet and
                        // sent through sink as ShowCapture.
                        Button(
                            onClick = { current?.let { sink.on(NavEvent.ShowCapture(CaptureSheet(it))) } },
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp),
                            shape = RoundedCornerShape(22.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = brandGreen),
                        ) {
                            Text("记一笔与之相关的", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                }
            }
        }
    }
}
