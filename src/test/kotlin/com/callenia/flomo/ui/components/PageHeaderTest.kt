/*
 * A real Compose view from the project's own code under Robolectric: PageHeader shows its title
 * and its back button calls onBack.
 */
package com.callenia.flomo.ui.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PageHeaderTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun showsTitleAndGoesBack() {
        var backs = 0
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { PageHeader(title = "标签", onBack = { backs++ }) }
        compose.onNodeWithText("标签").assertExists()
        compose.onAllNodes(hasClickAction())[0].performClick()
        assertEquals(1, backs)
    }
}
