/*
 * Sends a chat history and tool list to an OpenAI-compatible chat-completions endpoint as one
 * streaming request and rebuilds the reply from the server-sent chunks: answer text, reasoning
 * text, tool calls assembled by index, the finish reason and token usage. It is the default
 * provider ("openai"); the body and header handling mirrors AnthropicProvider.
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
import com.callenia.flomo.agent.core.ToolResultMedia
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
 * OpenAI 兼容（chat/completions）提供方，流式（SSE）请求 baseUrl + /chat/completions。
 */
class OpenAICompatProvider : ModelChat {

    /**
     * Content type of the request body, which is serialised JSON.
     */
    private val json = "application/json".toMediaType()
    /**
     * The 120 s read timeout bounds the wait between bytes of the stream, not the length of the
     * whole reply.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    override suspend fun complete(
        messages: List<ChatMessage>,
        tools: List<ToolSpec>,
        config: AgentConfig,
        onDelta: (DeltaKind, String) -> Unit,
    ): ChatOutcome = withContext(Dispatchers.IO) {
        // include_usage asks the server to add token usage to the stream. The assembler picks up
        // the usage object from whichever chunk carries it.
        val body = JSONObject()
            .put("model", config.model)
            .put("max_tokens", config.maxTokens)
            .put("temperature", config.temperature)
            .put("stream", true)
            .put("stream_options", JSONObject().put("include_usage", true))
        // top_p is sent only when it differs from 1.0.
        if (config.topP != 1.0) body.put("top_p", config.topP)
        // reasoning_effort is sent only for low, medium or high; any other value leaves the field
        // out.
        if (config.reasoningEffort in setOf("low", "medium", "high")) body.put("reasoning_effort", config.reasoningEffort)
        // extraParams must parse as a JSON object; anything else is ignored without error. Its
        // keys overwrite fields already set, except the four listed. For example,
        // {"temperature":0.2} replaces the configured temperature.
        runCatching { JSONObject(config.extraParams) }.getOrNull()?.let { extra ->
            for (k in extra.keys()) if (k !in setOf("messages", "model", "stream", "tools")) body.put(k, extra.get(k))
        }
        // Messages and tools are put after the extra parameters, so those keys always come from
        // this code.
        body.put("messages", toOpenAiMessages(messages))
        // The tools field is left out when there are no tools. Each name goes through
        // FnNames.sanitize, and each schema string is parsed into a JSON object, which throws if
        // the schema is not valid JSON.
        if (tools.isNotEmpty()) {
            body.put("tools", JSONArray().apply {
                tools.forEach { t ->
                    put(JSONObject().put("type", "function").put("function", JSONObject()
                        .put("name", FnNames.sanitize(t.name))
                        .put("description", t.description)
                        .put("parameters", JSONObject(t.schemaJson))))
                }
            })
        }
        // Trailing slashes on baseUrl are trimmed before "/chat/completions" is added.
        val reqB = Request.Builder()
            .url(config.baseUrl.trim().trimEnd('/') + "/chat/completions")
            .header("Authorization", "Bearer ${config.apiKey}")
            .header("Accept", "text/event-stream")
        // Extra headers are applied last with header(), which replaces any header of the same
        // name, including Authorization and Accept.
        runCatching { JSONObject(config.extraHeaders) }.getOrNull()?.let { hs ->
            for (k in hs.keys()) reqB.header(k, hs.optString(k))
        }
        // The map from FnNames.mapFor lets the assembler turn streamed names back into the
        // original tool names.
        val asm = StreamAssembler(FnNames.mapFor(tools))
        val call = http.newCall(reqB.post(body.toString().toRequestBody(json)).build())
        try {
            call.useUntilCancelled {
                it.execute().use { resp ->
                    if (!resp.isSuccessful) {
                        // On an error status the stream is never read. Only the first 200
                        // characters of the body go into the message.
                        throw ModelChatException("openai HTTP ${resp.code}: ${resp.body?.string().orEmpty().take(200)}")
                    }
                    val source = resp.body?.source() ?: throw ModelChatException("空响应体")
                    // Reads until end of stream or [DONE]. Lines that are not data: lines (event
                    // names, comments, blanks) are skipped, and so are empty data lines and data
                    // that is not valid JSON.
                    while (true) {
                        val line = source.readUtf8Line() ?: break
                        if (!line.startsWith("data:")) continue
                        val data = line.removePrefix("data:").trim()
                        if (data == "[DONE]") break
                        if (data.isEmpty()) continue
                        val obj = runCatching { JSONObject(data) }.getOrNull() ?: continue
                        asm.feed(obj, onDelta)
                    }
                }
            }
        } catch (e: ModelChatException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If the coroutine was cancelled, the I/O error it caused comes out as cancellation
            // rather than as a stream error.
            coroutineContext.ensureActive()
            // A break after at least one chunk and a finish_reason is ignored, and the text
            // gathered so far is returned. Any earlier break throws.
            if (!asm.receivedAny || !asm.finished) throw ModelChatException("openai SSE 流中断: ${e.message}", e)
        }
        asm.toOutcome()
    }

    /** 统一消息 → chat/completions messages；图片以 image_url 部件下传。 */
    private fun toOpenAiMessages(messages: List<ChatMessage>): JSONArray {
        val arr = JSONArray()
        for (m in messages) when (m.role) {
            // System text is sent as plain string content.
            ChatRole.SYSTEM -> arr.put(JSONObject().put("role", "system").put("content", m.text))
            // User content is a plain string when there are no images; otherwise it is whatever
            // ToolResultMedia.inject builds from the images and text.
            ChatRole.USER -> arr.put(JSONObject().put("role", "user")
                .put("content", if (m.images.isEmpty()) m.text else ToolResultMedia.inject(m.images, m.text)))
            ChatRole.ASSISTANT -> {
                val o = JSONObject().put("role", "assistant").put("content", m.text)
                // tool_calls is added only when the message has calls. Names are sanitized the
                // same way as the tool list, so the server sees matching names.
                if (m.toolCalls.isNotEmpty()) o.put("tool_calls", JSONArray().apply {
                    m.toolCalls.forEach { c ->
                        put(JSONObject().put("id", c.id).put("type", "function").put("function",
                            JSONObject().put("name", FnNames.sanitize(c.name)).put("arguments", c.argumentsJson)))
                    }
                })
                arr.put(o)
            }
            ChatRole.TOOL -> {
                // tool_call_id ties this result to the assistant call with the same id.
                arr.put(JSONObject().put("role", "tool").put("tool_call_id", m.toolCallId).put("content", m.text))
                // tool 消息只收文本：截图随后以一条 user 消息的 image_url 下传
                if (m.images.isNotEmpty()) arr.put(JSONObject().put("role", "user")
                    .put("content", ToolResultMedia.inject(m.images, "[${m.name} 的截图]")))
            }
        }
        return arr
    }

    /**
     * Rebuilds one reply from the stream. It is fed one chunk at a time in arrival order and read
     * once with toOutcome.
     */
    private class StreamAssembler(private val fnMap: Map<String, String>) {
        private val text = StringBuilder()
        private var stopReason = ""
        private var promptTokens = 0
        private var completionTokens = 0
        /**
         * Set by the first JSON chunk that reaches feed, whatever that chunk holds.
         */
        var receivedAny = false
            private set
        /**
         * True once any non-blank finish_reason other than "null" has arrived.
         */
        val finished: Boolean get() = stopReason.isNotEmpty()

        private class Call(var id: String = "", var name: String = "", val args: StringBuilder = StringBuilder())
        /**
         * Tool calls are keyed by stream index in sorted order, so toOutcome lists them by index
         * whatever order their fragments arrive in.
         */
        private val calls = TreeMap<Int, Call>()

        fun feed(obj: JSONObject, onDelta: (DeltaKind, String) -> Unit) {
            receivedAny = true
            // optInt with the current value as default keeps earlier counts when a usage object
            // lacks a field.
            obj.optJSONObject("usage")?.let {
                promptTokens = it.optInt("prompt_tokens", promptTokens)
                completionTokens = it.optInt("completion_tokens", completionTokens)
            }
            // Only the first choice is read. Chunks with no choices (for example a usage-only
            // chunk) stop here after their usage has been recorded.
            val choice = obj.optJSONArray("choices")?.optJSONObject(0) ?: return
            // Guards against JSON null coming back as the text "null".
            choice.optString("finish_reason").let { if (it.isNotBlank() && it != "null") stopReason = it }
            val delta = choice.optJSONObject("delta") ?: return
            // 推理片段：reasoning_content（DeepSeek/StepFun 等）或 reasoning
            val th = delta.optString("reasoning_content").takeIf { it.isNotEmpty() && it != "null" }
                ?: delta.optString("reasoning").takeIf { it.isNotEmpty() && it != "null" }
            if (th != null) onDelta(DeltaKind.THOUGHT, th)
            // isNull keeps a JSON null content from being appended as the word "null".
            val t = if (delta.isNull("content")) "" else delta.optString("content")
            if (t.isNotEmpty()) { text.append(t); onDelta(DeltaKind.TEXT, t) }
            val tcs = delta.optJSONArray("tool_calls") ?: return
            for (i in 0 until tcs.length()) {
                val tc = tcs.optJSONObject(i) ?: continue
                // A fragment without an index falls back to its position in this chunk's array.
                val c = calls.getOrPut(tc.optInt("index", i)) { Call() }
                // The id is taken only when non-blank, because later fragments of the same call
                // usually leave it out.
                tc.optString("id").takeIf { it.isNotBlank() }?.let { c.id = it }
                val fn = tc.optJSONObject("function") ?: continue
                fn.optString("name").takeIf { it.isNotBlank() }?.let { c.name = FnNames.restore(it, fnMap) }
                // Argument text comes in pieces and is joined across chunks. For example, "{\"pa"
                // followed by "th\":1}" becomes {"path":1}.
                if (!fn.isNull("arguments")) c.args.append(fn.optString("arguments"))
            }
        }

        fun toOutcome(): ChatOutcome {
            val msg = ChatMessage(
                role = ChatRole.ASSISTANT,
                text = text.toString().trim(),
                toolCalls = calls.values.filter { it.name.isNotBlank() }.map {
                    // Calls that never received a name are dropped. A missing id becomes
                    // "call_<name>", and empty arguments become "{}".
                    ToolCallOut(it.id.ifBlank { "call_${it.name}" }, it.name, it.args.toString().ifBlank { "{}" })
                },
            )
            return ChatOutcome(message = msg, promptTokens = promptTokens, completionTokens = completionTokens, stopReason = stopReason)
        }
    }
}
