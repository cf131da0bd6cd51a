/*
 * Maps a configured sync-server address to a standby address of the same server, used for one
 * session when the configured address cannot be reached. The table is empty until a standby is
 * known; an address without an entry has no alias.
 */
package com.callenia.flomo.net.pb

/** 服务器备用地址表（原地址不可达时本次会话改用）。 */
object ServerAlias {
    private val aliases: Map<String, String> = emptyMap()

    fun aliasOf(url: String): String? = aliases[url.trim().trimEnd('/')]
}
