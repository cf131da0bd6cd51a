/*
 * Copies a picked document into a cache subfolder under its display name and passes that copy to
 * MeshArtifactStore.uploadFile with the "filebridge" argument. Afterwards it clears the uploading
 * flag, shows a tip with the outcome and bumps the refresh counter.
 */
package com.callenia.flomo.ui.screens

import android.provider.OpenableColumns

import androidx.compose.runtime.MutableState

import com.callenia.flomo.data.MeshArtifactStore
import com.callenia.flomo.ui.components.TopTip

import java.io.File

/** SAF 选定文件 → 复制到应用缓存 → 上传到工作区 */
internal suspend fun uploadPickedFile(
    context: android.content.Context,
    uri: android.net.Uri,
    uploading: MutableState<Boolean>,
    refresh: MutableState<Int>,
) {
    // Any failure in the query, the copy or the upload is caught here, so the flag reset, tip and
    // refresh below always run.
    val r = runCatching {
        // This fallback name is kept when the provider gives no display name column, no row or a
        // null value.
        var name = "upload.bin"
        context.contentResolver.query(uri, null, null, null, null)?.use { c ->
            val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            // 只取文件名部分，防止显示名里的路径跳出缓存目录
            if (i >= 0 && c.moveToFirst()) name = c.getString(i)?.let { File(it).name } ?: name
        }
        val dir = File(context.cacheDir, "cloud_upload").apply { mkdirs() }
        // A later pick with the same display name overwrites this cached copy.
        val out = File(dir, name)
        (context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("无法读取所选文件"))
            .use { inp -> out.outputStream().use { inp.copyTo(it) } }
        MeshArtifactStore.uploadFile(context, out, "filebridge")
    }
    uploading.value = false
    TopTip.show(
        if (r.isSuccess) "已上传到工作区" else "上传失败: ${r.exceptionOrNull()?.message?.take(40) ?: "?"}",
        r.isSuccess,
    )
    refresh.value++
}
