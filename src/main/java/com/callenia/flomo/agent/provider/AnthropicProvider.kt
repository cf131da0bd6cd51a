/*
 * Sends a chat history and tool list to the Anthropic Messages endpoint as one streaming request,
 * then rebuilds the reply from the server-sent events. complete builds the JSON body and headers,
 * and toAnthropicMessages and toAnthropicTools convert the shared chat types into the API's block
 * format. It then reads the response line by line and hands each parsed event to a
 * StreamAssembler. The assembler accumulates text, tool-call arguments, token counts and the stop
 * reason, and produces the final ChatOutcome once the stream ends or breaks after partial output.
 */
package com.callenia.flomo.agent.provider

import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.ChatMessage
import com.callenia.flomo.agent.core.ChatOutcome
import com.callenia.flomo.agent.core.ChatRole
import com.callenia.flomo.agent.core.DeltaKind
import com.callenia.flomo.agent.core.ModelChat
import com.callenia.flomo.agent.core.ModelChatException
import com.callenia.flomo.agent.core.ToolCallOut
import com.callenia.flomo.agent.core.ToolSpec
import java.util.TreeMap
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Anthropic Messages API 提供方。
 * 以流式（SSE）方式请求 anthropicBase(config.baseUrl) + /v1/messages。
 */
class AnthropicProvider : ModelChat {

    private val json = "application/json".toMediaType()
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * Adds nothing of its own and uses the ModelChat default.
     */
    override suspend fun ping(config: AgentConfig) = super.ping(config)

    override suspend fun complete(
        messages: List<ChatMessage>,
        tools: List<ToolSpec>,
        config: AgentConfig,
        onDelta: (DeltaKind, String) -> Unit,
    ): ChatOutcome = withContext(Dispatchers.IO) {
        val root = anthropicBase(config.baseUrl)
        // Every SYSTEM message is joined with newlines into one top-level string, because the API
        // takes system text outside the message list.
        val systemText = messages.filter { it.role == ChatRole.SYSTEM }.joinToString("\n") { it.text }

        // reasoningEffort 映射为 extended thinking 的 budget_tokens，
        // 并保证 max_tokens 大于 budget_tokens。
        val budget = mapOf("low" to 2048, "medium" to 8192, "high" to 16384)[config.reasoningEffort]
        // For example, effort "medium" with maxTokens 4096 gives budget 8192 and max_tokens
        // max(4096, 9216) = 9216. An effort outside the three keys gives null, so thinking is not
        // sent and maxTokens is used unchanged.
        val maxTokens = if (budget != null) maxOf(config.maxTokens, budget + 1024) else config.maxTokens
        val body = JSONObject()
            .put("model", config.model)
            .put("max_tokens", maxTokens)
        if (budget != null) {
            body.put("thinking", JSONObject().put("type", "enabled").put("budget_tokens", budget))
        }
        body.put("temperature", config.temperature).put("stream", true)
        if (config.topP != 1.0) body.put("top_p", config.topP)   // top_p 为 1 时不发送
        // 高级（自定义）：合并 extraParams 原样并入顶层，内置键（model/max_tokens/
        // messages/system/tools/stream ...）优先不被覆盖。空/非法 → 忽略。
        runCatching { JSONObject(config.extraParams) }.getOrNull()?.let { extra ->
            val ks = extra.keys()
            while (ks.hasNext()) {
                val k = ks.next()
                // Only these four keys are skipped. An extra key such as temperature, thinking or
                // top_p replaces the value put above, while messages, system and tools are put
                // afterwards and so always win.
                if (k !in setOf("messages", "model", "max_tokens", "stream")) body.put(k, extra.get(k))
            }
        }
        body.put("messages", toAnthropicMessages(messages.filter { it.role != ChatRole.SYSTEM }))
        if (systemText.isNotBlank()) body.put("system", systemText)
        if (tools.isNotEmpty()) {
            body.put("tools", toAnthropicTools(tools))
        }

        // 自定义 header
        val reqB = Request.Builder()
            .url("$root/v1/messages")
            .header("x-api-key", config.apiKey)
            .header("anthropic-version", "2023-06-01")
            .header("Accept", "text/event-stream") // 显式要求流式
        // Extra header values replace any same-named header set above, because
        // Request.Builder.header replaces rather than appends. Invalid or empty JSON is ignored.
        runCatching { JSONObject(config.extraHeaders) }.getOrNull()?.let { hs ->
            val ks = hs.keys()
            while (ks.hasNext()) { val k = ks.next(); reqB.header(k, hs.optString(k)) }
        }
        // The name map is built from the same tools list that toAnthropicTools sanitizes, so
        // streamed tool names can be restored.
        val asm = StreamAssembler(FnNames.mapFor(tools))
        val call = http.newCall(reqB.post(body.toString().toRequestBody(json)).build())
        try {
            call.useUntilCancelled {
                it.execute().use { resp ->
                    if (!resp.isSuccessful) {
                        val txt = resp.body?.string().orEmpty()
                        // Only the first 200 characters of the error body are kept in the message.
                        throw ModelChatException("anthropic HTTP ${resp.code}: ${txt.take(200)}")
                    }
                    val source = resp.body?.source() ?: throw ModelChatException("空响应体")
                    while (true) {
                        // A null line means the stream has ended.
                        val line = source.readUtf8Line() ?: break
                        // Only data lines are used. Event-name lines are ignored because each
                        // payload carries its own type field.
                        if (!line.startsWith("data:")) continue
                        val data = line.removePrefix("data:").trim()
                        if (data.isEmpty()) continue
                        // A payload that is not valid JSON is skipped instead of aborting the
                        // stream.
                        val obj = runCatching { JSONObject(data) }.getOrNull() ?: continue
                        asm.feed(obj, onDelta)
                    }
                }
            }
        } catch (e: ModelChatException) {
            // Rethrown here so the generic handler below cannot swallow HTTP or empty-body errors.
            throw e
        } catch (e: CancellationException) {
            throw e   // 取消向上传播，让协程正常取消
        } catch (e: Exception) {
            // 流中途断开：已收到内容时返回已累积的部分结果
            coroutineContext.ensureActive()
            // When at least one event was parsed before the failure, the error is dropped and the
            // accumulated partial outcome is returned.
            if (!asm.receivedAny) throw ModelChatException("anthropic SSE 流中断: ${e.message}", e)
        }
        asm.toOutcome()
    }

    /**
     * Returns the non-system history in order, with each turn wrapped as a content-block array.
     */
    private fun toAnthropicMessages(messages: List<ChatMessage>): JSONArray {
        val arr = JSONArray()
        for (m in messages) when (m.role) {
            ChatRole.SYSTEM -> { /* 提取到顶层 system 字段，不进 messages */ }
            ChatRole.USER -> arr.put(
                JSONObject().put("role", "user")
                    .put("content", JSONArray().put(JSONObject().put("type", "text").put("text", m.text)))
            )
            ChatRole.ASSISTANT -> {
                val content = JSONArray()
                if (m.text.isNotBlank()) content.put(JSONObject().put("type", "text").put("text", m.text))
                m.toolCalls.forEach { c ->
                    content.put(
                        JSONObject().put("type", "tool_use").put("id", c.id)
                            .put("name", FnNames.sanitize(c.name))
                            .put("input", runCatching { JSONObject(c.argumentsJson) }.getOrElse { JSONObject() })
                    )
                }
                // An assistant turn with blank text and no tool calls is left out entirely.
                if (content.length() > 0) arr.put(JSONObject().put("role", "assistant").put("content", content))
            }
            ChatRole.TOOL -> {
                // 以 "error:" 起头的工具输出视为错误结果。
                val isErr = m.text.startsWith("error:")
                // Tool output goes back as a user-role tool_result block, linked to its call by
                // toolCallId.
                arr.put(
                    JSONObject().put("role", "user")
                        .put(
                            "content",
                            JSONArray().put(
                                JSONObject().put("type", "tool_result")
                                    .put("tool_use_id", m.toolCallId)
                                    .put("content", m.text)
                                    .put("is_error", isErr)
                            )
                        )
                )
            }
        }
        return arr
    }

    private fun toAnthropicTools(tools: List<ToolSpec>): JSONArray {
        val arr = JSONArray()
        for (t in tools) {
            arr.put(
                JSONObject()
                    .put("name", FnNames.sanitize(t.name))
                    .put("description", t.description)
                    .put("input_schema", JSONObject(t.schemaJson))
            )
        }
        return arr
    }

    /**
     * Collects state across feed calls for a single response. toOutcome should only be called
     * after the stream loop has finished.
     */
    private class StreamAssembler(private val fnMap: Map<String, String>) {
        private val text = StringBuilder()
        private var stopReason = ""   // 截断检测
        private var promptTokens = 0
        private var completionTokens = 0
        /**
         * Set by the first event fed to the assembler. complete reads it to choose between a
         * partial result and an error.
         */
        var receivedAny = false
            private set

        // 按 content block index 累积 tool_use
        private class Block(var id: String, var name: String, val args: StringBuilder)
        /**
         * Keyed by content-block index, so toOutcome lists tool calls in stream order.
         */
        private val toolBlocks = TreeMap<Int, Block>()

        fun feed(obj: JSONObject, onDelta: (DeltaKind, String) -> Unit) {
            receivedAny = true
            when (obj.optString("type")) {
                "content_block_start" -> {
                    // Only tool_use blocks are recorded. Text and thinking blocks need no start
                    // state.
                    val idx = obj.optInt("index", 0)
                    val block = obj.optJSONObject("content_block") ?: return
                    if (block.optString("type") == "tool_use") {
                        toolBlocks[idx] = Block(
                            id = block.optString("id"),
                            name = FnNames.restore(block.optString("name"), fnMap),
                            args = StringBuilder(),
                        )
                    }
                }
                "content_block_delta" -> {
                    val idx = obj.optInt("index", 0)
                    val delta = obj.optJSONObject("delta") ?: return
                    when (delta.optString("type")) {
                        "text_delta" -> {
                            // Empty deltas are neither appended nor forwarded.
                            val t = delta.optString("text"); if (t.isNotEmpty()) { text.append(t); onDelta(DeltaKind.TEXT, t) }
                        }
                        // 思考内容仅流式回调，不计入正文
                        "thinking_delta" -> {
                            val t = delta.optString("thinking"); if (t.isNotEmpty()) onDelta(DeltaKind.THOUGHT, t)
                        }
                        "input_json_delta" -> {
                            // Partial JSON for an index with no recorded tool_use block is
                            // dropped.
                            val p = delta.optString("partial_json"); if (p.isNotBlank()) toolBlocks[idx]?.args?.append(p)
                        }
                    }
                }
                // stop_reason 与输出 token 用量在 message_delta。
                "message_delta" -> {
                    obj.optJSONObject("delta")?.optString("stop_reason")?.let { if (it.isNotBlank()) stopReason = it }
                    // output_tokens replaces the count rather than adding to it, and a missing
                    // field gives 0.
                    obj.optJSONObject("usage")?.let { completionTokens = it.optInt("output_tokens") }
                }
                "error" -> {
                    val err = obj.optJSONObject("error")
                    throw ModelChatException("anthropic SSE error: ${err?.optString("type").orEmpty()} ${err?.optString("message").orEmpty()}")
                }
                "message_start" -> {
                    obj.optJSONObject("message")?.optJSONObject("usage")?.let {
                        // A missing input_tokens field keeps the previous value.
                        promptTokens = it.optInt("input_tokens", promptTokens)
                    }
                }
            }
        }

        fun toOutcome(): ChatOutcome {
            val msg = ChatMessage(
                role = ChatRole.ASSISTANT,
                text = text.toString().trim(),
                toolCalls = toolBlocks.values.map {
                    // A missing id falls back to "call_" plus the name, and empty arguments become
                    // "{}".
                    ToolCallOut(it.id.ifBlank { "call_${it.name}" }, it.name, it.args.toString().ifBlank { "{}" })
                },
            )
            // stopReason stays empty if no message_delta carried a stop_reason.
            return ChatOutcome(message = msg, promptTokens = promptTokens, completionTokens = completionTokens, stopReason = stopReason)
        }
    }
}

/**
 * 规范化 Anthropic 基址：去掉首尾空白、末尾斜杠与 /v1 后缀；为空时回落到官方地址
 */
fun anthropicBase(baseUrl: String): String =
    baseUrl.trim().trimEnd('/').removeSuffix("/v1").ifBlank { "https://api.anthropic.com" }
