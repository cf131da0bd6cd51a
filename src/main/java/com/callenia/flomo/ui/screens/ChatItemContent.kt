/*
 * Builds the per-index body for a lazy chat list: it reads the item from items, wraps it in a
 * long-press area that deletes it from mutableItems, and draws a bubble chosen by role.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.callenia.flomo.ui.components.TopTip

private fun chatItemContent(
    items: List<ChatUiItem>,
    mutableItems: SnapshotStateList<ChatUiItem>,
): @Composable LazyItemScope.(Int) -> Unit = { idx ->
    val item = items[idx]
    Box(
        modifier = Modifier
            .combinedClickable(
                enabled = item.role != ChatUiItem.Role.THINKING,
                onClick = { },
                // Long press deletes the message from the list
                onLongClick = {
                    mutableItems.remove(item)
                    TopTip.show("消息已删除")
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        when (item.role) {
            ChatUiItem.Role.USER -> UserBubble(item.text)
            // Items in the list are drawn as finished text, so the thinking state stays off.
            ChatUiItem.Role.ASSISTANT -> AssistantBubble(item.text, isThinking = false)
            ChatUiItem.Role.THINKING -> ThinkingBubble()
            ChatUiItem.Role.TOOL -> ToolCard(item)
        }
    }
}
