/*
 * The "Agent 引擎" page over AgentCoreManager: add an endpoint, switch the active core between it
 * and the local loop, probe all (the stand-in agent answers), and remove the active endpoint,
 * which falls back to the local core.
 */
package com.callenia.flomo.ui.screens

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.agent.acp.AcpStub
import com.callenia.flomo.agent.core.AgentCoreManager
import com.callenia.flomo.agent.core.AgentCoreType
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EndpointsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun addActivateProbeAndRemoveEndpoint() = AcpStub().use { stub ->
        val ctx: Context = ApplicationProvider.getApplicationContext()
        AgentCoreManager.load(ctx)
        AgentCoreManager.setActiveLocal(ctx)
        // The seeded endpoints point at fixed remote hosts; this test keeps only its own.
        AgentCoreManager.endpoints.value.forEach { AgentCoreManager.removeEndpoint(ctx, it.id) }
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { EndpointsScreen(sink = {}) }
        compose.onNodeWithText("名称").performTextInput("本机替身")
        compose.onNodeWithText("WebSocket 地址").performTextInput(stub.wsUrl)
        compose.onNodeWithText("添加").performClick()
        val ep = AgentCoreManager.endpoints.value.single()
        assertEquals("本机替身" to stub.wsUrl, ep.name to ep.url)

        val radios = compose.onAllNodes(isSelectable())   // [本地循环, 本机替身]
        radios[1].performClick()
        assertEquals(AgentCoreType.ACP to ep.id, AgentCoreManager.active.value.let { it.type to it.endpointId })
        radios[0].performClick()
        assertEquals(AgentCoreType.LOCAL, AgentCoreManager.active.value.type)
        radios[1].performClick()
        compose.onNodeWithText("测全部").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(" ms", substring = true)).fetchSemanticsNodes().isNotEmpty() }

        compose.onNodeWithContentDescription("删除 本机替身").performClick()
        assertEquals(emptyList<Any>(), AgentCoreManager.endpoints.value)
        assertEquals(AgentCoreType.LOCAL, AgentCoreManager.active.value.type)
    }
}
