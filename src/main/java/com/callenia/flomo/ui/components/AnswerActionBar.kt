/*
 * Draws the action row under an answer. Regenerate and copy sit in the row, and like, dislike,
 * read aloud and share sit in a dropdown opened by a "more" button. The only state kept here is
 * whether the menu is open. The liked, disliked and speaking flags come from the caller and only
 * change labels, icons and tints, so the caller must update them after its callbacks run. Every
 * row button is built by ActionIcon and is enabled only once the run is finished.
 */
package com.callenia.flomo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.ThumbDown
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.ThumbDown
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.callenia.flomo.ui.theme.Primary

@Composable
fun AnswerActionBar(
    state: RunState,
    onRegenerate: () -> Unit,
    onCopy: () -> Unit,
    onLike: () -> Unit,
    onDislike: () -> Unit,
    onReadAloud: () -> Unit,
    onShare: () -> Unit,
    modifier: Modifier = Modifier,
    liked: Boolean = false,
    disliked: Boolean = false,
    speaking: Boolean = false,
) {
    // Only Done and Cancelled count as finished. Any other RunState disables all three row
    // buttons, so the menu cannot be opened mid-run.
    val isDone = state == RunState.Done || state == RunState.Cancelled
    // onSurface with its alpha set to 0.72, shared by all row icons so they look lighter than full
    // onSurface text.
    val iconTint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f)
    // Held with remember, so it survives recomposition but starts closed again whenever the bar
    // re-enters composition.
    var showMore by remember { mutableStateOf(false) }

    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Tapping a row button only calls the given callback; nothing here changes state.
        ActionIcon(Icons.Outlined.Refresh, "重新生成", isDone, iconTint, onRegenerate)
        ActionIcon(Icons.Outlined.ContentCopy, "复制", isDone, iconTint, onCopy)
        // The Box gives the menu the "more" button as its anchor, so it drops down from that
        // button rather than from the start of the row.
        Box(contentAlignment = Alignment.TopStart) {
            ActionIcon(
                icon = Icons.Outlined.MoreHoriz,
                description = "更多",
                enabled = isDone,
                tint = iconTint,
                onClick = { showMore = true },
            )
            // Dismissing by tapping outside or pressing back only closes the menu, and no callback
            // is called.
            DropdownMenu(expanded = showMore, onDismissRequest = { showMore = false }) {
                // Every item sets showMore to false before calling its callback, so the menu is
                // already closing when the caller reacts. Here liked swaps the outline icon and
                // label for filled ones tinted Primary, and onLike is called whether or not liked
                // is already set.
                DropdownMenuItem(
                    text = { Text(if (liked) "已点赞" else "点赞") },
                    leadingIcon = {
                        Icon(
                            imageVector = if (liked) Icons.Filled.ThumbUp else Icons.Outlined.ThumbUp,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = if (liked) Primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    onClick = { showMore = false; onLike() },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                )
                // Same pattern as the like item, but an active dislike is tinted with the theme's
                // error color instead of Primary.
                DropdownMenuItem(
                    text = { Text(if (disliked) "已点踩" else "点踩") },
                    leadingIcon = {
                        Icon(
                            imageVector = if (disliked) Icons.Filled.ThumbDown else Icons.Outlined.ThumbDown,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = if (disliked) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    onClick = { showMore = false; onDislike() },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                )
                // One callback serves both start and stop. The icon stays the same, and only the
                // label and tint follow speaking.
                DropdownMenuItem(
                    text = { Text(if (speaking) "停止朗读" else "朗读") },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.AutoMirrored.Outlined.VolumeUp,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = if (speaking) Primary else MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    onClick = { showMore = false; onReadAloud() },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                )
                // Share has no toggled look, so its label, icon and tint never change.
                DropdownMenuItem(
                    text = { Text("分享") },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Outlined.IosShare,
                            contentDescription = null,
                            modifier = Modifier.size(17.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    onClick = { showMore = false; onShare() },
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                )
            }
        }
    }
}

/**
 * Shared by the three row buttons so they keep one icon size and tint.
 */
@Composable
fun ActionIcon(
    icon: ImageVector,
    description: String,
    enabled: Boolean,
    tint: Color,
    onClick: () -> Unit,
) {
    // When enabled is false, IconButton ignores taps.
    IconButton(onClick = onClick, enabled = enabled) {
        // The description becomes the icon's accessibility label. The icon is fixed at 20dp inside
        // the button.
        Icon(icon, contentDescription = description, modifier = Modifier.size(20.dp), tint = tint)
    }
}
