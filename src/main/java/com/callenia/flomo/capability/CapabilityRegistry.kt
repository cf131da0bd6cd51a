/*
 * The app-wide table of capabilities, keyed by id (a second register of the same id replaces the
 * first). It builds simple string-property schemas, the manifest that /manifest and
 * capability.list return, and runs one JSON-RPC 2.0 request text against the table, turning a
 * handler's exception into a JSON-RPC error object.
 */
package com.callenia.flomo.capability

import org.json.JSONArray
import org.json.JSONObject

/** 能力注册表：register / manifest / JSON-RPC 分发。 */
object CapabilityRegistry {

    private val caps = LinkedHashMap<String, Capability>()

    @Synchronized
    fun register(c: Capability) { caps[c.id] = c }

    @Synchronized
    fun all(): List<Capability> = caps.values.toList()

    /** 生成 {type:object, properties:{名: {type:string, description}}, required:[…]} */
    fun schema(vararg props: Pair<String, String>, required: List<String> = emptyList()): JSONObject {
        val p = JSONObject()
        for ((k, d) in props) p.put(k, JSONObject().put("type", "string").put("description", d))
        return JSONObject().put("type", "object").put("properties", p).put("required", JSONArray(required))
    }

    fun manifest(): JSONObject = JSONObject()
        .put("app", "com.callenia.flomo")
        .put("proto", "jsonrpc/2.0 over http")
        .put("capabilities", JSONArray(all().map {
            JSONObject().put("name", it.name).put("description", it.description).put("params", it.params)
        }))

    /** 处理一条 JSON-RPC 2.0 请求文本，返回响应对象文本（result 或 error）。 */
    suspend fun dispatch(request: String): String {
        val req = runCatching { JSONObject(request) }.getOrNull()
            ?: return error(JSONObject.NULL, -32700, "parse error")
        val id = req.opt("id") ?: JSONObject.NULL
        val method = req.optString("method")
        val cap = synchronized(this) { caps[method] }
            ?: return error(id, -32601, "method not found: $method")
        val params = req.optJSONObject("params") ?: JSONObject()
        return try {
            JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", cap.handler(params)).toString()
        } catch (e: IllegalArgumentException) {
            error(id, -32602, e.message ?: "invalid params")
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            error(id, -32000, e.message ?: e.toString())
        }
    }

    private fun error(id: Any, code: Int, message: String): String = JSONObject()
        .put("jsonrpc", "2.0").put("id", id)
        .put("error", JSONObject().put("code", code).put("message", message)).toString()
}
