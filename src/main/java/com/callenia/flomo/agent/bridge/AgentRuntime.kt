/*
 * Wires the agent together at application scope: one-time init registers every tool group and
 * hooks memory into the ReAct loop, and ask routes each user message through slash commands, a
 * missing-key guard, optional MCP refresh and a cached conversation loop. Only one loop is cached,
 * and it is reused while provider, model and baseUrl stay the same, so a conversation keeps its
 * state between calls. The cache is read and replaced under the object's own lock, which resetChat
 * also takes. init must run before any tool lookup, and ask always calls it first.
 */
package com.callenia.flomo.agent.bridge

import android.content.Context
import com.callenia.flomo.agent.contacts.AgentContactStore
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.agent.core.ChatMessage
import com.callenia.flomo.agent.core.ChatRole
import com.callenia.flomo.agent.core.ModelChat
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.agent.loop.AgentEvent
import com.callenia.flomo.agent.loop.AgentLoop
import com.callenia.flomo.agent.loop.ReActLoop
import com.callenia.flomo.agent.memory.MemoryStore
import com.callenia.flomo.agent.provider.AnthropicProvider
import com.callenia.flomo.agent.provider.OpenAICompatProvider
import com.callenia.flomo.agent.tools.DeviceTools
import com.callenia.flomo.agent.tools.FetchTools
import com.callenia.flomo.agent.tools.FileBridgeTools
import com.callenia.flomo.agent.tools.FsTools
import com.callenia.flomo.agent.tools.GroupTools
import com.callenia.flomo.agent.tools.KbTools
import com.callenia.flomo.agent.tools.LuaToolHost
import com.callenia.flomo.agent.tools.SlashRegistry
import com.callenia.flomo.agent.tools.SshTools
import com.callenia.flomo.agent.tools.UserInteractionTools
import com.callenia.flomo.capability.CapabilityRegistry
import com.callenia.flomo.capability.MemoCapabilities
import com.callenia.flomo.capability.MetaTools
import com.callenia.flomo.data.CloudDriveRepository
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.screens.AgentStreamEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 应用级的 Agent 装配器：把配置 + 工具 + 记忆 + ReAct 循环拼起来。
 * 持有跨调用状态（对话循环 [chatLoopCache]）。
 * 同时是 UI/服务/节点入口：[ask]（含 /斜杠）、[chatLoop]（多轮会话）、[resetChat]、[selfTest]。
 */
object AgentRuntime {

    @Volatile
    private var inited = false

    @Volatile
    private var appContext: Context? = null

    // 对话循环缓存：仅当 provider/model/baseUrl 变化才重建。
    @Volatile private var chatLoopCache: Pair<String, AgentLoop>? = null

    /** 按 provider 选协议：provider=anthropic 时用原生 Anthropic provider，其余用 OpenAI 兼容。 */
    fun provider(config: AgentConfig): ModelChat =
        if (config.provider == "anthropic") AnthropicProvider() else OpenAICompatProvider()

    /** 注册全部工具并初始化各仓库与记忆；只执行一次。 */
    @Synchronized
    fun init(context: Context) {
        // inited becomes true only on the last line, so an exception from a registration not
        // wrapped in runCatching leaves it false, and the next call repeats the whole setup.
        if (inited) return
        val appCtx = context.applicationContext
        appContext = appCtx
        runCatching { MemoCapabilities.registerAll(MemoRepo.get(appCtx)) }
            .onFailure { android.util.Log.e("flomo_tools", "memo tool registration failed", it) }
        runCatching {
            CloudDriveRepository.init(appCtx)
            registerCloudTools(appCtx)
        }.onFailure { android.util.Log.e("flomo_tools", "cloud drive init/registration failed", it) }
        // 定时器官初始化
        runCatching {
            com.callenia.flomo.data.ScheduleRepository.init(appCtx)
        }.onFailure { android.util.Log.e("flomo_tools", "schedule repository init failed", it) }
        // 元工具
        runCatching { MetaTools.registerAll(appCtx) }
            .onFailure { android.util.Log.e("flomo_tools", "meta tool registration failed", it) }
        // 通讯器官、Lua 与动态工具
        runCatching {
            AgentContactStore.init(appCtx)
            // 后台同步联系人
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch { seedContacts(appCtx) }
            GroupTools.register(appCtx)
            // Lua 动态工具
            LuaToolHost.registerAll(appCtx)
            // 动态工具管理
            registerDynTools(appCtx)
        }.onFailure { android.util.Log.e("flomo_tools", "contacts/group/lua/dyn tool registration failed", it) }
        // 内置能力器官（CapabilityRegistry 暴露为 Agent tool）
        CapabilityRegistry.all().forEach { ToolRegistry.register(CapabilityTool(it)) }
        FsTools.register(appCtx)
        // 抓取、知识库与文件桥工具
        FetchTools.register(appCtx)
        KbTools.register(appCtx)
        FileBridgeTools.register(appCtx)
        // 远程主机工具（SSH）
        SshTools.register(appCtx)
        // 设备工具
        DeviceTools.register(appCtx)
        // 用户交互工具
        UserInteractionTools.register()
        // 海马体记忆写盘工具
        registerMemoryTool(appCtx)
        // 海马体记忆：初始化存储并注入 ReActLoop 系统提示
        MemoryStore.init(appCtx)
        // The lambda reads MemoryStore on every call, so each prompt reflects the latest memory.
        // It is assigned after MemoryStore.init so the store exists before the first read.
        ReActLoop.memoryPromptProvider = { MemoryStore.systemPrompt(appCtx) }
        // 海马体：经验沉淀（ReActLoop 结论后自动记）
        ReActLoop.experienceSaver = { task, outcome, toolTrace ->
            val day = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date())
            runCatching {
                // Each field is truncated to keep entries short: with a 300-character trace only
                // the first 150 characters are kept; task is cut to 80 and outcome to 120.
                // Failures inside this block are swallowed.
                val tools = if (toolTrace.isNotBlank()) " [tools: ${toolTrace.take(150)}]" else ""
                MemoryStore.append(appCtx, "经验-$day",
                    "任务：${task.take(80)} → 结论：${outcome.take(120)}$tools")
            }
        }
        inited = true
    }

    /** 注册记忆写入工具。 */
    fun registerMemoryTool(context: Context) {
        ToolRegistry.register(memoryTool(context))
    }

    /** 注册动态工具，并在缺少示例工具 now 时补装。 */
    fun registerDynTools(context: Context) {
        ToolRegistry.register(listToolsTool(context))
        ToolRegistry.register(installToolTool(context))
        ToolRegistry.register(deleteToolTool(context))
        // 缺少示例工具 now 时补装。
        runCatching {
            if (LuaToolHost.list(context).none { it.first == "now" }) {
                // Reinstalled only when no installed tool is named now, so repeated calls never
                // create duplicates.
                LuaToolHost.install(context, "now", "-- @desc 回声示例：原样返回传入参数（最小可用动态工具）\nfunction invoke(args)\n    return \"echo: \" .. tostring(args)\nend")
            }
        }
    }

    /** 注册云盘的五个工具，共用同一参数 schema。 */
    fun registerCloudTools(context: Context) {
        // A factory rather than a single object, so each tool gets its own schema instance; the
        // desc argument is not used in the body.
        val cloudSchema: (String) -> JSONObject = { desc ->
            JSONObject().put("type", "object").put("properties", JSONObject()
                .put("namespace", JSONObject().put("type", "string").put("description", "隔离域（sessionId / global）"))
                .put("key", JSONObject().put("type", "string").put("description", "文件路径（如 output/report.md）"))
                .put("content", JSONObject().put("type", "string").put("description", "文本内容（put 时必填）"))
            ).put("required", JSONArray().put("namespace").put("key"))
        }
        ToolRegistry.register(CloudPutTool(cloudSchema))
        ToolRegistry.register(CloudGetTool(cloudSchema))
        ToolRegistry.register(cloudListTool(cloudSchema))
        ToolRegistry.register(cloudDeleteTool(cloudSchema))
        ToolRegistry.register(cloudMoveTool(cloudSchema))
    }

    /** 按配置构建 ReAct 循环。 */
    fun loop(
        config: AgentConfig,
        onTurnStart: suspend () -> Unit = {},
        systemPrelude: String = "",
        toolFilter: ((String) -> Boolean)? = null,
    ): AgentLoop =
        ReActLoop(provider(config), { config }, onTurnStart, systemPrelude, toolFilter)

    /**
     * Agent 对话入口：先处理 /斜杠命令，再走缓存的 ReAct 循环，并把历史写盘。
     * onProgress 接收循环事件。
     */
    suspend fun ask(context: Context, userMessage: String, onProgress: (AgentEvent) -> Unit = {}): String {
        init(context)
        // envOverride is applied to the attached config, so its values take precedence.
        val config = AgentConfig.envOverride(context, AgentConfig.attach(context))
        // 管理命令先于 LLM 解析。
        SlashRegistry.handle(context, userMessage, config)?.let { return it.output }
        // 无可用模型时直接引导，不进循环。
        if (config.apiKey.isBlank()) {
            // A blank key skips the loop entirely, but the exchange is still written to history so
            // the guidance appears in the saved conversation.
            val reply = "还没有可用的模型：请到「设置 → 模型与服务」添加一个并设为当前。"
            persistHistory(context, listOf(
                ChatMessage(ChatRole.USER, userMessage),
                ChatMessage(ChatRole.ASSISTANT, reply),
            ))
            return reply
        }
        // MCP 启用时，相关工作放到 IO 线程执行。
        if (config.mcpEnabled && config.mcpUrl.isNotBlank()) {
            kotlinx.coroutines.withContext(Dispatchers.IO) { attachMcp(context, config, onProgress) }
        }
        // Fetched after the MCP refresh, so the loop is used once that work is done.
        val loop = chatLoop(config)
        // History is passed as empty because the cached loop carries earlier turns in its own
        // state.
        val reply = loop.run(userMessage, emptyList(), onProgress)
        // The loop's own history is saved, not just this exchange.
        persistHistory(context, loop.historyForPersist())
        return reply
    }

    /** 在 IO 线程把会话历史写盘。 */
    suspend fun persistHistory(context: Context, messages: List<ChatMessage>) {
        kotlinx.coroutines.withContext(Dispatchers.IO) { persistHistorySync(context, messages) }
    }

    /** 多轮会话：返回当前配置下的常驻循环。 */
    fun chatLoop(config: AgentConfig): AgentLoop = synchronized(this) {
        // 身份未变 → 复用同一 body（对话以状态形式沉在其中）；返回为非 null。
        val key = "${config.provider}|${config.model}|${config.baseUrl}"
        // Example: provider anthropic, model m, baseUrl u gives the key "anthropic|m|u"; changing
        // any of the three builds a new loop, and the old loop's conversation is dropped.
        chatLoopCache?.let { (k, it) -> if (k == key) return it }
        val fresh = loop(config)
        // Set while the lock is still held, so two concurrent callers with the same key cannot
        // each build and keep a separate loop.
        chatLoopCache = key to fresh
        fresh
    }

    /**
     * 重置会话：重置缓存的对话循环并丢弃缓存，下一次 [ask]/[chatLoop] 重建。
     */
    @Synchronized
    fun resetChat() {
        // The old loop is reset before the cache is cleared, so a caller still holding it sees
        // cleared state; the next chatLoop builds a fresh loop.
        chatLoopCache?.second?.reset()
        chatLoopCache = null
    }

    /**
     * 对话页发送：经 [ask] 跑一轮，把回答增量作为 Delta 流出；没有流式增量时（斜杠命令、缺 key 提示）
     * 整段作为一个 Delta；出错发 Error，最后 Done。配置由 ask 按同一来源读取。
     */
    fun sendToAgent(userText: String, config: AgentConfig): Flow<AgentStreamEvent> = channelFlow {
        val ctx = appContext ?: run { send(AgentStreamEvent.Error("Agent 未初始化")); return@channelFlow }
        var streamed = false
        runCatching {
            ask(ctx, userText) { if (it is AgentEvent.AnswerDelta) { streamed = true; trySend(AgentStreamEvent.Delta(it.delta)) } }
        }.onSuccess { reply -> if (!streamed && reply.isNotBlank()) send(AgentStreamEvent.Delta(reply)) }
            .onFailure { if (it is kotlinx.coroutines.CancellationException) throw it; send(AgentStreamEvent.Error(it.message ?: it.toString())) }
        send(AgentStreamEvent.Done)
    }.buffer(Channel.UNLIMITED)

    /** 端到端自检（在 IO 线程运行）。 */
    suspend fun selfTest(context: Context): String = kotlinx.coroutines.withContext(Dispatchers.IO) { com.callenia.flomo.agent.bridge.selfTest(context) }

    private fun tool(name: String, description: String, schema: JSONObject, run: suspend (JSONObject) -> String) = object : AgentTool {
        override val name = name
        override val description = description
        override val schema = schema
        override suspend fun execute(arguments: JSONObject): String = run(arguments)
    }

    private fun props(vararg p: Pair<String, String>, required: List<String> = p.map { it.first }) = JSONObject().put("type", "object")
        .put("properties", JSONObject().apply { p.forEach { (k, d) -> put(k, JSONObject().put("type", "string").put("description", d)) } })
        .put("required", JSONArray(required))

    /** memory.append：写入长期记忆（Markdown）。 */
    fun memoryTool(context: Context): AgentTool = tool("memory.append", "把值得长期记住的事实/偏好写入记忆文件（topic=主题，content=内容）。",
        props("topic" to "主题（文件名）", "content" to "要记住的内容")) { a ->
        "已写入记忆 " + MemoryStore.append(context, FsTools.reqString(a, "topic"), FsTools.reqString(a, "content"))
    }

    /** dyn.list：列出已安装的 Lua 动态工具。 */
    fun listToolsTool(context: Context): AgentTool = tool("dyn.list", "列出已安装的 Lua 动态工具（dyn.*）及说明。", props()) { _ ->
        LuaToolHost.list(context).joinToString("\n") { (n, d) -> "dyn.$n — $d" }.ifBlank { "(暂无动态工具)" }
    }

    /** dyn.install：安装 Lua 脚本为动态工具。 */
    fun installToolTool(context: Context): AgentTool = tool("dyn.install",
        "安装/覆盖一个 Lua 动态工具：source 首行写 \"-- @desc 说明\"，定义 function invoke(args) 返回字符串；注册为 dyn.<name>。",
        props("name" to "工具名（字母数字_-）", "source" to "Lua 源码")) { a ->
        LuaToolHost.install(context, FsTools.reqString(a, "name"), FsTools.reqString(a, "source"))
    }

    /** dyn.delete：删除动态工具。 */
    fun deleteToolTool(context: Context): AgentTool = tool("dyn.delete", "删除一个 Lua 动态工具（name 不含 dyn. 前缀）。",
        props("name" to "工具名")) { a ->
        val n = FsTools.reqString(a, "name").removePrefix("dyn.")
        if (LuaToolHost.delete(context, n)) "已删除 dyn.$n" else "error: 无此工具 dyn.$n"
    }

    /** cloud.list：列出云盘某隔离域下的文件。 */
    fun cloudListTool(schemaOf: (String) -> JSONObject): AgentTool = tool("cloud.list", "列出 Agent 云盘某 namespace 下的文件。",
        schemaOf("list").put("required", JSONArray().put("namespace"))) { a ->
        CloudDriveRepository.list(a.optString("namespace", "global")).joinToString("\n") { "${it.key}  ${it.size}B" }.ifBlank { "(空)" }
    }

    /** cloud.delete：删除云盘文件。 */
    fun cloudDeleteTool(schemaOf: (String) -> JSONObject): AgentTool = tool("cloud.delete", "删除 Agent 云盘文件。namespace=隔离域，key=路径。",
        schemaOf("delete")) { a ->
        val ns = a.optString("namespace", "global")
        val id = "$ns/" + a.optString("key").trim().trimStart('/').removePrefix("$ns/")
        if (CloudDriveRepository.byId(id) == null) "error: 文件不存在: $id" else { CloudDriveRepository.delete(id); "已删除: $id" }
    }

    /** cloud.move：云盘内移动/改名（content 为目标 key）。 */
    fun cloudMoveTool(schemaOf: (String) -> JSONObject): AgentTool = tool("cloud.move", "移动/改名 Agent 云盘文件：key=原路径，content=新路径（同一 namespace）。",
        schemaOf("move").put("required", JSONArray().put("namespace").put("key").put("content"))) { a ->
        val ns = a.optString("namespace", "global")
        val from = "$ns/" + a.optString("key").trim().trimStart('/').removePrefix("$ns/")
        val to = a.optString("content").trim().trimStart('/').removePrefix("$ns/")
        if (to.isBlank() || to.contains("..")) return@tool "error: 目标路径非法"
        val bytes = CloudDriveRepository.get(from) ?: return@tool "error: 文件不存在: $from"
        val mime = CloudDriveRepository.byId(from)?.mime ?: "text/plain"
        CloudDriveRepository.put(ns, to, bytes, mime)
        if ("$ns/$to" != from) CloudDriveRepository.delete(from)
        "已移动: $from → $ns/$to"
    }
}
