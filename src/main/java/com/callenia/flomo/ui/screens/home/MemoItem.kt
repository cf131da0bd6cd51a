/*
 * Draws one memo in the home list, either as a one-line compact row or as a full card, and also
 * supplies a styled filter chip. MemoItem does not keep any state of its own. The caller passes
 * the memo, the selected and select-mode flags, and callbacks. A tap opens the detail view in
 * normal mode but toggles selection in select mode, and a long press always calls onSelectToggle. The
 * card path draws its parts in a fixed order: time with copy and delete, title, Markdown body,
 * highlight, up to four images, tags, then the link count.
 */
package com.callenia.flomo.ui.screens.home

import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.callenia.flomo.data.Memo
import com.callenia.flomo.ui.components.MarkdownBody
import com.callenia.flomo.ui.components.MemoCard
import com.callenia.flomo.ui.components.TagChip
import com.callenia.flomo.ui.components.TimeText
import com.callenia.flomo.ui.components.Highlight
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.theme.brandGreen
import com.callenia.flomo.util.copyMemoMarkdown

/**
 * 单条 memo：compact = 单行列表项，否则为 MemoCard 卡片。
 * 多选模式下点击 / 长按都走 onSelectToggle（切换选中）。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MemoItem(
    memo: Memo,
    onClick: (Memo) -> Unit,
    onTagClick: (String) -> Unit = {},
    onDelete: () -> Unit = {},
    selectMode: Boolean = false,
    selected: Boolean = false,
    onSelectToggle: () -> Unit = {},
    compactView: Boolean = false,
) {
    // The context is read here, during composition, because the copy and toast click lambdas run
    // outside composition and cannot read LocalContext themselves.
    val ctx = LocalContext.current

    if (compactView) {
        // 紧凑模式：时间 + 标题/摘要 + 图片数 + 标签数
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surface)
                .combinedClickable(
                    onClick = {
                        if (selectMode) onSelectToggle() else onClick(memo)
                    },
                    onLongClick = onSelectToggle
                )
                .padding(horizontal = 14.dp, vertical = 11.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // onCheckedChange ignores the new checked value and just calls onSelectToggle. The box
            // only changes if the caller flips selected in response.
            if (selectMode) {
                Checkbox(
                    checked = selected,
                    onCheckedChange = { onSelectToggle() },
                    modifier = Modifier.size(26.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            // The fixed 86dp width keeps every row's title column starting at the same x, whatever
            // length the time text is.
            Text(
                text = memo.timeText,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 1,
                modifier = Modifier.width(86.dp)
            )
            Spacer(modifier = Modifier.width(6.dp))
            // weight(1f) gives this column all space left after the time and the counters, so the
            // image and tag counts sit at the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // A blank title falls back to the body's first line, and orEmpty covers an empty
                // body. For example, title "" with body "Buy milk\nand eggs" shows "Buy milk".
                val displayTitle = memo.title.ifBlank { memo.body.lineSequence().firstOrNull().orEmpty() }
                Text(
                    text = displayTitle,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A second line appears only for titled memos or bodies over 40 characters. An
                // untitled 30-character body shows just its first line above. An untitled
                // 60-character body shows the first line again in the preview, with newlines
                // turned into spaces and cut to 46 characters.
                if (memo.body.length > 40 || memo.title.isNotBlank()) {
                    val bodyPreview = memo.body
                        .replace("\n", " ")
                        .take(46)
                    // This skips the preview when the body is empty or only whitespace, as can
                    // happen for a titled memo with no body.
                    if (bodyPreview.isNotBlank()) {
                        Text(
                            text = bodyPreview,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
            // Only the number of images is shown here. No thumbnails load in compact mode.
            if (memo.imagesUris.isNotEmpty()) {
                Text(
                    text = "🖼${memo.imagesUris.size}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
                Spacer(modifier = Modifier.width(6.dp))
            }
            // Tags are counted, not listed. So tapping a tag, which calls onTagClick, is only
            // possible in card mode.
            if (memo.tags.isNotEmpty()) {
                Text(
                    text = "#${memo.tags.size}",
                    color = brandGreen,
                    fontSize = 11.sp,
                )
            }
        }
    } else {
        // 卡片模式：时间 + 复制/删除 + 标题 + MarkdownBody + Highlight + 图片 + 标签 + 链接数
        Box {
            // 选中背景 / 边框：brandGreen 主色调
            val selectedBg =
                if (selected) brandGreen.copy(alpha = 0.08f) else null
            // When the memo is not selected, both values are null and are passed to MemoCard that
            // way. When it is selected, the card gets a faint brandGreen fill and a full
            // brandGreen border.
            val selectedBorder =
                if (selected) brandGreen else null

            // The click rules match the compact row: in select mode a tap toggles selection,
            // otherwise it opens the detail view.
            MemoCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .combinedClickable(
                        onClick = {
                            if (selectMode) onSelectToggle() else onClick(memo)
                        },
                        onLongClick = onSelectToggle
                    ),
                backgroundColor = selectedBg,
                borderColor = selectedBorder,
            ) {
                // In select mode a checkbox row is added above the time line. Like the compact
                // checkbox, it only calls onSelectToggle.
                if (selectMode) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(
                            checked = selected,
                            onCheckedChange = { onSelectToggle() },
                            modifier = Modifier.size(30.dp)
                        )
                        // The weighted spacer fills the rest of the row, so the checkbox stays
                        // pinned at the start.
                        Spacer(modifier = Modifier.weight(1f))
                    }
                    Spacer(modifier = Modifier.height(4.dp))
                }

                // 顶部：时间 + [复制] [删除]（多选模式下隐藏）
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TimeText(memo.timeText)
                    Spacer(modifier = Modifier.weight(1f))
                    // The copy and delete buttons are left out in select mode, so no tap in the
                    // card can delete or copy while items are being picked.
                    if (!selectMode) {
                        // sizeIn enforces a 48dp minimum touch area, so the 10sp labels are still
                        // easy to hit.
                        Box(
                            modifier = Modifier
                                .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                                .clickable {
                                    // The toast is shown right after copyMemoMarkdown returns; no
                                    // result from the copy is checked.
                                    copyMemoMarkdown(ctx, memo)
                                    Toast.makeText(ctx, "已复制 Markdown", Toast.LENGTH_SHORT).show()
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "复制",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 10.sp
                            )
                        }
                        Box(
                            modifier = Modifier
                                .sizeIn(minWidth = 48.dp, minHeight = 48.dp)
                                .clickable {
                                    // The tip is shown right after onDelete returns, with no check
                                    // of any result from the caller.
                                    onDelete()
                                    TopTip.show("已移入回收站")
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "删除",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 10.sp
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(8.dp))
                // Unlike the compact row, the title is drawn as it is, with no fallback to the
                // body, so a blank title gives an empty bold line.
                Text(
                    text = memo.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 21.sp
                )

                // MarkdownBody is only added for a non-empty body and is capped at 14 lines, so
                // long memos do not stretch the list.
                if (memo.body.length > 0) {
                    Spacer(modifier = Modifier.height(5.dp))
                    MarkdownBody(body = memo.body, maxLines = 14)
                }

                // 剪藏高亮块（仅有 highlight 的 memo 渲染）
                memo.highlight?.let { hl ->
                    Spacer(modifier = Modifier.height(5.dp))
                    // The highlight block is composed only when memo.highlight is non-null.
                    Highlight(hl)
                }

                // 图片（最多显示 4 张，其余以 +N 表示）
                if (memo.imagesUris.isNotEmpty()) {
                    Spacer(modifier = Modifier.height(8.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Only the first four URIs become 84dp cropped thumbnails, and Coil loads
                        // each one by its URI.
                        memo.imagesUris.take(4).forEach { uri ->
                            AsyncImage(
                                model = uri,
                                contentDescription = "附件图片",
                                modifier = Modifier
                                    .size(84.dp)
                                    .clip(RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop
                            )
                        }
                        // The extra count is the number of images beyond four. For example, 7
                        // images show 4 thumbnails and "+3".
                        if (memo.imagesUris.size > 4) {
                            Text(
                                text = "+${memo.imagesUris.size - 4}",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                                modifier = Modifier.align(Alignment.CenterVertically)
                            )
                        }
                    }
                }

                // This spacer and the tag row are always drawn, even when the memo has no tags.
                Spacer(modifier = Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The chip shows "# tag", but the click passes the raw tag string. The Row
                    // neither wraps nor scrolls, so every tag is laid out on one line.
                    memo.tags.forEach { tag ->
                        Box(
                            modifier = Modifier.clickable { onTagClick(tag) }
                        ) { TagChip("# $tag") }
                    }
                }

                // The link count line appears only for a positive number of links.
                if (memo.links > 0) {
                    Spacer(modifier = Modifier.height(10.dp))
                    Text(
                        text = "${memo.links} 条双向链接",
                        color = brandGreen,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * 筛选 chip：选中 = brandGreen 填充 + 白字。
 */
@Composable
fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // This call cannot match the wrapper itself, because the wrapper has no label, colors or shape
    // parameters. So it resolves to Material3's FilterChip and does not recurse. A selected chip
    // gets a brandGreen fill, a white label and semibold text.
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = {
            Text(
                text = text,
                fontSize = 12.sp,
                fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = brandGreen,
            selectedLabelColor = Color.White
        ),
        shape = RoundedCornerShape(15.dp)
    )
}
