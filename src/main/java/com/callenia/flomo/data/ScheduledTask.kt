package com.callenia.flomo.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** 定时任务：按 N 分钟周期自动跑一段提示。 */
@Entity(tableName = "scheduled_tasks")
data class ScheduledTask(
    @PrimaryKey val id: String,
    val name: String,
    val prompt: String,                 // 要跑的提示
    val sessionId: String,              // 跑在哪个会话
    val intervalMinutes: Int = 0,       // 周期分钟
    val enabled: Boolean = true,
    val lastRunAt: Long = 0L,
    val nextRunAt: Long = 0L,           // 到期判定
    val createdAt: String = ""
)
