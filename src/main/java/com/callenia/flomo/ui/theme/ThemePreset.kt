package com.callenia.flomo.ui.theme

/**
 * 完整的配色预设。
 * 亮色/暗色都由这一套 primary 通过规则派生。
 */
data class ThemePreset(
    val id: String,
    val name: String,
    /** 主操作色（按钮、高亮文字、激活状态） */
    val primaryHex: Long,
    /** 轻底色（hover、淡背景） */
    val primaryContainerHex: Long,
    /** 上色描边用的深色 */
    val onPrimaryContainerHex: Long
)
