package com.callenia.flomo.agent.acp

/** 一个 ACP 端点：WebSocket url，或 stdio 命令。 */
data class AcpEndpoint(
    val name: String,
    val url: String = "",            // 非空 → WebSocket
    val command: String = "",         // url 空时走 stdio 子进程
    val cwd: String = "",
    val agentType: String = "dsh",    // 含 "terminal" → 暴露 ACP 终端能力
)
