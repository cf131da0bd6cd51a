/*
 * The memo screens on the real MemoRepo (Robolectric's SQLite, first-start samples in): capture,
 * home tag filter, the tags page, detail inline edit and copy, the full-screen image save, search,
 * trash restore, review, heatmap day, export, the quick-memo widget and the daily review reminder.
 */
package com.callenia.flomo.ui.screens

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.net.Uri
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import com.callenia.flomo.R
import com.callenia.flomo.agent.core.AsrClient
import com.callenia.flomo.data.FlomoDatabase
import com.callenia.flomo.data.Memo
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.push.DailyReviewWorker
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.ui.nav.NavEvent
import com.callenia.flomo.ui.nav.NavSink
import com.callenia.flomo.widget.QuickMemoWidgetProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Each test starts from a repository rebuilt in freshRepo. Every navigation event goes into events
 * through sink, and tests check the latest one with events.last().
 */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class MemoScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Shared by every screen a test shows. It is only read by tests that assert on navigation.
     */
    private val events = mutableListOf<NavEvent>()
    private val sink = NavSink { events += it }
    /**
     * Set in freshRepo before each test.
     */
    private lateinit var repo: MemoRepo

    /**
     * Clears the cached singletons, then waits up to 5 s until at least three memos (the
     * first-start samples) are present. Several tests rely on that count of three.
     */
    @Before fun freshRepo() {
        // MemoRepo and FlomoDatabase each keep an instance in a private static "inst" field. Both
        // are cleared before MemoRepo.get so that it builds on a new database.
        for (c in listOf(MemoRepo::class.java, FlomoDatabase::class.java))
            c.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        repo = MemoRepo.get(ctx)
        // first suspends until the flow emits a list of three or more memos. withTimeout throws if
        // that takes longer than 5 s.
        runBlocking { withTimeout(5000) { repo.allMemos.first { it.size >= 3 } } }
        // Home in its compact rows: the card rows draw through the mikepenz Markdown renderer, which
        // needs Compose 1.10 at run time (the build has 1.9.4).
        ctx.getSharedPreferences("home_view", Context.MODE_PRIVATE).edit().putBoolean("compact", true).commit()
    }

    /**
     * Each call starts a new activity. Tests that call show twice leave the first activity
     * running.
     */
    private fun show(content: @Composable () -> Unit) {
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { content() }
    }

    /** Polls the database (and the main looper) until the condition holds. */
    private fun <T> until(get: suspend () -> T, ok: (T) -> Boolean): T {
        // The deadline is 8 s from the first poll.
        val end = System.currentTimeMillis() + 8000
        while (true) {
            // Idling the main looper on each round lets work posted to the main thread run between
            // database reads.
            ShadowLooper.idleMainLooper()
            val v = runBlocking { get() }
            // On timeout the last value is returned rather than an exception thrown. The caller's
            // single() or assertEquals then fails with that value.
            if (ok(v) || System.currentTimeMillis() > end) return v
            Thread.sleep(50)
        }
    }

    /**
     * single throws unless exactly one stored memo has this title.
     */
    private fun memo(title: String) = runBlocking { repo.allOnce().single { it.title == title } }

    /**
     * The first save runs on an empty field and must not call onSave. The second runs after typing
     * and must.
     */
    @Test fun captureSavesMemoWithItsTagAndSkipsAnEmptyOne() {
        var saves = 0
        show { CaptureScreen(repo, onDismiss = {}, onSave = { saves++; repo.add(it) }) }
        compose.onNodeWithText("保存").performClick()
        assertEquals(0, saves)
        // The text before "\n" becomes the title "周末计划". The unfinished tag "#读" at the end brings
        // up completions.
        compose.onNode(hasSetTextAction()).performTextInput("周末计划\n去爬山 #运动 #读")
        // a "#prefix" offers the existing tags that complete it
        compose.onNodeWithText("#读书/卡片笔记").performClick()
        compose.onNodeWithText("保存").performClick()
        val saved = until({ repo.allOnce() }) { l -> l.any { it.title == "周末计划" } }.single { it.title == "周末计划" }
        assertEquals(listOf("运动", "读书/卡片笔记"), saved.tags)
        assertEquals("去爬山 #运动 #读书/卡片笔记", saved.body)
    }

    @Test fun captureKeepsTheRestOfALongFirstLineInTheBody() {
        show { CaptureScreen(repo, onDismiss = {}, onSave = { repo.add(it) }) }
        // The single line is 30 + 4 = 34 characters. The saved memo has the first 30 as its title
        // and "余下的字" as its body.
        compose.onNode(hasSetTextAction()).performTextInput("一二三四五六七八九十".repeat(3) + "余下的字")
        compose.onNodeWithText("保存").performClick()
        val saved = until({ repo.allOnce() }) { l -> l.any { it.body == "余下的字" } }
        assertTrue(saved.any { it.title == "一二三四五六七八九十".repeat(3) && it.body == "余下的字" })
    }

    @Test fun leavingCaptureWhileRecordingStopsTheMicrophone() {
        // Granting the permission lets the microphone button start recording instead of asking for
        // permission.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val open = mutableStateOf(true)
        show { if (open.value) CaptureScreen(repo, onDismiss = {}, onSave = {}) }
        compose.onNodeWithContentDescription("语音输入").performClick()
        compose.onNodeWithContentDescription("停止并转写").assertExists()
        // Setting open to false removes CaptureScreen from composition while it is still
        // recording.
        open.value = false
        compose.waitForIdle()
        // Reads AsrClient's private static "recorder" field through reflection. It must be null
        // once the screen has left composition.
        assertNull(AsrClient::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(null))
    }

    @Test fun homeFilteredByTagShowsOnlyThatTag() {
        // Only memos tagged "灵感" may show. The two checks below use sample memos that are expected
        // to lack that tag.
        show { HomeScreen(repo, sink, tag = "灵感") }
        compose.waitUntil(5000) { compose.onAllNodes(hasText("记录的成本要低于忘记的成本")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("记录不是目的，连接才是。").assertDoesNotExist()
        compose.onNodeWithText("这周只写了 4 张卡片").assertDoesNotExist()
    }

    @Test fun tagsListSlashTagsUnderTheirParentAndOneFiltersHome() {
        runBlocking {
            // join waits for each insert, so both memos are stored before the screen opens.
            repo.add(Memo(0, "东京", tags = listOf("旅行/日本"), timeText = "")).join()
            repo.add(Memo(0, "出发", tags = listOf("旅行"), timeText = "")).join()
        }
        show { TagsScreen(repo, sink) }
        // The parent row "旅行" shows 2: one memo tagged "旅行" and one tagged "旅行/日本", so the child's
        // memo counts toward the parent.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("旅行") and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasContentDescription("展开") and hasAnyAncestor(hasText("旅行"))).performClick()
        // The child row shows only "日本" with count 1. Tapping it sends the full path "旅行/日本".
        compose.onNode(hasText("日本") and hasText("1")).performClick()
        assertEquals(NavEvent.OpenTag("旅行/日本"), events.last())
        show { HomeScreen(repo, sink, tag = "旅行/日本") }
        compose.waitUntil(5000) { compose.onAllNodes(hasText("东京")).fetchSemanticsNodes().isNotEmpty() }
        // The memo tagged only with the parent is left out, so filtering by the child path does
        // not include the parent's memos.
        compose.onNodeWithText("出发").assertDoesNotExist()
    }

    @Test fun detailInlineEditSavesAndCopiesTheEditedMemo() {
        val m = memo("这周只写了 4 张卡片")
        show { DetailScreen(m, repo, sink) }
        compose.onNodeWithContentDescription("编辑").performClick()
        // Index 1 is the second editable field in the edit form. Replacing its text is expected to
        // change the memo's body.
        compose.onAllNodes(hasSetTextAction())[1].performTextReplacement("改成了 5 张")
        // Moves the Compose clock forward 1.5 s so that a save waiting on time after the edit can
        // run before the database is polled.
        compose.mainClock.advanceTimeBy(1500)
        val edited = until({ repo.byId(m.id)!! }) { it.body == "改成了 5 张" }
        assertEquals("修改于刚刚", edited.timeText)
        compose.onNodeWithContentDescription("复制 Markdown").performClick()
        // The clipboard must hold the edited body, not the text the screen was opened with.
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains("改成了 5 张"))
    }

    @Test fun fullScreenImageSaveTipsTheResult() {
        // a real (8x8) image: the full-screen viewer measures it
        val img = File(ctx.cacheDir, "a.png").also { javax.imageio.ImageIO.write(java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", it) }
        // Memo id 1 is built here rather than read from the repository. Only its image list
        // matters for this test.
        show { DetailScreen(Memo(1, "图", tags = emptyList(), timeText = "", imagesUris = listOf(Uri.fromFile(img).toString())), repo, sink) }
        compose.onNodeWithContentDescription("卡片图片").performClick()
        // The first pass saves an existing file and expects "已保存到相册". Deleting the file afterwards
        // makes the second pass expect "保存失败".
        for (tip in listOf("已保存到相册", "保存失败")) {
            // Clearing the tip before each click makes sure the wait sees the tip from this save,
            // not the previous one.
            TopTip.current = null
            compose.onNodeWithContentDescription("保存到相册").performClick()
            compose.waitUntil(5000) { ShadowLooper.idleMainLooper(); TopTip.current?.text == tip }
            img.delete()   // the source gone: the next save fails
        }
    }

    @Test fun searchFindsAndOpensDetail() {
        show { SearchScreen(repo, sink) }
        // "地铁" does not appear in the expected result's title, so the search must also look past
        // the title.
        compose.onNode(hasSetTextAction()).performTextInput("地铁")
        compose.waitUntil(5000) { compose.onAllNodes(hasText("记录的成本要低于忘记的成本")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("这周只写了 4 张卡片").assertDoesNotExist()
        compose.onNodeWithText("记录的成本要低于忘记的成本").performClick()
        // The event carries a memo equal to the one read from the repository.
        assertEquals(NavEvent.OpenDetail(memo("记录的成本要低于忘记的成本")), events.last())
    }

    @Test fun trashRestoresAMemo() {
        val m = memo("这周只写了 4 张卡片")
        // join makes sure the memo has moved to the trash before the screen queries it.
        runBlocking { repo.delete(m).join() }
        show { TrashScreen(repo, sink) }
        compose.waitUntil(5000) { compose.onAllNodes(hasText(m.title)).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("恢复").performClick()
        // until returns once the id is back in allOnce, and single fails if it never came back.
        // Both show that restoring puts the memo back among the live memos.
        until({ repo.allOnce() }) { l -> l.any { it.id == m.id } }.single { it.id == m.id }
    }

    @Test fun reviewShowsAMemoAndCapturesARelatedOne() {
        show { ReviewScreen(repo, sink) }
        val titles = runBlocking { repo.allOnce() }.map { it.title }
        // Any stored title counts, since which memo the review shows is not fixed.
        compose.waitUntil(5000) { titles.any { t -> compose.onAllNodes(hasText(t)).fetchSemanticsNodes().isNotEmpty() } }
        compose.onNodeWithText("记一笔与之相关的").performScrollTo().performClick()
        val sheet = (events.last() as NavEvent.ShowCapture).sheet
        // The capture sheet is opened for a related memo, not for editing: its memo is one of the
        // stored ones and edit is false.
        assertTrue(sheet.memo!!.title in titles && !sheet.edit)
    }

    @Test fun heatmapDaySendsItsDateAndHomeFiltersByIt() {
        show { HeatmapScreen(repo, sink) }
        // "3 条" appears once the screen has counted the three sample memos.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("3 条")).fetchSemanticsNodes().isNotEmpty() }
        val days = compose.onAllNodes(hasClickAction() and isEnabled())
        // Taking the last enabled clickable node is expected to hit a day cell that has memos. The
        // assertion below checks that it does.
        days[days.fetchSemanticsNodes().size - 1].performScrollTo().performClick()
        val date = (events.last() as NavEvent.OpenDate).date
        // dayKey turns createdAt into the same date string the heatmap sent, so this finds the
        // memos on that day.
        val onDay = runBlocking { repo.allOnce() }.filter { dayKey(it.createdAt) == date }
        assertTrue(onDay.isNotEmpty())
        show { HomeScreen(repo, sink, day = date) }
        // Home filtered by that date shows "n/3 条", where n is the number of memos on that day.
        compose.waitUntil(5000) { compose.onAllNodes(hasText("${onDay.size}/3 条", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun exportWritesTheMemos() {
        val f = File(ctx.cacheDir, "out.md")
        runBlocking { exportToUri(repo, ctx, Uri.fromFile(f), "md") }
        val text = f.readText()
        // The Markdown export is expected to state the total "共 3 条" and to include the sample
        // text.
        assertTrue(text.contains("共 3 条") && text.contains("记录不是目的，连接才是。"))
    }

    @Test fun widgetShowsCountAndFollowsChanges() {
        // The shadow creates a widget with the provider and layout and returns its id, which is
        // used to fetch its views.
        val id = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(QuickMemoWidgetProvider::class.java, R.layout.widget_quick_memo)
        fun title() = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(id).findViewById<TextView>(R.id.widget_title)?.text.toString()
        // The title is polled because the widget is filled in after creation.
        assertEquals("flomo · 3 条", until({ title() }) { it == "flomo · 3 条" })
        runBlocking { repo.add(Memo(0, "新", tags = emptyList(), timeText = "刚刚")).join() }
        // Robolectric does not deliver to manifest receivers: hand the provider the broadcast refreshAll sent.
        val sent = shadowOf(ctx as android.app.Application).broadcastIntents.last { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        QuickMemoWidgetProvider().onReceive(ctx, sent)
        assertEquals("flomo · 4 条", until({ title() }) { it == "flomo · 4 条" })
    }

    @Test fun dailyReviewPostsANotificationThatOpensReview() {
        // WorkManager can only be initialized once per process, so it is set up only if nothing
        // has done that yet.
        if (!WorkManager.isInitialized()) WorkManager.initialize(ctx, Configuration.Builder().build())
        DailyReviewWorker.schedule(ctx)
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        // The scheduled work is expected to post exactly one notification; single fails on zero or
        // several.
        val n = until({ nm.allNotifications }) { it.isNotEmpty() }.single()
        // The shadow exposes the Intent the content PendingIntent was built from. It must target
        // MainActivity and carry open_review set to true.
        val intent = shadowOf(n.contentIntent).savedIntent
        assertTrue(intent.getBooleanExtra("open_review", false))
        assertEquals("com.callenia.flomo.MainActivity", intent.component?.className)
    }
}
