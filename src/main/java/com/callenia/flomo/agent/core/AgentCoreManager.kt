/*
 * Keeps one shared registry of remote agent endpoints and of the active core (local or ACP),
 * exposed as state flows and mirrored into shared preferences. load must run first: it reads the
 * stored active selection and endpoint list, migrates or seeds endpoints, and saves the
 * application context that persist falls back to. Each mutator updates a flow and then persists
 * the whole endpoint list and active selection. Connected clients are cached per endpoint id;
 * getClient builds and initializes them on demand, and removing or deactivating an endpoint closes
 * its cached client.
 */
package com.callenia.flomo.agent.core

import android.content.Context
import android.util.Log
import com.callenia.flomo.agent.acp.AcpClient
import com.callenia.flomo.agent.acp.AcpConnectionFactory
import java.util.concurrent.CancellationException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AgentCoreManager {
    private val _endpoints = MutableStateFlow<List<AgentEndpoint>>(emptyList())
    val endpoints: StateFlow<List<AgentEndpoint>> = _endpoints
    private val _active = MutableStateFlow(ActiveCore())
    val active: StateFlow<ActiveCore> = _active
    /**
     * Cached clients keyed by endpoint id. The map is concurrent because getClient suspends and
     * can run in several coroutines, and its putIfAbsent decides which of two racing connections
     * is kept.
     */
    private val clients = java.util.concurrent.ConcurrentHashMap<String, com.callenia.flomo.agent.acp.AcpClient>()
    /**
     * Set only by load, so before load any persist call without a context does nothing.
     */
    private var appCtx: Context? = null

    fun load(context: Context) {
        appCtx = context.applicationContext
        val sp = context.applicationContext.getSharedPreferences("flomo_agent_core", Context.MODE_PRIVATE)
        // Missing or unparseable JSON becomes an empty object, giving a LOCAL core with a blank
        // endpoint id; an unknown type name also falls back to LOCAL.
        val obj = runCatching { org.json.JSONObject(sp.getString("active", "{}")) }.getOrDefault(org.json.JSONObject())
        val type = runCatching { AgentCoreType.valueOf(obj.optString("type", "LOCAL")) }.getOrDefault(AgentCoreType.LOCAL)
        val activeEndpointId = obj.optString("endpointId")
        _active.value = ActiveCore(type, activeEndpointId)
        val arr = runCatching { org.json.JSONArray(sp.getString("endpoints", "[]")) }.getOrDefault(org.json.JSONArray())
        // Array entries that are not objects are dropped; missing fields become empty strings,
        // except that source defaults to "manual" and agentType to "dsh".
        val list = (0 until arr.length()).mapNotNull {
            val o = arr.optJSONObject(it) ?: return@mapNotNull null
            AgentEndpoint(
                id = o.optString("id"), name = o.optString("name"), url = o.optString("url"),
                command = o.optString("command"), source = o.optString("source", "manual"), meshNodeIp = o.optString("meshNodeIp"), agentType = o.optString("agentType", "dsh")
            )
        }
        // A non-empty stored list means an existing install that is migrated and topped up with
        // seeds; an empty list, including one from a corrupt array, takes the fresh-install branch
        // below.
        if (list.isNotEmpty()) {
            // 自动迁移：旧 13088 端点 → 13089 + token
            val migrated = list.map { ep ->
                if (ep.url.contains(":13088")) ep.copy(url = "ws://${ep.url.substringAfter("://").substringBefore(":")}:13089/?token=YOUR_BRIDGE_TOKEN") else ep
            }
            // Writes back only when migration changed an entry, so an ordinary start does not
            // rewrite preferences.
            if (migrated != list) { _endpoints.value = migrated; persist(appCtx) } else _endpoints.value = migrated
            // 升级时按 seed 版本补种沙箱端点（不切换默认核心）
            if (!sp.getBoolean("seed_sandbox_v3270", false)) {
                if (_endpoints.value.none { it.id == "ep_sandbox_141" }) {
                    _endpoints.value = _endpoints.value + AgentEndpoint(id = "ep_sandbox_141", name = "沙箱 (.141)", url = "ws://203.0.113.141:13091/?token=YOUR_BRIDGE_TOKEN")
                    persist(appCtx)
                }
                sp.edit().putBoolean("seed_sandbox_v3270", true).apply()
            }
            // omp 沙箱端点（默认不切换；agentType=omp）
            val existingOmp = _endpoints.value.firstOrNull { it.id == "ep_omp_141" }
            // Adds the omp endpoint only if it is absent and was never seeded; if it exists with a
            // different URL, its URL and agentType are overwritten instead.
            if (existingOmp == null && !sp.getBoolean("seed_omp_v3600", false)) {
                _endpoints.value = _endpoints.value + AgentEndpoint(id = "ep_omp_141", name = "omp 沙箱 (.141)", url = "ws://203.0.113.141:13100/?token=YOUR_BRIDGE_TOKEN", agentType = "omp")
                persist(appCtx)
            } else if (existingOmp != null && existingOmp.url != "ws://203.0.113.141:13100/?token=YOUR_BRIDGE_TOKEN") {
                // URL 变更后同步旧数据
                _endpoints.value = _endpoints.value.map { if (it.id == "ep_omp_141") it.copy(url = "ws://203.0.113.141:13100/?token=YOUR_BRIDGE_TOKEN", agentType = "omp") else it }
                persist(appCtx)
            }
            // Set on every load of an existing install, so from then on a deleted omp endpoint
            // stays deleted.
            sp.edit().putBoolean("seed_omp_v3600", true).apply()
        }
        else {
            // 新装：预置默认端点，默认本地模式，不自动切换
            val seeds = listOf(
                AgentEndpoint(id = "ep_dsh_141", name = "dsh (.141)", url = "ws://203.0.113.141:13089/?token=YOUR_BRIDGE_TOKEN"),
                AgentEndpoint(id = "ep_sandbox_141", name = "沙箱 (.141)", url = "ws://203.0.113.141:13091/?token=YOUR_BRIDGE_TOKEN"),
                AgentEndpoint(id = "ep_omp_141", name = "omp 沙箱 (.141)", url = "ws://203.0.113.141:13100/?token=YOUR_BRIDGE_TOKEN", agentType = "omp"),
            )
            _endpoints.value = seeds
            // This branch writes the list directly instead of through persist and sets both seed
            // flags, so later loads take the other branch without re-seeding; active is not
            // written and stays LOCAL.
            val arr2 = org.json.JSONArray(); for (e in seeds) arr2.put(org.json.JSONObject().put("id", e.id).put("name", e.name).put("url", e.url).put("command", e.command).put("source", e.source).put("meshNodeIp", e.meshNodeIp).put("agentType", e.agentType))
            sp.edit().putString("endpoints", arr2.toString()).putBoolean("seed_sandbox_v3270", true).putBoolean("seed_omp_v3600", true).apply()
        }
    }

    fun persist(context: Context?) {
        // Uses the given context, else the one saved by load, and returns silently if neither
        // exists; apply writes asynchronously.
        val c = (context?.applicationContext ?: appCtx) ?: return
        val sp = c.getSharedPreferences("flomo_agent_core", Context.MODE_PRIVATE) ?: return
        val ed = sp.edit() ?: return
        val arr = org.json.JSONArray()
        for (e in _endpoints.value) arr.put(org.json.JSONObject().put("id", e.id).put("name", e.name).put("url", e.url).put("command", e.command).put("source", e.source).put("meshNodeIp", e.meshNodeIp).put("agentType", e.agentType))
        ed.putString("endpoints", arr.toString())
        val obj = org.json.JSONObject().put("type", _active.value.type.name).put("endpointId", _active.value.endpointId)
        ed.putString("active", obj.toString())
        ed.apply()
    }

    /**
     * Ids are not checked for duplicates; lookups use the first match, while removeEndpoint drops
     * every entry with that id.
     */
    fun addEndpoint(context: Context, ep: AgentEndpoint) { _endpoints.value = _endpoints.value + ep; persist(context) }
    fun removeEndpoint(context: Context, id: String) {
        _endpoints.value = _endpoints.value.filter { it.id != id }
        // Closes the cached connection to the removed endpoint; if it was active, the core falls
        // back to LOCAL before the list is persisted.
        clients.remove(id)?.close()
        if (_active.value.endpointId == id) setActiveLocal(context)
        persist(context)
    }
    /**
     * Closes the client of the previously active endpoint before recording LOCAL with a blank
     * endpoint id.
     */
    fun setActiveLocal(context: Context?) { _active.value.endpointId.takeIf { it.isNotBlank() }?.let { clients.remove(it)?.close() }; _active.value = ActiveCore(AgentCoreType.LOCAL); persist(context) }
    /**
     * Only records the id; no connection is opened until activeClient runs, and an id absent from
     * the list makes getClient return null.
     */
    fun setActiveAcp(context: Context, endpointId: String) { _active.value = ActiveCore(AgentCoreType.ACP, endpointId); persist(context) }
    fun isActiveAcp(): Boolean = _active.value.type == AgentCoreType.ACP

    /** 把已启用且可用（非 acp、baseUrl/model 非空）的 provider 配置导出为 JSON 数组；出错时返回 "[]"。 */
    fun exportProvidersForOmp(context: Context): String = runCatching {
        // Any exception while reading or serializing profiles yields "[]".
        org.json.JSONArray().also { arr ->
            com.callenia.flomo.data.ProviderConfig.profiles(context)
                .filter { it.enabled && it.kind != "acp" }      // 只取已启用的非 acp 项
                .filter { it.baseUrl.isNotBlank() && it.model.isNotBlank() }  // 仅排除不可用；字段一律原样
                .forEach { arr.put(it.toJson()) }
        }.toString()
    }.getOrDefault("[]")

    suspend fun getClient(context: Context, endpointId: String): com.callenia.flomo.agent.acp.AcpClient? {
        val ep = _endpoints.value.firstOrNull { it.id == endpointId } ?: return null
        // A cached client is reused only while connected; a disconnected one is removed and closed
        // so a new connection is made.
        clients[endpointId]?.let { if (it.isConnected) return it; clients.remove(endpointId)?.close() }
        val result: Result<AcpClient> = try {
            val acpEp = ep.toAcpEndpoint()
            // 仅 omp 端导出 provider 配置
            val providersJson = if (ep.agentType.equals("omp", ignoreCase = true)) exportProvidersForOmp(context) else ""
            val c = AcpConnectionFactory.create(acpEp, null, providersJson)
            // If initialize or newSession throws, the fresh client is closed before rethrowing.
            try { c.initialize(); c.newSession() } catch (e: Throwable) { runCatching { c.close() }; throw e }
            // Another coroutine may have cached a client meanwhile; the first one stored wins and
            // this new connection is closed.
            val prev = clients.putIfAbsent(endpointId, c)
            if (prev != null) runCatching { c.close() }
            Result.success(prev ?: c)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            Result.failure(e)
        }
        // Other failures are only logged, so callers just see null.
        result.exceptionOrNull()?.let { Log.e("AcpRoute", "getClient failed", it) }
        return result.getOrNull()
    }

    suspend fun activeClient(context: Context): com.callenia.flomo.agent.acp.AcpClient? {
        if (!isActiveAcp()) return null
        return getClient(context, _active.value.endpointId)
    }

    /**
     * Returns the milliseconds taken to connect and initialize a throwaway client, or null on any
     * error or after 4000 ms; the client is closed whether or not initialize succeeds.
     */
    suspend fun probe(url: String): Long? = withTimeoutOrNull(4000) {
        runCatching {
            val t0 = System.currentTimeMillis()
            val client = com.callenia.flomo.agent.acp.AcpConnectionFactory.create(com.callenia.flomo.agent.acp.AcpEndpoint(id = "probe", url = url))
            try { client.initialize() } finally { runCatching {client.close()} }
            System.currentTimeMillis() - t0
        }.getOrNull()
    }
}
