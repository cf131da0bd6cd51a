/*
 * Holds every provider setting as editable text for the settings form. Numbers and the header map
 * are turned into strings so they can be typed freely and checked later.
 */
package com.callenia.flomo.ui.screens.settings

import com.callenia.flomo.data.ProviderConfig
import org.json.JSONObject

data class ProviderForm(
    val kind: String,
    val name: String, val baseUrl: String, val apiKey: String,
    val acpUrl: String, val acpCommand: String,
    val model: String, val temperature: String, val topP: String,
    val maxTokens: String, val ctxOverride: String,
    val reasoningEffort: String, val headers: String, val extraParams: String
) {
    companion object {
        /** 从已有 profile 构造表单初始值 */
        fun from(p: ProviderConfig.ProviderProfile): ProviderForm {
            // Headers become a JSON object string such as {"X-Key":"v"}. An empty map gives an
            // empty field rather than "{}".
            val h = if (p.headers.isEmpty()) "" else
                JSONObject().apply { for ((k, v) in p.headers) put(k, v) }.toString()
            return ProviderForm(
                kind = p.kind,
                name = p.name,
                baseUrl = p.baseUrl, apiKey = p.apiKey,
                acpUrl = p.acpUrl, acpCommand = p.acpCommand,
                model = p.model,
                temperature = p.temperature.shortDecimal(),
                topP = p.topP.shortDecimal(),
                maxTokens = p.maxTokens.toString(),
                ctxOverride = p.ctxOverride.takeIf { it > 0 }?.toString() ?: "",
                reasoningEffort = p.reasoningEffort,
                headers = h, extraParams = p.extraParams
            )
        }
    }
}
