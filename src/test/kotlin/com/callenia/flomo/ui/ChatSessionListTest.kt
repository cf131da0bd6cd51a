/*
 * The drawer's CHAT-mode session list over ChatRepository: a session pinned, renamed, forked,
 * opened and deleted through the long-press menu and its dialogs.
 */
package com.callenia.flomo.ui

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.data.ChatRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatSessionListTest {
    /**
     * The rule is empty because the test builds its own activity with Robolectric and calls
     * setContent itself; the rule then finds and drives nodes in that content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /**
     * The item is matched only among nodes under a popup, so a row title or dialog button with the
     * same text is never clicked by mistake.
     */
    private fun menu(row: String, item: String) {
        compose.onNodeWithText(row).performTouchInput { longClick() }
        compose.onNode(hasText(item) and hasAnyAncestor(isPopup())).performClick()
        compose.waitForIdle()
    }
    /**
     * Returns the first session with that exact title, or null when there is none.
     */
    private fun session(title: String) = ChatRepository.sessions.value.firstOrNull { it.title == title }

    @Test fun pinRenameForkOpenAndDelete() {
        ChatRepository.init(ctx)
        Thread.sleep(300)
        ChatRepository.newChat()
        // newChat makes the new session current, so its id is read from currentId straight away.
        val id = ChatRepository.currentId.value
        ChatRepository.renameSession(id, "甲会话")
        // Counts closeDrawer calls; the pair assertion later expects exactly one, from opening the
        // fork.
        var closed = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { ChatSessionList(closeDrawer = { closed++ }, open = {}) }

        menu("甲会话", "置顶")
        assertTrue(session("甲会话")!!.pinned)
        menu("甲会话", "重命名")
        // The field is cleared first, so the typed text replaces the old title rather than being
        // added to it.
        compose.onNodeWithTag("rename_field").performTextClearance()
        compose.onNodeWithTag("rename_field").performTextInput("乙会话")
        compose.onNodeWithText("确定").performClick()
        compose.waitForIdle()
        // The renamed session keeps its id; only the title changes.
        assertEquals(id, session("乙会话")!!.id)

        menu("乙会话", "Fork")
        // The fork appears in the session list some time after the menu click, so the test polls
        // for up to 5 s for the title with the " · fork" suffix.
        compose.waitUntil(5_000) { session("乙会话 · fork") != null }
        val fork = session("乙会话 · fork")!!
        compose.onNodeWithText("乙会话 · fork").performClick()
        compose.waitForIdle()
        // One assertion on a pair checks both results: clicking the fork row makes it current and
        // calls closeDrawer once.
        assertEquals(fork.id to 1, ChatRepository.currentId.value to closed)

        menu("乙会话", "删除")
        // The menu item and the dialog's confirm button share the text 删除, so the match is limited
        // to nodes inside a dialog.
        compose.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        compose.waitForIdle()
        // The session is looked up by its id, because the title has changed twice by now.
        assertEquals(null, ChatRepository.sessions.value.firstOrNull { it.id == id })
    }
}
