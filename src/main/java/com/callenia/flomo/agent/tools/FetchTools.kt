/*
 * Gives the agent two network tools: fetch.url reads a web page or API answer as text (HTML reduced
 * to its readable text), and fetch.download saves a URL's body into the sandbox's downloads folder
 * (<filesDir>/agent/downloads), where the fs.* tools can read it.
 */
package com.callenia.flomo.agent.tools

import android.content.Context
import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.agent.core.ToolRegistry
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** 远程层工具：fetch.url / fetch.download。 */
object FetchTools {

    /**
     * One client serves both tools: 15 s to connect, 60 s between reads.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Every schema has a required string url; extra adds more optional properties next to it.
     */
    private fun urlSchema(extra: JSONObject.() -> Unit = {}) = JSONObject().put("type", "object")
        .put("properties", JSONObject().put("url", JSONObject().put("type", "string").put("description", "http(s) 地址")).apply(extra))
        .put("required", JSONArray(listOf("url")))

    private fun request(url: String): Request {
        require(url.startsWith("http://") || url.startsWith("https://")) { "只支持 http(s) 地址：$url" }
        return Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Android) flomo-agent").build()
    }

    fun register(context: Context) {
        ToolRegistry.register(object : AgentTool {
            override val name = "fetch.url"
            override val description = "抓取网页/接口内容并返回文本（HTML 去标签），maxChars 默认 6000。"
            override val schema = urlSchema { put("maxChars", JSONObject().put("type", "integer")) }
            override suspend fun execute(arguments: JSONObject): String {
                val url = FsTools.reqString(arguments, "url")
                http.newCall(request(url)).execute().use { resp ->
                    val type = resp.header("Content-Type").orEmpty()
                    // The whole body is read into memory before it is truncated.
                    val raw = resp.body?.string().orEmpty()
                    // A body is treated as HTML when Content-Type says so or when it starts with
                    // "<", so untyped HTML is still stripped.
                    val text = if (type.contains("html") || raw.trimStart().startsWith("<")) htmlToText(raw) else raw
                    // maxChars is clamped to 200..20000, so a request for 50 gets 200.
                    val max = arguments.optInt("maxChars", 6000).coerceIn(200, 20000)
                    // Non-2xx replies are still returned as text; the first line gives the status
                    // code and content type.
                    return "HTTP ${resp.code} $type\n" + (if (text.length > max) text.take(max) + "\n…(截断)" else text)
                }
            }
        })

        ToolRegistry.register(object : AgentTool {
            override val name = "fetch.download"
            override val description = "下载 URL 到沙箱 downloads/ 目录（可指定 name 文件名），返回沙箱相对路径与大小。"
            override val schema = urlSchema { put("name", JSONObject().put("type", "string")) }
            override suspend fun execute(arguments: JSONObject): String {
                val url = FsTools.reqString(arguments, "url")
                val root = FsTools.root(context)
                val name = arguments.optString("name").ifBlank { url.substringBefore('?').trimEnd('/').substringAfterLast('/') }.ifBlank { "download.bin" }
                // The file always goes under downloads/ in the sandbox, and FsTools.resolve maps
                // that path onto the root.
                val target = FsTools.resolve(root, "downloads/$name")
                http.newCall(request(url)).execute().use { resp ->
                    if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                    target.parentFile?.mkdirs()
                    resp.body!!.byteStream().use { input -> target.outputStream().use { input.copyTo(it) } }
                }
                // Reports the path relative to the sandbox root and the size on disk after the
                // copy.
                return "已下载 ${target.relativeTo(root).path} (${target.length()}B)"
            }
        })
    }

    /** 粗略 HTML → 文本：去 script/style 与标签，解常见实体，压缩空白。 */
    fun htmlToText(html: String): String = html
        .replace(Regex("(?is)<(script|style|noscript)[^>]*>.*?</\\1>"), " ")
        .replace(Regex("(?i)<br\\s*/?>|</(p|div|li|h[1-6]|tr)>"), "\n")
        .replace(Regex("<[^>]+>"), " ")
        .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")
        .replace(Regex("[ \\t\\x0B\\f\\r]+"), " ")
        .replace(Regex("\\n\\s*\\n+"), "\n")
        .trim()
}
