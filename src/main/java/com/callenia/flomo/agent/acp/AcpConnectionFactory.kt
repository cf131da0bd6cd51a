/*
 * Picks a transport for the endpoint and wraps it in an AcpClient. A non-blank url wins over
 * command, and a blank url plus a blank command throws IllegalArgumentException.
 */
package com.callenia.flomo.agent.acp

/** 按端点构式 client（url→ws；command→stdio；agentType 含 terminal→带终端）。 */
object AcpConnectionFactory {
    fun create(endpoint: AcpEndpoint, handler: AcpFsHandler? = null, localProvidersJson: String = ""): AcpClient {
        val t: AcpTransport = when {
            endpoint.url.isNotBlank() -> WsTransport(endpoint.url)
            endpoint.command.isNotBlank() -> StdioTransport(endpoint.command, endpoint.cwd)
            else -> throw IllegalArgumentException("ACP endpoint 需要 url 或 command")
        }
        // The match ignores case, so an agentType such as "DSH-Terminal" also turns the terminal
        // capability on.
        return AcpClient(t, handler, advertiseTerminal = endpoint.agentType.contains("terminal", true), localProvidersJson = localProvidersJson)
    }
}
