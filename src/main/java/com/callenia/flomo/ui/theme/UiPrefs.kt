/*
 * Holds visual preferences as Compose snapshot state, so composables that read them recompose when
 * a setter runs. Call load before the stored values appear; until then, the fields hold the
 * defaults declared here. Each setter updates the in-memory field first and then queues an
 * asynchronous write with apply, so the UI changes at once while the disk write may lag. Dark mode
 * lives in the separate flomo preferences file, while the other five values share flomo_ui_prefs.
 */
package com.callenia.flomo.ui.theme

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// UI 视觉偏好：主题/圆角/密度/代码字体/机器人头像样式持久化到 SharedPreferences flomo_ui_prefs，apply 异步写盘；
// 深浅模式读写 flomo/dark_mode。
// 状态为可观察字段（mutableStateOf），Compose 读 → setter 写即自动 recompose。
object UiPrefs {
    var themeId by mutableStateOf(ThemePresets.INK_GREEN.id)
    var radiusLevel by mutableStateOf(RadiusLevel.STANDARD)
    var densityLevel by mutableStateOf(DensityLevel.COMFORTABLE)
    var codeFontPath by mutableStateOf("")
    var botAvatarStyle by mutableStateOf(0)

    /**
     * Snapshot state like themeId, so FlomoTheme recomposes as soon as a preset is picked.
     * Only load and setTheme write it, and both keep it in step with themeId.
     */
    var currentPreset: ThemePreset by mutableStateOf(ThemePresets.INK_GREEN); private set
    var darkMode by mutableStateOf(0)  // 深浅模式: 0随系统/1浅/2深

    // 从 flomo_ui_prefs 读主题/圆角/密度/字体/头像样式；darkMode 从 flomo/dark_mode 读
    fun load(context: Context) {
        val p = context.applicationContext.getSharedPreferences("flomo_ui_prefs", Context.MODE_PRIVATE)
        themeId = p.getString("themeId", ThemePresets.INK_GREEN.id)!!
        radiusLevel = RadiusLevel.byName(p.getString("radiusLevel", null))
        densityLevel = DensityLevel.byName(p.getString("densityLevel", null))
        codeFontPath = p.getString("codeFontPath", "") ?: ""
        botAvatarStyle = p.getInt("botAvatarStyle", 0)
        // This resolves after themeId is read, so the preset follows the stored id.
        currentPreset = ThemePresets.byId(themeId)
        // 深浅模式: 读 flomo/dark_mode(0随系统/1浅/2深); 未存则兼容旧 dark Boolean→2/0
        val biz = context.applicationContext.getSharedPreferences("flomo", Context.MODE_PRIVATE)
        // dark_mode wins when present; otherwise, a stored dark=true maps to 2 and anything else
        // maps to 0. Nothing is written back, so this fallback runs on every load until
        // setDarkMode stores an int.
        val mode = if (biz.contains("dark_mode")) biz.getInt("dark_mode", 0)
            else if (biz.getBoolean("dark", false)) 2 else 0  // 老 dark Boolean → 2/0 兼容
        // An out-of-range stored value falls back to 0; for example, a stored 5 becomes
        // follow-system.
        darkMode = if (mode in 0..2) mode else 0
    }

    // 深浅/自动 setter: 0随系统/1浅/2深 → 写 flomo/dark_mode; 同时更新 darkMode
    fun setDarkMode(context: Context, mode: Int) {
        val m = if (mode in 0..2) mode else 0
        darkMode = m
        context.applicationContext.getSharedPreferences("flomo", Context.MODE_PRIVATE).edit().putInt("dark_mode", m).apply()
    }

    /**
     * The id is kept and stored exactly as given, without checking it against ThemePresets.
     */
    fun setTheme(context: Context, id: String) {
        themeId = id; currentPreset = ThemePresets.byId(id)
        context.applicationContext.getSharedPreferences("flomo_ui_prefs", Context.MODE_PRIVATE).edit().putString("themeId", id).apply()
    }

    fun setRadius(context: Context, level: RadiusLevel) {
        radiusLevel = level
        // The value is stored by enum name, and load turns it back through RadiusLevel.byName, so
        // renaming a constant changes what load finds for values saved earlier.
        context.applicationContext.getSharedPreferences("flomo_ui_prefs", Context.MODE_PRIVATE).edit().putString("radiusLevel", level.name).apply()
    }

    fun setDensity(context: Context, level: DensityLevel) {
        densityLevel = level
        context.applicationContext.getSharedPreferences("flomo_ui_prefs", Context.MODE_PRIVATE).edit().putString("densityLevel", level.name).apply()
    }

    // 代码字体路径：存于 ui prefs（key codeFontPath）
    fun setCodeFont(context: Context, path: String) {
        codeFontPath = path
        context.applicationContext.getSharedPreferences("flomo_ui_prefs", Context.MODE_PRIVATE).edit().putString("codeFontPath", path).apply()
    }

    /**
     * style is stored unchecked, so any int is accepted here and by load.
     */
    fun setBotAvatarStyle(context: Context, style: Int) {
        botAvatarStyle = style
        context.applicationContext.getSharedPreferences("flomo_ui_prefs", Context.MODE_PRIVATE).edit().putInt("botAvatarStyle", style).apply()
    }
}
