/*
 * The contacts page over AgentContactStore (Room under Robolectric): the default contacts are
 * seeded on first open, a new contact is created and edited in its profile, found again by search,
 * and the bot's own profile opens the seeded "flomo" contact.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.agent.contacts.AgentContactStore
import com.callenia.flomo.data.FlomoDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Both tests clear the cached database instance first, then show one screen and wait on text.
 * createSearchAndEditContact also checks the stored contact through AgentContactStore.
 */
@RunWith(RobolectricTestRunner::class)
class ContactsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * hasText matches whole text by default, so "flomo" does not match longer labels that contain
     * it. The wait gives up after 10 s by throwing.
     */
    private fun waitText(t: String) = compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText(t)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun createSearchAndEditContact() {
        // Clears FlomoDatabase's private static "inst" through reflection, so the next access
        // opens a new database instead of reusing one cached by an earlier test in the same
        // process.
        FlomoDatabase::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { ContactsScreen(initialQuery = null, sink = {}) }
        // The seeded "flomo" contact appearing shows that seeding ran on the first open.
        waitText("flomo")                                    // seeded on first open
        compose.onNodeWithText("新建联系人").performClick()
        waitText("更换头像")
        // The name field starts filled in, so it is cleared first; performTextInput would
        // otherwise append.
        compose.onNodeWithText("名字").performTextClearance()
        compose.onNodeWithText("名字").performTextInput("研究员")
        compose.onNodeWithText("角色").performTextInput("查资料、写综述")
        // Choosing "ACP 端点" sets the contact's core type, which shows up as coreType "ACP" in the
        // assertion below. performScrollTo brings options lower in the form into view before the
        // click.
        compose.onNodeWithText("ACP 端点").performScrollTo().performClick()
        compose.onNodeWithText("保存").performScrollTo().performClick()
        // Saving finishes asynchronously, so the store is polled until the new name appears.
        compose.waitUntil(10_000) { runBlocking { AgentContactStore.all() }.any { it.name == "研究员" } }
        val saved = runBlocking { AgentContactStore.all() }.single { it.name == "研究员" }
        assertEquals("查资料、写综述" to "ACP", saved.role to saved.coreType)

        // Index 0 takes the first node labelled "返回" when more than one back control is present.
        compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("返回"))[0].performClick()
        // "综述" appears only in the role, not in the name, so finding the contact shows that search
        // also looks at roles.
        compose.onNodeWithText("搜索联系人").performTextInput("综述")
        waitText("研究员")
        // No "flomo" node may remain, so the search also hides contacts that do not match.
        assertEquals(0, compose.onAllNodes(androidx.compose.ui.test.hasText("flomo")).fetchSemanticsNodes().size)
    }

    @Test fun botProfileOpensTheFlomoContact() {
        FlomoDatabase::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { BotProfileScreen(sink = {}) }
        // The wait for the page title also covers the seeding that runs when the page opens on a
        // fresh database.
        waitText("机器人资料")
        compose.onNodeWithText("flomo").assertExists()
    }
}
