/*
 * Exports all memos as one Markdown file, uploads it to the saved WebDAV backup directory, clears
 * the busy flag and shows the memo count or a failure tip.
 */
package com.callenia.flomo.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.data.SettingsRepo
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.util.memosToMarkdown

internal suspend fun backupToWebDav(repo: MemoRepo, busy: MutableState<Boolean>) {
    val cfg = SettingsRepo.webdav
    val memos = repo.exportAll()
    val md = memosToMarkdown(memos)
    // The timestamp has minute precision, so backups made within the same minute share a file
    // name.
    val ts = java.text.SimpleDateFormat("yyyyMMdd_HHmm", java.util.Locale.CHINA).format(java.util.Date())
    val ok = com.callenia.flomo.net.WebDavClient(cfg.url, cfg.user, cfg.password)
        .put("/flomo/backup/flomo_$ts.md", md)
    busy.value = false
    TopTip.show(if (ok) "已备份 ${memos.size} 条到 WebDAV" else "备份失败，请先「保存并测试」", ok)
}
