/*
 * Starts the mesh with the config current at call time, for use once VPN permission is granted.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import com.callenia.flomo.mesh.MeshConfig
import com.callenia.flomo.mesh.MeshController

/** VPN 权限授予后用当前配置启动 mesh。 */
fun startMeshAfterVpnGrant(ctx: Context, currentCfg: State<MeshConfig>) {
    MeshController.start(ctx, currentCfg.value)
}
