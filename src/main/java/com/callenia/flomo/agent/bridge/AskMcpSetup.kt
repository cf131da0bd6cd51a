/*
 * Mounts the MCP gateway at the configured URL and returns its string result; a failure is
 * reported to the caller as an error event rather than thrown.
 */
package com.callenia.flomo.agent.bridge

import android.content.Context
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.loop.AgentEvent
import com.callenia.flomo.agent.mcp.McpGateway

/**
 * MCP 挂载辅助：失败时通过 onEvent 发出 AgentEvent.Error。
 */
suspend fun attachMcp(context: Context, agentConfig: AgentConfig, onEvent: (AgentEvent) -> Unit): Result<String> {
    return runCatching {
        McpGateway.attach(context, agentConfig.mcpUrl)
    }.onFailure {
        // The event text is the exception message prefixed with "MCP:", and the failed Result is
        // still returned to the caller.
        onEvent(AgentEvent.Error("MCP: ${it.message}"))
    }
}
