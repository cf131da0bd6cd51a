/*
 * The provider edit page under Robolectric: an empty name and a bad address are refused with their
 * field messages; a filled form is tested against the stand-in server, saved and made active. The
 * providers list's 模型库 更新 tips the reloaded counts, or the failure of an unreachable catalog.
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
import com.callenia.flomo.ui.screens.settings.ProvidersScreen
import com.callenia.flomo.ui.components.TopTip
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
        // The preset has an empty name and an ftp address, so the first save hits both field
        // errors at once.
        act.setContent { ProviderEditPage("", true, PresetSeed("", "openai", "ftp://x")) { done++ } }
        // Field order is name, address, key, model.
        val fields = compose.onAllNodes(hasSetTextAction())
        compose.onNodeWithText("保存").performScrollTo().performClick()
        compose.onNodeWithText("给这个服务起个名字").assertExists()
        compose.onNodeWithText("接口地址须以 http:// 或 https:// 开头").assertExists()
        fields[0].performTextReplacement("本机")
        fields[1].performTextReplacement("${stub.base}/v1")
        fields[2].performTextReplacement("k-ui")
        fields[3].performTextReplacement("stub-chat")
        compose.onNodeWithText("测试连接").performScrollTo().performClick()
        // Waits for the connection test to report success; that result is what lastTests later
        // shows as ok.
        compose.waitUntil(10_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("连接成功", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("保存").performScrollTo().performClick()
        assertEquals(1, done)
        // Saving from this page also made the profile active.
        val p = ProviderConfig.activeProfile(act)!!
        assertEquals(listOf("本机", "stub-chat", "k-ui"), listOf(p.name, p.model, p.apiKey))
        assertEquals(true, ProviderConfig.lastTests(act)[p.id]?.ok)
    }

    @Test fun catalogUpdateTipsCountsOrFailure() {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val prefs = act.getSharedPreferences("model_catalog", android.content.Context.MODE_PRIVATE)
        act.setContent { ProvidersScreen {} }
        // Opens and closes a socket to get a port with nothing listening on it, so the catalog URL
        // below cannot be reached.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        // Each pair is a catalog URL and the start of the tip expected after pressing 更新.
        for ((url, tip) in listOf("${stub.base}/api.json" to "模型库已更新：1 家 / 3 模型", "http://127.0.0.1:$closed/api.json" to "更新失败：")) {
            // commit() writes synchronously, so the click reads the new URL.
            prefs.edit().putString("url", url).commit()
            compose.onNodeWithText("更新").performScrollTo().performClick()
            // Waits until the current top tip starts with the expected text.
            compose.waitUntil(10_000) { TopTip.current?.text?.startsWith(tip) == true }
        }
    }
}
