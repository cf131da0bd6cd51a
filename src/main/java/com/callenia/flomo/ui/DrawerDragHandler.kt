/*
 * Turns horizontal drags into drawer movement. While a drag runs, it writes a 0–1 target into
 * DrawerMotion. On release or cancel, it clears the drag state and hands the final position to
 * DrawerMotion.animateTo in the supplied coroutine scope.
 */
package com.callenia.flomo.ui

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.callenia.flomo.ui.components.DrawerMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/** 横向拖拽交互：拖动时跟手更新抽屉进度，放手和取消事件都走统一的动画接口承接。 */
internal class DrawerDragHandler(
    private val gesturesEnabled: Boolean,
    private val drawerMotion: DrawerMotion,
    private val coroutineScope: CoroutineScope,
    private val drawerWidthPx: Float,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // When gestures are disabled, this returns at once and installs no drag detection.
        if (!gesturesEnabled) return
        var dragStarted = false
        var trailing = 0f
        // This is set at drag start when progress is below 0.02, meaning the drawer counts as
        // closed.
        var fromClosed = false
        detectHorizontalDragGestures(
            onDragStart = { dragStarted = true
                fromClosed = drawerMotion.progress < 0.02f
                trailing = drawerMotion.progress
                drawerMotion.dragging = dragStarted },
            onHorizontalDrag = { change, dx ->
                if (dragStarted) {
                    change.consume()
                    // From closed, either direction opens the drawer, because abs(dx) turns a
                    // -60px move on a 300px drawer into +0.2. Otherwise the signed dx lets the
                    // drag push progress back toward 0, clamped to 0..1.
                    trailing = if (fromClosed) {
                        (trailing + abs(dx) / drawerWidthPx).coerceIn(0f, 1f)
                    } else {
                        (trailing + dx / drawerWidthPx).coerceIn(0f, 1f)
                    }
                    drawerMotion.dragTarget = trailing
                }
            },
            onDragEnd = {
                drawerMotion.dragging = false
                drawerMotion.dragTarget = null
                val dragEnded = dragStarted
                if (dragEnded) {
                    // The drag callbacks are not suspend functions, so the animation runs in a
                    // coroutine launched in the outer scope.
                    coroutineScope.launch {
                        // Release snaps to the nearer end, judged by the current progress rather
                        // than trailing. For example, 0.6 animates to 1, and 0.5 animates to 0.
                        val end = if (drawerMotion.progress > 0.5f) 1f else 0f
                        drawerMotion.animateTo(end)
                    }
                }
                dragStarted = false
            },
            onDragCancel = {
                drawerMotion.dragging = false
                drawerMotion.dragTarget = null
                val dragEnded = dragStarted
                if (dragEnded) {
                    // A cancelled drag always animates to 0, however far it had moved.
                    coroutineScope.launch { drawerMotion.animateTo(0f) }
                }
                dragStarted = false
            }
        )
    }
}
