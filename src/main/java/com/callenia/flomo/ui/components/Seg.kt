/*
 * Splits message content into segments: plain Markdown, code with its language, and tables.
 */
package com.callenia.flomo.ui.components

/** 消息内容分段：普通Markdown / 代码 / 表格 */
sealed class Seg {
    data class Md(val s: String) : Seg()
    data class Code(val lang: String, val code: String) : Seg()
    data class Table(val markdown: String) : Seg()
}
