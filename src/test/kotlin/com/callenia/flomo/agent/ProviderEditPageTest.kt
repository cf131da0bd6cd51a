/*
 * The provider edit page under Robolectric: an empty name and a bad address are refused with their
 * field messages; a filled form is tested against the stand-in server, saved and made active.
 */
package com.callenia.flomo.agent

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.callenia.flomo.data.ProviderConfig
import com.callenia.flomo.ui.screens.settings.PresetSeed
import com.callenia.flomo.ui.screens.settings.ProviderEditPage
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ProviderEditPageTest {
    companion object {
        val stub by lazy { LlmStub() }
        @JvmStatic @AfterClass fun stop() = stub.close()
    }
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun checkTestSaveAndActivate() {
        var done = 0
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        act.setContent { ProviderEditPage("", true, PresetSeed("", "openai", "ftp://x")) { done++ } }
        val fields = compose.onAllNodes(hasSetTextAction())
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.onNodeWithText("给这个服务起个名字").assertExists()
        compose.onNodeWithText("接口地址须以 http:// 或 https:// 开头").assertExists()
        fields[0].performTextReplacement("本机")
        fields[1].performTextReplacement("${stub.base}/v1")
        fields[2].performTextReplacement("k-ui")
        fields[3].performTextReplacement("stub-chat")
        compose.onNodeWithText("测试连接").performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("连接成功", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("保存").performScrollTo().performClick()
        assertEquals(1, done)
        val p = ProviderConfig.activeProfile(act)!!
        assertEquals(listOf("本机", "stub-chat", "k-ui"), listOf(p.name, p.model, p.apiKey))
        assertEquals(true, ProviderConfig.lastTests(act)[p.id]?.ok)
    }
}
