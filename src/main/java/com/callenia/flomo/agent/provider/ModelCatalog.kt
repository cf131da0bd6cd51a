/*
 * Keeps a process-wide list of AI providers and their models. The list is read once from a JSON
 * catalog in app storage, or from the bundled asset if that is missing, and cached until a refresh
 * replaces it. refresh downloads the full remote model list, trims each provider to its 36 newest
 * models with short field keys, writes the file and rebuilds the cache through parse, so parse
 * must read the same keys that refresh writes. byBaseUrl, findModel and suggestMaxTokens sit on
 * top of load. load and the cache swap in refresh share the object's lock.
 */
package com.callenia.flomo.agent.provider

import android.content.Context
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * 模型目录 —— 从 models.dev 拉取的 AI 服务商/模型数据。
 *
 * 读取顺序:优先 /files/models_catalog.json(远程刷新后的版本),否则用 assets/models_catalog.json 内置版本。
 */
object ModelCatalog {

    /**
     * One model entry as parse builds it from the short keys; ctx and out are token counts and
     * stay null when the catalog has no value.
     */
    data class Model(
        val id: String,
        val name: String,
        val ctx: Long?,
        val out: Long?,
        val costIn: Double?,   // $/M token
        val costOut: Double?,  // $/M token
        val reasoning: Boolean,
        val tools: Boolean,
        val vision: Boolean,
        val video: Boolean,
        val knowledge: String?,  // 知识截止日,如 "2024-01"
    ) {
        /**
         * Whole thousands by integer division: 128000 gives "128K", 1500 gives "1K", 999 stays
         * "999", and null gives a dash.
         */
        val ctxLabel get() = ctx?.let { if (it >= 1000) "${it / 1000}K" else it.toString() } ?: "—"
        val outLabel get() = out?.let { if (it >= 1000) "${it / 1000}K" else it.toString() } ?: "—"
        /**
         * A missing side prints as 0, so costIn 3.0 with costOut null gives "$3.0/$0/M"; only when
         * both are missing does it show the unknown-price text.
         */
        val costLabel get() = if (costIn == null && costOut == null) "价格未知"
                              else "\$${costIn ?: 0}/\$${costOut ?: 0}/M"
    }

    /** kind: openai(OpenAI 兼容) / anthropic(Anthropic/Claude 协议);region: 分组标签。 */
    data class Provider(
        val id: String,
        val name: String,
        val api: String,       // OpenAI 兼容 base_url(models.dev 给的)
        val doc: String?,
        val kind: String,
        val region: String,
        val models: List<Model>,
    ) { val modelCount get() = models.size }

    /**
     * Null until the first load or refresh. It is written only while holding the object's lock,
     * and it is volatile so readers outside the lock see the new list.
     */
    @Volatile private var cache: List<Provider>? = null
    /**
     * Set only by refresh from the catalog's "v" stamp; load never touches it, so it stays empty
     * until a refresh succeeds.
     */
    @Volatile var cacheVersion: String = ""
        private set

    /**
     * Created on the first refresh; the 15-second connect and 60-second read limits bound how long
     * a refresh can block its IO thread.
     */
    val http: OkHttpClient by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS).build()
    }

    /** 精选服务商 → 分区(region)。provider id 即 models.dev 的 key。 */
    val CURATED_REGIONS: Map<String, String> by lazy {
        // Keys are provider ids from the remote catalog; refresh stamps the mapped region on each
        // provider and uses "other" for any id not listed here.
        buildMap {
            // ——「套餐(Coding Plan)」——
            listOf("stepfun-step-plan", "stepfun-ai-step-plan", "minimax-cn-coding-plan", "minimax-coding-plan",
                   "kimi-code-plan-cn", "kimi-code-plan-global", "zhipuai-coding-plan", "volcengine-coding-plan",
                   "tencent-coding-plan", "xiaomi-token-plan-cn", "scnet-token-plan", "qihang-ai").forEach { put(it, "plan") }
            // ——「中国区」(按量) ——
            listOf("deepseek", "alibaba-cn", "alibaba", "moonshotai-cn", "moonshotai", "minimax-cn", "zhipuai",
                   "stepfun", "siliconflow-cn", "siliconflow", "modelscope", "volcengine", "tencent-token-plan",
                   "longcat", "zai", "zai-coding-plan", "sensenova", "bailing", "xiaomi").forEach { put(it, "cn") }
            // ——「国际区」——
            listOf("openai", "anthropic", "google", "xai", "mistral", "cohere", "groq", "togetherai",
                   "fireworks-ai", "cerebras", "deepinfra", "novita-ai", "perplexity", "github-copilot").forEach { put(it, "global") }
            // ——「聚合 / 本地」——
            listOf("openrouter").forEach { put(it, "agg") }
            listOf("ollama-cloud", "lmstudio").forEach { put(it, "local") }
        }
    }

    /** 读目录:优先远程刷新的文件(filesDir),否则 assets 内置。 */
    @Synchronized
    fun load(context: Context): List<Provider> {
        // Once cached, the same list is returned without touching storage, including an empty list
        // left by a malformed file.
        cache?.let { return it }
        val appCtx = context.applicationContext
        val raw = runCatching {
            // openFileInput throws when no refreshed file exists yet, which sends the read to the
            // bundled asset; a failure there is not caught and reaches the caller.
            appCtx.openFileInput("models_catalog.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrElse {
            appCtx.assets.open("models_catalog.json").bufferedReader(Charsets.UTF_8).use { it.readText() }
        }
        return parse(raw).also { cache = it }
    }

    /** 目录 JSON 任何形状异常(空/缺字段/类型不对)都降级为空列表,绝不抛出。*/
    fun parse(raw: String): List<Provider> = runCatching {
        val root = JSONObject(raw)
        // Returns from parse itself with an empty list when the root has no providers array.
        val arr = root.optJSONArray("providers") ?: return emptyList()
        val out = ArrayList<Provider>(arr.length())
        for (i in 0 until arr.length()) {
            val p = arr.optJSONObject(i) ?: continue
            // Entries that are not objects, or that carry no models array, are skipped instead of
            // failing the whole parse.
            val modelsArr = p.optJSONArray("models") ?: continue
            out += Provider(
                id = p.optString("id"),
                name = p.optString("name"),
                api = p.optString("api"),
                doc = p.optString("doc").ifBlank { null },
                kind = p.optString("kind", "openai"),
                region = p.optString("region", "other"),
                models = buildList {
                    for (j in 0 until modelsArr.length()) {
                        val m = modelsArr.optJSONObject(j) ?: continue
                        // isNull is true both for an absent key and for JSON null, so missing
                        // limits and prices stay null instead of becoming 0; the boolean flags
                        // default to false.
                        add(Model(
                            id = m.optString("i"), name = m.optString("n"),
                            ctx = if (m.isNull("c")) null else m.optLong("c"),
                            out = if (m.isNull("o")) null else m.optLong("o"),
                            costIn = if (m.isNull("ci")) null else m.optDouble("ci"),
                            costOut = if (m.isNull("co")) null else m.optDouble("co"),
                            reasoning = m.optBoolean("r"), tools = m.optBoolean("t"),
                            vision = m.optBoolean("v"), video = m.optBoolean("vd"),
                            knowledge = m.optString("k").ifBlank { null },
                        ))
                    }
                }.filter { it.id.isNotBlank() },
            )
        }
        // Providers with a blank id are dropped; a provider whose models were all filtered out is
        // still kept, with an empty list.
        out.filter { it.id.isNotBlank() }
    }.getOrDefault(emptyList())

    /**
     * 远程刷新: 拉 models.dev 官方数据,裁剪瘦身(每服务商取最新 36 个模型,只留关键字段),
     * 写入 /files/models_catalog.json 并热更缓存。
     * @return (服务商数, 总模型数)
     */
    suspend fun refresh(context: Context): Result<Pair<Int, Int>> = withContext(Dispatchers.IO) {
        // Any network, HTTP or JSON error ends in Result.failure before the file or the cache is
        // touched.
        runCatching {
            // 目录地址是一项设置（prefs model_catalog/url），缺省为 models.dev
            val url = context.applicationContext.getSharedPreferences("model_catalog", Context.MODE_PRIVATE)
                .getString("url", null)?.takeIf { it.isNotBlank() } ?: "https://models.dev/api.json"
            val req = Request.Builder().url(url).build()
            // A non-2xx status fails through require, with the status code in the message.
            val body = http.newCall(req).execute().use { r ->
                require(r.isSuccessful) { "HTTP ${r.code}" }
                r.body?.string() ?: error("empty body")
            }
            val src = JSONObject(body)
            // The "v" stamp is local time at minute precision and later becomes cacheVersion.
            val catalog = JSONObject().put("src", "models.dev")
                .put("v", java.text.SimpleDateFormat("yyyy-MM-dd/HHmm", java.util.Locale.US).format(java.util.Date()))
            val outArr = JSONArray(); var totalModels = 0
            for (pid in src.keys()) {
                val pj = src.optJSONObject(pid) ?: continue
                val mobj = pj.optJSONObject("models") ?: continue
                val ml = JSONArray()
                // release_date strings are compared as text, so ISO dates sort newest first and
                // models without one sort last; only the first 36 per provider are kept.
                mobj.keys().asSequence()
                    .mapNotNull { id -> mobj.optJSONObject(id)?.let { id to it } }
                    .sortedByDescending { it.second.optString("release_date") }
                    .take(36)
                    .forEach { (id, m) ->
                        val lim = m.optJSONObject("limit") ?: JSONObject()
                        val cost = m.optJSONObject("cost") ?: JSONObject()
                        val mods = m.optJSONArray("modalities") ?: JSONArray()
                        // Writes the short keys that parse reads; absent limits or costs are
                        // stored as JSON null so parse keeps them null. "v" comes from the
                        // attachment flag, and "vd" is true when a modalities array lists "video".
                        ml.put(JSONObject()
                            .put("i", m.optString("id", id)).put("n", m.optString("name", id))
                            .put("c", lim.opt("context") ?: JSONObject.NULL)
                            .put("o", lim.opt("output") ?: JSONObject.NULL)
                            .put("ci", cost.opt("input") ?: JSONObject.NULL)
                            .put("co", cost.opt("output") ?: JSONObject.NULL)
                            .put("r", m.optBoolean("reasoning")).put("t", m.optBoolean("tool_call"))
                            .put("vd", (0 until mods.length()).any { mods.optString(it) == "video" })
                            .put("v", m.optBoolean("attachment"))
                            .put("k", m.optString("knowledge")))
                        // Counts only models kept after the cap of 36, so the returned total
                        // matches what was written.
                        totalModels++
                    }
                // Providers left with no models are not written at all.
                if (ml.length() == 0) continue
                // An npm name containing "anthropic" marks the Anthropic protocol; anything else,
                // including a missing name, is treated as OpenAI-compatible.
                val npm = pj.optString("npm")
                outArr.put(JSONObject()
                    .put("id", pid).put("name", pj.optString("name", pid))
                    .put("api", pj.optString("api")).put("doc", pj.optString("doc"))
                    .put("kind", if (npm.contains("anthropic")) "anthropic" else "openai")
                    .put("region", CURATED_REGIONS[pid] ?: "other")
                    .put("models", ml))
            }
            catalog.put("providers", outArr)
            // MODE_PRIVATE replaces any earlier file, and load prefers that file over the asset
            // from then on.
            context.applicationContext.openFileOutput("models_catalog.json", Context.MODE_PRIVATE)
                .use { it.write(catalog.toString().toByteArray(Charsets.UTF_8)) }
            // Re-parsing the written JSON keeps the cache identical to what a later cold load
            // would read. The lock is the one load holds, so a concurrent load sees either the old
            // list or the new one.
            synchronized(this@ModelCatalog) { cache = parse(catalog.toString()); cacheVersion = catalog.optString("v") }
            // Provider count and model count; for example, two providers with 36 and 5 models give
            // (2, 41).
            outArr.length() to totalModels
        }
    }

    /** 按 base_url 找服务商: OpenAI 兼容端点(api)字符串匹配。最长匹配优先。 */
    fun byBaseUrl(context: Context, baseUrl: String): Provider? {
        val u = normalize(baseUrl)
        if (u.isBlank()) return null
        // Entries with the longest api are tried first, so a catalog entry "api.example.com/v1"
        // wins over "api.example.com". The "/" boundary keeps "api.example.com" from matching
        // "api.example.community".
        return load(context).filter { it.api.isNotBlank() }
            .sortedByDescending { it.api.length }
            .firstOrNull { val a = normalize(it.api); u == a || u.startsWith(a + "/") }
    }

    /**
     * Strips only one trailing slash and one scheme prefix, and lowercases the path as well as the
     * host.
     */
    fun normalize(url: String): String =
        url.trim().removeSuffix("/")
           .removePrefix("https://").removePrefix("http://").lowercase()

    /** 按模型名找 provider + model 元数据:先精确匹配,再前缀匹配。找不到返回 null。 */
    fun findModel(context: Context, modelId: String, provider: Provider? = null): Pair<Provider, Model>? {
        val id = modelId.trim().lowercase()
        if (id.isBlank()) return null
        // 优先在给定 provider 内找;再跨全库精确、再模糊前缀。
        provider?.models?.firstOrNull { it.id.lowercase() == id }?.let { return provider to it }
        load(context).forEach { p -> p.models.firstOrNull { it.id.lowercase() == id }?.let { return p to it } }
        // Prefix matching works in either direction, so "abc-2" finds a catalog "abc" and "abc"
        // finds "abc-2". The first provider in list order wins, and only after every exact match
        // has failed.
        load(context).forEach { p -> p.models.firstOrNull { it.id.lowercase().startsWith(id) || id.startsWith(it.id.lowercase()) }?.let { return p to it } }
        return null
    }

    /** 推荐 maxTokens: 取模型输出上限(封顶 65536),没有则返回 null。 */
    fun suggestMaxTokens(m: Model): Int? {
        // Caps at 65536: an out of 128000 gives 65536, 8192 gives 8192, and 0 gives null.
        m.out?.let { return minOf(it.toInt(), 65536).takeIf { v -> v > 0 } }
        return null
    }
}
