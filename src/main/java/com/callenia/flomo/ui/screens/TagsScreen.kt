/*
 * Shows the repository's tag tree as a list of root tags whose child tags can expand in place.
 * TagsScreen collects the tree and holds the set of expanded full paths. TagRow draws one node and
 * calls itself for each child when that node's path is in the set, building each path by joining
 * names with "/". Tapping a row sends OpenTag with the full path through the sink, and tapping a
 * chevron passes the path back up so TagsScreen can toggle it.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.data.TagNode
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.theme.brandGreen

@Composable
fun TagsScreen(repo: MemoRepo, sink: NavSink) {
    // The initial empty list makes the empty-state branch show until the flow emits, and
    // collection pauses while the lifecycle is below started.
    val tree by repo.tagTree.collectAsStateWithLifecycle(initialValue = emptyList())
    // Keys are full paths, not bare names, so two children with the same name under different
    // parents expand independently. The set is replaced rather than mutated so Compose sees each
    // change, and it is only remembered, so it resets when this composition leaves.
    var expanded by remember { mutableStateOf(setOf<String>()) }

    ScreenScaffold(title = "标签库", onBack = { sink.on(NavEvent.Back) }, scrollable = false) {
        // Only root nodes are counted here; nested tags do not add to this number.
        Text(
            "共 ${tree.size} 个父标签",
            fontSize = 11.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(start = 4.dp, top = 2.dp)
        )
        Spacer(Modifier.height(8.dp))
        if (tree.isEmpty()) {
            Box(
                Modifier.fillMaxWidth().padding(top = 120.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "还没有标签，记录时用 # 打一个吧",
                    fontSize = 14.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            androidx.compose.foundation.lazy.LazyColumn {
                // Keying by name keeps each root row's identity across reorders, but it relies on
                // root names being unique because LazyColumn rejects duplicate keys. The toggle
                // lambda removes the path if present and adds it otherwise.
                items(tree, key = { it.name }) { node ->
                    TagRow(node, 0, expanded, { name ->
                        expanded = if (name in expanded) expanded - name else expanded + name
                    }, onOpen = { sink.on(NavEvent.OpenTag(it)) })
                }
            }
        }
    }
}

/**
 * 递归标签节点。
 * - 父节点（depth=0）：整行可点 → OpenTag(节点全路径)；若有子节点右侧多一个展开图标（独立点击）。
 * - 子节点（depth>0）：整行可点 → OpenTag(全路径)，如 "工作/日志/日报"。
 */
@Composable
fun TagRow(
    node: TagNode,
    depth: Int,
    expanded: Set<String>,
    onToggle: (String) -> Unit,
    parent: String = "",
    onOpen: (String) -> Unit = {}
) {
    // For example, parent "a" and node "b" give "a/b", and its child "c" then gets "a/b/c". Roots
    // use the default empty parent, so their path is just their name.
    val full = if (parent.isEmpty()) node.name else "$parent/${node.name}"
    val hasChildren = node.children.isNotEmpty()
    val isOpen = full in expanded
    Column {
        Row(
            Modifier.fillMaxWidth().height(48.dp)
                .clickable { onOpen(full) }
                .padding(start = (18 + depth * 16).dp, end = 18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "#",
                fontSize = 15.sp,
                color = if (depth == 0) brandGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                fontWeight = if (depth == 0) FontWeight.Medium else FontWeight.Normal
            )
            Spacer(Modifier.width(8.dp))
            Text(
                node.name, modifier = Modifier.weight(1f), fontSize = 15.sp,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = if (depth == 0) FontWeight.Medium else FontWeight.Normal
            )
            Text(
                "${node.count}", fontSize = 13.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (hasChildren) {
                Spacer(Modifier.width(10.dp))
                // The icon has its own clickable, which takes the tap, so tapping it toggles
                // expansion without also firing the row's onOpen.
                Icon(
                    Icons.Outlined.ChevronRight, "展开",
                    modifier = Modifier.size(16.dp).clickable { onToggle(full) },
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Children are composed inside this Column, not as separate lazy items, so an open subtree
        // is laid out in full with its root item. Collapsing a parent hides its descendants but
        // leaves their paths in the set, so reopening it restores their earlier state.
        if (hasChildren && isOpen) {
            node.children.forEach { child ->
                TagRow(child, depth + 1, expanded, onToggle, full, onOpen)
            }
        }
    }
}
