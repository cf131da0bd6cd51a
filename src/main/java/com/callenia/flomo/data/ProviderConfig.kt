/*
 * The model provider profiles and MCP servers the user keeps, stored as JSON in the app's
 * preferences (flomo_providers). One profile is active: applyActive (activate) makes it current and
 * writes its connection fields into AgentConfig, so the agent uses it. testConnection sends one
 * short model turn through the profile's provider, fetchModels reads the provider's model list, and
 * the last test of each profile is kept for the list page.
 */
package com.callenia.flomo.data

import android.content.Context
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.ModelChatException
import com.callenia.flomo.agent.provider.AnthropicProvider
import com.callenia.flomo.agent.provider.ModelCatalog
import com.callenia.flomo.agent.provider.OpenAICompatProvider
import com.callenia.flomo.agent.provider.anthropicBase
import java.net.ConnectException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.net.UnknownHostException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/** 模型服务商配置（多档）+ MCP 服务列表。 */
object ProviderConfig {

    /** 一个模型服务商档案。kind: openai / anthropic / acp。 */
    data class ProviderProfile(
        val id: String = "p_" + UUID.randomUUID().toString().take(8),
        val name: String = "",
        val kind: String = "openai",
        val baseUrl: String = "",
        val apiKey: String = "",
        val model: String = "",
        val enabled: Boolean = true,
        val acpUrl: String = "",
        val acpCommand: String = "",
        val temperature: Double = 0.3,
        val topP: Double = 1.0,
        val maxTokens: Int = 8192,
        val ctxOverride: Int = 0,
        val reasoningEffort: String = "off",
        val headers: Map<String, String> = emptyMap(),
        val extraParams: String = "",
    ) {
        /**
         * Writes every field, with headers as a nested object; fromJson reads back the same keys,
         * so a profile survives a save and load through the "profiles" list in preferences.
         */
        fun toJson(): JSONObject = JSONObject()
            .put("id", id).put("name", name).put("kind", kind).put("baseUrl", baseUrl)
            .put("apiKey", apiKey).put("model", model).put("enabled", enabled)
            .put("acpUrl", acpUrl).put("acpCommand", acpCommand)
            .put("temperature", temperature).put("topP", topP).put("maxTokens", maxTokens)
            .put("ctxOverride", ctxOverride).put("reasoningEffort", reasoningEffort)
            .put("headers", JSONObject(headers)).put("extraParams", extraParams)

        /** 该档对应的 Agent 连接配置（其余开关沿用 [base]）。 */
        fun toAgentConfig(base: AgentConfig = AgentConfig()): AgentConfig = base.copy(
            provider = kind, baseUrl = baseUrl, apiKey = apiKey, model = model,
            temperature = temperature, topP = topP, maxTokens = maxTokens, reasoningEffort = reasoningEffort,
            extraHeaders = if (headers.isEmpty()) "" else JSONObject(headers).toString(), extraParams = extraParams,
        )

        companion object {
            // Any missing key falls back to the same default as the constructor, except id.
            // optString returns "" when the key is absent, so an object without an id loads with
            // an empty id rather than a fresh random one. Header values are read with optString,
            // so non-string values come back as their string form.
            fun fromJson(o: JSONObject) = ProviderProfile(
                id = o.optString("id"), name = o.optString("name"), kind = o.optString("kind", "openai"),
                baseUrl = o.optString("baseUrl"), apiKey = o.optString("apiKey"), model = o.optString("model"),
                enabled = o.optBoolean("enabled", true), acpUrl = o.optString("acpUrl"), acpCommand = o.optString("acpCommand"),
                temperature = o.optDouble("temperature", 0.3), topP = o.optDouble("topP", 1.0),
                maxTokens = o.optInt("maxTokens", 8192), ctxOverride = o.optInt("ctxOverride", 0),
                reasoningEffort = o.optString("reasoningEffort", "off"),
                headers = o.optJSONObject("headers")?.let { h -> h.keys().asSequence().associateWith { h.optString(it) } } ?: emptyMap(),
                extraParams = o.optString("extraParams"),
            )
        }
    }

    /** 一个 MCP 服务。transport: http / sse / stdio。 */
    data class McpServer(
        val id: String = "mcp_" + UUID.randomUUID().toString().take(8),
        val name: String = "",
        val enabled: Boolean = true,
        val transport: String = "http",
        val url: String = "",
        val command: String = "",
        val disabledTools: Set<String> = emptySet(),
    ) {
        /**
         * disabledTools is written as a JSON array in the set's iteration order.
         */
        fun toJson(): JSONObject = JSONObject().put("id", id).put("name", name).put("enabled", enabled)
            .put("transport", transport).put("url", url).put("command", command)
            .put("disabledTools", JSONArray(disabledTools.toList()))

        companion object {
            // A missing or non-array disabledTools gives an empty set. Repeated tool names
            // collapse into one entry.
            fun fromJson(o: JSONObject) = McpServer(
                id = o.optString("id"), name = o.optString("name"), enabled = o.optBoolean("enabled", true),
                transport = o.optString("transport", "http"), url = o.optString("url"), command = o.optString("command"),
                disabledTools = o.optJSONArray("disabledTools")?.let { a -> (0 until a.length()).map { a.optString(it) }.toSet() } ?: emptySet(),
            )
        }
    }

    /**
     * TestResult is what testConnection returns: detail is either the success text cut to 120
     * characters or the describeFailure text. LastTest is the per-profile record kept under
     * "tests".
     */
    data class TestResult(val ok: Boolean, val latencyMs: Long, val detail: String)
    data class LastTest(val ok: Boolean, val latencyMs: Long, val at: Long)

    /**
     * Used by fetchModels: 10 s to connect and 30 s to read before the call throws.
     */
    private val http = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    /**
     * Goes through applicationContext, so any Context reaches the same "flomo_providers" file.
     */
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences("flomo_providers", Context.MODE_PRIVATE)

    /**
     * A missing key reads as "[]", and unparsable JSON becomes an empty array. Entries that are
     * not objects are dropped by mapNotNull.
     */
    private fun <T> readList(ctx: Context, key: String, f: (JSONObject) -> T): List<T> =
        runCatching { JSONArray(prefs(ctx).getString(key, "[]")) }.getOrElse { JSONArray() }
            .let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(f) } }

    /**
     * Replaces the whole stored array. apply() writes asynchronously, while later reads through
     * the same preferences see the new value at once.
     */
    private fun writeList(ctx: Context, key: String, items: List<JSONObject>) {
        prefs(ctx).edit().putString(key, JSONArray(items).toString()).apply()
    }

    // ── profiles ──
    fun profiles(ctx: Context): List<ProviderProfile> = readList(ctx, "profiles", ProviderProfile::fromJson)

    /** 当前激活且启用的档；无则 null。 */
    fun activeProfile(ctx: Context): ProviderProfile? {
        // The active id is stored apart from the list. If that profile was deleted or is disabled,
        // this returns null.
        val id = prefs(ctx).getString("active", null) ?: return null
        return profiles(ctx).firstOrNull { it.id == id && it.enabled }
    }

    /** 新增或按 id 覆盖；是当前激活档时同步到 AgentConfig。 */
    fun upsertProfile(ctx: Context, profile: ProviderProfile) {
        val list = profiles(ctx).toMutableList()
        // An existing id is replaced in place, keeping its position; a new id is appended at the
        // end.
        val i = list.indexOfFirst { it.id == profile.id }
        if (i >= 0) list[i] = profile else list += profile
        writeList(ctx, "profiles", list.map { it.toJson() })
        // Edits to the active profile are pushed into AgentConfig right away, so the agent does
        // not keep the old connection fields.
        if (prefs(ctx).getString("active", null) == profile.id) applyActive(ctx, profile.id)
    }

    fun deleteProfile(ctx: Context, id: String) {
        writeList(ctx, "profiles", profiles(ctx).filter { it.id != id }.map { it.toJson() })
        // Deleting the active profile also clears the pointer, so activeProfile then returns null.
        if (prefs(ctx).getString("active", null) == id) prefs(ctx).edit().remove("active").apply()
    }

    fun activate(ctx: Context, id: String) = applyActive(ctx, id)

    /** 设为当前：模型档的连接字段写入 AgentConfig（Agent 即用此档）。 */
    fun applyActive(ctx: Context, id: String) {
        // An unknown id returns here, leaving both the active pointer and AgentConfig unchanged.
        val p = profiles(ctx).firstOrNull { it.id == id } ?: return
        // The pointer is set even for a disabled or acp profile. Only non-acp kinds are copied
        // into AgentConfig, and attach supplies the base, so settings outside the profile's fields
        // are kept.
        prefs(ctx).edit().putString("active", id).apply()
        if (p.kind != "acp") AgentConfig.save(ctx, p.toAgentConfig(AgentConfig.attach(ctx)))
    }

    fun setEnabled(ctx: Context, id: String, enabled: Boolean) {
        val p = profiles(ctx).firstOrNull { it.id == id } ?: return
        // Goes through upsertProfile, so toggling the active profile also reruns applyActive.
        upsertProfile(ctx, p.copy(enabled = enabled))
    }

    /** 档所用模型在目录中的元数据（视觉能力等）；目录无此模型时 null。 */
    fun effectiveModel(ctx: Context, profile: ProviderProfile?): ModelCatalog.Model? {
        if (profile == null || profile.model.isBlank()) return null
        // Any exception from the catalog lookup is swallowed and reported as null, the same as a
        // model the catalog lacks.
        return runCatching {
            ModelCatalog.findModel(ctx, profile.model, ModelCatalog.byBaseUrl(ctx, profile.baseUrl))?.second
        }.getOrNull()
    }

    // ── tests ──
    fun lastTests(ctx: Context): Map<String, LastTest> {
        // "tests" is one JSON object keyed by profile id; unreadable text yields an empty map.
        val o = runCatching { JSONObject(prefs(ctx).getString("tests", "{}")!!) }.getOrElse { JSONObject() }
        return o.keys().asSequence().associateWith { k ->
            o.getJSONObject(k).let { LastTest(it.optBoolean("ok"), it.optLong("latencyMs"), it.optLong("at")) }
        }
    }

    fun recordTest(ctx: Context, id: String, ok: Boolean, latencyMs: Long) {
        val o = runCatching { JSONObject(prefs(ctx).getString("tests", "{}")!!) }.getOrElse { JSONObject() }
        // Overwrites any earlier result for this id, stamping at with the current time.
        o.put(id, JSONObject().put("ok", ok).put("latencyMs", latencyMs).put("at", System.currentTimeMillis()))
        prefs(ctx).edit().putString("tests", o.toString()).apply()
    }

    /** 测试连接：模型档发一轮简短对话；ACP 档只探测地址可连。 */
    suspend fun testConnection(profile: ProviderProfile): TestResult = withContext(Dispatchers.IO) {
        // latencyMs covers the whole attempt, including DNS and connect time, for both success and
        // failure.
        val t0 = System.currentTimeMillis()
        runCatching {
            if (profile.kind == "acp") {
                val uri = URI(profile.acpUrl)
                // A blank or hostless acpUrl parses with a null host. If acpCommand is set, the
                // message says a stdio profile needs no network test; otherwise it reports an
                // invalid address.
                if (uri.host == null) throw IllegalArgumentException(if (profile.acpCommand.isNotBlank()) "stdio 档无需网络测试" else "地址无效：${profile.acpUrl}")
                val port = if (uri.port > 0) uri.port else if (uri.scheme.equals("https", true) || uri.scheme.equals("wss", true)) 443 else 80
                // Only a TCP connect with a 4-second timeout is tried; no ACP message is
                // exchanged.
                Socket().use { it.connect(java.net.InetSocketAddress(uri.host, port), 4000) }
                "可连接 ${uri.host}:$port"
            } else {
                // Limiting output to 64 tokens with reasoning off keeps the ping turn short. Any
                // kind other than "anthropic" is tested through the OpenAI-compatible provider.
                val cfg = profile.toAgentConfig().copy(maxTokens = 64, reasoningEffort = "off")
                val chat = if (profile.kind == "anthropic") AnthropicProvider() else OpenAICompatProvider()
                chat.ping(cfg)
            }
        }.fold(
            onSuccess = { TestResult(true, System.currentTimeMillis() - t0, it.take(120)) },
            onFailure = { TestResult(false, System.currentTimeMillis() - t0, describeFailure(it)) },
        )
    }

    /** 拉取服务商在线模型列表（GET /models）。 */
    suspend fun fetchModels(profile: ProviderProfile): List<String> = withContext(Dispatchers.IO) {
        val req = if (profile.kind == "anthropic") Request.Builder().url(anthropicBase(profile.baseUrl) + "/v1/models")
            .header("x-api-key", profile.apiKey).header("anthropic-version", "2023-06-01")
        else Request.Builder().url(profile.baseUrl.trim().trimEnd('/') + "/models").header("Authorization", "Bearer ${profile.apiKey}")
        // Added after the defaults, so a custom header with the same name replaces the built-in
        // one.
        profile.headers.forEach { (k, v) -> req.header(k, v) }
        http.newCall(req.build()).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // The "HTTP <code>" text is what describeFailure matches, for example a 401 becomes
            // the API-key message.
            if (!resp.isSuccessful) throw ModelChatException("HTTP ${resp.code}: ${body.take(200)}")
            // Takes the id of each object in "data", skips blank ids and sorts by plain string
            // order; a body without "data" gives an empty list.
            val arr = JSONObject(body).optJSONArray("data") ?: JSONArray()
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.optString("id")?.takeIf { s -> s.isNotBlank() } }.sorted()
        }
    }

    /** 把异常翻成用户能看懂的原因。 */
    fun describeFailure(e: Throwable): String {
        val msg = e.message.orEmpty()
        // 提供方把网络异常包成 ModelChatException，原因看整条 cause 链
        val chain = generateSequence(e) { it.cause }.toList()
        // Order matters: cause-chain network checks come first, then URL format, then the HTTP
        // code found in the message text. An unmatched error falls back to its message, or its
        // class name when the message is blank.
        return when {
            chain.any { it is UnknownHostException } -> "域名无法解析（检查 baseUrl 或网络）"
            chain.any { it is ConnectException } -> "连接被拒绝（服务未启动或地址端口错误）"
            chain.any { it is SocketTimeoutException } -> "连接超时"
            e is IllegalArgumentException && msg.contains("URL", true) -> "地址格式不对：$msg"
            msg.contains("HTTP 401") || msg.contains("HTTP 403") -> "API Key 无效或无权限（${msg.take(80)}）"
            msg.contains("HTTP 404") -> "接口不存在（检查 baseUrl 是否含 /v1）"
            msg.contains("HTTP 429") -> "请求过于频繁或额度用尽"
            else -> msg.ifBlank { e.javaClass.simpleName }
        }
    }

    // ── MCP servers ──
    fun mcpServers(ctx: Context): List<McpServer> = readList(ctx, "mcp", McpServer::fromJson)

    fun upsertMcpServer(ctx: Context, server: McpServer) {
        // Same replace-or-append as upsertProfile, but MCP servers have no active pointer and
        // touch no AgentConfig.
        val list = mcpServers(ctx).toMutableList()
        val i = list.indexOfFirst { it.id == server.id }
        if (i >= 0) list[i] = server else list += server
        writeList(ctx, "mcp", list.map { it.toJson() })
    }

    fun deleteMcpServer(ctx: Context, id: String) {
        // An unknown id leaves the list unchanged but still rewrites it.
        writeList(ctx, "mcp", mcpServers(ctx).filter { it.id != id }.map { it.toJson() })
    }
}
