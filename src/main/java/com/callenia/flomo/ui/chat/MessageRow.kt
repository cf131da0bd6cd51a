/*
 * One chat message in the list: a user bubble (quote, attachments, long-press menu) or the AI
 * flow (thinking fold, tool cards grouped by groupToolRuns, the knowledge-base hits, the answer,
 * artifacts, ask options, the authorization prompt and the answer action bar). In selection mode a
 * tap toggles the row instead. All changes go out through the callbacks ChatMessageItemContent
 * builds from the handler classes.
 */
package com.callenia.flomo.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.ui.components.AggregatedToolCard
import com.callenia.flomo.ui.components.AiMessageFlow
import com.callenia.flomo.ui.components.AnswerActionBar
import com.callenia.flomo.ui.components.KbHitsCard
import com.callenia.flomo.ui.components.RichMarkdown
import com.callenia.flomo.ui.components.RunState
import com.callenia.flomo.ui.components.ThinkingFold
import com.callenia.flomo.ui.components.ToolRunCard
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.components.UserMessageBubble
import com.callenia.flomo.ui.components.liveMarkdown
import com.callenia.flomo.ui.components.parseKbHits

/** 一条消息的运行阶段（供思考折叠、工具卡、动作栏）。 */
internal fun runStateOf(msg: ChatMsg): RunState = when {
    // The branches are checked in order, so a message that is streaming with thinking set gives
    // Thinking even while one of its tools is RUNNING.
    msg.reasoningStreaming || (msg.streaming && msg.thinking) -> RunState.Thinking
    // Acting also covers a message that has stopped streaming but still has a RUNNING tool. For
    // example, streaming=false with one RUNNING tool gives Acting; with all tools SUCCESS or ERROR
    // it gives Done.
    msg.streaming || msg.tools.any { it.status == ToolStatus.RUNNING } -> RunState.Acting
    else -> RunState.Done
}

/** 回复动画只播一次：已播过的消息 id。 */
private val playedReplies = HashSet<String>()

/**
 * Draws one message row: an optional time label, an optional selection checkbox, then either the
 * user column or the AI flow, with one long-press menu shared by both kinds. The answer bar is
 * added below the row. The row keeps no data of its own apart from whether the menu is open; every
 * change leaves through the callbacks.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageRow(
    msg: ChatMsg,
    meta: MsgGroupMeta,
    selectionMode: Boolean,
    isSelected: Boolean,
    onToggleSelect: () -> Unit,
    onQuote: () -> Unit,
    onEnterSelection: (String) -> Unit,
    onDelete: () -> Unit,
    onResend: () -> Unit,
    onAnswerAsk: (String) -> Unit,
    onAuth: (Boolean) -> Unit,
    onPreviewArtifact: (Artifact) -> Unit,
    onOpenMemoHit: ((Int) -> Unit)?,
    onRetryTool: ((String) -> Unit)?,
    onRegenerate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is used for the clipboard here, and is passed to AnswerBar for speech and
    // sharing.
    val context = LocalContext.current
    val mc = MaterialTheme.colorScheme
    // Only a long press outside selection mode sets this. Each menu item clears it before acting.
    var menuOpen by remember { mutableStateOf(false) }
    // In selection mode, both tap and long press toggle the row. Outside it, a tap does nothing
    // and a long press opens the menu. The modifier is attached only to the user bubble and the AI
    // flow, so taps on the quote or attachment lines are not caught.
    val press = Modifier.combinedClickable(
        onClick = { if (selectionMode) onToggleSelect() },
        onLongClick = { if (selectionMode) onToggleSelect() else menuOpen = true },
    )
    // The first message of a group gets 6dp of vertical padding and later ones get 2dp, so groups
    // read as visual blocks.
    Column(modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = if (meta.isStart) 6.dp else 2.dp)) {
        // A time label is drawn only when meta supplies non-empty text.
        if (meta.timeLabel.isNotEmpty()) {
            Text(meta.timeLabel, Modifier.fillMaxWidth().padding(vertical = 6.dp), color = mc.onSurfaceVariant,
                fontSize = 11.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        }
        Row(verticalAlignment = Alignment.Top) {
            // The checkbox ignores the value it is given and just toggles, so its checked look
            // always comes from isSelected.
            if (selectionMode) Checkbox(isSelected, { onToggleSelect() })
            // The weighted box takes the width left after the checkbox, and the DropdownMenu
            // inside it anchors to this box.
            Box(Modifier.weight(1f)) {
                if (msg.isUser) {
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
                        // The quote is destructured into speaker and text. The text is shortened
                        // with excerpt(…, 30) and also clipped to one line with an ellipsis.
                        msg.quote?.let { (who, text) ->
                            Text("「$who: ${excerpt(text, 30)}」", Modifier.padding(bottom = 4.dp), color = mc.onSurfaceVariant,
                                fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        }
                        // The bubble is capped at 300dp wide. Only the last message of a group
                        // (meta.isEnd) gets the tail.
                        Box(press.widthIn(max = 300.dp)) { UserMessageBubble(msg.text, tail = meta.isEnd) }
                        if (msg.attachments.isNotEmpty()) {
                            // All attachment names are joined into a single line under the bubble.
                            Text("📎 " + msg.attachments.joinToString("、"), Modifier.padding(top = 4.dp),
                                color = mc.onSurfaceVariant, fontSize = 12.sp)
                        }
                    }
                } else {
                    // AI messages get the same press modifier through AiMessageFlow, with their
                    // sections drawn by AiBody.
                    AiMessageFlow(press) { AiBody(msg, onAnswerAsk, onAuth, onPreviewArtifact, onOpenMemoHit, onRetryTool) }
                }
                DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                    // Copy takes only msg.text, not the reasoning or any tool output.
                    DropdownMenuItem({ Text("复制") }, { menuOpen = false; copyText(context, msg.text) })
                    DropdownMenuItem({ Text("引用") }, { menuOpen = false; onQuote() })
                    // Resend is offered only on user messages. The other items appear for both
                    // kinds.
                    if (msg.isUser) DropdownMenuItem({ Text("重新发送") }, { menuOpen = false; onResend() })
                    // This message's id is passed on so the caller can start selection with this
                    // row already chosen.
                    DropdownMenuItem({ Text("多选") }, { menuOpen = false; onEnterSelection(msg.id) })
                    DropdownMenuItem({ Text("删除", color = mc.error) }, { menuOpen = false; onDelete() })
                }
            }
        }
        // The answer bar needs all of these: an AI message, streaming finished, last in its group,
        // non-blank text, and selection mode off.
        if (!msg.isUser && !msg.streaming && meta.isEnd && msg.text.isNotBlank() && !selectionMode) {
            AnswerBar(msg, context, onRegenerate)
        }
    }
}

/**
 * Lays out the AI sections in a fixed order: thinking fold, tool cards, knowledge-base hits,
 * answer text (or a typing indicator), artifacts, ask options, then the authorization prompt.
 */
@Composable
private fun AiBody(
    msg: ChatMsg,
    onAnswerAsk: (String) -> Unit,
    onAuth: (Boolean) -> Unit,
    onPreviewArtifact: (Artifact) -> Unit,
    onOpenMemoHit: ((Int) -> Unit)?,
    onRetryTool: ((String) -> Unit)?,
) {
    val mc = MaterialTheme.colorScheme
    val state = runStateOf(msg)
    // The fold shows Thinking while reasoning streams. Otherwise it follows runStateOf, so it can
    // show Acting while tools still run.
    ThinkingFold(msg.reasoning, msg.thinkSeconds, if (msg.reasoningStreaming) RunState.Thinking else state)
    // groupToolRuns decides which runs merge into one Aggregated card and which stay Single. Cards
    // are drawn in the order it returns.
    for (card in groupToolRuns(msg.tools)) {
        // A Single card shows Acting only for a RUNNING run; SUCCESS and ERROR both show Done, and
        // ERROR adds a failure outcome. Retry is a closure bound to this run's id, and is null
        // when no onRetryTool is given. Result keys join the message id with the run id, or with
        // the tool name for Aggregated cards.
        when (card) {
            is ToolCardRender.Single -> ToolRunCard(
                name = card.run.name,
                argsJson = card.run.argsJson,
                state = if (card.run.status == ToolStatus.RUNNING) RunState.Acting else RunState.Done,
                result = card.run.result,
                durationMs = card.run.durationMs,
                outcome = if (card.run.status == ToolStatus.ERROR) "失败" else null,
                resultKey = msg.id + "/" + card.run.id,
                onOpenMemoHit = onOpenMemoHit,
                onRetry = onRetryTool?.let { retry -> { retry(card.run.id) } },
            )
            is ToolCardRender.Aggregated -> AggregatedToolCard(
                card.name, card.runs, card.latestResult, card.offsetsMs,
                resultKey = msg.id + "/" + card.name, onOpenMemoHit = onOpenMemoHit,
            )
        }
    }
    // Hits come only from kb.search runs that succeeded. Each result is parsed and the lists are
    // joined in run order; running or failed searches add nothing.
    val kbHits = msg.tools.filter { it.name == "kb.search" && it.status == ToolStatus.SUCCESS }.flatMap { parseKbHits(it.result) }
    // The hits card needs both hits and a handler that can open them.
    if (kbHits.isNotEmpty() && onOpenMemoHit != null) KbHitsCard(kbHits, onOpenMemoHit, Modifier.padding(vertical = 4.dp))
    if (msg.text.isNotBlank()) {
        // Starts as played if this id was already animated or the message is not streaming, so a
        // message loaded already finished never animates. When the animation ends, the id is
        // recorded in the module-level playedReplies set, which outlives this row, so a recreated
        // row does not replay it.
        var played by remember(msg.id) { mutableStateOf(msg.id in playedReplies || !msg.streaming) }
        RichMarkdown(msg.text, Modifier.liveMarkdown(msg.streaming, played) { played = true; playedReplies += msg.id })
    } else if (msg.streaming && msg.tools.isEmpty() && msg.reasoning.isBlank()) {
        // The typing indicator appears only while streaming with no text, no tools and no
        // reasoning, because in those other cases the sections above already show progress.
        Box(Modifier.padding(vertical = 10.dp)) { TypingIndicator() }
    }
    // Each artifact becomes a tappable card showing its name and kind. A tap hands that artifact
    // to onPreviewArtifact.
    for (a in msg.artifacts) {
        Surface(
            Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable { onPreviewArtifact(a) },
            shape = RoundedCornerShape(12.dp), color = mc.surfaceVariant.copy(alpha = 0.5f),
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(a.name, fontSize = 13.sp, color = mc.onSurface)
                Text(a.kind, fontSize = 11.sp, color = mc.onSurfaceVariant)
            }
        }
    }
    // Option buttons appear while msg.resolved is empty; once it is set, only the chosen text is
    // shown. The same resolved field also drives the authorization prompt below.
    if (msg.askOptions.isNotEmpty()) {
        if (msg.resolved.isEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                msg.askOptions.forEach { opt -> OutlinedButton(onClick = { onAnswerAsk(opt) }) { Text(opt, fontSize = 13.sp) } }
            }
        } else {
            Text("已选择：${msg.resolved}", color = mc.onSurfaceVariant, fontSize = 12.sp)
        }
    }
    // The authorization card offers allow and deny while resolved is empty, passing true or false
    // to onAuth. Once resolved is set, it shows that text instead of the buttons.
    if (msg.needAuth.isNotEmpty()) {
        Surface(Modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(12.dp), color = mc.errorContainer.copy(alpha = 0.4f)) {
            Column(Modifier.padding(12.dp)) {
                Text("需要授权：${msg.needAuth}", fontSize = 13.sp, color = mc.onSurface)
                if (msg.resolved.isEmpty()) {
                    Row {
                        TextButton({ onAuth(true) }) { Text("允许") }
                        TextButton({ onAuth(false) }) { Text("拒绝") }
                    }
                } else {
                    Text(msg.resolved, fontSize = 12.sp, color = mc.primary)
                }
            }
        }
    }
}

/**
 * Holds like, dislike and speaking in remembered state keyed by msg.id, so all three reset when
 * the row leaves composition. Share sends msg.text as plain text through a chooser started with
 * FLAG_ACTIVITY_NEW_TASK.
 */
@Composable
private fun AnswerBar(msg: ChatMsg, context: Context, onRegenerate: () -> Unit) {
    // Like and dislike exclude each other: turning one on clears the other, and tapping it again
    // turns it off.
    var liked by remember(msg.id) { mutableStateOf(false) }
    var disliked by remember(msg.id) { mutableStateOf(false) }
    var speaking by remember(msg.id) { mutableStateOf(false) }
    // This one-slot array holds the speech engine, which is created on the first read-aloud. The
    // init callback reads the engine back through this slot.
    val tts = remember { arrayOfNulls<TextToSpeech>(1) }
    // The engine, if one was created, is shut down when the bar leaves composition.
    DisposableEffect(Unit) { onDispose { tts[0]?.shutdown() } }
    // The bar starts invisible. revealActionBar drives this alpha and is relaunched whenever the
    // id or the streaming flag changes.
    val barAlpha = remember(msg.id) { Animatable(0f) }
    LaunchedEffect(msg.id, msg.streaming) { revealActionBar(msg, barAlpha) }
    AnswerActionBar(
        state = runStateOf(msg),
        onRegenerate = onRegenerate,
        onCopy = { copyText(context, msg.text) },
        onLike = { liked = !liked; if (liked) disliked = false },
        onDislike = { disliked = !disliked; if (disliked) liked = false },
        onReadAloud = {
            val t = tts[0]
            if (speaking && t != null) { t.stop(); speaking = false }
            else if (t != null) { t.speak(msg.text, TextToSpeech.QUEUE_FLUSH, null, msg.id); speaking = true }
            else {
                // Records a failed init that arrives before the constructor returns. In that case
                // tts[0] is still null, so the new engine itself must be shut down at the end.
                var failed = false
                // On success, the engine attaches a listener that clears speaking when an
                // utterance finishes or errors, then speaks with QUEUE_FLUSH using msg.id as the
                // utterance id. On failure it drops any stored engine and shows a tip.
                val e = TextToSpeech(context) { st ->
                    if (st == TextToSpeech.SUCCESS) {
                        tts[0]?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                            override fun onStart(utteranceId: String?) {}
                            override fun onDone(utteranceId: String?) { speaking = false }
                            override fun onError(utteranceId: String?) { speaking = false }
                        })
                        tts[0]?.speak(msg.text, TextToSpeech.QUEUE_FLUSH, null, msg.id); speaking = true
                    }
                    else { failed = true; tts[0]?.shutdown(); tts[0] = null; TopTip.show("朗读不可用", false) }
                }
                // The engine is kept only if init has not already reported failure.
                if (failed) e.shutdown() else tts[0] = e
            }
        },
        onShare = {
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, msg.text)
            context.startActivity(Intent.createChooser(send, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        },
        modifier = Modifier.graphicsLayer { alpha = barAlpha.value },
        liked = liked,
        disliked = disliked,
        speaking = speaking,
    )
}

/**
 * Puts the text on the clipboard as a plain-text clip and confirms with a tip. Both the long-press
 * menu and the answer bar call this.
 */
internal fun copyText(context: Context, text: String) {
    // The cast assumes the clipboard service is a ClipboardManager.
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("chat", text))
    TopTip.show("已复制")
}
