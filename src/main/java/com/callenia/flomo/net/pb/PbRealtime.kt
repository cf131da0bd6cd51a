/*
 * Keeps a PocketBase realtime SSE connection alive and turns its messages into record events.
 * subscribe stores the topic set and either starts a single loop coroutine or cancels the live
 * stream so that the loop reconnects with the new set. Each loop pass runs connectOnce. That call
 * opens the stream, waits for PB_CONNECT to get a client id, then posts the topics through
 * subscribeAll. Matching messages go to events. A pass that subscribed emits onResync and resets
 * the backoff.
 */
package com.callenia.flomo.net.pb

import java.net.Proxy
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * PocketBase SSE 实时同步客户端。
 *  - GET /api/realtime 建立 SSE，收到 PB_CONNECT 拿 clientId；
 *  - auth() 非空 → POST /api/realtime 订阅；空 → 不连接；
 *  - 事件按 topic 过滤后发到 events（SharedFlow）；
 *  - 断线自退避重连，每次连接订阅成功过则 emit onResync。
 * JWT 通过 auth() 注入。
 */
class PbRealtime(
    private val pb: PocketBase,
    private val auth: () -> String?   // JWT token；null → 不连接；非空 → POST /api/realtime 订阅
) {
    /**
     * A read timeout of 0 turns off OkHttp's read timeout, so an idle long-lived stream is not
     * dropped.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS).readTimeout(0, TimeUnit.MILLISECONDS)
        .proxy(Proxy.NO_PROXY).build()
    private val sseFactory: EventSource.Factory = EventSources.createFactory(http)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(PbRealtimeState.Idle)
    val state: StateFlow<PbRealtimeState> = _state
    /**
     * tryEmit never suspends the listener thread. When 64 events are waiting for slow collectors,
     * it returns false and later events are dropped.
     */
    private val _events = MutableSharedFlow<PbRecordEvent>(extraBufferCapacity = 64)
    val events: SharedFlow<PbRecordEvent> = _events
    private val _resync = MutableSharedFlow<Unit>(extraBufferCapacity = 4)
    val onResync: SharedFlow<Unit> = _resync

    @Volatile private var running = false
    private val topics = AtomicReference<Set<String>>(emptySet())
    @Volatile private var es: EventSource? = null
    @Volatile private var loopJob: Job? = null
    @Volatile private var reconnectNow = false

    /**
     * Indexed by attempt, and attempts past the end reuse the last entry. Example: failures wait
     * 5, 15, 60, 60 seconds.
     */
    private val backoffSeconds = listOf(5, 15, 60)
    private val JSON_MEDIA = "application/json".toMediaType()

    /** 换订阅集并（重）连；topic 形如 "fm_memos" 或 "fm_memos/<id>"。 */
    @Synchronized
    fun subscribe(vararg topic: String) {
        topics.set(topic.toSet())
        // running makes sure only one loop is launched until stop or the loop's end clears it.
        if (!running) { running = true; loopJob?.cancel(); loopJob = scope.launch { loop() } }
        else { reconnectNow = true; es?.cancel() }   // 中断旧连接，loop 立即重建以应用新订阅
    }

    @Synchronized
    private fun keepRunning(): Boolean {
        if (running && topics.get().isNotEmpty()) return true
        running = false
        return false
    }

    fun stop() {
        running = false
        _state.value = PbRealtimeState.Stopped
        es?.cancel(); es = null
        topics.set(emptySet())
    }

    suspend fun loop() {
        var attempt = 0
        // The loop ends once it is stopped or the topic set is empty.
        while (keepRunning()) {
            // Any exception thrown by connectOnce counts as a pass that never subscribed.
            val ok = runCatching { connectOnce() }.getOrDefault(false)
            if (!running) break
            if (ok) { _state.value = PbRealtimeState.Subscribed; _resync.tryEmit(Unit); attempt = 0 }
            if (reconnectNow) { reconnectNow = false; continue }
            // Example: two failed passes use attempt 0 then 1, waiting 5 s then 15 s. After a
            // successful pass attempt is 0, so the next wait is 5 s.
            val delaySec = backoffSeconds.getOrElse(attempt) { backoffSeconds.last() }
            attempt++
            _state.value = PbRealtimeState.Retrying
            delay(delaySec * 1000L)
        }
        _state.value = PbRealtimeState.Stopped
    }

    /** 连一次，阻塞到流结束；返回是否至少完成过一次订阅。 */
    suspend fun connectOnce(): Boolean {
        _state.value = PbRealtimeState.Connecting
        // A null token fails the pass without touching the network, so the loop retries at backoff
        // pace until auth yields a token.
        val token = auth() ?: return false   // 无 token 时不连接
        val subscribed = AtomicBoolean(false)
        // This one-slot array carries the id from the listener callback into the subscribe
        // coroutine.
        val clientId = arrayOfNulls<String>(1)

        return suspendCancellableCoroutine { cont ->
            val listener = object : EventSourceListener() {
                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {
                    if (type == "PB_CONNECT") {
                        clientId[0] = runCatching { Json.parseToJsonElement(data).jsonObject["clientId"]?.jsonPrimitive?.content }.getOrNull()
                        // The subscribe POST runs on the scope rather than on the callback thread.
                        // A failed subscribe cancels the stream, which ends this pass.
                        scope.launch {
                            val ok = subscribeAll(clientId[0], token)
                            subscribed.set(ok)
                            if (!ok) eventSource.cancel()
                        }
                        return
                    }
                    if (type == null) return
                    val sub = topics.get()
                    if (sub.isEmpty()) return
                    // Only the part of a topic before '/' is compared, as a prefix of the event
                    // type. Example: "fm_memos/abc" matches any type starting with "fm_memos".
                    val matched = sub.any { type.startsWith(it.substringBefore('/')) }   // collection 级模糊匹配
                    if (!matched) return
                    runCatching {
                        val obj = Json.parseToJsonElement(data).jsonObject
                        // A missing action becomes "create". A message that fails to parse is
                        // silently skipped.
                        _events.tryEmit(PbRecordEvent(type, obj["action"]?.jsonPrimitive?.content ?: "create", obj["record"].toString()))
                    }
                }
                // The isActive check stops a second resume when more than one of close, failure or
                // cancellation arrives.
                override fun onClosed(eventSource: EventSource) { if (cont.isActive) cont.resume(subscribed.get()) }
                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) { if (cont.isActive) cont.resume(subscribed.get()) }
            }

            val req = Request.Builder().url("${pb.baseUrl}/api/realtime").build()
            es = sseFactory.newEventSource(req, listener)
            // Cancelling the loop coroutine also closes the stream, so the suspended pass releases
            // its connection.
            cont.invokeOnCancellation { es?.cancel() }
        }
    }

    /** POST /api/realtime 订阅（只在 auth 非空时调用）。 */
    suspend fun subscribeAll(clientId: String?, token: String): Boolean {
        // Without a client id there is nothing to subscribe to.
        if (clientId.isNullOrEmpty()) return false
        // The topic set is read at POST time, so it includes changes made since the stream opened.
        val body = """{"clientId":"$clientId","subscriptions":[${topics.get().joinToString(",") { "\"$it\"" }}]}"""
        return withContext(Dispatchers.IO) {
            runCatching {
                val req = Request.Builder()
                    .url("${pb.baseUrl}/api/realtime")
                    .header("Authorization", token)
                    .post(body.toRequestBody(JSON_MEDIA))
                    .build()
                // Success means a 2xx status. use closes the response.
                http.newCall(req).execute().use { it.isSuccessful }
            }.getOrDefault(false)
        }
    }
}
