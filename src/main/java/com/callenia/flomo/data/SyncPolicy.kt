/*
 * Holds the sync mode, interval in minutes, Wi-Fi-only flag and last sync outcome as plain mutable
 * fields. load overwrites all five from a private preferences file. Callers change the fields
 * directly, and save writes all five back with an asynchronous apply. markSync stamps the current
 * time and result, then saves. The label helpers read the fields to build display text.
 */
package com.callenia.flomo.data

import android.content.Context

/**
 * 同步策略：
 *  - 模式：仅手动 / 实时 / 周期
 *  - 间隔：15 分钟 / 30 分钟 / 1 小时 / 6 小时 / 1 天
 *  - 网络：是否仅 Wi-Fi
 *  - 上次同步时间/结果
 *
 * 由 load() 从偏好读入，save() 写回。
 */
object SyncPolicy {

    const val MODE_MANUAL = "manual"     // 仅手动同步
    const val MODE_REALTIME = "realtime" // 实时同步
    const val MODE_INTERVAL = "interval" // 周期同步

    /**
     * Interval values are in minutes; INTERVAL_OPTIONS lists them in ascending order for
     * selection.
     */
    const val INTERVAL_15M = 15
    const val INTERVAL_30M = 30
    const val INTERVAL_1H = 60
    const val INTERVAL_6H = 360
    const val INTERVAL_1D = 1440

    val INTERVAL_OPTIONS = listOf(INTERVAL_15M, INTERVAL_30M, INTERVAL_1H, INTERVAL_6H, INTERVAL_1D)

    var mode: String = MODE_REALTIME
    var intervalMinutes: Int = INTERVAL_1H
    var wifiOnly: Boolean = false
    /**
     * Zero marks "never synced" and is checked first by lastSyncText.
     */
    var lastSyncAt: Long = 0
    var lastSyncOk: Boolean = true

    fun load(context: Context) {
        val sp = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        mode = sp.getString("mode", MODE_REALTIME)!!
        intervalMinutes = sp.getInt("interval", INTERVAL_1H)
        wifiOnly = sp.getBoolean("wifiOnly", false)
        lastSyncAt = sp.getLong("lastSyncAt", 0)
        lastSyncOk = sp.getBoolean("lastSyncOk", true)
    }

    fun save(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("mode", mode)
            .putInt("interval", intervalMinutes)
            .putBoolean("wifiOnly", wifiOnly)
            .putLong("lastSyncAt", lastSyncAt)
            .putBoolean("lastSyncOk", lastSyncOk)
            .apply()
    }

    /**
     * save rewrites every field, so any unsaved changes to mode, interval or wifiOnly are
     * persisted too.
     */
    fun markSync(context: Context, ok: Boolean) {
        lastSyncAt = System.currentTimeMillis()
        lastSyncOk = ok
        save(context)
    }

    /** 间隔选项的可读标签 */
    fun intervalLabel(minutes: Int): String = when (minutes) {
        INTERVAL_15M -> "15 分钟"
        INTERVAL_30M -> "30 分钟"
        INTERVAL_1H -> "1 小时"
        INTERVAL_6H -> "6 小时"
        INTERVAL_1D -> "每天"
        else -> "$minutes 分钟"
    }

    /** 上次同步的可读描述 */
    fun lastSyncText(): String = when {
        lastSyncAt == 0L -> "从未同步"
        else -> {
            // Elapsed time in whole minutes, floored; for example, 150 minutes gives 150 / 60 = 2
            // hours. A negative difference from a clock set back also lands in the "刚刚" case.
            val diff = (System.currentTimeMillis() - lastSyncAt) / 60000
            val statusStr = if (lastSyncOk) "" else "（失败）"
            when {
                diff < 1 -> "刚刚$statusStr"
                diff < 60 -> "$diff 分钟前$statusStr"
                diff < 1440 -> "${diff / 60} 小时前$statusStr"
                else -> "${diff / 1440} 天前$statusStr"
            }
        }
    }

    private const val PREFS = "flomo_sync_policy"
}
