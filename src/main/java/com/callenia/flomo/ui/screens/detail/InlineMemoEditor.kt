/*
 * Edits a memo's title and body in place and saves them once typing pauses. The text lives in
 * remembered state keyed by the memo id, so switching to another memo resets both fields. Each
 * change to either field bumps a counter, and the effect keyed on that counter restarts its
 * one-second wait, so only the last edit in a burst reaches repo.update and then onSaved.
 */
package com.callenia.flomo.ui.screens.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.data.Memo
import com.callenia.flomo.data.MemoRepo
import kotlinx.coroutines.delay

/**
 * 笔记详情页的"行内编辑器"——无框、纯文本感的输入区域。
 *
 * 视觉要点：
 *  - 不要边框 / 不要灰底；仅靠基础排版即可工作。
 *  - 标题与正文均为同一字体体系，标题稍粗稍大。
 *  - 1 秒去抖后自动 `repo.update` 写入持久层。
 */
@Composable
fun InlineMemoEditor(
    m: Memo,
    repo: MemoRepo,
    onSaved: (Memo) -> Unit = {},
) {
    // Keyed by m.id, so recomposing with a new copy of the same memo keeps the typed text.
    var title by remember(m.id) { mutableStateOf(m.title) }
    var body by remember(m.id) { mutableStateOf(m.body) }
    var tick by remember(m.id) { mutableIntStateOf(0) }
    var primed by remember(m.id) { mutableStateOf(false) }

    // Both values are keys, so any change relaunches this effect and raises tick by one; the
    // first run for a memo only marks it as loaded.
    LaunchedEffect(m.id, title, body) { if (primed) tick++ else primed = true }
    // A new tick cancels the running delay, so typing "a" then "ab" within a second saves only
    // "ab".
    LaunchedEffect(tick) {
        if (tick > 0) {
            delay(1000)
            // The title is capped at 30 characters and the body is trimmed only here, so the
            // on-screen body keeps its whitespace.
            val updated = m.copy(
                title = title.take(30),
                body = body.trim(),
                timeText = "修改于刚刚",
            )
            repo.update(updated)
            onSaved(updated)
        }
    }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // onValueChange cuts input to 30 characters, so a 40-character paste shows only its first
        // 30.
        BasicTextField(
            value = title,
            onValueChange = { title = it.take(30) },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 32.sp,
            ),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        )
        Spacer(Modifier.height(12.dp))
        BasicTextField(
            value = body,
            onValueChange = { body = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 16.sp,
                lineHeight = 26.sp,
            ),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        )
    }
}
