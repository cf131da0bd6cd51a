/*
 * The memo jobs through MemoRepo as the app creates it (MemoRepo.get over FlomoDatabase's real
 * Room database in Robolectric's SQLite): add/list/edit/trash/restore/purge, tag tree, tag search,
 * random review, export, manual sync; and the rules they rest on (schema migration).
 */
package com.callenia.flomo.data

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ApplicationProvider
import com.callenia.flomo.net.pb.PbSdk
import com.callenia.flomo.ui.components.TopTip
import com.callenia.flomo.util.memosToJson
import com.callenia.flomo.util.memosToMarkdown
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MemoRepoTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<android.content.Context>()

    /** Each test gets a fresh app folder, so the process-wide singletons are dropped first. */
    @Before fun freshSingletons() {
        // Both classes keep their instance in a static field named inst, and the reflection nulls
        // it on each, so that MemoRepo.get and FlomoDatabase.get build new objects for this test.
        // Without this, a test would reuse the database that an earlier test opened.
        for (c in listOf(MemoRepo::class.java, FlomoDatabase::class.java))
            c.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
    }

    /** The repo as the app gets it, once its first-start samples are in. */
    private fun repo(samples: Int = 3): MemoRepo = MemoRepo.get(ctx).also { r ->
        runBlocking { withTimeout(5000) { r.allMemos.first { it.size >= samples } } }
    }

    /**
     * Id 0 is passed for a new memo, and the tests read the stored id back from the list. The
     * second image URI contains a comma, so the round trip in the next test shows that the list
     * comes back whole.
     */
    private fun memo(title: String, tags: List<String>, createdAt: Long = 0) =
        Memo(0, title, body = "正文 $title", highlight = "要点", tags = tags, timeText = "刚刚",
            createdAt = createdAt, linksTo = listOf(1, 2), imagesUris = listOf("content://a/1", "content://b,2"))

    @Test fun addListEditTrashRestorePurge() = runBlocking {
        val repo = repo()
        repo.add(memo("新卡片", listOf("读书"))).join()
        // The repo already holds the three first-start samples, so the new memo is found by its
        // title.
        val added = repo.allMemos.first().single { it.title == "新卡片" }
        assertEquals(listOf("content://a/1", "content://b,2"), added.imagesUris)
        assertEquals(listOf(1, 2), added.linksTo)

        repo.update(added.copy(body = "改过", tags = listOf("读书", "反思"), cloudKey = "k1")).join()
        val edited = repo.byId(added.id)!!
        // Comparing against the edited copy checks that every field, cloudKey included, is stored
        // and read back unchanged.
        assertEquals(added.copy(body = "改过", tags = listOf("读书", "反思"), cloudKey = "k1"), edited)

        repo.delete(edited).join()
        assertTrue(repo.allMemos.first().none { it.id == added.id })
        assertEquals(listOf(added.id), repo.deletedMemos.first().map { it.id })
        // The one-shot trash query must agree with the deletedMemos flow.
        assertEquals(listOf(added.id), repo.trashedOnce().map { it.id })

        repo.restore(edited).join()
        assertTrue(repo.allMemos.first().any { it.id == added.id })
        repo.purge(edited).join()
        assertNull(repo.byId(added.id))
        // Once the new memo is purged, only the three samples are left.
        assertEquals(3, repo.allOnce().size)

        // deleteMany moves memos to the trash rather than removing them, so all three samples then
        // show up in trashedOnce.
        repo.deleteMany(repo.allOnce().map { it.id }).join()
        assertEquals(3, repo.trashedOnce().size)
    }

    @Test fun tagTreeCountsEveryPathPrefix() = runBlocking {
        val repo = repo()
        repo.add(memo("a", listOf("旅行/日本"))).join()
        repo.add(memo("b", listOf("旅行"))).join()
        val tree = repo.tagTree.first()
        // a parent counts its children's memos; a child is listed under its parent, never alone
        assertEquals(TagNode("旅行", 2, listOf(TagNode("日本", 1))), tree.single { it.name == "旅行" })
        // This node comes from a sample memo tagged 灵感/碎片, which counts as one memo under both the
        // parent and the child.
        assertEquals(TagNode("灵感", 1, listOf(TagNode("碎片", 1))), tree.single { it.name == "灵感" })
        assertTrue(tree.none { it.name == "日本" || it.name == "碎片" })
    }

    @Test fun searchTagsAndRandomReview() = runBlocking {
        val repo = repo()
        // The prefix 灵 is matched against the full tag path, so the suggestion is the whole path
        // and not just its top segment.
        assertEquals(listOf("灵感/碎片"), repo.suggestTags("灵"))
        assertEquals("记录的成本要低于忘记的成本", repo.randomByTag("灵感")!!.title)
        assertNull(repo.randomByTag("没有这个标签"))
        assertTrue(repo.random()!!.title in repo.allOnce().map { it.title })
        // No sample shares today's month-day in an earlier year, so there is no anniversary until
        // one is added below.
        assertNull(repo.randomAnniversary())
        // 那年今日：same month-day, two years back
        val twoYears = System.currentTimeMillis() - 2 * 366L * 86_400_000
        // A fixed locale keeps the MM-dd comparison independent of the machine's default locale.
        val md = SimpleDateFormat("MM-dd", Locale.CHINA)
        val then = generateSequence(twoYears) { it + 86_400_000 }.first { md.format(Date(it)) == md.format(Date()) }
        repo.add(memo("旧", listOf("回顾"))).join()
        val old = repo.allOnce().single { it.title == "旧" }
        repo.update(old.copy(createdAt = then)).join()
        assertEquals("旧", repo.randomAnniversary()!!.title)
    }

    @Test fun exportAllGivesMarkdownAndJson() = runBlocking {
        // A fresh repo holds only the three samples, so the export has three memos.
        val memos = repo().exportAll()
        val md = memosToMarkdown(memos)
        memos.forEach { assertTrue(md.contains(it.title)) }
        assertEquals(3, org.json.JSONArray(memosToJson(memos)).length())
    }

    @Test fun manualSyncReportsAnUnreachableServerAndIsThrottled() = runBlocking {
        val repo = repo()
        // The free port is closed again straight away, so a sync to it finds nothing listening.
        val closed = java.net.ServerSocket(0).use { it.localPort }
        SyncConfig.overrideForSession("http://127.0.0.1:$closed")
        // The SDK is reset after each change of address, here and in the finally block, so no
        // later test keeps this address.
        PbSdk.reset()
        try {
            // Clearing the last sync time lets the first call run instead of being throttled.
            SyncPolicy.lastSyncAt = 0
            repo.sync()
            assertEquals("同步失败，稍后再试" to false, TopTip.current!!.text to SyncPolicy.lastSyncOk)
            // The second call comes right after the first, inside the throttle window, so it gets
            // a different tip.
            repo.sync()
            assertEquals("刚刚同步过，稍后再试", TopTip.current!!.text)
        } finally { SyncConfig.overrideForSession(null); PbSdk.reset() }
    }

    @Test fun oldVersionDatabaseMigratesToTheV13Schema() = runBlocking {
        // A version-1 flomo.db: the memos table before linksTo/deletedAt/imagesUris/cloudKey.
        val helper = FrameworkSQLiteOpenHelperFactory().create(
            SupportSQLiteOpenHelper.Configuration.builder(ctx).name("flomo.db").callback(object : SupportSQLiteOpenHelper.Callback(1) {
                // Only onCreate matters here: the helper is opened at version 1, which builds the
                // old table with its links and images counts.
                override fun onCreate(db: androidx.sqlite.db.SupportSQLiteDatabase) = db.execSQL(
                    "CREATE TABLE memos (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, body TEXT NOT NULL, highlight TEXT, tags TEXT NOT NULL, links INTEGER NOT NULL, images INTEGER NOT NULL, timeText TEXT NOT NULL, createdAt INTEGER NOT NULL)")
                override fun onUpgrade(db: androidx.sqlite.db.SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) {}
            }).build())
        helper.writableDatabase.execSQL("INSERT INTO memos (title, body, tags, links, images, timeText, createdAt) VALUES ('旧库', 'b', '读书', 0, 0, 't', 5)")
        // The helper is closed before Room opens the same flomo.db file.
        helper.close()
        // The repo waits for a single memo, and the next line requires that memo to be the
        // migrated row alone. So no samples are added to a database that already existed.
        val repo = repo(samples = 1)
        assertEquals(listOf("旧库"), repo.allOnce().map { it.title })
        // No file whose name starts with flomo.corrupt may appear next to the database.
        assertTrue(ctx.getDatabasePath("flomo.db").parentFile!!.list()!!.none { it.startsWith("flomo.corrupt") })
    }
}
