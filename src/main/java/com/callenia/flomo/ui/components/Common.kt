/*
 * Shared small components: a sheet body with a title and close icon, a confirmation dialog, a
 * searchable pick sheet grouped by section, a round icon button and a round initial avatar.
 */
package com.callenia.flomo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 底部弹层内容：标题 + 关闭按钮，下方为调用方内容。 */
@Composable
fun FlomoSheetContent(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The title takes all the width the close icon leaves, and the close icon calls onDismiss. The
    // caller's content follows in the same Column, which is why it receives ColumnScope.
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(title, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface,
                fontSize = 17.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = onDismiss) { ComposableSingletons.closeIcon() }
        }
        content()
    }
}

/** 确认对话框：destructive 时确认按钮用错误色。 */
@Composable
fun ConfirmDialog(
    title: String,
    body: String,
    confirmText: String,
    destructive: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirm calls only onConfirm and the dialog does not hide itself, so the caller must stop
    // showing it. The cancel button and a tap outside both call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(body) },
        confirmButton = {
            TextButton(onClick = onConfirm) {
                // A destructive dialog colours the confirm text with the error colour; otherwise
                // it uses primary.
                Text(confirmText, color = if (destructive) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/** 可搜索的选择弹层：按 section 分组，搜索框过滤标题/副标题/分组。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PickSheet(
    show: Boolean,
    title: String,
    items: List<PickItem>,
    onDismiss: () -> Unit,
    onPick: (PickItem) -> Unit,
    searchHint: String = "搜索",
    emptyHint: String = "没有匹配项",
) {
    // Returning early drops the remembered query, so the search box is empty each time the sheet
    // is shown again.
    if (!show) return
    var query by remember { mutableStateOf("") }
    // The query is trimmed first, so a query of only spaces shows every item.
    val q = query.trim()
    // Matching is case-insensitive on title, subtitle or section, and a null subtitle or section
    // counts as no match. For example, "ab" matches an item whose section is "Abc" even if its
    // title does not contain it.
    val shown = if (q.isEmpty()) items else items.filter {
        it.title.contains(q, true) || (it.subtitle?.contains(q, true) ?: false) || (it.section?.contains(q, true) ?: false)
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        FlomoSheetContent(title, onDismiss) {
            OutlinedTextField(value = query, onValueChange = { query = it }, singleLine = true,
                placeholder = { Text(searchHint) }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp))
            // The empty hint is drawn above the list, which then has no rows.
            if (shown.isEmpty()) {
                Text(emptyHint, modifier = Modifier.padding(vertical = 24.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            }
            // The list is capped at 480dp, so long lists scroll inside the sheet.
            LazyColumn(Modifier.fillMaxWidth().heightIn(max = 480.dp)) {
                // A section header is drawn before the first item of each run of one section.
                shown.forEachIndexed { i, item ->
                    val sec = item.section
                    // Items are not sorted here, so a section that recurs later gets another
                    // header. For example, sections A, A, B, A put headers before indexes 0, 2 and
                    // 3.
                    if (sec != null && (i == 0 || shown[i - 1].section != sec)) {
                        // Keys include the index, so a repeated section name still gets a unique
                        // key.
                        item(key = "sec:$i") {
                            Text(sec, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                    // The index keeps keys unique even when two items share item.key.
                    item(key = "item:$i:${item.key}") {
                        // A tap passes the item to onPick. The sheet stays open unless the caller
                        // hides it.
                        Row(Modifier.fillMaxWidth().clip(MaterialTheme.shapes.small).clickable { onPick(item) }
                            .padding(vertical = 10.dp, horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(item.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 15.sp,
                                    fontWeight = if (item.selected) FontWeight.Bold else FontWeight.Normal)
                                item.subtitle?.let {
                                    Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
                                }
                            }
                            // The optional badge sits at the end of the row as a TagChip.
                            item.badge?.let { TagChip(it) }
                        }
                    }
                }
            }
        }
    }
}

/** 圆形图标按钮（浅底）。 */
@Composable
fun RoundIconButton(icon: ImageVector, description: String, onClick: () -> Unit) {
    // The button is a 36dp clickable circle on the highest surface container colour, holding an
    // 18dp icon.
    Box(
        Modifier.size(36.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceContainerHighest)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, description, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.onSurface)
    }
}

/** 圆形首字头像。 */
@Composable
fun Avatar(text: String, size: Dp, fontSizeSp: Int) {
    // The given text is drawn centred as is; nothing here shortens it to one character.
    Box(
        Modifier.size(size).clip(CircleShape).background(MaterialTheme.colorScheme.primaryContainer),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = MaterialTheme.colorScheme.onPrimaryContainer, fontSize = fontSizeSp.sp, fontWeight = FontWeight.Medium)
    }
}
