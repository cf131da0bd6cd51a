/*
 * Shows the memos from the repo's deletedMemos flow as a list of cards, each with a title, its
 * deletion time and two text actions that call repo.restore or repo.purge and then show a toast.
 * The screen keeps no list of its own: it redraws whenever the flow emits. A centred message
 * replaces the list when it holds no memos. The header shows the current count, and back
 * navigation goes through the NavSink as NavEvent.Back.
 */
package com.callenia.flomo.ui.screens

import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.components.FlomoCard
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.theme.brandGreen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun TrashScreen(repo: MemoRepo, sink: NavSink) {
    // The collection pauses while the lifecycle is below STARTED. emptyList is the value until the
    // first emission, so the empty-state message shows on the first frame even if deleted memos
    // exist.
    val memos by repo.deletedMemos.collectAsStateWithLifecycle(emptyList())
    val context = LocalContext.current
    // This is built again on every recomposition. It turns epoch milliseconds into
    // minute-precision text in the device's default time zone.
    val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)

    ScreenScaffold(
        title = "回收站",
        onBack = { sink.on(NavEvent.Back) },
        scrollable = false,
        actions = {
            Text(
                "${memos.size} 条", modifier = Modifier.padding(end = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp
            )
        }
    ) {
        // This branch is driven only by the collected list, so it flips as soon as the last memo
        // leaves the flow's output.
        if (memos.isEmpty()) {
            Box(Modifier.fillMaxWidth().padding(top = 120.dp), contentAlignment = Alignment.Center) {
                Text("回收站是空的", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 14.sp)
            }
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by id keeps each row's composition tied to its memo rather than its
                // position, so removing one memo doesn't rebind its neighbours.
                items(memos, key = { it.id }) { memo ->
                    FlomoCard(Modifier.fillMaxWidth().padding(14.dp)) {
                        Column {
                            Text(memo.title, color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 2)
                            Spacer(Modifier.height(4.dp))
                            // A deletedAt of zero or below gives an empty string, so memos without
                            // a recorded deletion time never show the epoch start.
                            Text(
                                if (memo.deletedAt > 0) "删除于 ${format.format(Date(memo.deletedAt))}" else "",
                                color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp
                            )
                            Spacer(Modifier.height(10.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                Text(
                                    "恢复", modifier = Modifier.clickable {
                                        // The toast shows right after the call returns. The row
                                        // disappears only once deletedMemos emits a list without
                                        // this memo.
                                        repo.restore(memo); Toast.makeText(context, "已恢复", Toast.LENGTH_SHORT).show()
                                    }, color = brandGreen, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                                )
                                Text(
                                    "彻底删除", modifier = Modifier.clickable {
                                        // The same ordering holds as for restore: the call, then
                                        // the toast, then removal from the list on the flow's next
                                        // emission.
                                        repo.purge(memo); Toast.makeText(context, "已彻底删除", Toast.LENGTH_SHORT).show()
                                    }, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
