/*
 * The WeChat bot page (IlinkScreen) against the stand-in bot server: the QR login button runs the
 * login flow to "已授权", which saves the token and starts the bot loop; logout stops it.
 */
package com.callenia.flomo.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.callenia.flomo.ilink.IlinkBotLoop
import com.callenia.flomo.ilink.IlinkSession
import com.callenia.flomo.ilink.IlinkStubServer
import com.callenia.flomo.ui.nav.NavSink
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IlinkScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun qrLoginStartsBotAndLogoutStopsIt() = IlinkStubServer().use { srv ->
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // the bot API address is the flomo_ilink "baseurl" setting
        act.getSharedPreferences("flomo_ilink", 0).edit().putString("baseurl", srv.base).commit()
        act.setContent { IlinkScreen(NavSink { }) }
        compose.onNodeWithText("状态：未登录").assertExists()
        compose.onNodeWithText("获取二维码授权").performClick()
        compose.waitUntil(20_000) { compose.onAllNodesWithText("状态：已授权 ✓ Bot 就绪").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("状态：已授权 ✓ Bot 就绪").assertExists()
        assertTrue(IlinkSession.token(act).startsWith("bot_"))
        assertEquals(srv.base, IlinkSession.baseUrl(act))
        assertTrue(IlinkBotLoop.isRunning())

        compose.onNodeWithText("登出并停止 Bot").performClick()
        compose.onNodeWithText("状态：已登出").assertExists()
        assertFalse(IlinkBotLoop.isRunning())
        assertEquals("", IlinkSession.token(act))
    }
}
