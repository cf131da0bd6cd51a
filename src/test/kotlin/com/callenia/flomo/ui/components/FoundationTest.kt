/*
 * The UI foundation under Robolectric: FlomoTheme follows the picked preset at once, ScreenScaffold's
 * back button and actions work, PickSheet filters by its search field, ConfirmDialog calls back.
 */
package com.callenia.flomo.ui.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.callenia.flomo.ui.theme.FlomoTheme
import com.callenia.flomo.ui.theme.ThemePresets
import com.callenia.flomo.ui.theme.UiPrefs
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Each test builds its own ComponentActivity through Robolectric and sets Compose content on it.
 * The empty compose rule starts no activity itself; it finds whatever content that activity shows.
 */
@RunWith(RobolectricTestRunner::class)
class FoundationTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Returns the activity so that a test can also use it as a Context, as
     * themeFollowsPickedPreset does when it calls UiPrefs.setTheme.
     */
    private fun show(content: @androidx.compose.runtime.Composable () -> Unit): ComponentActivity =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().also { it.setContent(content = content) }

    @Test fun themeFollowsPickedPreset() {
        // FlomoTheme writes this from inside composition every time it recomposes. After
        // waitForIdle it therefore holds the primary color of the scheme that was last applied.
        var primary = Color.Unspecified
        val act = show { FlomoTheme(darkTheme = false) { primary = MaterialTheme.colorScheme.primary; TagChip("# a") } }
        // The preset changes while the content is still on screen. The assertion after waitForIdle
        // only passes if FlomoTheme recomposes on the preference change without the activity being
        // rebuilt.
        UiPrefs.setTheme(act, ThemePresets.INK_GREEN.id)
        compose.waitForIdle()
        assertEquals(Color(0xFF2A5237), primary)
        // The second switch passes a plain id string rather than a ThemePresets entry, so setTheme
        // must accept an id given as a string.
        UiPrefs.setTheme(act, "ds_blue")
        compose.waitForIdle()
        assertEquals(Color(0xFF426EFE), primary)
        compose.onNodeWithText("# a").assertExists()
    }

    @Test fun scaffoldBackAndActions() {
        var backs = 0; var acts = 0
        show { ScreenScaffold("回收站", onBack = { backs++ }, actions = { TextButton({ acts++ }) { Text("清空") } }) { Text("body") } }
        // The back button is found by its content description, so ScreenScaffold must label it
        // "返回".
        compose.onNodeWithContentDescription("返回").performClick()
        compose.onNodeWithText("清空").performClick()
        assertEquals(1, backs); assertEquals(1, acts)
        compose.onNodeWithText("body").assertExists()
    }

    @Test fun pickSheetFiltersBySearch() {
        var picked: PickItem? = null
        val items = listOf(PickItem("a", "OpenAI", section = "国际"), PickItem("b", "DeepSeek", section = "国内"))
        show { PickSheet(true, "添加", items, {}, { picked = it }, searchHint = "搜索服务商", emptyHint = "没有匹配") }
        compose.onNodeWithText("DeepSeek").assertExists()
        // hasSetTextAction must match exactly one node, the search field, or onNode fails. The
        // lowercase "open" still keeps "OpenAI", so the filter's assertions require matching that
        // ignores case.
        compose.onNode(hasSetTextAction()).performTextInput("open")
        compose.onNodeWithText("DeepSeek").assertDoesNotExist()
        compose.onNodeWithText("OpenAI").performClick()
        assertEquals("a", picked?.key)
        // performTextInput appends to what is already there, so the field now holds "openzzz".
        // That matches no item, and emptyHint takes the place of the list.
        compose.onNode(hasSetTextAction()).performTextInput("zzz")
        compose.onNodeWithText("没有匹配").assertExists()
    }

    @Test fun confirmDialogCallsBack() {
        var ok = 0; var no = 0
        show { ConfirmDialog("删除？", "无法恢复", "删除", destructive = true, onConfirm = { ok++ }, onDismiss = { no++ }) }
        compose.onNodeWithText("无法恢复").assertExists()
        // onNodeWithText matches whole text by default, so this finds only the confirm button and
        // not the "删除？" title.
        compose.onNodeWithText("删除").performClick()
        // "取消" is not passed in, so the dismiss label must come from ConfirmDialog itself.
        compose.onNodeWithText("取消").performClick()
        assertEquals(1, ok); assertEquals(1, no)
    }
}
