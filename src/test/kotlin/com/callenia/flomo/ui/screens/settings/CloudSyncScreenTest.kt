/*
 * The cloud-sync page against the stand-in: signed in with sync rights it says sync is ready, and
 * "立即云同步" pushes the local memos to the server and records the sync in the policy block.
 */
package com.callenia.flomo.ui.screens.settings

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.callenia.flomo.data.FlomoDatabase
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.net.StubServer
import com.callenia.flomo.net.pb.AccountCenter
import com.callenia.flomo.net.pb.PbSdk
import com.callenia.flomo.ui.nav.NavSink
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CloudSyncScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun syncNowPushesMemos() {
        StubServer().use { s ->
            val ctx = RuntimeEnvironment.getApplication()
            // The memo repository is a process-wide singleton: drop the one an earlier test's app left.
            for (c in listOf(MemoRepo::class.java, FlomoDatabase::class.java))
                c.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
            assertTrue(runBlocking { AccountCenter.signIn(ctx, s.base, "admin@flomo.test", "admin-pass-1", "", "", register = false) }.isSuccess)
            val repo = MemoRepo.get(ctx)
            Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { CloudSyncScreen(repo, NavSink { }) }
            compose.onNodeWithText("服务器 ${s.base.removePrefix("http://")} · 笔记双向同步已就绪。").assertExists()
            compose.onNodeWithText("立即云同步").performScrollTo().performClick()
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("刚刚")).fetchSemanticsNodes().isNotEmpty() }
            val onServer = runBlocking { PbSdk.get(ctx).memos.pullAll() }
            assertTrue(onServer.isNotEmpty() && onServer.all { it.cloudKey.isNotBlank() })
            AccountCenter.signOut(ctx)
        }
    }
}
