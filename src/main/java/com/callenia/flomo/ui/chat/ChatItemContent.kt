/*
 * Renders one suggestion chip of a lazy list by index, springing it smaller while pressed and
 * giving its click to SuggestionOnClick with the shared inputText state.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

// Suggestion chip that shrinks slightly while pressed.
class ChatItemContent(
    private val items: List<String>,
    private val inputText: MutableState<String>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int
    ) {
        val s: String = items[i]
        // Remembered so press tracking survives recomposition; Surface receives the same source
        // and emits the presses read below.
        val source = remember { MutableInteractionSource() }
        val pressed by source.collectIsPressedAsState()
        // Pressed targets 92% scale, released 100%; animateFloatAsState springs between them
        // instead of jumping.
        val targetScale = if (pressed) 0.92f else 1.0f
        val scale by animateFloatAsState(
            targetValue = targetScale,
            animationSpec = spring(stiffness = 600f),
            label = "suggScale"
        )
        // A 999.dp corner radius exceeds half of the 32.dp height, so both ends are fully rounded.
        val pillShape = RoundedCornerShape(999.dp)
        val surface = MaterialTheme.colorScheme.surface
        val outline = MaterialTheme.colorScheme.outline
        // The click handler is remembered per suggestion text and rebuilt only when s changes.
        Surface(
            onClick = remember(s) { SuggestionOnClick(s, inputText) },
            modifier = Modifier
                .height(32.dp)
                .graphicsLayer {
                    // Scale is applied in the graphics layer, so the chip's layout size stays the
                    // same.
                    scaleX = scale
                    scaleY = scale
                },
            shape = pillShape,
            color = surface,
            border = BorderStroke(1.dp, outline),
            interactionSource = source,
            content = { SuggestionContent(s) }
        )
    }
}
