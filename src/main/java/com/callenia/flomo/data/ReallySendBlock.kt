/*
 * Runs one chat turn for a session. It posts a streaming placeholder bubble, then sends the turn
 * either to a remote ACP endpoint or to a local AgentLoop, and every progress event is written
 * into that bubble through applyEvent. Loops are cached per session in loops, paired with a key
 * made from the config signature and the routed contact id. After the run it fills in the final
 * answer, names the session and saves the history. The finally block always detaches the event
 * bridge, clears the busy flag and turn job, then calls drainQueue.
 */
package com.callenia.flomo.data

import com.callenia.flomo.agent.bridge.AgentRuntime
import com.callenia.flomo.agent.bridge.ChatStreamEvent
import com.callenia.flomo.agent.bridge.toChatStreamEvent
import com.callenia.flomo.agent.contacts.AgentContactStore
import com.callenia.flomo.agent.contacts.AgentRouter
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.agent.core.AgentCoreType
import com.callenia.flomo.agent.core.MediaProjection
import com.callenia.flomo.agent.loop.AgentEvent
import com.callenia.flomo.agent.loop.AgentLoop
import com.callenia.flomo.agent.loop.ToolEventBridge
import com.callenia.flomo.ui.chat.ChatMsg
import com.callenia.flomo.ui.wechat.GroupChatPrefs
import java.util.concurrent.CancellationException

/**
 * 真正发送的实现主体：活动内核为 ACP 时走远程端点→否则路由本轮@成员→解析该成员自己的模型→
 * 按配置/身份取或缓存 loop→喂历史→流式推进→收尾（标题/持久化/清忙碌）。
 */
internal suspend fun ChatRepository.reallySendBlock(
    sid: String,
    text: String,                 // 原文（标题用；路由与发送用其媒体投影后的文本）
    images: List<String>,
) {
        // s is the one id shared by the placeholder, applyEvent and updateMessage, so all output
        // of this turn goes into a single bubble.
        val s = uid(); val now = now()
        // 先放一条流式占位的助手气泡。
        appendMessage(sid, ChatMsg(s, false, time = now, streaming = true, thinking = true))

        // 进度订阅：循环事件转成流事件写入本轮气泡。
        val onEvent: (AgentEvent) -> Unit = {
            toChatStreamEvent(it)?.let { ev -> applyEvent(sid, s, ev) }
        }
        // This is attached before any step that can emit events. The finally block detaches it
        // with null, so later events for sid no longer touch this bubble.
        ToolEventBridge.attach(sid, onEvent)

        try {
            // If appContext is null, the NullPointerException is caught by the generic Exception
            // handler and shown as an error in the bubble.
            val context = appContext!!
            val profile = ProviderConfig.activeProfile(context)
            val model = ProviderConfig.effectiveModel(context, profile)
            // 按活动模型的视觉能力投影媒体，远程与本地路径共用。
            val proj = MediaProjection.project(text, images, model?.vision)

            // 远程 Agent 内核：当前活动内核为 ACP 时，本轮改走远程端点；
            // 端点不可达→标「远程不可达」并回退到本地模型继续。
            if (AgentCoreManager.isActiveAcp()) {
                val ep = AgentCoreManager.activeClient(context)
                if (ep != null) {
                    // The early return still passes through finally, so remote turns get the same
                    // cleanup and queue draining.
                    reallySendAcp(sid, s, proj.text, ep, onEvent, proj.images)
                    return
                }
                // The error event only marks the bubble; execution continues into local routing.
                applyEvent(sid, s, ChatStreamEvent.Error("远程 Agent 不可达，已回退本地"))
            }

            // 路由：解析本轮目标成员，失败按未路由处理。
            var decision = runCatching { AgentRouter.resolveForTurn(sid, proj.text) }.getOrNull()

            // @到的成员是 ACP 内核但不在当前活动端点上 → 提示后本条走默认链路。
            if (decision != null && decision.contact.coreType == "ACP") {
                val act = AgentCoreManager.active.value
                // Both the core type and the endpoint must match. Example: a member on endpoint B
                // while endpoint A is active gets the notice, and decision becomes null.
                if (act.type != AgentCoreType.ACP || act.endpointId != decision.contact.endpointId) {
                    applyEvent(
                        sid, s,
                        ChatStreamEvent.Error("成员 " + decision.contact.name + " 是 ACP 远程内核（未在其端点上执行），本条走默认链路。可在 Agent 引擎切换到该端点后再 @ 它。"),
                    )
                    decision = null
                }
            }

            val baseConfig = AgentConfig.envOverride(context, AgentConfig.attach(context))
            // 成员走自己模型；成员未配密钥时沿用默认的服务商/地址/密钥。
            val cfgOverride = if (decision != null) {
                var c = AgentContactStore.resolveConfig(decision.contact, context, baseConfig)
                if (c.apiKey.isBlank()) {
                    // Only provider, baseUrl and apiKey come from the base config; the member's
                    // own model and other resolved fields are kept.
                    c = c.copy(provider = baseConfig.provider, baseUrl = baseConfig.baseUrl, apiKey = baseConfig.apiKey)
                }
                c
            } else {
                baseConfig
            }

            // A blank key here means neither the member nor the default has one. The placeholder
            // becomes the hint, and no loop is built or cached.
            if (cfgOverride.apiKey.isBlank()) {
                updateMessage(s) {
                    it.copy(
                        text = "还没有可用的模型：请到「设置 → 模型与服务」添加一个并设为当前。",
                        streaming = false, thinking = false,
                    )
                }
                return
            }

            val contact = decision?.contact
            // Example: an unrouted turn gives "sig|-" and a member gives "sig|<id>", so switching
            // members in one session forces a new loop.
            val key = "${configSig(cfgOverride)}|${contact?.id ?: "-"}"

            // 取或建循环：配置签名或路由成员变了就重建。
            val old = loops[sid]
            val loop: AgentLoop = if (old != null && old.second == key) {
                old.first
            } else {
                // The replaced loop is reset before its entry in loops is overwritten.
                old?.first?.reset()
                val prelude = contact?.let { AgentRouter.identityPrelude(it) } ?: ""
                val af = contact?.let { AgentRouter.toolFilter(it) }
                AgentRuntime.loop(
                    cfgOverride,
                    identityPrelude = prelude, agentFilter = af,
                ).also { loops[sid] = it to key }
            }
            // 群里切了人 → 打上"当前发言人"。
            contact?.let { GroupChatPrefs.setActiveMember(sid, it.name) }
            // 内存循环丢了 → 从该会话持久转录恢复过往上文。
            if (loop.historySize() == 0) {
                // A failed load is swallowed, and the loop starts with empty history.
                runCatching { loop.restoreHistory(ChatStore.load(context, "chat:$sid")) }
            }

            val reply = loop.run(proj.text, proj.images, onEvent)
            // 工具调用过程已由事件逐条入账，这里只补最终答案。
            applyEvent(sid, s, ChatStreamEvent.Done)
            // Text is filled only if events left it blank; a blank reply shows "(完成)".
            updateMessage(s) { m ->
                if (m.text.isBlank()) m.copy(text = reply.ifBlank { "(完成)" }) else m
            }
            // 首条自动命名（同步兜底，即时生效）。
            runCatching {
                // Example: a 50-character reply yields its first 20 characters. A blank reply
                // falls back to the first 20 characters of the raw text, not the projected one.
                val title = reply.trim().take(20).ifBlank { text.take(20) }
                if (title.isNotBlank()) {
                    _sessions.value = _sessions.value.map {
                        if (it.id == sid && it.title.isBlank()) it.copy(title = title) else it
                    }
                }
            }
            // 仍无标题则异步生成 LLM 标题。
            val current = _sessions.value.firstOrNull { it.id == sid }
            if (current?.title.isNullOrBlank()) {
                // The callback checks the title again, so a title set in the meantime is not
                // overwritten; only then is the session persisted.
                TitleGenerator.generateAsync(scope, cfgOverride, text.take(300)) { newTitle ->
                    _sessions.value = _sessions.value.map {
                        if (it.id == sid && it.title.isBlank()) it.copy(title = newTitle) else it
                    }
                    _sessions.value.find { it.id == sid }?.let { persistSession(it) }
                }
            }

            // 写回转录，用于下轮/重启续上上下文。
            runCatching { ChatStore.sync(context, "chat:$sid", loop.historyForPersist()) }
        } catch (e: CancellationException) {
            applyEvent(sid, s, ChatStreamEvent.Cancelled)
            // Rethrowing keeps coroutine cancellation propagating after the bubble is marked
            // cancelled.
            throw e
        } catch (e: Exception) {
            // Other failures end the turn as an error event and are not rethrown.
            applyEvent(sid, s, ChatStreamEvent.Error(e.message ?: "未知错误"))
        } finally {
            ToolEventBridge.attach(sid, null)
            // Removing sid is a read-modify-write on the busy set, so it runs under stateLock.
            synchronized(stateLock) { _busySids.value = _busySids.value - sid }
            turnJobs.remove(sid)
            // drainQueue runs last, after sid is no longer busy or tracked in turnJobs.
            drainQueue(sid)
        }
}
