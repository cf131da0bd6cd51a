/*
 * While an overlay is set, this recomputes the background blur strength about every 16 ms from the
 * sheet's dragged offset. It resets the strength to 0 once the overlay clears.
 */
package com.callenia.flomo.ui

import androidx.compose.runtime.MutableState
import com.callenia.flomo.ui.nav.NavState
import kotlinx.coroutines.delay

/** sheet 展开时轮询更新底层背景弱化，直到 overlay 被取消为止。 */
internal class SheetBlurLoop(
    private val screenHpx: Float,
    private val navState: MutableState<NavState>,
    private val sheetBlurState: MutableState<Float>,
) {
    suspend operator fun invoke() {
        while (navState.value.overlay != null) {
            val dragged = SheetBlurBridge.progressProvider().toFloat()
            // An offset of 0 gives strength 1, and half of screenHpx gives 0.5.
            val blurStrength = (1f - dragged / screenHpx).coerceIn(0f, 1f)
            sheetBlurState.value = blurStrength
            delay(16)
        }
        sheetBlurState.value = 0f
    }
}
