/*
 * Agent tool that stores text in the cloud drive after rejecting namespaces and keys that contain
 * "..". It returns a readable message with the stored entry's id and size.
 */
package com.callenia.flomo.agent.bridge

import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.data.CloudDriveRepository
import org.json.JSONObject

class CloudPutTool(schemaOf: (String) -> JSONObject) : AgentTool {
    override val name = "cloud.put"
    override val description = "上传文件到 Agent 云盘（本地缓存+远端同步）。namespace=隔离域，key=路径，content=文本内容。"
    override val schema = schemaOf("put")

    override suspend fun execute(args: JSONObject): String {
        val ns = args.optString("namespace", "global")
        if (ns.contains("..")) return "error: namespace 非法（含路径上跳）"
        // Leading slashes and a repeated namespace prefix are stripped, so with namespace "docs"
        // the key " /docs/a.txt" becomes "a.txt".
        val key = args.optString("key").trim().trimStart('/').removePrefix("${ns}/")
        if (key.isBlank() || key.contains("..")) return "error: key 非法（空或含路径上跳）"
        // When content is missing, an empty string is stored.
        val content = args.optString("content", "")
        val entity = CloudDriveRepository.putText(ns, key, content)
        return "已上传: ${entity.id} (${entity.size} bytes)"
    }
}
