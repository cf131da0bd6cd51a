package com.callenia.flomo.agent.acp

/** 一个 ACP 端点：WebSocket url，或 stdio 命令。 */
data class AcpEndpoint(
    val name: String = "",
    val url: String = "",            // 非空 → WebSocket
    val command: String = "",         // url 空时走 stdio 子进程
    val cwd: String = "",
    val agentType: String = "dsh",    // 含 "terminal" → 暴露 ACP 终端能力
    val id: String = "",
) {
    /** 以 label 为名（AgentEndpoint 的转换形）。 */
    constructor(label: String, url: String, command: String, agentType: String) :
        this(name = label, url = url, command = command, cwd = "", agentType = agentType)

    /** 以 host 为名、wsUrl 为地址（联调入口的形）。 */
    constructor(host: String, wsUrl: String) : this(name = host, url = wsUrl)
}
