/*
 * Keeps a fixed, ordered list of the three UI mode plugins and picks the one whose mode matches
 * the stored preference, so the rest of the UI can work against UiModePlugin alone.
 */
package com.callenia.flomo.ui.plugin

object UiModeRegistry {
    val plugins: List<UiModePlugin> = listOf(NoteModePlugin, ChatModePlugin, WechatModePlugin)

    // Returns the plugin for the selected mode, falling back to the note mode.
    fun current(): UiModePlugin {
        // Reads UiModePrefs again on every step and compares by reference; the first match
        // in list order wins.
        return plugins.firstOrNull { it.mode === UiModePrefs.mode } ?: NoteModePlugin
    }
}
