/*
 * Closes the long-press menu by setting menuFor to null, meaning no session.
 */
package com.callenia.flomo.ui

import androidx.compose.runtime.MutableState

// 关闭长按菜单
internal class ChatDsMenuClose(
    private val menuFor: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        menuFor.value = null
    }
}
