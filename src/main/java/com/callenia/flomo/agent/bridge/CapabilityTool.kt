/*
 * Wraps a capability as an agent tool, taking its name, description and parameter schema straight
 * from the capability. Each call is sent to the registry as a JSON-RPC 2.0 request, and the reply
 * is turned into a plain string.
 */
package com.callenia.flomo.agent.bridge

import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.capability.Capability
import com.callenia.flomo.capability.CapabilityRegistry
import org.json.JSONObject

/**
 * 能力 → AgentTool 适配器。
 * execute 以 JSON-RPC 请求委托到 [CapabilityRegistry]。
 */
class CapabilityTool(private val cap: Capability) : AgentTool {
    override val name = cap.name
    override val description = cap.description
    override val schema: JSONObject = cap.params
    override suspend fun execute(args: JSONObject): String {
        val resp = runCatching {
            // The id is always 1, and the tool arguments are passed unchanged as params.
            val req = JSONObject().put("jsonrpc", "2.0").put("id", 1).put("method", cap.name).put("params", args).toString()
            CapabilityRegistry.dispatch(req)
        }.mapCatching { JSONObject(it) }.getOrNull()
        return when {
            resp == null -> "error: capability dispatch failed"
            resp.has("error") -> "error: ${resp.optJSONObject("error")?.optString("message") ?: "unknown"}"
            else -> resp.opt("result")?.let { if (it == JSONObject.NULL) "ok" else it.toString() } ?: "ok"
        }
    }
}
