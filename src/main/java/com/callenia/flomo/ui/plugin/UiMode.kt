/*
 * The UI layouts the app offers. id is what UiModePrefs stores, label is what Settings shows on
 * the mode chips, and byId turns a stored id back into a mode (unknown → CHAT, UiModePrefs'
 * default).
 */
package com.callenia.flomo.ui.plugin

enum class UiMode(val id: String, val label: String) {
    NOTE("note", "笔记"),
    CHAT("chat", "对话"),
    WECHAT("wechat", "微信");

    companion object {
        fun byId(raw: String): UiMode = entries.find { it.id == raw } ?: CHAT
    }
}
