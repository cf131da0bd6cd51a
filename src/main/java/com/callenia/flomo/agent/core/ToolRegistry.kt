/*
 * Keeps a process-wide table of agent tools, keyed by name in registration order, and runs tools
 * by name. Registration rejects bad names and bad schemas. dispatchWithMedia looks up the tool,
 * parses the arguments leniently and executes the tool on the IO dispatcher. It turns any failure
 * into `error:` text, then passes the output through ToolResultMedia.truncate, so a screenshot
 * comes back apart from text capped near 6000 characters. dispatch keeps only that text.
 */
package com.callenia.flomo.agent.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 工具注册表 + 调度。
 */
object ToolRegistry {

    /**
     * Being a LinkedHashMap, re-registering an existing name replaces the tool but keeps its
     * original position in all() and specs().
     */
    private val tools = linkedMapOf<String, AgentTool>()

    /** 注册工具；重复注册同名会覆盖。名字或 schema 不合法时抛 IllegalArgumentException。 */
    fun register(tool: AgentTool) {
        require(tool.name.matches(Regex("[a-zA-Z0-9_.-]+"))) {
            "bad tool name: ${tool.name}"
        }
        schemaProblem(tool.schema)?.let { problem ->
            throw IllegalArgumentException("bad tool schema: ${tool.name} — $problem")
        }
        tools[tool.name] = tool
    }

    /**
     * 校验 `properties` 下每个值必须是 schema **Object** 或布尔值（null/其它基元/数组非法）。
     * 返回 null = 合法；否则返回可读原因。
     */
    internal fun schemaProblem(schema: JSONObject): String? {
        // A schema without a `properties` object is accepted as valid.
        val props = schema.optJSONObject("properties") ?: return null
        for (key in props.keys().asSequence().toList()) {
            val v = props.opt(key)
            if (v !is JSONObject && v !is Boolean) {
                return "property '$key' must be a schema object, got ${v?.javaClass?.simpleName ?: "null"}"
            }
        }
        return null
    }

    /** 卸载工具。 */
    fun unregister(name: String) {
        tools.remove(name)
    }

    /** 拿全部工具（按注册顺序）。 */
    fun all(): List<AgentTool> = tools.values.toList()

    /** 简洁规格（名/描述/schema JSON）。 */
    fun specs(): List<ToolSpec> = all().map {
        ToolSpec(it.name, it.description, it.schema.toString())
    }

    data class Dispatched(val text: String, val dataUri: String? = null)

    suspend fun dispatch(name: String, argsJson: String): String = dispatchWithMedia(name, argsJson).text

    /**
     * 按名调用。未知工具或执行失败返回 `error:` 文本而非抛出；[argsJson] 畸形时按空对象处理。
     */
    suspend fun dispatchWithMedia(name: String, argsJson: String): Dispatched {
        val tool = tools[name] ?: return Dispatched("error: unknown tool '$name'（可用: ${tools.keys.joinToString(", ")}）")
        // Blank or unparsable arguments become an empty object, so the tool still runs rather than
        // failing here.
        val args = runCatching { JSONObject(argsJson.ifBlank { "{}" }) }.getOrElse { JSONObject() }
        return withContext(Dispatchers.IO) {
            val out = runCatching { tool.execute(args).toString() }
                .getOrElse {
                    // Cancellation is rethrown so coroutine cancellation propagates instead of
                    // being reported as a tool error.
                    if (it is CancellationException) throw it
                    "error: ${tool.name} 执行失败: ${it.message ?: it.toString()}"
                }
            val split = ToolResultMedia.truncate(out, 6000)
            Dispatched(split.text, split.dataUri)
        }
    }

}
