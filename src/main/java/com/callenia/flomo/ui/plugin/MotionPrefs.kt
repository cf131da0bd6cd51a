/*
 * Holds the drawer-motion and haptics preferences as Compose state, backed by the same
 * SharedPreferences file as the UI mode. load copies the stored values into state, defaulting to
 * true. Each setter updates state first, so readers recompose immediately, then writes the key
 * asynchronously with apply.
 */
package com.callenia.flomo.ui.plugin

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 抽屉动效 / 触感反馈偏好（轻量单例） */
object MotionPrefs {
    // 是否启用抽屉动效（默认开）
    var drawerMotion by mutableStateOf<Boolean>(true)
    // 是否启用触感反馈（默认开）
    var haptics by mutableStateOf<Boolean>(true)

    fun load(ctx: Context) {
        val p = ctx.applicationContext.getSharedPreferences("flomo_ui_prefs", Context.MODE_PRIVATE)
        drawerMotion = p.getBoolean("drawer_motion", true)
        // Haptics is stored under a key that differs from its property name, and setHaptics must
        // write the same key.
        haptics = p.getBoolean("drawer_haptics", true)
    }

    fun setDrawerMotion(ctx: Context, v: Boolean) {
        drawerMotion = v
        ctx.applicationContext.getSharedPreferences("flomo_ui_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("drawer_motion", v).apply()
    }

    fun setHaptics(ctx: Context, v: Boolean) {
        haptics = v
        ctx.applicationContext.getSharedPreferences("flomo_ui_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("drawer_haptics", v).apply()
    }
}
