package com.callenia.flomo.ui.components

/** 表情面板的一个分类。 */
internal data class EmojiCategory(val name: String, val emojis: List<String>)
