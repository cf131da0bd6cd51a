/*
 * Draws one cell of a lazy list of recent attachments. The Uri at index i is shown as an image
 * cropped into a rounded 68dp tile. A small round badge sits in its top-right corner and shows a
 * check when that Uri is already among the selected attachments. Tapping the tile calls
 * onToggleRecent with its Uri through a remembered AttachmentPanelToggleAction. The class is the
 * per-item content of the lazy list: it receives the item scope and index and forwards them to
 * the composable lambda.
 */
package com.callenia.flomo.ui.chat

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * The badge reflects the selected list this instance holds. Selection is matched by Uri equality,
 * so every tile whose Uri equals a selected item's shows as selected.
 */
internal class AttachmentPanelItemContent(private val items: List<Uri>, private val selected: List<AttachItem>, private val onToggleRecent: Function1<Uri, Unit>) {
    /**
     * i must be a valid index into items. The click action is remembered with onToggleRecent and
     * uri as keys, so recompositions reuse one instance until either changes.
     */
    private val content: @Composable LazyItemScope.(Int) -> Unit = { i ->
        val uri = items[i]
        val isSelected = selected.any { it.uri == uri }
        Box(
            modifier = Modifier
                .size(68.dp)
                .clip(RoundedCornerShape(10.dp))
                .clickable(onClick = remember(onToggleRecent, uri) { AttachmentPanelToggleAction(onToggleRecent, uri) })
        ) {
            // The image has no content description; it fills the tile and is clipped to the same
            // 10dp corners as the clickable box.
            AsyncImage(
                uri, null,
                Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )
            // Badge is a 20dp circle inset 5dp from the corner: white fill when selected, 25%
            // black otherwise, always with a 1dp white ring.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(5.dp)
                    .size(20.dp)
                    .clip(CircleShape)
                    .background(
                        if (isSelected) Color.White
                        else Color.Black.copy(alpha = 0.25f)
                    )
                    .border(1.dp, Color.White, CircleShape),
                contentAlignment = Alignment.Center,
            ) {
                // The check is drawn only when selected, tinted with the theme's primary color so
                // it stands out on the white fill.
                if (isSelected) {
                    Icon(
                        Icons.Filled.Check,
                        "已选",
                        Modifier.size(13.dp),
                        MaterialTheme.colorScheme.primary
                    )
                }
            }
        }
    }

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        content(scope, index)
    }
}
