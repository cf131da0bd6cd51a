/*
 * Flattens one memo into Markdown-style plain text and places it on the system clipboard as the
 * primary clip.
 */
package com.callenia.flomo.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import com.callenia.flomo.data.Memo

/**
 * 把 memo 的 title+body+highlight+tags 拼成纯文本(markdown 风格),写入系统剪贴板。
 */
fun copyMemoMarkdown(context: Context, memo: Memo, snackbar: SnackbarHostState? = null) {
    val sb = StringBuilder()
    sb.append(memo.title).append('\n')
    if (memo.body.isNotEmpty()) sb.append(memo.body).append('\n')
    memo.highlight?.let { sb.append("==").append(it).append("==\n") }
    // Tags end the text with no trailing newline: title "A" with tags x and y yields "A\n#x #y".
    if (memo.tags.isNotEmpty()) sb.append(memo.tags.joinToString(" ") { "#$it" })
    val text = sb.toString()
    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    cm.setPrimaryClip(ClipData.newPlainText("flomo", text))
}
