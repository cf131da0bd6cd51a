/*
 * Shows one status-bar notification that follows an update download: progress() posts an ongoing
 * bar, then done() or fail() replaces it under the same id with a result the user can dismiss.
 * Each entry point checks canNotify and calls ensureChannel before using the shared builder. Any
 * exception while posting is swallowed, so callers never see notification errors.
 */
package com.callenia.flomo.ui.components

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * 后台下载进度/完成通知（系统通知栏持续可见）。
 * 渠道 importance=LOW；若系统未开启通知则静默跳过。
 */
object UpdateNotifier {
    private const val CHANNEL_ID = "update_download"
    /**
     * progress, done and fail all reuse this id, so each call overwrites the previous notification
     * instead of adding another.
     */
    private const val NOTIF_ID = 20260101

    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Creating the channel only when it is missing makes it cheap to call before every notify.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                CHANNEL_ID, "版本更新",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "下载更新包的进度与安装入口" }
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * setOnlyAlertOnce keeps repeated progress posts on the same id from alerting again after the
     * first.
     */
    fun builder(context: Context): NotificationCompat.Builder =
        NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOnlyAlertOnce(true)

    fun canNotify(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /** indeterminate=true 时显示不确定进度条 */
    fun progress(context: Context, versionName: String, percent: Int, indeterminate: Boolean = false) {
        if (!canNotify(context)) return
        try {
            ensureChannel(context)
            val b = builder(context)
                .setContentTitle("正在下载更新 v$versionName")
                .setOngoing(true)
                .setAutoCancel(false)
            // Only the bar is clamped, and the text shows the raw percent, so 120 draws a full bar
            // labelled "120%".
            if (indeterminate) b.setProgress(0, 0, true)
            else b.setProgress(100, percent.coerceIn(0, 100), false)
            b.setContentText(if (indeterminate) "准备中…" else "$percent%")
            NotificationManagerCompat.from(context).notify(NOTIF_ID, b.build())
        } catch (e: Throwable) {
            // 忽略通知异常
        }
    }

    fun done(context: Context, versionName: String, sizeMb: String, installPI: Intent?, permissionPI: Intent?) {
        if (!canNotify(context)) return
        try {
            ensureChannel(context)
            // installPI takes priority over permissionPI. The different request codes keep
            // the two PendingIntents apart, so FLAG_UPDATE_CURRENT refreshes only the matching
            // one.
            val pi = when {
                installPI != null -> PendingIntent.getActivity(
                    context, NOTIF_ID, installPI,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                permissionPI != null -> PendingIntent.getActivity(
                    context, NOTIF_ID + 1, permissionPI,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                else -> null
            }
            // setProgress(0, 0, false) clears the bar left by progress. The text depends only on
            // installPI, so without it the user is asked to grant install permission even when
            // no tap action is set.
            val b = builder(context)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("更新 v$versionName 下载完成")
                .setContentText(if (installPI != null) "点击安装（${sizeMb}）" else "请先授权安装未知应用，点击前往")
                .setOngoing(false)
                .setAutoCancel(true)
                .setProgress(0, 0, false)
            if (pi != null) b.setContentIntent(pi)
            NotificationManagerCompat.from(context).notify(NOTIF_ID, b.build())
        } catch (e: Throwable) {
            // 忽略通知异常
        }
    }

    /**
     * Uses the same id, so a failure replaces an ongoing progress bar with a dismissible one.
     */
    fun fail(context: Context, versionName: String, reason: String) {
        if (!canNotify(context)) return
        try {
            ensureChannel(context)
            val b = builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("更新 v$versionName 下载失败")
                .setContentText(reason)
                .setOngoing(false)
                .setAutoCancel(true)
                .setProgress(0, 0, false)
            NotificationManagerCompat.from(context).notify(NOTIF_ID, b.build())
        } catch (e: Throwable) {
            // 忽略通知异常
        }
    }
}
