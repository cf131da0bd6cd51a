package com.callenia.flomo.agent.provider

/**
 * 规范化 Anthropic 基址：去掉首尾空白、末尾斜杠与 /v1 后缀；为空时回落到官方地址
 */
fun anthropicBase(baseUrl: String): String =
    baseUrl.trim().trimEnd('/').removeSuffix("/v1").ifBlank { "https://api.anthropic.com" }
