/*
 * Keeps a fixed, ordered list of the three UI mode plugins and picks the one whose mode matches
 * the stored preference, so the rest of the UI can work against UiModePlugin alone.
 */
package com.callenia.flomo.ui.plugin

object UiModeRegistry {
    val plugins: List<UiModePlugin> = listOf(NoteModePlugin, ChatModePlugin, WechatModePlugin)

    // Returns the plugin for the selected mode, falling back to the chat mode, the same default
    // UiModePrefs starts with.
    fun current(): UiModePlugin {
        // Reads UiModePrefs (Compose state), so a caller in composition follows a mode change;
        // the first match in list order wins.
        val mode = UiModePrefs.mode
        return plugins.firstOrNull { it.mode == mode } ?: ChatModePlugin
    }
}
