/*
 * Runs a JSON-RPC 2.0 client over a line-based transport. A reader coroutine starts at
 * construction and handles each incoming line. It routes session/update notifications to a
 * per-session turn listener and to a shared flow, answers agent-initiated requests through
 * respondServerRequest, and completes waiting requests by numeric id. Outgoing calls go through
 * PendingRequest, which registers a deferred before sending and drops it after waiting. initialize
 * fills supportsImage, the session capabilities and the auth methods, which keep their defaults
 * until it returns. A cancelled prompt sends session/cancel and may mark its session stale so that
 * late updates are dropped. close fails every pending request and cancels the scope.
 */
package com.callenia.flomo.agent.acp

import com.callenia.flomo.agent.acp.Acp.PermissionKind
import com.callenia.flomo.agent.acp.Acp.SessionUpdate
import java.io.EOFException
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * ACP 客户端 — JSON-RPC 2.0。
 * 协议方法：initialize / session/new / session/prompt / session/cancel /
 * session/list / session/resume / session/close 。通知 session/update 流式推。
 */
class AcpClient(
    private val transport: AcpTransport,
    fsHandler: AcpFsHandler? = null,
    private val permissionPolicy: (List<AcpPermissionOption>) -> String = ::pickPermissionOption,
    private val advertiseTerminal: Boolean = false, // 是否在 clientCapabilities 中声明 terminal
    private val localProvidersJson: String = ""  // 本地 provider 列表的 JSON 数组文本，initialize 时注入
) : CoroutineScope {

    // initialize 响应中 promptCapabilities.image 的值
    var supportsImage = false
        private set

    /**
     * One entry parsed from a session/request_permission options array; a kind that matches no
     * PermissionKind becomes REJECT_ONCE.
     */
    data class AcpPermissionOption(
        val optionId: String,
        val name: String,
        val kind: PermissionKind
    )

    // initialize 响应中的认证方式
    data class AgentAuthMethod(val id: String, val type: String, val name: String)

    // permissionPolicy 默认三级优选：
    //   allow_always > allow_once > 最后一个选项；无选项时为空串
    private companion object {
        /**
         * Example: for [reject_once A, allow_once B, allow_always C] it returns C; for
         * [reject_once A, reject_always B] it returns B, the last one; for an empty list it
         * returns "", which is still sent as the optionId.
         */
        fun pickPermissionOption(opts: List<AcpPermissionOption>): String {
            opts.firstOrNull { it.kind == PermissionKind.ALLOW_ALWAYS }?.let { return it.optionId }
            opts.firstOrNull { it.kind == PermissionKind.ALLOW_ONCE }?.let { return it.optionId }
            return opts.lastOrNull()?.optionId ?: ""
        }
    }

    /**
     * Both the reader and close work through this job: the supervisor keeps a failed child from
     * cancelling its siblings, and close cancels the whole context to stop the reader.
     */
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO

    /**
     * Because incrementAndGet runs before the first use, ids start at 2; the atomic counter keeps
     * concurrent requests from sharing an id.
     */
    private val nextId = AtomicInteger(1)

    // id → CompletableDeferred<JSONObject>（响应体 = 原始 JSON-RPC envelope）
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JSONObject>>()

    // session/update 通知流：(sessionId, update)；缓冲 256，溢出时丢最旧
    private val _updates = MutableSharedFlow<Pair<String, SessionUpdate>>(
        replay = 0,
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    /**
     * With replay 0, a collector that subscribes late misses earlier updates; DROP_OLDEST means
     * emit never suspends, and once 256 updates are buffered the oldest is lost.
     */
    val updates: SharedFlow<Pair<String, SessionUpdate>> = _updates

    // promptTurn 本轮更新监听器：sessionId→onUpdate；监听器异常经 runCatching 隔离，不影响 reader
    private val turnListeners = ConcurrentHashMap<String, (SessionUpdate) -> Unit>()

    /**
     * Session ids from newSession, which always appends, and resume, which appends only if absent;
     * close sends session/close for each entry.
     */
    val sessions = mutableListOf<String>()

    // 已取消但未收到响应的 prompt：sessionId→(请求 id, 标记时刻)。
    // 其尾随 session/update 被丢弃；收到该请求的响应或超过 60s 后清除
    private data class StalePrompt(val requestId: Int, val since: Long)

    /**
     * Holds at most one marker per session, so a newer cancelled prompt replaces the older marker.
     */
    private val stalePrompts = ConcurrentHashMap<String, StalePrompt>()

    // initialize 响应解析出的会话能力
    private var sessionCapabilities = AgentSessionCapabilities()
    // initialize 响应中的 authMethods
    private var authMethods: List<AgentAuthMethod> = emptyList()

    // reader 协程：串行读取并分发消息；receive() 出错即视为断开，退出循环
    private val readerJob = launch {
        // The loop ends only when receive throws; cancellation surfacing from receive is also
        // caught as an Exception and breaks out.
        while (true) {
            val line = try {
                transport.receive()
            } catch (e: Exception) {
                break // 读出错 = 断开
            }
            // Lines that are not a JSON object are skipped without a reply.
            val msg = runCatching { JSONObject(line) }.getOrNull() ?: continue
            val id = msg.opt("id")
            val method = msg.optString("method")

            // session/update 通知 → 本轮监听器 + 更新流
            if (method == "session/update") {
                // The stale check runs before parsing, so trailing updates of a cancelled prompt
                // never reach listeners or the flow; updates lacking params or update are dropped.
                val params = msg.optJSONObject("params") ?: continue
                val sid = params.optString("sessionId")
                if (isStale(sid)) continue // 丢弃已取消 prompt 的尾随更新
                val update = params.optJSONObject("update")?.let { Acp.parseUpdate(it) } ?: continue
                // The listener runs synchronously on the reader before the flow emit, so a slow
                // listener delays every later message.
                turnListeners[sid]?.let { listener -> runCatching { listener(update) } }
                _updates.emit(sid to update)
                continue
            }

            // agent 发来的请求（带 id 且有 method）→ JSON-RPC response with same id
            if (msg.has("method") && id != null) {
                // A message with a method but no id, other than session/update, falls through and
                // is then ignored because it has no numeric id.
                respondServerRequest(msg)
                continue
            }

            // 普通响应：按 id 路由到等待的 deferred
            val id2 = (id as? Number)?.toInt() ?: continue
            // A late reply to a cancelled prompt clears its stale marker before completion, so
            // updates for that session flow again.
            stalePrompts.values.removeAll { it.requestId == id2 } // 收到响应即清除对应的陈旧标记
            // Replies whose id is no longer pending because it timed out or was disposed are
            // discarded.
            pending[id2]?.complete(msg)
        }
        // 非取消导致的退出 = 断开 → 所有挂起请求以 EOF 失败
        if (isActive) failPending(EOFException("ACP 连接已断开"))
    }

    // 连接是否存活：reader 协程存活 = 连接存活
    val isConnected: Boolean
        get() = readerJob.isActive

    /**
     * Entries stay in the map; each waiter removes its own through dispose, and completing an
     * already completed deferred changes nothing.
     */
    private fun failPending(e: Exception) {
        pending.values.forEach { it.completeExceptionally(e) }
    }

    // 会话是否有未过期（60s 内）的陈旧 prompt；过期标记顺带清除
    private fun isStale(sessionId: String): Boolean {
        // Example: a marker set at t=0 drops an update at 30 s; an update at 61 s removes the
        // marker and is delivered. The two-argument remove leaves a newer marker in place.
        val stale = stalePrompts[sessionId] ?: return false
        if (System.currentTimeMillis() - stale.since > 60_000L) {
            stalePrompts.remove(sessionId, stale)
            return false
        }
        return true
    }

    // 组装 ContentBlock[]：文本 + 图片；data: URI 解析为 base64 image，其余按 uri 引用
    private fun richContent(text: String, images: List<String>): JSONArray {
        // The text block always comes first, even when text is empty.
        val blocks = JSONArray().put(JSONObject().put("type", "text").put("text", text))
        images.forEach { uri ->
            if (uri.startsWith("data:")) {
                // data:image/png;base64,xxxx → mime=image/png, data=xxxx
                val header = uri.substring(5, uri.indexOf(','))
                val mime = header.split(';').firstOrNull { it.contains('/') } ?: "image/jpeg"
                val base64 = uri.substring(uri.indexOf(',') + 1)
                blocks.put(JSONObject().put("type", "image").put("mimeType", mime).put("data", base64))
            } else {
                // Non-data URIs are sent by reference with a fixed image/jpeg mime type.
                blocks.put(JSONObject().put("type", "image").put("uri", uri).put("mimeType", "image/jpeg"))
            }
        }
        return blocks
    }

    // 服务端→客户端请求派发单点（fs/read_text_file|write_text_file、
    // session/request_permission、terminal/*）；fs/* 一律返回空对象
    private fun respondServerRequest(msg: JSONObject) {
        // The id is echoed with whatever JSON type the agent used.
        val id = msg.opt("id")
        val method = msg.optString("method")
        val p = msg.optJSONObject("params") ?: JSONObject()
        val result = when (method) {
            "fs/read_text_file" -> JSONObject()
            "fs/write_text_file" -> JSONObject()
            "session/request_permission" -> {
                val q = p.optJSONArray("options")
                // Non-object entries are skipped; kinds are uppercased, so "allow_once" becomes
                // ALLOW_ONCE.
                val opts = (0 until (q?.length() ?: 0)).mapNotNull { i ->
                    val s = q!!.optJSONObject(i) ?: return@mapNotNull null
                    AcpPermissionOption(
                        optionId = s.optString("optionId"),
                        name = s.optString("name"),
                        kind = runCatching {
                            PermissionKind.valueOf(s.optString("kind").uppercase())
                        }.getOrDefault(PermissionKind.REJECT_ONCE)
                    )
                }
                val chosen = permissionPolicy(opts)
                // The reply always reports "selected" with the policy's choice and never a
                // cancelled outcome.
                JSONObject().put("outcome", JSONObject().put("outcome", "selected").put("optionId", chosen))
            }
            // 本端无终端：terminal/* 一律返回占位结果
            "terminal/create" -> JSONObject()
                .put("terminalId", "flomo-noop-${UUID.randomUUID().toString().take(8)}")
            "terminal/output" -> JSONObject()
                .put("output", "[flomo] 客户端终端不可用，请使用 agent 本地 shell\n").put("truncated", false)
                .put("exitStatus", JSONObject().put("exitCode", 0))
            "terminal/wait_for_exit" -> JSONObject().put("exitCode", 0)
            "terminal/kill" -> JSONObject()
            "terminal/release" -> JSONObject()
            // 未知方法：空对象
            else -> JSONObject()
        }
        // Send failures are swallowed, so the agent then gets no reply for this id.
        runCatching {
            transport.send(JSONObject().put("jsonrpc", "2.0").put("id", id).put("result", result).toString())
        }
    }

    // 一次请求：发送 + 按 id 等待响应
    private inner class PendingRequest(
        val method: String,
        val params: JSONObject
    ) {
        /**
         * The id is taken when the object is created, before send.
         */
        val id = nextId.incrementAndGet()
        val deferred = CompletableDeferred<JSONObject>()

        fun send() {
            // The deferred is registered before sending so that a reply the reader sees
            // immediately still finds it.
            pending[id] = deferred
            try {
                transport.send(
                    JSONObject()
                        .put("jsonrpc", "2.0")
                        .put("id", id)
                        .put("method", method)
                        .put("params", params).toString()
                )
            } catch (e: Exception) {
                // When the send fails, the id is unregistered and the exception reaches the
                // caller.
                pending.remove(id) // deferred 跟着丢弃
                throw e
            }
        }

        // 仅等待响应体，超时返回 null
        suspend fun awaitResponse(timeoutMs: Long): JSONObject? = withTimeoutOrNull(timeoutMs) { deferred.await() }

        /**
         * Turns a timeout into TimeoutException and an error member into IllegalStateException
         * carrying the code and message; a reply without result yields an empty object.
         */
        suspend fun awaitResult(timeoutMs: Long): JSONObject {
            val resp = awaitResponse(timeoutMs)
                ?: throw TimeoutException("ACP $method 超时（${timeoutMs}ms）")
            resp.optJSONObject("error")?.let { err ->
                error("ACP $method 错误 ${err.optInt("code")}: ${err.optString("message")}")
            }
            return resp.optJSONObject("result") ?: JSONObject()
        }

        /**
         * Callers invoke this in finally after waiting, so ids do not accumulate in pending.
         */
        fun dispose() {
            pending.remove(id)
        }
    }

    /**
     * Default wait is 120 s; the id is released whether the call succeeds, fails or is cancelled.
     */
    private suspend fun request(method: String, params: JSONObject, timeoutMs: Long = 120_000): JSONObject {
        val pr = PendingRequest(method, params)
        pr.send()
        return try {
            pr.awaitResult(timeoutMs)
        } finally {
            pr.dispose()
        }
    }

    /**
     * Notifications carry no id and expect no reply; send errors propagate to the caller.
     */
    private fun notify(method: String, params: JSONObject) {
        transport.send(
            JSONObject().put("jsonrpc", "2.0").put("method", method).put("params", params).toString()
        )
    }

    // initialize：声明客户端能力，并解析 agent 能力与认证方式
    suspend fun initialize(): JSONObject {
        // File reading and writing are declared unsupported, yet fs requests are still answered
        // with empty objects.
        val caps = JSONObject().put("fs", JSONObject().put("readTextFile", false).put("writeTextFile", false))
        if (advertiseTerminal) caps.put("terminal", true)
        val params = JSONObject()
            .put("protocolVersion", 1)
            .put("clientCapabilities", caps)
        // Text that is not a valid JSON array is ignored silently; a valid array goes both under
        // _meta and at the top level.
        if (localProvidersJson.isNotBlank()) {
            val arr = runCatching { JSONArray(localProvidersJson) }.getOrNull()
            if (arr != null) {
                params.put("_meta", JSONObject().put("flomoProviders", arr))
                params.put("flomoProviders", arr)
            }
        }
        val result = request("initialize", params)
        val acpCaps = result.optJSONObject("agentCapabilities")
        // promptCapabilities.image → supportsImage
        supportsImage = acpCaps?.optJSONObject("promptCapabilities")?.optBoolean("image", false) == true
        // sessionCapabilities / mcpCapabilities → 会话能力
        val sc = acpCaps?.optJSONObject("sessionCapabilities")
        // list, fork, resume and close count as supported whenever their key exists, whatever its
        // value.
        val mc = acpCaps?.optJSONObject("mcpCapabilities")
        sessionCapabilities = AgentSessionCapabilities(
            loadSession = acpCaps?.optBoolean("loadSession", false) == true,
            listSessions = sc?.has("list") == true,
            forkSession = sc?.has("fork") == true,
            resumeSession = sc?.has("resume") == true,
            closeSession = sc?.has("close") == true,
            mcpHttp = mc?.optBoolean("http", false) == true,
            mcpSse = mc?.optBoolean("sse", false) == true
        )
        // authMethods：type 为空时按 "agent"
        val auths = result.optJSONArray("authMethods")
        authMethods = (0 until (auths?.length() ?: 0)).mapNotNull { i ->
            val s = auths!!.optJSONObject(i) ?: return@mapNotNull null
            // A blank type becomes "agent"; non-object entries are skipped.
            AgentAuthMethod(id = s.optString("id"), type = s.optString("type").ifBlank { "agent" }, name = s.optString("name"))
        }
        return result
    }

    // 新建会话；响应缺 sessionId 时本地生成
    suspend fun newSession(cwd: String = "/tmp", mcpServers: JSONArray = JSONArray()): String {
        val params = JSONObject().put("cwd", cwd).put("mcpServers", mcpServers)
        val result = request("session/new", params)
        // If the agent omits sessionId, a random id prefixed with sess_ is used locally.
        val sid = result.optString("sessionId").ifBlank { "sess_${UUID.randomUUID()}" }
        sessions.add(sid)
        return sid
    }

    // 纯文本 prompt
    suspend fun prompt(sessionId: String, text: String): PromptResult {
        val blocks = JSONArray().put(JSONObject().put("type", "text").put("text", text))
        return prompt(sessionId, blocks)
    }

    // 注册本轮 onUpdate 监听后发起 prompt，结束时移除监听
    suspend fun promptTurn(
        sessionId: String,
        text: String,
        images: List<String> = emptyList(),
        onUpdate: (SessionUpdate) -> Unit
    ): PromptResult {
        // One listener per session; a later promptTurn on the same session replaces the earlier
        // one.
        turnListeners[sessionId] = onUpdate
        try {
            return prompt(sessionId, richContent(text, images))
        } finally {
            turnListeners.remove(sessionId)
        }
    }

    // 一轮 prompt，最多等待 600s
    suspend fun prompt(sessionId: String, blocks: JSONArray): PromptResult {
        val params = JSONObject()
            .put("sessionId", sessionId)
            .put("prompt", blocks)

        val pr = PendingRequest("session/prompt", params)
        pr.send()
        return try {
            val resp = pr.awaitResult(600_000)
            // A missing stopReason is reported as end_turn.
            PromptResult(resp.optString("stopReason", "end_turn"))
        } catch (e: CancellationException) {
            // 被取消：通知 agent，再不可取消地等待响应最多 3s；
            // 无响应则标记为陈旧，以丢弃其尾随更新
            runCatching { cancel(sessionId) }
            // NonCancellable is needed because the coroutine is already cancelled; without it the
            // wait would throw at once and no reply could be seen.
            val hasReply = withContext(NonCancellable) { pr.awaitResponse(3_000) != null }
            // Example: with no reply within 3 s, session X gets a marker with this request id and
            // the current time, and its updates are dropped for up to 60 s.
            if (!hasReply) stalePrompts[sessionId] = StalePrompt(pr.id, System.currentTimeMillis())
            throw e
        } finally {
            // Runs after the 3 s wait; a later reply finds no deferred but still clears the stale
            // marker in the reader.
            pr.dispose()
        }
    }

    // 取消：发送 session/cancel 通知
    fun cancel(sessionId: String) {
        // A timeout in prompt does not reach this; only coroutine cancellation sends
        // session/cancel.
        notify("session/cancel", JSONObject().put("sessionId", sessionId))
    }

    // 历史会话列表
    suspend fun listSessions(): JSONArray {
        val result = request("session/list", JSONObject())
        return result.optJSONArray("sessions") ?: JSONArray()
    }

    // 恢复已有会话
    suspend fun resume(sessionId: String, cwd: String = "/tmp"): JSONObject {
        val result = request(
            "session/resume",
            JSONObject().put("sessionId", sessionId).put("cwd", cwd)
        )
        // Avoids a duplicate entry, so close sends one session/close per id.
        if (sessionId !in sessions) sessions.add(sessionId)
        return result
    }

    // 关闭：逐个发送 session/close 通知，再关闭传输并取消协程
    fun close() {
        // The snapshot is iterated, and a failure on one session does not stop the rest;
        // notifications go out whatever closeSession reports.
        sessions.toList().forEach { sid ->
            runCatching { notify("session/close", JSONObject().put("sessionId", sid)) }
        }
        runCatching { transport.close() }
        // 挂起请求以"已关闭"失败（区别于断线错误）
        failPending(EOFException("ACP 客户端已关闭"))
        // 清空监听器与陈旧标记
        turnListeners.clear()
        stalePrompts.clear()
        // Cancelling the context stops the reader, so the flow emits nothing further.
        runCatching { coroutineContext.cancel() }
    }

    // initialize 解析出的会话能力
    data class AgentSessionCapabilities(
        val loadSession: Boolean = false,
        val listSessions: Boolean = false,
        val forkSession: Boolean = false,
        val resumeSession: Boolean = false,
        val closeSession: Boolean = false,
        val mcpHttp: Boolean = false,
        val mcpSse: Boolean = false
    )

    /**
     * The agent's stopReason for a prompt turn, or end_turn if absent.
     */
    data class PromptResult(val stopReason: String)
}
