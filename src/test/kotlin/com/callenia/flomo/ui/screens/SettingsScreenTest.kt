/*
 * The settings hub under Robolectric: each hub row opens its page through the sink; dark mode,
 * theme preset, radius and UI mode chips change what FlomoTheme draws (wired as MainActivity does);
 * the code font dialog lists the device's monospace fonts.
 */
package com.callenia.flomo.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.ui.components.CodeFonts
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.nav.Page
import com.callenia.flomo.ui.plugin.UiMode
import com.callenia.flomo.ui.plugin.UiModePrefs
import com.callenia.flomo.ui.theme.FlomoTheme
import com.callenia.flomo.ui.theme.RadiusLevel
import com.callenia.flomo.ui.theme.UiPrefs
import com.callenia.flomo.ui.theme.toShapes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val events = mutableListOf<NavEvent>()
    private var bg = Color.Unspecified
    private var primary = Color.Unspecified
    private var shapes: Shapes? = null

    private fun open(): ComponentActivity {
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        UiPrefs.load(act)
        val repo = MemoRepo.get(act)
        act.setContent {
            FlomoTheme(darkTheme = UiPrefs.darkMode == 2) {
                bg = MaterialTheme.colorScheme.background
                primary = MaterialTheme.colorScheme.primary
                shapes = MaterialTheme.shapes
                SettingsScreen(repo, NavSink { events += it }, UiPrefs.darkMode) { UiPrefs.setDarkMode(act, it) }
            }
        }
        return act
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun hubRowsOpenTheirPages() {
        open()
        listOf("云同步", "WebDAV 备份", "模型与服务", "高级功能", "Agent 控制台", "微信 Bot", "回收站", "记录热力").forEach(::click)
        val pages = events.map { (it as NavEvent.OpenPage).page }
        assertEquals(listOf(Page.CloudSync, Page.WebDav, Page.Providers, Page.Agent, Page.Ilink, Page.Trash, Page.Heat), pages)
    }

    @Test fun appearanceChangesWhatIsDrawn() {
        val act = open()
        click("浅色"); compose.waitForIdle()
        assertEquals(Color(0xFFF9F9F9), bg)
        click("深色"); compose.waitForIdle()
        assertEquals(2, UiPrefs.darkMode)
        assertEquals(Color(0xFF0F0F0F), bg)

        click("DS 蓝"); compose.waitForIdle()
        assertEquals("ds_blue", UiPrefs.themeId)
        click("浅色"); compose.waitForIdle()
        assertEquals(Color(0xFF426EFE), primary)

        click("圆润"); compose.waitForIdle()
        assertEquals(RadiusLevel.ROUND.toShapes().large, shapes?.large)

        click(UiMode.WECHAT.label); compose.waitForIdle()
        assertEquals(UiMode.WECHAT, UiModePrefs.mode)
        UiModePrefs.mode = UiMode.CHAT
        UiModePrefs.load(act)
        assertEquals(UiMode.WECHAT, UiModePrefs.mode)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun codeFontListShowsMonospaceFonts() {
        val act = open()
        val fonts = CodeFonts.candidates(act)
        assertEquals("系统默认等宽", fonts.first().second)
        assertTrue(fonts.drop(1).all { it.first.contains("mono", ignoreCase = true) })
        click("代码字体")
        fonts.forEach { assertTrue(compose.onAllNodesWithText(it.second).fetchSemanticsNodes().isNotEmpty()) }
        println("code fonts: $fonts")
    }
}
