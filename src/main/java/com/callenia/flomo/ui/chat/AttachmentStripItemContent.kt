/*
 * Draws one entry of a horizontal attachment strip inside a lazy list. The list calls this object
 * with an item index. It draws either a 56dp square thumbnail, as a video frame or a cropped
 * image, or a wider bordered card for other attachments. A small round remove button overlaps the
 * top-right corner. The item list and the removal callback are captured at construction, so a tap
 * on the button returns that exact AttachItem to the owner.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * Called from a lazy list's item content with the item scope and index.
 */
class AttachmentStripItemContent(
    private val items: List<AttachItem>,
    private val onRemove: (AttachItem) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items. The count given to the lazy list has to match
        // items.size, or this lookup throws.
        val item = items[index]

        Box(Modifier, contentAlignment = Alignment.TopStart) {
            if (item.image) {
                // video is checked only when image is true. An item with image=false and
                // video=true still falls through to the card branch.
                if (item.video) {
                    VideoThumb(
                        uri = item.uri,
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(12.dp)),
                    )
                } else {
                    AsyncImage(
                        model = item.uri,
                        contentDescription = "附件图片",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(56.dp)
                            .clip(RoundedCornerShape(12.dp)),
                    )
                }
            } else {
                // The card is 168dp wide, three thumbnail widths, and keeps the 56dp height, so
                // every entry in the strip lines up.
                Surface(
                    modifier = Modifier.size(168.dp, 56.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                ) {
                    AttachmentSurfaceContent(item)
                }
            }
            // Small round remove button in the top-right corner
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 5.dp, y = (-5).dp)
                    .size(18.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = 0.55f))
                    .clickable { onRemove(item) },
                contentAlignment = Alignment.Center,
            ) {
                // The 10dp icon is centered in an 18dp circle, which is shifted 5dp right and 5dp
                // up past the corner. Only that circle is clickable, and it passes the captured
                // item to onRemove rather than the index.
                Icon(
                    Icons.Filled.Close,
                    contentDescription = "移除",
                    tint = Color.White,
                    modifier = Modifier.size(10.dp),
                )
            }
        }
    }
}
