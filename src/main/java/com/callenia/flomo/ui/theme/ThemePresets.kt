/*
 * Holds the six built-in presets. Only INK_GREEN is public by name; the others are reached through
 * all or byId.
 */
package com.callenia.flomo.ui.theme

object ThemePresets {
    val INK_GREEN = ThemePreset("ink_green", "墨绿经典", 0xFF2A5237, 0xFFEEF5F0, 0xFF1E3D2A)
    private val DS_BLUE   = ThemePreset("ds_blue","DS 蓝", 0xFF426EFE, 0xFFE9EEFE, 0xFF3749A8)
    private val NIGHT_PURPLE = ThemePreset("night_purple", "暗夜紫",0xFF8B5CF6, 0xFFEDE9FE, 0xFF3B2A6E)
    private val WARM_ORANGE   = ThemePreset("warm_orange", "暖阳橙",0xFFEA580C, 0xFFFFEDD5, 0xFF7C3A0E)
    private val TEAL          = ThemePreset("teal","青碧", 0xFF0D9488, 0xFFCCFBF1, 0xFF134E4A)
    private val ROSE          = ThemePreset("rose", "玫瑰", 0xFFE11D48, 0xFFFFE4E6, 0xFF881337)

    val all = listOf(INK_GREEN, DS_BLUE, NIGHT_PURPLE, WARM_ORANGE, TEAL, ROSE)
    /**
     * A null or unknown id falls back to INK_GREEN, so byId never fails.
     */
    fun byId(id: String?): ThemePreset = all.find { it.id == id } ?: INK_GREEN
}
