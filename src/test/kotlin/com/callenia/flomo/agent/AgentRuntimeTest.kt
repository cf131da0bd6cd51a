/*
 * The app's agent entry points against the stand-in model server: ask runs a tool call through the
 * registry (memo.create makes a memo), the blank-key guard, the self test report, user.ask answered
 * through ToolEventBridge, the cloud drive tools, and a due scheduled prompt.
 */
package com.callenia.flomo.agent

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.agent.bridge.AgentRuntime
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.loop.AgentEvent
import com.callenia.flomo.agent.loop.SessionKey
import com.callenia.flomo.agent.loop.ToolEventBridge
import com.callenia.flomo.agent.tools.UserInteractionTools
import com.callenia.flomo.data.ChatStore
import com.callenia.flomo.data.FlomoDatabase
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.data.ScheduleRepository
import com.callenia.flomo.data.ScheduledTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentRuntimeTest {
    companion object {
        val stub by lazy { LlmStub() }
        @JvmStatic @AfterClass fun stop() = stub.close()
    }
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Runs a whole ask turn against the stub with the OpenAI-style profile, and resets the chat
     * first so this turn's tool events and stored messages are the only ones that count.
     */
    @Test fun askRunsMemoCreateThroughTheLoop() = runBlocking {
        AgentConfig.save(ctx, stub.openai())
        AgentRuntime.resetChat()
        val tools = mutableListOf<String>()
        // The callback keeps only ToolEnd events, written as "name=result". The expected list has
        // exactly one entry, so the model side must call memo.create once and the tool must return
        // {"ok":true}.
        val reply = AgentRuntime.ask(ctx, "请用 memo.create 买牛奶 #todo") { if (it is AgentEvent.ToolEnd) tools += it.name + "=" + it.result }
        assertEquals(listOf("memo.create={\"ok\":true}"), tools)
        // The reply spells the tool memo_create, while the event carries memo.create, so the text
        // checked here is the model-side spelling.
        assertTrue(reply, reply.contains("工具 memo_create 返回"))
        // Waits before reading the memo table, which gives a write that finishes after ask returns
        // time to land.
        delay(300)
        // single fails on zero matches and also on more than one memo whose title starts with 买牛奶.
        val memo = MemoRepo.get(ctx).allOnce().single { it.title.startsWith("买牛奶") }
        assertEquals("买牛奶 #todo", memo.title)
        assertEquals(listOf("todo"), memo.tags)
        // At least four stored messages leaves room for the user turn, the tool call, the tool
        // result and the final reply; larger counts also pass.
        assertTrue(ChatStore.load(ctx).size >= 4)
        // a slash command never reaches the model; a blank key answers with the setup hint
        assertEquals("pong", AgentRuntime.ask(ctx, "/ping"))
        // The key is blanked only after the slash check, because /ping answers without any model.
        AgentConfig.save(ctx, stub.openai().copy(apiKey = ""))
        assertTrue(AgentRuntime.ask(ctx, "你好").startsWith("还没有可用的模型"))
    }

    /**
     * Calls the cloud.* tools straight through the registry, with no model involved; init comes
     * first so that dispatch can find them.
     */
    @Test fun cloudDriveToolsListMoveDelete() = runBlocking {
        AgentRuntime.init(ctx)
        // Local helper so each call below reads as tool name plus JSON arguments.
        suspend fun t(name: String, args: String) = com.callenia.flomo.agent.core.ToolRegistry.dispatch(name, args)
        assertTrue(t("cloud.put", "{\"namespace\":\"s1\",\"key\":\"a.md\",\"content\":\"hello\"}").startsWith("已上传: s1/a.md"))
        // The listing shows name and size, and 5B is the length of "hello".
        assertEquals("a.md  5B", t("cloud.list", "{\"namespace\":\"s1\"}"))
        // A move onto its own path keeps the file.
        t("cloud.move", "{\"namespace\":\"s1\",\"key\":\"a.md\",\"content\":\"a.md\"}")
        assertEquals("hello", t("cloud.get", "{\"namespace\":\"s1\",\"key\":\"a.md\"}"))
        // The move target goes in the content field and is resolved inside the same namespace, so
        // the result is s1/b/c.md.
        assertEquals("已移动: s1/a.md → s1/b/c.md", t("cloud.move", "{\"namespace\":\"s1\",\"key\":\"a.md\",\"content\":\"b/c.md\"}"))
        assertEquals("hello", t("cloud.get", "{\"namespace\":\"s1\",\"key\":\"b/c.md\"}"))
        assertEquals("已删除: s1/b/c.md", t("cloud.delete", "{\"namespace\":\"s1\",\"key\":\"b/c.md\"}"))
        // An emptied namespace lists as "(空)", not as an empty string.
        assertEquals("(空)", t("cloud.list", "{\"namespace\":\"s1\"}"))
        // A target that climbs out with ../ comes back as a string starting with "error:", not as
        // a thrown exception.
        assertTrue(t("cloud.move", "{\"namespace\":\"s1\",\"key\":\"x\",\"content\":\"../y\"}").startsWith("error:"))
    }

    /**
     * Each expected line must appear with a ✓. The model line carries provider/model from the
     * Anthropic-style profile saved just before.
     */
    @Test fun selfTestReport() = runBlocking {
        AgentConfig.save(ctx, stub.anthropic())
        val report = AgentRuntime.selfTest(ctx)
        for (line in listOf("✓ slash", "✓ tools(fs)", "✓ capability", "✓ memory", "✓ model(anthropic/stub-chat)", "✓ mcp"))
            assertTrue(report, report.contains(line))
        assertTrue(report, report.contains("✓ acp"))
    }

    /**
     * Checks the user.ask path: a listener on session s1 receives the AskUser event and resolves
     * it by id with 蓝色, which the loop then gets back as the tool's answer.
     */
    @Test fun userAskIsAnsweredThroughTheBridge() = runBlocking {
        AgentRuntime.init(ctx)
        val asked = mutableListOf<String>()
        ToolEventBridge.attach("s1") { ev -> if (ev is AgentEvent.AskUser) { asked += ev.question; UserInteractionTools.resolve(ev.id, "蓝色") } }
        // The loop is built from an explicit config with memory disabled, rather than from the
        // saved config.
        val loop = AgentRuntime.loop(stub.openai().copy(memoryEnabled = false))
        // SessionKey("s1") in the coroutine context ties this run to the session the listener was
        // attached to above.
        val reply = withContext(SessionKey("s1")) { loop.run("请用 user.ask 你喜欢什么颜色") }
        // Detaches the listener, so later runs on s1 no longer have their questions answered here.
        ToolEventBridge.attach("s1", null)
        assertEquals(listOf("你喜欢什么颜色"), asked)
        assertTrue(reply, reply.contains("蓝色"))
    }

    /**
     * t1 is due (nextRunAt 1000 ≤ now 5000) and t2 is not (Long.MAX_VALUE), so only t1 should run.
     */
    @Test fun dueScheduledPromptRuns() = runBlocking {
        AgentConfig.save(ctx, stub.openai())
        val dao = FlomoDatabase.get(ctx).scheduledTaskDao()
        // The Room DAO calls run on Dispatchers.IO, off the runBlocking thread.
        withContext(Dispatchers.IO) {
            dao.upsert(ScheduledTask("t1", "早报", "总结今天", "sched", intervalMinutes = 60, nextRunAt = 1000))
            dao.upsert(ScheduledTask("t2", "以后", "不该跑", "sched", intervalMinutes = 60, nextRunAt = Long.MAX_VALUE))
        }
        // The current time is passed in explicitly, and the result maps each task id that ran to
        // its output.
        val out = ScheduleRepository.runDue(ctx, 5000)
        assertEquals(setOf("t1"), out.keys)
        assertTrue(out["t1"]!!, out["t1"]!!.contains("总结今天"))
        // The next run is counted from the run time, not from the old nextRunAt: 5000 + 60 min ×
        // 60_000 ms = 3_605_000. Counting from 1000 would give 3_601_000.
        assertEquals(5000 + 3_600_000L, withContext(Dispatchers.IO) { dao.byId("t1")!!.nextRunAt })
        // The task's prompt is stored as a message in the "sched" chat.
        assertTrue(ChatStore.load(ctx, "sched").any { it.text == "总结今天" })
    }
}
