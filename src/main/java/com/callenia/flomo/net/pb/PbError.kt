/*
 * Models request failures as a sealed hierarchy so callers can branch on transport, HTTP status,
 * field validation, rejection or decode problems. parse turns a non-success status and its body
 * into Field when the JSON body's data object holds per-field messages, and into Http otherwise.
 */
package com.callenia.flomo.net.pb

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

sealed class PbError(message: String?) : Exception(message) {
    data class Network(override val message: String, val cause_: Throwable) : PbError(message)

    data class Http(val code: Int, override val message: String) : PbError(message)

    /** PB 字段校验错误（`data.<field>.message`）。 */
    data class Field(val code: Int, override val message: String, val fieldErrors: Map<String, String>) : PbError(message)

    class Rejected(override val message: String) : PbError(message)

    data class Decode(override val message: String) : PbError(message)

    companion object {
        private val json =
            Json {
                ignoreUnknownKeys = true
            }

        /** 把错误响应体解析为 [Http] 或带字段错误的 [Field]；非 JSON 时截取前 200 字符。 */
        fun parse(
            code: Int,
            bodyText: String?,
        ): PbError {
            val obj =
                try {
                    // An empty or null body, malformed JSON and JSON that is not an object all
                    // throw here and are caught as null.
                    Json.parseToJsonElement(bodyText ?: "").jsonObject
                } catch (_: Throwable) {
                    null
                }
            // The raw text becomes the message, cut to its first 200 characters.
            if (obj == null) return Http(code, (bodyText ?: "").take(200))
            val message = obj["message"]?.jsonPrimitive?.content ?: "HTTP $code"
            val data = obj["data"] as? JsonObject
            val fieldErrors =
                data?.entries?.mapNotNull { (k, v) ->
                    val msg = (v as? JsonObject)?.get("message")?.jsonPrimitive?.content
                    if (msg != null) k to msg else null
                }?.toMap() ?: emptyMap()
            return if (fieldErrors.isNotEmpty()) Field(code, message, fieldErrors) else Http(code, message)
        }
    }
}
