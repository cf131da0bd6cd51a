/*
 * Agent tool that reads a text file from the cloud drive. It normalises the key the same way
 * cloud.put does and returns either the file text or an error string.
 */
package com.callenia.flomo.agent.bridge

import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.data.CloudDriveRepository
import org.json.JSONObject

/**
 * 自举工具：从云盘读取
 */
class CloudGetTool(schemaOf: (String) -> JSONObject) : AgentTool {
    override val name = "cloud.get"
    override val description = "从 Agent 云盘读取文件内容。namespace=隔离域，key=路径。"
    override val schema = schemaOf("get")

    override suspend fun execute(args: JSONObject): String {
        // When no namespace is given, it defaults to "global".
        val ns = args.optString("namespace", "global")
        if (ns.contains("..")) return "error: namespace 非法（含路径上跳）"
        val key = args.optString("key").trim().trimStart('/').removePrefix("${ns}/")
        if (key.contains("..")) return "error: key 非法（含路径上跳）"
        // The lookup uses the combined "ns/key" path, and a null result becomes a not-found error
        // that names that path.
        val text = CloudDriveRepository.getText("${ns}/${key}") ?: return "error: 文件不存在: ${ns}/${key}"
        return text
    }
}
