/*
 * The CHAT-mode screen: a top bar (drawer menu, group members, conversation search, new chat),
 * the message list of the open ChatRepository session (newest at the bottom, rows through
 * ChatMessageItemContent → MessageRow), the empty-chat hero with suggestion chips, the back-to-
 * latest pill, the multi-select bar, and the input bar (text or hold-to-talk voice, attachments,
 * workspace upload, quote strip, send/stop).
 */
package com.callenia.flomo.ui.chat

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.components.RichMarkdown
import com.callenia.flomo.ui.components.VoiceWaveform
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.Page
import com.callenia.flomo.ui.wechat.GroupChatPrefs
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 空对话时的建议。 */
private val SUGGESTIONS = listOf("总结一下我最近的笔记", "帮我写一份本周周报", "今天有哪些待办？")

/** 分组：同一发言方、间隔 5 分钟内的消息连成一组；组首带时间标签。 */
internal fun groupMetas(chrono: List<ChatMsg>): List<MsgGroupMeta> = chrono.mapIndexed { i, m ->
    val prev = chrono.getOrNull(i - 1)
    val next = chrono.getOrNull(i + 1)
    val gap = prev == null || m.time - prev.time > 5 * 60_000
    val label = if (!gap) "" else when (daysAgo(m.time)) {
        0 -> hmTime(m.time)
        1 -> "昨天 " + hmTime(m.time)
        else -> dayFmt.format(Date(m.time)) + " " + hmTime(m.time)
    }
    MsgGroupMeta(
        isStart = gap || prev!!.isUser != m.isUser,
        isEnd = next == null || next.isUser != m.isUser || next.time - m.time > 5 * 60_000,
        timeLabel = label,
    )
}

@Composable
fun ChatScreen(onBack: () -> Unit, onOpenSystem: (() -> Unit)? = null, sink: NavSink) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val mc = MaterialTheme.colorScheme
    val all by ChatRepository.messages.collectAsState()
    val curId by ChatRepository.currentId.collectAsState()
    val curIdState = ChatRepository.currentId.collectAsState()
    val sessions by ChatRepository.sessions.collectAsState()
    val busy by ChatRepository.busy.collectAsState()
    val chrono = all[curId] ?: emptyList()
    // Newest first: the list is laid out reversed, so index 0 is the latest message.
    val items = remember(chrono) { chrono.asReversed().toList() }
    val metas = remember(chrono) { groupMetas(chrono) }

    val inputText = remember { mutableStateOf("") }
    val selectionMode = remember { mutableStateOf(false) }
    val selected = remember { mutableStateOf(emptySet<String>()) }
    val pendingQuote = remember { mutableStateOf<ChatMsg?>(null) }
    val preview = remember { mutableStateOf<Any?>(null) }
    val patTick = remember { mutableStateOf(0L) }
    val searchOpen = remember { mutableStateOf(false) }
    val query = remember { mutableStateOf("") }
    val userScrolledUp = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // A new message in the session, a regenerate tick or a new session brings the list back to
    // the latest message unless the user is reading older ones.
    LaunchedEffect(items.size, patTick.value, curId) {
        if (!userScrolledUp.value && items.isNotEmpty()) listState.scrollToItem(0)
    }
    LaunchedEffect(curId) { selectionMode.value = false; selected.value = emptySet(); pendingQuote.value = null }
    val awayFromLatest by remember { derivedStateOf { listState.firstVisibleItemIndex > 2 } }
    LaunchedEffect(awayFromLatest) { userScrolledUp.value = awayFromLatest }

    Column(Modifier.fillMaxSize().imePadding()) {
        // ── 顶栏 ──
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, modifier = Modifier.testTag("chat_menu")) { menuIconLambda() }
            Text(
                sessions.firstOrNull { it.id == curId }?.title ?: "新对话",
                Modifier.weight(1f), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            )
            if (GroupChatPrefs.isGroup(curId)) {
                IconButton(onClick = { sink.on(NavEvent.OpenGroupInfo(curId)) }) { groupMemberIconLambda() }
            }
            if (onOpenSystem != null) {
                IconButton(onClick = onOpenSystem) { Icon(Icons.Outlined.Dns, "系统", Modifier.size(20.dp), tint = mc.onSurfaceVariant) }
            }
            IconButton(onClick = { searchOpen.value = !searchOpen.value; query.value = "" }) { searchMessageIconLambda() }
            IconButton(onClick = { ChatRepository.newChat() }) { newChatIconLambda() }
        }
        if (searchOpen.value) ConversationSearch(chrono, query) { m ->
            val idx = items.indexOfFirst { it.id == m.id }
            searchOpen.value = false
            if (idx >= 0) scope.launch { userScrolledUp.value = true; listState.scrollToItem(idx) }
        }

        // ── 消息列表 ──
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (items.isEmpty()) {
                Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                    EmptyChatHero(Modifier.weight(1f))
                    LazyRow(Modifier.padding(bottom = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        items(SUGGESTIONS.size) { i -> ChatItemContent(SUGGESTIONS, inputText)(this, i) }
                    }
                }
            } else {
                val rowContent = ChatMessageItemContent(
                    items, metas, items.size, sink, curIdState, selectionMode, context, patTick, selected, pendingQuote, preview,
                )
                LazyColumn(Modifier.fillMaxSize().testTag("chat_list"), state = listState, reverseLayout = true) {
                    items(
                        items.size,
                        key = KeyLookup({ _, m -> (m as ChatMsg).id }, items),
                        contentType = ContentTypeLookup(items),
                    ) { i -> rowContent(this, i) }
                }
            }
            if (awayFromLatest) {
                Surface(
                    onClick = { scope.launch { ScrollToTopAction(listState, userScrolledUp).invoke() } },
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                    shape = RoundedCornerShape(999.dp),
                    color = mc.inverseSurface,
                ) { backToLatestLambda() }
            }
        }

        if (selectionMode.value) {
            Box(Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
                MultiSelectBar(
                    selectedCount = selected.value.size,
                    onSelectAll = { selected.value = chrono.map { it.id }.toSet() },
                    onCopy = {
                        copyText(context, chrono.filter { it.id in selected.value }.joinToString("\n\n") { it.text })
                        selectionMode.value = false; selected.value = emptySet()
                    },
                    onDelete = {
                        selected.value.forEach { ChatRepository.deleteMsg(it) }
                        selectionMode.value = false; selected.value = emptySet()
                    },
                    onCancel = { selectionMode.value = false; selected.value = emptySet() },
                )
            }
        } else {
            ChatInputBar(inputText, pendingQuote, busy, sink)
        }
    }

    (preview.value as? Artifact)?.let { a ->
        AlertDialog(
            onDismissRequest = { preview.value = null },
            title = { Text(a.name) },
            text = { Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) { RichMarkdown(a.content) } },
            confirmButton = { TextButton({ copyText(context, a.content) }) { Text("复制") } },
            dismissButton = { TextButton({ preview.value = null }) { Text("关闭") } },
        )
    }
}

/** 会话内搜索：关键词 → 命中消息列表，点一条跳过去。 */
@Composable
private fun ConversationSearch(chrono: List<ChatMsg>, query: androidx.compose.runtime.MutableState<String>, onJumpTo: (ChatMsg) -> Unit) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        OutlinedTextField(
            value = query.value, onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth().testTag("chat_search"),
            placeholder = searchHintLambda, leadingIcon = searchIconLambda, singleLine = true,
        )
        val q = query.value.trim()
        val results = if (q.isEmpty()) emptyList() else chrono.filter { it.text.ifBlank { it.reasoning }.contains(q, ignoreCase = true) }.asReversed()
        LazyColumn(Modifier.heightIn(max = 240.dp)) {
            items(
                results.size,
                key = ConversationSearchItemKey({ (it as ChatMsg).id }, results),
                contentType = ConversationSearchItemContentType(ConversationSearchNoContentType, results),
            ) { i -> ConversationSearchItemContent(results, onJumpTo, query)(this, i) }
        }
    }
}

/** 输入栏：引用条、附件条、附件面板、文本/按住说话、发送/停止。 */
@Composable
private fun ChatInputBar(
    inputText: androidx.compose.runtime.MutableState<String>,
    pendingQuote: androidx.compose.runtime.MutableState<ChatMsg?>,
    busy: Boolean,
    sink: NavSink,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val haptic = LocalHapticFeedback.current
    val mc = MaterialTheme.colorScheme
    var voiceMode by remember { mutableStateOf(false) }
    var panelOpen by remember { mutableStateOf(false) }
    var attachments by remember { mutableStateOf(listOf<AttachItem>()) }
    var recent by remember { mutableStateOf(listOf<Uri>()) }
    val recording = remember { mutableStateOf(false) }
    val recordStart = remember { mutableStateOf(0L) }
    val recordElapsed = remember { mutableStateOf(0L) }
    val recordCancelled = remember { mutableStateOf(false) }

    fun itemOf(uri: Uri): AttachItem {
        val mime = context.contentResolver.getType(uri).orEmpty()
        val video = mime.startsWith("video/")
        return AttachItem(uri, resolveDisplayName(context, uri), image = mime.startsWith("image/") || video, video = video)
    }
    val onToggleRecent: (Uri) -> Unit = { uri ->
        attachments = if (attachments.any { it.uri == uri }) attachments.filterNot { it.uri == uri } else attachments + itemOf(uri)
    }
    val pickMedia = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        recent = (uris + recent).distinct().take(12)
        attachments = attachments + uris.filter { u -> attachments.none { it.uri == u } }.map(::itemOf)
    }
    val pickFiles = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        attachments = attachments + uris.filter { u -> attachments.none { it.uri == u } }.map(::itemOf)
    }
    val pickWorkspace = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { uploadPickedWorkspace(uris, context) }
    }
    val recordPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) com.callenia.flomo.ui.components.TopTip.show("需要麦克风权限", false)
    }
    val hasMicPermission = { context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED }

    // Leaving the screen mid-hold stops the recording and throws it away.
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && recording.value) {
                holdEnd(context, haptic, scope, recording, recordStart, { inputText.value = it }, inputText.value, true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverDisposable(lifecycleOwner, observer)
    }
    LaunchedEffect(recording.value) {
        while (recording.value) { recordElapsed.value = System.currentTimeMillis() - recordStart.value; delay(200) }
    }

    fun send() {
        val text = inputText.value
        if (text.isBlank() && attachments.isEmpty()) return
        val images = attachments.filter { it.image && !it.video }.mapNotNull { dataUriOf(context, it.uri) }
        ChatRepository.send(text, pendingQuote.value, attachments.map { it.name }, images)
        inputText.value = ""; pendingQuote.value = null; attachments = emptyList(); panelOpen = false
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
        pendingQuote.value?.let { q ->
            Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("引用: " + excerpt(q.text, 30), Modifier.weight(1f), color = mc.onSurfaceVariant, fontSize = 12.sp, maxLines = 1)
                IconButton({ pendingQuote.value = null }, Modifier.size(24.dp)) { Icon(Icons.Outlined.Close, "取消引用", Modifier.size(14.dp)) }
            }
        }
        if (attachments.isNotEmpty()) {
            LazyRow(Modifier.padding(top = 6.dp, bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                items(
                    attachments.size,
                    key = AttachmentStripItemKey({ (it as AttachItem).uri.toString() }, attachments),
                    contentType = AttachmentStripItemContentType(AttachmentStripNullContentType, attachments),
                ) { i -> AttachmentStripItemContent(attachments) { gone -> attachments = attachments - gone }(this, i) }
            }
        }
        if (recording.value) {
            Row(Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                VoiceWaveform(com.callenia.flomo.agent.core.AsrClient.amplitude(), Modifier.weight(1f))
                Text(
                    if (recordCancelled.value) "松开取消" else "${recordElapsed.value / 1000}s  上滑取消",
                    color = if (recordCancelled.value) mc.error else mc.onSurfaceVariant, fontSize = 12.sp,
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton({ voiceMode = !voiceMode }) { voiceToggleIconLambda_flomo_app_release(voiceMode) }
            if (voiceMode) {
                val gesture = ChatInputBarHoldGesture(
                    hasMicPermission, recordPermission, context, haptic, recordStart, recordElapsed, recordCancelled, recording,
                    scope, { inputText.value = it; voiceMode = false }, inputText.value,
                )
                Box(
                    Modifier.weight(1f).heightIn(min = 44.dp).clip(RoundedCornerShape(22.dp))
                        .background(mc.surfaceVariant).testTag("chat_hold").pointerInput(inputText.value, gesture),
                    contentAlignment = Alignment.Center,
                ) { Text(if (recording.value) "松开 发送" else "按住 说话", color = mc.onSurface, fontSize = 14.sp) }
            } else {
                val phAlpha = remember { Animatable(1f) }
                LaunchedEffect(inputText.value) { animatePlaceholderAlpha(inputText.value, phAlpha) }
                TextField(
                    value = inputText.value, onValueChange = { inputText.value = it },
                    modifier = Modifier.weight(1f).testTag("chat_input"),
                    placeholder = { Text("发消息…", Modifier.alpha(phAlpha.value)) },
                    maxLines = 5,
                    colors = TextFieldDefaults.colors(focusedContainerColor = mc.surfaceVariant, unfocusedContainerColor = mc.surfaceVariant),
                    shape = RoundedCornerShape(22.dp),
                )
            }
            IconButton({ panelOpen = !panelOpen }) { Icon(Icons.Outlined.Add, "附件", tint = mc.onSurfaceVariant) }
            val stop = busy && inputText.value.isBlank() && attachments.isEmpty()
            Surface(
                onClick = { if (stop) ChatRepository.stopGenerating() else send() },
                modifier = Modifier.size(36.dp).testTag("chat_send"),
                shape = CircleShape,
                color = mc.primary,
            ) { if (stop) stopIconLambda_flomo_app_release() else sendIconLambda_flomo_app_release() }
        }
        if (panelOpen) {
            Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton({ pickMedia.launch("image/*") }) { Text("相册") }
                TextButton({ pickFiles.launch(arrayOf("*/*")) }) { Text("文件") }
                TextButton({ pickWorkspace.launch(arrayOf("*/*")) }) { Text("上传工作区") }
                Spacer(Modifier.weight(1f))
                TextButton({ sink.on(NavEvent.OpenPage(Page.Providers)) }, content = manageModelsTextLambda_flomo_app_release)
            }
            if (recent.isNotEmpty()) {
                val panel = AttachmentPanelItemContent(recent, attachments, onToggleRecent)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        recent.size,
                        key = AttachmentPanelItemKey({ it.toString() }, recent),
                        contentType = AttachmentPanelItemContentType(AttachmentPanelNullContentType, recent),
                    ) { i -> panel(this, i) }
                }
            }
        }
    }
}

/** 图片附件读成 data: URI 交给 ACP（按 uri 引用对方读不到本机内容）。 */
private fun dataUriOf(context: Context, uri: Uri): String? = runCatching {
    val mime = context.contentResolver.getType(uri) ?: "image/jpeg"
    val bytes = context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    "data:$mime;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}.getOrNull()
