/*
 * The app's start under Robolectric, its host here: MainActivity with the intent extras it reads,
 * the drawer (and its agent chat, against the stand-in model server), Home's select mode and Back.
 * start() is also the README's start command: -Dstart.extras, -Dstart.mode and -Dstart.taps walk
 * the app and print each screen's semantics tree (and save a PNG where native graphics load) under
 * target/start/.
 */
package com.callenia.flomo

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.agent.LlmStub
import com.callenia.flomo.agent.core.AgentConfig
import com.callenia.flomo.agent.core.AsrClient
import com.callenia.flomo.net.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.math.roundToInt

/**
 * NATIVE graphics let show() draw real bitmaps. The 400×800dp qualifier fixes the screen size, so
 * the bounds and dp sizes the tests check stay the same on every run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppStartTest {
    /**
     * An empty compose rule launches no activity. Each test starts MainActivity through launch(),
     * and the rule then finds that activity's Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The output folder is target/start under the shot.dir property, or under the working
     * directory if the property is unset. It is created when the test instance is built.
     */
    private val out = File(System.getProperty("shot.dir") ?: ".", "target/start").apply { mkdirs() }
    /** The sync server stand-in: the start-up sync, the ntfy topic and the update check go to it, never to the code's fixed addresses. */
    private val stub = StubServer()

    /**
     * The StubServer is closed after every test, so each test starts with a fresh one.
     */
    @After fun stop() = stub.close()

    /** Launches MainActivity as the launcher would (the startup provider first, as on a device). */
    private fun launch(mode: String?, vararg extras: String): MainActivity {
        // The androidx.startup provider is set up before the activity, as a device would run it at
        // process start.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.callenia.flomo.androidx-startup")
        // A null mode leaves any stored ui_mode as it is.
        if (mode != null) ctx.getSharedPreferences("flomo_ui_prefs", 0).edit().putString("ui_mode", mode).commit()
        // These preferences are written with commit before the activity exists, so start-up sync,
        // ntfy and the update check read the stub's base URL on their first access.
        ctx.getSharedPreferences("flomo_sync_config", 0).edit().putString("server_url", stub.base).commit()
        ctx.getSharedPreferences("flomo_ntfy", 0).edit().putString("server", stub.base).commit()
        ctx.getSharedPreferences("flomo_updates", 0).edit().putString("manifest_url", "${stub.base}/releases/manifest.json").commit()
        // A debug build, as the open_acp_e2e hook needs.
        ctx.applicationInfo.flags = ctx.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val intent = Intent(ctx, MainActivity::class.java)
        extras.forEach {
            val (k, v) = (it.split('=', limit = 2) + "").let { p -> p[0] to p[1] }
            // An empty value, including "k=", becomes the Boolean extra true. Anything else is put
            // as a String.
            if (v.isEmpty()) intent.putExtra(k, true) else intent.putExtra(k, v)
        }
        // setup() drives the activity through create, start and resume, and settle() then lets the
        // first frames and posted work finish.
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }
    }

    /** The start command: extras (k or k=v, comma separated), mode (note/chat/wechat), taps ('|' separated; "type:text" types). */
    @Test fun start() {
        // Blank pieces are dropped, so an unset or empty start.extras adds no extras.
        val extras = System.getProperty("start.extras").orEmpty().split(',').filter { it.isNotBlank() }
        val activity = launch(System.getProperty("start.mode") ?: "note", *extras.toTypedArray())
        // Screen 0 is the state before any tap.
        show(activity, 0)
        System.getProperty("start.taps").orEmpty().split('|').filter { it.isNotBlank() }.forEachIndexed { i, t ->
            when {
                // Taps are matched in order. "type:" enters text into the first editable node.
                // "back" and "drawer" are checked next, so a visible text spelled "drawer" cannot
                // be tapped by its text. Other taps try visible text first, then a content
                // description.
                t.startsWith("type:") -> compose.onAllNodes(hasSetTextAction())[0].performTextInput(t.removePrefix("type:"))
                t == "back" -> activity.onBackPressedDispatcher.onBackPressed()
                t == "drawer" -> compose.onAllNodes(hasClickAction())[0].performClick()
                onScreen(t) -> tap(t)
                else -> compose.onAllNodesWithContentDescription(t)[0].performClick()
            }
            // Screen i+1 is captured after each tap has settled.
            settle()
            show(activity, i + 1)
        }
        // The home check runs only when start.taps is unset, because a tap sequence can leave any
        // screen showing.
        if (System.getProperty("start.taps") == null) assertTrue(onScreen("全部 Memo"))
    }

    @Test fun drawerOpensPageAndBackReturnsHome() {
        val activity = launch("note")
        compose.onAllNodes(hasClickAction())[0].performClick()  // Home's top-left button opens the drawer
        settle()
        // "热力图" is a row in the now-open drawer. tap picks the copy inside the window.
        tap("热力图")
        settle()
        assertTrue(onScreen("记录热力"))
        assertFalse(onScreen("全部 Memo"))
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(onScreen("全部 Memo"))
    }

    @Test fun drawerOpensAgentChatThatRepliesAndOpensConsole() {
        val llm = LlmStub()
        try {
            // The agent config is saved before launch, so the chat page uses the local LlmStub
            // endpoint in OpenAI form.
            AgentConfig.save(ctx, llm.openai())
            launch("note")
            compose.onAllNodes(hasClickAction())[0].performClick()
            settle()
            tap("智能体")
            settle()
            assertTrue(onScreen("智能管家"))
            compose.onAllNodes(hasSetTextAction())[0].performTextInput("今天天气")
            compose.onAllNodesWithContentDescription("发送")[0].performClick()
            // The reply arrives asynchronously from the model server. waitUntil polls up to 15 s
            // for a node whose text contains the echoed question.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("你说的是「今天天气」", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // With RECORD_AUDIO granted beforehand, the voice button can start recording without a
            // permission prompt.
            shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
            compose.onAllNodesWithContentDescription("语音输入")[0].performClick()
            settle()
            assertTrue(recording())
            tap("⚙")
            settle()
            assertTrue(onScreen("selfTest"))
            assertFalse(recording())  // leaving the page stops the microphone
        } finally { llm.close() }
    }

    @Test fun longPressSelectsAMemoAndHidesTheAddButton() {
        launch("note")
        // the + button: the one square 56dp tap target with no text
        fun addButtons() = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().count { n ->
            n.config.getOrNull(SemanticsProperties.Text) == null && n.size.height == n.size.width &&
                n.size.width == (56 * n.layoutInfo.density.density).roundToInt()
        }
        // Exactly one such node is on Home before selection.
        assertEquals(1, addButtons())
        // A long press on the memo with this text starts select mode with one item chosen.
        compose.onAllNodesWithText("记录不是目的，连接才是。", substring = true)[0].performTouchInput { longClick() }
        settle()
        assertTrue(onScreen("已选 1 项"))
        assertEquals(0, addButtons())
    }

    @Test fun extrasOpenReviewAndCapture() {
        launch("note", "open_review")
        assertTrue(onScreen("每日回顾"))
        assertFalse(onScreen("全部 Memo"))
        // A second launch builds a new activity with open_capture. The placeholder is the capture
        // editor's hint text.
        launch("note", "open_capture")
        assertTrue(onScreen("现在的想法是……（首行为标题，#标签）"))
    }

    /**
     * This reads AsrClient's private static recorder field by reflection. A non-null value counts
     * as recording.
     */
    private fun recording() = AsrClient::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(null) != null

    /** A node with this text inside the window (the closed drawer's rows sit left of it). */
    private fun onScreen(text: String) =
        compose.onAllNodesWithText(text).fetchSemanticsNodes().any { it.boundsInRoot.left >= 0f }

    private fun tap(text: String) {
        // indexOfFirst gives −1 when no copy is inside the window, and the lookup by that index
        // then fails the test.
        val i = compose.onAllNodesWithText(text).fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= 0f }
        // Scrolling is attempted inside runCatching because a node outside any scrollable
        // container throws there. The click happens either way.
        compose.onAllNodesWithText(text)[i].also { runCatching { it.performScrollTo() } }.performClick()
    }

    private fun settle() {
        // Five rounds of idling the main looper, waiting for Compose idle and sleeping 50 ms let
        // work that schedules further work finish before the next step.
        repeat(5) { shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle(); Thread.sleep(50) }
    }

    private fun show(activity: MainActivity, n: Int) {
        // The merged tree is printed in full, with no depth limit.
        val tree = compose.onRoot(useUnmergedTree = false).printToString(maxDepth = Int.MAX_VALUE)
        println("=== screen $n ===\n$tree")
        File(out, "screen-$n.txt").writeText(tree)
        // The PNG is best effort: runCatching keeps the text dump when drawing fails.
        // coerceAtLeast(1) avoids a zero-sized bitmap before the view has been laid out.
        runCatching {
            val v = activity.window.decorView
            val bmp = Bitmap.createBitmap(v.width.coerceAtLeast(1), v.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bmp))
            File(out, "screen-$n.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
