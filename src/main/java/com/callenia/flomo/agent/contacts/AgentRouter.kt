/*
 * Routes an @mention in a group chat to one member agent and runs a turn as that member.
 * resolveForTurn finds the member and strips the mention from the text. delegate then builds the
 * member's config, persona prelude and tool filter, and runs one AgentRuntime loop. Failures are
 * returned as strings that start with "error:", not thrown.
 */
package com.callenia.flomo.agent.contacts

import android.content.Context
import com.callenia.flomo.agent.bridge.AgentRuntime
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.agent.core.AgentCoreType
import com.callenia.flomo.data.AgentContactEntity
import com.callenia.flomo.ui.wechat.GroupChatPrefs

/**
 * 智能体路由：@名 → 在对应成员的人格/工具带/模型配置/记忆域下执行一轮。
 *
 *  - 不配 @ → 返回 null，由上层处理；
 *  - @ 的名字必须在该群成员列表里才命中；
 *  - 命中后把它自己的 IDENTITY 注入 systemPrelude、toolFilter 用其四档工具开关、
 *    配置走 resolveConfig，再复用同一套 [AgentRuntime]。
 */
object AgentRouter {

    /** 路由结果：命中成员 + 去掉 @名 后的正文（传给它执行）。 */
    data class Routed(val contact: AgentContactEntity, val text: String)

    /** 解析并命中 @；不满足一律返回 null。 */
    suspend fun resolveForTurn(groupId: String, text: String): Routed? {
        val members = GroupChatPrefs.members(groupId)
        if (members.isEmpty()) return null
        /**
         * Member ids with no stored contact are dropped, so a group whose ids all fail to load
         * routes nothing.
         */
        val contacts = members.mapNotNull { AgentContactStore.byId(it) }
        if (contacts.isEmpty()) return null
        /**
         * Only the first mention in the text is considered.
         */
        val name = extractMention(text) ?: return null
        val hit = contacts.firstOrNull { name.contains(it.name, true) || it.name.contains(name, true) }
            ?: return null // @ 了非成员 → 不路由
        return Routed(hit, stripMention(text, hit.name))
    }

    /** 提取 @名（@ 后 1–20 个字母/数字/_/- 字符）。 */
    fun extractMention(text: String): String? =
        Regex("@([\\p{L}\\p{N}_-]{1,20})").find(text)?.groupValues?.get(1)

    fun stripMention(text: String, name: String): String =
        text.replace(Regex("@([\\p{L}\\p{N}_-]{1,20})")) { m ->
            val t = m.groupValues[1]
            if (t.contains(name, true) || name.contains(t, true)) " " else m.value
        }.trim()

    /** 四档工具开关 → 该成员对某工具是否可用。 */
    fun tierAllows(contact: AgentContactEntity, toolName: String): Boolean = when {
        // The prefix checks run in order, so "dyn." is tested first. The bare "web" prefix also
        // catches names such as "webSearch".
        toolName.startsWith("dyn.") -> contact.toolDynamic
        toolName.startsWith("fetch.") || toolName.startsWith("web") || toolName.startsWith("net.") -> contact.toolRemote
        else -> contact.toolNative // 其余为原生工具
    }

    fun toolFilter(contact: AgentContactEntity): (String) -> Boolean = { n -> tierAllows(contact, n) }

    /** 成员人格 prelude（读它自己的身份文档）。 */
    fun identityPrelude(contact: AgentContactEntity): String {
        val doc = IdentityDocGenerator.read(contact.identityPath)
        if (doc.isBlank()) return ""
        // 注入该成员的记忆命名空间提示。
        val ns = if (contact.memoryNs.isNotBlank())
            "\n\n[记忆域] 你的长期经验沉淀到记忆域「${contact.memoryNs}」（memo/云盘按此前缀隔离）；开工前先查、完工后沉淀。"
        else ""
        // The document is capped at 6000 characters before the namespace hint is added, so the
        // hint is never cut off.
        return (doc.take(6000)) + ns
    }

    /**
     * 以某成员身份执行一轮。复用同一套 [AgentRuntime] 循环：
     * 注入它的人格 + 模型/记忆配置 + 四档工具过滤。
     * 成员必须有可用模型（API Key）；maxTurns 限为 4。
     */
    suspend fun delegate(context: Context, member: AgentContactEntity, prompt: String,
                         onChunk: (String) -> Unit = {}): String {
        // ACP（远程内核）成员需当前激活内核为同一端点才能委托。
        if (member.coreType == "ACP") {
            val current = AgentCoreManager.active.value
            if (current.type != AgentCoreType.ACP || current.endpointId != member.endpointId) {
                return "error: 成员 ${member.name} 是 ACP 远程内核（${member.endpointId}），委托需在 Agent 引擎中切换到该端点后进行" +
                    "（本地循环无法代替远程内核执行）"
            }
        }
        val base = AgentConfig.attach(context)
        // maxTurns is forced to 4 after the member's own config is resolved, which overrides any
        // value it sets.
        val cfg = AgentContactStore.resolveConfig(member, context, base).copy(maxTurns = 4)
        if (cfg.apiKey.isBlank()) return "error: 成员 ${member.name} 的模型未配置 API Key（Provider 绑定缺失）"
        val loop = AgentRuntime.loop(
            cfg,
            systemPrelude = identityPrelude(member).ifBlank {
                // The fallback generates or locates the identity document and reads it directly,
                // so it carries no memory-namespace hint.
                IdentityDocGenerator.read(IdentityDocGenerator.ensure(context, member)).take(6000)
            },
            toolFilter = toolFilter(member),
        )
        return loop.run(prompt)
    }
}
