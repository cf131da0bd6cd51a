/*
 * Holds one selectable entry: its key, display text, selection flag, and optional section and badge
 * labels.
 */
package com.callenia.flomo.ui.components

data class PickItem(
    val key: String,
    val title: String,
    val subtitle: String? = null,
    val selected: Boolean = false,
    /** 可选：分组标签 */
    val section: String? = null,
    /** 可选：徽标文字 */
    val badge: String? = null,
)
