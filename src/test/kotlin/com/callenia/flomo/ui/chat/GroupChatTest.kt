/*
 * Contacts in chats: an @-mention in a group routes the turn to that member (model stand-in); the
 * group.create tool; a group made in GroupCreateSheet (the empty name is refused), a member removed
 * and the group renamed in GroupInfoPage; the WECHAT home listing sessions and opening one.
 */
package com.callenia.flomo.ui.chat

import android.content.Context
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.agent.LlmStub
import com.callenia.flomo.agent.contacts.AgentContactStore
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.agent.core.ChatRole
import com.callenia.flomo.agent.core.ToolRegistry
import com.callenia.flomo.data.ChatRepository
import com.callenia.flomo.data.ChatStore
import com.callenia.flomo.data.FlomoDatabase
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.Page
import com.callenia.flomo.ui.wechat.GroupChatPrefs
import com.callenia.flomo.ui.wechat.WeChatHomeScreen
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GroupChatTest {
    companion object {
        /**
         * One lazily started model server is shared by the class and closed after its last test.
         */
        val llm by lazy { LlmStub() }
        @JvmStatic @AfterClass fun stop() = llm.close()
    }
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun fresh() {
        // FlomoDatabase's private static inst is cleared by reflection and AgentConfig.cache is
        // dropped, so the next use builds new ones instead of reusing the previous test's.
        FlomoDatabase::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        AgentConfig.cache = null
        // The local agent is made active and every store is loaded again before each test.
        AgentCoreManager.load(ctx)
        AgentCoreManager.setActiveLocal(ctx)
        GroupChatPrefs.load(ctx)
        ChatRepository.init(ctx)
        AgentContactStore.init(ctx)
    }

    /** Runs the main looper (ChatRepository's dispatcher) until [cond] holds. */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            // check throws IllegalStateException with "timed out" once the 20 s deadline passes.
            check(System.currentTimeMillis() < end) { "timed out" }
            // idleFor moves the main looper's clock forward 20 ms and runs what became due; the
            // real 10 ms sleep gives other threads time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20)); Thread.sleep(10)
        }
    }
    private fun sessionTitle(id: String) = ChatRepository.sessions.value.firstOrNull { it.id == id }?.title

    @Test fun mentionRoutesTurnToGroupMember() {
        AgentConfig.save(ctx, llm.openai().copy(memoryEnabled = false))
        // spawn suspends, so it runs under runBlocking; the second contact is a group member that
        // the mention does not name.
        val member = runBlocking { AgentContactStore.spawn(ctx, "研究员", "查资料、写综述") }
        val other = runBlocking { AgentContactStore.spawn(ctx, "审计员", "核对") }
        ChatRepository.newChat()
        val sid = ChatRepository.currentId.value
        // The session is marked as a group, and both contacts become its members.
        GroupChatPrefs.mark(sid)
        GroupChatPrefs.setMembers(sid, listOf(member.id, other.id))
        ChatRepository.send("@研究员 帮我查一下周报")
        // The loop ends when the session is idle and holds at least two messages, the user's and a
        // reply.
        until { sid !in ChatRepository.busySids.value && ChatRepository.currentMessages().size >= 2 }
        assertEquals("研究员", GroupChatPrefs.activeMember(sid))
        assertTrue(ChatRepository.currentMessages().last().text.isNotBlank())
        // The loop ran with the member's identity document as its system prelude.
        until { runBlocking { ChatStore.load(ctx, "chat:$sid") }.isNotEmpty() }
        val sys = runBlocking { ChatStore.load(ctx, "chat:$sid") }.first()
        // On failure, the first 200 characters of that message are shown.
        assertTrue(sys.text.take(200), sys.role == ChatRole.SYSTEM && sys.text.contains("研究员"))
    }

    @Test fun groupCreateToolMakesGroupWithResolvedMembers() {
        val out = runBlocking {
            // The tool is called directly with its arguments as a JSON string; its text result is
            // used as the assertion message below.
            ToolRegistry.dispatch("group.create", JSONObject().put("name", "调研组").put("task", "写一份竞品调研")
                .put("members", org.json.JSONArray().put("研究员").put("工程师")).toString())
        }
        // The current session changes to the new group only after the call, so the test polls for
        // it.
        until { ChatRepository.currentId.value.let { GroupChatPrefs.isGroup(it) } }
        val sid = ChatRepository.currentId.value
        assertTrue(out, GroupChatPrefs.isGroup(sid) && sessionTitle(sid) == "调研组")
        // Two role names give two members.
        assertEquals(2, GroupChatPrefs.members(sid).size)
        // Each role becomes a contact: an existing one by fuzzy match, or a new one spawned for it.
        assertTrue(GroupChatPrefs.members(sid).all { runBlocking { AgentContactStore.byId(it) } != null })
    }

    @Test fun createGroupInSheetThenRemoveMemberAndRename() {
        // Three contacts are created directly and their ids are kept to check the membership
        // later.
        val ids = listOf("甲", "乙", "丙").map { runBlocking { AgentContactStore.create(it, "成员") { c -> c } }.id }
        val events = mutableListOf<NavEvent>()
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The sheet starts with no members picked, and every navigation event it sends is
        // recorded.
        act.setContent { GroupCreateSheet(preselect = emptyList(), onDismiss = {}, sink = { events += it }) }
        compose.onNodeWithText("建群并进入").performClick()
        // TopTip.current holds the tip that is showing.
        assertEquals("先给群起个名字", TopTip.current!!.text)         // the empty name is refused
        // The sheet's confirm with a name and the picked members.
        createGroupFromSheet(ids.toSet(), {}, { events += it }, "三人组", "写周报")
        // Exactly one event must be sent, and it must be Back.
        assertEquals(NavEvent.Back, events.single())
        val gid = ChatRepository.currentId.value
        // Members are compared with the three ids as a set, so order does not matter.
        assertEquals(ids.toSet(), GroupChatPrefs.members(gid))
        assertEquals("三人组", sessionTitle(gid))

        // The same activity now shows the group's info page.
        act.setContent { GroupInfoPage(groupId = gid, sink = { events += it }) }
        until { compose.onAllNodes(hasText("3 名成员", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Removing the first listed member takes the count from 3 to 2.
        compose.onAllNodes(hasText("移出群"))[0].performClick()
        until { compose.onAllNodes(hasText("2 名成员", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(2, GroupChatPrefs.members(gid).size)
        // A second removal at two members is refused with a tip, and the count stays at 2.
        compose.onAllNodes(hasText("移出群"))[0].performClick()   // two left: refused
        assertEquals("群成员不能少于 2 人（只剩你和群主）", TopTip.current!!.text)
        compose.onNodeWithText("群聊名称").performClick()
        // The rename field is found as the node that accepts text input.
        compose.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextReplacement("两人组")
        compose.onNodeWithText("确定").performClick()
        // The new title reaches the session list only later, so the test polls for it.
        until { sessionTitle(gid) == "两人组" }
    }

    @Test fun wechatHomeListsSessionsAndOpensOne() {
        // The demo session is seeded, then a second session is created and renamed, so the list
        // holds both.
        ChatRepository.seedDemo()
        ChatRepository.newChat()
        ChatRepository.renameSession(ChatRepository.currentId.value, "另一个会话")
        val events = mutableListOf<NavEvent>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { WeChatHomeScreen(sink = { events += it }, onOpenDrawer = {}) }
        compose.onNodeWithText("另一个会话").assertExists()
        // Clicking the demo row must send one OpenPage(AgentChat) event and make that session
        // current.
        compose.onNodeWithText("ChatUI 真数据演示").performClick()
        assertEquals(NavEvent.OpenPage(Page.AgentChat), events.single())
        assertTrue(sessionTitle(ChatRepository.currentId.value) == "ChatUI 真数据演示")
    }
}
