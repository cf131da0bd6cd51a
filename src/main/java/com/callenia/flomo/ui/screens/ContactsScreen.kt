/*
 * The contacts page: lists the agent contacts from AgentContactStore, filters them by a search
 * query (name or role), opens one into its profile editor and creates new ones; the default
 * contacts are seeded on first open. The editor
 * (ContactProfileEditor, shared with BotProfileScreen) edits name, role, avatar image, tint, avatar
 * style and the core the contact runs on: a model (provider profile + model id) for LOCAL, or an
 * ACP endpoint. Every save goes through contactsScreenMutate.
 */
package com.callenia.flomo.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.agent.bridge.seedContacts
import com.callenia.flomo.agent.contacts.AgentContactStore
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.data.AgentContactEntity
import com.callenia.flomo.data.ProviderConfig
import com.callenia.flomo.ui.components.BotAvatarStyle
import com.callenia.flomo.ui.components.ContactAvatar
import com.callenia.flomo.ui.components.ScreenScaffold
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 头像主题色候选
private val TINTS = listOf(0xFF2A5237, 0xFF3B6EA5, 0xFF8E4EC6, 0xFFD9822B, 0xFFC2410C, 0xFF0F766E)

/** 存一条联系人并把存好的行放回编辑状态。 */
internal fun contactsScreenMutate(scope: CoroutineScope, contact: MutableState<AgentContactEntity?>, updated: AgentContactEntity) {
    // The returned row replaces the editor's state, so the screen redraws from what was stored
    // rather than from `updated`. Because the editor's text drafts are keyed on the contact id, a
    // save that keeps the id leaves any unsaved typing in place.
    scope.launch { contact.value = AgentContactStore.upsert(updated) }
}

/** 通讯录：列表 + 搜索 + 新建；点开进入资料编辑。 */
@Composable
fun ContactsScreen(initialQuery: String?, sink: NavSink) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val query = remember { mutableStateOf(initialQuery.orEmpty()) }
    val contact = remember { mutableStateOf<AgentContactEntity?>(null) }
    val all = remember { mutableStateOf<List<AgentContactEntity>>(emptyList()) }
    // Keyed on the open contact, so the list reloads each time a contact is opened, saved or
    // closed. Closing the editor sets it to null, and the list then shows the latest saved names.
    LaunchedEffect(contact.value) {
        AgentContactStore.init(context)
        // 首次打开时播种默认联系人
        if (AgentContactStore.all().isEmpty()) seedContacts(context)
        // Read after any seeding, so a first open lists the seeded contacts at once.
        all.value = AgentContactStore.all()
    }
    // A non-null contact swaps the whole list for its editor. Back clears it, which brings the
    // list back and also triggers the reload above.
    val open = contact.value
    if (open != null) {
        ContactProfileEditor(contact, title = open.name.ifBlank { "联系人" }, onBack = { contact.value = null })
        return
    }
    // A blank query keeps every contact. Name and role match case-insensitively as substrings,
    // while the id must match exactly; for example "dev" finds a role "Developer", but only a full
    // id finds a contact by id.
    val q = query.value.trim()
    val shown = all.value.filter { q.isBlank() || it.name.contains(q, true) || it.role.contains(q, true) || it.id == q }
    ScreenScaffold(title = "通讯录", onBack = { sink.on(NavEvent.Back) }) {
        OutlinedTextField(query.value, { query.value = it }, label = { Text("搜索联系人") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // The created row goes straight into `contact`, so the new contact opens in its editor
        // rather than appearing in the list first.
        TextButton(onClick = {
            scope.launch { contact.value = AgentContactStore.create("新联系人", "") { it } }
        }) { Text("新建联系人") }
        if (shown.isEmpty()) Text("没有匹配的联系人", color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 12.dp))
        shown.forEach { c ->
            Row(
                Modifier.fillMaxWidth().clickable { contact.value = c }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ContactAvatar(c.avatarUri, c.tint, c.avatarStyle, 40.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(c.name)
                    Text(c.role, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
                }
                // Any coreType other than "ACP" is labelled local, which matches how the editor's
                // core chips decide their selection.
                Text(if (c.coreType == "ACP") "ACP" else "本地", fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

/** 联系人资料编辑（名字、角色、头像、主题色、风格、模型/端点）。 */
@Composable
internal fun ContactProfileEditor(contact: MutableState<AgentContactEntity?>, title: String, onBack: () -> Unit) {
    // With no contact there is nothing to edit, so nothing is drawn.
    val cur = contact.value ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Name, role and model are local drafts keyed on the id. Tint, style and core changes save a
    // copy that keeps the same id, so the drafts survive them, but only the Save button writes
    // them. Opening a different contact resets the drafts.
    val name = remember(cur.id) { mutableStateOf(cur.name) }
    val role = remember(cur.id) { mutableStateOf(cur.role) }
    val model = remember(cur.id) { mutableStateOf(cur.modelId) }
    val endpoints by AgentCoreManager.endpoints.collectAsState()
    // ACP-kind profiles are left out because an ACP core is picked from the endpoint list instead.
    // The list is read once per entry into the editor.
    val profiles = remember { ProviderConfig.profiles(context).filter { it.kind != "acp" } }
    // The picked image and the current row go to pickContactAvatar together with this state, so
    // the avatar change lands in the same editor state. Cancelling the picker gives null, and
    // nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch { pickContactAvatar(context, cur, uri, scope, contact) }
    }
    ScreenScaffold(title = title, onBack = onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ContactAvatar(cur.avatarUri, cur.tint, cur.avatarStyle, 64.dp)
            TextButton(onClick = { picker.launch("image/*") }) { Text("更换头像") }
        }
        OutlinedTextField(name.value, { name.value = it }, label = { Text("名字") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        OutlinedTextField(role.value, { role.value = it }, label = { Text("角色") }, modifier = Modifier.fillMaxWidth())
        Text("主题色", fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each tint is saved as soon as it is tapped, and the stored one gets a 2dp ring. The
            // saved copy comes from `cur`, so pending name, role or model drafts are not included.
            TINTS.forEach { t ->
                Box(
                    Modifier.size(28.dp).background(Color(t), CircleShape)
                        .border(if (cur.tint == t) 2.dp else 0.dp, MaterialTheme.colorScheme.onBackground, CircleShape)
                        .clickable { contactsScreenMutate(scope, contact, cur.copy(tint = t)) },
                )
            }
        }
        Text("头像风格", fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The style is stored as the entry's position in BotAvatarStyle.entries, so reordering
            // that enum changes which style stored contacts show.
            BotAvatarStyle.entries.forEachIndexed { i, s ->
                FilterChip(selected = cur.avatarStyle == i, onClick = { contactsScreenMutate(scope, contact, cur.copy(avatarStyle = i)) }, label = { Text(s.name) })
            }
        }
        Text("内核", fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Choosing LOCAL clears endpointId. Choosing ACP keeps providerProfileId and modelId,
            // so switching back to LOCAL restores the earlier model choice.
            FilterChip(selected = cur.coreType != "ACP", onClick = { contactsScreenMutate(scope, contact, cur.copy(coreType = "LOCAL", endpointId = "")) }, label = { Text("本地模型") })
            FilterChip(selected = cur.coreType == "ACP", onClick = { contactsScreenMutate(scope, contact, cur.copy(coreType = "ACP")) }, label = { Text("ACP 端点") })
        }
        if (cur.coreType == "ACP") {
            // One chip per endpoint, selected when its id equals the contact's endpointId. Each
            // tap saves immediately.
            endpoints.forEach { ep ->
                FilterChip(selected = cur.endpointId == ep.id, onClick = { contactsScreenMutate(scope, contact, cur.copy(endpointId = ep.id)) }, label = { Text(ep.displayLabel) })
            }
        } else {
            // A profile with a blank name is labelled by its model.
            profiles.forEach { p ->
                FilterChip(selected = cur.providerProfileId == p.id, onClick = { contactsScreenMutate(scope, contact, cur.copy(providerProfileId = p.id)) }, label = { Text(p.name.ifBlank { p.model }) })
            }
            // This draft is saved only by the Save button below, trimmed.
            OutlinedTextField(model.value, { model.value = it }, label = { Text("模型（空 = 服务商默认）") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        }
        // The tip shows straight away, while the upsert is still running in its coroutine.
        OutlinedButton(
            onClick = {
                contactsScreenMutate(scope, contact, cur.copy(name = name.value.trim(), role = role.value.trim(), modelId = model.value.trim()))
                TopTip.show("已保存")
            },
            modifier = Modifier.padding(top = 12.dp),
        ) { Text("保存") }
    }
}
