/*
 * Memo sync through the stand-in sync server: a memo pushed from one app database is pulled into
 * another, with its tags and its cloud key.
 */
package com.callenia.flomo.data

import com.callenia.flomo.net.StubServer
import com.callenia.flomo.net.pb.AccountCenter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MemoSyncTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    /** A fresh app database, as on another device (the singletons are dropped first). */
    private fun freshRepo(): MemoRepo {
        for (c in listOf(MemoRepo::class.java, FlomoDatabase::class.java))
            c.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        ctx.deleteDatabase("flomo.db")
        return MemoRepo.get(ctx).also { r -> runBlocking { withTimeout(5000) { r.allMemos.first { it.size >= 3 } } } }
    }

    private fun memo(title: String) = Memo(0, title, body = "正文", tags = listOf("同步"), timeText = "刚刚", createdAt = 1_700_000_000_000)

    @Test fun pushFromOneDevicePullsIntoAnother() = runBlocking {
        StubServer().use { s ->
            assertTrue(AccountCenter.signIn(ctx, s.base, "u@flomo.test", "user-pass-1", "admin@flomo.test", "admin-pass-1", register = true).isSuccess)
            val a = freshRepo()
            a.add(memo("甲设备的卡片")).join()
            assertTrue(a.syncToCloud())

            val b = freshRepo()
            assertTrue(b.pullFromCloud())
            val pulled = b.allOnce().single { it.title == "甲设备的卡片" }
            assertEquals(listOf("同步"), pulled.tags)
            assertEquals(a.allOnce().single { it.title == "甲设备的卡片" }.cloudKey, pulled.cloudKey)
            AccountCenter.signOut(ctx)
        }
    }
}
