/*
 * Moves content by dragging, summing each drag delta into shared offset state.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 单指拖拽处理器：consume 事件并累加 offset 状态。 */
class OffsetDragHandler(
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each pointer change is consumed so enclosing handlers do not also act on it.
        detectDragGestures { change, dragAmount ->
            change.consume()
            // Drags of (5,0) then (3,2) move offset by (8,2).
            offset.value = offset.value + dragAmount
        }
    }
}
