/*
 * Builds a URL query string; each setter writes the map and returns this builder for chaining.
 */
package com.callenia.flomo.net.pb

import java.net.URLEncoder
import java.util.LinkedHashMap

/**
 * PocketBase URL 查询参数构建。
 */
class PbQuery(@JvmField val params: LinkedHashMap<String, String> = LinkedHashMap()) {
    /** PocketBase filter 表达式。 */
    fun filter(expr: String): PbQuery { params["filter"] = expr; return this }

    /** sort 字段，comma 分多字段；累积。 */
    fun sort(field: String): PbQuery {
        // Appends: sort("a") then sort("-b") gives a,-b.
        params["sort"] = (params["sort"]?.let { "$it," } ?: "") + field
        return this
    }

    fun page(p: Int) = apply { params["page"] = p.toString() }
    /**
     * Clamped, so 500 becomes 200 and 0 becomes 1.
     */
    fun perPage(n: Int) = apply { params["perPage"] = n.coerceIn(1, 200).toString() }

    /**
     * Entries keep insertion order; keys and values are escaped separately.
     */
    fun encode(): String =
        params.entries.joinToString("&") { (key, value) -> "${url(key)}=${url(value)}" }

    fun url(s: String): String = URLEncoder.encode(s, "UTF-8")
}
