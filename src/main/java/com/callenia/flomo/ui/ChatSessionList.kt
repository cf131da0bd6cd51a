/*
 * The drawer's CHAT-mode part: the local session list (SessionRow per session, pinned first and
 * then newest first, long-press menu, 72dp left swipe, rename and delete dialogs), the remote ACP
 * sessions (list, bind, rename, compact), the agent endpoints with their probe latency and the
 * sandbox artifact count. DrawerContent calls ChatSessionList in CHAT mode.
 */
package com.callenia.flomo.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.chat.ChatSession
import com.callenia.flomo.ui.chat.hmTime
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.nav.Page
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** 抽屉（CHAT 模式）：本地会话 + 远程会话 + 端点探测 + 沙箱产物。 */
@Composable
fun ChatSessionList(closeDrawer: () -> Unit, open: (Page) -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val mc = MaterialTheme.colorScheme
    val sessions by ChatRepository.sessions.collectAsState()
    val curId = ChatRepository.currentId.collectAsState()
    val menuFor = remember { mutableStateOf<String?>(null) }
    val renameFor = remember { mutableStateOf<ChatSession?>(null) }
    val deleteFor = remember { mutableStateOf<ChatSession?>(null) }
    val list = remember(sessions) { sessions.sortedWith(compareByDescending<ChatSession> { it.pinned }.then(ChatSessionUpdatedAtDescending())) }

    val remoteList = remember { mutableStateOf(listOf<ChatRepository.RemoteSession>()) }
    val loading = remember { mutableStateOf(false) }
    val menuRs = remember { mutableStateOf<ChatRepository.RemoteSession?>(null) }
    val renameRs = remember { mutableStateOf<ChatRepository.RemoteSession?>(null) }
    val renameDraft = remember { mutableStateOf("") }
    val opBusy = remember { mutableStateOf(false) }
    val probeState = remember { mutableStateOf(mapOf<String, Long>()) }
    val endpoints by AgentCoreManager.endpoints.collectAsState()
    val online = remember { mutableStateOf(listOf<String>()) }
    val hitCount = remember { mutableStateOf(0) }
    LaunchedEffect(Unit) { runCatching { refreshSandboxArtifacts(context, online, hitCount) } }

    LazyColumn(modifier.testTag("chat_sessions")) {
        items(list.size, key = ItemKeyAt({ it.id }, list), contentType = ItemContentTypeAt(NullItemKey, list)) { i ->
            ChatDsDrawerLazyItem(list, haptic, closeDrawer, curId, menuFor, renameFor, deleteFor)(this, i)
        }
        item(key = "remote_header") {
            DrawerSectionHeader("远程会话", if (loading.value) "加载中…" else "刷新") {
                if (!loading.value) { loading.value = true; scope.launch { RemoteSessionsLoader(remoteList, loading)(this) } }
            }
        }
        items(remoteList.value.size, key = { "rs_" + remoteList.value[it].id }) { i ->
            val rs = remoteList.value[i]
            Box {
                @OptIn(ExperimentalFoundationApi::class)
                Column(
                    Modifier.fillMaxWidth().combinedClickable(
                        onClick = { ChatRepository.bindRemoteSession(rs.id); TopTip.show("已关联远程会话"); closeDrawer() },
                        onLongClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); menuRs.value = rs },
                    ).padding(horizontal = 16.dp, vertical = 8.dp),
                ) {
                    Text(rs.id, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (rs.cwd.isNotBlank()) Text(rs.cwd, fontSize = 11.sp, color = mc.onSurfaceVariant, maxLines = 1)
                }
                DropdownMenu(expanded = menuRs.value == rs, onDismissRequest = { menuRs.value = null }) {
                    DropdownMenuItem({ Text("重命名") }, { renameDraft.value = ""; renameRs.value = rs })
                    DropdownMenuItem({ Text("压缩上下文") }, {
                        if (!opBusy.value) { opBusy.value = true; scope.launch { compressRemoteSession(context, rs, opBusy, menuRs) } }
                    })
                }
            }
        }
        item(key = "ep_header") {
            DrawerSectionHeader("智能体端点", "测全部") { scope.launch { AgentCoreProbeAll(probeState)(this) } }
        }
        items(endpoints.size, key = { "ep_" + endpoints[it].id }) { i ->
            val ep = endpoints[i]
            val ms = probeState.value[ep.id]
            Row(Modifier.fillMaxWidth().clickable { open(Page.EndpointMgr); closeDrawer() }.padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text(ep.name.ifBlank { ep.url }, Modifier.weight(1f), fontSize = 13.sp, maxLines = 1)
                Text(
                    when { ms == null -> ""; ms < 0 -> "不可达"; else -> "${ms}ms" },
                    fontSize = 12.sp, color = if (ms != null && ms < 0) mc.error else mc.onSurfaceVariant,
                )
            }
        }
        item(key = "sandbox") {
            Text(
                "沙箱 ${online.value.size} 在线 · 产物 ${hitCount.value}",
                Modifier.fillMaxWidth().clickable { open(Page.Artifacts); closeDrawer() }.padding(horizontal = 16.dp, vertical = 10.dp),
                fontSize = 12.sp, color = mc.onSurfaceVariant,
            )
        }
    }

    renameFor.value?.let { s ->
        val draft = remember(s.id) { mutableStateOf(s.title) }
        TextDialog("重命名会话", draft, onDismiss = { renameFor.value = null }) {
            ChatRepository.renameSession(s.id, draft.value); renameFor.value = null
        }
    }
    deleteFor.value?.let { s ->
        AlertDialog(
            onDismissRequest = { deleteFor.value = null },
            title = { Text("删除会话") },
            text = { Text("「${s.title}」的消息将一并删除。") },
            confirmButton = { TextButton({ ChatRepository.removeSession(s.id); TopTip.show("已删除"); deleteFor.value = null }) { Text("删除", color = mc.error) } },
            dismissButton = { TextButton({ deleteFor.value = null }) { Text("取消") } },
        )
    }
    renameRs.value?.let { rs ->
        TextDialog("重命名远程会话", renameDraft, onDismiss = { renameRs.value = null }) {
            renameRs.value = null
            if (!opBusy.value) { opBusy.value = true; scope.launch { RemoteSessionRename(context, rs, renameDraft, opBusy, menuRs)(this) } }
        }
    }
}

@Composable
private fun DrawerSectionHeader(title: String, action: String, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = MaterialTheme.colorScheme.onSurfaceVariant)
        TextButton(onAction) { Text(action, fontSize = 12.sp) }
    }
}

@Composable
private fun TextDialog(title: String, draft: androidx.compose.runtime.MutableState<String>, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(draft.value, { draft.value = it }, singleLine = true, modifier = Modifier.testTag("rename_field")) },
        confirmButton = { TextButton(onConfirm, enabled = draft.value.isNotBlank()) { Text("确定") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } },
    )
}

/**
 * 一条会话：点开切换并关抽屉；长按菜单（置顶/重命名/Fork/删除）；左滑露出 72dp 的删除。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SessionRow(
    session: ChatSession,
    isCurrent: Boolean,
    menuOpen: Boolean,
    onDismissMenu: () -> Unit,
    onLongPress: () -> Unit,
    haptic: HapticFeedback,
    closeDrawer: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
    onPin: () -> Unit,
    onFork: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val mc = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val swipeX = remember(session.id) { Animatable(0f) }
    Box(modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 1.dp).clip(RoundedCornerShape(12.dp))) {
        // The action under the row, revealed by the left swipe.
        Box(
            Modifier.matchParentSize().background(mc.error).clickable { scope.launch { closeSessionSwipe(swipeX) }; onDelete() },
            contentAlignment = Alignment.CenterEnd,
        ) { Text("删除", Modifier.width(72.dp).padding(start = 20.dp), color = mc.onError, fontSize = 13.sp) }
        Column(
            Modifier.fillMaxWidth()
                .offset { IntOffset(swipeX.value.roundToInt(), 0) }
                .background(if (isCurrent) mc.secondaryContainer else mc.surface)
                .pointerInput(session.id) {
                    detectHorizontalDragGestures(
                        onDragEnd = { scope.launch { if (swipeX.value < -36.dp.toPx()) revealSessionSwipe(swipeX) else resetSessionSwipe(swipeX) } },
                        onDragCancel = { scope.launch { resetSessionSwipe(swipeX) } },
                    ) { change, dx -> change.consume(); scope.launch { dragSessionSwipe(swipeX, dx) } }
                }
                .combinedClickable(
                    onClick = {
                        if (swipeX.value < 0f) { scope.launch { closeSessionSwipe(swipeX) } }
                        else { ChatRepository.openSession(session.id); closeDrawer() }
                    },
                    onLongClick = { haptic.performHapticFeedback(HapticFeedbackType.LongPress); onLongPress() },
                )
                .padding(horizontal = 12.dp, vertical = 10.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                if (session.pinned) Text("📌", fontSize = 11.sp)
                Text(session.title, Modifier.weight(1f), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = if (isCurrent) FontWeight.SemiBold else FontWeight.Normal)
                if (session.unread > 0) Text("${session.unread}", color = mc.primary, fontSize = 11.sp)
                Text(hmTime(session.updatedAt), color = mc.onSurfaceVariant, fontSize = 11.sp)
            }
            if (session.preview.isNotBlank()) {
                Text(session.preview, color = mc.onSurfaceVariant, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = onDismissMenu) {
            DropdownMenuItem({ Text(if (session.pinned) "取消置顶" else "置顶") }, onPin)
            DropdownMenuItem({ Text("重命名") }, onRename)
            DropdownMenuItem({ Text("Fork") }, onFork)
            DropdownMenuItem({ Text("删除", color = mc.error) }, onDelete)
        }
    }
}
