/*
 * McpGateway against npm's @modelcontextprotocol/server-everything over each transport (streamable
 * HTTP, SSE, stdio): the server's tools get registered as mcp.* and one tool call returns its text.
 */
package com.callenia.flomo.agent

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.agent.mcp.McpGateway
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class McpGatewayTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Starts the server for one transport on a free port, waits for its startup line, runs body
     * with the port and always destroys the process.
     */
    private fun serve(transport: String, body: (Int) -> Unit) {
        val port = ServerSocket(0).use { it.localPort }
        val pb = ProcessBuilder("mcp-server-everything", transport).redirectErrorStream(true)
        pb.environment()["PORT"] = port.toString()
        val p = pb.start()
        try {
            val r = p.inputStream.bufferedReader()
            while (true) { val l = r.readLine() ?: error("server exited"); if ("port $port" in l.lowercase()) break }
            body(port)
        } finally { p.destroy() }
    }

    /**
     * The tools must be registered under the mcp. prefix. The two expected texts are what
     * server-everything's echo and get-sum tools return.
     */
    private fun echoWorks() = runBlocking {
        assertTrue(ToolRegistry.all().any { it.name == "mcp.echo" })
        assertEquals("Echo: 你好 mcp", ToolRegistry.dispatch("mcp.echo", "{\"message\":\"你好 mcp\"}"))
        assertEquals("The sum of 2 and 3 is 5.", ToolRegistry.dispatch("mcp.get-sum", "{\"a\":2,\"b\":3}"))
    }

    @Test fun streamableHttp() = serve("streamableHttp") { port ->
        val r = runBlocking { McpGateway.attach(ctx, "http://127.0.0.1:$port/mcp") }
        assertTrue(r, r.contains("注册") && r.contains("mcp.echo"))
        echoWorks()
    }

    @Test fun sse() = serve("sse") { port ->
        runBlocking { McpGateway.attachSse(ctx, "http://127.0.0.1:$port/sse") }
        echoWorks()
        // Disconnects the SSE session after the checks.
        McpGateway.disconnectSse()
    }

    @Test fun stdioAndBadCommand() {
        // The stdio server is started from a command line string.
        runBlocking { McpGateway.attachStdio(ctx, "mcp-server-everything stdio") }
        echoWorks()
        McpGateway.disconnectStdio()
        // "/usr/bin/env true" exits without speaking MCP, so attaching to it must fail.
        assertTrue(runCatching { runBlocking { McpGateway.attachStdio(ctx, "/usr/bin/env true") } }.isFailure)
    }
}
