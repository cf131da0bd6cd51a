/*
 * Keeps group-chat state in Compose mutable states, so UI that reads these properties recomposes
 * when they change. Call load first to record the application context; before that, mark and
 * setMembers change memory only, and members has no SharedPreferences fallback. Group IDs and
 * per-group member sets are written to flomo_ui_prefs, while the active member lives only in
 * memory.
 */
package com.callenia.flomo.ui.wechat

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.data.ChatRepository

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

/*
 * Draws the group-chat header pieces: a rounded green avatar tile with a grid of member initials,
 * and a one-line nickname label. Both collect state flows from AgentCoreManager (and
 * ChatRepository for the label), so they recompose when endpoints, the active endpoint or the
 * current chat change. Derived values are cached with remember, keyed on those flows.
 */

val WX_GREEN = Color(0xFF07C160)

@Composable
fun GroupAvatar(size: Dp, modifier: Modifier = Modifier) {
    val endpoints by AgentCoreManager.endpoints.collectAsState()
    // 2x2 grid: the first row shows the initials of the first two members, the second row stays empty
    val initials = remember(endpoints) {
        // Each label uses the endpoint name, or displayLabel if the name is blank, trimmed and
        // reduced to its first character uppercased. For example, " alice" becomes "A". The label
        // is empty when both strings are blank.
        val labels = endpoints.take(2).map { endpoint ->
            endpoint.name.ifBlank { endpoint.displayLabel }.trim()
                .firstOrNull()
                ?.toString()
                ?.uppercase()
                .orEmpty()
        }
        // Fallbacks apply only to missing endpoints, not to blank labels. With no endpoints, the
        // first cell shows "群". A first endpoint with a blank label leaves that cell empty.
        listOf(listOf(labels.getOrElse(0) { "群" }, labels.getOrElse(1) { "" }), listOf("", ""))
    }
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(WX_GREEN),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            for (rowIndex in 0 until 2) {
                Row(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    for (columnIndex in 0 until 2) {
                        val text = initials[rowIndex][columnIndex]
                        // Both weight(1f) calls split the tile into equal quarters. The 0.5dp
                        // padding sits before the translucent background, so thin green lines show
                        // between cells.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight()
                                .padding(0.5.dp)
                                .background(Color.White.copy(alpha = 0.14f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Blank cells draw only the tinted background. No Text is added, so
                            // the empty second row stays plain.
                            if (text.isNotBlank()) {
                                // Text scales with the tile. A 40.dp avatar gives 10sp text with a
                                // 12sp line height.
                                Text(
                                    text,
                                    color = Color.White,
                                    fontSize = (size.value * 0.25f).sp,
                                    lineHeight = (size.value * 0.30f).sp,
                                    fontWeight = FontWeight.Medium,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun GroupNicknameLabel() {
    val active by AgentCoreManager.active.collectAsState()
    val endpoints by AgentCoreManager.endpoints.collectAsState()
    val currentId by ChatRepository.currentId.collectAsState()
    // The label is recomputed when active, endpoints, currentId or the chat's chosen member in
    // GroupChatPrefs changes.
    val label = remember(active, endpoints, currentId, GroupChatPrefs.activeMember(currentId)) {
        val prefMember = GroupChatPrefs.activeMember(currentId)
            ?.takeIf { it.isNotBlank() }
        val endpointMember = endpoints.firstOrNull { it.id == active.endpointId }
            ?.displayLabel
            ?.takeIf { it.isNotBlank() }
        // The priority is the chat's preferred member, then the active endpoint's displayLabel,
        // then the fixed string. Blank values from either source fall through to the next option.
        prefMember ?: endpointMember ?: "glm-5.3"
    }
    Text(
        text = label,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 11.sp,
        lineHeight = 14.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(bottom = 2.dp),
    )
}
