/*
 * Long-term memory as Markdown files in the app's private files area (<filesDir>/memory): one file
 * per topic, each note a dated list line, plus an AGENTS.md with standing instructions. systemPrompt
 * joins AGENTS.md and the most recent notes into the text the loop puts into its system message.
 */
package com.callenia.flomo.agent.memory

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 海马体：Markdown 长期记忆（按主题分文件）。 */
object MemoryStore {

    private const val AGENTS = "AGENTS.md"

    fun dir(context: Context): File = File(context.filesDir, "memory").apply { mkdirs() }

    /** 建目录；首次运行写入 AGENTS.md。 */
    fun init(context: Context) {
        val agents = File(dir(context), AGENTS)
        if (!agents.exists()) agents.writeText("# AGENTS.md\n\n- 用户偏好与长期约定写在这里，每次对话都会注入系统提示。\n")
    }

    /** 追加一条记忆到 <topic>.md，返回文件名。 */
    @Synchronized
    fun append(context: Context, topic: String, content: String): String {
        val safe = topic.trim().replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").ifBlank { "未分类" }
        val f = File(dir(context), "$safe.md")
        if (!f.exists()) f.writeText("# $safe\n\n")
        val time = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(Date())
        f.appendText("- [$time] ${content.trim().replace("\n", " ")}\n")
        return f.name
    }

    /** 全部记忆文件名（按修改时间新→旧）。 */
    fun list(context: Context): List<String> =
        dir(context).listFiles { f -> f.isFile && f.name.endsWith(".md") }
            ?.sortedByDescending { it.lastModified() }?.map { it.name } ?: emptyList()

    /** 注入系统提示的记忆文本：AGENTS.md 全文 + 各主题最近几条；无内容时为 null。 */
    fun systemPrompt(context: Context, maxChars: Int = 3000): String? {
        val d = dir(context)
        val sb = StringBuilder()
        File(d, AGENTS).takeIf { it.isFile }?.readText()?.trim()?.let { if (it.isNotBlank()) sb.append(it).append("\n\n") }
        val notes = list(context).filter { it != AGENTS }.joinToString("\n") { name ->
            val lines = File(d, name).readLines().filter { it.startsWith("- ") }.takeLast(5)
            "## ${name.removeSuffix(".md")}\n" + lines.joinToString("\n")
        }
        if (notes.isNotBlank()) sb.append("[长期记忆]\n").append(notes)
        return sb.toString().trim().take(maxChars).ifBlank { null }
    }
}
