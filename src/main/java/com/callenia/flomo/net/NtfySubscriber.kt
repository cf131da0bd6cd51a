/*
 * Keeps a long-lived HTTP stream open to an ntfy topic's JSON endpoint and posts a system
 * notification for each message event it reads. start creates the notification channel and
 * launches loop once on an IO coroutine. loop reads the stream line by line into handleMessage and
 * reconnects after every disconnect. handleMessage records the last message id, and the next
 * connection resumes from that id, so messages sent during a gap are fetched rather than lost.
 */
package com.callenia.flomo.net

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import com.callenia.flomo.R
import java.io.IOException
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * 订阅服务端 ntfy topic 实时推送，收到消息后弹系统通知。
 * 不依赖 Firebase/Google Play 服务。
 *
 * 生命周期：[start] 后启 IO 协程。
 */
class NtfySubscriber(
    private val context: Context,
    private val server: String,
    private val topic: String
) {
    private val http: OkHttpClient = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)  // 长连接不设读超时
        .connectTimeout(15, TimeUnit.SECONDS)
        .proxy(Proxy.NO_PROXY)
        .build()

    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope itself.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var running = false
    @Volatile private var lastMessageId: String? = context
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("last_id_$topic", null)

    fun start() {
        // Once running is set, later calls return here without launching another loop.
        if (running) return
        running = true
        ensureChannel()
        scope.launch { loop() }
    }

    private suspend fun loop() {
        // attempt picks the wait. The first failure waits 5 s and the eighth waits 120 s. From the
        // ninth on, getOrNull returns null, so the wait stays at the last value, 120 s.
        val delays = listOf(5, 10, 15, 20, 30, 45, 60, 120)  // 退避秒数
        var attempt = 0
        while (running) {
            try {
                val req = Request.Builder()
                    .url("${server.trimEnd('/')}/$topic/json?since=${lastMessageId ?: "all"}")
                    .apply { if (lastMessageId != null) header("Last-Event-ID", lastMessageId!!) }
                    .build()
                http.newCall(req).execute().use { r ->
                    if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
                    // The backoff resets only after a successful response, so a run of failed
                    // connections keeps lengthening the wait.
                    attempt = 0
                    // With no body, the use block ends and the loop reconnects at once, with no
                    // backoff.
                    val reader = r.body?.source() ?: return@use
                    while (coroutineContext.isActive && running) {
                        val line = reader.readUtf8Line() ?: break
                        handleMessage(line)
                    }
                }
                // 连接正常结束：立即重连，不退避
                continue
            } catch (e: Exception) {
                // 静默重连
            }
            // Checked after a failure so that a cleared running flag ends the loop before it
            // sleeps.
            if (!running) break
            val d = delays.getOrNull(attempt) ?: delays.last()
            attempt++
            delay(d * 1000L)
        }
    }

    private fun handleMessage(json: String) {
        try {
            val obj = JSONObject(json)
            // Events other than message, such as open or keepalive lines, produce no notification.
            if (obj.optString("event") != "message") return
            // An empty id keeps the previous value, so a message without an id does not reset
            // resumption to all.
            lastMessageId = obj.optString("id").let { if (it.isEmpty()) lastMessageId else it }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("last_id_$topic", lastMessageId).apply()
            val title = obj.optString("title").ifEmpty { "flomo 回顾" }
            val body = obj.optString("message")
            notify(title, body)
        } catch (_: Throwable) { /* 静默 */ }
    }

    private fun ensureChannel() {
        val ch = NotificationChannel(
            "flomo_review_push", "回顾推送", NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "接收每日回顾等服务端推送" }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
    }

    private fun notify(title: String, body: String) {
        val n: Notification = NotificationCompat.Builder(context, "flomo_review_push")
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .build()
        try {
            // The id is the clock in ms mod 100000; for example, 1700000012345 gives 12345, so
            // messages posted at different times usually get separate notifications.
            context.getSystemService(NotificationManager::class.java)
                ?.notify((System.currentTimeMillis() % 100_000).toInt(), n)
        } catch (_: Throwable) {}
    }

    companion object {
        /** 设置：ntfy 服务地址（flomo_ntfy / server），未设时用默认地址 */
        const val PREFS = "flomo_ntfy"
        const val KEY_SERVER = "server"
        const val DEFAULT_SERVER = "http://203.0.113.10:8091"

        fun server(context: Context): String =
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_SERVER, null)
                ?.takeIf { it.isNotBlank() } ?: DEFAULT_SERVER
    }
}
