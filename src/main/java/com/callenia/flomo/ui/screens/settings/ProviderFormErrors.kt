/*
 * Carries one optional message per form field, where null means that field has no error.
 */
package com.callenia.flomo.ui.screens.settings

data class ProviderFormErrors(
    val name: String? = null, val baseUrl: String? = null, val acp: String? = null,
    val model: String? = null, val temperature: String? = null, val topP: String? = null,
    val maxTokens: String? = null, val ctxOverride: String? = null,
    val headers: String? = null, val extraParams: String? = null
) {
    /**
     * Recomputed on every read; it is true as soon as any one field carries a message.
     */
    val any get() = listOf(name, baseUrl, acp, model, temperature, topP,
        maxTokens, ctxOverride, headers, extraParams).any { it != null }
}
