/*
 * Holds one current tip in Compose snapshot state. Each `show` call replaces it with a Tip stamped
 * with the current time, so composables that read `current` recompose.
 */
package com.callenia.flomo.ui.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 全局顶部通知控制器。
 *
 * 用法：
 *   TopTip.show("笔记已创建")          // 默认成功
 *   TopTip.show("网络错误", isSuccess=false) // 错误态
 *
 * 需要挂载 [TopTipHost]（见 TopTipHost.kt）。
 */
object TopTip {
    var current: Tip? by mutableStateOf(null)

    fun show(text: String, isSuccess: Boolean = true) {
        current = Tip(text, isSuccess, System.currentTimeMillis())
    }

    data class Tip(val text: String, val ok: Boolean, val at: Long)
}
