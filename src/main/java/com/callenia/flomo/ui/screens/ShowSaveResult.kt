/*
 * Reports a save outcome as a top tip, switching to the main dispatcher so callers on background
 * threads can use it.
 */
package com.callenia.flomo.ui.screens

import com.callenia.flomo.ui.components.TopTip
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun showSaveResult(ok: Boolean) {
    withContext(Dispatchers.Main) {
        TopTip.show(if (ok) "已保存到相册" else "保存失败", isSuccess = ok)
    }
}
