/*
 * The MCP edit page under Robolectric: an empty name is refused, a bad address reports the failed
 * connection, and a streamable-HTTP server-everything lists its tools and is saved.
 */
package com.callenia.flomo.agent

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.callenia.flomo.data.ProviderConfig
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.screens.settings.McpEditPage
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class McpEditPageTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Same substring poll as in the other screen tests, with a 20 s limit.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test fun emptyNameBadUrlThenListToolsAndSave() {
        // Opens and closes a ServerSocket to get a free port, which the server then binds through
        // the PORT variable.
        val port = ServerSocket(0).use { it.localPort }
        // Needs mcp-server-everything on the PATH. Stderr is merged so its startup line can be
        // read from stdout.
        val pb = ProcessBuilder("mcp-server-everything", "streamableHttp").redirectErrorStream(true)
        pb.environment()["PORT"] = port.toString()
        val server = pb.start()
        try {
            val r = server.inputStream.bufferedReader()
            // Blocks until a line mentions "port N" in any case. A null line means the process
            // exited, and that fails the test.
            while (true) { val l = r.readLine() ?: error("server exited"); if ("port $port" in l.lowercase()) break }
            var done = 0
            val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            // The save callback counts completions, so only a real save raises done.
            act.setContent { McpEditPage("", true) { done++ } }
            // Saving with an empty name shows the name tip and does not save.
            compose.onNodeWithText("添加").performScrollTo().performClick()
            assertEquals("给这个服务起个名字", TopTip.current?.text)
            // Field order is name, then address.
            val fields = compose.onAllNodes(hasSetTextAction())
            fields[0].performTextReplacement("everything")
            // Port 1 has no listener, so the connection fails.
            fields[1].performTextReplacement("http://127.0.0.1:1/mcp")
            compose.onNodeWithText("连接并拉取工具").performScrollTo().performClick()
            waitFor("连接失败")
            fields[1].performTextReplacement("http://127.0.0.1:$port/mcp")
            compose.onNodeWithText("连接并拉取工具").performScrollTo().performClick()
            waitFor("已连接，共")
            compose.onNodeWithText("添加").performScrollTo().performClick()
            // The earlier refused save did not call the callback, so a count of 1 comes from this
            // save alone.
            assertEquals(1, done)
            val saved = ProviderConfig.mcpServers(act).single()
            // The streamable-HTTP address is saved with transport "http".
            assertEquals(listOf("everything", "http", "http://127.0.0.1:$port/mcp"), listOf(saved.name, saved.transport, saved.url))
        } finally { server.destroy() }
    }
}
