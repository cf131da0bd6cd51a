/*
 * Moves files between the agent's sandbox (<filesDir>/agent) and the mesh file bridge (the
 * "filebridge" namespace of MeshArtifactStore), which the remote sandbox sees as its inbox:
 * filebridge.list, filebridge.push (sandbox → bridge) and filebridge.pull (bridge → sandbox).
 */
package com.callenia.flomo.agent.tools

import android.content.Context
import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.data.MeshArtifactStore
import org.json.JSONArray
import org.json.JSONObject

/** 文件桥工具：沙箱 ↔ 组网文件桥（filebridge）。 */
object FileBridgeTools {

    /**
     * Every tool here reads and writes this one artifact namespace.
     */
    private const val NS = "filebridge"

    /**
     * Every listed key is a string property, and only the first one is required: path for push,
     * key for pull.
     */
    private fun schema(vararg keys: String) = JSONObject().put("type", "object")
        .put("properties", JSONObject().apply { keys.forEach { put(it, JSONObject().put("type", "string")) } })
        .put("required", JSONArray(keys.take(1)))

    fun register(context: Context) {
        ToolRegistry.register(object : AgentTool {
            override val name = "filebridge.list"
            override val description = "列出组网文件桥（filebridge）上的文件：key、大小、时间。"
            override val schema: JSONObject = JSONObject().put("type", "object").put("properties", JSONObject())
            // Lists the newest entries first, one per line as key and creation time, and returns
            // "(空)" when the bridge is empty.
            override suspend fun execute(arguments: JSONObject): String =
                MeshArtifactStore.list(NS).sortedByDescending { it.created }
                    .joinToString("\n") { "${it.key}  ${it.created}" }.ifBlank { "(空)" }
        })

        ToolRegistry.register(object : AgentTool {
            override val name = "filebridge.push"
            override val description = "把沙箱文件（path）上传到文件桥，可指定 name；远端沙箱在 /workspace/inbox/<name> 取用。"
            override val schema = schema("path", "name")
            override suspend fun execute(arguments: JSONObject): String {
                val f = FsTools.resolve(FsTools.root(context), FsTools.reqString(arguments, "path"))
                // The path must name an existing regular file; directories and missing paths
                // throw.
                if (!f.isFile) throw IllegalArgumentException("文件不存在: ${arguments.optString("path")}")
                // The bridge name defaults to the local file name, and the message reports the key
                // that uploadFile returns.
                val key = MeshArtifactStore.uploadFile(context, f, NS, arguments.optString("name").ifBlank { f.name })
                return "已上传到文件桥: $key (${f.length()}B)"
            }
        })

        ToolRegistry.register(object : AgentTool {
            override val name = "filebridge.pull"
            override val description = "从文件桥下载 key 指定的文件到沙箱（默认 downloads/<key>，可用 path 指定）。"
            override val schema = schema("key", "path")
            override suspend fun execute(arguments: JSONObject): String {
                val key = FsTools.reqString(arguments, "key")
                // One key can appear more than once; the entry with the latest created value is
                // downloaded.
                val art = MeshArtifactStore.list(NS).filter { it.key == key }.maxByOrNull { it.created }
                    ?: throw IllegalArgumentException("文件桥上没有 $key")
                // A null result from download becomes an error instead of an empty copy.
                val src = MeshArtifactStore.download(context, art) ?: throw IllegalStateException("下载失败: $key")
                val root = FsTools.root(context)
                // Without a path, the file lands at downloads/<key> in the sandbox.
                val dst = FsTools.resolve(root, arguments.optString("path").ifBlank { "downloads/$key" })
                dst.parentFile?.mkdirs()
                // An existing file at the target is replaced.
                src.copyTo(dst, overwrite = true)
                return "已下载到沙箱 ${dst.relativeTo(root).path} (${dst.length()}B)"
            }
        })
    }
}
