/*
 * Draws the chat with the agent and keeps the visible conversation in one snapshot list of
 * ChatUiItem. On first composition, that list is filled from the runtime's in-memory chat loop. If
 * the loop is empty, it is filled from ChatStore under key "main", and the loop is seeded back
 * from the same history. Sending adds a user bubble and a THINKING placeholder, then collects
 * AgentRuntime.sendToAgent and rewrites the end of the list for each AgentStreamEvent. Voice input
 * goes permission request, AsrClient recording, amplitude polling every 60 ms, then a second mic
 * tap that runs voiceInputJob to fill the text field. The items, sending and voiceRecording states
 * are shared by the send logic, the top bar, the list and the input bar.
 */
package com.callenia.flomo.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Build
import androidx.compose.material.icons.outlined.KeyboardVoice
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.agent.bridge.AgentRuntime
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.AsrClient
import com.callenia.flomo.agent.core.ChatRole
import com.callenia.flomo.data.ChatStore
import com.callenia.flomo.ui.components.MarkdownBody
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.components.VoiceWaveform
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.Page
import com.callenia.flomo.ui.theme.BrandGreen
import com.callenia.flomo.ui.theme.RecordRed
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 智能管家对话页（tool-use 可读写笔记）。
 * - 顶栏：返回 ＋ 标题「智能管家」＋ ⚙ 进入 LLM 模型设置页（Page.Agent）＋「清空」按钮
 * - 主体：AI 管家会话列表，冷启动时从 ChatStore（key="main"）恢复
 *   - USER：右侧绿色气泡
 *   - ASSISTANT：左侧白底气泡，支持 markdown；思考中显示骨架 shimmer
 *   - 工具卡：工具名＋结果一行的小卡
 * - 底部：文字输入 + 🎤 语音输入 + 发送/停止（发送中时）
 */
@Composable
fun AgentChatScreen(sink: NavSink) {
    // The context is passed to AgentConfig.attach, AsrClient, ChatStore, voiceInputJob and
    // clearChatJob.
    val context = LocalContext.current
    // Coroutines launched here (stream collection, clearing, voice transcription) belong to this
    // composition and are cancelled when the screen leaves it.
    val scope = rememberCoroutineScope()

    // ── State ────────────────────────────────────────────────
    val items = remember { mutableStateListOf<ChatUiItem>() }
    // This text is cleared as soon as a message is sent, and voice transcription replaces it as a
    // whole rather than appending to it.
    var inputText by remember { mutableStateOf("") }
    // This flag guards sendMessage against double sends and swaps the Send button for Stop. It
    // returns to false on an Error event, on a Done event, or when Stop is tapped.
    var sending by remember { mutableStateOf(false) }
    // The coroutine collecting the current reply stream; Stop cancels it.
    var sendJob by remember { mutableStateOf<Job?>(null) }
    // 语音输入状态
    var voiceRecording by remember { mutableStateOf(false) }
    // The mic button ignores taps while this is true.
    var voiceTranscribing by remember { mutableStateOf(false) }
    // Holds the latest amplitude read from AsrClient and feeds the waveform. The polling effect
    // resets it to 0 once recording ends.
    var voiceAmp by remember { mutableStateOf(0) }

    // This state is shared with the LazyColumn so the auto-scroll effect can drive it.
    val listState = rememberLazyListState()

    // ── 语音权限 ─────────────────────────────────────────────
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // The Boolean result of startRecording becomes the recording flag, so a start that
            // returns false leaves the banner hidden and the mic icon idle.
            voiceRecording = AsrClient.startRecording(context)
        } else {
            // On denial only a tip is shown; the recording state is not changed.
            TopTip.show("需要麦克风权限", false)
        }
    }

    // ── 听写振幅轮询 ─────────────────────────────────────────
    LaunchedEffect(voiceRecording) {
        // This effect is keyed on voiceRecording, so setting it to false cancels the running loop
        // during its delay and restarts the effect. The restarted loop reads false, skips the
        // while body and zeroes the amplitude.
        while (voiceRecording) {
            voiceAmp = AsrClient.amplitude()
            // A 60 ms pause gives roughly 16 amplitude samples per second.
            delay(60)
        }
        // This line runs when the effect restarts after recording stops, so the waveform never
        // keeps a stale level.
        voiceAmp = 0
    }

    // Leaving the screen while recording stops the microphone and drops the audio.
    DisposableEffect(Unit) { onDispose { AsrClient.stop() } }

    // ── 从 AgentRuntime chat loop 冷启动时拉回历史（若内存 loop 已有则不覆盖） ──
    LaunchedEffect(Unit) {
        // History is loaded only when the list is empty, so the same messages are never appended
        // twice.
        if (items.isNotEmpty()) return@LaunchedEffect
        // The in-memory loop's history takes priority because it may already hold this process's
        // conversation.
        val loop = AgentRuntime.chatLoop(AgentConfig.attach(context))
        var history = loop.historyForPersist()
        // 如果 loop 为空（刚冷启，进程死过），从 ChatStore 恢复
        if (history.isEmpty()) {
            // This fallback is read only when the loop is empty. Restoring it into the loop lets
            // the next send continue with the old context, not just show it.
            history = ChatStore.load(context, "main")
            if (history.isNotEmpty()) {
                // 恢复 loop 内部历史
                loop.restoreHistory(history)
            }
        }
        // 按原顺序渲染用户/助手消息
        history.filter { it.role == ChatRole.USER || it.role == ChatRole.ASSISTANT }
            .forEach {
                // Only USER and ASSISTANT entries survive the filter, so a restored chat shows no
                // tool cards and no THINKING placeholders.
                val role = if (it.role == ChatRole.USER) ChatUiItem.Role.USER else ChatUiItem.Role.ASSISTANT
                items.add(ChatUiItem(role = role, text = it.text))
            }
    }

    // ── 消息更新时滚到底部 ───────────────────────────────────
    LaunchedEffect(items.size, items.lastOrNull()?.text) {
        // Keying on the last item's text as well as the list size makes the view follow each
        // streamed Delta as it grows the last bubble, not only new items. The isNotEmpty check
        // avoids scrolling to index -1.
        if (items.isNotEmpty()) {
            listState.animateScrollToItem(items.lastIndex)
        }
    }

    // ── 发送逻辑 ─────────────────────────────────────────────
    val sendMessage: () -> Unit = {
        if (inputText.isNotBlank() && !sending) {
            // The text is captured before the field is cleared, because the coroutine below needs
            // the original message.
            val userText = inputText
            inputText = ""
            // Setting the flag before the launch means a second tap or IME Send in the same frame
            // fails the guard above.
            sending = true

            // 添加用户气泡
            items.add(ChatUiItem(role = ChatUiItem.Role.USER, text = userText))
            // 添加思考中占位（骨架）
            items.add(ChatUiItem(role = ChatUiItem.Role.THINKING))

            // 收集流式事件
            sendJob = scope.launch {
                // The config is attached again on every send rather than cached by the screen.
                val config = AgentConfig.attach(context)

                // Each collected event changes the snapshot list, so the LazyColumn recomposes as
                // the reply streams in.
                AgentRuntime.sendToAgent(userText, config)
                    .collect { event ->
                        when (event) {
                            is AgentStreamEvent.Delta -> {
                                // A Delta grows the last ASSISTANT bubble or starts a new one. For
                                // example, if the last item is ASSISTANT "He", a Delta of "llo"
                                // makes it "Hello". If the last item is the THINKING placeholder,
                                // it is replaced by a new ASSISTANT item holding just the chunk;
                                // after any other role, such an item is appended.
                                val cur = items.getOrNull(items.lastIndex)
                                if (cur?.role == ChatUiItem.Role.ASSISTANT) {
                                    items[items.lastIndex] = cur.copy(
                                        text = cur.text + event.chunk,
                                        isThinking = false,
                                    )
                                } else if (cur?.role == ChatUiItem.Role.THINKING) {
                                    items[items.lastIndex] = ChatUiItem(
                                        role = ChatUiItem.Role.ASSISTANT,
                                        text = event.chunk,
                                        isThinking = false,
                                    )
                                } else {
                                    items.add(ChatUiItem(
                                        role = ChatUiItem.Role.ASSISTANT,
                                        text = event.chunk,
                                        isThinking = false,
                                    ))
                                }
                            }
                            is AgentStreamEvent.Error -> {
                                // Error text is shown as an assistant bubble prefixed with "⚠".
                                val errText = event.message
                                // If the THINKING placeholder is still last, the error replaces it
                                // in place; otherwise the error is appended after the partial
                                // reply.
                                if (items.lastOrNull()?.role == ChatUiItem.Role.THINKING) {
                                    items[items.lastIndex] = ChatUiItem(
                                        role = ChatUiItem.Role.ASSISTANT,
                                        text = "⚠ $errText",
                                    )
                                } else {
                                    items.add(ChatUiItem(
                                        role = ChatUiItem.Role.ASSISTANT,
                                        text = "⚠ $errText",
                                    ))
                                }
                                // An error ends the turn, which re-enables input just as Done
                                // does.
                                sending = false
                            }
                            is AgentStreamEvent.Done -> {
                                // Done re-enables sending before any cleanup of the last item.
                                sending = false
                                // 保证末尾 isThinking 被清掉
                                val last = items.lastOrNull()
                                // Only a last ASSISTANT item still flagged as thinking is
                                // rewritten. Any other last item is left as it is.
                                if (last?.role == ChatUiItem.Role.ASSISTANT && last.isThinking) {
                                    items[items.lastIndex] = last.copy(isThinking = false)
                                }
                            }
                        }
                    }
            }
        }
    }

    // ── UI ──────────────────────────────────────────────────
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ── 顶栏（与其他子页统一） ─────────────────────────
        Row(
            modifier = Modifier
                .padding(horizontal = 18.dp, vertical = 10.dp)
                .height(48.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow emits NavEvent.Back to the NavSink; this screen does no navigation of
            // its own.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "返回",
                modifier = Modifier
                    .size(20.dp)
                    .clickable { sink.on(NavEvent.Back) },
                tint = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(Modifier.width(12.dp))
            // The weight makes the title column take the spare width, which pushes ⚙ and 清空 to the
            // end of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "智能管家",
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Text(
                    text = "可调用笔记能力：搜索/统计/增改卡片",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 10.sp,
                )
            }
            // 进 LLM 模型设置页
            Text(
                text = "⚙",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 16.sp,
                modifier = Modifier
                    .clickable { sink.on(NavEvent.OpenPage(Page.Agent)) }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            )
            // 清空
            Text(
                text = "清空",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable {
                        // Clearing resets both the runtime loop and the visible list. Without the
                        // reset, the next send would still carry the old context.
                        AgentRuntime.resetChat()
                        items.clear()
                        // 同步清持久化
                        scope.launch {
                            // The persisted history is cleared as well. Otherwise a later cold
                            // start with an empty loop would restore the old conversation from
                            // ChatStore.
                            clearChatJob(context)
                        }
                        // The tip is shown right away, without waiting for the persistence
                        // coroutine to finish.
                        TopTip.show("会话已清空")
                    }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
            )
        }

        // ── 语音振幅小条（录音时显示） ────────────────────
        androidx.compose.animation.AnimatedVisibility(visible = voiceRecording) {
            // This banner shows only while voiceRecording is true and tells the user that a second
            // mic tap ends the recording.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(BrandGreen.copy(alpha = 0.12f))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The waveform redraws on each new voiceAmp value from the polling effect.
                VoiceWaveform(amplitude = voiceAmp)
                Spacer(Modifier.width(10.dp))
                Text("正在聆听，再次点麦克风结束", color = BrandGreen, fontSize = 12.sp, fontWeight = FontWeight.Medium)
            }
        }

        // ── 会话列表 ──────────────────────────────────────
        LazyColumn(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The hint is one extra item shown only for an empty list; the items(...) call below
            // then emits nothing.
            if (items.isEmpty()) {
                item {
                    // 空状态提示
                    Text(
                        text = "Hi，我是智能管家，可以帮你\n• 搜索笔记：「有没有关于 XX 的内容」\n• 统计概览：「我这个月记了多少」\n• 增改卡片：「更新最新那条的内容」\n• 管理补录：「把昨天那条笔记删掉」\n可以直接打字或点下方麦克风说话。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 24.dp),
                    )
                }
            }
            // This items(...) is the LazyListScope builder over the state list. No keys are given,
            // so rows are identified by position.
            items(items) { item ->
                when (item.role) {
                    ChatUiItem.Role.USER -> UserBubble(item.text)
                    ChatUiItem.Role.ASSISTANT -> AssistantBubble(item.text, item.isThinking)
                    ChatUiItem.Role.TOOL -> ToolCard(item)
                    // A THINKING placeholder reuses AssistantBubble with empty text, which always
                    // takes the shimmer path.
                    ChatUiItem.Role.THINKING -> AssistantBubble("", isThinking = true)
                }
            }
        }

        // ── 底部输入栏 ───────────────────────────────────
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp)
                .imePadding(),
            shape = RoundedCornerShape(24.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLow,
        ) {
            // Bottom alignment keeps the mic and send buttons at the bottom edge as the field
            // grows to 5 lines or 120 dp.
            Row(
                modifier = Modifier.padding(6.dp),
                verticalAlignment = Alignment.Bottom,
            ) {
                // 文本框
                OutlinedTextField(
                    value = inputText,
                    onValueChange = { inputText = it },
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(max = 120.dp),
                    placeholder = { Text("智能管家：问我笔记、统计、改卡片…", fontSize = 13.sp) },
                    maxLines = 5,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { sendMessage() }),
                    shape = RoundedCornerShape(20.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                    ),
                )

                // 语音按钮
                IconButton(onClick = {
                    if (voiceTranscribing) return@IconButton
                    if (voiceRecording) {
                        // Clearing the flag first stops amplitude polling and hides the banner.
                        // Transcription then runs in a coroutine, and its result replaces the
                        // current input text.
                        voiceRecording = false
                        voiceTranscribing = true
                        scope.launch {
                            try {
                                voiceInputJob(context, onTextReady = { inputText = it })
                            } finally {
                                voiceTranscribing = false
                            }
                        }
                    } else {
                        // This branch only asks for the permission; the launcher callback is what
                        // actually starts recording once the permission is granted.
                        permLauncher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) {
                    // While recording, the icon becomes a red Stop, so the same button is the stop
                    // control.
                    Icon(
                        imageVector = if (voiceRecording) Icons.Filled.Stop else Icons.Outlined.KeyboardVoice,
                        contentDescription = "语音输入",
                        tint = if (voiceRecording) RecordRed else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                // 发送按钮
                if (sending) {
                    // Stop clears the sending flag and removes every THINKING item anywhere in the
                    // list, which re-enables the input bar right away.
                    IconButton(onClick = {
                        // 停止等待：丢弃 THINKING 占位
                        sendJob?.cancel()
                        sending = false
                        items.removeAll { it.role == ChatUiItem.Role.THINKING }
                    }) {
                        Icon(
                            imageVector = Icons.Filled.Stop,
                            contentDescription = "停止",
                            tint = RecordRed,
                        )
                    }
                } else {
                    // The enabled check repeats the guard inside sendMessage, so a blank field
                    // disables both the button and the IME action path.
                    IconButton(
                        onClick = sendMessage,
                        enabled = inputText.isNotBlank() && !sending,
                    ) {
                        // The icon is tinted green only when the field has non-blank text,
                        // matching the enabled state.
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.Send,
                            contentDescription = "发送",
                            tint = if (inputText.isNotBlank()) BrandGreen
                            else MaterialTheme.colorScheme.outline,
                        )
                    }
                }
            }
        }
    }
}

// ── 气泡/卡片组件 ───────────────────────────────────────────

@Composable
fun AssistantBubble(text: String, isThinking: Boolean) {
    // The bubble is left-aligned and capped at 320 dp; the small top-start corner points toward
    // the assistant's side.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Surface(
            shape = RoundedCornerShape(
                topStart = 4.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 16.dp
            ),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
            modifier = Modifier.widthIn(max = 320.dp),
        ) {
            // Blank text also gets the shimmer, so an assistant item with no content yet never
            // shows as an empty bordered box.
            if (isThinking || text.isBlank()) {
                // 骨架屏 shimmer
                ThinkingBubble()
            } else {
                MarkdownBody(
                    text,
                    Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    14,
                )
            }
        }
    }
}

/**
 * The user bubble is right-aligned by Arrangement.End, capped at 300 dp, and filled with
 * BrandGreen. Its small top-end corner mirrors the assistant bubble.
 */
@Composable
fun UserBubble(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top,
    ) {
        Surface(
            color = BrandGreen,
            shape = RoundedCornerShape(
                topStart = 16.dp, topEnd = 4.dp, bottomEnd = 16.dp, bottomStart = 16.dp
            ),
            modifier = Modifier.widthIn(max = 300.dp),
        ) {
            Text(
                text = text,
                color = Color.White,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            )
        }
    }
}

/** 思考中骨架气泡（shimmer 动画） */
@Composable
fun ThinkingBubble() {
    // shimmerX runs from -1 to 2 over 1400 ms with linear easing, then jumps back to -1 and
    // repeats.
    val infiniteTransition = rememberInfiniteTransition(label = "shimmer")
    val shimmerX by infiniteTransition.animateFloat(
        initialValue = -1f,
        targetValue = 2f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 1400, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerX",
    )
    // The base colour matches the input bar's container, and the highlight is a translucent
    // BrandGreen band.
    val baseColor = MaterialTheme.colorScheme.surfaceContainerLow
    val highlightColor = BrandGreen.copy(alpha = 0.35f)
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Surface(
            shape = RoundedCornerShape(
                topStart = 4.dp, topEnd = 16.dp, bottomEnd = 16.dp, bottomStart = 16.dp
            ),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.4f)),
        ) {
            // The gradient covers a 300 px window that starts at shimmerX × 300. At -1 it spans
            // -300..0 px, off the left edge; at 0 it spans 0..300; at 2 it spans 600..900. So the
            // highlight sweeps across the bar and leaves before each restart.
            val shimmerBrush = Brush.linearGradient(
                colors = listOf(
                    baseColor,
                    highlightColor,
                    baseColor,
                ),
                start = Offset(shimmerX * 300f, 0f),
                end = Offset(shimmerX * 300f + 300f, 0f),
            )
            // The placeholder bar has a fixed size of 120 × 16 dp, so the thinking bubble keeps a
            // steady size however the reply ends up.
            Box(
                modifier = Modifier
                    .padding(horizontal = 16.dp, vertical = 14.dp)
                    .width(120.dp)
                    .height(16.dp)
                    .background(shimmerBrush, RoundedCornerShape(8.dp)),
            )
        }
    }
}

/** 工具调用卡片（小灰色条目） */
@Composable
fun ToolCard(item: ChatUiItem) {
    // The card shows the tool's name and its status on one row. When toolResult is present, a
    // second line shows its first 60 characters, cut to one line with an ellipsis and indented 32
    // dp to sit past the icon. The row and that line are emitted one after the other into the
    // caller's layout.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.surfaceContainerLow)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Outlined.Build,
            contentDescription = "工具",
            modifier = Modifier.size(14.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Spacer(Modifier.width(8.dp))
        // When toolName is null, the generic label "工具" is shown instead.
        Text(
            text = item.toolName ?: "工具",
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
        // The weighted spacer pushes the status marker to the row's end.
        Spacer(Modifier.weight(1f))
        // 状态
        when (item.toolOk) {
            // toolOk works as three states: null means the tool is still running, true shows a
            // green check, and false shows a red cross.
            null -> Text("运行中…", color = BrandGreen, fontSize = 11.sp)
            true -> Icon(
                Icons.Filled.Check, "完成", Modifier.size(14.dp), tint = BrandGreen
            )
            false -> Icon(
                Icons.Filled.Close, "失败", Modifier.size(14.dp), tint = RecordRed
            )
        }
    }
    // 工具结果（可选，灰色小字）
    item.toolResult?.let { res ->
        Text(
            text = "  ↳ ${res.take(60)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 10.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(start = 32.dp, top = 2.dp),
        )
    }
}

/** 停止听写并识别，结果交给 [onTextReady]；没识别到时提示。 */
private suspend fun voiceInputJob(context: android.content.Context, onTextReady: (String) -> Unit) {
    val text = AsrClient.stopAndTranscribe(context)
    if (text != null) onTextReady(text) else TopTip.show("未识别到语音", false)
}

/** 清空持久化的主会话历史。 */
private suspend fun clearChatJob(context: android.content.Context) = ChatStore.clear(context)
