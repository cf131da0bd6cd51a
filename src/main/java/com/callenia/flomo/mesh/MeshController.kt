/*
 * Keeps one process-wide mesh status flow that the EasyTier client drives. start and stop change
 * the engine, and a polling loop on an IO scope re-reads the engine state every 5 s. While that
 * state reads RUNNING, each pass also fetches peers, routes and stats into the parsed state. init
 * should run first, so a mesh that is already running at cold start resumes polling and notifies
 * MeshSync. stop and reportError end the loop by clearing the polling flag, which the loop checks
 * before each pass.
 */
package com.callenia.flomo.mesh

import com.easytier.sdk.EtClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * EasyTier 引擎 + 状态管理。
 * 引擎态取自 EtClient.getState()。
 */
object MeshController {
    private val _status = MutableStateFlow(MeshStatus())
    val status: StateFlow<MeshStatus> = _status
    /**
     * SupervisorJob keeps one failed refresh coroutine from cancelling the scope, so later
     * launches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var appCtx: android.content.Context? = null
    /**
     * This stays 0 until a start is accepted, so the timeout check never fires before one.
     */
    private var startAtMs: Long = 0L
    /**
     * This limits the timeout message to once per accepted start.
     */
    @Volatile private var timeoutReported = false
    private var polling = false
    @Volatile private var pollGen = 0

    fun init(context: android.content.Context) {
        appCtx = context.applicationContext
        syncEngine()
        if (_status.value.engine == "RUNNING") {
            beginPolling()
            // 应用冷启动时 mesh 已在跑：通知 MeshSync
            MeshSync.onMeshRunning(context.applicationContext)
        }
    }

    fun syncEngine() {
        // Any failure while reading the client state is treated as IDLE.
        val state = runCatching { EtClient.get().state.toString() }.getOrDefault("IDLE")
        if (state != _status.value.engine) {
            val was = _status.value.engine
            _status.value = _status.value.copy(engine = state)
            // 启动受理后真正进入 RUNNING：通知 MeshSync
            if (was == "STARTING" && state == "RUNNING") appCtx?.let { MeshSync.onMeshRunning(it) }
        }
    }

    /** 启动引擎。返回 null=已受理，非 null=错误。 */
    fun start(context: android.content.Context, cfg: MeshConfig): String? {
        appCtx = context.applicationContext
        _status.value = _status.value.copy(engine = "STARTING", message = "正在启动 EasyTier…")
        val err = runCatching {
            // 注意：EtClient.start 返回 null 代表「已提交启动」，不代表已进入 RUNNING；
            // 之后由轮询中的状态观察跟进。
            EtClient.get().start(context.applicationContext, cfg.toEtConfig())
        }.getOrElse { it.message ?: "启动异常" }
        // A null result means the start was accepted, not that the engine is running.
        if (err == null) {
            startAtMs = System.currentTimeMillis()
            timeoutReported = false
            _status.value = _status.value.copy(engine = "STARTING", message = "已受理")
            beginPolling()
        } else {
            _status.value = _status.value.copy(engine = "ERROR", message = err)
        }
        return err
    }

    fun stop(context: android.content.Context) {
        runCatching { EtClient.get().stop(context.applicationContext) }
        // The loop sees this flag only after its current 5 s delay, so one more pass may run.
        polling = false
        // 通知 MeshSync：mesh 已停止
        MeshSync.onMeshStopped(context)
        // Replacing the whole status also drops the parsed peer and route state.
        _status.value = MeshStatus("IDLE", "已停止")
    }

    /** 上层推入错误原因，停止轮询。 */
    fun reportError(message: String) {
        polling = false
        _status.value = MeshStatus("ERROR", message)
    }

    /** 拉取 peers/routes/stats 并解析。 */
    fun refresh() {
        scope.launch {
            syncEngine()
            val c = EtClient.get()
            // Each query falls back to "{}" on its own, so one failing call does not discard the
            // others.
            val peers = runCatching { c.peers() }.getOrDefault("{}")
            val routes = runCatching { c.routes() }.getOrDefault("{}")
            val stats = runCatching { c.stats() }.getOrDefault("{}")
            _status.value = _status.value.copy(state = parseState(peers, routes, stats))
        }
    }

    /** 本机虚拟 IP。 */
    fun selfVirtualIp(): String =
        _status.value.state.routes.firstOrNull()?.virtualIp
            ?: appCtx?.let { MeshConfig.load(it).virtualIp.substringBefore('/') }
            ?: "200.200.200.131"

    fun beginPolling() {
        // This guard makes init and start share a single loop instead of stacking a second one.
        if (polling) return
        polling = true
        val gen = ++pollGen
        scope.launch {
            while (polling && gen == pollGen) {
                syncEngine()
                // 超过 15s 仍停在 STARTING，视为启动失败并报出超时
                if (_status.value.engine == "STARTING" && !timeoutReported && startAtMs > 0 &&
                    (System.currentTimeMillis() - startAtMs) > 15_000
                ) {
                    timeoutReported = true
                    _status.value = _status.value.copy(
                        engine = "ERROR",
                        message = "启动超时（15s 未进入 RUNNING）：请检查是否已有其它 VPN 在运行、" +
                            "ROM 是否禁用 VPN、或重开开关重试"
                    )
                }
                // refresh launches its own coroutine, so the fetch does not delay the 5 s loop.
                if (_status.value.engine == "RUNNING") refresh()
                delay(5000)
            }
        }
    }
}
