/*
 * Stores scheduled tasks with blocking calls and lists those due at a given now.
 */
package com.callenia.flomo.data

interface ScheduledTaskDao {
    fun all(): List<ScheduledTask>

    fun byId(id: String): ScheduledTask?

    fun delete(id: String)

    fun dueTasks(now: Long): List<ScheduledTask>

    fun upsert(task: ScheduledTask)
}
