/*
 * Renders one row of an artifact list inside a lazy list. invoke picks the artifact by index and
 * reads the shared download, downloading and selection state. It then builds remembered click
 * handlers and lays out an icon, the title, a metadata line and a trailing control. A tap goes to
 * ArtifactTapAction, while a long press and the overflow button each get a handler built from the
 * same selectedState. The state holders are passed in by the caller, and this class only reads
 * their values or hands them on to the handlers.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.data.MeshArtifactStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * Takes the whole list plus the shared state holders, so one instance can draw any row by index.
 * Because the row reads the holders' values during composition, changes to those sets redraw the
 * affected rows.
 */
class ArtifactItem(
    val items: List<MeshArtifactStore.Artifact>,
    val ctx: Context,
    val downloadingState: MutableState<Set<String>>,
    val inSelMode: Boolean,
    val coroutineScope: CoroutineScope,
    val selectedState: MutableState<Set<String>>,
    val refreshState: MutableState<Int>,
    val previewArtifactState: MutableState<MeshArtifactStore.Artifact?>
) {
@Composable
fun invoke(scope: LazyItemScope, index: Int) {
    // index must lie within items; an out-of-range index throws here before anything is drawn.
    val artifact = items[index]
    // Download status is looked up by key and namespace, while the downloading and selected sets
    // are matched by artifact id.
    val isDownloaded = MeshArtifactStore.isDownloaded(ctx, artifact.key, artifact.namespace)
    val isDownloading = artifact.id in downloadingState.value
    // Reading selectedState.value here subscribes the row to selection changes. Selected rows get
    // primaryContainer at alpha 0.5, and other rows get surfaceVariant at alpha 0.35.
    val highlightColor = if (artifact.id in selectedState.value) {
        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
    } else {
        MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f)
    }

    // The handler is rebuilt only when the artifact changes, and the selectedState holder is
    // captured when it is created.
    val onSelToggle = remember(artifact) {
        SelectArtifactAction(artifact, selectedState)
    }

    // Keyed on the selection mode, artifact, context and scope, so a tap reflects the current
    // mode. The other four holders are captured only when the handler is rebuilt.
    val onItemClick = remember(inSelMode, artifact, ctx, coroutineScope) {
        ArtifactTapAction(inSelMode, artifact, ctx, coroutineScope, selectedState, downloadingState, refreshState, previewArtifactState)
    }

    Box(contentAlignment = Alignment.TopStart) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(highlightColor)
            .combinedClickable(
                onClick = onItemClick,
                onLongClick = onSelToggle
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Because the Column below takes weight 1f, it gets all width left after the icon, the
        // spacer and the trailing control, so a long key is cut to one line with an ellipsis.
        FileIcon(artifact, 30.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(artifact.key, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                color = MaterialTheme.colorScheme.onSurface, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(3.dp))
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                NsBadge(artifact.namespace)
                Spacer(Modifier.width(6.dp))
                // Size and creation time appear only when positive. A zero value drops the text
                // together with its trailing spacer, which avoids a dangling gap.
                if (artifact.size > 0) {
                    Text(fmtBytes(artifact.size), fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Spacer(Modifier.width(6.dp))
                }
                if (artifact.created > 0) {
                    // created is passed to Date, so it is read as epoch milliseconds. The
                    // formatter is built on each recomposition with the device locale and shows
                    // month-day and hour:minute.
                    Text(SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
                        .format(Date(artifact.created)),
                        fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // The spacer sits inside this branch so no gap is left when the badge is absent.
                if (isDownloaded) {
                    Spacer(Modifier.width(6.dp))
                    Text("已下载", fontSize = 10.sp,
                        color = MaterialTheme.colorScheme.onPrimaryContainer,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(MaterialTheme.colorScheme.primaryContainer)
                            .padding(horizontal = 5.dp, vertical = 1.dp))
                }
            }
        }

        // While the id is in the downloading set, an ellipsis replaces the overflow button. The
        // long press on the row still toggles selection during that time.
        if (isDownloading) {
            Text("…", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(horizontal = 8.dp))
        } else {
            // Overflow icon toggles multi-select for this artifact.
            val multiSelectAction = remember(artifact) {
                SelectArtifactAction(artifact, selectedState)
            }

            // The 28dp circular clip bounds the click ripple and touch area, and the 18dp icon is
            // centred within it.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .clickable(onClick = multiSelectAction),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = Icons.Outlined.MoreVert,
                    contentDescription = "多选",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
}
}
