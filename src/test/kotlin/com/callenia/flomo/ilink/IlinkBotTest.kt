/*
 * The chat-platform bot as IlinkScreen drives it, against the stand-in bot server
 * (stubs/ilink/IlinkStub.java) and the stand-in model: QR login until confirmed, the token saved,
 * the bot loop answering a queued user message with the agent's reply (typing hint first), a
 * refused token, logout; and injectMock straight into the agent.
 */
package com.callenia.flomo.ilink

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.agent.LlmStub
import com.callenia.flomo.agent.bridge.AgentRuntime
import com.callenia.flomo.agent.core.AgentConfig
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Starts the stand-in iLink bot server on a free loopback port. */
class IlinkStubServer : AutoCloseable {
    private val proc = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        File("stubs/ilink/IlinkStub.java").absolutePath, "0").redirectErrorStream(true).start()
    val base = "http://127.0.0.1:" + proc.inputStream.bufferedReader().readLine()!!.substringAfterLast(' ').trim()

    fun post(path: String, body: JSONObject): JSONObject =
        JSONObject(IlinkClient.post(base, path, body, null).toString())

    fun sent(): JSONObject = IlinkClient.get(base, "/stub/sent", null)

    override fun close() { proc.destroy() }
}

@RunWith(RobolectricTestRunner::class)
class IlinkBotTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun qrLoginThenBotAnswersQueuedMessageWithAgentReply() = runBlocking {
        LlmStub().use { llm -> IlinkStubServer().use { srv ->
            AgentConfig.save(ctx, llm.openai())
            AgentRuntime.resetChat()
            val events = mutableListOf<IlinkEvent>()
            withTimeout(20_000) { IlinkLoginFlow(srv.base) { events += it } }
            assertTrue((events[1] as IlinkEvent.QrReady).url.startsWith("${srv.base}/qr/"))
            assertTrue(events.contains(IlinkEvent.Status("已扫码，待确认")))
            val ok = events.last() as IlinkEvent.Confirmed
            assertEquals(srv.base, ok.baseUrl)

            // what IlinkScreen does on Confirmed
            IlinkSession.saveToken(ctx, ok.botToken, ok.baseUrl)
            IlinkBotLoop.start(ctx)
            assertTrue(IlinkBotLoop.isRunning())
            val ctxToken = srv.post("/stub/queue", JSONObject().put("from_user_id", "wx_u1").put("text", "你好 bot"))
                .getString("context_token")
            val reply = withTimeout(30_000) {
                var items = srv.sent().getJSONArray("items")
                while (items.length() == 0) { delay(200); items = srv.sent().getJSONArray("items") }
                items.getJSONObject(0)
            }
            assertEquals("wx_u1", reply.getString("to_user_id"))
            assertEquals(ctxToken, reply.getString("context_token"))
            assertTrue(reply.getString("text"), reply.getString("text").startsWith("你说的是「你好 bot」"))
            assertEquals(1, srv.sent().getInt("typing"))
            assertEquals("1", IlinkSession.cursor(ctx))

            // a token the server never issued is refused
            assertEquals(-14, IlinkClient.post(srv.base, "/ilink/bot/getupdates", JSONObject(), "bot_forged").getInt("ret"))
            // and the poll fails, so the loop backs off instead of polling again at once
            assertTrue(runCatching { IlinkClient.getUpdates("bot_forged", srv.base, "1") }.isFailure)

            IlinkBotLoop.stop()
            IlinkSession.logout(ctx)
            assertFalse(IlinkBotLoop.isRunning())
            assertEquals("", IlinkSession.token(ctx))
            IlinkBotLoop.start(ctx) // no token: stays stopped
            assertFalse(IlinkBotLoop.isRunning())

            assertTrue(IlinkBotLoop.injectMock(ctx, "自检").startsWith("你说的是「自检」"))
        } }
    }
}
