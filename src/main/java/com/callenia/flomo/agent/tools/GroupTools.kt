/*
 * Registers two agent tools with ToolRegistry: one sets up a group chat session from a list of
 * roles, and the other hands one instruction to one member. group.create turns each role into an
 * existing contact or a newly spawned one, then creates, marks, names and opens a chat session and
 * returns a readable receipt. group.delegate finds a contact, runs AgentRouter.delegate and labels
 * the reply with the contact name and the elapsed time. Every failure comes back as an "error:"
 * string, not an exception.
 */
package com.callenia.flomo.agent.tools

import android.content.Context
import com.callenia.flomo.agent.contacts.AgentContactStore
import com.callenia.flomo.agent.contacts.AgentRouter
import com.callenia.flomo.agent.contacts.IdentityDocGenerator
import com.callenia.flomo.agent.core.AgentTool
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.data.AgentContactEntity
import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.ui.wechat.GroupChatPrefs
import org.json.JSONArray
import org.json.JSONObject
import kotlin.coroutines.cancellation.CancellationException

/**
 * Agent 群聊：group.create 建群（角色成员自动生成完备身份文档）+ group.delegate 把分工交群成员独立执行、汇总回执。
 */
object GroupTools {

    /**
     * Registering group.delegate here means one call to register sets up both tools.
     */
    fun register(ctx: Context) {
        registerDelegate(ctx)

    ToolRegistry.register(object : AgentTool {
        override val name = "group.create"
        override val description = "创建 Agent 群聊用于多 Agent 协作。现成联系人命中即复用；缺员按角色自动生成（身份文档 ≥500 行章节化强逻辑框架）。返回群 id/名称/成员清单（含身份行数）。"
        override val schema: JSONObject = JSONObject()
            .put("type", "object")
            .put("properties", JSONObject()
                .put("name", JSONObject().put("type", "string").put("description", "群名称"))
                .put("task", JSONObject().put("type", "string").put("description", "群任务卡（目标/产出/验收）"))
                .put("members", JSONObject().put("type", "array").put("items", JSONObject().put("type", "string"))
                    .put("description", "成员角色/名字列表，如 [\"研究员\",\"工程师\",\"审计员\"]；缺省按 task 推断 2-3 人"))
                .put("workdir", JSONObject().put("type", "string").put("description", "群工作路径（可选）")))
            .put("required", JSONArray().put("name").put("task"))

        override suspend fun execute(args: JSONObject): Any? {
            val name = args.optString("name").trim()
            val task = args.optString("task").trim()
            if (name.isBlank() || task.isBlank()) return "error: name 与 task 必填"
            // Only a missing members field falls back to keyword inference; an explicit empty
            // array is kept and rejected by the length check below.
            val memberArr = args.optJSONArray("members") ?: inferMembers(task)
            if (memberArr.length() == 0) return "error: 无法推断成员角色，请在 members 中指定"

            // 1) 解析/生成成员联系人（现成命中复用，缺员生成完整身份文档）
            val resolved = mutableListOf<Pair<String, AgentContactEntity>>()
            val generated = mutableListOf<String>()
            for (i in 0 until memberArr.length()) {
                val role = memberArr.optString(i).trim()
                // Blank entries are skipped, so an array of only blanks leaves resolved empty and
                // hits the error after the loop.
                if (role.isBlank()) continue
                // Each role resolves on its own, so two roles that match the same contact both
                // point to that contact and its id is stored twice.
                var c = AgentContactStore.fuzzyMatch(role)
                if (c == null) {
                    // Only spawned contacts go into generated, which feeds the "new" count in the
                    // receipt.
                    c = AgentContactStore.spawn(ctx, role, "群组成员（任务：${task.take(40)}）")
                    generated.add(c.name)
                }
                resolved.add(role to c)
            }
            if (resolved.isEmpty()) return "error: 成员解析为空"

            // 2) 建群会话 + 群状态
            ChatRepository.newChat()
            // The new session id is read from currentId right after newChat, so nothing may switch
            // the current chat between these two calls.
            val sid = ChatRepository.currentId.value
            GroupChatPrefs.mark(sid)
            GroupChatPrefs.setMembers(sid, resolved.map { it.second.id })
            ChatRepository.renameSession(sid, name)
            // The work directory is saved only as a "workdir=..." string passed to touchSession.
            if (args.optString("workdir").isNotBlank()) ChatRepository.touchSession(sid, "workdir=${args.optString("workdir")}")
            ChatRepository.openSession(sid)

            // 3) 回执（人类可读）
            val memberLines = resolved.map { (role, c) ->
                val lines = if (c.identityPath.isNotBlank()) IdentityDocGenerator.read(c.identityPath).count { it == '\n' } else 0
                "- ${c.name}（请求: $role | 内核: ${c.coreType}${if (c.endpointId.isNotBlank()) "/"+c.endpointId else ""} | 模型: ${c.modelId.ifBlank { "跟随全局" }} | 身份 $lines 行）"
            }.joinToString("\n")
            // The identity line count is the number of newline characters in the document, so a
            // 520-line file that ends in a newline shows 520. A contact with no identityPath shows
            // 0.
            return buildString {
                append("群已创建: $name（id=$sid）\n")
                append("任务卡: ${task.take(120)}\n")
                append("成员 ${resolved.size} 个（新生成 ${generated.size}）:\n")
                append(memberLines)
                if (generated.isNotEmpty()) append("\n新生成成员身份文档已落盘（章节化 ≥500 行强逻辑框架）")
            }
        }
    })
    }

    /**
     * group.delegate: 把一段分工交给群成员独立执行（成员自己的 model/身份文档/工具授权跑独立循环）。
     */
    fun registerDelegate(context: Context) {
        ToolRegistry.register(object : AgentTool {
            override val name = "group.delegate"
            override val description = "把一段分工交给群成员独立执行（成员用自己的模型/身份文档/工具授权跑独立循环）。先 group.create 建群，再按成员角色 delegate；各成员回执汇总后向用户交付。"
            override val schema = JSONObject()
                .put("type", "object").put("properties", JSONObject()
                    .put("member", JSONObject().put("type", "string").put("description", "成员名（群内联系人名）"))
                    .put("message", JSONObject().put("type", "string").put("description", "交给该成员的分工指令（含目标/产出/验收）")))
                .put("required", JSONArray().put("member").put("message"))

            override suspend fun execute(args: JSONObject): Any? {
                val member = args.optString("member").trim()
                val msg = args.optString("message").trim()
                if (member.isBlank() || msg.isBlank()) return "error: member 与 message 必填"
                // The lookup searches the whole contact store, not the member ids stored for a
                // group, so any known contact can be delegated to.
                val contact = AgentContactStore.fuzzyMatch(member)
                    ?: return "error: 未找到成员 '$member'（先 group.create 生成，或到通讯录确认名字）"
                val start = System.currentTimeMillis()
                // Any Throwable from delegation other than cancellation becomes an error string, so
                // the caller gets text back unless the call is cancelled.
                return try {
                    val reply = AgentRouter.delegate(context, contact, msg)
                    // Elapsed milliseconds are divided by 1000.0 and shown to one decimal place,
                    // so 2345 ms gives 2.3s. The reply is then cut to 3000 characters.
                    val banner = String.format("【%s 回执 · %.1fs】", contact.name, (System.currentTimeMillis()-start)/1000.0)
                    "$banner\n${reply.take(3000)}"
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    "error: 委托 ${contact.name} 执行失败: ${e.message}"
                }
            }
        })
    }

    /** 按任务关键词推断 2-3 个成员角色 */
    internal fun inferMembers(task: String): JSONArray {
        // Lowercasing only affects Latin letters. The keywords match as substrings, and each check
        // adds at most one role, always in the order researcher, engineer, auditor.
        val t = task.lowercase()
        val roles = mutableListOf<String>()
        if (Regex("研究|调研|搜索|查|分析资料").containsMatchIn(t)) roles.add("研究员")
        if (Regex("实现|编码|开发|构建|修复|写").containsMatchIn(t)) roles.add("工程师")
        // "查" also matches inside "检查", so a task containing "检查" gets both 研究员 and 审计员.
        if (Regex("审查|审计|验证|检查|测试|复核").containsMatchIn(t)) roles.add("审计员")
        // With no keyword hit, the default is 研究员 and 工程师, so the result is never empty.
        if (roles.isEmpty()) roles.addAll(listOf("研究员", "工程师"))
        return JSONArray(roles)
    }
}
