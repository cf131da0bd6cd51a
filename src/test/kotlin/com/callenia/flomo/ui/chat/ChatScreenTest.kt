/*
 * The CHAT-mode screen over ChatRepository, with the stand-in ACP agent (stubs/acp-agent) and the
 * stand-in model server (stubs/llm-stub.js) on loopback: send and see the streamed reply, stop, an
 * empty message is not sent, a tool card, quote/delete/resend/retry/search/multi-select on the
 * demo conversation, a confirm card allowed and refused, an ask option answered (the answer reaches
 * ChatRepository), an attachment added and removed, and hold-to-talk through the ASR stand-in.
 */
package com.callenia.flomo.ui.chat

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.down
import androidx.compose.ui.test.up
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.agent.LlmStub
import com.callenia.flomo.agent.acp.AcpStub
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.agent.core.AgentEndpoint
import com.callenia.flomo.data.ProviderConfig
import com.callenia.flomo.data.ChatRepository
import java.io.File
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    companion object {
        /**
         * Both servers are lazy and live in the companion, so each starts on first use and is
         * shared by every test in the class; stop closes them once after the last test.
         */
        val acp by lazy { AcpStub() }
        val llm by lazy { LlmStub() }
        @JvmStatic @AfterClass fun stop() { acp.close(); llm.close() }
    }
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /**
     * Resets the agent setup and then shows ChatScreen: every configured endpoint is removed
     * first, so only the one added here (remote) or the local agent (otherwise) is active. It
     * returns the activity for tests that need shadowOf(activity).
     */
    private fun open(remote: Boolean): ComponentActivity {
        ChatRepository.init(ctx)
        Thread.sleep(300)
        AgentCoreManager.load(ctx)
        AgentCoreManager.endpoints.value.forEach { AgentCoreManager.removeEndpoint(ctx, it.id) }
        if (remote) {
            // The endpoint points at the ACP server's WebSocket URL.
            val ep = AgentEndpoint(name = "替身", url = acp.wsUrl)
            AgentCoreManager.addEndpoint(ctx, ep)
            AgentCoreManager.setActiveAcp(ctx, ep.id)
        } else AgentCoreManager.setActiveLocal(ctx)
        // Each test starts in a fresh chat, so msgs() holds only that test's messages.
        ChatRepository.newChat()
        return Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .also { it.setContent { ChatScreen(onBack = {}, sink = {}) } }
    }
    /** The local agent loop on the stand-in model server, as the active provider. */
    private fun openLocalLoop() {
        // The profile points the openai kind at the model server's /v1 base with the stub-chat
        // model, and applyActive makes it the provider in use.
        val p = ProviderConfig.ProviderProfile(name = "本机", kind = "openai", baseUrl = "${llm.base}/v1", apiKey = "k1", model = "stub-chat")
        ProviderConfig.upsertProfile(ctx, p)
        ProviderConfig.applyActive(ctx, p.id)
        // Memory is switched off for these turns.
        AgentConfig.save(ctx, llm.openai().copy(memoryEnabled = false))
        open(remote = false)
    }
    /** A turn still running at a test's end would hold one of the repository's three turn slots in the next test. */
    @After fun turnsEnded() {
        // Polls for up to 15 s, idling the main looper every 50 ms so work posted there can run,
        // then fails the test if any session is still busy.
        val end = System.currentTimeMillis() + 15_000
        while (ChatRepository.busySids.value.isNotEmpty() && System.currentTimeMillis() < end) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        assertEquals(emptySet<String>(), ChatRepository.busySids.value)
    }
    /**
     * The match is by substring, so a streamed reply counts as soon as it contains t.
     */
    private fun waitText(t: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    private fun type(t: String) { compose.onNodeWithTag("chat_input").performTextInput(t); compose.onNodeWithTag("chat_send").performClick() }
    private fun msgs() = ChatRepository.currentMessages()
    /**
     * The list is scrolled to the row first, since the lazy list may not have composed it yet;
     * then the row is long-pressed and the menu item clicked.
     */
    private fun menu(onText: String, item: String) {
        compose.onNodeWithTag("chat_list").performScrollToNode(hasText(onText))
        compose.onNodeWithText(onText).performTouchInput { longClick() }
        compose.onNodeWithText(item).performClick()
    }

    @Test fun sendStreamsReplyStopsAndSkipsEmpty() {
        open(remote = true)
        // Send is pressed with an empty input; the assertion checks that no message was added.
        compose.onNodeWithTag("chat_send").performClick()
        assertEquals(0, msgs().size)
        type("hello")
        waitText("echo: hello")
        type("calc 6*7")
        waitText("6*7 = 42")
        // The tool call shows as a card labelled with the tool's name.
        compose.onNodeWithText("calc").assertExists()
        type("slow 30")
        // Waiting for chunk 2 puts the stop click in the middle of the 30-chunk reply.
        waitText("chunk 2/30")
        compose.onNodeWithContentDescription("停止生成").performClick()
        compose.waitUntil(5_000) { !msgs().last().streaming }
        // The text is sampled once streaming ends and compared a second later, so any chunk
        // arriving after stop would fail the test; the last chunk must also be missing.
        val stopped = msgs().last().text
        Thread.sleep(1_000)
        assertEquals(stopped, msgs().last().text)
        assertFalse(stopped, stopped.contains("chunk 30/30"))
    }

    @Test fun demoQuoteDeleteResendRetrySearchAndSelect() {
        open(remote = true)
        type("/demo")
        waitText("小步快跑和一步到位")
        menu("小步快跑和一步到位你更推荐哪种？", "引用")
        // Quoting puts the quoted text into view with the 引用 prefix before the same message is
        // deleted.
        waitText("引用: 小步快跑")
        menu("小步快跑和一步到位你更推荐哪种？", "删除")
        compose.waitForIdle()
        assertTrue(msgs().none { it.text.startsWith("小步快跑和一步到位") })
        menu("把删除旧草稿这个操作执行一下", "重新发送")
        // Resending adds a second user message with the same text, so the count goes from one to
        // two.
        compose.waitUntil(10_000) { msgs().count { it.text == "把删除旧草稿这个操作执行一下" } == 2 }
        // The test waits for the resent turn to finish before touching the tool card.
        compose.waitUntil(10_000) { !ChatRepository.busy.value }

        // the failed tool run: open its card and retry it
        val failed = msgs().first { m -> m.tools.any { it.name == "tasks.retry" } }
        // The card is found by its tool name, tasks.retry.
        compose.onNodeWithTag("chat_list").performScrollToNode(hasText("tasks.retry"))
        compose.onNodeWithText("tasks.retry").performClick()
        compose.onNodeWithText("重试").performClick()
        // Retry counts as done once the last tool result of the same message, found by id, differs
        // from the one recorded before the click.
        compose.waitUntil(5_000) { msgs().first { it.id == failed.id }.tools.last().result != failed.tools.last().result }

        // search jumps to the oldest message
        compose.onNodeWithTag("chat_list").performScrollToIndex(0)
        // The list is scrolled to the top first, then the search opens from there.
        compose.onNodeWithContentDescription("搜索消息").performClick()
        compose.onNodeWithTag("chat_search").performTextInput("趋势图，用表格")
        // The first match in the results is clicked; the message must then be on screen in the
        // list.
        compose.onAllNodes(hasText("帮我整理周报并画趋势图，用表格总结", substring = true))[0].performClick()
        compose.onNodeWithText("帮我整理周报并画趋势图，用表格总结").assertIsDisplayed()

        menu("帮我整理周报并画趋势图，用表格总结", "多选")
        compose.onNodeWithText("全选").performClick()
        // Multi-select, select all and delete together must empty the conversation.
        compose.onNodeWithText("删除").performClick()
        compose.waitForIdle()
        assertEquals(0, msgs().size)
    }

    @Test fun askOptionAnsweredThroughTheLocalLoop() {
        openLocalLoop()
        // The message carries the tool name and its JSON arguments with two options; the test then
        // waits up to 15 s for the option buttons.
        type("请用 user.ask {\"question\":\"选哪个颜色\",\"options\":[\"红色\",\"蓝色\"]}")
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("蓝色")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("蓝色").performClick()
        waitText("已选择：蓝色")
        // The answer is stored as resolved on the last message that carried options.
        assertEquals("蓝色", msgs().last { it.askOptions.isNotEmpty() }.resolved)
    }

    @Test fun confirmCardAllowsOrRefusesTheTool() {
        openLocalLoop()
        // The same confirm request runs twice, each time paired with a button and the reply text
        // expected after pressing it.
        for ((button, answer) in listOf("允许" to "已允许", "拒绝" to "已拒绝")) {
            type("请用 user.confirm {\"action\":\"memo.delete\",\"detail\":\"会删除 3 条笔记\"}")
            compose.waitUntil(15_000) { compose.onAllNodes(hasText(button)).fetchSemanticsNodes().isNotEmpty() }
            // The card shows the request's detail text after the 需要授权 prefix.
            assertTrue(compose.onAllNodes(hasText("需要授权：会删除 3 条笔记")).fetchSemanticsNodes().isNotEmpty())
            compose.onNodeWithText(button).performClick()
            waitText("返回：$answer")
            // Each round waits for the turn to end, so the second request starts with no turn
            // running.
            compose.waitUntil(10_000) { !ChatRepository.busy.value }
        }
    }

    @Test fun attachmentAddedRemovedAndSent() {
        val activity = open(remote = true)
        val file = File(ctx.cacheDir, "note.txt").apply { writeText("memo") }
        fun pickFile() {
            // The attachment menu is opened only when the 文件 item is not already on screen.
            if (compose.onAllNodes(hasText("文件")).fetchSemanticsNodes().isEmpty()) compose.onNodeWithContentDescription("附件").performClick()
            compose.onNodeWithText("文件").performClick()
            // Robolectric records the picker launch instead of running it; the test answers that
            // intent with RESULT_OK and the file's URI.
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            waitText("note.txt")
        }
        pickFile()
        // Removing the chip must leave no node showing the file name.
        compose.onNodeWithContentDescription("移除").performClick()
        compose.waitForIdle()
        assertEquals(0, compose.onAllNodes(hasText("note.txt")).fetchSemanticsNodes().size)
        pickFile()
        type("看看附件")
        // The sent user message records the attachment by file name.
        compose.waitUntil(10_000) { msgs().any { it.isUser && it.attachments == listOf("note.txt") } }
    }

    @Test fun holdToTalkTypesTheTranscription() {
        // The transcription settings point at the model server's /v1 base with the stub-asr model.
        AgentConfig.save(ctx, llm.openai().copy(asrBaseUrl = "${llm.base}/v1", asrApiKey = "k1", asrModel = "stub-asr"))
        // The permission is granted so recording can start.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        var t = 0
        // Each read fills the whole buffer with 16-bit samples, low byte first: for t = 0..19 the
        // value is 8000, written as 64 then 31 (31 × 256 + 64 = 8000); for t = 20..39 it is -8000.
        // The signal repeats every 40 samples, and each read sleeps 10 ms.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                for (i in 0 until sizeInBytes / 2) {
                    val v = if ((t++ / 20) % 2 == 0) 8000 else -8000
                    audioData[offsetInBytes + 2 * i] = v.toByte(); audioData[offsetInBytes + 2 * i + 1] = (v shr 8).toByte()
                }
                Thread.sleep(10)
                return sizeInBytes
            }
        })
        open(remote = true)
        // Switches the input to voice mode, which shows the hold button.
        compose.onNodeWithContentDescription("语音输入").performClick()
        compose.onNodeWithTag("chat_hold").performTouchInput { down(center) }
        // The press is held for 400 ms of real time while the recorder reads samples.
        Thread.sleep(400)
        compose.onNodeWithTag("chat_hold").performTouchInput { up() }
        // Passes once any text containing 录音 shows, within 15 s.
        compose.waitUntil(15_000) { compose.onAllNodes(hasText("录音", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The custom source is removed so later tests do not read these samples.
        ShadowAudioRecord.clearSource()
    }
}
