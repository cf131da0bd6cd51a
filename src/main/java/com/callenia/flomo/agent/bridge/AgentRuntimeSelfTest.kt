/*
 * Runs an ordered runtime self-check of the agent stack and returns a report with one ✓ or ✗ line
 * per check. The runtime is initialized and the config is built first, and that config then feeds
 * every check that follows. The checks cover slash commands, the file, capability and memory
 * tools, the model, MCP, the LAN server, ASR settings, the active provider profile and any ACP
 * profile. Optional features that are not configured still pass, with a note.
 */
package com.callenia.flomo.agent.bridge

import android.content.Context
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.agent.mcp.McpGateway
import com.callenia.flomo.agent.tools.SlashRegistry
import com.callenia.flomo.capability.CapabilityServer
import com.callenia.flomo.data.ProviderConfig

/** 运行时自检 —— 逐项检查，返回通过与否的结果文本。 */
suspend fun selfTest(context: Context): String {
    AgentRuntime.init(context)
    val cfg = AgentConfig.envOverride(context, AgentConfig.attach(context))
    val out = StringBuilder("Agent Self-Test\n")
    // Appends exactly one line per call, and a blank detail is omitted. For example, pass("slash",
    // true) appends "✓ slash", while a 200-character detail is cut to 120.
    fun pass(label: String, pass: Boolean, detail: String = "") {
        out.append(if (pass) "✓ " else "✗ ").append(label)
        if (detail.isNotBlank()) out.append(" — ").append(detail.take(120))
        out.append('\n')
    }
    // slash
    val s = SlashRegistry.handle(context, "/ping", cfg)
    pass("slash", s?.output == "pong")
    // tools
    val t = ToolRegistry.dispatch("fs.write", "{\"path\":\"selftest.txt\",\"content\":\"hi\"}")
    // Reads back the file written just above, so the fs check passes only if the write reply
    // starts with "已写入" and the read returns "hi".
    val r = ToolRegistry.dispatch("fs.read", "{\"path\":\"selftest.txt\"}")
    pass("tools(fs)", t.startsWith("已写入") && r.contains("hi"))
    val c = ToolRegistry.dispatch("capability.list", "{}")
    pass("capability", c.contains("memo.create"))
    val m = ToolRegistry.dispatch("memory.append", "{\"topic\":\"selftest\",\"content\":\"hi\"}")
    pass("memory", m.contains("selftest"))
    // model ping（无 key 就跳过并提示）
    if (cfg.apiKey.isBlank()) pass("model", false, "未配置 apiKey（其余机制已验）")
    else {
        // An exception becomes an "ERR: …" string, so a failed ping is reported instead of
        // aborting the report. Success is judged only by that prefix.
        val ping = runCatching { AgentRuntime.provider(cfg).ping(cfg) }.getOrElse { "ERR: ${it.message}" }
        pass("model(${cfg.provider}/${cfg.model})", !ping.startsWith("ERR"), ping.take(60))
    }
    // MCP
    if (!cfg.mcpEnabled || cfg.mcpUrl.isBlank()) pass("mcp", true, "未配置（跳过；配置 mcpUrl 后自动纳入）")
    else {
        val res = runCatching { McpGateway.attach(context, cfg.mcpUrl) }.getOrElse { "ERR: ${it.message}" }
        // Passing needs no "ERR" prefix and also a reply mentioning "注册".
        pass("mcp", !res.startsWith("ERR") && res.contains("注册"), res)
    }
    // 局域网服务
    pass("lan(:8765)", CapabilityServer.isRunning(),
        if (CapabilityServer.isRunning()) "ip=${CapabilityServer.localIp()}" else "未启动（QrScreen/设置开启后复测）")
    // Checks only that the ASR fields are non-blank, without any network call.
    pass("asr(${cfg.asrModel})", cfg.asrBaseUrl.isNotBlank() && cfg.asrModel.isNotBlank(),
        "asrBaseUrl=${cfg.asrBaseUrl}")
    // 可选：若配置了自定义 Provider Profile，则做真实连接测试并纳入结果（无则跳过，不算失败）
    val active = ProviderConfig.activeProfile(context)
    if (active == null) {
        pass("provider-config", true, "无自定义 Profile（用内置 AgentConfig）")
    } else {
        // A thrown exception becomes null, which fails the check and falls back to the default
        // detail.
        val test = runCatching { ProviderConfig.testConnection(active) }.getOrNull()
        pass("provider-config(${active.name}/${active.model})", test?.ok == true, test?.detail ?: "测试连接未返回")
    }
    // ACP profile 只做配置级检查。
    val acp = ProviderConfig.profiles(context).firstOrNull { it.kind == "acp" && it.enabled }
    // Picks the first enabled profile of kind "acp", showing acpCommand when acpUrl is blank.
    pass("acp", true, if (acp != null) "profile=${acp.name} url=${acp.acpUrl.ifBlank { acp.acpCommand }}" else "无启用 ACP profile（e2e 步骤见 tools/README-acp-e2e.md）")
    return out.toString()
}
