/*
 * Holds the mesh network settings, persists them in the "mesh_config" SharedPreferences file and
 * converts them into an EasyTier EtConfig. Lists are stored as newline-joined strings and flags as
 * key=value lines, so load and save must keep the same keys and format for a round trip to restore
 * every value. The first load also writes back to storage, because it creates and saves an API
 * token when none is stored.
 */
package com.callenia.flomo.mesh

import android.content.Context
import com.easytier.sdk.EtConfig

/** mesh 运行配置，SharedPreferences 持久化。 */
data class MeshConfig(
    val networkName: String,
    val secret: String,
    val virtualIp: String,
    val hostname: String,
    val peers: List<String>,
    val flags: Map<String, String>, // {"accept_dns":"false"}
    val proxyNetworks: List<String>,
    val httpPort: Int,              // 本机 API，默认 28890
    val autoSync: Boolean,
    val apiToken: String,           // 本机 API token（首次 load 自动生成）
    val corsOrigin: String,         // CORS 允许来源，"*" = 不限

    val hubAddr: String,            // 中心节点地址 "ip:port"
    val hubAuto: Boolean,

) {
    /**
     * The '/' check only asks for a prefix-length form such as the default "/24"; the address
     * itself is not parsed.
     */
    val isValid: Boolean get() = networkName.isNotBlank() && virtualIp.contains('/') && peers.isNotEmpty()

    /** 转成 EasyTier [EtConfig]。 */
    fun toEtConfig(): EtConfig =
        EtConfig(networkName, secret, virtualIp).apply {
            // hostname() is called only for a non-blank value.
            if (hostname.isNotBlank()) hostname(hostname)
            peers.forEach { addPeer(it) }
            // Flags are passed in map order, and a key given twice has already been reduced to its
            // last value by toMap in load.
            flags.forEach { (k, v) -> flag(k, v) }
            proxyNetworks.forEach { addProxyNetwork(it) }
        }

    companion object {
        /**
         * Produces a random UUID with its dashes removed, which leaves 32 hex characters.
         */
        fun newToken() = java.util.UUID.randomUUID().toString().replace("-", "")
        fun load(ctx: Context): MeshConfig {
            val p = ctx.getSharedPreferences("mesh_config", Context.MODE_PRIVATE)
            // Falls back to the default when the key is absent or the stored value is null.
            fun s(k: String, d: String) = p.getString(k, d) ?: d
            val cfg = MeshConfig(
                networkName = s("network_name", "demo-net"),
                secret = s("secret", ""),
                virtualIp = s("virtual_ip", "203.0.113.131/24"),
                hostname = s("hostname", ""),
                peers = s("peers", "tcp://203.0.113.10:11010").split("\n").filter { it.isNotBlank() },
                flags = s("flags", "accept_dns=false").split("\n").mapNotNull {
                    // Splits at the first '=', so "a=b=c" becomes key "a" with value "b=c". A line
                    // with no '=', or one that starts with '=', is dropped.
                    val i = it.indexOf('='); if (i > 0) it.substring(0, i) to it.substring(i + 1) else null
                }.toMap(),
                proxyNetworks = s("proxy_networks", "").split("\n").filter { it.isNotBlank() },
                httpPort = p.getInt("http_port", 28890),
                autoSync = p.getBoolean("auto_sync", true),
                apiToken = s("api_token", ""),
                corsOrigin = s("cors_origin", "*"),
                hubAddr = s("hub_addr", "203.0.113.141:28891"),
                hubAuto = p.getBoolean("hub_auto", false),

            )
            // 首次运行自动生成 API token 并持久化
            return if (cfg.apiToken.isBlank()) cfg.copy(apiToken = newToken()).also { save(ctx, it) } else cfg
        }
        fun save(ctx: Context, c: MeshConfig) {
            // An empty list is saved as "", not as a missing key. The next load therefore reads an
            // empty list instead of the default, so an emptied peers list makes isValid false.
            ctx.getSharedPreferences("mesh_config", Context.MODE_PRIVATE).edit()
                .putString("network_name", c.networkName)
                .putString("secret", c.secret)
                .putString("virtual_ip", c.virtualIp)
                .putString("hostname", c.hostname)
                .putString("peers", c.peers.joinToString("\n"))
                .putString("flags", c.flags.map { (k, v) -> "$k=$v" }.joinToString("\n"))
                .putString("proxy_networks", c.proxyNetworks.joinToString("\n"))
                .putInt("http_port", c.httpPort)
                .putBoolean("auto_sync", c.autoSync)
                .putString("api_token", c.apiToken)
                .putString("cors_origin", c.corsOrigin)
                .putString("hub_addr", c.hubAddr)
                .putBoolean("hub_auto", c.hubAuto)
                .apply()
        }
    }
}
