/*
 * Connects the agent to MCP servers over three transports and exposes each server's tools as
 * AgentTool entries. The transports are plain HTTP POSTs, a child process spoken to one line at a
 * time on stdin/stdout, and a long-lived SSE stream paired with POSTs. Every attach function
 * follows the same sequence: initialize, a fire-and-forget notifications/initialized where sent,
 * tools/list, then registerTools with a transport-specific caller lambda. Session ids, process
 * handles, the SSE session and id counters live on this object and are shared by all calls.
 * registeredNames is shared across transports, so attaching through any transport removes the
 * tools from the previous attach.
 */
package com.callenia.flomo.agent.mcp

import android.content.Context
import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.agent.core.ToolRegistry
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.EOFException
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 通用 MCP（Model Context Protocol）网关 —— 覆盖 Streamable-HTTP、stdio 与 SSE 三种传输：
 *
 * ## Streamable-HTTP
 * 1. [attach]：initialize 握手 → tools/list → 把远端动态工具注册进 [ToolRegistry]
 *    （名字加 `mcp.` 前缀，避免与内置工具撞名）。
 * 2. 注册到 ToolRegistry 的工具，其 `execute()` 内部转发一次 tools/call JSON-RPC 并取回结果。
 *
 * ## stdio
 * [attachStdio]：[ProcessBuilder] 拉起 MCP server 子进程，在 stdin/stdout 上以
 * 换行分隔的 JSON-RPC 2.0 通信。启动命令先经 [validateStdioCommand] 校验。
 * 初始化握手 → tools/list → 注册，与 HTTP 同一套工具转换。
 * 已连接的 stdio 进程由 [disconnectStdio] 关闭。
 *
 * ## SSE 传输
 * [attachSse]：根据 server URL 连接一条**长连 SSE 流**，等服务端推送
 * `endpoint` 事件拿到后续 POST 的端点 URL，再把 `initialize` / `tools/list` 等 JSON-RPC
 * 请求 POST 过去，并从同一条 SSE 流上异步接收响应（按 id 匹配）。
 *
 * 只用 OkHttp + org.json。
 */
object McpGateway {

    /**
     * Shared by HTTP calls and by every SseSession; OkHttp's read timeout applies to each socket
     * read, so each SseSession opens its long-lived stream through a derived client without a read
     * timeout, and a silent stream stays open.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    val json: MediaType = "application/json".toMediaType()

    /**
     * URL whose initialize handshake last succeeded; attach compares against it to decide whether
     * to skip the handshake.
     */
    @Volatile
    var connectedUrl: String? = null

    /**
     * Last Mcp-Session-Id returned by the server; rpc echoes it on every request and overwrites it
     * whenever a response carries a new one.
     */
    @Volatile
    var sessionId: String? = null

    /** 本会话注册的 MCP 工具名（用于重连时先清干净再注册）。读写时以自身为锁 */
    val registeredNames = mutableListOf<String>()
    /**
     * JSON-RPC id counter for the HTTP transport, incremented once per rpc call; notifications
     * carry no id and do not consume one.
     */
    var nextId = 1

    /** stdio 传输的子进程句柄 / 写入端 */
    @Volatile
    var stdioProc: Process? = null
    /**
     * Set together with stdioReader in attachStdio and cleared together in disconnectStdio.
     */
    var stdioWriter: BufferedWriter? = null
    /**
     * Ids for stdio requests; stdioRpc relies on them to pick its own response out of the child's
     * output.
     */
    var stdioNextId = 1

    /** SSE 传输的会话句柄（长连流 + POST 端点） */
    @Volatile
    var sseSession: SseSession? = null
    /**
     * Ids for SSE requests, handed to SseSession.rpc through its idGen lambda.
     */
    var sseNextId = 1

    /** 「POST 请求 + SSE 响应」的配对句柄：服务端把 JSON-RPC 响应推进长连流，
     *  [rpc] 用同一个 id 的 [CompletableDeferred] 等到它为止。 */
    class SseSession(
        val streamUrl: String,
        val http: OkHttpClient,
    ) {
        /**
         * Filled in by the reader thread once the endpoint payload arrives; attachSse polls it and
         * rpc refuses to send while it is null.
         */
        @Volatile
        var postUrl: String? = null

        /** id → 等响应的 deferred（同一条流上异步消息按 id 匹配） */
        val messages = ConcurrentHashMap<Int, CompletableDeferred<JSONObject>>()
        /**
         * Checked by the reader loop between lines and by the failure handler, so after close()
         * the thread stops at the next line or stream end and its errors are no longer pushed to
         * waiting callers.
         */
        @Volatile
        var closed = false
        val thread: Thread

        /**
         * Constructing the session immediately starts a daemon thread that GETs the stream and
         * parses it line by line.
         */
        init {
            thread = Thread {
                try {
                    val req = Request.Builder()
                        .url(streamUrl)
                        .header("Accept", "text/event-stream")
                        .build()
                    val resp = http.newBuilder().readTimeout(0, TimeUnit.SECONDS).build().newCall(req).execute()
                    resp.use { r ->
                        require(r.isSuccessful) { "SSE HTTP ${r.code}" }
                        val reader = r.body!!.byteStream().bufferedReader()
                        // Data lines are trimmed and concatenated without separators until a blank
                        // line ends the event; for example data:{"a": followed by data:1} yields
                        // {"a":1}.
                        var dataBuf = StringBuilder()
                        var curEvent = ""
                        while (!closed) {
                            val line = reader.readLine() ?: break
                            when {
                                line.startsWith("event:") -> curEvent = line.removePrefix("event:").trim()
                                line.startsWith("data:") -> dataBuf.append(line.removePrefix("data:").trim())
                                line.isBlank() -> {
                                    // 事件边界：dispatch
                                    val data = dataBuf.toString()
                                    dataBuf = StringBuilder()
                                    // A payload is taken as the POST endpoint either when the
                                    // event is named endpoint or when it looks like a path or URL,
                                    // even if no event line preceded it.
                                    if (curEvent == "endpoint" || data.startsWith("/") || data.startsWith("http")) {
                                        // endpoint 事件：给出后续 POST 目标 URL
                                        postUrl = absUrl(streamUrl, data)
                                    } else if (data.contains("jsonrpc")) {
                                        // Unparseable payloads are dropped; only messages with a
                                        // numeric id complete a waiting deferred, so notifications
                                        // and ids nobody waits for are ignored.
                                        val msg = runCatching { JSONObject(data) }.getOrNull()
                                        if (msg != null) {
                                            val id = msg.opt("id")
                                            if (id is Number) messages[id.toInt()]?.complete(msg)
                                        }
                                    }
                                    // Reset per event so a name does not carry over into a
                                    // following event that has none.
                                    curEvent = ""
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A failure while the session is open, such as an HTTP error, read timeout or
                    // dropped stream, fails every pending deferred with the same exception, which
                    // rpc then rethrows from getCompleted.
                    if (!closed) {
                        messages.values.forEach { it.completeExceptionally(e) }
                    }
                }
            }.apply { isDaemon = true; start() }
        }

        fun absUrl(base: String, ref: String): String = try {
            URI(base).resolve(ref).toString()
        } catch (e: Exception) {
            ref
        }

        /** POST 一个请求并阻塞等 SSE 响应。[idGen] 由上层提供。 */
        @Synchronized
        fun rpc(method: String, params: JSONObject, idGen: () -> Int): JSONObject {
            val url = postUrl ?: error("SSE endpoint 未就绪（未收到 endpoint 事件）")
            val id = idGen()
            val gate = CompletableDeferred<JSONObject>()
            // The deferred is registered before the POST, so a response pushed on the stream
            // before execute returns still finds its waiter.
            messages[id] = gate
            val body = JSONObject().put("jsonrpc", "2.0").put("id", id)
                .put("method", method).put("params", params).toString()
            val req = Request.Builder().url(url)
                .header("Content-Type", "application/json")
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // The POST response body is closed unread; the JSON-RPC reply arrives on the stream
            // instead.
            val resp = http.newCall(req).execute()
            resp.close()
            // 阻塞等响应（最多 30s）
            var waited = 0L
            // Polls every 50 ms for up to 30 000 ms, at most 600 checks; because the method is
            // synchronized on the session, only one request per session waits at a time.
            while (!gate.isCompleted && waited < 30_000) {
                Thread.sleep(50); waited += 50
            }
            if (!gate.isCompleted) throw TimeoutException("SSE $method 超时")
            // Throws here if the reader thread completed the deferred exceptionally.
            val msg = gate.getCompleted()
            messages.remove(id)
            msg.optJSONObject("error")?.let { e ->
                error("MCP SSE $method 错误: ${e.optString("message")}")
            }
            // Unlike the top-level rpc, this returns the result object itself, not the whole
            // envelope.
            return msg.optJSONObject("result") ?: JSONObject()
        }

        fun close() { closed = true }
    }

    // ── JSON-RPC over HTTP ──────────────────────────────────────────

    /** 发一次 JSON-RPC 请求，兼容纯 JSON 与 text/event-stream（SSE）两种响应 */
    fun rpc(url: String, method: String, params: JSONObject): JSONObject {
        // Ids come from nextId, shared by every HTTP call regardless of URL.
        val body = JSONObject().put("jsonrpc", "2.0").put("id", nextId++)
            .put("method", method).put("params", params).toString()
        // The session header is sent only once a server has issued one; after attach clears
        // sessionId, the initialize request goes without it.
        val req = Request.Builder()
            .url(url)
            .header("Accept", "application/json, text/event-stream")
            .apply { sessionId?.let { header("Mcp-Session-Id", it) } }
            .post(body.toRequestBody(json))
            .build()
        // The session id is picked up before the success check, so even a failing response can
        // replace it.
        http.newCall(req).execute().use { resp ->
            resp.header("Mcp-Session-Id")?.let { sessionId = it }
            val ct = resp.header("Content-Type") ?: ""
            // The body is read before the status check so the error message can include its first
            // 120 characters.
            val text = resp.body?.string().orEmpty()
            require(resp.isSuccessful) { "MCP HTTP ${resp.code}: ${text.take(120)}" }
            // For an event-stream reply the data: lines of each event are trimmed and joined with no
            // separator, and the event carrying a result or error is parsed as one JSON object.
            return if (ct.contains("text/event-stream")) {
                // SSE：按事件拼接 data: 行，取携带 result/error 的那个
                val data = text.split(Regex("\\r?\\n\\r?\\n"))
                    .map { ev -> ev.lines().filter { it.startsWith("data:") }.joinToString("") { it.removePrefix("data:").trim() } }
                    .firstOrNull { ev -> runCatching { JSONObject(ev).let { it.has("result") || it.has("error") } }.getOrDefault(false) }
                    ?: text.lines().filter { it.startsWith("data:") }.joinToString("") { it.removePrefix("data:").trim() }
                // The whole envelope is returned, so callers unwrap result themselves and an error
                // member is not turned into an exception here.
                JSONObject(data)
            } else JSONObject(text)
        }
    }

    // ── 连接与注册 ──────────────────────────────────────────────────

    /**
     * 连接 MCP server 并注册其工具，返回连接摘要（含注册的工具名）。
     */
    suspend fun attach(context: Context, url: String): String = withContext(Dispatchers.IO) {
        // ① 若已连同一 URL，跳过 initialize（依赖 sessionId）
        if (connectedUrl != url) {
            // Cleared so initialize starts a new session instead of reusing the previous server's
            // id; the response header then fills it in.
            sessionId = null
            val init = rpc(url, "initialize", JSONObject()
                .put("protocolVersion", "2025-06-18")
                .put("capabilities", JSONObject())
                .put("clientInfo", JSONObject().put("name", "flomo-agent").put("version", "1.0")))
            init.optJSONObject("error")?.let { e -> error("MCP HTTP initialize 错误: ${e.optString("message")}") }
            // notifications/initialized（无需等待）
            runCatching {
                // Sent with the freshly captured session id and without an id field; any failure
                // is swallowed and the response is closed unread.
                http.newCall(
                    Request.Builder().url(url)
                        .header("Accept", "application/json, text/event-stream")
                        .apply { sessionId?.let { header("Mcp-Session-Id", it) } }
                        .post(JSONObject().put("jsonrpc", "2.0")
                            .put("method", "notifications/initialized").toString()
                            .toRequestBody(json)).build()
                ).execute().close()
            }
            // Set only after initialize returned, so a failed handshake is retried on the next
            // attach.
            connectedUrl = url
            init.optJSONObject("serverInfo")
        }

        // ② 拉工具列表
        val listRes = rpc(url, "tools/list", JSONObject())
        listRes.optJSONObject("error")?.let { e -> error("MCP HTTP tools/list 错误: ${e.optString("message")}") }
        val list = listRes.optJSONObject("result")
        // A missing result or tools array registers nothing, which still clears the previously
        // registered tools.
        val tools = list?.optJSONArray("tools") ?: JSONArray()

        // ③ 注册远端工具（统一先反注册再注册，幂等）
        val count = registerTools(url, tools) { name, args ->
            val call = JSONObject().put("name", name).put("arguments", args)
            // Each tool call is a fresh HTTP rpc against the same URL and uses whatever sessionId
            // is current at call time; the tool's content sits under the envelope's result.
            val res = rpc(url, "tools/call", call)
            res.optJSONObject("error")?.let { e -> error("MCP HTTP tools/call 错误: ${e.optString("message")}") }
            extractToolResult(res.optJSONObject("result") ?: JSONObject())
        }

        "MCP 已连接 $url，注册 $count 个工具: ${registeredNames.joinToString(", ")}"
    }

    // ── stdio 传输 ──────────────────────────────────────────────────

    /**
     * 校验 stdio 启动命令：第一段若带路径，必须位于 App 私有目录（filesDir 或 dataDir）内且可执行。
     * 返回错误描述，合法时返回 null。
     */
    fun validateStdioCommand(context: Context, command: String): String? {
        val cmd = command.trim()
        // Splits on runs of whitespace with no quoting; attachStdio uses the same split, so the
        // head checked here is the program that starts.
        val parts = cmd.split(Regex("\\s+"))
        val head = parts.firstOrNull() ?: return "空命令"
        // 第一段带路径时必须位于 App 内部存储
        if (head.contains("/")) {
            // A head without a slash, such as a bare program name, skips every check below and the
            // command is accepted.
            val f = File(head)
            // canonicalPath resolves .. segments and symlinks, so a path like files/../../x is
            // judged by where it really points.
            val path = runCatching { f.canonicalPath }.getOrElse {
                return "不可执行或不存在：${f.absolutePath}"
            }
            val priv = runCatching { context.filesDir.canonicalPath }
                .getOrDefault(context.filesDir.absolutePath)
            val ai = runCatching { File(context.applicationInfo.dataDir).canonicalPath }
                .getOrDefault(context.applicationInfo.dataDir)
            // The trailing slash stops a sibling such as files2 from passing a prefix check
            // against files; the directory path itself does not match either.
            if (!path.startsWith("$priv/") && !path.startsWith("$ai/")) {
                return "stdio 命令路径必须在 App 私有目录内（$priv），拒绝：$path"
            }
            // canExecute is also false for a missing file, hence the shared message.
            if (!f.canExecute()) return "不可执行或不存在：${f.absolutePath}"
        }
        return null
    }

    /**
     * 与子进程交换一次 JSON-RPC：写一行请求、读到匹配 id 的一行响应。
     * 整个方法同步执行，避免并发请求交错读写。
     */
    @Synchronized
    fun stdioRpc(method: String, params: JSONObject): JSONObject {
        // The process handle only signals connection state; the writer and reader set next to it
        // do the I/O.
        stdioProc ?: error("stdio MCP 未连接")
        val id = stdioNextId++
        val w = stdioWriter!!
        val req = JSONObject().put("jsonrpc", "2.0").put("id", id)
            .put("method", method).put("params", params).toString()
        // One request per line, flushed at once so the child sees it before the read loop starts
        // blocking.
        w.write(req)
        w.newLine()
        w.flush()

        // stdio JSON-RPC：逐行读取，跳过空行与非 JSON 行
        val rd = stdioReader!!
        // Reads block until the child writes; the loop ends only on the matching response, an
        // error, or end of stream, and because of the lock every other stdio call waits meanwhile.
        while (true) {
            val line = rd.readLine()
                ?: throw EOFException("MCP stdio 进程退出")
            if (line.isBlank()) continue
            val msg = runCatching { JSONObject(line) }.getOrNull() ?: continue
            // 跳过服务端发的通知/id 不匹配的消息
            if (msg.opt("id") != id) continue
            msg.optJSONObject("error")?.let { e ->
                error("MCP stdio $method 错误: ${e.optString("message")}")
            }
            // Returns the result object directly; a missing result yields an empty object.
            return msg.optJSONObject("result") ?: JSONObject()
        }
    }

    /** stdio 子进程的读取端（与 [stdioWriter] 对应） */
    var stdioReader: BufferedReader? = null

    /**
     * 校验命令后拉起 MCP server 子进程，握手并注册远端工具。
     */
    suspend fun attachStdio(context: Context, command: String): String =
        withContext(Dispatchers.IO) {
            // Validation runs before the old process is torn down, so an invalid command leaves an
            // existing stdio connection running.
            val err = validateStdioCommand(context, command)
            if (err != null) throw IllegalArgumentException(err)

            // 同一时刻只会有一个 stdio，先断旧
            disconnectStdio()

            val cmdline = command.trim().split(Regex("\\s+"))
            val pb = ProcessBuilder(cmdline)
            pb.redirectErrorStream(true)
            // Started without a shell, so pipes or redirections in the command are passed to the
            // program as plain arguments.
            val proc = pb.start().also { stdioProc = it }
            stdioReader = BufferedReader(InputStreamReader(proc.inputStream, Charsets.UTF_8))
            stdioWriter = BufferedWriter(OutputStreamWriter(proc.outputStream, Charsets.UTF_8))

            // stdioRpc needs stdioProc, stdioWriter and stdioReader, all assigned above, before
            // this first call.
            runCatching {
                stdioRpc("initialize", JSONObject()
                    .put("protocolVersion", "2025-06-18")
                    .put("capabilities", JSONObject())
                    .put("clientInfo", JSONObject().put("name", "flomo-agent").put("version", "1.0")))
            }.onFailure { disconnectStdio() }.getOrThrow()
            // notifications/initialized
            runCatching {
                // The notification goes straight to the writer, outside stdioRpc, because it has
                // no id and expects no reply line.
                val w = stdioWriter!!
                w.write(JSONObject().put("jsonrpc", "2.0")
                    .put("method", "notifications/initialized").toString())
                w.newLine(); w.flush()
            }

            // tools comes straight from stdioRpc's result, whereas attach has to unwrap result
            // from the HTTP envelope.
            val list = stdioRpc("tools/list", JSONObject()).optJSONArray("tools") ?: JSONArray()
            val count = registerTools(command, list) { name, args ->
                val call = JSONObject().put("name", name).put("arguments", args)
                // Tool calls go through the synchronized stdioRpc, so concurrent agent calls are
                // serialized on the one pipe.
                val res = stdioRpc("tools/call", call)
                extractToolResult(res)
            }
            "MCP stdio 已连接，注册 $count 个工具"
        }

    /** 关闭 stdio 子进程并清空读写句柄 */
    fun disconnectStdio() {
        // Any exception from destroy is swallowed so the handles below are still cleared.
        runCatching { stdioProc?.destroy() }
        stdioProc = null
        stdioWriter = null
        stdioReader = null
    }

    // ── SSE 传输 ────────────────────────────────────────────────────

    /**
     * 连接 SSE-传输的 MCP server。
     *
     * 协议：GET 这个 URL 建立长连 SSE 流 → 服务端以 `event: endpoint` 推一个 POST 目标
     * URL → 后续 JSON-RPC 请求 POST 到那里 → 响应从同一条 SSE 流异步回。
     */
    suspend fun attachSse(context: Context, url: String): String =
        withContext(Dispatchers.IO) {
            // Any previous session is only marked closed; its reader thread ends at its next line
            // or when its stream ends.
            disconnectSse()
            val session = SseSession(url, http)
            // 等 endpoint 就绪（最多 10s）
            val deadline = System.currentTimeMillis() + 10_000
            // Polls every 100 ms for up to 10 s while the reader thread waits for the endpoint
            // payload.
            while (session.postUrl == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(100)
            }
            if (session.postUrl == null) {
                session.close()
                error("SSE 未收到 endpoint 事件: $url")
            }

            // 用本 session 完成 initialize → tools/list（id 由 sseNextId 管理）
            sseSession = session
            val initParams = JSONObject()
                .put("protocolVersion", "2025-06-18")
                .put("capabilities", JSONObject())
                .put("clientInfo", JSONObject().put("name", "flomo-agent").put("version", "1.0"))
            // The initialize result is ignored; only a thrown error or timeout matters here.
            session.rpc("initialize", initParams) { sseNextId++ }

            val list = session.rpc("tools/list", JSONObject()) { sseNextId++ }
                .optJSONArray("tools") ?: JSONArray()
            // The caller captures this session object, not the sseSession field, so registered
            // tools keep using it even after a later disconnectSse.
            val count = registerTools(url, list) { name, args ->
                val call = JSONObject().put("name", name).put("arguments", args)
                // Each call takes a new id from sseNextId and waits up to 30 s on the stream.
                extractToolResult(session.rpc("tools/call", call) { sseNextId++ })
            }
            "MCP SSE 已连接 $url，注册 $count 个工具"
        }

    /** 标记 SSE 会话关闭并清空句柄 */
    fun disconnectSse() { sseSession?.close(); sseSession = null }

    // ── 公共：工具注册 / 结果抽取（各传输共用）────────────────────

    /**
     * 把 [tools] 数组里的 MCP tool 描述注册为 AgentTool 的单一入口。
     *
     * [caller] 负责把「MCP 工具名 + 入参」转成一次真实 tools/call 并返回文本结果。
     *
     * 返回 [tools] 数组的长度。会先反注册上次会话注册的工具（幂等挂载）。
     */
    fun registerTools(
        sourceLabel: String,
        tools: JSONArray,
        caller: (name: String, args: JSONObject) -> String,
    ): Int {
        // Holds the lock for the whole swap so two attaches cannot interleave their unregister and
        // register steps; the list is shared by every transport.
        synchronized(registeredNames) {
            // 先清上次会话的动态工具，再重新注册
            for (old in registeredNames) ToolRegistry.unregister(old)
            registeredNames.clear()

            for (i in 0 until tools.length()) {
                // Non-object entries are skipped but still counted in the returned length.
                val t = tools.optJSONObject(i) ?: continue
                val toolName = t.optString("name")
                // A blank description becomes MCP tool followed by the name; a missing name
                // becomes an empty string and the registered name is then just mcp.
                val desc = t.optString("description").ifBlank { "MCP tool $toolName" }
                val props = t.optJSONObject("inputSchema")?.optJSONObject("properties")
                // The mcp. prefix keeps remote tools apart from built-in ones; two remote tools
                // with the same name get the same registered name.
                val regName = "mcp.$toolName"

                ToolRegistry.register(object : AgentTool {
                    override val name = regName
                    override val description = "[MCP] $desc"
                    override val schema: JSONObject = JSONObject()
                        .put("type", "object")
                        .put(
                            "properties", JSONObject().apply {
                                // Each property keeps its schema from inputSchema (so numbers stay
                                // numbers); a non-object entry falls back to a string.
                                props?.keys()?.forEach { k -> put(k, props.optJSONObject(k) ?: JSONObject().put("type", "string")) }
                            },
                        )

                    /**
                     * 调用失败不上抛：最多尝试 3 次，两次重试前分别等待 300ms、600ms；
                     * 仍失败则返回 `error: …` 文本，交给 Agent 决定下一步。
                     */
                    override suspend fun execute(params: JSONObject): String {
                        var lastErr: Exception? = null
                        // The return inside repeat leaves execute on the first success; delay
                        // suspends between attempts rather than sleeping.
                        repeat(3) { attempt ->
                            try {
                                return caller(toolName, params)
                            } catch (e: Exception) {
                                lastErr = e
                                if (attempt < 2) delay(300L * (attempt + 1))
                            }
                        }
                        // A null message falls back to the exception's own toString.
                        return "error: MCP $toolName 调用失败（已自动重试 3 次）: ${lastErr?.message ?: lastErr}"
                    }
                })
                registeredNames.add(regName)
            }
        }

        // The array length, not the number actually registered.
        return tools.length()
    }

    /** 从 tools/call 结果里抽出文本内容（content 数组里的 text 块拼起来） */
    fun extractToolResult(res: JSONObject): String {
        // Non-text blocks such as images are dropped and text blocks are joined with newlines, so
        // two text blocks a and b give a, a newline, then b.
        val content = res.optJSONArray("content")
        val text = if (content != null) {
            (0 until content.length()).mapNotNull { idx ->
                val c = content.optJSONObject(idx)
                if (c?.optString("type") == "text") c.optString("text") else null
            }.joinToString("\n")
        } else {
            // Without a content array the whole result object is returned as JSON text.
            res.toString()
        }
        // MCP tools/call 返回 isError: true 时，加 error: 前缀透传给 Agent
        return if (res.optBoolean("isError")) "error: $text" else text
    }
}
