/*
 * Copies a picked image into the app's files/avatars folder on the IO dispatcher, then stores that
 * file's absolute path on the contact through contactsScreenMutate and shows a tip.
 */
package com.callenia.flomo.ui.screens

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.AgentContactEntity
import com.callenia.flomo.ui.components.TopTip

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 选头像（SAF 选图，复制入 App 私有目录并落 avatarPath）
internal suspend fun pickContactAvatar(
    context: android.content.Context,
    cur: AgentContactEntity,
    uri: android.net.Uri,
    scope: CoroutineScope,
    contact: MutableState<AgentContactEntity?>,
) {
    val path = withContext(Dispatchers.IO) {
        // runCatching with getOrNull turns any read or write failure into a null path, which takes
        // the failure tip branch below.
        runCatching {
            val dir = File(context.filesDir, "avatars").apply { mkdirs() }
            // There is one file per contact id, so picking again overwrites the previous avatar at
            // the same path.
            val out = File(dir, "${cur.id}.img")
            context.contentResolver.openInputStream(uri)?.use { inp ->
                out.outputStream().use { inp.copyTo(it) }
            } ?: throw IllegalStateException("无法读取所选图片")
            out.absolutePath
        }.getOrNull()
    }
    if (path != null) {
        contactsScreenMutate(scope, contact, cur.copy(avatarUri = path))
        TopTip.show("头像已更新")
    } else {
        TopTip.show("读取图片失败", false)
    }
}
