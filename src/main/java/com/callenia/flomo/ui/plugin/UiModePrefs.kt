/*
 * Keeps the active UI mode as observable Compose state, starting as chat, and persists it by id in
 * the shared preferences file.
 */
package com.callenia.flomo.ui.plugin

import android.content.Context
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 当前激活的 UI 模式 */
object UiModePrefs {
    // 运行时用 Compose 可观察 state，切模式时即刻 recompose
    var mode by mutableStateOf(UiMode.CHAT)

    fun load(ctx: Context) {
        // If no value is stored, load returns early and the mode stays at its current value.
        val raw = ctx.applicationContext.getSharedPreferences("flomo_ui_prefs", Context.MODE_PRIVATE)
            .getString("ui_mode", null) ?: return
        Log.d("UiMode", "load ui_mode=$raw -> ${UiMode.byId(raw)}")
        mode = UiMode.byId(raw)
    }

    fun set(ctx: Context, m: UiMode) {
        // State changes before the asynchronous write, so the UI switches without waiting for
        // storage.
        mode = m
        ctx.applicationContext.getSharedPreferences("flomo_ui_prefs", Context.MODE_PRIVATE)
            .edit().putString("ui_mode", m.id).apply()
    }
}
