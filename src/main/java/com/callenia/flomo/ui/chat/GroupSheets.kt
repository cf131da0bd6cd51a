/*
 * Provides the group-chat screens: a dialog that creates a group from picked contacts, a
 * full-screen settings page that lists, adds and removes members and renames the group, and a
 * horizontal avatar row. Membership is stored in GroupChatPrefs as a list of contact ids. Each
 * screen resolves those ids through AgentContactStore.byId and drops any that no longer resolve.
 * Pickers draw candidates from AgentContactStore.all() and hold the selection as a Set of ids in
 * Compose state. The group title is read from ChatRepository.sessions and changed through
 * ChatRepository.renameSession, while user feedback goes through TopTip.show.
 */
package com.callenia.flomo.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.agent.contacts.AgentContactStore
import com.callenia.flomo.data.AgentContactEntity
import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.components.ContactAvatar
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.wechat.GroupChatPrefs
import kotlinx.coroutines.launch

/**
 * 群聊建群 sheet：填群名 + 群描述 + 勾选成员，点确定建群。
 */
@Composable
fun GroupCreateSheet(preselect: List<AgentContactEntity>, onDismiss: () -> Unit, sink: NavSink?) {
    // The scope belongs to this composition, so the group-creation call launched from the confirm
    // button runs inside it.
    val scope = rememberCoroutineScope()
    var contacts by remember { mutableStateOf<List<AgentContactEntity>>(emptyList()) }
    // Preselected ids seed the selection only once, because remember has no key and later changes
    // to preselect are ignored. A preselected id that is missing from the loaded contacts still
    // counts toward the size and is still passed on when the group is created.
    var selected by remember { mutableStateOf<Set<String>>(preselect.map { it.id }.toSet()) }
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }

    // Runs once when the dialog enters composition. The isEmpty guard keeps any list that is
    // already loaded instead of fetching it again.
    LaunchedEffect(Unit) {
        if (contacts.isEmpty()) contacts = AgentContactStore.all()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                if (name.isBlank()) { TopTip.show("先给群起个名字", false); return@TextButton }
                if (selected.isEmpty()) { TopTip.show("至少选 1 个成员", false); return@TextButton }
                scope.launch {
                    // The checks above reject a blank name or an empty selection and keep the
                    // dialog open. Both the name and the description are passed exactly as typed,
                    // without trimming, together with onDismiss and sink.
                    createGroupFromSheet(selected, onDismiss, sink, name, description)
                }
            }) { Text("建群并进入") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("新建群聊") },
        text = {
            Column {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    label = { Text("群名") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    label = { Text("群描述（可选）") },
                    minLines = 2,
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(10.dp))
                // The count comes from the selection set, not from the visible rows, so
                // preselected ids are included, for example "选择成员（2 人）" with two preselected
                // contacts.
                Text(
                    "选择成员（${selected.size} 人）",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
                Spacer(Modifier.height(4.dp))
                // The fixed 220dp height gives the lazy list a bounded height inside the dialog's
                // Column.
                LazyColumn(modifier = Modifier.height(220.dp)) {
                    // Rows are keyed by contact id, and Compose lazy lists require keys to be
                    // unique, so duplicate ids in the contact list would fail here.
                    items(contacts, key = { it.id }) { c ->
                        val checked = c.id in selected
                        // Both the checkbox and the whole row toggle the same selection, so a tap
                        // anywhere on the row flips membership.
                        ListItem(
                            leadingContent = {
                                Checkbox(
                                    checked = checked,
                                    onCheckedChange = {
                                        val s = selected.toMutableSet()
                                        if (checked) s.remove(c.id) else s.add(c.id)
                                        selected = s
                                    },
                                )
                            },
                            headlineContent = { Text(c.name) },
                            supportingContent = {
                                Text(c.role, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            },
                            modifier = Modifier.clickable {
                                // `checked` is captured when the row is composed. A fresh set is
                                // built and assigned so the state object changes and the count and
                                // checkboxes recompose, which would not happen if the old set were
                                // mutated in place.
                                val s = selected.toMutableSet()
                                if (checked) s.remove(c.id) else s.add(c.id)
                                selected = s
                            },
                        )
                    }
                }
            }
        },
    )
}

/**
 * 群设置页。
 *
 * 布局：
 *   - 顶栏: 返回 + "群聊成员" / 成员数 + 「添加成员」按钮
 *   - 改群名行
 *   - 成员列表
 */
@Composable
fun GroupInfoPage(groupId: String, sink: NavSink) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Keyed on groupId, so the member list resets to empty when the page switches to another
    // group, and the LaunchedEffect below then reloads it.
    var members by remember(groupId) { mutableStateOf<List<AgentContactEntity>>(emptyList()) }
    var showAddDialog by remember { mutableStateOf(false) }
    var showRenameDialog by remember { mutableStateOf(false) }
    var renameText by remember { mutableStateOf("") }
    // The session is looked up from the observed sessions, so it updates when they change. The
    // header and rename row show the title from that lookup.
    val session = ChatRepository.sessions.collectAsState().value.firstOrNull { it.id == groupId }

    // Reads the stored ids in order and maps each to its contact, dropping ids that have no
    // contact. The add and remove actions call it after writing prefs so the list shows the new
    // membership.
    fun loadMembers() {
        scope.launch {
            members = GroupChatPrefs.members(groupId).mapNotNull { AgentContactStore.byId(it) }
        }
    }

    LaunchedEffect(groupId) { loadMembers() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .statusBarsPadding(),
    ) {
        // ---- 顶栏 ----
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { sink.on(NavEvent.Back) }) {
                Icon(Icons.Filled.ArrowBack, contentDescription = "返回",
                    tint = MaterialTheme.colorScheme.onSurface)
            }
            Column(Modifier.weight(1f)) {
                Text(
                    "群聊成员",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Medium,
                )
                // For 3 resolved members and a blank or missing title, this shows "3 名成员 · 群聊".
                Text(
                    "${members.size} 名成员 · ${(session?.title ?: "").ifBlank { "群聊" }}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                )
            }
            IconButton(onClick = { showAddDialog = true }) {
                Icon(Icons.Filled.PersonAdd, contentDescription = "添加成员",
                    tint = MaterialTheme.colorScheme.onSurface)
            }
        }

        // ---- 改群名行 ----
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Pre-fills the rename field with the current title, or empty when there is no
                    // session.
                    renameText = session?.title ?: ""
                    showRenameDialog = true
                }
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("群聊名称", color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp)
            Spacer(Modifier.weight(1f))
            Text(
                (session?.title ?: "").ifBlank { "未命名" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.10f))

        // ---- 成员列表 ----
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            items(members, key = { it.id }) { c ->
                ListItem(
                    leadingContent = {
                        androidx.compose.foundation.layout.Box(
                            modifier = Modifier.size(36.dp).clip(CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            ContactAvatar(c.avatarUri, c.tint, c.avatarStyle, 36.dp)
                        }
                    },
                    headlineContent = { Text(c.name) },
                    supportingContent = {
                        Text(
                            c.role,
                            fontSize = 11.sp,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    },
                    trailingContent = {
                        TextButton(onClick = {
                            // 从群里移除 —— 直接改 prefs
                            val cur = GroupChatPrefs.members(groupId).toMutableList()
                            if (cur.size <= 2) {
                                // The limit is checked against the stored id list, not the
                                // displayed members. With exactly 2 stored ids, removal is
                                // refused, and with 3 it goes through. `remove` deletes only the
                                // first occurrence of the id.
                                TopTip.show("群成员不能少于 2 人（只剩你和群主）", false)
                                return@TextButton
                            }
                            cur.remove(c.id)
                            GroupChatPrefs.setMembers(groupId, cur)
                            loadMembers()
                            TopTip.show("已把 ${c.name} 移出群", false)
                        }) {
                            Text("移出群", color = MaterialTheme.colorScheme.error, fontSize = 11.sp)
                        }
                    },
                )
            }
            // Adds bottom padding after the last member row.
            item { Spacer(Modifier.height(8.dp)) }
        }
    }

    // ---- 添加成员 dialog ----
    if (showAddDialog) {
        // 过滤掉已在群里的
        val existing = members.map { it.id }.toSet()
        // Remembered inside the `if`, so this state is dropped when the dialog closes. Each time
        // it reopens, the selection starts empty.
        var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
        var candidates by remember { mutableStateOf<List<AgentContactEntity>>(emptyList()) }
        // Runs once per opening of the dialog and filters against `existing` as it was captured at
        // that moment. Only resolved members are excluded, so ids in prefs without a contact do
        // not filter anything out.
        LaunchedEffect(Unit) {
            // 加载全通讯录，过滤掉已在群里的
            candidates = AgentContactStore.all().filter { it.id !in existing }
        }
        AlertDialog(
            onDismissRequest = { showAddDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    if (selected.isNotEmpty()) {
                        // The picked ids are appended after the stored ids, which keep their
                        // order. Confirming with nothing picked writes nothing, but the dialog
                        // still closes and the members are reloaded.
                        GroupChatPrefs.setMembers(groupId, (GroupChatPrefs.members(groupId) + selected).toList())
                        TopTip.show("已添加 ${selected.size} 名成员")
                    }
                    showAddDialog = false
                    loadMembers()
                }) { Text("添加") }
            },
            dismissButton = { TextButton(onClick = { showAddDialog = false }) { Text("取消") } },
            title = { Text("添加成员") },
            text = {
                LazyColumn(modifier = Modifier.height(280.dp)) {
                    // Candidates start empty, so this message also appears briefly while the
                    // contact list is still loading.
                    if (candidates.isEmpty()) {
                        item { Text("通讯录里没有新的联系人了（已全部在群）",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                            modifier = Modifier.padding(8.dp)) }
                    }
                    items(candidates, key = { it.id }) { c ->
                        val checked = c.id in selected
                        ListItem(
                            headlineContent = { Text(c.name) },
                            supportingContent = { Text(c.role, fontSize = 11.sp) },
                            leadingContent = {
                                Checkbox(checked = checked, onCheckedChange = {
                                    val s = selected.toMutableSet()
                                    if (checked) s.remove(c.id) else s.add(c.id)
                                    selected = s
                                })
                            },
                            modifier = Modifier.clickable {
                                val s = selected.toMutableSet()
                                if (checked) s.remove(c.id) else s.add(c.id)
                                selected = s
                            },
                        )
                    }
                }
            },
        )
    }

    // ---- 改群名 dialog ----
    if (showRenameDialog) {
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    if (renameText.isNotBlank()) {
                        // The title is saved trimmed. A blank input simply closes the dialog
                        // without renaming.
                        ChatRepository.renameSession(groupId, renameText.trim())
                        TopTip.show("群名已改")
                    }
                    showRenameDialog = false
                }) { Text("确定") }
            },
            dismissButton = { TextButton(onClick = { showRenameDialog = false }) { Text("取消") } },
            title = { Text("修改群名") },
            text = {
                OutlinedTextField(
                    value = renameText,
                    onValueChange = { renameText = it },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }
}

/** 重新读入群成员 id（成员以 id 集合保存的群设置页用）。 */
internal fun reloadGroupInfoPage(scope: kotlinx.coroutines.CoroutineScope, members: MutableState<Set<String>>, groupId: String) {
    scope.launch { members.value = GroupChatPrefs.members(groupId) }
}

/**
 * 群成员头像横排，点头像回调 onPick。
 */
@Composable
fun MemberChipsRow(groupId: String, onPick: (AgentContactEntity) -> Unit) {
    // Not keyed on groupId, but the LaunchedEffect below is keyed on it, so a new groupId replaces
    // the list once its ids resolve.
    val members = remember { mutableStateOf<List<AgentContactEntity>>(emptyList()) }
    LaunchedEffect(groupId) {
        members.value = GroupChatPrefs.members(groupId).mapNotNull { AgentContactStore.byId(it) }
    }
    // Renders nothing until at least one member resolves, which includes the moment before loading
    // finishes.
    if (members.value.isEmpty()) return
    LazyRow(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each avatar is keyed by contact id, and tapping it hands that contact to onPick.
        items(members.value, key = { it.id }) { m ->
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .clickable { onPick(m) },
                contentAlignment = Alignment.Center,
            ) {
                ContactAvatar(m.avatarUri, m.tint, m.avatarStyle, 40.dp)
            }
        }
    }
}
