/*
 * The Agent pairing page (QrScreen): its switch starts and stops the capability server, the card
 * shows the QR of the pairing payload with the token's tail, and the reset row rotates the token.
 */
package com.callenia.flomo.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.callenia.flomo.capability.CapabilityServer
import com.callenia.flomo.ui.nav.NavSink
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class QrScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stop() = CapabilityServer.stop()

    @Test fun switchRunsServerQrShowsTokenResetRotates() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { QrScreen(NavSink { }) }
        val token = CapabilityServer.pairingToken(act)
        compose.onNodeWithContentDescription("配对二维码").assertExists()
        compose.onNodeWithText("token: ...${token.takeLast(6)}", substring = true).assertExists()
        compose.onNodeWithText("http://${CapabilityServer.localIp() ?: "0.0.0.0"}:8765/rpc").assertExists()

        compose.onNode(isToggleable()).performClick()
        assertTrue(CapabilityServer.isRunning())
        // the row sits below the small test screen: click through its semantics action
        compose.onNodeWithText("重置配对 token").performSemanticsAction(SemanticsActions.OnClick)
        val t2 = CapabilityServer.pairingToken(act)
        assertNotEquals(token, t2)
        compose.onNodeWithText("token: ...${t2.takeLast(6)}", substring = true).assertExists()
        compose.onNode(isToggleable()).performClick()
        assertFalse(CapabilityServer.isRunning())
    }
}
