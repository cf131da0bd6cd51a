/*
 * One self-describing capability: a dotted id, a one-line summary, a JSON schema of its
 * parameters and a suspending handler that turns the params object into a result object.
 * Built by name (id/summary/paramsSchema/handler) or positionally, and read as
 * name/description/params by the server and the agent tool adapter.
 */
package com.callenia.flomo.capability

import org.json.JSONObject

/** 能力描述：id + 说明 + 参数 schema + 处理函数。 */
class Capability(
    val id: String,
    val summary: String,
    val paramsSchema: JSONObject,
    val handler: suspend (JSONObject) -> JSONObject,
) {
    val name: String get() = id
    val description: String get() = summary
    val params: JSONObject get() = paramsSchema
}
