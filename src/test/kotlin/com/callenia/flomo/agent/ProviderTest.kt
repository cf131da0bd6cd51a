/*
 * One streamed model turn through each provider against the stand-in server: answer text, thought
 * deltas, a tool call with its arguments, and the HTTP error path; and voice input's transcription request.
 */
package com.callenia.flomo.agent

import com.callenia.flomo.agent.core.AsrClient
import com.callenia.flomo.agent.core.ChatMessage
import com.callenia.flomo.agent.core.ChatRole
import com.callenia.flomo.agent.core.DeltaKind
import com.callenia.flomo.agent.core.ModelChatException
import com.callenia.flomo.agent.core.ToolSpec
import com.callenia.flomo.agent.provider.AnthropicProvider
import com.callenia.flomo.agent.provider.OpenAICompatProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderTest {
    companion object {
        val stub by lazy { LlmStub() }
        @JvmStatic @AfterClass fun stop() = stub.close()
    }

    private val tool = ToolSpec("memo.create", "创建笔记",
        JSONObject().put("type", "object").put("properties", JSONObject().put("text", JSONObject().put("type", "string"))).toString())

    @Test fun bothProvidersStreamTextThoughtsAndToolCalls() = runBlocking {
        for ((chat, cfg) in listOf(OpenAICompatProvider() to stub.openai(), AnthropicProvider() to stub.anthropic())) {
            val deltas = mutableListOf<Pair<DeltaKind, String>>()
            // Only this first call sets reasoningEffort. The callback records every delta as a
            // (kind, text) pair, in arrival order.
            val out = chat.complete(listOf(ChatMessage(ChatRole.USER, "你好")), emptyList(), cfg.copy(reasoningEffort = "low")) { k, d -> deltas += k to d }
            assertTrue(out.message.text, out.message.text.contains("你好"))
            // Joining the TEXT deltas must give exactly the final text, so every piece of the
            // answer has to arrive as a streamed delta.
            assertEquals(out.message.text, deltas.filter { it.first == DeltaKind.TEXT }.joinToString("") { it.second })
            assertTrue(deltas.any { it.first == DeltaKind.THOUGHT })
            assertTrue(out.promptTokens > 0)

            // This call passes the tool list and no delta callback; only the returned message is
            // checked.
            val call = chat.complete(listOf(ChatMessage(ChatRole.USER, "用 memo.create 记下 买牛奶")), listOf(tool), cfg)
            assertEquals("memo.create", call.message.toolCalls.single().name)
            assertEquals("记下 买牛奶", JSONObject(call.message.toolCalls.single().argumentsJson).getString("text"))
            // The two protocols name the tool stop reason differently, so either name is accepted.
            assertTrue(call.stopReason in setOf("tool_calls", "tool_use"))
        }
    }

    @Test fun httpErrorsBecomeModelChatException() = runBlocking {
        // With an empty API key the request must fail with a ModelChatException whose message
        // starts with the provider name and the HTTP status.
        val e1 = runCatching { OpenAICompatProvider().ping(stub.openai().copy(apiKey = "")) }.exceptionOrNull()
        assertTrue("$e1", e1 is ModelChatException && e1.message!!.startsWith("openai HTTP 401"))
        val e2 = runCatching { AnthropicProvider().ping(stub.anthropic("error-500")) }.exceptionOrNull()
        assertTrue("$e2", e2 is ModelChatException && e2.message!!.startsWith("anthropic HTTP 500"))
    }

    @Test fun asrSendsRecordedWavToTranscription() = runBlocking {
        val ctx = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
        assertEquals(false, AsrClient.startRecording(ctx)) // RECORD_AUDIO not granted
        // 32000 bytes hold 16000 little-endian 16-bit samples, which is 1.00 s at 16000 Hz.
        val pcm = java.nio.ByteBuffer.allocate(32000).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        // With amplitude 8000, the peak is about 8000 / 32768 ≈ 0.24 of full scale, the value in
        // the expected text.
        repeat(16000) { pcm.putShort((8000 * Math.sin(it / 10.0)).toInt().toShort()) }
        val cfg = stub.openai().copy(asrBaseUrl = "${stub.base}/v1", asrApiKey = "k-asr")
        assertEquals("录音 1.00 秒（16000Hz/16bit，峰值 0.24）", AsrClient.transcribe(cfg, AsrClient.wav(pcm.array())))
        // An empty ASR key must also surface as a ModelChatException rather than as text.
        assertTrue(runCatching { AsrClient.transcribe(cfg.copy(asrApiKey = ""), AsrClient.wav(pcm.array())) }.exceptionOrNull() is ModelChatException)
    }
}
