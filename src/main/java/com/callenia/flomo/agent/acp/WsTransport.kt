/*
 * Carries ACP text messages over an OkHttp WebSocket. Listener callbacks push each frame into a
 * blocking queue, and receive takes frames from it on the IO dispatcher. A failure or a close is
 * queued as a marker string, which receive turns into an EOFException.
 */
package com.callenia.flomo.agent.acp

import java.io.EOFException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** ACP over WebSocket。 */
class WsTransport(url: String) : AcpTransport {
    @JvmField
    val incoming = LinkedBlockingQueue<String>()
    @JvmField
    val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    @JvmField
    val ws = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) { incoming.put(text) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            // Queuing a marker wakes a receive that is blocked in take.
            incoming.put("__EOF__:${t.message}")
        }
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Completes the close handshake started by the peer.
            webSocket.close(1000, null)
            incoming.put("__EOF__:closed $code")
        }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            incoming.put("__EOF__:closed $code")
        }
    })

    override fun send(message: String) {
        // OkHttp's send returns false once the socket is closing or closed.
        if (!ws.send(message)) throw IllegalStateException("WebSocket 已关闭，无法发送")
    }

    override suspend fun receive(): String = withContext(Dispatchers.IO) {
        // Blocks the IO thread until a frame or an end marker arrives.
        val msg = incoming.take()
        if (msg.startsWith("__EOF__")) throw EOFException("ACP WebSocket 断开：${msg.removePrefix("__EOF__:")}")
        msg
    }

    override fun close() {
        ws.close(1000, "client close")
        // Stops OkHttp's executor after the close request.
        http.dispatcher.executorService.shutdown()
    }
}
