/*
 * Lays out the label of one attachment chip: a 14dp paperclip icon, a 5dp gap, then the item's
 * name on a single line. Calling the wrapper composes the held lambda.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class AttachmentStripRowContent(
    private val item: AttachItem
) {
    /**
     * The name is read from the held item each time this content composes.
     */
    private val content: @Composable () -> Unit = {
        Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Outlined.AttachFile, null, Modifier.size(14.dp), MaterialTheme.colorScheme.onSurfaceVariant)
            Spacer(Modifier.width(5.dp))
            // With weight(1f) the name takes all width left after the icon and gap, so a long name
            // is cut off with an ellipsis rather than widening the row.
            Text(item.name, Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
        }
    }

    @Composable
    operator fun invoke() {
        content()
    }
}
