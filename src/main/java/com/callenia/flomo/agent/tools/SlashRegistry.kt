/*
 * Parses chat input that starts with a slash into a command word and an argument string, then
 * answers with text built from the agent config, the tool registry or the memory store. handle
 * returns null for input without a leading slash, so the caller can treat that input as ordinary
 * input. Memory arguments go on to handleMemory, which either lists the memory files or appends a
 * note.
 */
package com.callenia.flomo.agent.tools

import android.content.Context
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.agent.memory.MemoryStore

/**
 * Slash 命令处理。
 */
object SlashRegistry {

    data class SlashResult(val output: String)

    fun handle(context: Context, input: String, config: AgentConfig): SlashResult? {
        val trimmed = input.trim()
        if (!trimmed.startsWith("/")) return null
        val body = trimmed.removePrefix("/")
        /**
         * The limit of 2 keeps everything after the first run of whitespace as one argument. For
         * example, "/memory 项目 a b" gives the command "memory" and the argument "项目 a b". A bare
         * "/" gives an empty command, which falls through to the unknown-command branch.
         */
        val parts = body.split(Regex("\\s+"), limit = 2)
        /**
         * Lowercasing makes commands case-insensitive, so "/HELP" matches "help".
         */
        val cmd = parts[0].lowercase()
        val rest = parts.getOrNull(1)?.trim().orEmpty()
        return when (cmd) {
            "help" -> SlashResult(help())
            "tools" -> SlashResult(ToolRegistry.all().joinToString("\n") { " - ${it.name}: ${it.description.take(50)}" }.let { "已注册工具:\n$it" })
            "model" -> SlashResult(
                if (rest.isBlank()) "当前: ${config.provider} · ${config.model} @ ${config.baseUrl}"
                else "请到 Agent 设置页修改模型（配置化 UI）"
            )
            "config" -> SlashResult(config.toJson().toString(2))
            "memory" -> SlashResult(handleMemory(context, rest))
            "compact" -> SlashResult(
                "压缩在会话超过 ${config.compactionThreshold} 条时自动触发（compaction=${config.compactionEnabled}）"
            )
            "ping" -> SlashResult("pong")
            "test" -> SlashResult("/test 需在 Agent 控制台或已配置模型后运行；子项: model tools fs memory mcp")
            else -> SlashResult("未知命令 /$cmd\n${help()}")
        }
    }

    fun help(): String = """
        /help    本帮助
        /tools   列出全部工具
        /model   当前模型
        /config  全量配置
        /memory [主题] 内容…  追加长期记忆（md）
        /compact 手动说明压缩策略
        /ping    存活测试
    """.trimIndent()

    fun handleMemory(context: Context, rest: String): String {
        if (rest.isBlank()) {
            return "记忆文件:\n" + MemoryStore.list(context).joinToString("\n") { " - $it" }
        }
        // 约定: /memory 项目偏好 内容...
        val m = Regex("""(\S+)\s+([\s\S]+)""").find(rest)
            ?: return "用法: /memory 主题 内容"
        // The first group takes the topic up to the first whitespace, and the second takes all the
        // rest, newlines included, as content. For example, "偏好 use tabs" gives the topic "偏好" and
        // the content "use tabs". A single word with nothing after it fails the match, so the
        // usage text is returned instead.
        val (topic, content) = m.destructured
        return "已写入: ${MemoryStore.append(context, topic, content)}"
    }
}
