/*
 * Realtime: after subscribing to the memos topic, a memo created on the server by another client arrives
 * on PbSdk.realtime.events as a create event carrying the record.
 */
package com.callenia.flomo.net.pb

import com.callenia.flomo.net.StubServer
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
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
class PbRealtimeTest {
    @Test fun createdMemoArrivesAsEvent() = runBlocking {
        StubServer().use { s ->
            val ctx = RuntimeEnvironment.getApplication()
            assertTrue(AccountCenter.signIn(ctx, s.base, "admin@flomo.test", "admin-pass-1", "", "", register = false).isSuccess)
            val sdk = PbSdk.get(ctx)
            val ev = async { withTimeout(10_000) { sdk.realtime.events.first() } }
            sdk.realtime.subscribe("memos/*")
            delay(1500) // the stream opens and the subscription is posted
            sdk.memos.push(RemoteMemo(localId = 42, title = "别处新增", body = "b", createdAt = 1, cloudKey = "k42"), null)
            val got = ev.await()
            assertEquals("create", got.action)
            assertEquals("别处新增", got.record()["title"].toString().trim('"'))
            sdk.realtime.stop()
            AccountCenter.signOut(ctx)
        }
    }
}
