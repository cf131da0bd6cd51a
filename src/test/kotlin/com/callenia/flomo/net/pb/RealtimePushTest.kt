/*
 * Realtime notices: with realtime on, a memo another device creates on the stand-in becomes one
 * "云端新卡片" notification, however often RealtimePush.start was called.
 */
package com.callenia.flomo.net.pb

import android.app.Notification
import android.app.NotificationManager
import com.callenia.flomo.data.FlomoDatabase
import com.callenia.flomo.data.MemoRepo
import com.callenia.flomo.data.SyncConfig
import com.callenia.flomo.net.StubServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RealtimePushTest {
    @Test fun newCloudMemoNotifiesOnce() = runBlocking {
        StubServer().use { s ->
            val ctx = RuntimeEnvironment.getApplication()
            // The memo repository is a process-wide singleton: drop the one an earlier test's app left.
            for (c in listOf(MemoRepo::class.java, FlomoDatabase::class.java))
                c.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
            assertTrue(AccountCenter.signIn(ctx, s.base, "u@flomo.test", "user-pass-1", "admin@flomo.test", "admin-pass-1", register = true).isSuccess)
            SyncConfig.setRealtimeEnabled(ctx, true)
            RealtimePush.start(ctx)
            RealtimePush.start(ctx)
            // The stream opens and the subscription is posted; a failed first pass retries after 5 s.
            val rt = PbSdk.get(ctx).realtime
            withTimeout(20_000) { do delay(1500) while (rt.state.value != PbRealtimeState.Connecting) }
            PbSdk.get(ctx).memos.push(RemoteMemo(localId = 9999, title = "别处新增的卡片", body = "b", createdAt = 1, cloudKey = "k9999"), null)
            val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
            val deadline = System.currentTimeMillis() + 10_000
            while (nm.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) delay(50)
            delay(1000)
            val n = nm.allNotifications.single()
            assertEquals("云端新卡片", n.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("别处新增的卡片", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
            RealtimePush.stop(ctx)
            SyncConfig.setRealtimeEnabled(ctx, false)
            AccountCenter.signOut(ctx)
        }
    }
}
