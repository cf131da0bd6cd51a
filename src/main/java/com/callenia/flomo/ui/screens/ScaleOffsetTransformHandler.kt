/*
 * Turns pinch and pan gestures into shared scale and offset state.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/** 缩放+平移手势处理器：写 scale/offset 双状态，缩放被 coerceIn 到 [0.5, 3.0]。 */
class ScaleOffsetTransformHandler(
    private val scale: MutableState<Float>,
    private val offset: MutableState<Offset>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Rotation and centroid are ignored; panZoomLock false lets zoom and pan apply together.
        detectTransformGestures(panZoomLock = false) { _, pan, zoom, _ ->
            scale.value = (scale.value * zoom).coerceIn(0.5f, 3f)
            // Pan is added unscaled, so a 10 px drag shifts offset by 10 whatever the zoom.
            offset.value = offset.value + pan
        }
    }
}
