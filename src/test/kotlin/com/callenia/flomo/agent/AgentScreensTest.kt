/*
 * The agent pages against the stand-in model server: the NOTE-mode chat's send path streams a reply,
 * and the Agent console (Robolectric) answers a slash command and runs the self test.
 */
package com.callenia.flomo.agent

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.callenia.flomo.agent.bridge.AgentRuntime
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.ui.screens.AgentStreamEvent
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.callenia.flomo.ui.screens.AgentScreen
import org.junit.AfterClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AgentScreensTest {
    companion object {
        val stub by lazy { LlmStub() }
        @JvmStatic @AfterClass fun stop() = stub.close()
    }
    /**
     * An empty rule: each test builds its own activity and sets the content on it itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Polls for up to 15 s until some node's text contains the given text as a substring, and
     * fails with a timeout otherwise.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    // The chat page's bubbles render through the markdown library, which fails under this Compose
    // version (NoSuchMethodError in MarkdownSuccess), so the page's send path is run directly.
    @Test fun chatSendStreamsDeltasThenDone() = runBlocking {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        AgentConfig.save(ctx, stub.openai())
        // init before resetChat, so the runtime is set up before its chat is cleared.
        AgentRuntime.init(ctx); AgentRuntime.resetChat()
        // toList collects until the flow completes, so this also checks that the stream ends.
        val events = AgentRuntime.sendToAgent("今天天气", AgentConfig.attach(ctx)).toList()
        assertTrue(events.size > 2)
        assertEquals(AgentStreamEvent.Done, events.last())
        // Joined together, the Delta chunks form the stub's echo of the prompt. Checking the
        // joined text, not any single chunk, allows any split into pieces.
        assertTrue(events.filterIsInstance<AgentStreamEvent.Delta>().joinToString("") { it.chunk }.startsWith("你说的是「今天天气」"))
        // A slash command's first event is its output, with no model call needed.
        assertEquals(AgentStreamEvent.Delta("pong"), AgentRuntime.sendToAgent("/ping", AgentConfig.attach(ctx)).first())
    }

    @Test fun consoleSlashAndSelfTest() {
        // setup() takes the activity to resumed, and it also serves as the Context for saving the
        // config.
        val act = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        AgentConfig.save(act, stub.anthropic())
        act.setContent { AgentScreen(NavSink { }) }
        // Picks the editable field whose current text contains /test and types /ping into it.
        compose.onNode(hasSetTextAction() and hasText("/test")).performScrollTo().performTextInput("/ping")
        compose.onNodeWithText("发送").performScrollTo().performClick()
        // The console shows slash output in the form "= pong".
        waitFor("= pong")
        compose.onNodeWithText("selfTest").performClick()
        // The model line names the Anthropic-style profile saved above.
        waitFor("✓ model(anthropic/stub-chat)")
    }
}
