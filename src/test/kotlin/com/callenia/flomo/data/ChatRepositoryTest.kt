/*
 * Chat turns through ChatRepository as the app starts it (init, the active agent core from
 * AgentCoreManager, Room under Robolectric): ACP turns over WebSocket and stdio against the
 * stand-in agent, persisted and read back after a reload; a permission request; stop; a turn on the
 * local loop (model stand-in) and the fall-back from an unreachable endpoint; session operations;
 * remote rename and compact through the dsh web routes.
 */
package com.callenia.flomo.data

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.agent.LlmStub
import com.callenia.flomo.agent.acp.AcpStub
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.agent.core.AgentEndpoint
import com.callenia.flomo.ui.RemoteSessionRename
import com.callenia.flomo.ui.chat.ChatMsg
import com.callenia.flomo.ui.chat.ToolStatus
import com.callenia.flomo.ui.compressRemoteSession
import com.callenia.flomo.ui.components.TopTip
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatRepositoryTest {
    companion object {
        val acp by lazy { AcpStub() }
        val llm by lazy { LlmStub() }
        @JvmStatic @AfterClass fun stop() { acp.close(); llm.close() }
    }
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** Runs the main looper (the repository's dispatcher) until [cond] holds. */
    private fun waitFor(ms: Long = 20_000, what: String = "", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting: $what ${ChatRepository.currentMessages()}" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
    }

    private fun field(name: String) = ChatRepository::class.java.getDeclaredField(name).apply { isAccessible = true }

    /** Drops the repository's memory, as a new process would, and runs init again. */
    private fun reload() {
        field("inited").setBoolean(null, false)
        for (f in listOf("_sessions", "_messages", "_queue", "_currentId")) {
            @Suppress("UNCHECKED_CAST") val flow = field(f).get(null) as MutableStateFlow<Any>
            flow.value = when (f) { "_sessions", "_queue" -> emptyList<Any>(); "_messages" -> emptyMap<Any, Any>(); else -> "" }
        }
        (field("loops").get(null) as MutableMap<*, *>).clear()
        ChatRepository.init(ctx)
        waitFor(what = "sessions loaded") { ChatRepository.sessions.value.isNotEmpty() }
    }

    @Before fun fresh() {
        FlomoDatabase::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        AgentConfig.cache = null
        AgentCoreManager.load(ctx)
        reload()
    }

    /** A new endpoint id each time, so no client cached by an earlier test is reused. */
    private fun useEndpoint(url: String = "", command: String = "") {
        val ep = AgentEndpoint(name = "stand-in", url = url, command = command)
        AgentCoreManager.addEndpoint(ctx, ep)
        AgentCoreManager.setActiveAcp(ctx, ep.id)
    }

    /** Sends [text] in a fresh session and waits until its turn has finished. */
    private fun turn(text: String): ChatMsg {
        ChatRepository.newChat()
        val sid = ChatRepository.currentId.value
        ChatRepository.send(text)
        waitFor(what = text) { sid !in ChatRepository.busySids.value && ChatRepository.currentMessages().size >= 2 }
        return ChatRepository.currentMessages().last()
    }

    /** The stored row of a message, once the IO writes have landed. */
    private fun stored(m: ChatMsg): ChatUiMessageEntity {
        var row: ChatUiMessageEntity? = null
        waitFor(what = "row ${m.id}") {
            row = runBlocking { FlomoDatabase.get(ctx).chatUiMessageDao().bySession(ChatRepository.currentId.value) }.firstOrNull { it.msgId == m.id }
            row?.text == m.text
        }
        return row!!
    }

    @Test fun wsTurnStreamsToolAndAnswerIntoPersistedSession() {
        useEndpoint(url = acp.wsUrl)
        val ai = turn("calc 6*7")
        assertEquals("6*7 = 42", ai.text)
        val tool = ai.tools.single()
        assertEquals("calc" to ToolStatus.SUCCESS, tool.name to tool.status)
        assertTrue(tool.result, tool.result.contains("42") && tool.argsJson.contains("6*7"))
        stored(ai)
        val sid = ChatRepository.currentId.value
        reload()
        val back = ChatRepository.messages.value[sid]!!
        assertEquals(listOf("calc 6*7", "6*7 = 42"), back.map { it.text })
        assertEquals("calc", back.last().tools.single().name)
        assertTrue(ChatRepository.sessions.value.first { it.id == sid }.acpSessionId.startsWith("sess_"))
    }

    @Test fun stdioTurnStreamsThoughtAndAnswer() {
        useEndpoint(command = AcpStub.stdioCommand)
        val ai = turn("你好 stdio")
        assertEquals("echo: 你好 stdio", ai.text)
        assertTrue(ai.reasoning, ai.reasoning.contains("prompt has 8 chars"))
        assertEquals("echo: 你好 stdio", stored(ai).text)
    }

    @Test fun stdioAgentThatLogsToStderrStillAnswers() {
        // The agent first writes 256 KiB of log lines to stderr, more than a pipe holds.
        val cmd = File.createTempFile("logging-agent", ".sh").apply {
            writeText("#!/bin/sh\nyes log | head -c 262144 >&2\nexec ${AcpStub.stdioCommand}\n"); setExecutable(true)
        }
        useEndpoint(command = cmd.path)
        assertEquals("echo: 你好 stdio", turn("你好 stdio").text)
    }

    @Test fun permissionRequestIsAnswered() {
        useEndpoint(url = acp.wsUrl)
        val ai = turn("perm 清理草稿")
        // The client's policy picks allow_once when no allow_always is offered.
        assertEquals("已执行 清理草稿（opt_allow）", ai.text)
        assertEquals(ToolStatus.SUCCESS, ai.tools.single().status)
    }

    @Test fun stopCancelsTheTurnAndTheNextTurnRuns() {
        useEndpoint(url = acp.wsUrl)
        ChatRepository.newChat()
        val sid = ChatRepository.currentId.value
        ChatRepository.send("slow 40")
        waitFor(what = "first chunk") { ChatRepository.currentMessages().last().text.contains("chunk 1/40") }
        ChatRepository.stopGenerating()
        waitFor(what = "idle") { sid !in ChatRepository.busySids.value }
        val ai = ChatRepository.currentMessages().last()
        assertFalse(ai.streaming)
        assertFalse(ai.text, ai.text.contains("done"))
        ChatRepository.send("calc 1+1")
        waitFor(what = "next turn") { ChatRepository.currentMessages().last().text == "1+1 = 2" }
    }

    @Test fun localLoopTurnAndFallbackFromUnreachableEndpoint() {
        AgentConfig.save(ctx, llm.openai().copy(memoryEnabled = false))
        val local = turn("讲个笑话")
        assertTrue(local.text, local.text.isNotBlank() && !local.text.contains("还没有可用的模型"))
        val sid = ChatRepository.currentId.value
        waitFor(what = "transcript") { runBlocking { ChatStore.load(ctx, "chat:$sid") }.size >= 2 }

        assertNull(runBlocking { AgentCoreManager.probe("ws://127.0.0.1:1/") })
        useEndpoint(url = "ws://127.0.0.1:1/")
        val fallback = turn("再讲一个")
        assertTrue(fallback.text, fallback.text.startsWith("⚠ 远程 Agent 不可达，已回退本地") && fallback.text.length > 20)
    }

    @Test fun sessionRenamePinForkDeleteSurviveReload() {
        ChatRepository.seedDemo()
        val demo = ChatRepository.currentId.value
        waitFor(what = "seeded row") { runBlocking { FlomoDatabase.get(ctx).chatSessionDao().byId(demo) } != null }
        ChatRepository.renameSession(demo, "  周报  ")
        ChatRepository.renameSession(demo, "   ")   // blank titles are ignored
        ChatRepository.togglePin(demo)               // seeded pinned → unpinned
        ChatRepository.forkSession(demo)
        val fork = ChatRepository.currentId.value
        ChatRepository.newChat()
        val gone = ChatRepository.currentId.value
        // as a user would, it is removed once it has been stored
        waitFor(what = "new row") { runBlocking { FlomoDatabase.get(ctx).chatSessionDao().byId(gone) } != null }
        ChatRepository.removeSession(gone)
        waitFor(what = "rows") { runBlocking { FlomoDatabase.get(ctx).chatUiMessageDao().bySession(fork).size } == 8 }
        // A message deleted in the fork stays in its source.
        ChatRepository.deleteMsg(ChatRepository.messages.value[fork]!!.last().id)
        assertEquals(8, ChatRepository.messages.value[demo]!!.size)
        waitFor(what = "deleted row") { runBlocking { FlomoDatabase.get(ctx).chatUiMessageDao().bySession(fork).size } == 7 }
        Thread.sleep(300)
        reload()
        val byId = ChatRepository.sessions.value.associateBy { it.id }
        assertEquals("周报" to false, byId[demo]!!.title to byId[demo]!!.pinned)
        assertEquals("周报 · fork", byId[fork]!!.title)
        assertFalse(gone in byId)
        ChatRepository.openSession(fork)
        assertEquals(ChatRepository.messages.value[demo]!!.map { it.text }.dropLast(1), ChatRepository.messages.value[fork]!!.map { it.text })
    }

    @Test fun remoteSessionRenameAndCompact() {
        // DshWebClient reaches the dsh web routes on ports 13088/13089 of the active endpoint's host.
        AcpStub(wsPort = 13089, webPort = 13088).use { dsh ->
            useEndpoint(url = dsh.wsUrl)
            turn("calc 2+2")
            val bound = ChatRepository.sessions.value.first { it.id == ChatRepository.currentId.value }.acpSessionId
            val rs = runBlocking { ChatRepository.listRemoteSessions() }!!.single { it.id == bound }
            val busy = mutableStateOf(true)
            val menu = mutableStateOf<ChatRepository.RemoteSession?>(rs)
            runBlocking { RemoteSessionRename(ctx, rs, mutableStateOf("  新标题 "), busy, menu).invoke(this) }
            assertEquals("已重命名: 新标题", TopTip.current!!.text)
            assertFalse(busy.value); assertNull(menu.value)
            runBlocking { compressRemoteSession(ctx, rs, busy, menu) }
            assertEquals("压缩完成: compacted 2 messages into 1", TopTip.current!!.text)
            runBlocking { compressRemoteSession(ctx, ChatRepository.RemoteSession("nope", "/"), busy, menu) }
            assertEquals("压缩失败: not_found: no session nope", TopTip.current!!.text)
        }
    }
}
