/*
 * Runs one agent conversation with a model in a loop: it asks the model for a reply, runs any
 * tools the reply requests, adds their results to the history, and asks again. The loop stops when
 * a reply has no tool calls or the turn limit is reached. The history list lives across runs. The
 * first run adds the system message, and later runs reuse it. Progress goes out through onEvent as
 * turn starts, thinking and answer deltas, token usage, compaction, and tool start and end. Two
 * global companion hooks supply memory text and receive a summary of each finished task.
 */
package com.callenia.flomo.agent.loop

import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.ChatMessage
import com.callenia.flomo.agent.core.ChatRole
import com.callenia.flomo.agent.core.DeltaKind
import com.callenia.flomo.agent.core.ModelChat
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.agent.memory.Compactor
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.ensureActive

/**
 * ReAct 主循环：complete → 解析 → 调工具 → 喂回 → 再 complete → 直到无 tool_calls。
 * 带终止护栏（maxTurns）+ 实时协程取消（coroutineContext.ensureActive）。
 * 支持注入系统前缀、对话历史（成员变量跨轮，reset 清空，可导出恢复）。
 */
class ReActLoop(
    private val chat: ModelChat,
    private val config: () -> AgentConfig,
    private val onTurnStart: suspend () -> Unit,
    private val systemPrelude: String,
    /** 限制本 Agent 可用的工具名（null=全量）。 */
    private val toolFilter: ((String) -> Boolean)?,
) : AgentLoop {
    /**
     * Shared by every run on this instance. Only reset or restoreHistory replace it, so a new
     * system message is built only when no SYSTEM entry is present.
     */
    private val history = mutableListOf<ChatMessage>()
    override fun historySize(): Int = history.size
    override fun reset() { history.clear() }
    /**
     * toList returns a separate list, so later runs do not change a snapshot taken here.
     */
    override fun historyForPersist(): List<ChatMessage> = history.toList()

    /** 用给定历史替换当前历史。 */
    override fun restoreHistory(restored: List<ChatMessage>) {
        history.clear()
        history.addAll(restored)
    }

    override suspend fun run(userText: String, dataUris: List<String>, onEvent: (AgentEvent) -> Unit): String {
        // The config is read once per run, so changes made during a run take effect only on the
        // next run.
        val cfg = config()
        // 上下文压缩器：阈值/开关由 AgentConfig 外部化
        val compactor = Compactor { msgs -> chat.complete(msgs, emptyList(), cfg).message.text }

        // 跨轮历史：仅第一轮注入系统指令；后续轮复用同一对话（记住之前提问）
        if (history.any { it.role == ChatRole.SYSTEM }) {
            // 联网开关在已有会话中途打开 → 补联网 prompt（已有则不重发）
            if (cfg.webSearchEnabled && history.none { it.role == ChatRole.SYSTEM && it.text.contains("[联网搜索]") }) {
                // This is added only when no SYSTEM message already contains the marker, so
                // repeated runs with search enabled add it once.
                history.add(ChatMessage(ChatRole.SYSTEM, "\n\n[联网搜索] 你可联网检索：遇到实时/最新信息类问题时，先用 fetch.url 工具抓取 `https://www.bing.com/search?q=<URL编码关键词>`（备选 `https://html.duckduckgo.com/html/?q=<关键词>`）等搜索结果页，从结果摘要与可访问的来源页提炼答案，并在回答末尾列出来源链接；抓取失败则如实说明未能联网，不要编造。"))
            }
        } else {
            // 长期记忆经钩子注入
            val memBlock = if (!cfg.memoryEnabled) "" else (memoryPromptProvider?.invoke()?.let { "\n\n$it" } ?: "")
            // The prelude, the fixed instructions, the memory block and the search block are
            // joined in that order into one SYSTEM message.
            history.add(ChatMessage(ChatRole.SYSTEM, run {
                val prelude = if (systemPrelude.isNotBlank()) "$systemPrelude\n\n" else ""
                prelude +
                "你是 flomo 移动 App 的内置 Agent。能用工具完成就别让用户等多问；工具失败时如实说明；需要用户决策时明确提问。" +
                "回答简洁直接：简单问题给简短答案（一两句话即可），复杂问题分点说明但不过度展开。不要重复用户的问题，不要自我介绍，除非被要求否则不要列举你能做什么。" +
                memBlock + (if (cfg.webSearchEnabled) "\n\n[联网搜索] 你可联网检索：遇到实时/最新信息类问题时，先用 fetch.url 工具抓取 `https://www.bing.com/search?q=<URL编码关键词>`（备选 `https://html.duckduckgo.com/html/?q=<关键词>`）等搜索结果页，从结果摘要与可访问的来源页提炼答案，并在回答末尾列出来源链接；抓取失败则如实说明未能联网，不要编造。" else "")
            }))
        }
        // Each run adds a new USER message after the earlier history, which keeps the earlier
        // questions.
        history.add(ChatMessage(ChatRole.USER, userText, images = dataUris))

        var lastText = ""
        val toolSummary = mutableListOf<String>()
        // If maxTurns is 0 or less, this loop is skipped and the run goes straight to the final
        // summary request below.
        for (turn in 1..cfg.maxTurns) {
            coroutineContext.ensureActive() // 实时终止：协程取消立即返回
            // ── 自动折叠（LLM 摘要）──
            if (cfg.compactionEnabled) {
                // The compactor may rewrite history in place before each turn and reports the
                // sizes before and after.
                compactor.compactIfNeeded(history, cfg.compactionThreshold) { before, after ->
                    onEvent(AgentEvent.Compacted(before, after))
                }
            }
            onEvent(AgentEvent.TurnStart(turn))
            onTurnStart()
            // 多 Agent 工具访问隔离：按 toolFilter 裁剪本轮可见工具
            val tools = ToolRegistry.specs().filter { toolFilter?.invoke(it.name) ?: true }
            // 流式回调：逐字吐出思考（Thinking）与最终回答（AnswerDelta）
            // 标记本轮正文是否已经"边生成边吐"过（流式），已流式则不再整段补发
            var answerStreamed = false
            // Thinking deltas and text deltas go to different events. Only text deltas set
            // answerStreamed.
            val outcome = chat.complete(history, tools, cfg) { kind, delta ->
                when (kind) {
                    DeltaKind.THOUGHT -> onEvent(AgentEvent.Thinking(delta))
                    DeltaKind.TEXT -> { answerStreamed = true; onEvent(AgentEvent.AnswerDelta(delta)) }
                }
            }
            onEvent(AgentEvent.Usage(outcome.promptTokens, outcome.completionTokens))
            // 模型可能在同一轮既带正文又带 tool_calls；正文无论是否同时带工具都要输出
            val msg = outcome.message
            // lastText keeps the most recent non-blank text across turns, so a final blank turn
            // still returns the earlier answer.
            if (msg.text.isNotBlank()) lastText = msg.text
            // 未流式输出过的正文在此整段补发
            if (msg.text.isNotBlank() && !answerStreamed) onEvent(AgentEvent.AnswerDelta(msg.text))
            else if (msg.text.isBlank() && msg.toolCalls.isEmpty()) { /* 空结束：不发 */ }
            history.add(msg)
            // A non-blank stop reason other than "tool_use" or "tool_calls" ends the run even when
            // tool calls are present. For example, "max_tokens" with two calls runs neither. A
            // blank stop reason with calls continues the loop.
            if (msg.toolCalls.isEmpty() || (outcome.stopReason.isNotBlank() && outcome.stopReason != "tool_use" && outcome.stopReason != "tool_calls")) {
                // Errors from the hook are swallowed. The summary is each tool result of this run as
                // name:first-60-chars, joined by "; ".
                runCatching { experienceSaver?.invoke(userText, lastText, toolSummary.joinToString("; ")) }
                if (msg.toolCalls.isNotEmpty()) history[history.lastIndex] = ChatMessage(ChatRole.ASSISTANT, msg.text)
                return lastText.ifBlank { "(完成)" }
            }
            // Calls run one after another in reply order. Each result is linked to its call by
            // toolCallId.
            var done = 0
            try {
                for (call in msg.toolCalls) {
                    coroutineContext.ensureActive() // 工具循环里也检查：取消则跳出整个 run
                    onEvent(AgentEvent.ToolStart(call.name, call.argumentsJson))
                    val t0 = System.currentTimeMillis()
                    // 工具结果可带图片 dataUri
                    val r = ToolRegistry.dispatchWithMedia(call.name, call.argumentsJson)
                    onEvent(AgentEvent.ToolEnd(call.name, r.text, System.currentTimeMillis() - t0))
                    toolSummary.add("${call.name}:${r.text.take(60)}")
                    history.add(ChatMessage(ChatRole.TOOL, r.text, toolCallId = call.id, name = call.name,
                        // 有图则挂 dataUris；无则空
                        images = r.dataUri?.let { listOf(it) } ?: emptyList()))
                    done++
                }
            } catch (e: CancellationException) {
                msg.toolCalls.drop(done).forEach { history.add(ChatMessage(ChatRole.TOOL, "已取消", toolCallId = it.id, name = it.name)) }
                throw e
            }
        }

        // 轮次用尽：不再给工具，让模型直接汇报进展与结论
        history.add(ChatMessage(ChatRole.USER, "已到最大轮次（${cfg.maxTurns}）。不再调用工具，直接汇报当前进展与结论。"))
        var nudgeStreamed = false
        // Thought deltas go to Thinking; only text deltas are sent as AnswerDelta and mark the
        // reply as streamed.
        val nudge = chat.complete(history, emptyList(), cfg) { k, d -> if (k == DeltaKind.THOUGHT) onEvent(AgentEvent.Thinking(d)) else { nudgeStreamed = true; onEvent(AgentEvent.AnswerDelta(d)) } }
        val text = nudge.message.text
        history.add(ChatMessage(ChatRole.ASSISTANT, text))
        if (!nudgeStreamed && text.isNotBlank()) onEvent(AgentEvent.AnswerDelta(text))
        runCatching { experienceSaver?.invoke(userText, text, toolSummary.joinToString("; ")) }
        // A blank final reply becomes the fixed fallback message. The ASSISTANT entry is stored
        // with the blank text anyway.
        return text.ifBlank { "已达最大轮次，暂无结论" }
    }

    // 长期记忆注入钩子
    companion object {
        /**
         * Companion hooks are shared by every ReActLoop instance. Setting one affects all agents.
         */
        var memoryPromptProvider: (() -> String?)? = null
        // 经验沉淀钩子：任务结束时传入提问、结论与工具调用摘要
        var experienceSaver: ((query: String, result: String, tools: String) -> Unit)? = null
    }
}
