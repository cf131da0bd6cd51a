/*
 * Defines two small themed surfaces: a short text badge on a bubbleShape background with
 * caller-chosen fill and text colors, and a box that wraps any content.
 */
package com.callenia.flomo.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.callenia.flomo.ui.theme.bubbleShape
import androidx.compose.ui.unit.dp

@Composable
fun StatusBadge(text: String, color: Color, textColor: Color, modifier: Modifier = Modifier) {
    // The caller's modifier sizes and places the whole surface, while the text padding stays
    // inside the colored shape.
    Surface(modifier = modifier, shape = bubbleShape, color = color) {
        Text(text, modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
            style = MaterialTheme.typography.labelSmall, color = textColor)
    }
}

@Composable
fun TintedBox(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The fill is the outline color at 25% alpha, so the tint follows the current color scheme
    // rather than a fixed color.
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f),
    ) { content() }
}
