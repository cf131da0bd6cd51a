/*
 * Exports all memos to a document URI as JSON or Markdown, then shows a short toast with the memo
 * count on success, or a failure message.
 * exportToUri is the entry the settings page calls with the picked format.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.util.memosToJson
import com.callenia.flomo.util.memosToMarkdown
import com.callenia.flomo.util.writeText

private suspend fun exportMemos(repo: MemoRepo, context: Context, uri: Uri, pendingFormat: MutableState<String>) {
    val all = repo.exportAll()
    // Only the exact value "json" picks JSON; any other value falls back to Markdown.
    val text = if (pendingFormat.value == "json") memosToJson(all) else memosToMarkdown(all)
    val ok = writeText(context, uri, text)
    Toast.makeText(context, if (ok) "已导出 ${all.size} 条" else "导出失败", Toast.LENGTH_SHORT).show()
}

/** 设置页导出入口：把全部 memo 按 format（"json" / "md"）写到用户选定的 uri。 */
internal suspend fun exportToUri(repo: MemoRepo, context: Context, uri: Uri, format: String) =
    exportMemos(repo, context, uri, mutableStateOf(format))
