/*
 * Keeps the avatar as two SharedPreferences strings: a local Uri, written at once by set(), and a
 * remote address, stored only after set()'s background upload succeeds. displayModel() prefers the
 * local Uri while it can still be opened, otherwise the remote one; clear() drops both.
 */
package com.callenia.flomo.util

import android.content.Context
import android.net.Uri
import com.callenia.flomo.net.pb.PbSdk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 头像偏好:本地 Uri 与上传后的远端地址存在 SharedPreferences 里。
 * - 设置时立刻写本地 Uri,即时回显
 * - 同时异步上传,成功后记下远端地址;失败不影响本地显示
 */
object AvatarStore {
    private const val SP = "flomo_avatar"
    private const val KEY_URI = "localUri"
    private const val KEY_REMOTE = "remoteUrl"

    fun localUri(context: Context): String? =
        context.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(KEY_URI, null)

    fun remoteUrl(context: Context): String? =
        context.getSharedPreferences(SP, Context.MODE_PRIVATE).getString(KEY_REMOTE, null)

    /** 显示用的模型:本地 Uri 可读就用本地,否则用远端地址,都没 → null */
    fun displayModel(context: Context): String? {
        localUri(context)?.let { uri ->
            if (runCatching { context.contentResolver.openInputStream(Uri.parse(uri))?.close(); true }.getOrDefault(false)) {
                return uri
            }
        }
        return absoluteRemote(context)
    }

    fun absoluteRemote(context: Context): String? = remoteUrl(context)

    /** 设置头像:立刻本地生效 + 异步上传;回调 onUploaded(true=传成功,false=仅本地) */
    fun set(context: Context, uri: Uri, onUploaded: (Boolean) -> Unit) {
        // 1. 立刻本地写偏好,UI 即时回显
        context.getSharedPreferences(SP, Context.MODE_PRIVATE)
            .edit().putString(KEY_URI, uri.toString()).apply()

        // 2. 异步上传到文件存储(失败不影响本地)
        CoroutineScope(Dispatchers.IO).launch {
            // Any failure in reading, uploading or resolving the path makes ok false and leaves
            // the earlier remote address in place.
            val ok = runCatching {
                // The whole image is read into memory; a null stream fails the block through
                // error().
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    ?: error("读图失败")
                val sdk = PbSdk.get(context)
                val name = "avatar_${System.currentTimeMillis()}.jpg"
                val path = sdk.memoFiles.upload(bytes, name, -1L, "image/jpeg")
                // 存成绝对地址
                context.getSharedPreferences(SP, Context.MODE_PRIVATE).edit()
                    .putString(KEY_REMOTE, sdk.memoFiles.absolute(path)).apply()
            }.isSuccess
            // The callback runs on the main thread, so it may touch UI state directly.
            withContext(Dispatchers.Main) { onUploaded(ok) }
        }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(SP, Context.MODE_PRIVATE)
            .edit().remove(KEY_URI).remove(KEY_REMOTE).apply()
    }
}
