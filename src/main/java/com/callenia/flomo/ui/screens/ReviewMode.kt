/*
 * The three ways the review page draws a memo, in the order its mode chips show them, each with the
 * chip's label.
 */
package com.callenia.flomo.ui.screens

/** 回顾模式：随机 / 按标签 / 那年今日 */
enum class ReviewMode(val label: String) {
    RANDOM("随机"),
    TAG("按标签"),
    ANNIVERSARY("那年今日"),
}
