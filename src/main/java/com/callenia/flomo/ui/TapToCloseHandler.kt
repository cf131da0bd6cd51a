/*
 * Installs a tap detector that closes the drawer through DrawerMotion on every tap.
 */
package com.callenia.flomo.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import com.callenia.flomo.ui.components.DrawerMotion
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 点一下就收起抽屉，仍走统一的动画接口承接关闭动作。 */
internal class TapToCloseHandler(
    private val coroutineScope: CoroutineScope,
    private val drawerMotion: DrawerMotion,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // onTap is not a suspend function, so each tap launches its own close() coroutine in the
        // supplied scope.
        detectTapGestures(onTap = { coroutineScope.launch { drawerMotion.close() } })
    }
}
