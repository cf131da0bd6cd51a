/*
 * Connects a configured MCP server and mirrors the outcome into Compose states: checkMcpServer
 * runs connectMcp on the IO dispatcher, which catches any thrown error into a false result, then
 * updates connecting, status and tools.
 */
package com.callenia.flomo.ui.screens.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.callenia.flomo.agent.mcp.McpGateway
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.data.ProviderConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 连接一个 MCP server（stdio 走 attachStdio，sse 走 attachSse，其余走 attach），返回状态文案。 */
private suspend fun connectMcp(server: ProviderConfig.McpServer, context: Context): Pair<Boolean, String> {
    val r = runCatching {
        // Any transport other than "stdio" or "sse", including blank, uses attach with the URL;
        // stdio passes the command instead.
        when (server.transport) {
            "stdio" -> McpGateway.attachStdio(context, server.command)
            "sse" -> McpGateway.attachSse(context, server.url)
            else -> McpGateway.attach(context, server.url)
        }
    }
    return r.fold(
        onSuccess = { true to it },
        onFailure = { false to "连接失败：${it.message}" },
    )
}

/** 通过 connectMcp 连接，成功后刷新 MCP 工具列表。 */
private suspend fun checkMcpServer(
    server: ProviderConfig.McpServer,
    context: Context,
    connecting: MutableState<Boolean>,
    statusOk: MutableState<Boolean>,
    status: MutableState<String>,
    tools: MutableState<List<String>>,
) {
    val (ok, msg) = withContext(Dispatchers.IO) { connectMcp(server, context) }
    connecting.value = false
    statusOk.value = ok
    status.value = msg
    // Only registry names starting with "mcp." are kept, prefix stripped, so "mcp.search" shows as
    // "search"; on failure the previous list stays.
    if (ok) tools.value = ToolRegistry.all().map { it.name }.filter { it.startsWith("mcp.") }
        .map { it.removePrefix("mcp.") }
}
