/*
 * Launches one background completion on the IO dispatcher. It asks the configured provider for a
 * short title based on the first 200 characters of the user's text and waits up to 15 seconds. It
 * then tidies the reply and hands it to the callback. A timeout, exception or blank result ends
 * quietly without calling the callback, so the caller keeps whatever title it had.
 */
package com.callenia.flomo.data

import com.callenia.flomo.agent.bridge.AgentRuntime
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.ChatMessage
import com.callenia.flomo.agent.core.ChatRole
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 用 AI 后台生成会话标题。
 *
 * 单次 LLM 调用，输入用户消息，输出一行短标题（中文优先，不超过 15 字）。
 * 失败或超时时静默忽略，不阻塞用户。
 */
object TitleGenerator {

    private val generating = mutableSetOf<String>()

    fun generateAsync(
        scope: CoroutineScope,
        config: AgentConfig,
        userText: String,
        onResult: (String) -> Unit,
    ) {
        scope.launch(Dispatchers.IO) {
            try {
                val provider = AgentRuntime.provider(config)
                val prompt = "为以下对话生成一个简短标题（不超过 15 个字，中文优先）。只回复标题文本，不要引号、句号或任何解释。\n\n" +
                    "用户输入：${userText.take(200)}"
                val messages = listOf(
                    ChatMessage(ChatRole.SYSTEM, "你是标题生成器。只输出标题文本，不要任何其他内容。"),
                    ChatMessage(ChatRole.USER, prompt),
                )
                // If the provider takes longer than 15,000 ms, withTimeoutOrNull yields null and
                // the coroutine returns without a result.
                val outcome = withTimeoutOrNull(15_000) {
                    provider.complete(messages, emptyList(), config) { _, _ -> }
                } ?: return@launch
                // Trims whitespace, strips one pair of surrounding double quotes, then a trailing
                // full stop and then a trailing colon; for example "周报整理。" in quotes becomes 周报整理.
                var title = outcome.message.text.trim()
                    .removeSurrounding("\"")
                    .removeSuffix("。")
                    .removeSuffix("：")
                // 限长保护
                if (title.length > 20) title = title.take(20)
                if (title.isNotBlank()) {
                    // The callback runs on an IO thread, so any UI update inside it must switch
                    // dispatchers itself.
                    onResult(title)
                }
            } catch (e: Exception) {
                // 静默失败
            }
        }
    }
}
