/*
 * Watches the realtime feed for new memo records and shows a system notification when the new
 * record has no matching local memo. start sets up the channel and then runs three coroutines on
 * one shared IO scope: one authenticates and subscribes, one sends "create" events to
 * onRecordEvent, and one drains resync signals. onRecordEvent parses the record, checks the local
 * repository and calls notify. notify posts to the channel that start registers through
 * ensureChannel.
 */
package com.callenia.flomo.net.pb

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import com.callenia.flomo.MainActivity
import com.callenia.flomo.R
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.data.SyncConfig

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 实时云端通知。
 * 订阅 memos 集合的 create 事件，新增卡片不在本地时弹系统通知。
 */
object RealtimePush {

    /**
     * SupervisorJob keeps one failing coroutine from cancelling its siblings on this shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** 已挂上收集器的实时连接：同一连接只挂一套，重复 start 不会重复弹通知。 */
    @Volatile private var collecting: PbRealtime? = null

    /**
     * 启动实时订阅 + 注册通知频道。需 SyncConfig.realtimeEnabled 与 hasCredentials 同时为 true。
     */
    fun start(context: Context) {
        val app = context.applicationContext
        SyncConfig.attach(app)
        // If either flag is false, nothing is set up: no channel, no subscription and no
        // collectors.
        if (!SyncConfig.realtimeEnabled || !SyncConfig.hasCredentials) return
        ensureChannel(app)
        val sdk = PbSdk.get(app)
        // Inside this coroutine, auth runs first, then onAuthChanged, then subscribe; the event
        // collectors below run alongside it.
        scope.launch {
            AccountCenter.ensureSyncAuth(app)
            sdk.onAuthChanged()
            sdk.realtime.subscribe("memos/*")
        }
        synchronized(this) {
            if (collecting === sdk.realtime) return
            collecting = sdk.realtime
        }
        scope.launch {
            sdk.realtime.events.collect { ev ->
                if (ev.action != "create") return@collect
                onRecordEvent(app, ev)
            }
        }
        scope.launch {
            sdk.realtime.onResync.collect {
                // 仅保持收集，不做处理
            }
        }
    }

    fun stop(context: Context) {
        PbSdk.get(context).realtime.stop()
    }

    /** 能解析、且按 localId 不在本地 → 才弹；解析失败或已在本地则不弹。 */
    fun onRecordEvent(context: Context, ev: PbRecordEvent) {
        scope.launch {
            try {
                val rec = ev.record()
                // For example, "\"42\"" keeps only digits, giving 42L; a missing or digit-free
                // localId returns without notifying.
                val localId = rec["localId"]?.toString()?.filter { it.isDigit() }?.toLongOrNull()
                    ?: return@launch
                // Surrounding quotes are stripped, and an empty title falls back to the default
                // label.
                val title = rec["title"]?.toString()?.trim('"').orEmpty().ifEmpty { "新卡片" }
                // If the repository query throws, existsLocal is null, and only an explicit false
                // notifies.
                val existsLocal = runCatching {
                    MemoRepo.get(context).allOnce().any { it.id.toLong() == localId }
                }.getOrNull()
                if (existsLocal == false) notify(context, title)
            } catch (_: Throwable) {
                // 解析/查询失败：保守不弹，避免误报
            }
        }
    }

    fun notify(context: Context, title: String) {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for every
        // notification.
        val pi = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notif = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle("云端新卡片")
            .setContentText(title)
            .setAutoCancel(true)
            .setContentIntent(pi)
            .build()
        try {
            val nm = context.getSystemService(NotificationManager::class.java)
            // The ID is milliseconds mod 100000, in the range 0..99999, so successive
            // notifications rarely replace each other.
            nm?.notify(((System.currentTimeMillis() % 100_000).toInt()), notif)
        } catch (_: Throwable) {}
    }

    fun ensureChannel(context: Context) {
        val ch = NotificationChannel(CHANNEL_ID, "云端实时通知", NotificationManager.IMPORTANCE_DEFAULT)
        ch.description = "他人/云端新增卡片时提醒"
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(ch)
    }

    private const val CHANNEL_ID = "flomo_realtime_push"
}
