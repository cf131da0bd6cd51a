/*
 * For each picked document, it copies the file into a cache folder, uploads the copy under a
 * "phone-" prefixed name and shows a tip before and after. A failure on one file is reported and
 * does not stop the rest.
 */
package com.callenia.flomo.ui.chat

import android.content.Context
import android.net.Uri

import com.callenia.flomo.data.MeshArtifactStore
import com.callenia.flomo.ui.components.TopTip

import java.io.File

/** 「上传工作区」: 选手机文件 → 上传进沙箱工作区（filebridge）。 */
suspend fun uploadPickedWorkspace(uris: List<Uri>, context: Context) {
    for (u in uris) {
        val name = resolveDisplayName(context, u)
        TopTip.show("上传工作区: $name")
        val r = runCatching {
            val dir = File(context.cacheDir, "workspace_upload").apply { mkdirs() }
            // File(name).name keeps only the last path segment, and the canonical-parent check
            // then rejects any name that still resolves outside dir.
            val file = File(dir, File(name).name)
            require(file.canonicalFile.parentFile == dir.canonicalFile) { "无效的文件名" }
            context.contentResolver.openInputStream(u)?.use { ins ->
                file.outputStream().use { out -> ins.copyTo(out) }
            } ?: error("无法读取所选文件")
            MeshArtifactStore.uploadFile(context, file, "filebridge", "phone-$name")
        }
        val msg = when {
            r.isSuccess -> "已存入沙箱工作区: $name"
            else -> "上传失败: " + (r.exceptionOrNull()?.message?.take(60) ?: "未知错误")
        }
        TopTip.show(msg)
    }
}
