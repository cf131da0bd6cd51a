/*
 * Turns markdown text into a vertical stack of rendered blocks. splitCodeFences cuts the text into
 * fenced code and the prose between the fences, and splitTables then cuts table lines out of each
 * prose piece. The result is an ordered list of Seg.Md, Seg.Code and Seg.Table values.
 * RichMarkdown computes that list once per text and hands each segment, in order, to MarkdownBody,
 * CodeBlockWithCopy or MarkdownTableBlock. The code block copies the raw, unhighlighted code, and
 * all rows of a table scroll sideways together.
 */
package com.callenia.flomo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.ui.theme.onSurface
import com.callenia.flomo.ui.theme.outline

/**
 * Walks every fence match in order, emitting the text before it as prose and the fence itself as
 * code, so the segments cover the whole input without gaps or overlap. For "a\n```kt\nx\n```\nb"
 * it yields Md("a\n"), Code("kt", "x") and Md("\nb") before table splitting.
 */
fun splitCodeFences(s: String): List<Seg> {
    val out = ArrayList<Seg>()
    // The body is matched lazily up to the next closing fence. The $ alternative lets an unclosed
    // fence take the rest of the text as code instead of leaving it as prose. The language is only
    // the word characters right after the opening backticks, and it may be empty.
    val re = Regex("""```(\w*)\n?([\s\S]*?)(```|$)""")
    var last = 0
    for (m in re.findAll(s)) {
        if (m.range.first > last) out += Seg.Md(s.substring(last, m.range.first))
        // Group 2 keeps the newline before the closing fence, so trailing newlines are trimmed
        // from the code.
        out += Seg.Code(m.groupValues[1], m.groupValues[2].trimEnd('\n'))
        // Resume after the closing fence; the next prose gap starts here.
        last = m.range.last + 1
    }
    // This is the text after the last fence, or the whole input when there is no fence.
    if (last < s.length) out += Seg.Md(s.substring(last))
    // 在 Md 段内进一步拆出 markdown 表格
    return out.flatMap { seg ->
        if (seg is Seg.Md) splitTables(seg.s) else listOf(seg)
    }
}

/**
 * Splits prose into runs of table lines and plain lines, keeping their order. A line counts as a
 * table line when it starts with a pipe after leading whitespace, and consecutive table lines form
 * one Table. For "x\n|a|\n|-|\ny" the result is Md("x"), Table("|a|\n|-|") and Md("y").
 */
fun splitTables(s: String): List<Seg> {
    // Fast path: without any pipe there can be no table line.
    if ('|' !in s) return listOf(Seg.Md(s))
    val out = ArrayList<Seg>()
    val cur = ArrayList<String>()
    // Closes the current run of table lines, if there is one, so each table ends at the first
    // non-table line.
    fun flush() { if (cur.isNotEmpty()) { out += Seg.Table(cur.joinToString("\n")); cur.clear() } }
    for (line in s.split('\n')) {
        if (line.trimStart().startsWith("|")) cur.add(line)
        else { flush(); out += Seg.Md(line) }
    }
    // A table at the very end has no following line to close it.
    flush()
    // 合并相邻的同类 Md 段
    val merged = ArrayList<Seg>()
    // Non-table lines were emitted one per line, so joining neighbouring prose pieces with a
    // newline restores the original prose block.
    for (x in out) {
        if (x is Seg.Md && merged.isNotEmpty() && merged.last() is Seg.Md) {
            merged[merged.size - 1] = Seg.Md(
                (merged.last() as Seg.Md).s + "\n" + x.s
            )
        } else merged += x
    }
    // Drops prose pieces that are exactly empty, such as the empty line produced when a prose
    // piece starts with a newline right before a table. Pieces that hold only newlines stay.
    return merged.filterNot { it is Seg.Md && it.s.isEmpty() }
}

/** 代码块：语言标签 + 复制按钮 + 语法高亮（等宽字体）。 */
@Composable
fun CodeBlockWithCopy(lang: String, code: String, modifier: Modifier = Modifier) {
    val clipboard = LocalClipboardManager.current
    // Card colors are inverted against the page: the surface uses the theme's onSurface color, and
    // the code text below uses colorScheme.surface.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = MaterialTheme.shapes.medium,
        color = onSurface,
        border = BorderStroke(1.dp, outline.copy(alpha = 0.35f)),
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 12.dp, end = 4.dp, top = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.Outlined.Terminal,
                    null,
                    modifier = Modifier.size(14.dp),
                    tint = outline,
                )
                Spacer(Modifier.size(6.dp))
                // A blank or empty language label shows the word code.
                Text(
                    text = lang.ifBlank { "code" },
                    style = MaterialTheme.typography.labelSmall,
                    color = outline,
                    fontFamily = CodeFonts.family(),
                )
                // Takes up the free width so the copy button sits at the right end.
                Spacer(Modifier.weight(1f))
                // Copies the raw code string, not the highlighted text, and then shows a short
                // notice.
                IconButton(
                    onClick = {
                        clipboard.setText(AnnotatedString(code))
                        TopTip.show("代码已复制")
                    },
                    modifier = Modifier.size(30.dp),
                ) {
                    Icon(Icons.Outlined.ContentCopy, "复制代码", modifier = Modifier.size(14.dp))
                }
            }
            // 按 (code, lang) 缓存高亮结果，避免每次重组都重新做词法分析。
            val highlighted = remember(code, lang) { cachedHighlight(code, lang) }
            // 仅代码部分水平滚动（长代码行不会牵动整个文档）。
            Text(
                text = highlighted,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.surface,
                fontFamily = CodeFonts.family(),
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 12.dp)
                    .padding(bottom = 10.dp),
            )
        }
    }
}

/**
 * Renders a table segment as rows with equal cell counts. Rows are the trimmed lines that start
 * with a pipe, and the first kept row is styled as the header.
 */
@Composable
fun MarkdownTableBlock(markdown: String, modifier: Modifier = Modifier) {
    // Separator rows such as |---|:--:| are dropped because nothing remains once pipes, dashes and
    // colons are removed. A row whose cells are all blank is dropped the same way.
    // removeSurrounding strips the outer pipes only when both ends carry one.
    val rows = markdown.split("\n")
        .map { it.trim() }
        .filter { it.startsWith("|") }
        .filter { row -> row.removePrefix("|").replace("|", "").replace("-", "").replace(":", "").trim().isNotEmpty() }
        .map { row ->
            row.removeSurrounding("|")
                .split("|")
                .map { it.trim() }
        }
    // With no content rows left, the text falls back to plain markdown at a smaller size. This
    // return also keeps maxOf below from seeing an empty list, on which it would throw.
    if (rows.isEmpty()) {
        MarkdownBody(markdown, modifier, fontSize = 14)
        return
    }

    // All rows share one scroll state, so they scroll sideways together and the columns stay
    // aligned.
    val horizontalScroll = rememberScrollState()
    val columnCount = rows.maxOf { it.size }
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        shape = MaterialTheme.shapes.small,
        border = BorderStroke(1.dp, outline.copy(alpha = 0.6f)),
    ) {
        Column(modifier = modifier.fillMaxWidth()) {
            rows.forEachIndexed { index, row ->
                val isHeader = index == 0
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(horizontalScroll)
                        .then(
                            if (isHeader) Modifier.background(MaterialTheme.colorScheme.primaryContainer)
                            else Modifier
                        ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    for (column in 0 until columnCount) {
                        // Short rows are padded with empty cells: with rows of 2 and 3 cells,
                        // every row draws 3.
                        val cell = row.getOrElse(column) { "" }
                        // Each cell is at least 96dp wide and may grow by weight without being
                        // forced to fill.
                        Text(
                            text = cell,
                            modifier = Modifier
                                .weight(1f, fill = false)
                                .widthIn(min = 96.dp)
                                .padding(horizontal = 10.dp, vertical = 7.dp),
                            style = MaterialTheme.typography.bodyMedium.copy(
                                fontSize = 13.sp,
                                lineHeight = 19.sp,
                                fontWeight = if (isHeader) FontWeight.SemiBold else FontWeight.Normal,
                            ),
                            color = if (isHeader) {
                                MaterialTheme.colorScheme.onPrimaryContainer
                            } else {
                                MaterialTheme.colorScheme.onSurface
                            },
                        )
                        // Draws a vertical divider between cells, but not after the last one.
                        if (column < columnCount - 1) {
                            Box(
                                modifier = Modifier
                                    .width(1.dp)
                                    .height(20.dp)
                                    .background(outline.copy(alpha = 0.5f)),
                            )
                        }
                    }
                }
                // Draws a horizontal divider between rows, but not after the last one.
                if (index < rows.size - 1) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(outline.copy(alpha = 0.5f)),
                    )
                }
            }
        }
    }
}

/**
 * 分段渲染：
 * - markdown 段：走 [MarkdownBody]；
 * - 代码段：走 [CodeBlockWithCopy]（带语言标签 + 复制）；
 * - 表格段：走 [MarkdownTableBlock]。
 *
 * 用 Column 上下排列。
 */
@Composable
fun RichMarkdown(text: String, modifier: Modifier = Modifier) {
    // 分段结果缓存：text 不变时直接复用。
    val segments = remember(text) { splitCodeFences(text) }
    Column(modifier) {
        // Segments render in the order splitCodeFences returned them. Prose uses font size 16,
        // compared with 14 for the table fallback.
        segments.forEach { seg ->
            when (seg) {
                is Seg.Md -> MarkdownBody(seg.s, fontSize = 16)
                is Seg.Code -> CodeBlockWithCopy(seg.lang, seg.code)
                is Seg.Table -> MarkdownTableBlock(seg.markdown)
            }
        }
    }
}
