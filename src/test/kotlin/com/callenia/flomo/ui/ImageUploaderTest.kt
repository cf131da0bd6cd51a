/*
 * Image upload with a memo: uploadImages sends the memo's pictures through FilesStore (which
 * creates the memo_files collection on first use) and the returned URL serves the same bytes.
 */
package com.callenia.flomo.ui

import android.net.Uri
import com.callenia.flomo.data.Memo
import com.callenia.flomo.net.StubServer
import com.callenia.flomo.net.pb.AccountCenter
import com.callenia.flomo.net.pb.PbSdk
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImageUploaderTest {
    @Test fun uploadsMemoImages() = runBlocking {
        StubServer().use { s ->
            val ctx = RuntimeEnvironment.getApplication()
            // Registering first gives the upload a signed-in account on the server.
            assertTrue(AccountCenter.signIn(ctx, s.base, "u@flomo.test", "user-pass-1", "admin@flomo.test", "admin-pass-1", register = true).isSuccess)
            // The file's bytes are read back at the end and compared exactly with what the server
            // returns.
            val pic = File(ctx.cacheDir, "cat.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, 1, 2, 3)) }
            // imagesUris holds file URIs as strings, which is how the picture reaches
            // uploadImages.
            val memo = Memo(id = 7, title = "猫", tags = emptyList(), timeText = "刚刚", imagesUris = listOf(Uri.fromFile(pic).toString()))
            var urls: List<String> = emptyList()
            // Only the Done event's URLs are kept; the size check right after relies on Done
            // arriving before uploadImages returns.
            uploadImages(ctx, memo) { ev -> if (ev is UploadEvent.Done) urls = ev.urls }
            assertEquals(1, urls.size)
            // The returned URL goes through memoFiles.absolute before OkHttp requests it.
            val abs = PbSdk.get(ctx).memoFiles.absolute(urls[0])
            // A new OkHttpClient with no session attached fetches the file; body is read inside
            // use, so the response is closed afterwards.
            val got = OkHttpClient().newCall(Request.Builder().url(abs).build()).execute().use { it.body!!.bytes() }
            assertArrayEquals(pic.readBytes(), got)
            // Signing out keeps this session from reaching other tests.
            AccountCenter.signOut(ctx)
        }
    }
}
