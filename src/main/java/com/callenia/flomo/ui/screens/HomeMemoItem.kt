/*
 * Renders the memo at index inside a lazy list as a MemoItem and wires its callbacks to shared
 * Compose state, the repo and navigation. A click emits OpenDetail, a tag click toggles the
 * AND-filter, delete goes to the repo with a toast, and the selection toggle drives selectMode and
 * selectedIds. These lambdas repeat the logic of the standalone action classes, so a change to one
 * behaviour must be made in both places. Reading the values of selectMode, selectedIds and
 * compactView here makes the item recompose when they change.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.Memo
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.screens.home.MemoItem

@Composable
private fun LazyItemScope.HomeMemoItem(
    index: Int,
    items: List<Memo>,
    sink: NavSink,
    filter: MutableState<String>,
    andFilter: MutableState<Set<String>>,
    repo: MemoRepo,
    context: Context,
    selectMode: MutableState<Boolean>,
    selectedIds: MutableState<Set<Int>>,
    compactView: MutableState<Boolean>
) {
    // Throws IndexOutOfBoundsException if index falls outside items.
    val memo = items[index]
    MemoItem(
        memo = memo,
        onClick = { sink.on(NavEvent.OpenDetail(it)) },
        onTagClick = { tag ->
            var next = andFilter.value
            next = if (next.contains(tag)) next - tag else next + tag
            andFilter.value = next
            filter.value = if (next.isEmpty()) "全部" else "# $tag"
        },
        onDelete = {
            repo.delete(memo)
            Toast.makeText(context, "已移入回收站", Toast.LENGTH_SHORT).show()
        },
        selectMode = selectMode.value,
        selected = selectedIds.value.contains(memo.id),
        onSelectToggle = {
            if (!selectMode.value) {
                // Entering select mode starts a fresh set that holds only this memo.
                selectMode.value = true
                selectedIds.value = setOf(memo.id)
            } else {
                if (selectedIds.value.contains(memo.id)) {
                    selectedIds.value = selectedIds.value - memo.id
                    // Removing the last selected id also leaves select mode.
                    if (selectedIds.value.isEmpty()) selectMode.value = false
                } else {
                    selectedIds.value = selectedIds.value + memo.id
                }
            }
        },
        compactView = compactView.value
    )
}
