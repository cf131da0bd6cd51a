/*
 * Draws the bottom toolbar of a note-capture editor and a strip of attached image thumbnails. Both
 * composables hold no state: the caller owns the text, the image list and the recording flag, and
 * gets each tap back through a callback. The toolbar only shows counts and never edits the text.
 * The strip reports a removal by its position in the list, so the caller must drop the entry at
 * that index and pass in the updated list.
 */
package com.callenia.flomo.ui.components

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.FormatListBulleted
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.KeyboardVoice
import androidx.compose.material.icons.outlined.Tag
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.callenia.flomo.ui.theme.recordRed
import com.callenia.flomo.ui.theme.scrim

/**
 * Draws a pill-shaped row of action buttons followed by counters. onVoiceClick defaults to a
 * no-op, so the voice button is still shown and clickable when a caller leaves it out.
 */
@Composable
fun CaptureToolbar(
    text: String,
    imageCount: Int,
    onTagClick: () -> Unit,
    onPickImage: () -> Unit,
    onListClick: () -> Unit,
    onPaste: () -> Unit,
    onVoiceClick: () -> Unit = {},
    isRecording: Boolean = false
) {
    FlomoCard(
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surfaceContainerLow,
        shape = RoundedCornerShape(50)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(onClick = onTagClick) {
                Icon(
                    Icons.Outlined.Tag,
                    contentDescription = "标签",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = onPickImage) {
                Icon(
                    Icons.Outlined.Image,
                    contentDescription = "图片",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = onListClick) {
                Icon(
                    Icons.Outlined.FormatListBulleted,
                    contentDescription = "列表",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = onPaste) {
                Icon(
                    Icons.Outlined.ContentPaste,
                    contentDescription = "粘贴",
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // One button acts as both start and stop. isRecording switches its icon, its
            // accessibility text and its tint together, so the caller must flip the flag when
            // recording starts and ends.
            IconButton(onClick = onVoiceClick) {
                Icon(
                    imageVector = if (isRecording) Icons.Filled.Stop else Icons.Outlined.KeyboardVoice,
                    contentDescription = if (isRecording) "停止并转写" else "语音输入",
                    tint = if (isRecording) recordRed else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // The weighted spacer takes the leftover width, which pushes the counters to the far
            // end of the row.
            Spacer(Modifier.weight(1f))

            // The image count and its 8.dp gap appear only when at least one image is attached. At
            // zero, only the character counter is shown.
            if (imageCount > 0) {
                Text(
                    "$imageCount 图",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
                Spacer(Modifier.width(8.dp))
            }

            // Shows the length against a fixed 2000 and switches to the error colour once the text
            // passes 1800 characters. For example, 1800 shows "1800/2000" in the normal colour and
            // 1801 shows in red. Nothing here stops input beyond 2000.
            Text(
                "${text.length}/2000",
                color = if (text.length > 1800) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
    }
}

/**
 * Shows every attached image as a cropped 76.dp rounded thumbnail in a row that scrolls sideways.
 */
@Composable
fun CaptureImageStrip(
    imageUris: List<Uri>,
    onRemoveImage: (Int) -> Unit
) {
    LazyRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Items are listed by position with no keys, so the index handed to onRemoveImage is the
        // thumbnail's current place in imageUris.
        items(imageUris.size) { index ->
            val uri = imageUris[index]
            Box(contentAlignment = Alignment.TopStart) {
                AsyncImage(
                    model = uri,
                    contentDescription = "附件图片",
                    modifier = Modifier
                        .size(76.dp)
                        .clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
                // The close mark is a clickable Text, not an IconButton. The first padding sets it
                // 3.dp in from the corner, outside the scrim. The last padding comes after
                // clickable, so it enlarges both the dark chip and the touch area.
                Text(
                    text = "✕",
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(3.dp)
                        .background(scrim, RoundedCornerShape(10.dp))
                        .clickable { onRemoveImage(index) }
                        .padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 11.sp
                )
            }
        }
    }
}
