/*
 * The capture editor that CaptureSheetHost shows: one text field whose first line becomes the
 * title and whose #tags become the memo's tags, a strip of picked images and the capture toolbar.
 * Picked images are copied into the app's files so the memo keeps a file uri it can show, share
 * and upload later. Saving a new memo hands it to onSave (the host stores and pushes it); saving
 * an edit updates the repo here and then calls onSave. An empty capture is not saved. A memo
 * passed as related (the review page's "记一笔与之相关的") is linked from the new memo. The voice
 * button records through AsrClient and appends the transcript (transcribeAndAppend); typing a
 * "#prefix" suggests the existing tags that complete it (parseSuggest).
 */
package com.callenia.flomo.ui.screens

import android.Manifest
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.agent.core.AsrClient
import com.callenia.flomo.data.Memo
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.components.CaptureImageStrip
import com.callenia.flomo.ui.components.CaptureToolbar
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.theme.brandGreen
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 与 memo.create 能力相同的标签规则：# 后直到 #、空白或逗号 */
private val TAG_RE = Regex("#([^#\\s,，]+)")

/**
 * 记录 / 编辑一条 Memo。
 * @param related 新记录与之关联的 memo（来自回顾页），新 memo 的 linksTo 指向它
 * @param editing 正在编辑的 memo；为 null 时是新记录
 */
@Composable
fun CaptureScreen(
    repo: MemoRepo,
    onDismiss: () -> Unit,
    onSave: (Memo) -> Unit,
    related: Memo? = null,
    editing: Memo? = null,
    isOverlay: Boolean = false,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // An edit starts from the memo's own text, with any tag the text lacks added as a last line,
    // so saving keeps its tags; a related capture starts with the related memo's tags.
    val textState = remember(editing, related) {
        mutableStateOf(
            when {
                editing != null -> {
                    val t = listOf(editing.title, editing.body).filter { it.isNotBlank() }.joinToString("\n")
                    val missing = editing.tags.filter { "#$it" !in t }
                    if (missing.isEmpty()) t else t + "\n" + missing.joinToString(" ") { "#$it" }
                }
                related != null -> related.tags.joinToString("") { "#$it " }
                else -> ""
            }
        )
    }
    var text by textState
    // Voice and tag-suggestion state, shared with transcribeAndAppend and parseSuggest.
    var recording by remember { mutableStateOf(false) }
    val transcribing = remember { mutableStateOf(false) }
    val autoSaveTick = remember { mutableStateOf(0) }
    val mode = remember { mutableStateOf("") }
    val allMemos = remember { mutableStateOf<List<Memo>>(emptyList()) }
    val suggestions = remember { mutableStateOf<List<Memo>>(emptyList()) }
    LaunchedEffect(Unit) { allMemos.value = repo.allOnce() }
    var images by remember(editing) { mutableStateOf(editing?.imagesUris.orEmpty().map { Uri.parse(it) }) }

    val pickImages = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        scope.launch {
            val copied = withContext(Dispatchers.IO) { uris.mapNotNull { copyToMemoImages(ctx, it) } }
            images = images + copied
        }
    }

    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) recording = AsrClient.startRecording(ctx) else TopTip.show("需要麦克风权限", false)
    }
    // Leaving the screen while recording stops the microphone and drops the audio.
    DisposableEffect(Unit) { onDispose { AsrClient.stop() } }

    fun save(close: Boolean = true) {
        val t = text.trim()
        if (t.isEmpty() && images.isEmpty()) {
            TopTip.show("写点什么再保存吧", false)
            return
        }
        val tags = TAG_RE.findAll(t).map { it.groupValues[1] }.distinct().toList()
        val lines = t.lines()
        val title = lines.first().take(30)
        val body = (listOf(lines.first().drop(30)) + lines.drop(1)).joinToString("\n").trim()
        val uris = images.map { it.toString() }
        if (editing != null) {
            val m = editing.copy(
                title = title, body = body, tags = tags,
                images = uris.size, imagesUris = uris, timeText = "修改于刚刚",
            )
            repo.update(m)
            if (close) onSave(m)
        } else {
            onSave(
                Memo(
                    id = 0, title = title, body = body, tags = tags,
                    links = if (related != null) 1 else 0, timeText = "刚刚",
                    images = uris.size, linksTo = listOfNotNull(related?.id), imagesUris = uris,
                )
            )
        }
    }

    // A transcript appended while editing is saved at once, without closing the editor.
    LaunchedEffect(autoSaveTick.value) { if (autoSaveTick.value > 0) save(close = false) }

    Column(
        (if (isOverlay) Modifier.fillMaxWidth() else Modifier.fillMaxSize())
            .padding(horizontal = 18.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "取消", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.clickable { onDismiss() }.padding(vertical = 8.dp),
            )
            Spacer(Modifier.weight(1f))
            Text(
                if (editing != null) "编辑卡片" else "记录",
                fontSize = 16.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground,
            )
            Spacer(Modifier.weight(1f))
            Button(
                onClick = { save() },
                shape = RoundedCornerShape(18.dp),
                colors = ButtonDefaults.buttonColors(containerColor = brandGreen),
            ) { Text("保存", fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
        }
        related?.let {
            Spacer(Modifier.height(6.dp))
            Text(
                "关联 · ${it.title}", fontSize = 12.sp, color = brandGreen,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = text,
            // The body limit is the memo's, so a long paste is cut at MAX_BODY_LENGTH.
            onValueChange = { text = it.take(Memo.MAX_BODY_LENGTH); parseSuggest(mode, allMemos, suggestions, text) },
            modifier = Modifier.fillMaxWidth().heightIn(min = 160.dp),
            placeholder = { Text("现在的想法是……（首行为标题，#标签）") },
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = brandGreen, unfocusedBorderColor = MaterialTheme.colorScheme.outline),
        )
        if (mode.value == "tag" && suggestions.value.isNotEmpty()) {
            val prefix = text.substringAfterLast('#')
            Spacer(Modifier.height(8.dp))
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                suggestions.value.flatMap { it.tags }.filter { it.startsWith(prefix) }.distinct().forEach { tag ->
                    Text("#$tag", fontSize = 13.sp, color = brandGreen, modifier = Modifier.clickable {
                        text = text.dropLast(prefix.length) + tag + " "
                        parseSuggest(mode, allMemos, suggestions, text)
                    })
                }
            }
        }
        if (images.isNotEmpty()) {
            Spacer(Modifier.height(10.dp))
            CaptureImageStrip(images) { i -> images = images.filterIndexed { j, _ -> j != i } }
        }
        Spacer(Modifier.height(10.dp))
        CaptureToolbar(
            text = text,
            imageCount = images.size,
            onTagClick = { text = if (text.isEmpty() || text.endsWith(" ") || text.endsWith("\n")) "$text#" else "$text #" },
            onPickImage = { pickImages.launch("image/*") },
            onListClick = { text = if (text.isEmpty() || text.endsWith("\n")) "$text- " else "$text\n- " },
            onPaste = {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = cm.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(ctx)
                if (!clip.isNullOrEmpty()) text = (text + clip).take(Memo.MAX_BODY_LENGTH)
            },
            onVoiceClick = {
                if (transcribing.value) return@CaptureToolbar
                if (recording) {
                    recording = false
                    transcribing.value = true
                    scope.launch {
                        transcribeAndAppend(ctx, editing, transcribing, textState, autoSaveTick, mode, allMemos, suggestions)
                    }
                } else micPermission.launch(Manifest.permission.RECORD_AUDIO)
            },
            isRecording = recording,
        )
    }
}

/** 把选中的图片复制到 filesDir/memo_images，返回 file uri；读取失败返回 null。 */
private fun copyToMemoImages(ctx: Context, src: Uri): Uri? = runCatching {
    val dir = File(ctx.filesDir, "memo_images").apply { mkdirs() }
    val f = File(dir, "img_${System.currentTimeMillis()}_${(src.lastPathSegment ?: "x").hashCode().toUInt()}.jpg")
    val input = ctx.contentResolver.openInputStream(src) ?: return null
    input.use { ins -> f.outputStream().use { ins.copyTo(it) } }
    Uri.fromFile(f)
}.getOrNull()

/**
 * 记录页标签联想：正文末尾是 "#前缀" 时 mode = "tag"，suggestions = 带有以该前缀开头的标签的 memo；
 * 否则清空。
 */
internal fun parseSuggest(
    mode: MutableState<String>,
    allMemos: MutableState<List<Memo>>,
    suggestions: MutableState<List<Memo>>,
    text: String,
) {
    val prefix = Regex("#([^#\\s,，]*)$").find(text)?.groupValues?.get(1)
    val hits = if (prefix == null) emptyList() else allMemos.value.filter { m -> m.tags.any { it.startsWith(prefix) && it != prefix } }
    mode.value = if (hits.isEmpty()) "" else "tag"
    suggestions.value = hits
}
