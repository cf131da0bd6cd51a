/*
 * Stand-in for the EasyTier Android SDK's engine client (com.easytier.sdk.EtClient), which is a
 * device VPN no registry serves. It keeps the engine state (IDLE/STARTING/RUNNING/ERROR) and
 * reports peers, routes and stats as JSON text for the configured peers, with no tunnel: a peer
 * "tcp://host:port" is taken to be reachable at host, which stands as its virtual IP. Each peer's
 * latency is a TCP connect to host:port (-1 when it does not answer). The own virtual IP is the
 * first route, as the SDK reports it.
 */
package com.easytier.sdk

import android.content.Context
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URI
import org.json.JSONArray
import org.json.JSONObject

class EtClient private constructor() {
    enum class State { IDLE, STARTING, RUNNING, ERROR }

    @Volatile var state: State = State.IDLE
        private set
    @Volatile private var config: EtConfig? = null
    private var startedAt = 0L

    /** null = 已受理；否则为错误原因。 */
    @Synchronized fun start(context: Context, cfg: EtConfig): String? {
        state = State.STARTING
        val err = when {
            cfg.networkName.isBlank() -> "network name is empty"
            !cfg.virtualIp.contains('/') || cfg.virtualIp.substringAfter('/').toIntOrNull() !in 0..32 ->
                "bad virtual ip: ${cfg.virtualIp}"
            cfg.peerUrls.any { runCatching { URI(it).host }.getOrNull().isNullOrBlank() } -> "bad peer url"
            else -> null
        }
        if (err != null) { state = State.ERROR; return err }
        config = cfg
        startedAt = System.currentTimeMillis()
        state = State.RUNNING
        return null
    }

    @Synchronized fun stop(context: Context) {
        config = null
        state = State.IDLE
    }

    private fun peerObjects(): List<JSONObject> {
        val cfg = config ?: return emptyList()
        if (state != State.RUNNING) return emptyList()
        return cfg.peerUrls.map { url ->
            val u = URI(url)
            val t0 = System.nanoTime()
            val ok = runCatching {
                Socket().use { it.connect(InetSocketAddress(u.host, if (u.port > 0) u.port else 11010), 500) }
            }.isSuccess
            JSONObject().put("hostname", u.host).put("url", url).put("vpn_ip", u.host)
                .put("conn_type", if (ok) "direct" else "relay")
                .put("latency_ms", if (ok) (System.nanoTime() - t0) / 1_000_000.0 else -1.0)
                .put("cost", if (ok) 1 else 2)
        }
    }

    fun peers(): String = JSONArray(peerObjects()).toString()

    fun routes(): String {
        val cfg = config ?: return "[]"
        val self = JSONObject().put("vpn_ip", cfg.virtualIp.substringBefore('/'))
            .put("hostname", cfg.hostName).put("version", startedAt)
        val others = cfg.peerUrls.map { URI(it).host }.distinct().map {
            JSONObject().put("vpn_ip", it).put("hostname", it).put("version", startedAt)
        }
        return JSONArray(listOf(self) + others).toString()
    }

    fun stats(): String = JSONObject().put("rx_bytes", 0).put("tx_bytes", 0)
        .put("peers", JSONArray(peerObjects().filter { it.getString("conn_type") == "direct" }.map { it.getString("vpn_ip") }))
        .toString()

    companion object {
        private val inst = EtClient()
        @JvmStatic fun get(): EtClient = inst
    }
}
