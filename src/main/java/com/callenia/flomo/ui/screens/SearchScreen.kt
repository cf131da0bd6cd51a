/*
 * The memo search page: a query field over the repo's live memos, matched case-insensitively on
 * title, body and tags as the home list's search does. Each result is a compact MemoItem row, and
 * tapping one opens its detail page through the NavSink.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.screens.home.MemoItem
import com.callenia.flomo.ui.theme.brandGreen

/** 搜索页：按标题 / 正文 / 标签搜索全部 Memo，点结果进详情 */
@Composable
fun SearchScreen(repo: MemoRepo, sink: NavSink) {
    val memos by repo.allMemos.collectAsStateWithLifecycle(initialValue = emptyList())
    var q by remember { mutableStateOf("") }
    // An empty query lists nothing, so the page opens on the hint rather than on every memo.
    val hits = if (q.isBlank()) emptyList() else memos.filter {
        it.title.contains(q, true) || it.body.contains(q, true) || it.tags.any { t -> t.contains(q, true) }
    }

    ScreenScaffold(title = "搜索", onBack = { sink.on(NavEvent.Back) }) {
        OutlinedTextField(
            value = q, onValueChange = { q = it }, modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("搜索标题、正文或标签") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = brandGreen, unfocusedBorderColor = MaterialTheme.colorScheme.outline),
        )
        Spacer(Modifier.height(10.dp))
        Text(
            if (q.isBlank()) "输入关键词开始搜索" else "找到 ${hits.size} 条",
            fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 4.dp),
        )
        Spacer(Modifier.height(8.dp))
        // A plain column: the scaffold already scrolls, so a lazy list here would nest two scrolls.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            hits.forEach { memo ->
                MemoItem(memo = memo, onClick = MemoOpenAction(sink), compactView = true)
            }
        }
    }
}
