/*
 * Converts tool names to wire-safe function names and back, using a per-round lookup built with
 * the same sanitize rule.
 */
package com.callenia.flomo.agent.provider

import com.callenia.flomo.agent.core.ToolSpec

/**
 * 工具名双向映射——工具名可能带点号等字符（如 flomo.write_memo），而 function.name 只允许
 * [A-Za-z0-9_-]。往 wire 发时用 [sanitize] 把非法字符换成下划线并截断到 64，
 * 收回响应时用 [restore] 还原原名
 */
internal object FnNames {
    @JvmField
    val INVALID = Regex("[^a-zA-Z0-9_-]")

    /**
     * Distinct names can collide: a.b and a_b both yield a_b, and mapFor keeps the later one.
     */
    fun sanitize(name: String): String = name.replace(INVALID, "_").take(64)

    /** 由本轮 tools 建 wireName→原名 映射；restore 查不到就原样返回（防御） */
    fun mapFor(tools: List<ToolSpec>): Map<String, String> =
        tools.associate { sanitize(it.name) to it.name }

    fun restore(name: String, map: Map<String, String>): String = map[name] ?: name
}
