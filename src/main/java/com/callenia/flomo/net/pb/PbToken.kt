package com.callenia.flomo.net.pb

/** 登录结果：token + 已登录记录。 */
data class PbToken(
    val token: String,
    val record: Map<String, Any?>
)
