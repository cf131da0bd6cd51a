/*
 * Renders one row of a conversation search result list. It looks up the message at the lazy list
 * index and reads the current query from the shared state. It builds a tappable row that hands the
 * message to the jump callback. The row shows a role badge and a short snippet cut around the
 * first case-insensitive match, with every match in that snippet highlighted.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 单条结果：左侧 "我" / AI 角标 + 关键词上下文片段（命中词高亮）。
internal class ConversationSearchItemContent(
    private val items: List<ChatMsg>,
    private val onJumpTo: (ChatMsg) -> Unit,
    private val queryState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within the bounds of items, or this lookup throws.
        val msg = items[index]
        val q = queryState.value
        Row(
            Modifier.fillMaxWidth()
                .clickable { onJumpTo(msg) }
                .padding(horizontal = 4.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (msg.isUser) "我" else "AI",
                color = if (msg.isUser) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier.width(28.dp),
            )
            // Falls back to reasoning when the text is blank, so messages that have only reasoning
            // still show content.
            val src = msg.text.ifBlank { msg.reasoning }
            // An empty query matches at 0, so pos is 0 and the snippet becomes the first 40 chars.
            // For pos 50, a 3-char query and 200 chars, the slice is 30 until 93, with ellipses on
            // both sides.
            val pos = src.indexOf(q, ignoreCase = true)
            // Context window around the first match: 20 chars before, 40 after
            val snippet = if (pos >= 0) {
                val a = (pos - 20).coerceAtLeast(0)
                val b = (pos + q.length + 40).coerceAtMost(src.length)
                (if (a > 0) "…" else "") + src.substring(a, b) + (if (b < src.length) "…" else "")
            } else src.take(60)
            val hl = MaterialTheme.colorScheme.primary
            // Keyed on the snippet, the query and the color, so the spans are rebuilt only when
            // one of them changes.
            val annotated = remember(snippet, q, hl) {
                buildAnnotatedString {
                    append(snippet)
                    // This check also keeps a blank query from matching at the same index forever.
                    if (q.isNotBlank()) {
                        var idx = 0
                        while (true) {
                            val i = snippet.indexOf(q, idx, ignoreCase = true)
                            if (i < 0) break
                            // Advancing past the match keeps the highlights from overlapping and
                            // makes sure the loop always moves forward.
                            idx = i + q.length
                            addStyle(
                                SpanStyle(
                                    color = hl,
                                    fontWeight = FontWeight.SemiBold,
                                    background = hl.copy(alpha = 0.08f),
                                ),
                                i, idx
                            )
                        }
                    }
                }
            }
            // The text fills the width left after the 28dp badge.
            Text(
                annotated,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
