/*
 * Renders a horizontally scrolling row of rounded, outlined suggestion chips, one per string, each
 * passing its own string to onPick when tapped.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SuggestChips(
    items: List<String>,
    onPick: (String) -> Unit,
) {
    // LazyRow composes only the chips in view, so a long suggestion list stays cheap; without an
    // explicit key, items are tracked by position.
    LazyRow {
        items(items) { s ->
            Surface(
                onClick = { onPick(s) },
                shape = RoundedCornerShape(999.dp),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
            ) {
                // The trailing arrow is only shown on screen; onPick gets the bare string.
                Text(
                    "$s →",
                    modifier = Modifier.padding(horizontal = 11.dp, vertical = 5.dp),
                    fontSize = 12.sp,
                    color = MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}
