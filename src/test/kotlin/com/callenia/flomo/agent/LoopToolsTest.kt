/*
 * The ReAct loop against the stand-in model server with the app's own tools registered: a tool
 * call run end to end, compaction of a long history, slash commands with memory, a Lua tool
 * installed and called, and the fetch tools on a loopback page.
 */
package com.callenia.flomo.agent

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.callenia.flomo.agent.core.ChatMessage
import com.callenia.flomo.agent.core.ChatRole
import com.callenia.flomo.agent.core.ToolCallOut
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.agent.loop.AgentEvent
import com.callenia.flomo.agent.loop.ReActLoop
import com.callenia.flomo.agent.memory.Compactor
import com.callenia.flomo.agent.memory.MemoryStore
import com.callenia.flomo.agent.provider.OpenAICompatProvider
import com.callenia.flomo.agent.tools.FetchTools
import com.callenia.flomo.agent.tools.FsTools
import com.callenia.flomo.agent.tools.LuaToolHost
import com.callenia.flomo.agent.tools.SlashRegistry
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoopToolsTest {
    companion object {
        val stub by lazy { LlmStub() }
        @JvmStatic @AfterClass fun stop() = stub.close()
    }
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test fun loopRunsToolCallAndAnswersWithResult() = runBlocking {
        FsTools.register(ctx)
        val events = mutableListOf<AgentEvent>()
        // The config is supplied through a lambda returning the OpenAI-style profile with memory
        // disabled.
        val loop = ReActLoop(OpenAICompatProvider(), { stub.openai().copy(memoryEnabled = false) }, {}, "", null)
        // The prompt carries the tool name and its JSON arguments for the stub to turn into a tool
        // call. Every event is recorded so the ToolEnd can be checked afterwards.
        val reply = loop.run("请调用 fs.write {\"path\":\"notes/a.txt\",\"content\":\"loop-ok\"}", emptyList()) { events += it }
        // The written file sits under FsTools.root, which is where the path notes/a.txt resolves.
        assertEquals("loop-ok", File(FsTools.root(ctx), "notes/a.txt").readText())
        assertTrue(reply, reply.contains("已写入 notes/a.txt"))
        assertTrue(events.any { it is AgentEvent.ToolEnd && it.name == "fs.write" })
        // history: system, user, assistant(tool call), tool, assistant(text)
        assertEquals(listOf(ChatRole.SYSTEM, ChatRole.USER, ChatRole.ASSISTANT, ChatRole.TOOL, ChatRole.ASSISTANT), loop.historyForPersist().map { it.role })
        // fs.read outside the sandbox is refused
        assertTrue(ToolRegistry.dispatch("fs.read", "{\"path\":\"../../etc/passwd\"}").startsWith("error:"))
    }

    @Test fun compactionKeepsSystemAndToolPairs() = runBlocking {
        val h = mutableListOf(ChatMessage(ChatRole.SYSTEM, "sys"))
        // 10 rounds of 4 messages (user, tool call, tool result, answer) plus the system message
        // make 41 messages.
        repeat(10) { i ->
            h += ChatMessage(ChatRole.USER, "问题 $i")
            h += ChatMessage(ChatRole.ASSISTANT, "", toolCalls = listOf(ToolCallOut("c$i", "fs.list", "{}")))
            h += ChatMessage(ChatRole.TOOL, "结果 $i", toolCallId = "c$i", name = "fs.list")
            h += ChatMessage(ChatRole.ASSISTANT, "答 $i")
        }
        var sizes: Pair<Int, Int>? = null
        val chat = OpenAICompatProvider()
        // The summariser is a lambda that sends the messages to the stub's chat completion and
        // returns its text.
        Compactor { msgs -> chat.complete(msgs, emptyList(), stub.openai()).message.text }
            .compactIfNeeded(h, 12) { a, b -> sizes = a to b }
        // The size before compaction is 1 + 10 × 4 = 41.
        assertEquals(41, sizes!!.first)
        assertEquals("sys", h[0].text)
        // The summary is inserted as a second system message, right after the original one.
        assertTrue(h[1].text, h[1].role == ChatRole.SYSTEM && h[1].text.contains("摘要："))
        assertEquals(ChatRole.USER, h[2].role)
        // Every TOOL message must directly follow the assistant message whose single tool call has
        // the same id, so compaction never keeps a result without its call. h[0] is SYSTEM, so i -
        // 1 is never negative.
        h.forEachIndexed { i, m -> if (m.role == ChatRole.TOOL) assertEquals(m.toolCallId, h[i - 1].toolCalls.single().id) }
    }

    @Test fun slashCommandsAndMemory() {
        val cfg = stub.openai()
        assertEquals("pong", SlashRegistry.handle(ctx, "/ping", cfg)!!.output)
        // Text without a leading slash gives null, meaning the input is not a slash command.
        assertEquals(null, SlashRegistry.handle(ctx, "hello", cfg))
        // "/memory name text" writes the text to name.md.
        assertEquals("已写入: 偏好.md", SlashRegistry.handle(ctx, "/memory 偏好 用 tab 缩进", cfg)!!.output)
        assertTrue(SlashRegistry.handle(ctx, "/memory", cfg)!!.output.contains("偏好.md"))
        // Stored memory is then part of the system prompt.
        assertTrue(MemoryStore.systemPrompt(ctx)!!.contains("用 tab 缩进"))
        // /memory with a name but no text answers with usage help.
        assertTrue(SlashRegistry.handle(ctx, "/memory 单词", cfg)!!.output.startsWith("用法"))
    }

    @Test fun luaToolInstalledAndCalled() = runBlocking {
        // The "-- @desc" header becomes the description listed below, and the tool is registered
        // under the dyn. prefix.
        LuaToolHost.install(ctx, "add", "-- @desc 两数相加\nfunction invoke(args)\n  return args.a + args.b\nend")
        assertEquals("5", ToolRegistry.dispatch("dyn.add", "{\"a\":2,\"b\":3}"))
        LuaToolHost.install(ctx, "now", "-- @desc echo\nfunction invoke(args)\n    return \"echo: \" .. tostring(args)\nend")
        // tostring(args) returns the raw JSON argument text.
        assertEquals("echo: {\"x\":1}", ToolRegistry.dispatch("dyn.now", "{\"x\":1}"))
        // The list gives (name, description) pairs, with add before now.
        assertEquals(listOf("add" to "两数相加", "now" to "echo"), LuaToolHost.list(ctx))
        // A script with a syntax error makes install throw.
        assertTrue(runCatching { LuaToolHost.install(ctx, "bad", "function (") }.isFailure)
        LuaToolHost.delete(ctx, "add")
        // After delete, dispatch reports the tool as unknown.
        assertTrue(ToolRegistry.dispatch("dyn.add", "{}").startsWith("error: unknown tool"))
    }

    @Test fun fetchToolsOnLoopback() = runBlocking {
        // Port 0 binds a free loopback port, read back below from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val b = "<html><script>x()</script><p>标题 &amp; 正文</p></html>".toByteArray()
                // The length sent in the response header is the body's byte count.
                ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8"); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) }
            }
            start()
        }
        try {
            // The fs tools are registered too, because the download goes into the fs sandbox and
            // is read back with fs.read.
            FsTools.register(ctx); FetchTools.register(ctx)
            val url = "http://127.0.0.1:${server.address.port}/page.html"
            val page = ToolRegistry.dispatch("fetch.url", "{\"url\":\"$url\"}")
            // The page text must have the script removed and &amp; turned into &.
            assertTrue(page, page.startsWith("HTTP 200") && page.contains("标题 & 正文") && !page.contains("x()"))
            // 59B is the UTF-8 size of the body: 53 ASCII bytes plus 4 Chinese characters at 3
            // bytes each gives 65, less the 6 counted twice. Spelled out: 6+8+3+9+3+6+1+5+1+6+4+7
            // = 59. The file name is the URL's last path segment, stored under downloads/.
            assertEquals("已下载 downloads/page.html (59B)", ToolRegistry.dispatch("fetch.download", "{\"url\":\"$url\"}"))
            assertTrue(ToolRegistry.dispatch("fs.read", "{\"path\":\"downloads/page.html\"}").contains("<p>"))
            // A non-HTTP scheme is refused with an "error:" string.
            assertTrue(ToolRegistry.dispatch("fetch.url", "{\"url\":\"ftp://x\"}").startsWith("error:"))
        } finally { server.stop(0) }
    }
}
