/*
 * Keeps group-chat state in Compose mutable states, so UI that reads these properties recomposes
 * when they change. Call load first to record the application context; before that, mark and
 * setMembers change memory only, and members has no SharedPreferences fallback. Group IDs and
 * per-group member sets are written to flomo_ui_prefs, while the active member lives only in
 * memory.
 */
package com.callenia.flomo.ui.wechat

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 群聊状态的一站式入口:
 *   - [groupSessions]: 哪些会话 ID 是群聊
 *   - [membersState]: 每个群的成员集合
 *   - [activeMemberState]: 每个群当前激活的成员名
 * 群 ID 集合和成员集合持久化在 flomo_ui_prefs 这个 SP, 重启后继续生效;
 * 激活成员只存在内存里。
 */
object GroupChatPrefs {

    /**
     * Each state is replaced with a new set or map on every write rather than changed in place, so
     * each assignment is seen as a state change.
     */
    private val groupSessionsState = mutableStateOf<Set<String>>(emptySet())
    private val membersStateHolder = mutableStateOf<Map<String, Set<String>>>(emptyMap())
    private val activeMemberStateHolder = mutableStateOf<Map<String, String>>(emptyMap())

    var groupSessions: Set<String>
        get() = groupSessionsState.value
        set(v) { groupSessionsState.value = v }
    var membersState: Map<String, Set<String>>
        get() = membersStateHolder.value
        set(v) { membersStateHolder.value = v }
    var activeMemberState: Map<String, String>
        get() = activeMemberStateHolder.value
        set(v) { activeMemberStateHolder.value = v }

    private var appCtx: android.content.Context? = null

    /**
     * 记下 application context, 并把 flomo_ui_prefs 的群 ID 集合捞起来。
     * 异常时只当成空集合走默认。
     */
    fun load(context: android.content.Context) {
        appCtx = context.applicationContext
        val sp = runCatching {
            context.applicationContext
                .getSharedPreferences("flomo_ui_prefs", android.content.Context.MODE_PRIVATE)
                .getStringSet("group_sessions", emptySet())
        }
        // A failed read or a missing key both give an empty set.
        groupSessions = sp.getOrNull()?.toSet() ?: emptySet()
    }

    /** 判断一个会话 ID 是否是群聊。 */
    fun isGroup(id: String): Boolean = groupSessions.contains(id)

    /** 把会话标记为群聊并持久化, 下次冷启动还是识别得出来。 */
    fun mark(id: String) {
        // Blank or already-marked IDs return early and cause no write.
        if (id.isBlank() || isGroup(id)) return
        groupSessions = groupSessions + id
        persist()
    }

    fun persist() {
        val ctx = appCtx ?: return
        ctx.getSharedPreferences("flomo_ui_prefs", android.content.Context.MODE_PRIVATE)
            .edit().putStringSet("group_sessions", groupSessions).apply()
    }

    /** 记录群的成员集合并持久化。 */
    fun setMembers(sid: String, ids: List<String>) {
        // An empty list is ignored, so a stored member set can never be cleared to empty here.
        if (sid.isBlank() || ids.isEmpty()) return
        membersState = membersState + (sid to ids.toSet())
        // Memory is updated before the context check, so without load the members still show until
        // restart.
        val ctx = appCtx ?: return
        ctx.getSharedPreferences("flomo_ui_prefs", android.content.Context.MODE_PRIVATE)
            .edit().putStringSet("group_members_" + sid, ids.toSet()).apply()
    }

    /** 记录群里当前激活的成员。 */
    fun setActiveMember(sid: String, name: String) {
        activeMemberState = activeMemberState + (sid to name)
    }

    /** 拿到群里当前激活的成员, 没数据返回 null。 */
    fun activeMember(sid: String): String? = activeMemberState[sid]

    /** 先读内存里的成员集合, 没有再读 SP; 读取失败返回空集合。 */
    fun members(sid: String): Set<String> = membersState[sid]
        ?: runCatching {
            // A set read from SharedPreferences is not put back into membersState, so each call on
            // a missing group reads it again; with no context the result is empty.
            appCtx?.getSharedPreferences("flomo_ui_prefs", android.content.Context.MODE_PRIVATE)
                ?.getStringSet("group_members_" + sid, emptySet())
        }.getOrNull()?.toSet().orEmpty()
}
