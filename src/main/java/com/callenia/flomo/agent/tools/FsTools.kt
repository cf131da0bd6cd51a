/*
 * Exposes a sandbox directory under the app's private files area to the agent as three tools:
 * list, read and write. register creates the sandbox root once and captures it in each tool
 * object. Every path an agent supplies goes through resolve, which calls sanitizeRel to reject
 * text-level escapes, then canonicalises the path and checks that it stays under the root. Tool
 * errors are thrown as IllegalArgumentException.
 */
package com.callenia.flomo.agent.tools

import android.content.Context
import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.agent.core.ToolRegistry
import java.io.File
import kotlin.io.relativeTo
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

/**
 * Agent 沙箱文件工具（路径约束在 App 私有目录 <filesDir>/agent 下，防越界）。
 * 提供 fs.list / fs.read / fs.write。
 */
object FsTools {

    /** 沙箱根目录（App 私有，卸载即清）。 */
    fun root(context: Context): File = File(context.filesDir, "agent").apply { mkdirs() }

    /**
     * Must run before the agent can call any fs.* tool. All three tools share the same root File
     * captured here.
     */
    fun register(context: Context) {
        val root = root(context).also { File(it, "downloads").mkdirs() }

        ToolRegistry.register(object : AgentTool {
            override val name = "fs.list"
            override val description = "列出沙箱目录（App 私有空间）下的文件/子目录，path 为相对路径，默认根。"
            override val schema = JSONObject()
                .put("type", "object")
                .put("properties", JSONObject().put("path", JSONObject().put("type", "string")))
            override suspend fun execute(args: JSONObject): Any {
                // A missing path defaults to "", which resolves to the root itself, so listing
                // with no arguments shows the sandbox top level.
                val dir = resolve(root, args.optString("path", ""))
                if (!dir.isDirectory) throw IllegalArgumentException("不是目录: ${args.optString("path")}")
                // If listFiles returns null, the result is "(空)". An empty directory yields an
                // empty string instead.
                val items = dir.listFiles()?.map {
                    (if (it.isDirectory) "[D] " else "    ") + it.name + (if (it.isFile) "  ${it.length()}B" else "")
                }
                return items?.joinToString("\n") ?: "(空)"
            }
        })

        ToolRegistry.register(object : AgentTool {
            override val name = "fs.read"
            override val description = "读取沙箱内文本文件内容（utf-8），path 相对沙箱根。"
            override val schema = JSONObject()
                .put("type", "object")
                .put("properties", JSONObject().put("path", JSONObject().put("type", "string")))
                .put("required", JSONArray(listOf("path")))
            override suspend fun execute(args: JSONObject): Any {
                val f = resolve(root, reqString(args, "path"))
                if (!f.isFile) throw IllegalArgumentException("文件不存在: ${args.optString("path")}")
                // The limit is 524288 bytes and uses >=, so a file of exactly 512KB is rejected.
                if (f.length() >= 512 * 1024) throw IllegalArgumentException("文件过大(>512KB)，请分段处理")
                return f.readText(Charsets.UTF_8)
            }
        })

        ToolRegistry.register(object : AgentTool {
            override val name = "fs.write"
            override val description = "写入文本文件到沙箱（覆盖写），path 相对沙箱根，自动建父目录。"
            override val schema = JSONObject()
                .put("type", "object")
                .put("properties", JSONObject()
                    .put("path", JSONObject().put("type", "string"))
                    .put("content", JSONObject().put("type", "string")))
                .put("required", JSONArray(listOf("path", "content")))
            override suspend fun execute(args: JSONObject): Any {
                val f = resolve(root, reqString(args, "path"))
                // The parent is the root or a directory under it, because the file was already
                // resolved inside the root.
                f.parentFile?.mkdirs()
                // reqString rejects blank content, so this tool cannot write an empty or
                // whitespace-only file.
                f.writeText(reqString(args, "content"), Charsets.UTF_8)
                return "已写入 ${f.relativeTo(root)} (${f.length()}B)"
            }
        })
    }

    /**
     * 把相对路径解析为 root 下的安全 File，越界（盘符绝对路径 / ..）一律拒绝。
     * canonical path 必须等于 root canonical path 或以其为前缀。
     */
    fun resolve(root: File, rel: String): File {
        val clean = sanitizeRel(root, rel)
        val target = File(root, clean)
        // Canonicalisation also follows symlinks. A link inside the root that points outside fails
        // the prefix check below.
        val canonical = runCatching { target.canonicalFile }.getOrElse {
            throw IllegalArgumentException("路径非法（含不可解析字符？）：$rel")
        }
        val rootCanon = root.canonicalFile.path
        val sep = File.separatorChar
        // The separator is appended before the prefix check, so a sibling like agentX cannot pass
        // as being under agent. Case is ignored only where the separator is a backslash.
        val ok = canonical.path.equals(rootCanon, ignoreCase = sep == '\\') ||
                canonical.path.startsWith(rootCanon + File.separator, ignoreCase = sep == '\\')
        if (!ok) throw IllegalArgumentException("路径越界：$rel")
        return canonical
    }

    fun sanitizeRel(root: File, rel: String): String {
        // Backslashes are normalised first, so "a\..\b" is split and caught by the ".." check.
        val s = rel.trim().replace('\\', '/')
        if (s.contains('\u0000')) throw IllegalArgumentException("路径含非法字符：$rel")
        // 剥掉前导 /（绝对路径按沙箱根处理）
        val trimmed = s.trimStart('/')
        val drive = Regex("^[A-Za-z]:")
        // Rejects drive prefixes such as "C:/x", whether or not leading slashes were present.
        if (drive.containsMatchIn(trimmed) || drive.containsMatchIn(s)) throw IllegalArgumentException("路径越界（不允许盘符绝对路径）：$rel")
        // 禁止 .. 上跳
        val parts = trimmed.split('/')
        // Only whole segments equal to ".." are refused, so "a..b" is allowed. "." segments are
        // removed later by canonicalisation.
        if (parts.any { it == ".." }) throw IllegalArgumentException("路径越界（不允许 .. 上跳）：$rel")
        return trimmed
    }

    /**
     * optString returns "" for a missing key, so absent and whitespace-only values fail the same
     * way.
     */
    fun reqString(obj: JSONObject, key: String): String =
        obj.optString(key).takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("缺少参数 $key")
}
