/*
 * One session row of the WECHAT home: avatar (the group's tile for group chats), title, time,
 * preview and unread badge, with pinned rows shaded. Dragging left reveals 144dp of actions (pin /
 * unpin, delete); a tap on an open row closes it, otherwise it opens the session.
 */
package com.callenia.flomo.ui.wechat

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.chat.ChatSession
import com.callenia.flomo.ui.chat.dayFmt
import com.callenia.flomo.ui.chat.daysAgo
import com.callenia.flomo.ui.chat.hmTime
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** 会话行（左滑露出置顶 / 删除）。 */
@Composable
fun WeChatSessionItem(session: ChatSession, onOpen: () -> Unit) {
    // The scope belongs to this row's composition, so animations launched from the handlers end
    // when the row leaves composition.
    val scope = rememberCoroutineScope()
    // swipeX is the row's horizontal offset in pixels. 0 is closed and negative values slide the
    // content left over the actions.
    val swipeX = remember { Animatable(0f) }
    // The Box stacks its children. The action row is placed first and the content row is drawn
    // over it until swipeX moves the content aside.
    Box(Modifier.fillMaxWidth().height(72.dp)) {
        // The action strip is 144dp at the end edge, split by equal weights into two 72dp buttons.
        Row(Modifier.align(Alignment.CenterEnd).width(144.dp).fillMaxHeight()) {
            // Pin button: togglePin flips the session's pinned flag in ChatRepository, then
            // springSwipeBack3 is launched on swipeX.
            Box(
                Modifier.weight(1f).fillMaxHeight().background(Color(0xFF576B95)).clickable {
                    ChatRepository.togglePin(session.id)
                    scope.launch { springSwipeBack3(swipeX) }
                },
                contentAlignment = Alignment.Center,
            ) { Text(if (session.pinned) "取消置顶" else "置顶", color = Color.White, fontSize = 13.sp) }
            // Delete button: springSwipeBack4 is launched on swipeX, and the session is removed
            // from ChatRepository by id.
            Box(
                Modifier.weight(1f).fillMaxHeight().background(Color(0xFFFA5151)).clickable {
                    scope.launch { springSwipeBack4(swipeX) }
                    ChatRepository.removeSession(session.id)
                },
                contentAlignment = Alignment.Center,
            ) { Text("删除", color = Color.White, fontSize = 13.sp) }
        }
        // The lambda form of offset reads swipeX.value at placement time, so the drag moves the
        // row without recomposing it on every frame.
        Row(
            Modifier
                .offset { IntOffset(swipeX.value.roundToInt(), 0) }
                .fillMaxSize()
                .background(if (session.pinned) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.background)
                .pointerInput(session.id) {
                    // pointerInput is keyed on session.id, so the gesture detector restarts if
                    // this row is reused for another session.
                    detectHorizontalDragGestures(
                        // Past half of the action area the row springs open, otherwise it closes.
                        onDragEnd = {
                            scope.launch {
                                // The cut-off is minus half of the 144dp strip. At density 2 that
                                // is −144 px, so an end offset of −150 px calls springSwipeOpen
                                // and −100 px calls springSwipeBack. The pointer scope is passed
                                // along with swipeX.
                                if (swipeX.value < -72.dp.toPx()) springSwipeOpen(swipeX, this@pointerInput) else springSwipeBack(swipeX)
                            }
                        },
                        onDragCancel = { scope.launch { springSwipeBack2(swipeX) } },
                    ) { change, dx ->
                        change.consume()
                        // Consuming the change keeps other handlers from reacting to the same
                        // movement. Each drag delta launches its own dragSwipeX call with the
                        // pointer scope.
                        scope.launch { dragSwipeX(swipeX, dx, this@pointerInput) }
                    }
                }
                .clickable { if (swipeX.value < 0f) scope.launch { springSwipeBack(swipeX) } else onOpen() }
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The 52dp box holds a 48dp avatar at its bottom-start corner, leaving a 4dp margin at
            // top and end where the unread badge overlaps.
            Box(Modifier.size(52.dp)) {
                // Group sessions, as reported by GroupChatPrefs.isGroup, get GroupAvatar. Others
                // get a rounded tile in avatarTintFor(session.id) showing the first character of
                // the trimmed title, so "  周报" shows "周" and a blank title shows "聊".
                if (GroupChatPrefs.isGroup(session.id)) {
                    GroupAvatar(48.dp, Modifier.align(Alignment.BottomStart))
                } else {
                    Box(
                        Modifier.align(Alignment.BottomStart).size(48.dp).clip(RoundedCornerShape(8.dp)).background(avatarTintFor(session.id)),
                        contentAlignment = Alignment.Center,
                    ) { Text(session.title.trim().take(1).ifBlank { "聊" }, color = Color.White, fontSize = 18.sp) }
                }
                // The badge appears only for unread > 0 and caps its text, so 99 shows "99" and
                // 150 shows "99+".
                if (session.unread > 0) Badge(Modifier.align(Alignment.TopEnd)) { Text(if (session.unread > 99) "99+" else "${session.unread}") }
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all the width left after the avatar and the 12dp
            // gap.
            Column(Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A blank title shows "新对话". The weighted title ellipsizes on one line, so the
                    // time text next to it keeps its full width.
                    Text(session.title.ifBlank { "新对话" }, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                    // When daysAgo gives 0 for updatedAt, the time comes from hmTime. Otherwise
                    // the timestamp is formatted as a date with dayFmt.
                    Text(
                        if (daysAgo(session.updatedAt) == 0) hmTime(session.updatedAt) else dayFmt.format(Date(session.updatedAt)),
                        fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The preview is cut to one ellipsized line so every row keeps the fixed 72dp
                // height.
                Text(session.preview, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
