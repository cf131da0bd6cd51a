/*
 * Runs the user's scheduled prompts: init starts one background ticker per process that, every
 * minute, takes the enabled tasks whose nextRunAt has passed, runs each prompt through the local
 * agent loop on top of its session's stored history, saves that history back through ChatStore,
 * and moves nextRunAt on by the task's interval (a task with no interval runs once and is disabled).
 */
package com.callenia.flomo.data

import android.content.Context
import android.util.Log
import com.callenia.flomo.agent.bridge.AgentRuntime
import com.callenia.flomo.agent.core.AgentConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 定时器官：到期即跑 [ScheduledTask] 的提示。 */
object ScheduleRepository {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    @Volatile private var ticker: Job? = null

    @Synchronized
    fun init(context: Context) {
        if (ticker?.isActive == true) return
        val appCtx = context.applicationContext
        ticker = scope.launch {
            while (isActive) {
                runCatching { runDue(appCtx, System.currentTimeMillis()) }
                    .onFailure { Log.e("flomo_schedule", "run due tasks failed", it) }
                delay(60_000)
            }
        }
    }

    /** 跑完所有到期任务，返回各任务的回复（按任务 id）。 */
    suspend fun runDue(context: Context, now: Long): Map<String, String> = withContext(Dispatchers.IO) {
        val dao = FlomoDatabase.get(context).scheduledTaskDao()
        val out = LinkedHashMap<String, String>()
        for (task in dao.dueTasks(now).filter { it.enabled && it.nextRunAt <= now }) {
            val config = AgentConfig.envOverride(context, AgentConfig.attach(context))
            val reply = runCatching {
                AgentRuntime.init(context)
                val loop = AgentRuntime.loop(config)
                loop.restoreHistory(ChatStore.load(context, task.sessionId))
                loop.run(task.prompt).also { ChatStore.sync(context, task.sessionId, loop.historyForPersist()) }
            }.getOrElse { "error: ${it.message}" }
            out[task.id] = reply
            dao.upsert(task.copy(
                lastRunAt = now,
                nextRunAt = if (task.intervalMinutes > 0) now + task.intervalMinutes * 60_000L else task.nextRunAt,
                enabled = task.intervalMinutes > 0,
            ))
        }
        out
    }
}
