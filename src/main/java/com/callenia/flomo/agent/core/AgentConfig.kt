/*
 * Holds the agent's model, speech-recognition and feature settings as one immutable value,
 * persisted in the private SharedPreferences file flomo_agent_config. attach builds the value once
 * per process from stored preferences, falls back to constructor defaults for missing keys, and
 * keeps the result in the shared cache. save replaces the cached value and writes every field
 * back. envOverride lays an optional agent.env file over a given config without touching the cache
 * or the preferences, and toJson produces a reduced view with the API key masked.
 */
package com.callenia.flomo.agent.core

import android.content.Context
import org.json.JSONObject

/**
 * Each constructor default matches the fallback attach uses for a missing preference key, so a
 * fresh install loads the same values as AgentConfig().
 */
data class AgentConfig(
    val provider: String = "openai",
    val baseUrl: String = "https://api.stepfun.com/step_plan/v1",
    val apiKey: String = "",
    val model: String = "step-3.7-flash",
    val asrProvider: String = "minimax",
    val asrApiKey: String = "YOUR_ASR_API_KEY",
    val asrBaseUrl: String = "https://api.stepfun.com/v1",
    val asrModel: String = "stepaudio-2.5-asr",
    val temperature: Double = 0.3,
    val topP: Double = 1.0,
    val maxTokens: Int = 8192,
    val reasoningEffort: String = "off",
    val extraHeaders: String = "",
    val extraParams: String = "",
    val maxTurns: Int = 8,
    val compactionEnabled: Boolean = true,
    val compactionThreshold: Int = 24,
    val memoryEnabled: Boolean = true,
    val mcpEnabled: Boolean = false,
    val mcpUrl: String = "",
    val typingEnabled: Boolean = true,
    val slashEnabled: Boolean = true,
    val capabilityToolsEnabled: Boolean = true,
    val webSearchEnabled: Boolean = false,
    val ilinkEnabled: Boolean = false,
) {
    /**
     * Exports only a subset of the fields. The key becomes four stars plus its last four
     * characters, so 'sk-abcd1234' gives '****1234', and a blank key stays an empty string.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("provider", provider).put("baseUrl", baseUrl)
        .put("apiKey", if (apiKey.isBlank()) "" else "****" + apiKey.takeLast(4))
        .put("model", model).put("temperature", temperature)
        .put("maxTurns", maxTurns).put("compaction", compactionEnabled)
        .put("memory", memoryEnabled).put("mcp", mcpEnabled)
        .put("typing", typingEnabled).put("slash", slashEnabled)

    companion object {
        // @JvmField exposes cache to Java as a plain static field. It holds the last config loaded
        // or saved, shared by the whole process.
        @JvmField
        var cache: AgentConfig? = null

        fun attach(context: Context): AgentConfig {
            // Once a config is cached, later calls return it without reading preferences again.
            // Values written to the preferences by anything other than save are therefore not seen
            // until the cache is cleared.
            cache?.let { return it }
            val p = context.applicationContext.getSharedPreferences("flomo_agent_config", Context.MODE_PRIVATE)
            // This default instance supplies the fallbacks for string keys that were never
            // written.
            val defaultConfig = AgentConfig()
            return AgentConfig(
                provider = p.getString("provider", "openai")!!,
                baseUrl = p.getString("baseUrl", defaultConfig.baseUrl)!!,
                apiKey = p.getString("apiKey", "")!!,
                model = p.getString("model", defaultConfig.model)!!,
                asrProvider = p.getString("asrProvider", defaultConfig.asrProvider)!!,
                asrApiKey = p.getString("asrApiKey", defaultConfig.asrApiKey)!!,
                asrBaseUrl = p.getString("asrBaseUrl", defaultConfig.asrBaseUrl)!!,
                asrModel = p.getString("asrModel", defaultConfig.asrModel)!!,
                temperature = p.getFloat("temperature", 0.3f).toDouble(),
                topP = p.getFloat("topP", 1.0f).toDouble(),
                maxTokens = p.getInt("maxTokens", 8192),
                reasoningEffort = p.getString("reasoningEffort", "off")!!,
                extraHeaders = p.getString("extraHeaders", "")!!,
                extraParams = p.getString("extraParams", "")!!,
                maxTurns = p.getInt("maxTurns", 8),
                compactionEnabled = p.getBoolean("compactionEnabled", true),
                compactionThreshold = p.getInt("compactionThreshold", 24),
                memoryEnabled = p.getBoolean("memoryEnabled", true),
                mcpEnabled = p.getBoolean("mcpEnabled", false),
                mcpUrl = p.getString("mcpUrl", "")!!,
                typingEnabled = p.getBoolean("typingEnabled", true),
                slashEnabled = p.getBoolean("slashEnabled", true),
                capabilityToolsEnabled = p.getBoolean("capabilityToolsEnabled", true),
                webSearchEnabled = p.getBoolean("webSearchEnabled", false),
                ilinkEnabled = p.getBoolean("ilinkEnabled", false),
            ).also { cache = it }
        }

        fun save(context: Context, config: AgentConfig) {
            // The cache is set before the write, so attach returns the new config at once, even
            // though apply() writes to disk asynchronously.
            cache = config
            // Double fields are stored as Float. A temperature of 0.3 therefore reloads as the
            // float nearest to 0.3, not exactly 0.3.
            context.applicationContext.getSharedPreferences("flomo_agent_config", Context.MODE_PRIVATE)
                .edit()
                .putString("provider", config.provider).putString("baseUrl", config.baseUrl)
                .putString("apiKey", config.apiKey)
                .putString("asrProvider", config.asrProvider).putString("asrApiKey", config.asrApiKey)
                .putString("asrBaseUrl", config.asrBaseUrl).putString("asrModel", config.asrModel)
                .putString("model", config.model).putFloat("temperature", config.temperature.toFloat())
                .putFloat("topP", config.topP.toFloat()).putInt("maxTokens", config.maxTokens)
                .putString("reasoningEffort", config.reasoningEffort)
                .putString("extraHeaders", config.extraHeaders).putString("extraParams", config.extraParams)
                .putInt("maxTurns", config.maxTurns).putBoolean("compactionEnabled", config.compactionEnabled)
                .putInt("compactionThreshold", config.compactionThreshold)
                .putBoolean("memoryEnabled", config.memoryEnabled).putBoolean("mcpEnabled", config.mcpEnabled)
                .putString("mcpUrl", config.mcpUrl).putBoolean("typingEnabled", config.typingEnabled)
                .putBoolean("slashEnabled", config.slashEnabled)
                .putBoolean("capabilityToolsEnabled", config.capabilityToolsEnabled)
                .putBoolean("webSearchEnabled", config.webSearchEnabled)
                .putBoolean("ilinkEnabled", config.ilinkEnabled)
                .apply()
        }

        // Overrides apiKey, baseUrl and model from non-blank KEY=VALUE lines in agent.env
        fun envOverride(context: Context, config: AgentConfig): AgentConfig {
            // getFileStreamPath resolves agent.env inside the app's private files directory.
            val envFile = context.getFileStreamPath("agent.env")
            // If the file is missing, the given config is returned unchanged.
            if (!envFile.exists()) return config
            // Each line is trimmed, and blank lines, # comments and lines without = are dropped.
            // Each remaining line splits at its first =, so 'AGENT_MODEL = a=b' maps AGENT_MODEL
            // to 'a=b'. If a key repeats, associate keeps its last value.
            val props = envFile.readText().lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") && "=" in it }
                .associate { it.split("=", limit = 2).let { p -> p[0].trim() to p[1].trim() } }
            // An absent or blank entry keeps the incoming value. The copy is neither cached nor
            // saved, so the override lasts only as long as the returned object.
            return config.copy(
                apiKey = props["AGENT_API_KEY"].orEmpty().ifBlank { config.apiKey },
                baseUrl = props["AGENT_BASE_URL"].orEmpty().ifBlank { config.baseUrl },
                model = props["AGENT_MODEL"].orEmpty().ifBlank { config.model },
            )
        }
    }
}
