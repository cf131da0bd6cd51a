/*
 * Turns three raw text dumps for peers, routes and stats into a MeshState by parsing each one
 * leniently as JSON. arrOfObj reduces any input to a list of objects. str and num then read the
 * first of several alternative keys that yields a value, so differing field names map onto the
 * same model. Bad input does not throw: it gives empty lists, blank strings, or -1 for numbers.
 * parseState keeps the raw texts alongside the parsed values.
 */
package com.callenia.flomo.mesh

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// ---------- 防御式解析：JSON 数组/对象 → 数组 ----------
private val json = Json { ignoreUnknownKeys = true; isLenient = true }

/** 输入可能是 JSON 数组或单对象；统一成对象列表 */
private fun arrOfObj(s: String): List<JsonObject> {
    // Any parse failure, including malformed text, ends in an empty list instead of an exception.
    return runCatching {
        val el = json.parseToJsonElement(s)
        // An object such as {"peers":[{...}]} yields that array's objects, while a scalar root
        // yields nothing.
        when (el) {
            is JsonArray -> el.mapNotNull { runCatching { it.jsonObject }.getOrNull() }
            is JsonObject -> {
                // 单个对象：取第一个看起来像数组的字段
                el.values.firstNotNullOfOrNull { v ->
                    (runCatching { v.jsonArray }.getOrNull())?.mapNotNull { runCatching { it.jsonObject }.getOrNull() }
                } ?: emptyList()
            }
            else -> emptyList()
        }
    }.getOrDefault(emptyList())
}

private fun str(o: JsonObject, vararg ks: String): String =
    ks.firstNotNullOfOrNull { k -> runCatching { o[k]?.jsonPrimitive?.content }.getOrNull() } ?: ""

/**
 * A missing or non-numeric key gives -1.0, so an absent cost becomes a cost of -1.
 */
private fun num(o: JsonObject, vararg ks: String): Double =
    ks.firstNotNullOfOrNull { k ->
        (runCatching { o[k]?.jsonPrimitive?.content?.toDoubleOrNull() }.getOrNull() ?: runCatching { o[k]?.toString()?.toDoubleOrNull() }.getOrNull())
    } ?: -1.0

/**
 * When conn is blank and cost is absent, num returns -1.0, which passes the <= 1 test, so the peer
 * counts as direct.
 */
fun parsePeers(raw: String): List<MeshPeer> = arrOfObj(raw).map { o ->
    // 兼容多种可能的字段名
    val url = str(o, "url", "peer_url", "addr", "endpoint")
    val vpn = str(o, "vpn_ip", "virtual_ip", "ip")
    val conn = str(o, "conn_type", "type", "mode")
    MeshPeer(
        name = str(o, "hostname", "name").ifBlank { url.ifBlank { vpn } },
        virtualIp = vpn,
        latencyMs = num(o, "latency_ms", "latency", "delay_ms", "rtt"),
        direct = conn.contains("direct", ignoreCase = true) || (conn.isBlank() && num(o, "cost") <= 1),
        cost = num(o, "cost").toInt()
    )
}

fun parseRoutes(raw: String): List<MeshRoute> = arrOfObj(raw).map { o ->
    MeshRoute(
        virtualIp = str(o, "vpn_ip", "virtual_ip", "ip"),
        hostname = str(o, "hostname", "name"),
        version = num(o, "version").toLong()
    )
}

/**
 * peerCount is the size of a peers array if one exists, otherwise peer_count, otherwise -1.
 */
fun parseStats(raw: String): MeshStats {
    // Stats text that is not a JSON object yields MeshStats(raw = raw), with the other fields at
    // their defaults.
    val root = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return MeshStats(raw = raw)
    return MeshStats(
        rxBytes = num(root, "rx_bytes", "rx", "recv_bytes").toLong(),
        txBytes = num(root, "tx_bytes", "tx", "send_bytes").toLong(),
        peerCount = (runCatching { root["peers"]?.jsonArray?.size }.getOrNull()
            ?: num(root, "peer_count").toInt()),
        raw = raw
    )
}

/**
 * stats is never null here, because parseStats always returns an object.
 */
fun parseState(rawPeers: String, rawRoutes: String, rawStats: String) = MeshState(
    peers = parsePeers(rawPeers),
    routes = parseRoutes(rawRoutes),
    stats = parseStats(rawStats),
    rawPeers = rawPeers,
    rawRoutes = rawRoutes,
    rawStats = rawStats
)
