/*
 * Tests the WebDAV settings by creating the backup directory, then clears the busy flag and shows
 * whether that succeeded.
 */
package com.callenia.flomo.ui.screens.settings

import androidx.compose.runtime.MutableState

import com.callenia.flomo.net.WebDavClient
import com.callenia.flomo.ui.components.TopTip

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun checkWebDavDirectory(url: MutableState<String>, user: MutableState<String>, pwd: MutableState<String>, busy: MutableState<Boolean>) {
    // The client call runs on the IO dispatcher and reads the current field values once.
    val ok = withContext(Dispatchers.IO) {
        WebDavClient(url.value, user.value, pwd.value).mkdirs("/flomo/backup")
    }
    busy.value = false
    TopTip.show(if (ok) "已保存，备份目录可用" else "已保存，但目录创建失败（检查地址/账号/密码）", ok)
}
