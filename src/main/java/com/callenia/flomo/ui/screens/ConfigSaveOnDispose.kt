/*
 * Lets a DisposableEffect save the MeshConfig when it leaves composition.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.callenia.flomo.mesh.MeshConfig

/** 配置保存：离开组合时持久化最新 cfg。 */
class ConfigSaveOnDispose(
    private val ctx: Context,
    private val cfg: MutableState<MeshConfig>,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads cfg.value at dispose time, so the latest edits are the ones saved.
        MeshConfig.save(ctx, cfg.value)
    }
}
