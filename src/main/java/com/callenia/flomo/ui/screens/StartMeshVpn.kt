/*
 * Starts the mesh VPN, first stopping an engine stuck in ERROR, then either starting at once or
 * asking the user for VPN permission through the launcher.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import android.content.Intent
import android.net.VpnService
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.callenia.flomo.mesh.MeshConfig
import com.callenia.flomo.mesh.MeshController
import kotlinx.coroutines.delay

/**
 * 引擎处于 ERROR 时先 stop 并等待 500ms，再重新 start。
 * VPN 权限已授予则直接 start，否则发起系统 prepare。
 */
suspend fun startMeshVpn(
    ctx: Context,
    vpnLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    cfg: MutableState<MeshConfig>,
) {
    // The stop and 500 ms pause run only when the engine reports ERROR; otherwise the start goes
    // ahead at once.
    if (MeshController.status.value.engine == "ERROR") {
        MeshController.stop(ctx)
        delay(500)
    }
    // A null from prepare means permission is already held; a thrown exception also becomes null,
    // so that case starts directly as well.
    val intent = runCatching { VpnService.prepare(ctx) }.getOrNull()
    if (intent == null) {
        MeshController.start(ctx, cfg.value)
    } else {
        vpnLauncher.launch(intent)
    }
}
