/*
 * What the MCP edit page uses to try a server: McpService connects it through McpGateway by its
 * transport (stdio command, SSE or streamable HTTP URL) and lists the tools it registered;
 * McpError carries the reason a connection failed.
 */
package com.callenia.flomo.ui.screens.settings

import android.content.Context
import com.callenia.flomo.agent.mcp.McpGateway
import com.callenia.flomo.data.ProviderConfig.McpServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** MCP 连接失败。 */
class McpError(message: String, cause: Throwable? = null) : Exception(message, cause)

/** 连接一个 MCP 服务并列出其工具名（不含 mcp. 前缀）。 */
class McpService(private val server: McpServer, private val context: Context) {
    suspend fun listTools(): List<String> = withContext(Dispatchers.IO) {
        try {
            when (server.transport) {
                "stdio" -> McpGateway.attachStdio(context, server.command)
                "sse" -> McpGateway.attachSse(context, server.url)
                else -> McpGateway.attach(context, server.url)
            }
        } catch (e: Exception) {
            throw McpError("连接失败：${e.message ?: e.javaClass.simpleName}", e)
        }
        synchronized(McpGateway.registeredNames) { McpGateway.registeredNames.map { it.removePrefix("mcp.") } }
    }
}
