/*
 * ntfy push: a message published to the stand-in's topic reaches NtfySubscriber's JSON stream
 * and becomes a system notification.
 */
package com.callenia.flomo.net

import android.app.NotificationManager
import android.app.Notification
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NtfySubscriberTest {
    @Test fun publishedMessageBecomesNotification() {
        StubServer().use { s ->
            val ctx = RuntimeEnvironment.getApplication()
            // The subscriber opens a JSON stream on the flomo_review topic.
            NtfySubscriber(ctx, s.base, "flomo_review").start()
            // The pause gives the stream time to open before the publish.
            Thread.sleep(500)
            // The title query parameter becomes the notification title, and the POST body becomes
            // its text.
            OkHttpClient().newCall(Request.Builder().url("${s.base}/flomo_review?title=今日回顾")
                .post("三条旧笔记等你看".toRequestBody()).build()).execute().close()
            val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
            val deadline = System.currentTimeMillis() + 5000
            // The notification is posted from another thread, so the test polls for up to five
            // seconds.
            while (nm.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(50)
            // Exactly one notification must arrive.
            val n = nm.allNotifications.single()
            assertEquals("今日回顾", n.extras.getString(Notification.EXTRA_TITLE))
            assertEquals("三条旧笔记等你看", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        }
    }
}
